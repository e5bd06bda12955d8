/*
 * Stacks idiom buttons top to bottom with a vertical BoxLayout inside the shared idiom border.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.ezuc.client.chat.IChatroom;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class IdiomPanel extends JPanel {

    /**
     * Creates an IdiomPanel object.
     */
    public IdiomPanel() {
        super();
        // BoxLayout needs the panel itself as its target.
        BoxLayout panelContentLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(panelContentLayout);
        setBorder(IChatroom.BORDER_IDIOM_PANEL);
    }
}
