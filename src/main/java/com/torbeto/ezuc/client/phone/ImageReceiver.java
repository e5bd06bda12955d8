/*
 * Callback that is handed an image as raw bytes.
 */
package com.torbeto.ezuc.client.phone;

public interface ImageReceiver {
    void onImageReceived(byte[] imageBytes);
}
