/*
 * Shows one localized idiom phrase as a full-width, 25-pixel-high button, and on click passes the
 * phrase text, not its key, to the shared click listener.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

public class IdiomButton extends JButton {
    private String                              idiomKey;
    private String                              idiomText;
    private EmoticonPopupMenu.BtnClickListener  mStickerClickListener;

    /**
     * Creates an IdiomButton object.
     *
     * @param key
     * @param text
     * @param stickerClickListener
     */
    public IdiomButton(String key, String text, EmoticonPopupMenu.BtnClickListener stickerClickListener) {
        super(text);
        idiomKey = key;
        idiomText = text;
        mStickerClickListener = stickerClickListener;
        setFont(UIConstants.FONT_12_PLAIN);
        // Minimum and maximum widths of Integer.MAX_VALUE with a fixed height of 25 make the
        // button stretch across the vertical BoxLayout of IdiomPanel while keeping its height.
        setMinimumSize(new Dimension(Integer.MAX_VALUE, 25));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        // Left alignment on every button keeps BoxLayout from offsetting the buttons against each
        // other.
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setHorizontalTextPosition(SwingConstants.CENTER);
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mStickerClickListener.onIdiomClick(idiomText);
            }
        });
    }
}
