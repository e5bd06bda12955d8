/*
 * Downloads a URL into a local file on its own thread and reports progress and a single final
 * outcome through a DownloadFileTaskCallBack. run calls doInBackground, which sends a GET request
 * through the client from CommonUtil, streams the body into toFile and returns one of three status
 * strings. onPostExecute turns that string into a callback and deletes the file on every outcome
 * except a size-checked success. cancel, called from another thread, aborts the shared request,
 * interrupts the thread and posts a cancellation; the synchronized onPostExecute and
 * isResultPosted let only the first post reach the callback.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadFileTask extends Thread {

    private final static String RESULT_FAILED = "FAILED";
    private final static String RESULT_DONE = "DONE";
    private final static String RESULT_NOTFOUND = "NOTFOUND";

    /**
     * Created in doInBackground and read by abortHttp from another thread; while it is null,
     * abortHttp does nothing and leaves isAbort false.
     */
    private HttpGet request = null;

    private String url;
    private DownloadFileTaskCallBack callback;
    /**
     * Set by the cancelling thread and read by the download thread in onPostExecute, so it is
     * volatile; once it is true, any result is reported as a cancellation.
     */
    private volatile boolean isAbort = false;
    /**
     * Guarded by the onPostExecute monitor; the first call that gets past the early return sets
     * it, and every later call returns without a callback.
     */
    private boolean isResultPosted = false;
    private Context ctx;
    private File toFile = null;
    /**
     * Expected size in bytes; 0 turns off the length check on success.
     */
    private long targetFileSize;

    private int mProgress = 0;

    public DownloadFileTask(Context ctx, String xurl, File toFile,
            long fileSize, DownloadFileTaskCallBack callback) {
        this.url = xurl;
        this.callback = callback;
        this.ctx = ctx;
        this.toFile = toFile;
        this.targetFileSize = fileSize;
    }

    public void setDownloadFileTaskCallBack(DownloadFileTaskCallBack callback) {
        this.callback = callback;
    }

    public void abortHttp() {
        if (request != null) {
            isAbort = true;
            request.abort();
        }
    }

    protected String doInBackground(String... params) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            HttpClient mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            // The output file is created before the request, so a non-200 or failed request still
            // leaves a file, which onPostExecute deletes.
            fos = new FileOutputStream(toFile);

            URI uri = new URI(url);

            request = new HttpGet();
            request.setURI(uri);

            HttpResponse response = mHttpClient.execute(request);
            // Any status other than 200 aborts the request and returns before
            // onDownloadFileStarted, so a listener sees no start for a not-found download.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                request.abort();
                return RESULT_NOTFOUND;
            }

            if (callback != null) {
                callback.onDownloadFileStarted();
            }


            is = response.getEntity().getContent();

            int inlen;
            int received = 0;
            byte[] buf = new byte[2048];
            // Length from the response entity, narrowed to int and handed to the callback
            // unchanged.
            int contentLength = (int) response.getEntity().getContentLength();

            if (callback != null) {
                callback.onFileLengthGot(contentLength);
            }

            publishProgress(0);

            // read returns -1 at end of stream, which ends the loop.
            while ((inlen = is.read(buf)) > 0) {
                fos.write(buf, 0, inlen);
                received += inlen;

                // Percentage from the bytes so far, e.g. 1024 received of 4096 gives 0.25 * 100 =
                // 25.
                publishProgress((int) ((float) received / contentLength * 100));
            }
            return RESULT_DONE;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "fail", e);
            return RESULT_FAILED;
        } finally {
            // Each stream closes in its own try, so a failure while closing the file still lets
            // the input stream close.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            fos = null;
            is = null;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        mProgress = progress[0];
        if (callback != null) {
            callback.onProgressUpdated(progress[0]);
        }
    }

    protected synchronized void onPostExecute(String result) {
        // Skips a repeat post. It also skips the null that cancel posts when no request existed
        // yet, because isAbort is then still false and run posts the real result later.
        if (isResultPosted || (!isAbort && result == null)) {
            return;
        }
        isResultPosted = true;
        if (isAbort) {
            if (toFile != null && toFile.exists()) {
                toFile.delete();
            }

            if (callback != null) {
                callback.onDownloadFileCancelled();
            }
        } else if (RESULT_NOTFOUND.equalsIgnoreCase(result)) {
            if (toFile != null && toFile.exists()) {
                toFile.delete();
            }
            if (callback != null) {
                callback.onDownloadFileNotFound();
            }
        } else if (RESULT_FAILED.equalsIgnoreCase(result)) {
            if (toFile != null && toFile.exists()) {
                toFile.delete();
            }
            if (callback != null) {
                callback.onDownloadFileFailed();
            }
        } else if (RESULT_DONE.equalsIgnoreCase(result)) {
            // A completed download is failed and deleted when its size differs from a nonzero
            // target, e.g. a target of 5000 bytes with 4096 written.
            if (targetFileSize != 0
                    && targetFileSize != toFile.length()) {
                if (toFile != null && toFile.exists()) {
                    toFile.delete();
                }
                if (callback != null) {
                    callback.onDownloadFileFailed();
                }
            } else {
                if (callback != null) {
                    // download completed
                    callback.onDownloadFileCompleted();
                }
            }
        }
    }

    @Override
    public void run() {
        String response = doInBackground();
        onPostExecute(response);
    }

    public void cancel() {
        abortHttp();
        interrupt();
        // Runs on the caller's thread, so the cancellation callback can fire before the download
        // thread has stopped; that thread's own later post is then skipped.
        onPostExecute(null);
    }

    private void publishProgress(int progress) {
        if (callback != null) {
            callback.onProgressUpdated(progress);
        }

    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }
}
