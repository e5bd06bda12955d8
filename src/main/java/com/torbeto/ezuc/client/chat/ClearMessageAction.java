/*
 * Swing action holding a MessageInput that, when performed, resets it and hands it keyboard focus.
 */
package com.torbeto.ezuc.client.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearMessageAction extends AbstractAction {
    MessageInput txtMessage;

    public ClearMessageAction(MessageInput txtMessage) {
        this.txtMessage = txtMessage;
    }

    /*
     * Clears the text within the message box.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        txtMessage.setText("");
        // Focus returns to the box after clearing so typing can continue there.
        txtMessage.requestFocus();
    }
}
