package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a bulletin's subject photo to a file and broadcasts when it is ready; the task removes
 * itself from TaskController either way.
 */
public class GetBulletinSubjectPhotoTask extends ExThread {
	private long mBulletinId = -1;
	private String mSubjectPhotoUrl = null;

	public GetBulletinSubjectPhotoTask(Context context, long bulletinId,
			String subjectPhotoUrl) {
		super(context, "GetBulletinSubjectPhotoTask");
		mBulletinId = bulletinId;
		mSubjectPhotoUrl = subjectPhotoUrl;

	}

	@Override
	public void run() {
		try {
			// keep only the path from "/ucrm" on and put the configured server in front
			String downloadUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + 
					mSubjectPhotoUrl.substring(mSubjectPhotoUrl.indexOf("/ucrm"));
			
			boolean isDone = getPhotoFromWeb(downloadUrl);
			if (isDone) {
				BroadcastUtil.sendBulletinSubjectPhotoReadyEvent(mCtx, mBulletinId);
			}
		} catch (Exception e) {
			Log.e(GetBulletinSubjectPhotoTask.class.getSimpleName(), "GetLogoTask fail", e);
		}
		// Reached whether or not the download worked, because Exception is caught above.
		cleanUp();
	}

	/**
	 * Returns true only after a 200 response whose body was written without throwing.
	 */
	private boolean getPhotoFromWeb(String url) {
		InputStream is = null;

		HttpClient mHttpClient = null;

		try {
			mHttpClient = CommonUtil.getHttpsClient(mCtx, true);

			if (mHttpClient == null) {
				return false;
			}

			HttpGet request = new HttpGet();
			request.setURI(new URI(url));

			HttpResponse response = mHttpClient.execute(request);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Releases the connection without reading the body.
				request.abort();
				return (false);
			} else {
				is = response.getEntity().getContent();
				FileUtil.writeBulletinSubjectPhoto(mBulletinId, is);
				return (true);
			}
		} catch (Throwable t) {
			Log.e(GetBulletinSubjectPhotoTask.class.getSimpleName(),
					"getPhotoFromWeb fail:" + t.getLocalizedMessage(), t);
			return (false);
		} finally {
			// Closes the stream whether the write succeeded or threw.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(GetBulletinSubjectPhotoTask.class.getSimpleName(),
							"getPhotoFromWeb fail", e);
				} finally {
					is = null;
				}
			}
		}
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}

	@Override
	public String toString() {
		return ("GetLogoTask" + " - " + super.toString());
	}

}
