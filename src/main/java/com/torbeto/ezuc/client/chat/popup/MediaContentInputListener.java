/*
 * Receives choices from both popups: sticker keys from StickerPopupMenu, the rest from
 * EmoticonPopupMenu.
 */
package com.torbeto.ezuc.client.chat.popup;

public interface MediaContentInputListener {
	public void onStickerClick(String stickerKey);

	public void onEmoticonClick(String key, String path);

	public void onIdiomClick(String text);

	public void onSymbolClick(String text);
}
