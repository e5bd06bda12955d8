/*
 * Uploads a fax document to the server on a background thread and reports progress, success or
 * failure through the registered callback. A GET to the check endpoint with the access key must
 * return 200 before a multipart POST sends the file with tenant, employee, site, phone number and
 * access key fields. The server's JSON `returnCode` decides success. The worker thread reads the
 * outer `callBack` field each time it notifies, so `onDestroy` and `cancel` silence a running
 * upload by clearing it. Call `setCallBack` before `uploadFile` to receive its results.
 */
package com.torbeto.mobile.ezuc.connection.file;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.callback.FaxTransferCallBack;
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

public class FaxTransferConnection {

	private Context mCtx;
	private Thread mThread;
	private FaxTransferCallBack callBack;

	public FaxTransferConnection(Context ctx) {
		// Settings for the upload are later read through this application context, not through the
		// caller's context.
		mCtx = ctx.getApplicationContext();
	}

	/**
	 * A running upload thread is not stopped here; its later notifications are skipped because
	 * each one checks `callBack` for null first.
	 */
	public void onDestroy() {
		mThread = null;
		callBack = null;
	}

	public void setCallBack(FaxTransferCallBack c) {
		callBack = c;
	}

	/**
	 * Each call starts a new thread, and `mThread` keeps only the latest one, so `cancel` reaches
	 * only that upload.
	 */
	public void uploadFile(FaxTransferInfo fileInfo) {
		mThread = new UploadFileThread(mCtx, fileInfo);
		mThread.start();
	}
	
	/**
	 * Inner, non-static class, so it reads the outer `callBack` field directly and sees it cleared
	 * by `cancel` or `onDestroy`.
	 */
	class UploadFileThread extends Thread implements CustomMultiPartEntity.ProgressListener {
		FaxTransferInfo fileInfo = null;

		public UploadFileThread(Context ctx, FaxTransferInfo fileInfo) {
			this.fileInfo = fileInfo;
			this.ctx = ctx;
			
			setName("UC-UploadFaxThread["+fileInfo.getFile().getAbsolutePath()+"]");
		}

		Context ctx = null;
		/**
		 * Starts at -1 so the first progress callback, even at 0 percent, is always reported.
		 */
		int lastPercent=-1;
		
	    public void run() {
	        // Both timeout arguments are 100 * 1000 = 100000.
	        HttpClient mHttpClient = CommonUtil.getHttpsClient(ctx, true, 100 * 1000, 100 * 1000);

	        String checkUrl = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/fax/checkFax";
	        String uploadURL = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/fax/submitFax";
	        String accessKey = PreferencesUtil.getAccessKey(ctx);
	        try {
	            HttpGet httpGet = new HttpGet();
	            httpGet.setURI(new URI(checkUrl+"?accessKey="+accessKey));

	            HttpResponse mHttpResponse = mHttpClient.execute(httpGet);
	            int respondCode = mHttpResponse.getStatusLine().getStatusCode();		// 取得回應碼
	            HttpEntity mHttpEntity = mHttpResponse.getEntity();
                // The check response body is consumed so the client connection can be reused for
                // the POST that follows.
                EntityUtils.consume(mHttpEntity);
	            
	            // Any status other than 200 reports failure with code -1 and no info, and no file
	            // is sent.
	            if (respondCode != 200){
		        	synchronized(this) {
		        		if (callBack != null)
		        			callBack.notifyUploadFileFailed(fileInfo, -1, null);
		        	}
	        		return;
	            }

	        	HttpPost httpPost = new HttpPost();
	            httpPost.setURI(new URI(uploadURL));
	            // Passing this thread as the listener makes the entity call `transferred` with
	            // byte counts while the body is written.
	            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), this);

	            multipartContent.addPart("upload", new FileBody(fileInfo.getFile()));
	            multipartContent.addPart("tenantId", new StringBody(PreferencesUtil.getTenantId(ctx).toString()));
	            multipartContent.addPart("employeeId", new StringBody(PreferencesUtil.getUserId(ctx).toString()));
	            long siteId = PreferencesUtil.getSipUsePbxSite(ctx);
	            multipartContent.addPart("siteId", new StringBody(String.valueOf(siteId)));
	            multipartContent.addPart("phoneNumber", new StringBody(fileInfo.getPhoneNumber()));
	            // The `encodingType` part is sent only when the info object has one.
	            if (fileInfo.getEncodingType()!=null)
		            multipartContent.addPart("encodingType", new StringBody(fileInfo.getEncodingType()));
	            multipartContent.addPart("accessKey", new StringBody(accessKey));
	            // Must be set before the POST executes, because `transferred` divides by it to get
	            // a percentage.
	            totalSize = multipartContent.getContentLength();
	            
	            httpPost.setEntity(multipartContent);
	            mHttpResponse = mHttpClient.execute(httpPost);

	            mHttpEntity = mHttpResponse.getEntity();
	            String serverResponse = EntityUtils.toString(mHttpEntity);
                EntityUtils.consume(mHttpEntity);
                Log.i(FaxTransferConnection.class.getSimpleName(), serverResponse);
	            // The reply must be JSON with an integer `returnCode`; a missing field throws and
	            // is reported as a failure in the catch below.
	            JSONObject jsonObj = new JSONObject(serverResponse);
	            int returnCode = jsonObj.getInt("returnCode");
	            synchronized(this) {
	        		if (callBack != null) {
	        			// `returnCode` 0 means success; any other code is passed on together with
	        			// the server's `returnInfo` text.
	        			if (returnCode == 0)
	        				callBack.notifyUploadFileSucceed(fileInfo);
	        			else {
	        				String returnInfo = jsonObj.getString("returnInfo");
	            			callBack.notifyUploadFileFailed(fileInfo, returnCode, returnInfo);
	        			}
	        		}
	            }	        
			} catch (Throwable e) {
				// Any error, including a bad URI, I/O or JSON parsing, is logged and reported as
				// failure code -1 with null info.
				Log.e(FaxTransferConnection.class.getSimpleName(), "notifyUploadFileFailed", e);
				
	        	synchronized(this) {
	        		if (callBack != null)
	        			callBack.notifyUploadFileFailed(fileInfo, -1, null);
	        	}
			}
	    }
	    
	    long totalSize;
		@Override
		public void transferred(long num) {
			// Example: num 512 with totalSize 2048 gives 0.25 * 100 = 25 percent.
			int percent = (int)(((double)num/totalSize)*100);
			if (percent!=lastPercent) {
				lastPercent = percent;
				// Copying the field first means a concurrent clear by `cancel` between the null
				// check and the call cannot cause a null dereference.
				FaxTransferCallBack cb = callBack;
				if (cb != null)
					cb.notifyUploadFileProgress(fileInfo, percent);
			}
		}
	};

	/**
	 * Must follow `uploadFile`, since `mThread` is dereferenced without a check. It interrupts the
	 * latest upload thread and drops the callback so no further notifications are delivered.
	 */
	public synchronized void cancel() {
		mThread.interrupt();
		mThread = null;
		callBack = null;
	}


}
