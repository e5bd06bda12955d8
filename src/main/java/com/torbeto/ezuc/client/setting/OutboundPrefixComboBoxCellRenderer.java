/*
 * Renders LiteOutboundPrefix entries. It picks the name field that matches I18NUtil's app locale,
 * appends the prefix in brackets, and lets a shared DefaultListCellRenderer do the painting.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows an outbound prefix rule as "name (prefix)", the name in the app locale's language.
 * Delegates to DefaultListCellRenderer to keep the standard selection look and only replaces the
 * label text.
 */
public class OutboundPrefixComboBoxCellRenderer implements ListCellRenderer<LiteOutboundPrefix> {

	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	/**
	 * The locale choice follows CountrySelectionRenderer: Taiwan, then China or plain Chinese,
	 * otherwise English. A missing localized name falls back to the plain name.
	 */
	private static String getLocalizedName(LiteOutboundPrefix prefix) {
		Locale defaultLocale = I18NUtil.getAppLocale();
		String name;
		// Only exact locale matches count: zh_TW picks the Taiwan name, and zh_CN or plain zh
		// picks the China name. Any other locale, including zh_HK, gets the English name.
		if (Locale.TAIWAN.equals(defaultLocale)) {
			name = prefix.getNameTw();
		} else if (Locale.CHINA.equals(defaultLocale) || Locale.CHINESE.equals(defaultLocale)) {
			name = prefix.getNameCn();
		} else {
			name = prefix.getNameEn();
		}
		if (name == null) {
			// Only null falls back to the plain name. An empty localized name stays empty, so a
			// prefix of 02 would show as " (02)".
			name = prefix.getName();
		}
		return name;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends LiteOutboundPrefix> list, LiteOutboundPrefix value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// A null value (empty combo) keeps the default renderer's text.
		if (value != null) {
			renderer.setText(getLocalizedName(value) + " (" + value.getPrefix() + ")");
		}
		return renderer;
	}

}
