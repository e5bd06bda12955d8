/*
 * Copies a chat message's image file to the system clipboard when its attachment is clicked. The
 * handler ignores packets that already have a download task and queues the rest of the work on the
 * JavaFX application thread. If the cached download file exists and is non-empty, it is read as an
 * image and put on the clipboard at once. Otherwise a progress bar is rendered, and a download
 * task is registered under the packet id and started, with a callback that receives the packet id
 * and the cache file.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.dom.FileProgressBarRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.component.CopyImages;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javafx.application.Platform;

public class CopyFile extends ActionBase{

    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        String packetId = targetMap.get("packetId");
        // This keeps a repeated click from queuing another copy while a download for this packet
        // is still tracked.
        if (actionService.hasDownloadTask(packetId)){
            return;
        }
        // The copy work runs later on the JavaFX application thread; a UCThreadException from it
        // is only logged, so the click handler never sees it.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    doCopyFile(actionService, targetMap);
                } catch (UCThreadException e) {
                    Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
        });
    }

    private static void doCopyFile(ActionService actionService, ElementAttrMap targetMap) throws UCThreadException {
        String packetId = targetMap.get("packetId");
        String fileInfoStorageId = targetMap.get("fileInfoStorageId");

        Message message = actionService.getMessageByPacketId(packetId);
        // 拿到downloadUrl
        String fileDownloadURL = message.getFileDownloadURL();
        // 去缓存查看是否已经有文件了
        File cacheFile = FileUtil.getDownloadCacheFile(fileDownloadURL);

        // A zero-length cache file is treated as absent, so an empty file leads to a fresh
        // download instead of an image read.
        if (cacheFile.exists() && cacheFile.length() != 0) {
            BufferedImage image = FileUtil.readFileHandleExif(cacheFile);
            CopyImages copyImage = new CopyImages(image);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copyImage, null);
            ToastUtil.showShort(I18NUtil.getString("media_save_to_clipboard_success"));
        } else {
            // 缓存文件中没有文件 需要下载
            // 查看下载任务里面是否已经存在该url的下载任务了
            if (actionService.hasDownloadUrl(fileDownloadURL)){
                // 该url已经正在下载中
                return;
            }
            // isLeft puts the progress bar on the side that matches the message's sender.
            FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft(targetMap));

            String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
            DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 0l, new MyDownloadCopyAsTaskCallBack(actionService, packetId, cacheFile));
            // Both maps are filled before start, so hasDownloadTask and hasDownloadUrl already
            // report this download if another click arrives while it runs.
            actionService.registerDownloadMap(packetId, task);
            actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
            task.start();
        }
    }
}
