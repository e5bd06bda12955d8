/*
 * Starts a screen capture by creating a ScreenCapture window over the client's main frame with the
 * given file callback. It minimises that frame first when the hide-self preference is set, then
 * shows the capture window.
 */
package com.torbeto.mobile.ezuc.screen;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Frame;

import javax.swing.JFrame;

public class CaptureUtil {

	public static void captureImage(IChatroom iChatroom,
			FileSelectionCallback fileCallback) {

		JFrame mainFrame = UCChatClient.getInstance();
		ScreenCapture screenCapture = new ScreenCapture(mainFrame, fileCallback);
		if (PreferencesUtil.isHideSelfScreenCapure()) {
			mainFrame.setState(Frame.ICONIFIED);
		}
		screenCapture.setVisible(true);

	}

}
