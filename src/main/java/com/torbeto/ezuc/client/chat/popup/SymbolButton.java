/*
 * Shows one symbol text as an 80 by 25 button, and on click passes that text, not its key, to the
 * shared click listener from EmoticonPopupMenu.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IChatroom;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class SymbolButton extends JButton {
    private String                              symbolKey;
    private String                              symbolText;
    private EmoticonPopupMenu.BtnClickListener  mStickerClickListener;

    /**
     * Creates an SymbolButton object.
     *
     * @param key
     * @param text
     * @param stickerClickListener
     */
    public SymbolButton(String key, String text, EmoticonPopupMenu.BtnClickListener stickerClickListener) {
        super(text);
        symbolKey = key;
        symbolText = text;
        mStickerClickListener = stickerClickListener;
        setFont(UIConstants.FONT_12_PLAIN);
        setBorder(IChatroom.BORDER_SYMBOL_BUTTON);
        // The 80 by 25 size matches the cell size SymbolPanel assumes when it works out its rows.
        setPreferredSize(new Dimension(80, 25));
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mStickerClickListener.onSymbolClick(symbolText);
            }
        });
    }
}
