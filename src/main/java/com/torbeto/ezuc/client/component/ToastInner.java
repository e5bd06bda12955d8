/*
 * Displays toast text in a dark gray rounded panel and switches the background to red for errors.
 * Blank messages are ignored and leave the previous text and colour.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The Toast panel show message.
 *
 */
class ToastInner extends RoundedCornerPanel {

    private JLabel lblMessage;

    public ToastInner() {
        // Arc 20 with thickness 0 gives no inset and a zero-width stroke, which Java2D draws as
        // the thinnest visible line. The panel stays opaque, so RoundedCornerPanel fills it with
        // the background colour.
        super(20, 0);
        try {
            BorderLayout thisLayout = new BorderLayout();
            setLayout(thisLayout);
            setBackground(Color.DARK_GRAY);
            {
                lblMessage = new JLabel();
                add(lblMessage, BorderLayout.CENTER);
                lblMessage.setFont(UIConstants.FONT_16_PLAIN);
                lblMessage.setForeground(new Color(240, 240, 240));
                lblMessage.setBorder(BorderFactory.createEmptyBorder(6, 20, 6, 20));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(String message) {
        if (TextUtils.isBlank(message)) {
            return;
        }

        // Resets the colour that showErrorMessage may have set to red.
        setBackground(Color.DARK_GRAY);
        lblMessage.setText(message);
    }

    public void showErrorMessage(String message) {
        if (TextUtils.isBlank(message)) {
            return;
        }
        this.setBackground(Color.RED);
        lblMessage.setText(message);
    }
}
