/*
 * Downloads the tenant's large and small logo images over HTTPS and saves each one locally. `run`
 * builds both URLs from the stored server address and tenant id, then fetches the large image
 * first and the small one second. It saves the new photo time only when the small download
 * succeeds, and it broadcasts a logo-changed event. It deregisters itself from `TaskController` at
 * the end even if a step threw.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GetLogoTask extends ExThread {
  /**
   * Photo time supplied by the caller; it is written to preferences only after the small logo has
   * been saved.
   */
  private long mNewPhotoTime = 0;

  public GetLogoTask(Context ctx, long newPhotoTime) {
    super(ctx, "GetLogoTask");
    mNewPhotoTime = newPhotoTime;
  }

  @Override
  public void run() {
    String bigUrl = null;
    String smallUrl = null;
    try {
      bigUrl =
          "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/tenant/showBigPhoto?tenantId=" + PreferencesUtil.getTenantId(mCtx);
      // The result of the large-logo download is ignored. A failure here does not stop the small
      // download and does not block the timestamp update.
      getPhotoFromWeb(bigUrl, true);

      smallUrl =
          "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/tenant/showPhoto?tenantId=" + PreferencesUtil.getTenantId(mCtx);
      boolean doneSmall = getPhotoFromWeb(smallUrl, false);

      if (doneSmall) {
        PreferencesUtil.setTenantPhotoTime(mCtx, mNewPhotoTime);
      }

      // The event is sent even when both downloads returned false, because `getPhotoFromWeb`
      // reports failure through its return value instead of throwing.
      BroadcastUtil.sendCompanyLogoChangedEvent(UCChatClient.context);

    } catch (Exception e) {
      Log.e(GetLogoTask.class.getSimpleName(), "GetLogoTask fail", e);
    }

    cleanUp();
  }

  /**
   * Returns false when no client is available, when the status is not 200 or when any exception
   * occurs. It returns true otherwise, even if the response had no content stream and nothing was
   * written.
   */
  private boolean getPhotoFromWeb(String url, boolean isBig) {
    InputStream is = null;
    HttpClient mHttpClient = null;

    try {
      mHttpClient = CommonUtil.getHttpsClient(UCChatClient.context, true);

      if (mHttpClient == null) {
        return false;
      }

      HttpGet request = new HttpGet();
      request.setURI(new URI(url));

      HttpResponse response = mHttpClient.execute(request);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        // For example, a 404 response aborts the request so its connection is released without
        // reading the body.
        request.abort();
        return false;
      }
      is = response.getEntity().getContent();
      if (is != null) {
        if (isBig) {
          FileUtil.writeLogoBigPhoto(is);
        } else {
          FileUtil.writeLogoSmallPhoto(is);
        }
      }
    } catch (Exception e) {
      Log.e(GetLogoTask.class.getSimpleName(), "getPhotoFromWeb fail", e);
      return false;
    } finally {
      // Closing happens on every path. A close error is only logged and does not change the
      // result.
      if (is != null) {
        try {
          is.close();
        } catch (IOException ee) {
          Log.e(GetLogoTask.class.getSimpleName(), "getPhotoFromWeb fail", ee);
        } finally {
          is = null;
        }
      }
    }

    return true;
  }

  private void cleanUp() {
    TaskController.getInstance().removeTask(GetLogoTask.this);
  }

  @Override
  public String toString() {
    return "GetLogoTask - " + super.toString();
  }

}
