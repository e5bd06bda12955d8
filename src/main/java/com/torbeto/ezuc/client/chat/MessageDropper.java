/*
 * Handles drops onto the chat message input. Dropped file lists are checked against the upload
 * size limit and passed to SelectFileHandler, plain text goes straight into the input, and dropped
 * images go to the same handler. Drops are refused while preference data is syncing. File and
 * image handling is deferred to the Swing event thread.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MessageDropper extends DropTargetAdapter {

    MessageDropperField dropperText;
    FileSelectionCallback fileCallback;

    public MessageDropper(MessageDropperField txtMessage, FileSelectionCallback fileCallback) {
        dropperText = txtMessage;
        this.fileCallback = fileCallback;
    }

    public void drop(final DropTargetDropEvent e) {
        try {
            // Refused before acceptDrop, so nothing is read from the transfer while data syncs.
            if(PreferencesUtil.isSyncDataNow(UCChatClient.context)){
                e.dropComplete(false);
                return;
            }
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            Transferable trans = e.getTransferable();
            // The branch order sets priority: a file list wins over text, and text wins over an
            // image, when a transfer offers more than one.
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<File> files = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
                final ArrayList<File> targetFileList = new ArrayList<File>();
                for (File file : files) {
                    // A limit of -1 means no limit, and the limit is read again for each file.
                    long fileLimit = PreferencesUtil.getFileUploadUpperLimit(UCChatClient.context);
                    long fileSize = file.length();
                    // One oversized file aborts the whole drop. With a 10 MB limit, dropping a 2
                    // MB and a 12 MB file passes neither to the handler.
                    if(fileLimit != -1 && fileSize > fileLimit){
                        if(dropperText.getTextField() != null){
                            JOptionPane.showMessageDialog(dropperText.getTextField(), String.format(I18NUtil.getString("chat_validation_doc_maxsize"),FileUtil.convertFileSizeDisplay(fileLimit)), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
                        }
                        return;
                    }
                    targetFileList.add(file);
                }

                // The checked list is final so the Runnable can capture it and run later on the
                // event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SelectFileHandler.handleSelectedFileList(targetFileList, fileCallback);
                    }
                });
            } else if (e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // Text drops skip the file handler and are put in place of the input's current
                // selection.
                String text = (String) trans.getTransferData(DataFlavor.stringFlavor);
                if (dropperText.getTextField() != null) {
                    dropperText.getTextField().replaceSelection(text);
                }
            } else if (e.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                final Image image = (Image) trans.getTransferData(DataFlavor.imageFlavor);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SelectFileHandler.handleSelectedFileList(image, fileCallback);
                    }
                });
            }
            // A drop with none of the three flavors is still reported as complete.
            e.dropComplete(true);
        } catch (Exception e1) {
            e.dropComplete(false);
            e1.printStackTrace();
        }

    }
}
