/*
 * Lets settings panels re-read the stored voice configuration and ask their host to close.
 */
package com.torbeto.ezuc.client.setting;

import org.json.JSONObject;

public interface AdvancedSettingCallback {
	JSONObject getVoiceData();

	void onClose();
}
