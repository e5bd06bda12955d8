/*
 * Clears everything kept for the current user in a fixed order. It first stops the photo,
 * chat-event, task and employee-fetch controllers, then wipes preferences and personal database
 * data. Next it deletes temp files, user photos, bulletin attachments and each kind of media file,
 * and finally clears the user database.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UCDBGlobal;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;

public class DataCleanUtil {

	/**
	 * Stop background tasks and delete the user's local data, files and database.
	 * 
	 * @param ctx
	 */
	public static void cleanUserData(Context ctx) {
		// The controllers are stopped before any preferences, database rows or files are removed.
		PhotoTaskController.stopInstance();
		ChatEventDownloadController.stopInstance();
		TaskController.stopInstance();
		FetchEmpTaskController.stopInstance();

		PreferencesUtil.cleanPreferencesInfo(ctx);

		UCDBGlobal.cleanPersonalData(ctx);

		// delete the content of the temp directory
		FileUtil.cleanTempDir();

		FileUtil.cleanUserPhoto();
		FileUtil.cleanBulletinAttachment();

		MediaFileUtil.cleanChatMedia(ctx);
		MediaFileUtil.cleanRecordingMedia(ctx);
		MediaFileUtil.cleanSysRecordingMedia(ctx);
		MediaFileUtil.cleanVoicemailMedia(ctx);
		MediaFileUtil.cleanFaxMedia(ctx);
		MediaFileUtil.cleanDocMedia(ctx);

		// The user database is cleared last, after all the file and media cleanup above.
		UserDatabase dbUser = UserDatabase.getDB(ctx);
		dbUser.clearDatabase();
	}
}
