/*
 * Shows one emoticon as a 40 by 40 button holding its image scaled to 32 by 32, and on click hands
 * the emoticon's key and its image path to the shared click listener supplied by the popup.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.util.GraphicUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class EmoticonButton extends JButton {
    private String                              emoticonKey;
    private String                              mIconPath;
    private EmoticonPopupMenu.BtnClickListener  mStickerClickListener;

    /**
     * Creates an EmoticonButton object.
     *
     * @param key
     * @param iconPath
     * @param stickerClickListener
     */
    public EmoticonButton(String key, String iconPath, EmoticonPopupMenu.BtnClickListener stickerClickListener) {
        emoticonKey = key;
        mStickerClickListener = stickerClickListener;
        setFont(UIConstants.FONT_12_PLAIN);
        mIconPath = iconPath;
        // The icon is scaled from the given path, while the click still reports that unscaled
        // path.
        ImageIcon emoticonIcon = GraphicUtil.getScaledIcon(mIconPath, 32, 32);
        // The key becomes the icon's description, so the image itself carries its emoticon key.
        emoticonIcon.setDescription(emoticonKey);
        setIcon(emoticonIcon);
        setPreferredSize(new Dimension(40, 40));
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mStickerClickListener.onEmoticonClick(emoticonKey, mIconPath);
            }
        });
    }
}
