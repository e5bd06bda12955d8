/*
 * Fetches a photo for a contact id or a jid off the UI thread and hands the result to an
 * IPhotoCallBack. The task expects four parameters: a URL path String, a Long id, a Context and a
 * jid String. doInBackground first reads the photo already saved on disk, using the contact-id
 * file when the path is the showBigPhoto contact path and the jid file otherwise. On a miss it
 * downloads over HTTPS, saves the body to that same file and reads it back. onPostExecute then
 * calls loadSuccess with the image or loadFail with a path/jid string.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Image;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@MigratedFromMobileApp
public class PhotoTask extends AsyncTask<Object, Void, Image> {

    private String mUrlsub;
    private Long mId;
    private String mJid;
    /**
     * Optional; with none set the result is dropped silently. It must be set before the task
     * finishes, since onPostExecute reads it then.
     */
    private IPhotoCallBack mCallBack;

    public IPhotoCallBack getCallBack() {
        return mCallBack;
    }

    public void setCallBack(IPhotoCallBack callBack) {
        mCallBack = callBack;
    }

    public interface IPhotoCallBack {

        public void loadSuccess(Image result);

        public void loadFail(String url);
    }

    private boolean checkParameters(Object... params) {
        // Requires at least four entries with exactly these types in this order; extra entries are
        // ignored. Any mismatch makes doInBackground return null, which ends in loadFail.
        if (params == null || params.length <= 3) {
            return false;
        }
        if ((params[0] instanceof String) && (params[1] instanceof Long) && (params[2] instanceof Context) && (params[3] instanceof String)) {
            return true;
        }
        return false;
    }

    @Override
    protected Image doInBackground(Object... params) {
        if (!checkParameters(params)) {
            return null;
        }
        Image bitmap = null;
        mUrlsub = (String)params[0];
        mId = (Long)params[1];
        mJid = (String)params[3];
        // An exact string match. Only this contact path selects the contact-id file store; any
        // other path is treated as a jid photo, while the download URL still appends mId.
        boolean external = "/ucrm/contact/showBigPhoto?contactId=".equals(mUrlsub);

        if (external) {
            bitmap = FileUtil.readContactBigPhoto(mId);
        } else {
            bitmap = FileUtil.readJidBigPhoto(mJid);
        }
        if (bitmap == null) {
            return getPhotoFromWebSite((Context)params[2], external);
        }
        return bitmap;
    }

    private Image getPhotoFromWebSite(Context ctx, boolean external) {
        StringBuilder urlBuilder = new StringBuilder();
        String url = null;
        InputStream is = null;
        Image bitmap = null;
        HttpClient mHttpClient = null;
        try {
            urlBuilder.append("https://");
            urlBuilder.append(CommonUtil.getHttpsIpPort(ctx));
            urlBuilder.append(mUrlsub);
            urlBuilder.append(mId);
            url = urlBuilder.toString();
            mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            if (url == null || mHttpClient == null) {
                return null;
            }

            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            HttpResponse response = mHttpClient.execute(request);
            // Any status other than 200 aborts the request and yields null without touching the
            // stored file.
            if (response.getStatusLine().getStatusCode() != 200) {
                request.abort();
                return null;
            }
            is = response.getEntity().getContent();
            if (external) {
                // The body is saved first and the image then read back from disk, so the returned
                // image is what later runs will find in the local store.
                FileUtil.writeContactBigPhoto(mId, is);
                bitmap = FileUtil.readContactBigPhoto(mId);
            } else {
                FileUtil.writeJidBigPhoto(mJid, is);
                bitmap = FileUtil.readJidBigPhoto(mJid);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "doInBackground fail ", e);
            // Any failure, including in the write or the read-back, deletes the stored file, so
            // the next run downloads again instead of reading it.
            if (external) {
                FileUtil.deleteContactBigPhoto(mId);
            } else {
                FileUtil.deleteJidBigPhoto(mJid);
            }
        } finally {
            Utils.closeStream(is);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Image result) {
        super.onPostExecute(result);
        if (result != null) {
            if (mCallBack != null) {
                mCallBack.loadSuccess(result);
            }
        } else {
            if (mCallBack != null) {
                // The failure string is path and jid joined by a slash. If the parameters failed
                // the check, both fields are still null at this point.
                mCallBack.loadFail(mUrlsub + "/" + mJid);
            }
        }
    }

    @Override
    protected void onCancelled(Image result) {
        if (result != null) {
            result = null;
        }
        super.onCancelled(result);
    }
}
