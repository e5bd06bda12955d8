/*
 * The four public entry points share one shape: move to the event thread if needed, drop null
 * input, then walk the files in order with one modal dialog at a time, so each file is confirmed
 * or skipped before the next. The two Image overloads only turn the image into a file with
 * saveImageToTempPng and call the matching List overload, so chat and fax differ only in the
 * dialog chosen and the callback called. Problems reach the user as JOptionPane messages; nothing
 * is thrown to the caller.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Takes files chosen, dropped, pasted or captured by the user and asks for confirmation in the
 * dialog that fits each file's type, then hands each confirmed file to the callback: to the chat
 * room (FileSelectionCallback) or to the fax upload (FaxSelectionCallback). An image that is not a
 * file yet is first written to a temporary PNG. The dialogs are modal, so the work is moved onto
 * the event thread when a caller is on another thread (screen capture timer, download task).
 */
public final class SelectFileHandler {

	private static final String TAG = SelectFileHandler.class.getSimpleName();

	private SelectFileHandler() {
	}

	/**
	 * Chat: image types open ImageUploadConfirmDialog (the "original" box decides whether the
	 * image is compressed before upload), TIFF opens TiffUploadConfirmDialog, the other chat types
	 * open FileUploadConfirmDialog. Unsupported types are refused with an error.
	 */
	public static void handleSelectedFileList(final List<File> fileList, final FileSelectionCallback callback) {
		// invokeLater re-posts the same call and returns to the caller at once; the files are
		// handled later on the event thread, in posting order.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSelectedFileList(fileList, callback);
				}
			});
			return;
		}
		// Checked after the thread hop, so a null list or callback is dropped silently on the
		// event thread.
		if (fileList == null || callback == null) {
			return;
		}
		UCChatClient frame = UCChatClient.getInstance();
		for (File file : fileList) {
			// Null entries, directories and missing files are skipped without a message, unlike
			// unsupported types.
			if (file == null || !file.isFile()) {
				continue;
			}
			// The first matching set wins, so image types are tested before TIFF and TIFF before
			// video, documents and audio.
			String fileExt = FileUtil.getFileExtension(file);
			Log.i(TAG, "selected file for chat:" + file.getAbsolutePath() + ", ext:" + fileExt);
			if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
				ImageUploadConfirmDialog dialog = new ImageUploadConfirmDialog(frame, callback.getRoomName(), file);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					// Only images pass the dialog's choice on; TIFF and the other types always
					// send with the second argument true.
					callback.onSendFile(file, dialog.isOriginal());
				}
			} else if (UCUploadFileChooser.TIFF_TYPES.contains(fileExt)) {
				TiffUploadConfirmDialog dialog = new TiffUploadConfirmDialog(frame, callback.getRoomName(), file);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					callback.onSendFile(file, true);
				}
			} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)
					|| UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)
					|| UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
				FileUploadConfirmDialog dialog = new FileUploadConfirmDialog(frame, callback.getRoomName(), file);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					callback.onSendFile(file, true);
				}
			} else {
				// One error dialog per unsupported file; the loop then goes on with the next file.
				showTypeUnsupported(file);
			}
		}
	}

	/**
	 * Chat: the image (pasted, dropped or captured) is saved as a temporary PNG and then handled
	 * like a selected image file.
	 */
	public static void handleSelectedFileList(final Image image, final FileSelectionCallback callback) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSelectedFileList(image, callback);
				}
			});
			return;
		}
		// Null when the image is null, has no size or could not be written; only a thrown
		// exception has already shown the user an error.
		File file = saveImageToTempPng(image);
		if (file == null) {
			return;
		}
		List<File> fileList = new ArrayList<>();
		fileList.add(file);
		// The temporary PNG then faces the same extension test as any chosen file.
		handleSelectedFileList(fileList, callback);
	}

	/**
	 * Fax: images open FaxImageUploadConfirmDialog, TIFF FaxTiffUploadConfirmDialog, text files
	 * FaxTxtUploadConfirmDialog (which also asks for the text encoding), other fax types
	 * FaxDocUploadConfirmDialog. Each dialog asks for the number, prefilled with phoneNumber.
	 */
	public static void handleSelectedFileForFax(final List<File> fileList, final String phoneNumber, final FaxSelectionCallback callback) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSelectedFileForFax(fileList, phoneNumber, callback);
				}
			});
			return;
		}
		if (fileList == null || callback == null) {
			return;
		}
		UCChatClient frame = UCChatClient.getInstance();
		for (File file : fileList) {
			if (file == null || !file.isFile()) {
				continue;
			}
			String fileExt = FileUtil.getFileExtension(file);
			Log.i(TAG, "selected file for fax:" + file.getAbsolutePath() + ", ext:" + fileExt);
			// Tested first, so a file outside FAX_TYPES is refused before any other set is
			// checked, and the final else sees only fax types that are not images, TIFF or txt.
			if (!UCUploadFileChooser.FAX_TYPES.contains(fileExt)) {
				showTypeUnsupported(file);
			} else if (UCUploadFileChooser.FAX_IMAGE_TYPES.contains(fileExt)) {
				FaxImageUploadConfirmDialog dialog = new FaxImageUploadConfirmDialog(frame, file, phoneNumber);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					// The number sent is the one confirmed in the dialog, which may differ from
					// phoneNumber; the third argument is null for every type but text.
					callback.onSendFile(new FaxTransferInfo(file, dialog.getPhoneNumber(), null));
				}
			} else if (UCUploadFileChooser.TIFF_TYPES.contains(fileExt)) {
				FaxTiffUploadConfirmDialog dialog = new FaxTiffUploadConfirmDialog(frame, file, phoneNumber);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					callback.onSendFile(new FaxTransferInfo(file, dialog.getPhoneNumber(), null));
				}
			} else if ("txt".equals(fileExt)) {
				FaxTxtUploadConfirmDialog dialog = new FaxTxtUploadConfirmDialog(frame, file, phoneNumber);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					// Text is the only type sent with an encoding, taken from the dialog.
					callback.onSendFile(new FaxTransferInfo(file, dialog.getPhoneNumber(), dialog.getEncodingType()));
				}
			} else {
				FaxDocUploadConfirmDialog dialog = new FaxDocUploadConfirmDialog(frame, file, phoneNumber);
				dialog.setLocationRelativeTo(frame);
				if (dialog.showDialog()) {
					callback.onSendFile(new FaxTransferInfo(file, dialog.getPhoneNumber(), null));
				}
			}
		}
	}

	/**
	 * Fax: the image is saved as a temporary PNG and then faxed like a selected image file.
	 */
	public static void handleSelectedFileForFax(final Image image, final String phoneNumber, final FaxSelectionCallback callback) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSelectedFileForFax(image, phoneNumber, callback);
				}
			});
			return;
		}
		// Same conversion as for chat; the PNG must then pass the FAX_TYPES test like any other
		// file.
		File file = saveImageToTempPng(image);
		if (file == null) {
			return;
		}
		List<File> fileList = new ArrayList<>();
		fileList.add(file);
		handleSelectedFileForFax(fileList, phoneNumber, callback);
	}

	private static void showTypeUnsupported(File file) {
		Log.w(TAG, "unsupported file type:" + file.getName());
		// Parented on the main window, so the message is centred on it and blocks it until
		// dismissed.
		JOptionPane.showMessageDialog(UCChatClient.getInstance(), I18NUtil.getString("media_upload_failed_type_unsupported"),
				I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Writes the image to a new PNG in the app's temp folder (removed when the program exits).
	 * Returns null when the image is empty or cannot be written.
	 */
	private static File saveImageToTempPng(Image image) {
		if (image == null) {
			return null;
		}
		try {
			BufferedImage bufferedImage;
			// A BufferedImage is written as is; any other Image is redrawn into an ARGB buffer so
			// that transparency survives into the PNG.
			if (image instanceof BufferedImage) {
				bufferedImage = (BufferedImage) image;
			} else {
				// ImageIcon waits until a toolkit image is fully loaded, so its size is known.
				ImageIcon icon = new ImageIcon(image);
				int width = icon.getIconWidth();
				int height = icon.getIconHeight();
				// An image that failed to load or is empty gives a width or height of at most 0;
				// both cases return null without an error dialog.
				if (width <= 0 || height <= 0) {
					Log.w(TAG, "image has no size");
					return null;
				}
				bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bufferedImage.createGraphics();
				// A null observer is enough because ImageIcon has already waited for the image to
				// load.
				g.drawImage(icon.getImage(), 0, 0, null);
				g.dispose();
			}
			// createTempFile adds a unique part to the name, so repeated pastes never overwrite
			// each other.
			File tempFile = File.createTempFile("ezuc_image_", ".png", FileUtil.getTempDir());
			// The file has to outlive this method for the callback to read it; deleteOnExit
			// removes it only when the JVM ends normally.
			tempFile.deleteOnExit();
			// ImageIO.write returns false instead of throwing when no writer takes the image, and
			// the empty file is then removed.
			if (!ImageIO.write(bufferedImage, "png", tempFile)) {
				Log.w(TAG, "no PNG writer for the image");
				tempFile.delete();
				return null;
			}
			Log.i(TAG, "image saved to " + tempFile.getAbsolutePath());
			return tempFile;
		} catch (Exception e) {
			Log.e(TAG, "save image failed: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(UCChatClient.getInstance(), I18NUtil.getString("media_upload_failed_general"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
