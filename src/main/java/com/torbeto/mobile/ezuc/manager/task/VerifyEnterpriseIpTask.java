package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DataCleanUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Verifies an enterprise server address and stores its connection settings.
 * 
 */
public class VerifyEnterpriseIpTask extends AsyncTask<Void, Void, Integer> {

	private ICheckCompleteListener mListener = null;
	private Context mCtx = null;
	private String newEnterpriseIp = null;

	public VerifyEnterpriseIpTask(Context context, String enterpriseIp, ICheckCompleteListener listener) {
		mListener = listener;
		newEnterpriseIp = enterpriseIp;
		mCtx = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (TextUtils.isBlank(newEnterpriseIp)) {
			return 1;
		}

		String targetHost = null;
		int targetPort = 8443;
		int index = newEnterpriseIp.lastIndexOf(":");
		if (index == -1) {
			targetHost = newEnterpriseIp;
			targetPort = 8443;
		} else {
			targetHost = newEnterpriseIp.substring(0, index);
			try {
				// A non-numeric port such as "host:abc" leaves targetPort at 8443, but index is
				// still set, so 8443 is later saved as the external port.
				targetPort = Integer.parseInt(newEnterpriseIp.substring(index + 1));
			} catch (Throwable t) {
			}
		}
		// Any HTTP status counts as success once the body markers match; only null means failure.
		Integer result = officeCheckConnection(targetHost, targetPort);
		if (result == null) {
			return 1;
		}

		String oldEnterpriseIp = PreferencesUtil.getEnterpriseIp(mCtx);
		String oldEnterpriseMode = PreferencesUtil.getEnterpriseNoMode(mCtx);

		// Data is wiped when leaving number mode, or when a previous address exists and differs. A
		// first-time setup keeps its data.
		if ("MODE_ENT_NO".equalsIgnoreCase(oldEnterpriseMode) || (TextUtils.isNotBlank(oldEnterpriseIp) && !newEnterpriseIp.equals(oldEnterpriseIp))) {
			PreferencesUtil.cleanConnectionData(mCtx);
			DataCleanUtil.cleanUserData(mCtx);
			FileUtil.deleteRegistrationBackgtoundFile();
			FileUtil.deleteRegistrationLogoFile();
		}

		PreferencesUtil.setEnterpriseNoMode(mCtx, "MODE_ENT_IP");
		PreferencesUtil.setEnterpriseIp(mCtx, newEnterpriseIp);
		// The enterprise number is cleared so only the IP mode's value stays stored.
		PreferencesUtil.setEnterpriseNo(mCtx, null);
		PreferencesUtil.setHost(mCtx, targetHost);
		PreferencesUtil.setExternalHost(mCtx, targetHost);
		// The external port is written only when one was given explicitly; otherwise this method
		// leaves the stored value alone.
		if (index != -1) {
			PreferencesUtil.setExternalPort(mCtx, targetPort);
		}

		return 0;
	}

	/**
	 * Returns the response status code, or null when the body lacks both markers or any exception
	 * is thrown.
	 */
	private Integer officeCheckConnection(final String ip, final int port) {
		HttpClient httpclient;
		httpclient = CommonUtil.getHttpsClient(mCtx, 8443, true, 10000, 10000);

		String link = "https://" + ip + ":" + port + "/" + "index.jsp";
		Log.i(VerifyEnterpriseIpTask.class.getSimpleName(), "checkInOffice start ..... link:" + link);
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(link);
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			Log.i(CommonUtil.class.getSimpleName(), "StatusLine:" + statusLine);
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");

			if (!(responseString.contains("/ucrm") || responseString.contains("/ucpbx"))) {
				return null;
			}

			return response.getStatusLine().getStatusCode();
		} catch (Throwable e) {
			Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
			if (httpPost != null) {
				// Aborting the request frees its connection after a failure partway through.
				httpPost.abort();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// doInBackground only returns 0 or 1, so a registered listener is always called.
		if (mListener != null && result != null) {
			mListener.onCheckCompleted(newEnterpriseIp, result);
		}
	}
}
