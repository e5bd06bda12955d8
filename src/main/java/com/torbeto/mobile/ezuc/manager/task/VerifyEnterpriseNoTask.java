/*
 * Asks each known directory server in turn to resolve an enterprise number, posting to
 * /ucds/mobileTenant/verifyNo. It stops at the first reply with returnCode 0 that parses into
 * EnterpriseInfo. A reply with any other returnCode ends the task with 2 at once. No usable reply,
 * or a blank server IP, gives 1. On success it wipes data when switching from IP mode or to a
 * different number, saves the resolved hosts and port, and replaces the stored server list.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.EnterpriseInfo;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DataCleanUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCDSUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies an enterprise number and stores the server settings it resolves to.
 * 
 */
public class VerifyEnterpriseNoTask extends AsyncTask<Void, Void, Integer> {

	private ICheckCompleteListener mListener = null;
	private Context mCtx = null;
	private String newEnterpriseNo = null;

	public VerifyEnterpriseNoTask(Context context, String enterpriseNo, ICheckCompleteListener listener) {
		mListener = listener;
		newEnterpriseNo = enterpriseNo;
		mCtx = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		List<String> mIPList = UCDSUtil.getServerIpList(mCtx);
		EnterpriseInfo info = null;

		// A null server list is treated as empty, which ends in result 1.
		for (int i = 0; mIPList != null && i < mIPList.size(); i++) {
			String ip = mIPList.get(i);
			String url = String.format("https://%s", ip) + "/ucds/mobileTenant/verifyNo";
			String resultStr = CommonUtil.doHttpRequest(mCtx, newEnterpriseNo, url, new JSONObject(), null, true);

			// A blank reply moves on to the next server.
			if (TextUtils.isBlank(resultStr)) {
				continue;
			}

			JSONObject obj = null;

			try {
				obj = new JSONObject(resultStr);
				int resultCode = obj.getInt("returnCode");
				if (resultCode == 0) {
					info = getEnterpriseInfo(obj);
					if (info != null) {
						break;
					}
				} else {
					// A server that answers with a non-zero returnCode decides the outcome, and
					// later servers are not tried.
					return 2;
				}
			} catch (JSONException e) {
				// Unparseable bodies, or replies missing a required returnData field, fall through
				// to the next server.
				continue;
			}
		}

		if (info == null) {
			return 1;
		}

		String ip = info.getServerIp();
		if (TextUtils.isBlank(ip)) {
			return 1;
		}

		String oldEnterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
		String oldEnterpriseMode = PreferencesUtil.getEnterpriseNoMode(mCtx);

		// This mirrors the IP task: data is wiped when leaving IP mode, or when a stored number
		// exists and differs from the new one.
		if ("MODE_ENT_IP".equalsIgnoreCase(oldEnterpriseMode) || ((TextUtils.isNotBlank(oldEnterpriseNo) && !newEnterpriseNo.equals(oldEnterpriseNo)))) {
			PreferencesUtil.cleanConnectionData(mCtx);
			DataCleanUtil.cleanUserData(mCtx);
			FileUtil.deleteRegistrationBackgtoundFile();
			FileUtil.deleteRegistrationLogoFile();
		}

		PreferencesUtil.setEnterpriseNoMode(mCtx, "MODE_ENT_NO");
		PreferencesUtil.setEnterpriseNo(mCtx, newEnterpriseNo);
		// The IP-mode address is cleared so only the number mode's value stays stored.
		PreferencesUtil.setEnterpriseIp(mCtx, null);
		PreferencesUtil.setHost(mCtx, ip);
		PreferencesUtil.setExternalHost(mCtx, info.getUcrmExternalIp());
		PreferencesUtil.setExternalPort(mCtx, info.getUcrmExternalPort());

		// The stored list is replaced with the JSON text of the returned "serverIpList" array, so
		// later runs query those servers.
		UCDSUtil.updateServerIpList(mCtx, info.getServerIpList());

		return 0;
	}

	/**
	 * Every field read here except "serverIpList" is required. A missing one throws JSONException
	 * and the caller skips that server.
	 */
	private EnterpriseInfo getEnterpriseInfo(JSONObject obj) throws JSONException {
		EnterpriseInfo info = new EnterpriseInfo();

		JSONObject data = obj.getJSONObject("returnData");

		info.setCreateTime(data.getString("createTime"));
		info.setId(data.getInt("id"));
		info.setLastUpdate(data.getString("lastUpdateTime"));
		info.setName(data.getString("name"));
		info.setNo(data.getString("no"));
		info.setServerIp(data.getString("ucrmServerIp"));
		info.setUcrmExternalIp(data.getString("ucrmServerExternalIp"));
		info.setUcrmExternalPort(data.getInt("ucrmServerExternalPort"));

		if (data.has("serverIpList")) {
			info.setServerIpList(data.getJSONArray("serverIpList").toString());
		}

		return info;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null && result != null) {
			mListener.onCheckCompleted(newEnterpriseNo, result);
		}
	}

}
