/*
 * Vertical BoxLayout panel whose preferred height is the sum of its visible children's preferred
 * heights, while the width still comes from the normal layout calculation.
 */
package com.torbeto.ezuc.client.contacthistory;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class DynamicHeightPanel extends JPanel {

    public DynamicHeightPanel() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();

        int height = 0;
        Component[] comps = this.getComponents();
        for (Component comp : comps) {
            // Hidden children add nothing, so hiding a row shrinks the panel; visible heights 20
            // and 30 give 50.
            if (comp.isVisible()) {
                Dimension cc = comp.getPreferredSize();
                height += cc.height;
            }
        }

        size.height = height;
        return size;
    }
}
