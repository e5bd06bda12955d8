package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.Desktop;
import java.net.URL;

public class OpenUrlHandler {

	public static void handle(String urlToOpen) {
		try {
			if (TextUtils.isNotBlank(urlToOpen)) {
				if (urlToOpen.toLowerCase().startsWith("https") || urlToOpen.toLowerCase().startsWith("http")) {
					Desktop.getDesktop().browse(new URL(urlToOpen).toURI());
				} else {
					Desktop.getDesktop().browse(new URL("http://" + urlToOpen).toURI());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
