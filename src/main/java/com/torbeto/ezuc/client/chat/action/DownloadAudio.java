/*
 * Plays or stops a voice message's audio when its icon is clicked. All the work runs on the JavaFX
 * application thread. A click on the message that is currently playing stops playback. Otherwise
 * an unplayed message is marked as played and its unplayed badge is removed from the page. Then
 * PlayAudioUtils turns the message content and type into an audio file, and the action service
 * plays it. Failures while creating or playing the file are logged and shown as an error toast.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.util.PlayAudioUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.io.File;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class DownloadAudio {
    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    String packetId = targetMap.get("packetId");
                    String fileInfoStorageId = targetMap.get("fileInfoStorageId");
                    Log.i(MessageArea.class.getSimpleName(), "Click Audio icon---------" + packetId);
                    Message audioMsg = actionService.getMessageByPacketId(packetId);

                    // The play type is 1 when the storage id starts with "myMess" and 0 otherwise,
                    // including when the id is null.
                    int audioPlayType = 0;
                    if (fileInfoStorageId != null && fileInfoStorageId.startsWith("myMess")){
                        // 表明是自己发的audio文件
                        audioPlayType = 1;
                    }

                    // 如果重复点击，则停止播放
                    if (actionService.isMsgPlayCurrent(packetId)){
                        // Stopping returns right away, so a repeated click never marks, rebuilds
                        // or replays the file.
                        actionService.stopAudioFile();
                        return;
                    }

                    // Marking and badge removal happen before the file is created, so they still
                    // apply if playback later fails.
                    if(!audioMsg.isPlayed()){
                        ChatRoomManager.markMsgAsPlayed(UCChatClient.context, audioMsg);
                        // 删除对方的unplay图标
                        Element elemAudioUnplay = actionService.getElementById("otherAudioUnplayIcon_" + packetId);
                        if (elemAudioUnplay != null){
                            elemAudioUnplay.getParentNode().removeChild(elemAudioUnplay);
                        }
                    }
                    String audioData = audioMsg.getContent();
                    // The message type is turned into a string here and parsed back into an int
                    // for getAudioFile.
                    String audioType = String.valueOf(audioMsg.getMsgType());
                    if(audioData != null && audioType != null){
                        try{
                            File audioFile = PlayAudioUtils.getAudioFile(audioData, Integer.parseInt(audioType));
                            actionService.playAudioFile(targetMap, audioMsg, audioFile, audioPlayType);
                        }catch(Exception e){
                            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                            // The error toast is posted to the Swing event thread rather than
                            // shown from the JavaFX thread this block runs on.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showErrorLong("cannot open audio:" + e.getLocalizedMessage());
                                }
                            });
                        }
                    }else{
                        Log.e(MessageArea.class.getSimpleName(), "audio data is null or audio type is null !");
                    }
                } catch (UCThreadException e) {
                    Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
        });
    }
}
