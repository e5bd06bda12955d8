/*
 * Callback receiving a chosen file, a link flag, and the room name.
 */
package com.torbeto.mobile.ezuc.util;

import java.io.File;

public interface FileSelectionCallback {

	void onSendFile(File file, boolean isSendLink);

	String getRoomName();
}
