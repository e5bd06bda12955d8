/*
 * Renders outbound prefixes by taking DefaultListCellRenderer's label, with its colors and
 * selection look, and replacing only its text. getCountryRegion chooses Taiwan, Chinese or English
 * names from the app locale and builds country (code)/name (prefix), or just the country code when
 * that locale's country name is null.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CountrySelectionRenderer implements ListCellRenderer<LiteOutboundPrefix> {

  protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

  /**
   * A null prefix yields an empty string. Locale.TAIWAN is tested first, and Locale.CHINESE
   * matches only the bare zh locale with no country. In English, Japan, JP, Mobile and 81 give
   * Japan (JP)/Mobile (81).
   */
  public static String getCountryRegion(LiteOutboundPrefix prefix) {
    String value = "";
    if (prefix != null) {
      Locale defaultLocale = I18NUtil.getAppLocale();
      if (Locale.TAIWAN.equals(defaultLocale)) {
        if (prefix.getCountryNameTw() == null) {
          value= prefix.getCountryCode();
        } else {
          value = prefix.getCountryNameTw() + " (" + prefix.getCountryCode() + ")/" + prefix.getNameTw() + " (" + prefix.getPrefix() + ")";
        }
      } else if (Locale.CHINA.equals(defaultLocale) || Locale.CHINESE.equals(defaultLocale)) {
        if (prefix.getCountryNameCn() == null) {
          value = prefix.getCountryCode();
        } else {
          value = prefix.getCountryNameCn() + " (" + prefix.getCountryCode() + ")/" + prefix.getNameCn() + " (" + prefix.getPrefix() + ")";
        }
      } else {
        if (prefix.getCountryNameEn() == null) {
          value = prefix.getCountryCode();
        } else {
          value = prefix.getCountryNameEn() + " (" + prefix.getCountryCode() + ")/" + prefix.getNameEn() + " (" + prefix.getPrefix() + ")";
        }
      }
    }
    return value;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends LiteOutboundPrefix> list, LiteOutboundPrefix value, int index, boolean isSelected,
          boolean cellHasFocus) {
    JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value != null) {
      // Id -1 shows five spaces instead of a description; a null value keeps whatever text the
      // default renderer set.
      if (value.getId() == -1l) {
        renderer.setText("     ");
      } else {
        renderer.setText(getCountryRegion(value));
      }
    }
    return renderer;
  }

}
