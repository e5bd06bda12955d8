/*
 * Reports how a fax upload ended. A successful upload shows a toast naming the file, with 10
 * passed as the duration. A failed upload opens a modal error dialog over the component given at
 * construction. Progress reports are ignored.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;

import java.awt.Component;

import javax.swing.JOptionPane;

public class FaxSubmitListener implements FaxTransferCallBack {
	/**
	 * Parent for the error dialog; JOptionPane places the dialog relative to it, and falls back to
	 * a default frame when it is null.
	 */
	private Component comp;

	public FaxSubmitListener(Component comp) {
		this.comp = comp;
	}
	
	/**
	 * 傳真上傳成功並開始傳送
	 * @param fileInfo
	 */
	@Override
	public void notifyUploadFileSucceed(FaxTransferInfo fileInfo) {
		String fileName = fileInfo.getFile().getName();
        String msg = String.format(I18NUtil.getString("fax_doc_label_submit_done"), fileName);
        ToastUtil.show(UCChatClient.context, msg, 10);
	}

	/**
	 * 傳真無法順利傳送上傳
	 * @param fileInfo
	 * @param errorCode
	 * @param returnInfo
	 */
	@Override
	public void notifyUploadFileFailed(FaxTransferInfo fileInfo, int errorCode, String returnInfo) {
		// A null detail is replaced so the formatted message shows a placeholder rather than the
		// text null.
		if (returnInfo == null) {
            returnInfo = "NA";
        }
        String fileName = fileInfo.getFile().getName();
        
        JOptionPane.showMessageDialog(
                this.comp,
                String.format(I18NUtil.getString("fax_doc_label_submit_failed"), fileName, returnInfo),
                I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void notifyUploadFileProgress(FaxTransferInfo fileInfo, int percent) {
		
	}

}
