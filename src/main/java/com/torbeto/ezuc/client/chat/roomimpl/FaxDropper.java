/*
 * Accepts files or an image dropped onto a component and hands them to SelectFileHandler for fax
 * sending, together with the given FaxSelectionCallback. A dropped file list is checked file by
 * file against a 20 MB limit before any of it is passed on, while an image is passed on directly.
 * Every path ends the drag with dropComplete: true on success, false when the drop is refused or
 * an exception occurs.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Component;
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

public class FaxDropper extends DropTargetAdapter {

    /**
     * Passed through unchanged to SelectFileHandler.
     */
    private FaxSelectionCallback callback = null;

    /**
     * Parent component for the size error dialog.
     */
    private Component comp = null;

    public FaxDropper(FaxSelectionCallback callback, Component comp) {
        this.callback = callback;
        this.comp = comp;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            // While PreferencesUtil.isSyncDataNow returns true for the client context, the drop is
            // refused before it is accepted.
            if (PreferencesUtil.isSyncDataNow(UCChatClient.context)) {
                dtde.dropComplete(false);
                return;
            }

            // The transfer data can only be read after acceptDrop.
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

            // Get the transfer which can provide the dropped item data
            Transferable trans = dtde.getTransferable();

            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // support file list
                List<File> files = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
                
                final ArrayList<File> targetFileList = new ArrayList<File>();
                for (File file : files) {
                    // 20971520 is 20 × 1024 × 1024 bytes. A single file over that size shows the
                    // error and rejects the whole drop, so no file from that drop is handed on,
                    // even files already checked.
                    long fileSize = file.length();
                    // 20 MB limit per file
                    if (fileSize > 20971520L) {  
                    	JOptionPane.showMessageDialog(
                    			comp, String.format(I18NUtil.getString("chat_validation_doc_maxsize"), FileUtil.convertFileSizeDisplay(20971520L)), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
                        dtde.dropComplete(false);
                        return;
                    }

                    targetFileList.add(file);
                }
                
                // process all operation in EDT.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The list is complete before the task is scheduled, and the handler runs
                        // later on the event dispatch thread, after this drop method has returned.
                        SelectFileHandler.handleSelectedFileForFax(targetFileList, null, callback);
                    }
                });

            } else if (dtde.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                // support image
                Image image = (Image) trans.getTransferData(DataFlavor.imageFlavor);
                // Unlike the file branch, the image is handed over immediately, within drop
                // itself.
                SelectFileHandler.handleSelectedFileForFax(image, null, callback);
            }

            // should complete the DnD
            dtde.dropComplete(true);
        } catch (Exception e1) {
            // should still complete the DnD with dropping failed
            dtde.dropComplete(false);
            // Reached when reading the transfer data or calling the handler throws; the drop has
            // already been marked failed above.
            e1.printStackTrace();
        }
    }

}
