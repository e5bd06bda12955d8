/*
 * Builds one popup with three bottom tabs: an emoticon grid, a list of idiom phrases and a grid of
 * symbol texts. Each tab is filled in the order ChatRoomManager returns its keys and wrapped in a
 * scroll pane. Every button shares one BtnClickListener that relays the click to whichever
 * MediaContentInputListener was set last, so the target can change without rebuilding buttons. The
 * tabs' contents are fixed when the menu is built.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class EmoticonPopupMenu extends JPopupMenu {
	/**
	 * Builds the menu on first call and returns that same menu afterwards.
	 */
	public static EmoticonPopupMenu getInstance() {
		if (popupEmoticon == null) {
			popupEmoticon = new EmoticonPopupMenu();
		}
		return popupEmoticon;
	}

	private static final int PREFERRED_HEIGHT = 350;

	private static final int PREFERRED_WIDTH = 360;

	private static EmoticonPopupMenu popupEmoticon;

	/**
	 * Receives every relayed click; it is set through setMediaContentInputListener after the menu
	 * is built.
	 */
	private MediaContentInputListener mMediaContentInputListener = null;
	private BtnClickListener          mBtnClickListener          = null;

	/**
	 * Creates an EmoticonPopupMenu object.
	 */
	public EmoticonPopupMenu() {
		super();
		this.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		mBtnClickListener = new BtnClickListener() {
			@Override
			public void onEmoticonClick(String emoticonKey, String iconPath) {
				mMediaContentInputListener.onEmoticonClick(emoticonKey, iconPath);
			}

			@Override
			public void onIdiomClick(String text) {
				mMediaContentInputListener.onIdiomClick(text);
			}

			@Override
			public void onSymbolClick(String text) {
				mMediaContentInputListener.onSymbolClick(text);
			}
		};

		// The popup width is passed so the panel can work out how many 40-pixel buttons fit per
		// row.
		JPanel panelEmoticon = new EmoticonPanel(PREFERRED_WIDTH);
		List<String> emoticonKeys = ChatRoomManager.getEmoticonKeys();
		for (String emoticonKey : emoticonKeys) {
			String emottionPath = ChatRoomManager.getEmoticonSmallPath(emoticonKey);
			panelEmoticon.add(new EmoticonButton(emoticonKey, emottionPath, mBtnClickListener));
		}

		JPanel panelIdiom = new IdiomPanel();
		List<String> idiomKeys = ChatRoomManager.getIdiomKeys();
		for (String idiomKey : idiomKeys) {
			// The idiom map holds a resource key, which I18NUtil turns into the text that is shown
			// and sent.
			String idiomI18NKey = ChatRoomManager.getIdiom(idiomKey);
			String idiomText = I18NUtil.getString(idiomI18NKey);
			panelIdiom.add(new IdiomButton(idiomKey, idiomText, mBtnClickListener));
			// Puts a 5-pixel space under each idiom button in the vertical list.
			panelIdiom.add(Box.createVerticalStrut(5));
		}

		JPanel panelSymbol = new SymbolPanel(PREFERRED_WIDTH);
		List<String> symbolKeys = ChatRoomManager.getSymbolKeys();
		for (String symbolKey : symbolKeys) {
			String symbolText = ChatRoomManager.getSymbol(symbolKey);
			panelSymbol.add(new SymbolButton(symbolKey, symbolText, mBtnClickListener));
		}

		// Tabs have no titles and are told apart only by their icons.
		JTabbedPane tb = new JTabbedPane(JTabbedPane.BOTTOM);
		tb.addTab(null, UIConstants.ICON_EMOTICON_TAB, new UCScrollPane(panelEmoticon, 20, 31, 20));
		tb.addTab(null, UIConstants.ICON_IDIOM_TAB, new UCScrollPane(panelIdiom, 20, 31, 20));
		tb.addTab(null, UIConstants.ICON_TEXT_EMOTICON_TAB, new UCScrollPane(panelSymbol, 20, 31, 20));

		this.add(tb);

	}

	public void setMediaContentInputListener(MediaContentInputListener mediaContentInputListener) {
		this.mMediaContentInputListener = mediaContentInputListener;
	}

	/**
	 * Implemented once per menu and shared by all its buttons; each method serves one tab.
	 */
	public interface BtnClickListener {
		public void onEmoticonClick(String key, String path);

		public void onIdiomClick(String text);

		public void onSymbolClick(String text);
	}

}
