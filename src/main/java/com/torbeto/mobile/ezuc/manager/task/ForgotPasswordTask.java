package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.HttpRequestUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a forgot-password request for an account and reports the outcome through the listener.
 */
@MigratedFromMobileApp
public class ForgotPasswordTask implements HttpRequestUtil.IRequestListener {

	public static final int RESULT_OK = 0;
	public static final int RESULT_GENERAL_ERROR = -1;
	public static final int RESULT_CONNECTIONERROR = -1000;

	private HttpRequestUtil mRequest;
	private PasswordCompleteListener mListener;

	public ForgotPasswordTask(Context ctx, final String loginAccount,
			final PasswordCompleteListener listener) {

		mListener = listener;

		ConnectionAgent.getInstance().checkInOfficeFlag();

		// The account is URL-encoded as UTF-8: "a b@x" becomes "a+b%40x".
		final String url = String.format("https://%s", CommonUtil.getHttpsIpPort(ctx)) + String.format(
				"/ucrm/mobileEmployeeAction/forgotPassword?account=%s", encodeParam(loginAccount));

		String enterpriseNo = PreferencesUtil.getEnterpriseNo(ctx);
		// A blank enterprise number is sent as null; any other value is trimmed.
		if (TextUtils.isNotBlank(enterpriseNo)) {
			mRequest = new HttpRequestUtil(ctx, enterpriseNo.trim(), url, new JSONObject(), null, this, true, 5000);
			mRequest.execute();
		} else {
			mRequest = new HttpRequestUtil(ctx, null, url, new JSONObject(), null, this, true, 5000);
			mRequest.execute();
		}
	}

	/**
	 * null stays null. UTF-8 is always supported in Java, so the catch does not run in practice.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public void onRequestCompleted(final String result) {
		// An empty reply is reported as RESULT_CONNECTIONERROR.
		if (TextUtils.isBlank(result)) {
			if (mListener != null) {
				mListener.onCheckCompleted(RESULT_CONNECTIONERROR, null);
			}

			return;
		}

		try {
			JSONObject obj = new JSONObject(result);
			// A reply without "rc" produces no callback at all.
			if (obj.has("rc")) {
				JSONObject rcObject = obj.getJSONObject("rc");
				String resultString = rcObject.getString("returnInfo");
				// The server's returnCode is passed through as is and is not limited to the
				// constants above. A missing returnInfo or returnCode is reported as a connection
				// error.
				int code = rcObject.getInt("returnCode");

				if (mListener != null) {
					mListener.onCheckCompleted(code, resultString);
				}
			}
		} catch (JSONException e) {
			Log.e(ForgotPasswordTask.class.getSimpleName(), "sendPasswordEmail", e);

			if (mListener != null) {
				mListener.onCheckCompleted(RESULT_CONNECTIONERROR, null);
			}
		}
	}

	/**
	 * Cancels the request that is in flight. Calling this a second time does nothing.
	 */
	public void terminate() {
		if (mRequest != null) {
			mRequest.cancel(true);
			mRequest = null;
		}
	}

	public interface PasswordCompleteListener {
		public void onCheckCompleted(int resultCode, String resultInfo);
	}
}
