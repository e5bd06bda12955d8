/*
 * Decides whether the locally saved background and logo images are stale, and refreshes them over
 * HTTPS as the task's background work. doInBackground reads the stored time from preferences. A
 * stored -1 skips the server check; any other value goes to isUpdateRequired, which asks the
 * config endpoint and records the server time in mServerUpdateTime. The two download methods then
 * run in turn on one client, and either one can set mFetchFailed, which doInBackground reads
 * before saving the new time. All three request URLs share the host, the product type preference
 * and, when an enterprise number is set, that number URL-encoded.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the server skin config and downloads the background and logo images when the stored time
 * is missing or the server's lastUpdateTime is newer. When both downloads succeed it stores the
 * server's lastUpdateTime, or 0 when that time is not known, so the next run checks again.
 */
public class CheckAppBackgroundTask extends AsyncTask<String, Void, Void> {

    /**
     * Tenant templates use positional specifiers, so String.format puts the encoded enterprise
     * number in %1$s and the integers in %2$d onward, in the order passed; for example "a b" and
     * product type 0 give enterpriseNo=a+b&productType=0.
     */
    public final static String UC_TENANT_APP_BACKGROUND_TIME = "/ucrm/skin/config?enterpriseNo=%1$s&productType=%2$d";
    public final static String UC_TENANT_APP_BACKGROUND_PHOTO = "/ucrm/skin/getBackground?enterpriseNo=%1$s&productType=%2$d&deviceType=%3$d&dimension=%4$d";
    public final static String UC_TENANT_APP_BACKGROUND_LOGO = "/ucrm/skin/getLogo?enterpriseNo=%1$s&productType=%2$d&deviceType=%3$d&dimension=%4$d";

    /**
     * Used when no enterprise number is stored, so every value moves down one position and product
     * type becomes %1$d.
     */
    public final static String UC_NO_TENANT_APP_BACKGROUND_TIME = "/ucrm/skin/config?productType=%1$d";
    public final static String UC_NO_TENANT_APP_BACKGROUND_PHOTO = "/ucrm/skin/getBackground?productType=%1$d&deviceType=%2$d&dimension=%3$d";
    public final static String UC_NO_TENANT_APP_BACKGROUND_LOGO = "/ucrm/skin/getLogo?productType=%1$d&deviceType=%2$d&dimension=%3$d";

    /**
     * Holds context.getApplicationContext() rather than the passed context, and is used for every
     * preference, client and host lookup.
     */
    private Context mCtx = null;

    private TaskComplete<Void> taskCompleteListener = null;

    /**
     * Set only by isUpdateRequired when the config reply has returnCode 0, a bgType and a
     * lastUpdateTime. It stays 0 when the check is skipped or fails before that point, and that 0
     * is what gets saved.
     */
    private long mServerUpdateTime = 0;

    /**
     * Starts false and is never reset, so one failure in either download keeps this run from
     * saving the new time.
     */
    private boolean mFetchFailed = false;

    public CheckAppBackgroundTask(Context context, TaskComplete<Void> listener) {

        mCtx = context.getApplicationContext();
        this.taskCompleteListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Cancellation is checked only here; once past this point the requests and file writes all
        // run.
        if (isCancelled()) {
            return null;
        }
        boolean updateNeeded = false;

        long lastTimestamp = PreferencesUtil.getTenantAppBackgroundTime(mCtx);
        // A stored -1 forces the downloads without asking the server, so mServerUpdateTime keeps
        // its 0 for this run.
        if (lastTimestamp == -1) {
            updateNeeded = true;
        }

        HttpClient mHttpClient = CommonUtil.getHttpsClient(mCtx, true, 6000, 6000);

        // The same dimension is passed to the check and to both downloads; deviceType is fixed at
        // 0 inside each download.
        int dimension = 1;

        if (!updateNeeded) {
            //Check last timestamp
            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "isUpdateRequired check ... ");
            // Yields true on network, status or parse problems, so a failed check leads to a
            // download attempt rather than keeping the old images.
            updateNeeded = isUpdateRequired(mHttpClient, dimension);
            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "isUpdateRequired check ... done!");
        }
        Log.i(CheckAppBackgroundTask.class.getSimpleName(), "Check timestamp updateNeeded:" + updateNeeded);

        if (updateNeeded) {
            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "fetchAndSavePhotoBackgroundFromWeb check ... ");
            // Both downloads are called even when the first one fails, because a failure only sets
            // the flag.
            fetchAndSavePhotoBackgroundFromWeb(mHttpClient, dimension);
            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "fetchAndSavePhotoBackgroundFromWeb check ... done!");

            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "fetchAndSavePhotoLogoFromWeb check ... ");
            fetchAndSavePhotoLogoFromWeb(mHttpClient, dimension);
            Log.i(CheckAppBackgroundTask.class.getSimpleName(), "fetchAndSavePhotoLogoFromWeb check ... done!");

            // This stores the server's lastUpdateTime, and it is written only if both downloads
            // succeeded, so a failed download is retried on the next run.
            if (!mFetchFailed) {
                PreferencesUtil.setTenantAppBackgroundTime(mCtx, mServerUpdateTime);
            }
        }


        return null;
    }

    /**
     * Writes nothing on a non-200 status or on any error. Errors are logged and set mFetchFailed.
     */
    private void fetchAndSavePhotoBackgroundFromWeb(HttpClient mHttpClient, int dimension) {

        // A null client returns without touching mFetchFailed, so it does not count as a failed
        // download.
        if (mHttpClient == null) {
            return;
        }
        // Product type falls back to 0 when the preference is missing.
        int productType = PreferencesUtil.getInt(mCtx, "PRODUCTTYPE", 0);
        int deviceType = 0;
        String backgroundUrl = null;

        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        // A blank enterprise number selects the template without enterpriseNo. Otherwise the
        // number is encoded so that reserved characters stay inside the query value; for example
        // "a&b" becomes "a%26b".
        if (TextUtils.isNotBlank(enterpriseNo)) {
            String encTenant = null;
            try {
                encTenant = URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a guaranteed charset, so this wrap exists only to satisfy the checked
                // exception.
                throw new RuntimeException(e);
            }
            backgroundUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_TENANT_APP_BACKGROUND_PHOTO, encTenant, productType, deviceType, dimension);
        } else {
            backgroundUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_NO_TENANT_APP_BACKGROUND_PHOTO, productType, deviceType, dimension);
        }

        Log.i(CheckAppBackgroundTask.class.getSimpleName(), "backgroundUrl ... " + backgroundUrl);
        InputStream is = null;
        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(backgroundUrl));

            HttpResponse response = mHttpClient.execute(request);
            // Any status other than 200 aborts the request to release the connection and marks the
            // run as failed; nothing is written.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                request.abort();
                mFetchFailed = true;
                return;
            }

            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            // The file is written straight from the response stream, and an exception thrown while
            // writing is handled by the catch below as a failure.
            FileUtil.writeRegistrationBackgtoundFile(is);

        } catch (Throwable t) {
            mFetchFailed = true;
            Log.e(CheckAppBackgroundTask.class.getSimpleName(), "getPhotoFromWeb fail", t);
        } finally {
            // The stream is non-null only after a 200 response's content was opened; an error
            // while closing it is logged but does not set mFetchFailed.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(CheckAppBackgroundTask.class.getSimpleName(), "getPhotoFromWeb fail", e);
                }
            }
        }
    }

    /**
     * Same flow as the background download, but against the logo endpoint and writing the logo
     * file; failures set the same shared flag.
     */
    private void fetchAndSavePhotoLogoFromWeb(HttpClient mHttpClient, int dimension) {

        if (mHttpClient == null) {
            return;
        }

        int productType = PreferencesUtil.getInt(mCtx, "PRODUCTTYPE", 0);
        int deviceType = 0;
        String logoUrl = null;

        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        if (TextUtils.isNotBlank(enterpriseNo)) {
            String encTenant = null;
            try {
                encTenant = URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            logoUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_TENANT_APP_BACKGROUND_LOGO, encTenant, productType, deviceType, dimension);
        } else {
            logoUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_NO_TENANT_APP_BACKGROUND_LOGO, productType, deviceType, dimension);
        }

        Log.i(CheckAppBackgroundTask.class.getSimpleName(), "logoUrl ... " + logoUrl);
        InputStream is = null;
        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(logoUrl));

            HttpResponse response = mHttpClient.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                request.abort();
                mFetchFailed = true;
                return;
            }

            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            FileUtil.writeRegistrationLogoFile(is);
            is.close();

        } catch (Throwable t) {
            mFetchFailed = true;
            Log.e(CheckAppBackgroundTask.class.getSimpleName(), "getPhotoFromWeb fail", t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(CheckAppBackgroundTask.class.getSimpleName(), "getPhotoFromWeb fail", e);
                }
            }
        }
    }

    /**
     * Returns false only when no client is available, or when the reply has returnCode 0 and
     * lastUpdateTime is not newer than the stored time; every other outcome returns true. For
     * example, with 1000 stored, a server time of 1500 gives true and sets mServerUpdateTime to
     * 1500, while 1000 gives false.
     */
    private boolean isUpdateRequired(HttpClient mHttpClient, int dimension) {

        if (mHttpClient == null) {
            return false;
        }

        // Called only after doInBackground read a value other than -1.
        long lastTimestamp = PreferencesUtil.getTenantAppBackgroundTime(mCtx);

        int productType = PreferencesUtil.getInt(mCtx, "PRODUCTTYPE", 0);

        String timestampUrl = null;

        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        if (TextUtils.isNotBlank(enterpriseNo)) {
            String encTenant = null;
            try {
                encTenant = URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            timestampUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_TENANT_APP_BACKGROUND_TIME, encTenant, productType);
        } else {
            timestampUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(UC_NO_TENANT_APP_BACKGROUND_TIME, productType);
        }

        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(timestampUrl));

            HttpResponse response = mHttpClient.execute(request);
            // A 404 and any other non-200 status both count as needing an update.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                request.abort();
                return true;
            }
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                request.abort();
                return true;
            }

            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);

            // An empty or whitespace-only body also counts as needing an update.
            if (TextUtils.isBlank(result)) {
                return true;
            }

            JSONObject obj = null;
            try {
                obj = new JSONObject(result);

                // getInt throws JSONException when returnCode is missing or not numeric; the empty
                // catch swallows it and the method returns true.
                int resultCode = obj.getInt("returnCode");
                if (resultCode == 0) {

                    // read to make sure the field is present
                    obj.getInt("bgType");
                    long timestamp = obj.getLong("lastUpdateTime");
                    // Assigned before the comparison, so it is kept even when false is returned;
                    // it is saved only if downloads follow and succeed.
                    mServerUpdateTime = timestamp;

                    // Equal times count as current: stored 1500 and server 1500 return false.
                    if (timestamp <= lastTimestamp) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (JSONException e) {
            }

            // Reached when the body is not valid JSON or bgType or lastUpdateTime is missing or
            // not numeric.
            return true;
        } catch (Throwable t) {
            // Network and URI errors are logged and also lead to true.
            Log.e(CheckAppBackgroundTask.class.getSimpleName(), "isUpdateTimestampRequired fail", t);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Receives the null that doInBackground always returns, so the listener only learns that
        // the task finished.
        taskCompleteListener.onLoadFinished(result);
    }
}
