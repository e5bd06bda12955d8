/*
 * Validates a fax document and starts its upload from the desktop client, reporting problems in
 * Swing error dialogs over the given component. uploadFax checks in turn that the file exists,
 * that its extension is in UCUploadFileChooser.FAX_TYPES and that it is within the size limit; the
 * first failed check shows a message and returns. A file that passes is handed to
 * uploadFaxInternal, and whatever that returns, the chat for the fax document group is opened
 * afterwards.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.FileUploadException;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.callback.FaxSubmitListener;
import com.torbeto.mobile.ezuc.connection.file.FaxTransferConnection;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

public class FaxActionUtil extends ChatActionUtil {

    /**
     * Upper bound in bytes; a file of exactly 20971520 bytes still passes because the check below
     * is strictly greater-than.
     */
    public static final int UPLOAD_FAX_MAX_SIZE = 20 * 1024 * 1024; //20 MB, 20971520

    public static void uploadFax(FaxTransferInfo faxTransferInfo, Component comp) {
        File file = faxTransferInfo.getFile();
        //Validate file
        if (!file.exists()) {
            Log.e(FileUtil.class.getSimpleName(), "file " + file.getAbsolutePath() + " does not exist!");
            JOptionPane.showMessageDialog(comp, I18NUtil.getString("media_upload_failed_not_found"),
                    I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        //Validate file type
        String fileExt = FileUtil.getFileExtension(file);
        // The extension from FileUtil must appear in the chooser's fax type list; anything else is
        // rejected before any size check or upload.
        if (!UCUploadFileChooser.FAX_TYPES.contains(fileExt)) {
            JOptionPane.showMessageDialog(comp, I18NUtil.getString("media_upload_failed_type_unsupported"),
                    I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        //Validate file size
        long fileSize = file.length();
        if (fileSize > UPLOAD_FAX_MAX_SIZE) {
            JOptionPane.showMessageDialog(comp,
                    String.format(I18NUtil.getString("chat_validation_doc_maxsize"),
                            FileUtil.convertFileSizeDisplay(UPLOAD_FAX_MAX_SIZE)),
                    I18NUtil.getString("common_title_error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        //upload
        if (uploadFaxInternal(faxTransferInfo, comp)) {
            // This message only means uploadFile returned without throwing; the result of the
            // upload itself goes to the FaxSubmitListener.
            ToastUtil.showLong(I18NUtil.getString("fax_msg_submitting"));
        } else {
            JOptionPane.showMessageDialog(comp, I18NUtil.getString("media_upload_failed_general"),
                    I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
        }
        // Reached after the upload both succeeds and fails, but not after a failed validation.
        AppUtils.startChat(UCChatClient.context, "__FAX_DOC_GROUP__");
    }

    /**
     * Wires a FaxSubmitListener to a new FaxTransferConnection and starts the upload. It returns
     * true once uploadFile returns without throwing, and false on any exception, which is logged.
     */
    private static boolean uploadFaxInternal(FaxTransferInfo faxTransferInfo, Component comp)
            throws FileUploadException {
        try {
            boolean b = true;
            Context context = UCChatClient.context;
            FaxSubmitListener faxListener = new FaxSubmitListener(comp);
            FaxTransferConnection ftConn = new FaxTransferConnection(context);
            ftConn.setCallBack(faxListener);

            ftConn.uploadFile(faxTransferInfo);

            return b;
        } catch (Exception e) {
            Log.e(FileUtil.class.getSimpleName(), e.getLocalizedMessage(), e);
            return false;
        }
    }
}
