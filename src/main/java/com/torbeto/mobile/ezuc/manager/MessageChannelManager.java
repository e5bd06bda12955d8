/*
 * Finds display images and names for message channels, and parses channel JSON arrays. A channel's
 * photo is read from a local file cache. On a cache miss for a channel flagged as having a photo,
 * a MessageChannelPhotoTask is queued with PhotoTaskController and the current call gets no image.
 * A later call can pick the image up from the cache.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MessageChannelManager {
	/**
	 * A channel without a photo flag, or with no cached photo, yields null when noDefault is set.
	 * Otherwise GraphicUtil is given a null photo and builds the image from that.
	 */
	public static Image getMessageChannelImage(MessageChannel channel, int photoSize, boolean noDefault, boolean roundImage) {
		Image channelImage = null;
		if (channel != null) {
			if (channel.isPhotoFlag()) {
				channelImage = getChannelPhotoWithType(UCChatClient.context, channel.getId());
			}
		}

		if (channelImage == null && noDefault)
			return null;

		return GraphicUtil.getPresencedPersonalPhoto(photoSize, photoSize, channelImage, null, roundImage);
	}

	public static Image getChannelPhotoWithType(Context context, Long channelId) {

		BufferedImage img = getPhotoWithRefresh(context, channelId);
		if (img != null) {
			return img;
		}
		return null;
	}

	public static String getChannelPhotoURI(long channelId) {
		// The file name comes from the id, so channel 42 maps to "msg_channel_42.png" under the
		// photo root. A missing file gives null instead of a URI.
		File imageFile = new File(FileUtil.getPhotoRoot(), "msg_channel_" + channelId + ".png");
		if (imageFile.exists()) {
			return imageFile.toURI().toString();
		}
		return null;
	}

	public static BufferedImage getPhotoWithRefresh(Context context, Long id) {
		if (id == null) {
			return null;
		}
		BufferedImage mBitmap = FileUtil.readMessageChannelPhoto(id);
		// A cache miss returns null now, and the download is only queued if the stored channel
		// says it has a photo. This avoids repeated fetches for channels that have none.
		if (mBitmap == null) {
			MessageChannel channel = UCDBMessageChannel.getMessageChannelById(context, id);
			if (channel != null && channel.isPhotoFlag()) {
				Log.i("PAT", "channel:" + channel.getId() + " " + channel.isPhotoFlag());
				refreshContactPhoto(context, id);
			}
		}

		return mBitmap;
	}

	private static void refreshContactPhoto(Context ctx, long channelId) {
		ArrayList<PhotoLoadTask> list = new ArrayList<PhotoLoadTask>();
		MessageChannelPhotoTask task = new MessageChannelPhotoTask();
		task.setId(channelId);
		list.add(task);
		MessageChannelManager.refreshPhotoList(ctx, list);
	}

	/**
	 * Both parsers return null for a null array and otherwise hand the array text to Gson.
	 */
	public static List<MessageChannel> parseApiUserJson(JSONArray dataArray) {
		if (dataArray == null) {
			return null;
		}
		Gson gson = new Gson();
		return gson.fromJson(dataArray.toString(), new TypeToken<List<MessageChannel>>() {
		}.getType());
	}

	public static List<Long> parseDeletedApiUserJson(JSONArray dataArray) {
		if (dataArray == null) {
			return null;
		}
		Gson gson = new Gson();
		return gson.fromJson(dataArray.toString(), new TypeToken<List<Long>>() {
		}.getType());
	}

	public static void refreshPhotoList(Context ctx, List<PhotoLoadTask> channelPhotoTasks) {
		if (channelPhotoTasks == null) {
			return;
		}
		PhotoTaskController.getInstance(ctx).addTask(channelPhotoTasks);
	}

	/**
	 * Name lookup falls back in order: the channel's name, then the deleted-contact record for the
	 * jid, then the name JidUtil takes from the jid.
	 */
	public static String getFullName(Context ctx, MessageChannel channel, String jid) {
		if (channel != null) {
			return channel.getName();
		} else {
			DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
			if (delContact != null) {
				return delContact.getOtherName();
			} else {
				return JidUtil.getJidName(jid);
			}
		}
	}
}
