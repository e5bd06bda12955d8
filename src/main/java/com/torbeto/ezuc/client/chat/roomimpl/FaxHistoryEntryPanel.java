/*
 * A Swing row panel for one fax record shows its new flag, direction icon, status, phone number,
 * TIFF/PDF/original file sizes, time and an error or result line, and lets the user open, forward
 * or save those files. Every open, forward and save first looks for a cached copy under the fax
 * root directory and, if none is found, downloads it with a DownloadFileTask that drives the
 * shared progress bar. One of three callback classes then opens, forwards or copies the file. The
 * constructor runs initGui before initData, and updateFaxHistory swaps in a new record and runs
 * initData again, so one panel can be reused.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.PhoneListBorder;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.FaxUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.task.MarkFaxRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is bound to one LiteFaxDoc at a time; all file actions read that record through
 * mFaxDoc, so a record swap through updateFaxHistory changes which file they act on.
 */
public class FaxHistoryEntryPanel extends JPanel {
	private static final long serialVersionUID = -8073511014432646353L;
	/**
	 * Row height used for every column label; the panel's maximum height is this plus 10, so rows
	 * never grow past 60 pixels.
	 */
	public static final int ENTRY_HEIGHT = 50;
	private JLabel lblNew;
	private JLabel lblDirection;
	private JLabel lblTime;
	private JLabel lblStatus;
	private JLabel lblNumber;
	private JLabel lblTiff;
	private JLabel lblOriginal;	
	private JLabel lblError;
	private JLabel lblSuffix;
	private JProgressBar pbDownload;
	private JLabel lblCancelDownload;
	/**
	 * Selection flag read by setMenuDisplayed; while true, the menu background is not applied.
	 */
	private boolean selected;
	/**
	 * The record being displayed; replaced by updateFaxHistory and read by every action method.
	 */
	private LiteFaxDoc mFaxDoc;
	/**
	 * Only the most recent download is kept here, because each download method overwrites it; the
	 * cancel icon cancels whatever this points to.
	 */
	private DownloadFileTask downloadTask = null;
	/**
	 * Shared left-click handler for the TIFF label; kept in a field so initData can remove it
	 * before adding it again on each refresh.
	 */
	private MouseListener mouseListener = null;
	/**
	 * Supplies the maximum text widths that initData uses to size the columns, so rows built from
	 * the same parameter get equal column widths.
	 */
	private FaxEntryParameter faxEntryParameter;
	
	/**
	 * initGui must run first because initData sets text, icons and sizes on the labels that
	 * initGui creates.
	 */
	public FaxHistoryEntryPanel(LiteFaxDoc faxDoc, FaxEntryParameter faxEntryParameter) {
		mFaxDoc = faxDoc;
		this.faxEntryParameter = faxEntryParameter;
		initGui();
		initData();		
	}
	
	public LiteFaxDoc getDoc(){
		return mFaxDoc;
	}
	
	public long getId() {
		return mFaxDoc.getId();
	}	

	/**
	 * Returns the number label's text, which initData fills with the record's phone number or with
	 * an empty string when that number is null.
	 */
	public String getNumberToDial(){
		return lblNumber.getText();
	}
	
	/**
	 * Builds the fixed layout: one grid row whose columns are filled left to right, with a nested
	 * panel for the progress bar, cancel icon and error text. Sizes set here are placeholders that
	 * initData overrides.
	 */
	private void initGui() {
		setLayout(new GridBagLayout());
		setBorder(new PhoneListBorder());
		setBackground(EntryPanel.ENTRY_BACKGROUND);
		setPreferredSize(new Dimension(1200, ENTRY_HEIGHT));
		setMinimumSize(new Dimension(1200, ENTRY_HEIGHT));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, ENTRY_HEIGHT + 10));
		setOpaque(false);	
		// Created here but not attached; initData attaches it to lblTiff only when a TIFF can be
		// opened.
		mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (SwingUtilities.isLeftMouseButton(evt)) {
					try {
						displayTiff();
					} catch (Exception ex) {
						Log.e(FaxHistoryEntryPanel.class.getSimpleName(), "ERROR:" + ex.getMessage());
					}
				}
			}
		};
		

		// Column counter; each x++ places the next component one grid column to the right, so the
		// order of the add calls is the visual order.
		int x = 0;
		lblNew = new JLabel(); 
		this.add(lblNew, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		lblNew.setPreferredSize(new Dimension(30, 30));
		lblNew.setMaximumSize(new Dimension(30, 30));
		lblNew.setMinimumSize(new Dimension(30, 30));		
		
		lblDirection = new JLabel();
		this.add(lblDirection, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		lblDirection.setPreferredSize(new Dimension(30, 30));
		lblDirection.setMaximumSize(new Dimension(30, 30));
		lblDirection.setMinimumSize(new Dimension(30, 30));

		lblStatus = new JLabel();
		this.add(lblStatus, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblStatus.setFont(UIConstants.FONT_14_PLAIN);
		lblStatus.setPreferredSize(new Dimension(90, ENTRY_HEIGHT));
		lblStatus.setMaximumSize(new Dimension(90, ENTRY_HEIGHT));
		lblStatus.setMinimumSize(new Dimension(90, ENTRY_HEIGHT));
		
		lblNumber = new JLabel();
		this.add(lblNumber, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblNumber.setFont(UIConstants.FONT_14_PLAIN);
		lblNumber.setPreferredSize(new Dimension(120, ENTRY_HEIGHT));
		lblNumber.setMaximumSize(new Dimension(120, ENTRY_HEIGHT));
		lblNumber.setMinimumSize(new Dimension(120, ENTRY_HEIGHT));	
		
		
		lblTiff = new JLabel();
		this.add(lblTiff, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblTiff.setFont(UIConstants.FONT_14_PLAIN);
		lblTiff.setPreferredSize(new Dimension(100, ENTRY_HEIGHT));
		lblTiff.setMaximumSize(new Dimension(100, ENTRY_HEIGHT));
		lblTiff.setMinimumSize(new Dimension(100, ENTRY_HEIGHT));
	

		lblOriginal = new JLabel();
		this.add(lblOriginal, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblOriginal.setFont(UIConstants.FONT_14_PLAIN);
		lblOriginal.setPreferredSize(new Dimension(100, ENTRY_HEIGHT));
		lblOriginal.setMaximumSize(new Dimension(100, ENTRY_HEIGHT));
		lblOriginal.setMinimumSize(new Dimension(100, ENTRY_HEIGHT));
		lblOriginal.setCursor(UIConstants.CURSOR_HAND);
		// Attached unconditionally; displayOriginal itself returns early when the file it needs
		// has no size or path.
		lblOriginal.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (SwingUtilities.isLeftMouseButton(evt)) {
					try {
						displayOriginal();
					} catch (Exception ex) {
						Log.e(FaxHistoryEntryPanel.class.getSimpleName(), "ERROR:" + ex.getMessage());
					}
				}
			}
		});
		
		
	
		lblTime = new JLabel();
		this.add(lblTime, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblTime.setFont(UIConstants.FONT_14_PLAIN);
		lblTime.setPreferredSize(new Dimension(110, ENTRY_HEIGHT));
		lblTime.setMaximumSize(new Dimension(110, ENTRY_HEIGHT));
		lblTime.setMinimumSize(new Dimension(110, ENTRY_HEIGHT));
		lblTime.setHorizontalAlignment(JLabel.RIGHT);
		
		
		
		// Nested panel holding the progress bar, cancel icon and error text in one column of the
		// outer grid.
		JPanel panel = new JPanel();		
		panel.setLayout(new GridBagLayout());
		panel.setOpaque(false);
		this.add(panel, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		
		
		pbDownload = new JProgressBar();
		panel.add(pbDownload, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		pbDownload.setMinimum(0);
		pbDownload.setMaximum(100);
		pbDownload.setValue(0);
		pbDownload.setStringPainted(true);
		pbDownload.setPreferredSize(new Dimension(100, 25));
		pbDownload.setMinimumSize(new Dimension(100, 25));
		// Hidden until a download method shows it; callbacks hide it again on completion, cancel
		// or failure.
		pbDownload.setVisible(false);
		
		lblCancelDownload = new JLabel();		
		panel.add(lblCancelDownload, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		lblCancelDownload.setFont(UIConstants.FONT_14_PLAIN);
		lblCancelDownload.setPreferredSize(new Dimension(16, 16));
		lblCancelDownload.setMaximumSize(new Dimension(16, 16));
		lblCancelDownload.setMinimumSize(new Dimension(16, 16));		
		lblCancelDownload.setIcon(GraphicUtil.getScaledIcon("images/message/cancelDownload.png", 16, 16));
		lblCancelDownload.setVisible(false);
		lblCancelDownload.setCursor(UIConstants.CURSOR_HAND);
		// Cancels only the most recent task; clearing the field afterwards makes a second click do
		// nothing.
		lblCancelDownload.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				try {
					if (downloadTask != null) {
						downloadTask.cancel();
						downloadTask = null;
					}
				} catch (Exception ex) {
					Log.e(FaxHistoryEntryPanel.class.getSimpleName(), "ERROR:" + ex.getMessage());
				}
			}
		});	
		
		
		lblError = new JLabel();
		panel.add(lblError, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		lblError.setFont(UIConstants.FONT_14_PLAIN);
		lblError.setPreferredSize(new Dimension(400, ENTRY_HEIGHT));
		lblError.setMaximumSize(new Dimension(400, ENTRY_HEIGHT));
		lblError.setMinimumSize(new Dimension(400, ENTRY_HEIGHT));		
		lblError.setForeground(Color.RED);
		

		lblSuffix = new JLabel();
		// The only column with horizontal weight 1.0 and HORIZONTAL fill, so it takes all extra
		// row width and keeps the other columns packed to the left.
		this.add(lblSuffix, new GridBagConstraints(x++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
		lblSuffix.setFont(UIConstants.FONT_14_PLAIN);		
		
	
	}
	
	/**
	 * True only for direction 1 with status 5, 6 or 8.
	 */
	public boolean canResend(){
		if(mFaxDoc.getDirection() == 1 
				&& (mFaxDoc.getStatus() == 5
						|| mFaxDoc.getStatus() == 6
						|| mFaxDoc.getStatus() == 8)){
			return true;
		}
		return false;
	}
	
	/**
	 * True for direction 1 with any status except 3, 5, 6 and 8. For direction 1 this is the exact
	 * opposite of canDelete, so exactly one of the two holds.
	 */
	public boolean canCancel(){
		if(mFaxDoc.getDirection() == 1
				&& mFaxDoc.getStatus() != 3
				&& mFaxDoc.getStatus() != 5
				&& mFaxDoc.getStatus() != 6
				&& mFaxDoc.getStatus() != 8){
			return true;
		}
		return false;
	}
	
	/**
	 * True for every direction-0 record, and for any other direction when the status is 3, 5, 6 or
	 * 8.
	 */
	public boolean canDelete(){
		if(mFaxDoc.getDirection() == 0
				|| mFaxDoc.getStatus() == 3
				|| mFaxDoc.getStatus() == 5
				|| mFaxDoc.getStatus() == 6
				|| mFaxDoc.getStatus() == 8){
			return true;
		}
		return false;
	}
	
	/**
	 * For direction 0, this opens the PDF rendition and marks the fax read. For any other
	 * direction it opens the original file, reusing a cached copy when one is found and
	 * downloading it otherwise.
	 */
	private void displayOriginal() throws Exception {
		if(mFaxDoc.getDirection() == 0){
			// A zero size or a blank path means there is nothing to fetch, so the click is only
			// logged.
			if (mFaxDoc.getPdfFileSize() == 0 || StringUtils.isBlank(mFaxDoc.getPdfFilePath())) {
				Log.w(FaxHistoryEntryPanel.class.getSimpleName(), "pdf file is not ready!");
				return;
			}
			
			/* 设置为已读传真 */
			if(mFaxDoc.isReadFlag() == false){
				MarkFaxRemoteReadTask t = new MarkFaxRemoteReadTask(UCChatClient.context, mFaxDoc.getId());
				TaskController.getInstance().addTask(t);
				t.start();
			}
			
			// The cache name depends on the record id and create time, so the same record always
			// maps to the same cached PDF.
			File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);	
			String fileName = getFaxPdfFileName(mFaxDoc);
			File cacheFile = new File(faxDir, fileName);
			// Only existence is checked here, not the length, so a partial file with this name is
			// opened as is.
			if (cacheFile.exists()) {
				Desktop.getDesktop().open(cacheFile);
			} else {
				downloadAndOpenPdfFile(cacheFile, mFaxDoc);	
			}		
			return;
		}else {
			if (mFaxDoc.getOriginalFileSize() == 0 || StringUtils.isBlank(mFaxDoc.getOriginalDownloadPath())) {
				Log.w(FaxHistoryEntryPanel.class.getSimpleName(), "original file is not ready!");
				return;
			}
			
			File cacheFile = getOriginalCacheFile(mFaxDoc);
			// getOriginalCacheFile already skips same-named files of the wrong length, so this
			// length check decides between opening the cached file and downloading into the free
			// name it returned.
			if (cacheFile.exists() && cacheFile.length() == mFaxDoc.getOriginalFileSize()) {
				Desktop.getDesktop().open(cacheFile);
			} else {
				downloadAndOpenOriginalFile(cacheFile, mFaxDoc);	
			}					
		}
	}
	
	/**
	 * Downloads the original file into cacheFile and opens it when the download completes.
	 */
	private void downloadAndOpenOriginalFile(File cacheFile, LiteFaxDoc faxDoc) {
		String fileDownloadURL = faxDoc.getOriginalDownloadPath();
		// Rebuilds the URL on the configured HTTPS host and port, keeping the server path from
		// "/ucrm" onward. The path must contain "/ucrm", because indexOf would otherwise return -1
		// and substring(-1) throws StringIndexOutOfBoundsException.
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		// The inOffice flag is appended to the URL as a parameter; every download method in this
		// class does the same.
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		// The bar is reset to 0 before it is shown, so it does not show the value left by an
		// earlier download.
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
				
		// The expected size passed here is the original size from the record; the callback opens
		// cacheFile once the task reports completion.
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getOriginalFileSize(), new DownloadOpenTaskCallBack(cacheFile));
		downloadTask.start();
	}
	
	/**
	 * Opens the TIFF rendition, first marking an unread record read for either direction. It uses
	 * the cached file when one exists and downloads it otherwise.
	 */
	private void displayTiff() throws Exception {		
		if (mFaxDoc.getFileSize() == 0 || StringUtils.isBlank(mFaxDoc.getFilePath())) {
			Log.w(FaxHistoryEntryPanel.class.getSimpleName(), "tiff file is not ready!");
			return;
		}
		
		/* 设置为已读传真 */
		if(mFaxDoc.isReadFlag() == false){
			MarkFaxRemoteReadTask t = new MarkFaxRemoteReadTask(UCChatClient.context, mFaxDoc.getId());
			TaskController.getInstance().addTask(t);
			t.start();
		}
		
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);	
		String fileName = getFaxFileName(mFaxDoc);
		File cacheFile = new File(faxDir, fileName);
		if (cacheFile.exists()) {
			Desktop.getDesktop().open(cacheFile);
		} else {
			downloadAndOpenFile(cacheFile, mFaxDoc);	
		}		
	}
	
	/**
	 * Builds "Fax-<id>-<yyyyMMddHHmm>.tiff", for example "Fax-42-" followed by the
	 * minute-precision create time and ".tiff". Two records with different ids never share a name.
	 */
	private String getFaxFileName(LiteFaxDoc faxDoc){
		SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMddHHmm");

		StringBuilder strb = new StringBuilder();
		strb.append("Fax-");
		strb.append(faxDoc.getId());
		strb.append("-");
		// The timestamp is taken from mFaxDoc, not from the faxDoc argument; every caller passes
		// mFaxDoc, so both give the same value.
		strb.append(timeformatter.format(new Date(mFaxDoc.getCreateTime())));
		strb.append(".tiff");
		return strb.toString();
	}
	
	/**
	 * Same pattern as getFaxFileName with ".pdf", so the TIFF and PDF of one record differ only in
	 * extension.
	 */
	private String getFaxPdfFileName(LiteFaxDoc faxDoc){
		SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMddHHmm");

		StringBuilder strb = new StringBuilder();
		strb.append("Fax-");
		strb.append(faxDoc.getId());
		strb.append("-");
		strb.append(timeformatter.format(new Date(mFaxDoc.getCreateTime())));
		strb.append(".pdf");
		return strb.toString();
	}
	
	/**
	 * Downloads the TIFF using the record's TIFF path and size, then opens it through
	 * DownloadOpenTaskCallBack.
	 */
	private void downloadAndOpenFile(File cacheFile, LiteFaxDoc faxDoc) {
		String fileDownloadURL = faxDoc.getFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		
		
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getFileSize(), new DownloadOpenTaskCallBack(cacheFile));
		downloadTask.start();
	}
	
	/**
	 * Same as downloadAndOpenFile but with the PDF path and size.
	 */
	private void downloadAndOpenPdfFile(File cacheFile, LiteFaxDoc faxDoc) {
		String fileDownloadURL = faxDoc.getPdfFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getPdfFileSize(), new DownloadOpenTaskCallBack(cacheFile));
		
		downloadTask.start();
	}
	
	
	/**
	 * Downloads the TIFF and, on completion, uploads it to the chat rooms listed in selectedJids.
	 */
	private void downloadAndForwardFaxTiff(File cacheFile, LiteFaxDoc faxDoc, List<String> selectedJids) {
		String fileDownloadURL = faxDoc.getFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getFileSize(), new DownloadForwardTaskCallBack(cacheFile, selectedJids));
		downloadTask.start();
	}
	
	/**
	 * PDF variant of the download-and-forward flow, using the PDF path and size.
	 */
	private void downloadAndForwardFaxPdf(File cacheFile, LiteFaxDoc faxDoc, List<String> selectedJids) {
		String fileDownloadURL = faxDoc.getPdfFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getPdfFileSize(), new DownloadForwardTaskCallBack(cacheFile, selectedJids));
		
		downloadTask.start();
	}
	
	/**
	 * Variant for the original file; cacheFile comes from getOriginalCacheFile, so it may carry a
	 * "(n)" suffix.
	 */
	private void downloadAndForwardFaxOrg(File cacheFile, LiteFaxDoc faxDoc, List<String> selectedJids) {
		String fileDownloadURL = faxDoc.getOriginalDownloadPath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile,
				faxDoc.getOriginalFileSize(), new DownloadForwardTaskCallBack(cacheFile, selectedJids));
		
		downloadTask.start();
	}
	
	/**
	 * Downloads into the cache file and then copies it to the location the user chose, so the
	 * cache is also filled for later opens.
	 */
	private void downloadAndSaveAsFaxTiff(File cacheFile, File saveAsFile, LiteFaxDoc item) { 
		String fileDownloadURL = item.getFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 
				item.getFileSize(), new DownloadSaveAsTaskCallBack(cacheFile, saveAsFile));
		downloadTask.start();		
	}
	
	/**
	 * PDF variant of the download-then-copy flow.
	 */
	private void downloadAndSaveAsFaxPdf(File cacheFile, File saveAsFile, LiteFaxDoc item) { 
		String fileDownloadURL = item.getPdfFilePath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 
				item.getPdfFileSize(), new DownloadSaveAsTaskCallBack(cacheFile, saveAsFile));
		downloadTask.start();		
	}
	
	/**
	 * Variant for the original file; the cache file name comes from getOriginalCacheFile.
	 */
	private void downloadAndSaveAsFaxOrg(File cacheFile, File saveAsFile, LiteFaxDoc item) { 
		String fileDownloadURL = item.getOriginalDownloadPath();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));		
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		}else {
			newURL += "&inOffice=false";
		}
		
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}
		if (lblCancelDownload != null) {			
			lblCancelDownload.setVisible(true);
		}
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 
				item.getOriginalFileSize(), new DownloadSaveAsTaskCallBack(cacheFile, saveAsFile));
		downloadTask.start();		
	}
	

	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * An opaque panel paints its background, so selection is shown by painting the normal entry
	 * background and an unselected row stays transparent.
	 */
	public void setSelected(boolean b) {
		this.selected = b;
		setBackground(EntryPanel.ENTRY_BACKGROUND);
		setOpaque(selected);
		revalidate();
		repaint();
	}
	
	/**
	 * Changes the background only when the row is not selected, so selection takes priority over
	 * the menu highlight. revalidate and repaint still run in both cases.
	 */
	public void setMenuDisplayed(boolean b){
		if(selected == false){
			setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
			setOpaque(b);
		}
		revalidate();
		repaint();
	}	
	
	/**
	 * Replaces the record and sizing parameter and refreshes every label; the download task and
	 * the progress bar are left as they are.
	 */
	public void updateFaxHistory(LiteFaxDoc faxDoc, FaxEntryParameter faxEntryParameter){
		this.mFaxDoc = faxDoc;
		this.faxEntryParameter = faxEntryParameter;
		initData();
	}
	
	/**
	 * Removing the listener first keeps repeated calls from stacking duplicate handlers, which
	 * would open the file several times per click. It is added back only in the branches below
	 * where a TIFF exists.
	 */
	private void initData(){
		lblTiff.removeMouseListener(mouseListener);
		
		// time
		lblTime.setText(DateTimeUtil.getTimeStr(mFaxDoc.getCreateTime(), true));
		// Each width adds 2 pixels to the measured maximum text width, so the longest text is not
		// clipped.
		int wwidth = faxEntryParameter.getMaxTimeLength() + 2;
		lblTime.setPreferredSize(new Dimension(wwidth, ENTRY_HEIGHT));
		lblTime.setMaximumSize(new Dimension(wwidth, ENTRY_HEIGHT));
		lblTime.setMinimumSize(new Dimension(wwidth, ENTRY_HEIGHT));
		
		// size (original)		
		int origLength = faxEntryParameter.getMaxOrigSizeLength() + 36 + lblOriginal.getIconTextGap() + 2;
		lblOriginal.setPreferredSize(new Dimension(origLength, ENTRY_HEIGHT));
		lblOriginal.setMaximumSize(new Dimension(origLength, ENTRY_HEIGHT));
		lblOriginal.setMinimumSize(new Dimension(origLength, ENTRY_HEIGHT));
		
		// size (tiff)
		int tiffLength = faxEntryParameter.getMaxTiffSizeLength() + 36 + lblOriginal.getIconTextGap() + 2;
		lblTiff.setPreferredSize(new Dimension(tiffLength, ENTRY_HEIGHT));
		lblTiff.setMaximumSize(new Dimension(tiffLength, ENTRY_HEIGHT));
		lblTiff.setMinimumSize(new Dimension(tiffLength, ENTRY_HEIGHT));
		
		// status
		int statusLength = 36 + faxEntryParameter.getMaxStatusLength() + 2;
		lblStatus.setPreferredSize(new Dimension(statusLength, ENTRY_HEIGHT));
		lblStatus.setMaximumSize(new Dimension(statusLength, ENTRY_HEIGHT));
		lblStatus.setMinimumSize(new Dimension(statusLength, ENTRY_HEIGHT));
		
		// phoneNumber
		int PhoneNumberLength = faxEntryParameter.getMaxPhoneNumberLength() + 2;
		lblNumber.setPreferredSize(new Dimension(PhoneNumberLength, ENTRY_HEIGHT));
		lblNumber.setMaximumSize(new Dimension(PhoneNumberLength, ENTRY_HEIGHT));
		lblNumber.setMinimumSize(new Dimension(PhoneNumberLength, ENTRY_HEIGHT));
		
		// progress bar, cancel icon, error text		
		int errorLength = faxEntryParameter.getMaxErrorLength() + 2;
		lblError.setPreferredSize(new Dimension(errorLength, ENTRY_HEIGHT));
		lblError.setMaximumSize(new Dimension(errorLength, ENTRY_HEIGHT));
		lblError.setMinimumSize(new Dimension(errorLength, ENTRY_HEIGHT));
		
		// new icon(fixed), direction icon(fixed), status(phoneNumber, progress bar, cancel icon, error text), tiff, original, time(suffix) 
		int fixed = 200;
		// Sum of the fixed allowance, the parameter's total, two icon allowances, three 2-pixel
		// pads and 100 more. For a total of 500 and a gap of 4: 200 + 500 + (36 + 4 + 2) * 2 + 6 +
		// 100 = 890.
		int maxLength = fixed + faxEntryParameter.getTotalMax() + (36 
				+ lblOriginal.getIconTextGap() + 2) * 2 + 2 * 3  + 100; 
		setPreferredSize(new Dimension(maxLength, ENTRY_HEIGHT));
		setMinimumSize(new Dimension(maxLength, ENTRY_HEIGHT));
		// Width may grow without limit, but height stays within 10 pixels of ENTRY_HEIGHT.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, ENTRY_HEIGHT + 10));
	
		// Direction 0 gets ICON_FAX_IN; any other value, not just 1, gets ICON_FAX_OUT.
		if(mFaxDoc.getDirection() == 0){
			lblDirection.setIcon(UIConstants.ICON_FAX_IN);
		}else{
			lblDirection.setIcon(UIConstants.ICON_FAX_OUT);
		}	
				
		// Direction 0 branch: the unread icon follows the read flag, and the status is always the
		// received-success string.
		if(mFaxDoc.getDirection() == 0){
			if(!mFaxDoc.isReadFlag()){
				lblNew.setIcon(UIConstants.ICON_HISTORY_LIST_UNREAD);
			}else{
				lblNew.setIcon(null);
			}			
			String statusText = I18NUtil.getString("fax_status_received_success");
			String phoneNum = (mFaxDoc.getPhoneNumber() == null) ? "" : mFaxDoc.getPhoneNumber();
			lblStatus.setText(statusText);		
			lblNumber.setText(phoneNum);			
			lblTiff.setText(FileUtil.convertFileSizeDisplay(mFaxDoc.getFileSize()));
			lblTiff.setCursor(UIConstants.CURSOR_HAND);
			lblTiff.setIcon(UIConstants.ICON_TIFF);
			// In this branch the TIFF label is always made clickable, even with a zero size;
			// displayTiff then only logs a warning.
			lblTiff.addMouseListener(mouseListener);
				
			// The original column shows the PDF rendition here; with no PDF only the icon is
			// cleared and the previous text stays.
			if(mFaxDoc.getPdfFileSize() != 0){
				lblOriginal.setText(FileUtil.convertFileSizeDisplay(mFaxDoc.getPdfFileSize()));
				
				// The icon is looked up by the pattern "*.pdf"; if none is found, the label keeps
				// its previous icon and cursor.
				URL url = UIConstants.getFaxIconURI("*.pdf");
				if(url != null){
					lblOriginal.setIcon(new ImageIcon(url));
					lblOriginal.setCursor(UIConstants.CURSOR_HAND);
				}				
			}else{
				lblOriginal.setIcon(null);
			}			
		}else{
			// Branch for every direction other than 0: the status text comes from FaxUtil for the
			// numeric status.
			boolean failedToSend = false;
			// Status 3 or 5 shows the status text in red, and any other status in black.
			if(mFaxDoc.getStatus() == 3 || mFaxDoc.getStatus() == 5){
				failedToSend = true;
			}
			String statusText = FaxUtil.getFaxOutMsg(mFaxDoc.getStatus());
			String phoneNum = (mFaxDoc.getPhoneNumber() == null) ? "" : mFaxDoc.getPhoneNumber();
			lblStatus.setText(statusText);
			lblNumber.setText(phoneNum);
			if(failedToSend){
				lblStatus.setForeground(Color.RED);
			}else{
				lblStatus.setForeground(Color.BLACK);
			}
			
			
			// The TIFF becomes clickable only with a nonzero size; otherwise the icon and hand
			// cursor are cleared, and the listener stays removed from the top of this method.
			if(mFaxDoc.getFileSize() != 0){
				lblTiff.setText(FileUtil.convertFileSizeDisplay(mFaxDoc.getFileSize()));
				lblTiff.setIcon(UIConstants.ICON_TIFF);
				lblTiff.setCursor(UIConstants.CURSOR_HAND);
				lblTiff.addMouseListener(mouseListener);
			}else{
				lblTiff.setIcon(null);
				lblTiff.setCursor(null);
			}
			
			
			// getFaxIconURI falls back to a default icon, so an original file with a recognised or
			// unrecognised name shows an icon here.
			if(mFaxDoc.getOriginalFileSize() != 0){
				lblOriginal.setText(FileUtil.convertFileSizeDisplay(mFaxDoc.getOriginalFileSize()));
				URL url = this.getFaxIconURI(mFaxDoc.getOriginalFileName());
				if(url != null){
					lblOriginal.setIcon(new ImageIcon(url));
				}
				lblOriginal.setToolTipText(mFaxDoc.getOriginalFileName());
			}else{
				lblOriginal.setIcon(null);
			}
			
			// Status 6 shows the result line in black with the page count and seconds spent. A
			// page count of 0 is shown as "n".
			if(mFaxDoc.getStatus() == 6){
				int page = mFaxDoc.getFaxPages();
				// Integer division drops the milliseconds, so 45300 ms becomes 45 seconds.
				long timestent = mFaxDoc.getFaxTimeSpent() / 1000;
				lblError.setForeground(Color.BLACK);
				lblError.setText(String.format(I18NUtil.getString("fax_success_timespent"), 
						page == 0 ? "n" : String.valueOf(page), timestent));	
				
			}else{
				// Any status other than 6 shows an error line only when the error code is nonzero.
				int retryCount = mFaxDoc.getFaxRetryCount();
				int errorCode = mFaxDoc.getErrorCode();				
				if (errorCode != 0) {
					// The description is the code in parentheses followed by the localized text
					// for key "fax_error_code_<code>", so code 17 yields "(17) " plus the text for
					// "fax_error_code_17".
					String errorDescr = "(" + errorCode + ") " + String.format(I18NUtil.getString("fax_error_code_" + errorCode));
					String fullErrorText = null;
					// Retry counts of 0 and 1 both use the singular format, with 0 shown as 1.
					// Counts of 2 or more use the plural format with the real count.
					if(retryCount > 0){
						if(retryCount == 1){
							fullErrorText = String.format(I18NUtil.getString("fax_error_disp_single"), retryCount, errorDescr);
						}else{
							fullErrorText = String.format(I18NUtil.getString("fax_error_disp"), retryCount, errorDescr);
						}
					}else{
						fullErrorText = String.format(I18NUtil.getString("fax_error_disp_single"), 1, errorDescr);
					}
					lblError.setForeground(Color.RED);
					lblError.setText(fullErrorText);
				} else {
					// With no error code, the line is blanked so text from an earlier record does
					// not stay after updateFaxHistory.
					lblError.setText("");
				}
			}
		}
		
	}
	
	/**
	 * Looks up an icon by file name and falls back to the default fax icon, so the result is
	 * whatever getDefaultFaxIconURI returns when there is no match.
	 */
	private URL getFaxIconURI(String fileName){
		URL uri = UIConstants.getFaxIconURI(fileName);
		if(uri != null){
			return uri;
		}
		return UIConstants.getDefaultFaxIconURI();
	}
	
	
	/**
	 * Callback for the open flow: it drives the shared progress bar and opens the downloaded file
	 * with the desktop's default application.
	 */
	class DownloadOpenTaskCallBack implements DownloadFileTaskCallBack {
		File mFile;

		public DownloadOpenTaskCallBack(File file) {
			mFile = file;
		}
		
		@Override
		public void onFileLengthGot(int size) {

		}

		@Override
		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		@Override
		public void onDownloadFileStarted() {

		}

		/**
		 * Shows 100 at once, then hides the bar and acts one second later, so the full bar stays
		 * visible briefly.
		 */
		@Override
		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}
			
			// A javax.swing.Timer fires on the event dispatch thread, so the components touched in
			// the listener are changed on that thread; setRepeats(false) makes it fire once.
			Timer timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {							
							pbDownload.setVisible(false);
						}					
						if (lblCancelDownload != null) {			
							lblCancelDownload.setVisible(false);
						}
						Desktop.getDesktop().open(mFile);
					} catch (Exception e) {
						Log.e(FaxHistoryEntryPanel.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
					}
				}
			});
			timer.setRepeats(false);
			timer.start();				
		}

		/**
		 * A cancelled download resets and hides the progress controls without any message.
		 */
		@Override
		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
		}

		/**
		 * Same reset as cancel, plus an error toast.
		 */
		@Override
		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));			
		}

		/**
		 * Shows only a toast; the progress controls are not changed here.
		 */
		@Override
		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));			
		}
	}
	
	/**
	 * Callback for the save-as flow: after a download into the cache file, it copies that file to
	 * the chosen location.
	 */
	class DownloadSaveAsTaskCallBack implements DownloadFileTaskCallBack {
		File mFile;
		File mSaveAsFile;

		public DownloadSaveAsTaskCallBack(File file, File saveAsFile) {
			mFile = file;
			mSaveAsFile = saveAsFile;
		}
		
		@Override
		public void onFileLengthGot(int size) {

		}

		@Override
		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		@Override
		public void onDownloadFileStarted() {

		}

		@Override
		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}
			
			Timer timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {							
							pbDownload.setVisible(false);
						}		
						if (lblCancelDownload != null) {			
							lblCancelDownload.setVisible(false);
						}
						// REPLACE_EXISTING overwrites a file already at the chosen path. A failed
						// copy is only printed, so the success toast then does not appear.
						Files.copy(mFile.toPath(), mSaveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);						
						ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			timer.setRepeats(false);
			timer.start();				
		}

		@Override
		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
		}

		@Override
		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));			
		}

		@Override
		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));			
		}
	}
	
	/**
	 * Callback for the forward flow: after the download it sends the file to each selected chat
	 * room.
	 */
	class DownloadForwardTaskCallBack implements DownloadFileTaskCallBack {
		File mFile;
		List<String> mSelectedJids;

		public DownloadForwardTaskCallBack(File file, List<String> selectedJids) {
			mFile = file;
			mSelectedJids = selectedJids;
		}
		
		@Override
		public void onFileLengthGot(int size) {

		}

		@Override
		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		@Override
		public void onDownloadFileStarted() {

		}

		@Override
		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}
			
			Timer timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {							
							pbDownload.setVisible(false);
						}
						if (lblCancelDownload != null) {			
							lblCancelDownload.setVisible(false);
						}
						// Each selected JID is wrapped in a ChatReceiver; the list keeps the
						// selection order and any duplicates.
						List<ChatReceiver> chatReceiverList = new ArrayList<>();
						for (String receiverJid : mSelectedJids) {
							chatReceiverList.add(new ChatReceiver(receiverJid));
						}
						// Upload is started with this panel passed as the last argument, the same
						// way the direct forward path does when the file is already cached.
						ChatActionUtil.uploadFile(chatReceiverList, mFile, true, null, FaxHistoryEntryPanel.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			timer.setRepeats(false);
			timer.start();				
		}

		@Override
		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
		}

		@Override
		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);				
				pbDownload.setVisible(false);
			}
			if (lblCancelDownload != null) {			
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));			
		}

		@Override
		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));			
		}
	}
	
	/**
	 * Sends only the record id to WebAgent; this panel does not change or refresh its own record
	 * here.
	 */
	public void resend(){		
		WebAgent.getInstance().resendFaxDoc(mFaxDoc.getId());
	}
	
	/**
	 * Like resend, this only sends the record id; canCancel is what decides whether the action
	 * makes sense.
	 */
	public void cancel(){		
		WebAgent.getInstance().cancelFaxDoc(mFaxDoc.getId());	
	}
	
	/**
	 * Asks for target chat rooms, then forwards the TIFF, uploading the cached file if one exists
	 * and downloading it first otherwise.
	 */
	public void handleFowardTiff(){
		SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
		scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
		// A null result or an empty room list ends the flow before any file work.
		if(result == null)
			return;
		List<String> selectedJids = result.getChatroomJids();
		if (selectedJids == null || selectedJids.size() == 0){
			return;
		}
		
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "handleFoward : id " + mFaxDoc.getId());
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);
		String fileName = getFaxFileName(mFaxDoc);
		File cacheFile = new File(faxDir, fileName);
		// Only existence is checked, as in displayTiff, so any file with this name is forwarded.
		if(cacheFile.exists()){
			List<ChatReceiver> chatReceiverList = new ArrayList<>();
			for (String receiverJid : selectedJids) {
				chatReceiverList.add(new ChatReceiver(receiverJid));
			}
			ChatActionUtil.uploadFile(chatReceiverList, cacheFile, true, null, FaxHistoryEntryPanel.this);
		}else{
			downloadAndForwardFaxTiff(cacheFile, mFaxDoc, selectedJids);
		}		
	}
	
	/**
	 * Same flow as handleFowardTiff, but with the PDF cache name and PDF download.
	 */
	public void handleFowardPdf(){		
		SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
		scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
		if(result == null)
			return;
		List<String> selectedJids = result.getChatroomJids();
		if (selectedJids == null || selectedJids.size() == 0){
			return;
		}
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "handleFoward : id " + mFaxDoc.getId());
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);
		String fileName = getFaxPdfFileName(mFaxDoc);
		File cacheFile = new File(faxDir, fileName);
		if(cacheFile.exists()){
			List<ChatReceiver> chatReceiverList = new ArrayList<>();
			for (String receiverJid : selectedJids) {
				chatReceiverList.add(new ChatReceiver(receiverJid));
			}
			ChatActionUtil.uploadFile(chatReceiverList, cacheFile, true, null, FaxHistoryEntryPanel.this);
		}else{
			downloadAndForwardFaxPdf(cacheFile, mFaxDoc, selectedJids);
		}		
	}
	
	/**
	 * Same flow for the original file; getOriginalCacheFile returns a matching cached file if one
	 * is found, or a free name to download into.
	 */
	public void handleFowardOrg(){	
		SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
		scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
		if(result == null)
			return;
		List<String> selectedJids = result.getChatroomJids();
		if (selectedJids == null || selectedJids.size() == 0){
			return;
		}
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "handleFoward : id " + mFaxDoc.getId());
		File cacheFile = getOriginalCacheFile(mFaxDoc);
		if(cacheFile.exists()){
			List<ChatReceiver> chatReceiverList = new ArrayList<>();
			for (String receiverJid : selectedJids) {
				chatReceiverList.add(new ChatReceiver(receiverJid));
			}
			ChatActionUtil.uploadFile(chatReceiverList, cacheFile, true, null, FaxHistoryEntryPanel.this);
		}else{
			downloadAndForwardFaxOrg(cacheFile, mFaxDoc, selectedJids);
		}		
	}
	
	/**
	 * Finds the cache file for the original. Starting from the sanitized name, it stops at the
	 * first candidate that is missing or whose length equals the expected size. For "report.docx"
	 * with expected size 1000, where "report.docx" has 900 bytes, it tries "report(1).docx", then
	 * "report(2).docx", and so on.
	 */
	private File getOriginalCacheFile(LiteFaxDoc faxDoc){
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);		
		String fileName = getLocalFileName(faxDoc.getOriginalFileName());
		File cacheFile = new File(faxDir, fileName);
		int count = 1;
		// a differing file with the same name exists: try "name(n).ext" until a free or matching one is found
		while(cacheFile.exists() && cacheFile.length() != mFaxDoc.getOriginalFileSize()){ 			
			String newFileName = null;
			// With no dot, the counter goes at the end, so "scan" becomes "scan(1)".
			int index = fileName.lastIndexOf(".");
			if (index < 0) {
				index = fileName.length();
			}
			newFileName = fileName.substring(0, index) + "(" + count++  + ")" + fileName.substring(index);
			cacheFile = new File(faxDir, newFileName);
		} 
		return cacheFile;
	}
	
	/**
	 * Reduces a name to its last path element, accepting both '/' and '\\' as separators, so the
	 * cache file stays inside the fax directory.
	 */
	private static String getLocalFileName(String name) {
		String base = (name == null) ? "" : name;
		// "a/b\\c.pdf" becomes "c.pdf"; with no separator, max(-1, -1) + 1 = 0 keeps the whole
		// name.
		base = base.substring(Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')) + 1);
		// Empty, ".", or ".." names get a prefix and have their dots replaced: "" becomes "_", "."
		// becomes "__", and ".." becomes "___". A null name or a trailing separator also gives
		// "_".
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			base = "_" + base.replace('.', '_');
		}
		return base;
	}
	
	/**
	 * The file chooser is a JavaFX one, so it is opened on the JavaFX thread through
	 * Platform.runLater. The actual save is then handed back to the Swing thread because it
	 * updates Swing components.
	 */
	public void handleSaveTiffToFile() {
		Platform.runLater(new Runnable() {			
			@Override
			public void run() {
				final String fileName = getFaxFileName(mFaxDoc);						
				FileChooser fc = new FileChooser();
				fc.setInitialFileName(fileName);				
				String exten = "tiff";
				if (StringUtils.isNotBlank(exten)) {
					fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(exten.toUpperCase(), "*." + exten.toLowerCase()));
				}
				
				// showSaveDialog with no owner returns null when the user cancels, and nothing
				// else happens in that case.
				final File selectedFile = fc.showSaveDialog(null);
				if (selectedFile != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								doSaveTiff(selectedFile);
							} catch (IOException e) {								
							}
							// The chosen directory is stored even when doSaveTiff throws an
							// IOException, because the catch is empty.
							PreferencesUtil.setChatLastSaveDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());								
						}
					});
				}												
			}
		});
	}
	
	/**
	 * Same flow as handleSaveTiffToFile, using the PDF name and a PDF filter.
	 */
	public void handleSavePdfToFile() {
		Platform.runLater(new Runnable() {			
			@Override
			public void run() {
				final String fileName = getFaxPdfFileName(mFaxDoc);						
				FileChooser fc = new FileChooser();
				fc.setInitialFileName(fileName);				
				String exten = "pdf";				
				if (StringUtils.isNotBlank(exten)) {
					fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(exten.toUpperCase(), "*." + exten.toLowerCase()));
				}
				
				final File selectedFile = fc.showSaveDialog(null);
				if (selectedFile != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								doSavePdf(selectedFile);
							} catch (IOException e) {								
							}
							PreferencesUtil.setChatLastSaveDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());								
						}
					});
				}												
			}
		});
	}
	
	/**
	 * Offers the original file name as the default and builds the filter from its extension. The
	 * name must not be null, because contains is called on it.
	 */
	public void handleSaveOrgToFile() {
		Platform.runLater(new Runnable() {			
			@Override
			public void run() {
				final String fileName = mFaxDoc.getOriginalFileName();						
				FileChooser fc = new FileChooser();
				fc.setInitialFileName(fileName);			
				String exten = null;
				// The text after the last dot becomes the filter, so "a.b.pdf" gives a "PDF"
				// filter for "*.pdf". A name without a dot gets no filter.
				if(fileName.contains(".")){
					exten = fileName.substring(fileName.lastIndexOf(".") + 1);
				}	
				fc.getExtensionFilters().clear();				
				if (StringUtils.isNotBlank(exten)) {
					fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(exten.toUpperCase(), "*." + exten.toLowerCase()));
				}
				
				final File selectedFile = fc.showSaveDialog(null);
				if (selectedFile != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								doSaveOrg(selectedFile);
							} catch (IOException e) {								
							}
							PreferencesUtil.setChatLastSaveDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());								
						}
					});
				}												
			}
		});
	}
	
	/**
	 * Copies the cached TIFF straight to saveAsFile when it exists; otherwise it starts a
	 * download, and the copy happens in DownloadSaveAsTaskCallBack.
	 */
	private void doSaveTiff(File saveAsFile) throws IOException{
		if (saveAsFile == null) {
			return;
		}			
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "doSaveTiff : id " + mFaxDoc.getId());
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);
		String fileName = getFaxFileName(mFaxDoc);
		File cacheFile = new File(faxDir, fileName);
		if (cacheFile.exists()) {
			Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);	
			ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		} else {
			downloadAndSaveAsFaxTiff(cacheFile, saveAsFile, mFaxDoc);
		}		
	}
	
	/**
	 * PDF counterpart of doSaveTiff, using the PDF cache name.
	 */
	private void doSavePdf(File saveAsFile) throws IOException{
		if (saveAsFile == null) {
			return;
		}			
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "doSavePdf : id " + mFaxDoc.getId());
		File faxDir = MediaFileUtil.getFaxRoot(UCChatClient.context);
		String fileName = getFaxPdfFileName(mFaxDoc);
		File cacheFile = new File(faxDir, fileName);
		if (cacheFile.exists()) {
			Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);	
			ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		} else {
			downloadAndSaveAsFaxPdf(cacheFile, saveAsFile, mFaxDoc);
		}		
	}
	
	/**
	 * Uses getOriginalCacheFile, so an existing result already has the expected length and can be
	 * copied directly.
	 */
	private void doSaveOrg(File saveAsFile) throws IOException{
		if (saveAsFile == null) {
			return;
		}			
		Log.i(FaxHistoryEntryPanel.class.getSimpleName(), "doSaveOrg : id " + mFaxDoc.getId());
		File cacheFile = getOriginalCacheFile(mFaxDoc);			
		if (cacheFile.exists()) {
			Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);	
			ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		} else {
			downloadAndSaveAsFaxOrg(cacheFile, saveAsFile, mFaxDoc);
		}		
	}


}
