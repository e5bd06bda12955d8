/*
 * Swing button with a fixed size, drawn as a picture with white text centered over it. A mouse
 * listener swaps among the normal, hover and pressed images so the picture follows the pointer.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.mobile.ezuc.util.AppConstUtil;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

@SuppressWarnings({ "serial", "unchecked" })
public class GreenButton extends JButton {
    
    // Each instance loads its own three images from the classpath when it is constructed.
    private final Icon ICON_NORMAL = new ImageIcon(GreenButton.class.getClassLoader().getResource("images/button.png")); //$NON-NLS-1$
    private final Icon ICON_CLICK = new ImageIcon(GreenButton.class.getClassLoader().getResource("images/buttonClick.png")); //$NON-NLS-1$
    private final Icon ICON_OVER = new ImageIcon(GreenButton.class.getClassLoader().getResource("images/buttonOver.png")); //$NON-NLS-1$
    
    public GreenButton() {
        super();
        
        setIcon(ICON_NORMAL);
        setFont(UIConstants.FONT_14_PLAIN);
        setForeground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder());
        // Equal preferred, minimum and maximum sizes stop layouts from stretching or shrinking the
        // button.
        setPreferredSize(AppConstUtil.GREEN_BTN_DIMENSION);
        setMaximumSize(AppConstUtil.GREEN_BTN_DIMENSION);
        setMinimumSize(AppConstUtil.GREEN_BTN_DIMENSION);
        // Centers the text over the icon rather than beside it.
        setHorizontalTextPosition(SwingConstants.CENTER);
        // Turns off the look-and-feel background so only the image shows.
        setContentAreaFilled(false);
        // Entering and releasing show the hover image, pressing shows the pressed image, and
        // exiting restores the normal one.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent evt) {
                GreenButton.this.setIcon(ICON_NORMAL);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                GreenButton.this.setIcon(ICON_OVER);
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                GreenButton.this.setIcon(ICON_CLICK);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                GreenButton.this.setIcon(ICON_OVER);
            }
        });
    }
}
