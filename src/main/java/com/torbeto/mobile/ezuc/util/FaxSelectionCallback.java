/*
 * Callback through which a selected fax transfer is handed over for sending.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;

public interface FaxSelectionCallback {

	void onSendFile(FaxTransferInfo file);
}
