/*
 * Uploads one chat file for a send task on the caller's thread. First it marks the task dequeued,
 * then GETs the upload URL with tenant, employee and access key, and then POSTs the file as
 * multipart. A `downloadURL` in the JSON reply is stored on the task and reported as success. The
 * object also serves as the progress listener for its own upload. Another thread may call `cancel`
 * to abort the requests, or `cancelMsg` to drop a receiver. `cancelMsg` aborts only when the
 * upload is unfinished and no receivers remain; `isDone`, guarded by this object's lock, tracks
 * that.
 */
package com.torbeto.mobile.ezuc.connection.file;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;
import com.torbeto.mobile.ezuc.callback.FileTransferCallBack;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FileTransferConnection implements CustomMultiPartEntity.ProgressListener {

    private FileTransferCallBack callBack;
    private ChatUploadSendFileTask task;
    private Context context;
    private String serverURI;

    public FileTransferConnection(Context ctx, ChatUploadSendFileTask task, FileTransferCallBack callBack) {
        this.context = ctx.getApplicationContext();
        this.callBack = callBack;
        this.task = task;

        // Built once from the context passed in; the same URL serves both the check GET and the
        // upload POST.
        serverURI = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/fileTransfer/uploadFile";
    }

    private long totalSize;
    /**
     * -1 makes the first progress value, even 0, always reported.
     */
    private int lastPercent = -1;
    private HttpGet mHttpGet = null;
    private HttpPost mHttpPost = null;
    /**
     * Set under this object's lock when `start` ends, whether it succeeded or failed, so
     * `cancelMsg` never aborts a finished upload.
     */
    private boolean isDone = false;
    /**
     * Blocks until the upload ends, so the caller supplies the thread. The task's status is set to
     * 2 and its dequeue time recorded before any network work.
     */
    public void start() {
        task.setStatus(2);
        task.setDequeueTime(System.currentTimeMillis());

        HttpClient mHttpClient = CommonUtil.getHttpsClient(context, true);
        // The requests are created before the try so `cancel` from another thread can abort them
        // once the upload begins.
        mHttpGet = new HttpGet();
        mHttpPost = new HttpPost();
        try {
            String accessKey = PreferencesUtil.getAccessKey(context);
            mHttpGet.setURI(new URI(serverURI + "?tenantId=" + PreferencesUtil.getTenantId(context) + "&employeeId=" + PreferencesUtil.getUserId(context) + "&accessKey=" + accessKey));
            mHttpPost.setURI(new URI(serverURI));

            HttpResponse response;
            HttpEntity entity;
            response = mHttpClient.execute(mHttpGet);
            int respondCode = response.getStatusLine().getStatusCode();        // 取得回應碼
            // A non-200 check is turned into an exception so the catch below reports the failure.
            if(respondCode != 200){
                throw new Exception("NOT EXIST");
            }
            entity = response.getEntity();
            EntityUtils.consume(entity);

            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), this);
            multipartContent.addPart("thumbnail", new StringBody("NO"));
            multipartContent.addPart("upload", new FileBody(task.getFile()));
            multipartContent.addPart("tenantId", new StringBody(PreferencesUtil.getTenantId(context).toString()));
            multipartContent.addPart("employeeId", new StringBody(PreferencesUtil.getUserId(context).toString()));
            multipartContent.addPart("accessKey", new StringBody(accessKey));
            // Set before the POST executes because `transferred` divides by it.
            totalSize = multipartContent.getContentLength();

            mHttpPost.setEntity(multipartContent);
            response = mHttpClient.execute(mHttpPost);

            String serverResponse = EntityUtils.toString(response.getEntity());
            JSONObject jsonObj = new JSONObject(serverResponse);

            synchronized(this) {
                isDone = true;
                // Only a reply containing `downloadURL` counts as success; the URL is stored on
                // the task before the callback runs, and any other reply reports failure with
                // null.
                if (jsonObj.has("downloadURL")) {
                    task.setFileDownloadUrl(jsonObj.getString("downloadURL"));
                    callBack.notifyUploadFileSucceed(task);
                } else {
                    callBack.notifyUploadFileFailed(task, null);
                }
            }
        } catch(Throwable e) {
            // Aborted requests from `cancel` also end here and are reported as failures.
            Log.e(FileTransferConnection.class.getSimpleName(), "notifyUploadFileFailed ERROR:"+e.getMessage());
            synchronized(this) {
                isDone = true;
                if (callBack != null)
                    callBack.notifyUploadFileFailed(task, null);
            }
        }
    }

    @Override
    public void transferred(long num) {
        // Example: num 300 with totalSize 1200 gives 0.25 * 100 = 25 percent, and a repeat of 25
        // is not reported again.
        int percent = (int)(((double)num/ totalSize)*100);
        if (percent != lastPercent) {
            lastPercent = percent;
            if (callBack != null)
                callBack.notifyUploadFileProgress(task, percent);
        }
    }

    /**
     * Before `start` creates the requests, both are null and nothing happens; any error while
     * aborting is logged rather than thrown to the caller.
     */
    public void cancel() {
        try {
            if(mHttpGet != null) {
                mHttpGet.abort();
            }

            if(mHttpPost != null) {
                mHttpPost.abort();
            }
        } catch(Throwable e) {
            Log.e(FileTransferConnection.class.getSimpleName(), "cancel", e);
        }
    }

    /**
     * Returns whether the task removed the receiver. Holding the lock keeps the `isDone` check
     * consistent with `start`, so the upload is aborted only while unfinished and after the last
     * active receiver is gone.
     */
    public boolean cancelMsg(String id) {
        synchronized(this) {
            boolean ret = task.cancelReceiver(id);
            if (ret) {
                // check if there's still other receivers wait for this file
                if (!isDone) {
                    if (!task.hasActiveReceiver()) {
                        cancel();
                    }
                }
            }
            return ret;
        }
    }
}
