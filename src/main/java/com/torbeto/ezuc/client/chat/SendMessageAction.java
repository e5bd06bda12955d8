/*
 * Bound to a key on the message box, it reads the text at the moment of the key press and passes
 * it to the callback; with no callback the key does nothing.
 */
package com.torbeto.ezuc.client.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Key action that sends the message box content (emoticon icons turned back into their keys)
 * through the room's callback. Clearing the box is left to the callback, which does it only when
 * sending succeeds.
 */
class SendMessageAction extends AbstractAction {
    /**
     * Package-private and not final, so code in this package can replace the box or the callback
     * after creation.
     */
    MessageInput txtMessage;
    MessageInput.MessageInputCallback callback;

    public SendMessageAction(MessageInput txtMessage, MessageInput.MessageInputCallback callback) {
        this.txtMessage = txtMessage;
        this.callback = callback;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (callback != null) {
            // The text is taken as a plain string first, so the callback gets no link to the box
            // through this call.
            callback.onSendMessage(txtMessage.getMessageTextWithIconKey());
        }
    }
}
