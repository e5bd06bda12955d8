/*
 * Helpers for chat and media attachments: opening a chat room in the main panel, and building
 * base64 thumbnails and millisecond durations for image, audio and video files with jcodec. The
 * thumbnail helpers chain together: the video path grabs a frame and its orientation, then passes
 * both to the rotating image overload, which crops through GraphicUtil just as the file overload
 * does. Failures are logged and turned into null or 0 instead of being thrown.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.wav.WavDemuxer;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta.Orientation;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;

public class AppUtils {
    /**
     * The result is inverted: false means the chat was started, and true means jid was blank or
     * context was null. Room data is prepared on the calling thread first. Only showing the room
     * is queued to the Swing event thread, so the method returns before the room appears.
     */
    public static boolean startChat(Context context, final String jid) {
        // return true if failed to start, otherwise return false
        if (TextUtils.isNotBlank(jid) && context != null) {
            final boolean channelChat = false;
            final boolean queryFromContact = true;
            ChatRoomManager.checkAndGenerateChatRoomData(context, jid, null, queryFromContact, channelChat);

            // show chatroom...
            final Intent intent = new Intent();
            intent.putExtra("NO_RELOAD_IF_OPEN", true);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    UCChatClient.getInstance().getMainPanel().showChatroom(jid, intent);
                }
            });

            return false;
        }
        else {
            Log.e(AppUtils.class.getSimpleName(), "Invalid parameters for chat!");
            return true;
        }
    }

    /**
     * Returns the string GraphicUtil stores under "base64Image", or null when that key is absent
     * or anything is thrown. Errors are included, since Throwable is caught.
     */
    public static String genThumbnailPhoto(File imageFile) {
        try {
            Map<String, Object> base64ImageData = GraphicUtil.cropImageAsBase64(imageFile);
            return (String)base64ImageData.get("base64Image");
        }
        catch (Throwable t) {
            Log.e(AppUtils.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
            return null;
        }
    }

    /**
     * Rotates the image according to the given orientation, then crops it
     * and returns it as a base64 string.
     * @param originalImage
     * @param rotation
     * @return
     */
    public static String genThumbnailPhoto(BufferedImage originalImage, Orientation rotation) {
        try {
            BufferedImage dest = originalImage;

            // Each jcodec orientation maps to a code passed to FileUtil.rotate; even D_0 goes
            // through rotate. Any other value, including null, leaves the image unrotated before
            // cropping.
            if (rotation == Orientation.D_0) {
                dest = FileUtil.rotate(originalImage, 1);
            }
            else if (rotation == Orientation.D_90) {
                dest = FileUtil.rotate(originalImage, 6);
            }
            else if (rotation == Orientation.D_180) {
                dest = FileUtil.rotate(originalImage, 3);
            }
            else if (rotation == Orientation.D_270) {
                dest = FileUtil.rotate(originalImage, 8);
            }

            Map<String, Object> base64ImageData = GraphicUtil.cropImageAsBase64(dest);
            return (String)base64ImageData.get("base64Image");
        }
        catch (Throwable t) {
            Log.e(AppUtils.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
            return null;
        }
    }

    /**
     * Returns the duration of the wav file in milliseconds, 0 on error.
     *
     * @param wavFile
     * @return
     */
    public static long getWavDuration(File wavFile) {
        WavDemuxer dm =null;

        try {
            SeekableByteChannel bc = NIOUtils.rwChannel(wavFile);
            dm = new WavDemuxer(bc);

            // The metadata gives seconds. For example, 2.5 s times 1000 gives 2500 ms, and
            // longValue drops any fraction of a millisecond.
            double durationInSercond = dm.getMeta().getTotalDuration();
            return Double.valueOf(durationInSercond * 1000).longValue();
        }
        catch (Exception ex) {
            Log.e(AppUtils.class.getSimpleName(), "ERROR:" + ex.getMessage(), ex);
            return 0;
        }
        finally {
            // dm stays null if opening or parsing failed, so only a created demuxer is closed.
            // Close errors are dropped so they cannot replace the returned duration.
            if (dm != null) {
                try {
                    dm.close();
                }
                catch (IOException ioe) {
                    // Ignore...
                }
            }
        }
    }

    /**
     * Returns the duration of the video track in milliseconds, 0 on error.
     *
     * @param videoFile
     * @return
     */
    public static long getVideoDuration(File videoFile) {
        MP4Demuxer dm = null;

        try {
            SeekableByteChannel bc = NIOUtils.rwChannel(videoFile);
            dm = MP4Demuxer.createMP4Demuxer(bc);

            // Only the video track's duration is used, so audio length plays no part. If this
            // track is null, the next line throws, which is caught and yields 0.
            DemuxerTrack vt = dm.getVideoTrack();

            double durationInSercond = vt.getMeta().getTotalDuration();
            return Double.valueOf(durationInSercond * 1000).longValue();
        }
        catch (Exception ex) {
            Log.e(AppUtils.class.getSimpleName(), "ERROR:" + ex.getMessage(), ex);
            return 0;
        }
        finally {
            if (dm != null) {
                try {
                    dm.close();
                }
                catch (IOException ioe) {
                    // Ignore...
                }
            }
        }
    }

    /**
     * Grabs a frame of the video and returns it as a base64 thumbnail, null on error.
     *
     * @param videoFile
     * @return
     */
    public static String genThumbnailVideo(File videoFile) {
        // A fixed frame index is used as the thumbnail source rather than the first frame.
        int frameNumber = 10;

        FileChannelWrapper ch = null;
        try {
            ch = NIOUtils.readableChannel(videoFile);
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            // The orientation comes from the track metadata and is passed with the frame to the
            // rotating overload, so both thumbnail paths share the same rotation and crop.
            Orientation rotation = grab.getVideoTrack().getMeta().getOrientation();
            Picture picture = grab.seekToFramePrecise(frameNumber).getNativeFrame();

            return genThumbnailPhoto(AWTUtil.toBufferedImage(picture), rotation);
        }
        catch (Exception ex) {
            Log.e(AppUtils.class.getSimpleName(), "ERROR:" + ex.getMessage(), ex);
            return null;
        }
        finally {
            // Runs on success and failure alike, closing the channel without letting a close error
            // escape.
            NIOUtils.closeQuietly(ch);
        }
    }
}
