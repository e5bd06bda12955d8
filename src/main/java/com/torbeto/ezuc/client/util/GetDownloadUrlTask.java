/*
 * Passes RequestHelperBase an https format string with one placeholder, the enterprise number, the
 * URL suffix and an empty JSON body. When the request completes, it hands the raw response string
 * to the listener with code 0.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.RequestHelperBase;

import org.json.JSONObject;

@MigratedFromMobileApp
public class GetDownloadUrlTask extends RequestHelperBase {

	public GetDownloadUrlTask(Context ctx, 
								String enterpriseNo,
								String urlSuffix,
								ICheckCompleteListener listener)
	{		
		super(ctx, enterpriseNo,  "https://%s", urlSuffix, new JSONObject(), null, listener, false);
	}

	@Override
	public void onRequestCompleted(String response) {
		// With a null listener, the response is dropped.
		if(getListener()!=null)
			getListener().onCheckCompleted(response, 0);
		
	}

}
