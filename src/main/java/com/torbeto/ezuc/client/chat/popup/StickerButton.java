/*
 * Shows one sticker as a 60 by 60 button with its image shrunk to fit, and on click sends the
 * sticker key to the StickerPopupMenu listener.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.util.GraphicUtil;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class StickerButton extends JButton {
	private String                             stickerKey;
	private StickerPopupMenu.BtnClickListener  mStickerClickListener;
	/**
	 * Creates an StickerButton object.
	 * 
	 * @param key
	 * @param iconPath
	 * @param stickerClickListener
	 */
	public StickerButton(String key, String iconPath, StickerPopupMenu.BtnClickListener stickerClickListener) {
		stickerKey             = key;
		mStickerClickListener  = stickerClickListener;
		setFont(UIConstants.FONT_12_PLAIN);
		// The path is looked up as a class-path resource; wrapping it in ImageIcon waits for
		// loading, so the width and height read next are known.
		Image img            = new ImageIcon(Toolkit.getDefaultToolkit().getImage(StickerButton.class.getClassLoader().getResource(iconPath))).getImage();
		int   imgWidth       = img.getWidth(null);
		int   imgHeight      = img.getHeight(null);
		float widthRatio     = (float)60 / imgWidth;
		float heightRatio    = (float)60 / imgHeight;
		// The smaller ratio fits both sides within 60 pixels and the cap at 1 never enlarges; a
		// 120 by 80 image gives ratio 0.5 and, with the 0.85 margin, a 51 by 34 icon.
		float ratio          = Math.min(widthRatio, heightRatio);
		ratio = Math.min(1.0f, ratio);
		
		ImageIcon imgIcon = GraphicUtil.getScaledIcon(img, (int)(imgWidth * ratio * .85), (int)(imgHeight * ratio * .85));
		setIcon(imgIcon);
		setPreferredSize(new Dimension(60, 60));

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mStickerClickListener.onClick(stickerKey);
			}
		});
	}

}
