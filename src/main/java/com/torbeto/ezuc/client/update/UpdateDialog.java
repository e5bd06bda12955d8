/*
 * Runs the client's self-update inside a modal dialog whose three cards (checking, update hint,
 * download progress) are swapped through one CardLayout. doCheck starts a VersionCheckHelper. Its
 * listener stores the new version's fields and, on the Swing thread, shows either the hint card or
 * a "no update" message. "Update now" asks GetDownloadUrlTask for a URL. Its listener shows the
 * progress card and downloads on a background thread. DownloadThread writes the file,
 * ProgressThread polls its byte count into the bar, and RestartTimer later launches the platform
 * installer and exits the JVM. dt and pt hold the running threads so that closing or cancelling
 * the dialog can stop them.
 */
package com.torbeto.ezuc.client.update;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GetDownloadUrlTask;
import com.torbeto.ezuc.client.util.PackageInfo;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.VersionCheckHelper;
import com.torbeto.ezuc.client.util.VersionCheckUtils;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UpdateDialog extends GenericDialog {

	/**
	 * Card keys are used both when initGUI adds each panel to panelContent and when showCard
	 * selects one, so a key changed in only one place leaves that card unreachable.
	 */
	private static final String CARD_CHECK = "CARD_CHECK";
	private static final String CARD_HINT = "CARD_HINT";
	private static final String CARD_DOWNLOADING = "CARD_DOWNLOADING";

	private JPanel panelContent;
	private JPanel jPanel1;
	private JButton btnUpdateLater;
	private JButton btnUpdateNow;
	private JLabel lblVersion;
	private JButton btnCancelUpdate;
	private JProgressBar pbDownload;
	private JLabel jLabel1;
	private JPanel panelHint;
	private JPanel panelDownloading;
	private JLabel lblChecking;
	private JPanel panelCheck;
	private JPanel jPanel2;
	private JLabel lblFilesizeHeader;
	private JLabel lblFilesize;
	private JLabel lblChangelistHeader;
	private JScrollPane jScrollPane1;
	private JTextArea txtChangelist;
	private JButton btnConfirm;
	/**
	 * Shared by initGUI, which registers the cards, and showCard, which flips between them; it
	 * must be the same instance that was set on panelContent.
	 */
	CardLayout panelContentLayout = new CardLayout();

	/**
	 * Written by doCheck before the version check starts and read by getNoNeedUpdateInfo to show
	 * the installed version.
	 */
	int mCurrentVersionCode;
	String mCurrentVersionInfo;
	Bundle mVersionInfo;
	VersionCheckHelper mVersionHelper;

	/**
	 * Set by doCheck and read later by VersionCheckListener to decide whether results are shown or
	 * only recorded in preferences.
	 */
	boolean mShowCheckUI;
	boolean mShowIfUpdateReady;

	/**
	 * Filled from the version Bundle in VersionCheckListener. The size strings are later passed to
	 * Float.parseFloat, so they must be numeric text, and the URLs must contain "/ucds/" for
	 * btnUpdateNowActionPerformed.
	 */
	private String mRedirectUrl;
	private String mRedirectUrlForMac;
	private String mRedirectUrlForArm64;
	private String mVersion;
	private String mDetails;
	private String mReleaseData;
	private String mSize;
	private String mSizeForMac;
	private String mSizeForArm64;

	private GetDownloadUrlTask mGetDownloadUrlTask;
	/**
	 * Its only use here is to schedule RestartTimer after a finished download, so the restart runs
	 * on this timer's thread and not on the download thread.
	 */
	private Timer timer = new Timer("UpdateDialogTimer");

	/**
	 * Shows the dialog in a standalone frame.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				// The JFrame constructor is used, so the dialog can open without the client's main
				// window existing.
				UpdateDialog inst = new UpdateDialog(frame);
				inst.setVisible(true);
			}
		});
	}

	public UpdateDialog() {
		// Parented to the client's main window, which initGUI also uses for centring.
		super(UCChatClient.getInstance());
		initGUI();
		// Because initGUI sets DISPOSE_ON_CLOSE, windowClosed fires after any dispose or window
		// close, so every way of closing the dialog also stops running download threads.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				closeDownloadThreads();
			}
		});
	}

	public UpdateDialog(JFrame frame) {
		super(frame);
		initGUI();
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				closeDownloadThreads();
			}
		});
	}

	/**
	 * 檢查更新
	 */
	public void doCheck(boolean showCheckUI) {
		// Defaults showIfUpdateReady to true, so a found update always opens the hint card.
		doCheck(showCheckUI, true);
	}

	/**
	 * Reads the installed version, replaces any earlier helper, picks the server key and builds a
	 * new VersionCheckHelper. No start call follows, and results come back only through the
	 * VersionCheckListener passed in.
	 */
	public void doCheck(boolean showCheckUI, boolean showIfUpdateReady) {
		// 取得 VersionCode
		PackageInfo info = VersionCheckUtils.getVersionInfo(UCChatClient.context);
		mCurrentVersionCode = info.getVersionCode();
		mCurrentVersionInfo = info.getVersionInfo();

		// Terminating the previous helper keeps a stale check from reporting into the fields that
		// the new one is about to fill.
		if (mVersionHelper != null) {
			mVersionHelper.terminate();
			mVersionHelper = null;
		}

		// 開始檢查新版本
		String enterpriseKey = null;

		String mode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
		// Any mode other than MODE_ENT_NO, including a missing one, falls back to the stored
		// enterprise IP. btnUpdateNowActionPerformed repeats the same choice.
		if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
			enterpriseKey = PreferencesUtil.getEnterpriseNo(UCChatClient.context);

		} else {
			enterpriseKey = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
		}

		mVersionHelper = new VersionCheckHelper(UCChatClient.context, enterpriseKey, new VersionCheckListener());
		mShowCheckUI = showCheckUI;
		mShowIfUpdateReady = showIfUpdateReady;
		// When showCheckUI is false the dialog stays hidden here and appears only if the listener
		// finds an update and mShowIfUpdateReady is set.
		if (mShowCheckUI) {
			showCard(CARD_CHECK);
			// The dialog is modal, so this call does not return to the caller until the dialog is
			// hidden or disposed.
			this.setVisible(true);
		}
	}

	/**
	 * Handles the version check result, which may arrive off the Swing thread, so every UI change
	 * is posted with invokeLater. Data that is not a Bundle is ignored.
	 */
	class VersionCheckListener implements ICheckCompleteListener {

		@Override
		public void onCheckCompleted(final Object data, int type) {
			if (data instanceof Bundle) {
				mVersionInfo = (Bundle) data;
				// An error flag in the Bundle means the server could not be reached. Only the
				// checking card's label and OK button change, so with the check UI hidden nothing
				// is visible.
				boolean connectionError = mVersionInfo.getBoolean("error");

				// 連線失敗
				if (connectionError) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							lblChecking.setText(I18NUtil.getString("version_update_conn_failed"));
							lblChecking.setIcon(null);
							btnConfirm.setVisible(true);
						}
					});
					return;// 失敗
				}

				// A Bundle without versionCode means no newer version. This early exit applies
				// only when the check UI is shown; otherwise the code goes on to read the fields
				// and run the version comparison below.
				if (!mVersionInfo.containsKey("versionCode") && mShowCheckUI) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							lblChecking.setText(getNoNeedUpdateInfo());
							lblChecking.setIcon(null);
							btnConfirm.setVisible(true);
						}
					});
					return;// 無新版本
				}

				// 新版本資訊
				mVersion = mVersionInfo.getString("versionName");// 版本號
				mRedirectUrl = mVersionInfo.getString("downloadUrl");// 下載連結(Windows)
				mRedirectUrlForMac = mVersionInfo.getString("downloadUrlForMac");// 下載連結(Mac)
				mRedirectUrlForArm64 = mVersionInfo.getString("downloadUrlForArm64");// 下載連結(Arm64)
				mSize = mVersionInfo.getString("fileSize");// 檔案Size
				mSizeForMac = mVersionInfo.getString("fileSizeForMac");// 檔案Size(Mac)
				mSizeForArm64 = mVersionInfo.getString("fileSizeForArm64");// 檔案Size(Arm64)
				mReleaseData = mVersionInfo.getString("releaseDate");// 更新時間
				mDetails = mVersionInfo.getString("details");// Change log

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						try {
							// The result of VersionCheckUtils.isSameVersion is used as the "needs
							// upgrade" flag: true takes the hint path, false the no-update path.
							boolean isNeedUpgrade = VersionCheckUtils.isSameVersion(mVersionInfo, mCurrentVersionCode);

							if (isNeedUpgrade) {
								// Both branches update the stored ready version and then send the
								// same broadcast, so receivers can re-read the preference to learn
								// whether an upgrade is pending.
								PreferencesUtil.setUpgradeReadyVersion(mVersion);
								BroadcastUtil.sendUpgradeRequiredEvent(UCChatClient.context);
								if (mShowIfUpdateReady) {
									lblVersion.setText("<html>" + String.format(I18NUtil.getString("version_hasnewversion_body"), mVersion) + "</html>");
									float fileSize = 0;

									// The size shown matches the package that will be downloaded:
									// fileSize on Windows, otherwise the Arm64 or Mac size. For
									// example, "52428800" / 1,000,000 gives 52.4288, which is
									// shown as "52.43MB".
									if (isWindows()) {
										fileSize = Float.parseFloat(mSize) / (1000 * 1000f);
									} else {
										if (isArm64()) {
											fileSize = Float.parseFloat(mSizeForArm64) / (1000 * 1000f);
										} else {
											fileSize = Float.parseFloat(mSizeForMac) / (1000 * 1000f);
										}
									}
									lblFilesize.setText(String.format("%.2fMB", fileSize));
									txtChangelist.setText(mDetails);
									// Moving the caret to 0 scrolls the change list back to its
									// first line after setText.
									txtChangelist.setCaretPosition(0);
									showCard(CARD_HINT);
									setVisible(true);
								}
							} else {
								PreferencesUtil.removeUpgradeReadyVersion();
								BroadcastUtil.sendUpgradeRequiredEvent(UCChatClient.context);
								if (mShowCheckUI) {
									lblChecking.setText(getNoNeedUpdateInfo());
									lblChecking.setIcon(null);
									btnConfirm.setVisible(true);
								}
							}
						} catch (Throwable t) {
							Log.e(UpdateDialog.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
						}
					}
				});

			}
		}
	}

	/**
	 * Receives the resolved download URL from GetDownloadUrlTask. The result is turned into text
	 * by concatenation before the blank check, and a blank result does nothing, leaving the hint
	 * card in place.
	 */
	class GetDownloadUrlListener implements ICheckCompleteListener {

		@Override
		public void onCheckCompleted(final Object result, int type) {
			Log.i(UpdateDialog.class.getSimpleName(), "onCheckCompleted===>" + result);
			if (TextUtils.isNotBlank("" + result)) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showCard(UpdateDialog.CARD_DOWNLOADING);
					}
				});

				// The download runs on its own thread because downloadUpdate opens the connection
				// and can block for up to the 40-second timeouts. The size string is parsed as a
				// float and cast to int, e.g. "52428800" becomes 52428800.
				Thread t = new Thread("UpdateDialogDelayRunner") {

					@Override
					public void run() {
						if (isWindows()) {
							downloadUpdate("" + result, (int) Float.parseFloat(mSize));
						} else {
							if (isArm64()) {

								downloadUpdate("" + result, (int) Float.parseFloat(mSizeForArm64));
							} else {

								downloadUpdate("" + result, (int) Float.parseFloat(mSizeForMac));
							}
						}
					}
				};

				t.start();
			}
		}
	}

	/**
	 * Builds a centred two-row HTML table: the localised message, then the installed version as
	 * "name (code)", e.g. "1.2.3 (123)".
	 */
	private String getNoNeedUpdateInfo() {
		return "<html><table><tr><td align=\"center\">" + I18NUtil.getString("version_no_needupdate") + "</td></tr><tr><td></td></tr><tr><td align=\"center\">"
				+ mCurrentVersionInfo + " (" + mCurrentVersionCode + ")" + "</td></tr></table></html>";
	}

	private void btnConfirmActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void btnUpdateLaterActionPerformed(ActionEvent evt) {
		dispose();
	}

	/**
	 * Disposing also fires windowClosed, which calls closeDownloadThreads again. The null checks
	 * after the first call make the second call do nothing.
	 */
	private void btnCancelUpdateActionPerformed(ActionEvent evt) {
		dispose();
		closeDownloadThreads();
	}

	/**
	 * DownloadThread.terminate closes its streams so a blocked read or write fails, and sets
	 * terminated so run skips the error dialog. interrupt wakes ProgressThread from its sleep so
	 * it can see its own flag. The fields are nulled so repeat calls do nothing.
	 */
	private void closeDownloadThreads() {
		if (dt != null) {
			dt.terminate();
			dt.interrupt();
			dt = null;
		}
		if (pt != null) {
			pt.terminate();
			pt.interrupt();
			pt = null;
		}
	}

	/**
	 * 開始更新
	 * 
	 * @param evt
	 */
	private void btnUpdateNowActionPerformed(ActionEvent evt) {
		// Any earlier URL request is stopped so only one GetDownloadUrlListener can start a
		// download.
		if (mGetDownloadUrlTask != null) {
			mGetDownloadUrlTask.terminate();
			mGetDownloadUrlTask = null;
		}

		// 取得企業代碼or IP
		String enterpriseKey = null;
		String mode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
		if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
			enterpriseKey = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
		} else {
			enterpriseKey = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
		}

		// Windows
		if (isWindows()) {
			int index = mRedirectUrl.indexOf("/ucds/");
			mGetDownloadUrlTask = new GetDownloadUrlTask(UCChatClient.context, enterpriseKey, mRedirectUrl.substring(index), new GetDownloadUrlListener());
		} else {
			// Arm64

			if (isArm64()) {
				int index = mRedirectUrlForArm64.indexOf("/ucds/");
				mGetDownloadUrlTask = new GetDownloadUrlTask(UCChatClient.context, enterpriseKey, mRedirectUrlForArm64.substring(index),
						new GetDownloadUrlListener());
			} else {// Intel Mac

				int index = mRedirectUrlForMac.indexOf("/ucds/");
				mGetDownloadUrlTask = new GetDownloadUrlTask(UCChatClient.context, enterpriseKey, mRedirectUrlForMac.substring(index),
						new GetDownloadUrlListener());
			}
		}
	}

	/**
	 * 開始下載更新
	 * 
	 * @param downloadUrl
	 * @param fileSize
	 */
	private void downloadUpdate(String downloadUrl, long fileSize) {
		InputStream inputStream = null;
		try {
			URL url = new URL(downloadUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(40000);
			conn.setReadTimeout(40000);
			inputStream = conn.getInputStream();
		} catch (Exception ex) {
			Log.e(UpdateDialog.class.getSimpleName(), ex.getLocalizedMessage(), ex);

			JOptionPane.showMessageDialog(UpdateDialog.this, I18NUtil.getString("version_update_download_failed"), I18NUtil.getString("common_title_error"),
					JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}

		if (isWindows()) {

			File localFile = new File(FileUtil.getUpdateRoot(true), "update.zip");
			dt = new DownloadThread(fileSize, inputStream, localFile);
			dt.start();
		} else {
			File localFile = new File(FileUtil.getUpdateRoot(true), "update.dmg");
			dt = new DownloadThread(fileSize, inputStream, localFile);
			dt.start();
		}

		// dt must already be assigned here, because ProgressThread reads fileRead, fileSize and
		// downloading from that instance.
		pt = new ProgressThread(dt);
		pt.start();
	}

	/**
	 * Used by the long-press manual path: the stream comes from a file the user picked, and
	 * FileNotFoundException propagates before any thread is created. The target file name follows
	 * the same OS rule as the network download.
	 */
	private void downloadUpdate(File manuallyUploadfile) throws FileNotFoundException {
		FileInputStream inputStream = new FileInputStream(manuallyUploadfile);
		if (isWindows()) {
			File localFile = new File(FileUtil.getUpdateRoot(true), "update.zip");
			dt = new DownloadThread(localFile.length(), inputStream, localFile);
			dt.start();
		} else {
			File localFile = new File(FileUtil.getUpdateRoot(true), "update.dmg");
			dt = new DownloadThread(localFile.length(), inputStream, localFile);
			dt.start();
		}

		pt = new ProgressThread(dt);
		pt.start();
	}

	/**
	 * These are null whenever no download is running; closeDownloadThreads relies on that to skip
	 * work.
	 */
	DownloadThread dt;
	ProgressThread pt;

	public boolean isWindows() {

		// Compares the lowercased os.name prefix, so any name beginning with "Windows" matches.
		String osName = System.getProperty("os.name").toLowerCase();

		return osName.startsWith("windows");

	}

	public boolean isMac() {

		String osName = System.getProperty("os.name").toLowerCase();

		return osName.startsWith("mac");

	}

	public static boolean isArm64() {
		// Both architecture names that the JVM may report for 64-bit ARM are accepted.
		String arch = System.getProperty("os.arch").toLowerCase();
		return arch.equals("aarch64") || arch.equals("arm64");
	}

	/**
	 * Copies the input stream to localFile, then on Windows extracts it and schedules the restart.
	 * fileRead and downloading are read by ProgressThread on another thread while this one runs.
	 */
	class DownloadThread extends Thread {

		long fileSize = 0;
		InputStream inputStream;
		File localFile;

		/**
		 * Running count of bytes written, used as the progress numerator.
		 */
		long fileRead = 0;
		/**
		 * Stays true until the copy loop ends or the finally block runs, and ProgressThread stops
		 * polling once it turns false.
		 */
		boolean downloading = true;

		FileOutputStream localFileOutputStream = null;
		/**
		 * Set by terminate so that run can tell a user cancel, which causes an expected stream
		 * exception, from a real failure.
		 */
		boolean terminated = false;

		public DownloadThread(long fileSize, InputStream inputStream, File localFile) {
			super("UC-DownloadUploadThread");
			this.fileSize = fileSize;
			this.inputStream = inputStream;
			this.localFile = localFile;
		}

		/**
		 * Can be called from the Swing thread while run is blocked. Closing the streams makes that
		 * read or write throw, which ends the copy.
		 */
		public void terminate() {
			terminated = true;
			try {

				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
				Log.e(UpdateDialog.class.getSimpleName(), ex.getLocalizedMessage());
			}

			try {

				if (localFileOutputStream != null) {
					localFileOutputStream.close();
				}
			} catch (Exception ex) {
				Log.e(UpdateDialog.class.getSimpleName(), ex.getLocalizedMessage());
			}
		}

		/**
		 * Extracts the downloaded archive into the update folder under the user's home directory.
		 * A directory entry is created, and a file entry is copied in 10 KB chunks. Any failure is
		 * logged and rethrown as a RuntimeException, which run's catch turns into the error
		 * dialog.
		 */
		private void upzip() {
			Log.i(UpdateDialog.class.getSimpleName(), "starting to unzip ...." + localFile);
			try {

				String userHomeDir = System.getProperty("user.home");

				File appDir = new File(userHomeDir + File.separator + "ucChatClient");

				File updateDir = new File(appDir, "update");

				ZipInputStream zis = new ZipInputStream(new FileInputStream(localFile));
				byte[] buff = new byte[1024 * 10];
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {

					Log.i(UpdateDialog.class.getSimpleName(), ze.getName());
					File entryFile = new File(updateDir, ze.getName());
					// 略過解壓縮後會落在更新目錄之外的項目
					if (!entryFile.getCanonicalPath().startsWith(updateDir.getCanonicalPath() + File.separator)) {
						Log.e(UpdateDialog.class.getSimpleName(), "skip entry outside update dir: " + ze.getName());
						continue;
					}
					if (ze.isDirectory()) {
						entryFile.mkdirs();
					} else {
						// Parent folders are created because an archive may list a file before, or
						// without, its directory entry.
						entryFile.getParentFile().mkdirs();
						FileOutputStream zefos = new FileOutputStream(entryFile);
						int read = 0;
						// zis.read returns -1 at the end of the current entry, so this copies
						// exactly one entry before getNextEntry moves on.
						while ((read = zis.read(buff)) > 0) {
							zefos.write(buff, 0, read);
						}
						zefos.close();
					}

				}
				zis.close();
			} catch (Throwable t) {
				Log.e(UpdateDialog.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
				throw new RuntimeException(t);
			}
			Log.i(UpdateDialog.class.getSimpleName(), "unzip finish ...");
		}

		@Override
		public void run() {
			Log.i(UpdateDialog.class.getSimpleName(), "download update start! ");

			try {
				localFileOutputStream = new FileOutputStream(localFile);

				byte[] buffer = new byte[1024 * 10];
				int len;
				while ((len = inputStream.read(buffer)) > 0) {
					localFileOutputStream.write(buffer, 0, len);
					fileRead += len;
				}

				// Cleared before unzipping, so ProgressThread stops and shows the final percentage
				// while extraction is still running.
				downloading = false;

				Log.i(UpdateDialog.class.getSimpleName(), "download update complete! " + localFile.getAbsolutePath());
				
				// Windows 版解壓縮更新檔，Mac 版保留 dmg 檔
				if(isWindows()) {
					upzip();
				}

				// 不是從 jar 啟動代表是開發模式，不進行更新
				File jarFile = new File(UCChatClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				if (!jarFile.getName().endsWith(".jar")) {
					Log.e(UpdateDialog.class.getSimpleName(), "UCChatClient is not launched from ucChatClient.jar! your path is " + jarFile.getAbsolutePath());
					JOptionPane.showMessageDialog(UpdateDialog.this, "目前是開發模式，毋須更新!", I18NUtil.getString("common_title_warning"), JOptionPane.WARNING_MESSAGE);
					UpdateDialog.this.dispose();
					return;
				}
				UpdateDialog.this.dispose();
				ToastUtil.showLong(I18NUtil.getString("version_notice_update_processing"));
				timer.schedule(new RestartTimer(), 3000);

			} catch (Throwable e) {
				Log.e(UpdateDialog.class.getSimpleName(), e.getLocalizedMessage(), e);

				// After a cancel the closed stream throws here by design, so no error dialog is
				// shown and the already disposed dialog is left alone.
				if (!terminated) {
					JOptionPane.showMessageDialog(UpdateDialog.this, I18NUtil.getString("version_update_download_failed"), I18NUtil.getString("common_title_error"),
							JOptionPane.ERROR_MESSAGE);
					UpdateDialog.this.dispose();
				}
			} finally {

				downloading = false;
				if (localFileOutputStream != null) {
					try {
						localFileOutputStream.close();
					} catch (IOException e) {
						Log.e(UpdateDialog.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(UpdateDialog.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Runs after a finished download. On Windows it launches updater.jar with the bundled or
	 * JAVA_HOME runtime, passing the install folder. On Mac it opens the .dmg. It then exits the
	 * JVM.
	 */
	class RestartTimer extends UCTimerTask {

		/**
		 * Prefers a jre64 folder next to the client jar and falls back to JAVA_HOME. If JAVA_HOME
		 * is unset, new File(null) throws NullPointerException, which doRun's catch reports as a
		 * failed update.
		 */
		private File getJreDir(File installDir) {
			File javaJreDir = new File(installDir.getAbsolutePath() + File.separator + "jre64");
			Log.i(UpdateDialog.class.getSimpleName(), "javaJreDir:" + javaJreDir.getAbsolutePath());

			if (!javaJreDir.exists()) {
				javaJreDir = new File(System.getenv("JAVA_HOME"));
			}
			return javaJreDir;
		}

		@Override
		public void doRun() {
			try {
				if (isWindows()) {

					Log.i(UpdateDialog.class.getSimpleName(), System.getProperty("os.name"));
					File jarFile = new File(UCChatClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
					
					// The install folder is the folder containing the running client jar. It is
					// both where jre64 is looked up and the argument passed to the updater.
					File installDir = jarFile.getParentFile();
					
					File javaJreDir = getJreDir(installDir);

					// Returning here skips System.exit, so the client keeps running without an
					// update.
					if (!javaJreDir.exists()) {
						Log.e(UpdateDialog.class.getSimpleName(), "canot find java home, skip!");
						return;
					}

					String javaBin = javaJreDir.getAbsolutePath() + File.separator + "bin" + File.separator + "javaw";
					String userHomeDir = System.getProperty("user.home");

					File appDir = new File(userHomeDir + File.separator + "ucChatClient");

					File updateDir = new File(appDir, "update");
					String classpath = updateDir.getAbsolutePath() + File.separator + "updater.jar";

					// Passing an argument array keeps paths containing spaces as single arguments.
					// exec does not wait, so the updater runs on alone after this JVM exits.
					String[] commandAry = new String[] { javaBin, "-cp", classpath, "com.torbeto.ezuc.LibUpdater", installDir.getPath() };
					Runtime.getRuntime().exec(commandAry);
				} else if (isMac()) {

					// 在 Finder 開啟下載的 dmg 檔
					File localFile = new File(FileUtil.getUpdateRoot(false), "update.dmg");

					try {
						ProcessBuilder pb = new ProcessBuilder("open", localFile.getAbsolutePath());
						pb.start();
					} catch (Exception e) {
						Log.e(UpdateDialog.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
					}

				}

				Log.i(UpdateDialog.class.getSimpleName(), "after run ....");

				// Reached for every OS. On one that is neither Windows nor Mac, nothing is
				// launched and the client simply exits.
				System.exit(0);

			} catch (Throwable e) {
				Log.e(UpdateDialog.class.getSimpleName(), e.getLocalizedMessage(), e);
				JOptionPane.showMessageDialog(UpdateDialog.this, I18NUtil.getString("version_update_download_failed"), I18NUtil.getString("common_title_error"),
						JOptionPane.ERROR_MESSAGE);
				UpdateDialog.this.dispose();

			}
		}

		private void printProcess(Process p) throws IOException {
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				Log.i(UpdateDialog.class.getSimpleName(), line);
			}
			input.close();

			BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((line = error.readLine()) != null) {
				Log.e(UpdateDialog.class.getSimpleName(), line);
			}
			error.close();
		}
	}

	/**
	 * Polls the DownloadThread every 500 ms and posts its percentage to the progress bar on the
	 * Swing thread.
	 */
	class ProgressThread extends Thread {
		DownloadThread dt;
		boolean isTerminated = false;

		public ProgressThread(DownloadThread dt) {
			super("UC-DownloadUploadProgressThread");
			this.dt = dt;
		}

		public void terminate() {
			isTerminated = true;
		}

		@Override
		public void run() {
			// An interrupt from closeDownloadThreads is swallowed by the sleep catch, and the loop
			// then re-checks isTerminated to stop.
			while (dt.downloading && !isTerminated) {
				setProgressBarValue();

				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
			}

			// One last update after the loop, so the bar shows the final byte count instead of the
			// last sampled one.
			setProgressBarValue();

			Log.i(UpdateDialog.class.getSimpleName(), "progress => end ");
		}

		private void setProgressBarValue() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Log.d(UpdateDialog.class.getSimpleName(), "progress => " + dt.fileRead);
					// Float division: 26214400 of 52428800 bytes gives 0.5 × 100 = 50. A zero
					// fileSize does not throw here, because float division by zero produces no
					// exception.
					int percent = (int) ((dt.fileRead / (float) dt.fileSize) * 100);
					pbDownload.setValue(percent);
				}
			});
		}
	}

	/**
	 * Builds the three cards under panelContent. The card keys, the components the listeners
	 * update and the button handlers are all wired here. Exceptions during construction are only
	 * printed.
	 */
	private void initGUI() {
		try {

			setModal(true);
			setResizable(true);
			// DISPOSE_ON_CLOSE makes the title-bar close fire windowClosed, which the constructors
			// use to stop downloads.
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.setTitle(I18NUtil.getString("setting_about_check_version"));
			this.setSize(600, 500);
			this.setLocationRelativeTo(UCChatClient.getInstance());
			{
				panelContent = new JPanel();
				panelContent.setLayout(panelContentLayout);
				getContentPane().add(panelContent, BorderLayout.CENTER);
				panelContent.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
				{
					panelCheck = new JPanel();
					BorderLayout panelCheckLayout = new BorderLayout();
					panelCheck.setLayout(panelCheckLayout);
					panelContent.add(panelCheck, CARD_CHECK);
					panelCheck.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
					{
						lblChecking = new JLabel();
						panelCheck.add(lblChecking, BorderLayout.CENTER);
						lblChecking.setText(I18NUtil.getString("version_checking"));
						lblChecking.setIcon(UIConstants.ICON_LOADING24);
						lblChecking.setFont(UIConstants.FONT_16_PLAIN);
						lblChecking.setHorizontalAlignment(SwingConstants.CENTER);
						lblChecking.setHorizontalTextPosition(SwingConstants.CENTER);
						lblChecking.setVerticalTextPosition(SwingConstants.BOTTOM);
						lblChecking.setIconTextGap(15);
						// 長按 5 秒可手動選擇本機的更新檔
						lblChecking.addMouseListener(new MouseAdapter() {
							Date pressedTime;
							long timeClicked;

							public void mousePressed(MouseEvent e) {
								pressedTime = new Date();
							}

							public void mouseReleased(MouseEvent e) {
								// For example, a release 5200 ms after the press gives 5200 ≥ 5000
								// and opens the chooser. A shorter hold does nothing.
								timeClicked = (new Date()).getTime() - pressedTime.getTime();
								if (timeClicked >= 5000) {
									Platform.runLater(new Runnable() {

										@Override
										public void run() {
											FileChooser fc = new FileChooser();

											UCUploadFileChooser.setInitialOpenDir(fc);
											final File selectedFile = fc.showOpenDialog(null);
											if (selectedFile != null) {
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														Log.i(UpdateDialog.class.getSimpleName(), "f:" + selectedFile.getName());

														try {
															downloadUpdate(selectedFile);
														} catch (FileNotFoundException e) {
															Log.e(UpdateDialog.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
														}
														// The dialog is hidden, not disposed, so
														// windowClosed does not fire and the started threads
														// keep running.
														setVisible(false);
														ToastUtil.showLong(I18NUtil.getString("version_notice_update_processing"));

														// Stores the chosen file's folder as the last-opened
														// folder for later choosers.
														PreferencesUtil.setChatLastOpenDir(UCChatClient.context,
																selectedFile.getParentFile().getAbsolutePath());
													}
												});
											}
										}
									});
								}
							}
						});
					}
					{
						jPanel2 = new JPanel();
						panelCheck.add(jPanel2, BorderLayout.SOUTH);
						{
							btnConfirm = new JButton();
							jPanel2.add(btnConfirm);
							btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
							// Stays hidden until the check ends with an error or a no-update
							// result, then serves as the only way to dismiss the checking card.
							btnConfirm.setVisible(false);
							btnConfirm.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									btnConfirmActionPerformed(evt);
								}
							});
						}
					}
				}
				{
					panelHint = new JPanel();
					GridBagLayout panelHintLayout = new GridBagLayout();
					panelHint.setLayout(panelHintLayout);
					panelContent.add(panelHint, CARD_HINT);
					{
						lblVersion = new JLabel();
						// Hint card rows: 0 version text, 1 later/now buttons, 2 size header and
						// value, 3 change-list header, 4 change list, which takes the extra
						// vertical space.
						panelHint.add(lblVersion, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
						lblVersion.setText("");
						lblVersion.setFont(UIConstants.FONT_14_PLAIN);
						lblVersion.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
					}
					{
						jPanel1 = new JPanel();
						FlowLayout jPanel1Layout = new FlowLayout();
						jPanel1Layout.setVgap(10);
						jPanel1Layout.setHgap(10);
						jPanel1.setLayout(jPanel1Layout);
						panelHint.add(jPanel1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
								0, 0));
						{
							btnUpdateLater = new JButton();
							jPanel1.add(btnUpdateLater);
							btnUpdateLater.setText(I18NUtil.getString("common_btn_version_update_later"));
							btnUpdateLater.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									btnUpdateLaterActionPerformed(evt);
								}
							});
						}
						{
							btnUpdateNow = new JButton();
							jPanel1.add(btnUpdateNow);
							btnUpdateNow.setText(I18NUtil.getString("common_btn_version_update"));
							btnUpdateNow.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									btnUpdateNowActionPerformed(evt);
								}
							});
						}
					}
					{
						lblFilesizeHeader = new JLabel();
						panelHint.add(lblFilesizeHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
						lblFilesizeHeader.setText(I18NUtil.getString("version_filesizelabel"));
					}
					{
						lblFilesize = new JLabel();
						panelHint.add(lblFilesize, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						lblChangelistHeader = new JLabel();
						panelHint.add(lblChangelistHeader, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(6, 0, 0, 0), 0, 0));
						lblChangelistHeader.setText(I18NUtil.getString("version_changelistexplabel"));
					}
					{
						jScrollPane1 = new JScrollPane();
						panelHint.add(jScrollPane1, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.BOTH,
								new Insets(3, 0, 0, 0), 0, 0));
						{
							txtChangelist = new JTextArea();
							jScrollPane1.setViewportView(txtChangelist);
							txtChangelist.setEditable(false);
						}
					}
				}
				{
					panelDownloading = new JPanel();
					GridBagLayout panelDownloadingLayout = new GridBagLayout();
					panelContent.add(panelDownloading, CARD_DOWNLOADING);
					panelDownloading.setLayout(panelDownloadingLayout);
					{
						jLabel1 = new JLabel();
						panelDownloading.add(jLabel1, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
						jLabel1.setText(I18NUtil.getString("version_downloading"));
						jLabel1.setFont(UIConstants.FONT_14_PLAIN);
						jLabel1.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
					}
					{
						pbDownload = new JProgressBar();
						panelDownloading.add(pbDownload, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
								new Insets(6, 0, 0, 0), 0, 0));
						pbDownload.setMinimum(0);
						// A range of 0 to 100 matches the percentage computed in
						// ProgressThread.setProgressBarValue.
						pbDownload.setMaximum(100);
						pbDownload.setValue(0);
						pbDownload.setStringPainted(true);
						pbDownload.setPreferredSize(new Dimension(220, 25));
					}
					{
						btnCancelUpdate = new JButton();
						panelDownloading.add(btnCancelUpdate, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
								new Insets(15, 0, 0, 0), 0, 0));
						btnCancelUpdate.setText(I18NUtil.getString("version_btn_update_cancel"));
						btnCancelUpdate.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnCancelUpdateActionPerformed(evt);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects to run on the Swing thread. The listeners wrap their calls in invokeLater, while
	 * doCheck calls it directly from the thread calling doCheck.
	 */
	private void showCard(String cardName) {
		panelContentLayout.show(panelContent, cardName);
		panelContent.revalidate();
		panelContent.repaint();
	}
}
