/*
 * Callbacks that report a fax upload's success, its failure with an error code and detail text,
 * and its percent progress.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;

public interface FaxTransferCallBack {
    // for fax
    void notifyUploadFileSucceed(FaxTransferInfo fileInfo);

    void notifyUploadFileFailed(FaxTransferInfo fileInfo, int errorCode, String returnInfo);

    void notifyUploadFileProgress(FaxTransferInfo fileInfo, int percent);
}
