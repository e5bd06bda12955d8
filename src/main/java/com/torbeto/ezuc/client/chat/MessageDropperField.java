/*
 * Supplies the message input that MessageDropper writes into and anchors dialogs to.
 */
package com.torbeto.ezuc.client.chat;

public interface MessageDropperField {
    MessageInput getTextField();
}
