/*
 * Swing action holding a MessageInput and writing into that field's document when performed.
 */
package com.torbeto.ezuc.client.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.BadLocationException;

class AppendLineAction extends AbstractAction {
    MessageInput txtMessage;

    public AppendLineAction(MessageInput txtMessage) {
        this.txtMessage = txtMessage;
    }

    /*
     * Inserts a newline character at the caret position.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A caret position outside the document raises BadLocationException, which is only
            // printed, and nothing is inserted.
            txtMessage.getDocument().insertString(txtMessage.getCaretPosition(), "\n", null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }
}
