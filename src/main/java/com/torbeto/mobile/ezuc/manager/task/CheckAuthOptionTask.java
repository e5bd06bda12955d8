/*
 * Asks the server which authentication option applies, stores it in preferences and broadcasts the
 * change. doInBackground builds one HTTPS client, and fetchAuthOption returns the server's
 * authOption integer, or -1 on any failure. The value -1 is stored as AuthOption.UC_ONLY. The
 * broadcast is sent after either outcome, and onPostExecute then notifies the listener.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckAuthOptionTask extends AsyncTask<String, Void, Void> {

    public final static String UC_TENANT_AUTH_OPTION = "/ucrm/authOption/fetchAuthOption?enterpriseNo=%1$s";
    public final static String UC_NO_TENANT_AUTH_OPTION = "/ucrm/authOption/fetchAuthOption";

    private Context mCtx = null;

    private TaskComplete<Void> taskCompleteListener = null;

    public CheckAuthOptionTask(Context context, TaskComplete<Void> listener) {

        mCtx = context.getApplicationContext();
        this.taskCompleteListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        if (isCancelled()) {
            return null;
        }

        HttpClient mHttpClient = CommonUtil.getHttpsClient(mCtx, true, 5000, 5000);

        Log.i(CheckAuthOptionTask.class.getSimpleName(), "fetchAuthOption check ... ");
        int authOption = fetchAuthOption(mHttpClient);

        // -1 is the failure sentinel from fetchAuthOption, so a server that sends authOption -1
        // also ends up with UC_ONLY; every other integer is mapped through AuthOption.getValue.
        if(authOption == -1) {
            PreferencesUtil.setAuthOption(mCtx, AuthOption.UC_ONLY);
            BroadcastUtil.sendAuthOptionChanged(mCtx);
        } else {
            PreferencesUtil.setAuthOption(mCtx, AuthOption.getValue(authOption));
            BroadcastUtil.sendAuthOptionChanged(mCtx);
        }

        Log.i(CheckAuthOptionTask.class.getSimpleName(), "fetchAuthOption check ... done!");

        return null;
    }

    private int fetchAuthOption(HttpClient mHttpClient) {

        if (mHttpClient == null) {
            return -1;
        }

        // Runs before the URL is built, so it happens whether or not the request later succeeds.
        ConnectionAgent.getInstance().checkInOfficeFlag();

        String authOptionUrl = null;

        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);

        // Only an empty enterprise number selects the tenant-free path; otherwise the value is
        // placed into the query by String.format exactly as stored.
        if (!TextUtils.isEmpty(enterpriseNo)) {
            authOptionUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_TENANT_AUTH_OPTION, enterpriseNo);
        } else {
            authOptionUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_NO_TENANT_AUTH_OPTION);
        }

        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(authOptionUrl));

            HttpResponse response = mHttpClient.execute(request);
            // A non-200 status, an empty body, a non-zero returnCode and a missing authOption
            // field each map to -1.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                request.abort();
                return -1;
            }

            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);

            if (TextUtils.isEmpty(result)) {
                return -1;
            }

            JSONObject obj = new JSONObject(result);

            int resultCode = obj.getInt("returnCode");
            if (resultCode == 0) {
                if(obj.has("authOption")) {
                    int optionOption = obj.getInt("authOption");
                    return optionOption;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Throwable t) {
            // Throwable also covers JSON parse and type errors from JSONObject and getInt, which
            // are logged here and then fall through to -1.
            Log.e(CheckAuthOptionTask.class.getSimpleName(), "isUpdateTimestampRequired fail", t);
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Receives the null that doInBackground always returns.
        taskCompleteListener.onLoadFinished(result);
    }
}
