/*
 * Resolves per-category media directories in the app's external files area through
 * Context.getExternalFilesDir, creating each one when it is missing. It also builds chat media
 * file paths and the wav file names for ringtones and notices. Each get*Root call creates its
 * directory, so each clean* method first makes the directory exist and then passes it to
 * deleteDirectory. Chat media is stored under chat/<text before '@' of the room id or jid>/ named
 * MESSAGE-..., and the import and media_temp folders sit beside those per-room folders under chat.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.simulate.Context;

import java.io.File;

public class MediaFileUtil extends FileUtil {
	public static final String MEDIA_RING_PATH = "media/phone/";
	public static final String MEDIA_NOTICE_PATH = "media/notice/";

	/**
	 * Returns the text before the first '@', so "room1@host" gives "room1". "@" splits into zero
	 * parts, so it is returned unchanged, and null is returned as null.
	 */
	private static String convert(String id) {
		if (id != null) {
			String[] args = id.split("@");
			if (args.length >= 1) {
				return args[0];
			}
		}
		return id;
	}

	/**
	 * getChatRoot is private, so this method is the only public way to clear the chat tree,
	 * including its import and media_temp folders.
	 */
	public static void cleanChatMedia(Context context) {
		File chatDir = getChatRoot(context);
		deleteDirectory(chatDir);
	}
	
	public static void cleanDocMedia(Context context) {
		File chatDir = getDocRoot(context);
		deleteDirectory(chatDir);
	}
	
	public static void cleanFaxMedia(Context context) {
		File faxDir = getFaxRoot(context);
		deleteDirectory(faxDir);
	}
	
	public static void cleanVoicemailMedia(Context context) {
		File voicemailDir = getVoicemailRoot(context);
		deleteDirectory(voicemailDir);
	}
		
	public static void cleanRecordingMedia(Context context) {
		File recordingDir = getRecordingRoot(context);
		deleteDirectory(recordingDir);
	}
	
	public static void cleanSysRecordingMedia(Context context) {
		File sysRecordingDir = getSysRecordingRoot(context);
		deleteDirectory(sysRecordingDir);
	}

	public static File getRecordingRoot(Context context) {
		File recordingDir = context.getExternalFilesDir("recording");
		checkAndCreate(recordingDir);
		return recordingDir;
	}
	
	public static File getSysRecordingRoot(Context context) {
		File recordingDir = context.getExternalFilesDir("recording_sys");
		checkAndCreate(recordingDir);
		return recordingDir;
	}
	
	public static File getFaxRoot(Context context) {
		File faxDir = context.getExternalFilesDir("fax");
		checkAndCreate(faxDir);
		return faxDir;
	}

	public static File getVoicemailRoot(Context context) {
		File voicemailDir = context.getExternalFilesDir("voicemail");
		checkAndCreate(voicemailDir);
		return voicemailDir;
	}
	
	private static File getChatRoot(Context context) {
		File chatDir = context.getExternalFilesDir("chat");
		checkAndCreate(chatDir);
		return chatDir;
	}
	
	public static File getDocRoot(Context context) {
		File chatDir = context.getExternalFilesDir("doc");
		checkAndCreate(chatDir);
		return chatDir;
	}
	
	/**
	 * mkdirs also creates any missing parent folders, which the nested chat folders rely on.
	 */
	private static void checkAndCreate(File checkDir) {
		if (!checkDir.exists()) {
			checkDir.mkdirs();
		}
	}

	/**
	 * Get file folder for media to import
	 * (1) import
	 * @param context
	 * @return
	 */
	public static File getImportMediaFileDir(Context context) {
		File dir = new File(getChatRoot(context).getAbsolutePath() 
				+ "/" + "import");
		checkAndCreate(dir);
		return dir;
	}
	
	/**
	 * Get file folder for temporary media
	 * (1) media_temp
	 * @param context
	 * @return
	 */
	public static File getTempMediaFileDir(Context context) {
		File dir = new File(getChatRoot(context).getAbsolutePath() 
				+ "/" + "media_temp");
		checkAndCreate(dir);
		return dir;
	}
	
	/**
	 * Get file folder for actual file storage
	 * (1) [chatroomId Or EmpJid]
	 * @param context
	 * @param chatroomId
	 * @return
	 */
	public static File getActualMediaFileDir(Context context, String chatroomId) {
		File dir = new File(getChatRoot(context).getAbsolutePath() 
				+ "/" + convert(chatroomId));
		checkAndCreate(dir);
		return dir;
	}
	
	/**
	 * Get actual file object
	 * (1) MESSAGE-[type]-[messageId]
	 * @param context
	 * @param chatroomId
	 * @param type
	 * @param messageId
	 * @return
	 */
	public static File getActualMediaFile(Context context, String chatroomId, int type, long messageId) {
		// For example, chatroomId "chatroom_9@x", type 0 and messageId 15 give
		// chat/chatroom_9/MESSAGE-15, while type 2 gives MESSAGE-2-15.
		return new File(getActualMediaFileDir(context, chatroomId), getFileName(type, messageId));
	}
	
	private static String getFileName(int type, long messageId) {
		// Type 0 leaves the type out of the name, so those files keep the shorter MESSAGE-<id>
		// form.
		if (type == 0) {
			return "MESSAGE-" + messageId;
		} else {
			return "MESSAGE-" + type + "-" + messageId;
		}
	}
	
	/**
	 * Options 0 to 8 each map to their own file. Any other value, including a negative one, falls
	 * back to the option-0 file.
	 */
	public static String getWavFileNameForRing(int option) {
		if(option == 0) {
			return "ringin.wav";
		} else if(option == 1) {
			return "best_tone.wav";
		} else if(option == 2) {
			return "classic.wav";
		} else if(option == 3) {
			return "despacito.wav";
		} else if(option == 4) {
			return "morning.wav";
		} else if(option == 5) {
			return "nice.wav";
		} else if(option == 6) {
			return "phone.wav";
		} else if(option == 7) {
			return "popular.wav";
		} else if(option == 8) {
			return "comeCall.wav";
		} else {
			return "ringin.wav";
		}
	}


	/**
	 * Options 1 to 10 map to files, and any other value, including 0, returns null. Callers must
	 * handle that case as no sound file.
	 */
	public static String getWavFileNameForNotice(int option) {

		if(option == 1) {
			return "farSound.wav";
		} else if(option == 2) {
			return "on.wav";
		} else if(option == 3) {
			return "off.wav";
		} else if(option == 4) {
			return "gling.wav";
		} else if(option == 5) {
			return "dingdong.wav";
		} else if(option == 6) {
			return "doorbell.wav";
		} else if(option == 7) {
			return "echobel2.wav";
		} else if(option == 8) {
			return "diamond.wav";
		} else if(option == 9) {
			return "niceding.wav";
		} else if(option == 10) {
			return "bigben.wav";
		} else {
			return null;
		}
	}
}
