/*
 * Shows one bulletin inside an embedded JavaFX WebView hosted in a Swing JFXPanel, filling an HTML
 * template that the static initializer loads once. When the page finishes loading, DOM elements
 * get command and index attributes plus one shared listener. That listener dispatches on the
 * command to open links and attachments, show the subject photo, toggle the mark, save or forward
 * files, and cancel downloads. Attachment downloads are tracked in a map keyed by bulletin id and
 * attachment index, and each download callback removes its entry when it ends. Callbacks redraw
 * the progress bar only while the area still shows the same bulletin, and DOM work is posted to
 * the JavaFX thread because the document field stays null until the first load succeeds.
 */
package com.torbeto.ezuc.client.bulletin;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.chat.dom.DomUtil;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.component.GlassPanelCallback;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ForwardData;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.task.GetBulletinSubjectPhotoTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Implements DomService so that ChatTextWriter can create nodes and attach click listeners in this
 * page while rendering bulletin text; the photo and reference registration hooks do nothing here.
 */
public class BulletinArea extends JFXPanel implements DomService {

	private static final long serialVersionUID = 3967061380118977394L;
	private static final String KEY_SRC = "src";
	static private final String KEY_WIDTH = "width";
	static private final String KEY_HEIGHT = "height";
	static private final String KEY_STYLE = "style";
	/**
	 * The attachment and bulletin index attributes are written onto DOM elements by initialData
	 * and configureBulletinId and read back by clickListener, so a click carries the ids of the
	 * bulletin and attachment it belongs to.
	 */
	static private final String KEY_ATTACHMENT_INDEX = "attachmentIndex";
	static private final String KEY_BULLETIN_INDEX = "bulletinIndex";
	static private final String KEY_ID = "id";
	
	/**
	 * The value of this attribute on the clicked element picks the branch in clickListener;
	 * elements without it match no branch.
	 */
	static private final String KEY_COMMAND = "command";
	
	/**
	 * These action strings must match exactly between the attributes set in initialData,
	 * initialBulletinAttachment and loadContent and the comparisons in clickListener.
	 */
	static private final String ACTION_SELECT_ALL = "selectAll";
	static private final String ACTION_OPEN_URL = "openUrl";
	static private final String ACTION_SHOW_SUBJECT_PHOTO = "showSubjectPhoto";
	static private final String ACTION_OPEN_ATTACHMENT = "openAttachment";
	static private final String ACTION_CANCEL_DOWNLOAD = "cancelDownload";
	static private final String ACTION_SWITCH_MARK = "switchMark";
	static private final String ACTION_SAVE_FILE = "saveFile";
	static private final String ACTION_FORWARD_FILE = "forwardFile";
	
	static private final String EVENT_TYPE_CLICK = "click";
	static private final String EVENT_TYPE_DOUBLE_CLICK = "dblclick";
	
	/**
	 * The longer side of the subject photo is scaled to this many pixels, up or down. For example,
	 * 800x600 gives a ratio of 0.5 and a size of 400x300, while 200x100 gives a ratio of 2 and a
	 * size of 400x200.
	 */
	private static final double MAX_PHOTO_SIZE = 400;
	/**
	 * Full width in pixels of a download progress bar; the filled width is 135 * percent / 100
	 * using integer division, so 50% gives 67 px.
	 */
	private final static int WIDTH_PROGRESS_BAR = 135;
	/**
	 * Holds the template HTML after placeholder substitution; it is static, so it is built once
	 * and shared by every BulletinArea instance.
	 */
	private static String bulletinAreaBody = null;
	private static String defaultSubjectPotoURI = null;
	private static String attachmentIconURI = null;
	private static String cancelDownloadIconURI = null;
	private static String markIconURI = null;
	private static String unmarkIconURI = null;
	static {
		// Reads the template line by line and restores the newline after each line; if an
		// IOException occurs it is logged, and the body keeps whatever was read so far.
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(BulletinArea.class.getResourceAsStream("/bulletinArea_body.html")));
 
			String sCurrentLine;
 
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine).append('\n');
			}
 
		} catch (IOException e) {
			Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
		bulletinAreaBody = sb.toString();
		try {
            Locale locale = I18NUtil.getAppLocale();
		    // Locales are compared by reference, so the simplified-Chinese font order is used only
		    // when getAppLocale returns one of these same constant objects; every other locale
		    // gets the second order.
		    if ((Locale.CHINA == locale) || (Locale.CHINESE == locale) || (Locale.SIMPLIFIED_CHINESE == locale) ) {
		        bulletinAreaBody = bulletinAreaBody.replace("$fontFamily", "\"Microsoft YaHei\", \"微软雅黑\", \"SimSun\", \"宋体\", \"Microsoft JhengHei\", \"微軟正黑體\", \"PMingLiU\", \"MingLiU\", serif");
		    }
		    else {
		        bulletinAreaBody = bulletinAreaBody.replace("$fontFamily", "\"Microsoft JhengHei\", \"微軟正黑體\", \"Microsoft YaHei\", \"微软雅黑\", \"SimSun\", \"宋体\", \"PMingLiU\", \"MingLiU\", serif");
		    }
        } catch (Throwable t) {
            Log.e(BulletinArea.class.getSimpleName(), t.getLocalizedMessage(), t);
        }
		try {
			// The background image is turned into a URI string so the WebView can load it straight
			// from the classpath location.
			String uri = BulletinArea.class.getClassLoader().getResource("images/background_chatroom.jpg").toURI().toString();
			bulletinAreaBody = bulletinAreaBody.replace("$bodyBackgroundURL", uri);
		} catch (URISyntaxException e1) {
			Log.e(BulletinArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
		}
		try {
			// These icon URIs are kept in static fields because loadContent, updateStatus and the
			// mark toggle swap image src attributes to them after the page is loaded.
			defaultSubjectPotoURI = BulletinArea.class.getClassLoader().getResource("images/bulletin/bulletin_photo_default.png").toURI().toString();
			attachmentIconURI = BulletinArea.class.getClassLoader().getResource("images/bulletin/bulletin_attach.png").toURI().toString();
			cancelDownloadIconURI = BulletinArea.class.getClassLoader().getResource("images/message/cancelDownload.png").toURI().toString();
			markIconURI = BulletinArea.class.getClassLoader().getResource("images/bulletin/bulletin_list_marked.png").toURI().toString();
			unmarkIconURI = BulletinArea.class.getClassLoader().getResource("images/bulletin/bulletin_list_unmarked.png").toURI().toString();
		} catch (URISyntaxException e1) {
			Log.e(BulletinArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
		}
		
		// Fills the button labels and icon placeholders in a separate try block, so a failure here
		// still leaves the font and background substitutions in place.
		try {
			bulletinAreaBody = bulletinAreaBody.replace("$msgSave", I18NUtil.getString("common_btn_save_as"));
			bulletinAreaBody = bulletinAreaBody.replace("$msgForward", I18NUtil.getString("common_btn_forward"));
			bulletinAreaBody = bulletinAreaBody.replace("$attachmentIconUri", attachmentIconURI);
			bulletinAreaBody = bulletinAreaBody.replace("$cancelDownloadIconUri", cancelDownloadIconURI);
		} catch (Exception e1) {
			Log.e(BulletinArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
		}
	}
	
	/**
	 * Holds in-flight downloads keyed by getAttKey, for example "42_3". A present key makes open,
	 * save and forward of that attachment return early. Because the map outlives reloadContent,
	 * loadAttachments can show progress again when the user returns to a bulletin that is still
	 * downloading.
	 */
	private Map<String, DownloadFileTask> downloadFileTaskMap = new HashMap<String, DownloadFileTask>();

	/**
	 * This menu replaces the WebView's built-in context menu, which initJavaFXComponent turns off.
	 */
	ContextMenu menu;
	MenuItem itemCopy;
	MenuItem itemSelectAll;
	
	private WebView webView;
	/**
	 * Stays null until the load worker reports SUCCEEDED; DOM-touching methods other than
	 * updateStatus and updateDetails assume it is set.
	 */
	private Document document;
	
	/**
	 * The bulletin currently displayed; download callbacks compare their own bulletin id with it
	 * before touching the progress elements, because those elements are shared between bulletins
	 * and addressed only by attachment index.
	 */
	private long mBulletinId;
	
	/**
	 * A single listener serves every registered element. It reads its attributes from
	 * ev.getTarget(), so the element actually clicked must carry the command and bulletin index
	 * itself.
	 */
	EventListener clickListener = new EventListener() {
		public void handleEvent(final Event ev) {
			Element targetElem = (Element) ev.getTarget();
			
			String targetCommand = targetElem.getAttribute(KEY_COMMAND);
			String bulletinIndex = targetElem.getAttribute(KEY_BULLETIN_INDEX);
			if (ACTION_SELECT_ALL.equals(targetCommand)) {
				String keyId = targetElem.getAttribute(KEY_ID);
				// Hands the element's id to the page script's selectText function so a
				// double-click on the content selects all of it.
				webView.getEngine().executeScript("selectText(\"" + keyId + "\");");
			}
			else if (ACTION_OPEN_URL.equals(targetCommand)) {
				String urlToOpen = targetElem.getAttribute("urlToOpen");
				try {
					// Opens the element's urlToOpen attribute in the system browser; a malformed
					// URL or a browse failure is only printed.
					Desktop.getDesktop().browse(new URL(urlToOpen).toURI());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            else if (ACTION_SHOW_SUBJECT_PHOTO.equals(targetCommand)) {
                Log.i(BulletinArea.class.getSimpleName(), "Click Subject Photo ---------");
                try {
                    
                    // Returns quietly when the bulletin has no detail row or no subject photo
                    // name. Otherwise it shows the cached photo in a glass-panel viewer with a
                    // suggested name such as "Bulletin-42.png".
                    long bulletinId = Long.parseLong(bulletinIndex);
                    LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, bulletinId);
                    if (detail == null) {
                        return;
                    }
                    if (TextUtils.isBlank(detail.getSubjectPhoto())) {
                        return;
                    }
                    File photoFile = FileUtil.getBulletinSubjectPhoto(bulletinId);
                    if (photoFile != null) {
                    	LoadSubjectPhotoPanel lip = new LoadSubjectPhotoPanel();
                    	lip.showImage(photoFile,  "Bulletin" + "-" + bulletinId + ".png");
                        UCChatClient.getInstance().showGlassPanel(lip, true, false, null, new GlassPanelCallback() {
							@Override
							public void onHide() {
							}
                        });
                    }
                    
                } catch (Exception e) {
                    Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }

            }
			else if (ACTION_OPEN_ATTACHMENT.equals(targetCommand)) {
			    Log.i(BulletinArea.class.getSimpleName(), "Open attachment ---------");
                try {
                    synchronized(this){

                        // An attachment index that is missing or not numeric ends the click here,
                        // before anything is looked up.
                        String attachmentIndexStr = targetElem.getAttribute(KEY_ATTACHMENT_INDEX);
                        if (TextUtils.isBlank(attachmentIndexStr)) {
                            return;
                        }
                        int attIndex = -1;
                        try {
                            attIndex = Integer.parseInt(attachmentIndexStr);
                        } catch (Throwable t) {
                            return;
                        }
                        long bulletinId = Long.parseLong(bulletinIndex);
                        String key = getAttKey(bulletinId, attIndex);
                        // While a download for this attachment is registered, further open clicks
                        // are ignored, so one attachment never gets two downloads from this path.
                        if (BulletinArea.this.downloadFileTaskMap.containsKey(key)) {
                            Log.i(BulletinArea.class.getSimpleName(), "Downloading , skip now ...");
                            return;
                        }
                       
                        LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(UCChatClient.context, bulletinId, attIndex);
                        if (att == null) {
                            return;
                        }
                        String fileDownloadURL = att.getUrl();
                        // Two copies are involved. The cache file is named by bulletin id and
                        // index, and the copy in the temp dir carries the attachment's real file
                        // name so the OS can pick a program by its extension.
                        File cacheFile = FileUtil.getBulletinAttachment(bulletinId, attIndex);
                        File validNameFile = new File(FileUtil.getTempDir(), FileUtil.extractFileName(att.getFileName()));
                        // A copy whose length differs from the recorded size is deleted, so a
                        // partial file is never opened. For example, with a recorded size of 1024
                        // bytes, a 512-byte copy is deleted and the next step falls through to the
                        // other copy or to a download.
                        if (validNameFile.exists() && (validNameFile.length() != att.getSize())) {
                            Log.i(BulletinArea.class.getSimpleName(), "validNameFile " + att.getSize() + " exist but size incorrect, delete and redownload now ...");
                            validNameFile.delete();
                        }
                        if (cacheFile.exists() && (cacheFile.length() != att.getSize())) {
                            Log.i(BulletinArea.class.getSimpleName(), "cacheFile " + att.getSize() + " exist but size incorrect, delete and redownload now ...");
                            cacheFile.delete();
                        }
                        // Preference order: open the named temp copy, else copy the cache file to
                        // that name and open it, else download into the cache.
                        if (validNameFile.exists()) {
                            openFile(validNameFile);
                        } else if (cacheFile.exists()) {
                            Files.copy(cacheFile.toPath(), validNameFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            openFile(validNameFile);
                        } else {
                            if (TextUtils.isBlank(fileDownloadURL)) {
                                ToastUtil.show(UCChatClient.context, I18NUtil.getString("media_filepath_is_corrupted") , 10);
                                return;
                            }
                            int index = fileDownloadURL.indexOf("/ucrm");
                            if (index == -1) {
                                ToastUtil.show(UCChatClient.context, I18NUtil.getString("media_filepath_is_corrupted"), 10);
                                return;
                            }
                            // The bar is set up before the task is put into the map, so
                            // appendFileDownloadProgressBar finds no task and resets the bar to
                            // hidden at 0%; later progress callbacks make it visible.
                            appendFileDownloadProgressBar(bulletinId, attIndex);
                            String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
                            DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, att.getSize(),
                                    new MyDownloadOpenTaskCallBack(bulletinId, attIndex, att.getFileName(), cacheFile));
                            // The task is registered before start so a second click during the
                            // download sees the key and is skipped.
                            BulletinArea.this.putTask(key, task);
                            task.start();
                        }
                        return;
                    }
                } catch (Exception e) {
                    Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }

			}
			else if(ACTION_CANCEL_DOWNLOAD.equals(targetCommand)) {
			    Log.i(BulletinArea.class.getSimpleName(), "Cancel download ---------");
                try {
                    long bulletinId = Long.parseLong(bulletinIndex);
                    String attachmentIndexStr = targetElem.getAttribute(KEY_ATTACHMENT_INDEX);
                    if (TextUtils.isBlank(attachmentIndexStr)) {
                        return;
                    }
                    int attIndex = -1;
                    try {
                        attIndex = Integer.parseInt(attachmentIndexStr);
                    } catch (Throwable t) {
                        return;
                    }
                    // Cancelling only signals the task; hiding the bar and removing the map entry
                    // happen in the callback's onDownloadFileCancelled.
                    DownloadFileTask task = BulletinArea.this.downloadFileTaskMap.get(getAttKey(bulletinId, attIndex));
                    task.cancel();
                } catch (Exception e) {
                    Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
			}
			else if (ACTION_SWITCH_MARK.equals(targetCommand)) {
				try {
		            // The mark toggle deletes the remote-mark entry of one code and adds the
		            // other, flips the local flag, swaps the icon, notifies WebAgent and
		            // broadcasts a status change. The two branches mirror each other, with the
		            // codes and flag reversed.
		            long bulletinId = Long.parseLong(bulletinIndex);
		            LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(UCChatClient.context, bulletinId);
		            if (header.isMark()) {
		        		UCDBRemoteMark.deleteRemoteMark(UCChatClient.context, 4, bulletinId);
		                UCDBRemoteMark.addRemoteMark(UCChatClient.context, 5, bulletinId);
		                UCDBBulletin.markBulletinAsMarked(UCChatClient.context, bulletinId, false);
		                
		                Element imgMarkIcon = document.getElementById("bulletinMarkImg");
	                    imgMarkIcon.setAttribute(KEY_SRC, unmarkIconURI);

		                WebAgent.getInstance().markBulletinAsUnmark(bulletinId);
		                BroadcastUtil.sendBulletinStatusChangedEvent(UCChatClient.context, bulletinId);
		            }
		            else {
		                UCDBRemoteMark.deleteRemoteMark(UCChatClient.context, 5, bulletinId);
		                UCDBRemoteMark.addRemoteMark(UCChatClient.context, 4, bulletinId);
		                UCDBBulletin.markBulletinAsMarked(UCChatClient.context, bulletinId, true);
		                
		                Element imgMarkIcon = document.getElementById("bulletinMarkImg");
	                    imgMarkIcon.setAttribute(KEY_SRC, markIconURI);

	                    WebAgent.getInstance().markBulletinAsMark(bulletinId);
		                BroadcastUtil.sendBulletinStatusChangedEvent(UCChatClient.context, bulletinId);
		            }
				}
		        catch(Exception e) {
		        	Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		        }
			}
			else if ((ACTION_FORWARD_FILE).equals(targetCommand)) {
				// Forwarding needs chat permission. The work then moves to the Swing event thread,
				// because forwardMessage opens a Swing SelectChatroomDialog and waits for its
				// result.
				boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
				if (!hasChatPermission) {
					return;
				}
				String attachmentIndexStr = targetElem.getAttribute(KEY_ATTACHMENT_INDEX);
				
				SwingUtilities.invokeLater(new Runnable() {
					

			        public void run() {
			        	try {
					        synchronized(this) {
	
					            if (TextUtils.isBlank(attachmentIndexStr)) {
					                return;
					            }
					            int attIndex = -1;
					            try {
					                attIndex = Integer.parseInt(attachmentIndexStr);
					            } catch (Throwable t) {
					                return;
					            }
					            long bulletinId = Long.parseLong(bulletinIndex);
					    		String key = getAttKey(bulletinId, attIndex);
					    		if (downloadFileTaskMap.containsKey(key)) {
					    			Log.i(BulletinArea.class.getSimpleName(), "Downloading , skip now ...");
					    			return;
					    		}
				                // Index -1 is the value initialData puts on the subject photo's
				                // forward button, so it forwards the photo rather than an
				                // attachment.
				                if ( attIndex != -1) {
						  			LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(UCChatClient.context, bulletinId, attIndex);
						  			if (att == null) {
						  				return;
						  			}
					    			forwardMessage(bulletinId, att);
				                }
				                else {
				    	    		forwardMessage(bulletinId, null);
				                }
				      
			        		}
		        		} catch (Exception e) {
		    				Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		    			}
				}});
			}
			else if ((ACTION_SAVE_FILE).equals(targetCommand)) {
				try {
					// Saving runs on the thread that delivered the DOM event; saveAs opens a
					// chooser owned by the WebView's window.
					synchronized(this) {
			            String attachmentIndexStr = targetElem.getAttribute(KEY_ATTACHMENT_INDEX);
	
			            if (TextUtils.isBlank(attachmentIndexStr)) {
			                return;
			            }
			            int attIndex = -1;
			            try {
			                attIndex = Integer.parseInt(attachmentIndexStr);
			            } catch (Throwable t) {
			                return;
			            }
			        	long bulletinId = Long.parseLong(bulletinIndex);
			    		String key = getAttKey(bulletinId, attIndex);
			    		if (downloadFileTaskMap.containsKey(key)) {
			    			Log.i(BulletinArea.class.getSimpleName(), "Downloading , skip now ...");
			    			return;
			    		}
		                // As in the forward branch, -1 means the subject photo and any other index
		                // means an attachment looked up in the local database.
		                if ( attIndex != -1) {
				  			LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(UCChatClient.context, bulletinId, attIndex);
				  			if (att == null) {
				  				return;
				  			}
				  			saveAs(bulletinId, att);
		                }
		                else {
		                	saveAs(bulletinId, null);
		                }
		      
	        		}
	        	} catch (Exception e) {
    				Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
    			}
				
			}
		}
	};

	/**
	 * Only stores the id here; the WebView is built later on the JavaFX thread, since JavaFX nodes
	 * and the web engine must be created and used there.
	 */
	public BulletinArea(long bulletinId) {
		super();
		
		mBulletinId = bulletinId;
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				initJavaFXComponent();
			}
		});
	}

    /**
     * The DomService node factories delegate to the loaded page, so they may be called only after
     * the document has been set.
     */
    public Element createElement(String tag) {
        return document.createElement(tag);
    }

    public Element getElementById(String key) {
        return document.getElementById(key);
    }
    
	public Text createTextNode(String content) {
		return document.createTextNode(content);
	}
    
    /**
     * The registration hooks are deliberately empty here; this view keeps no photo or reference
     * bookkeeping.
     */
    public void registerPhotoKey(String imgKey, String jid) {
        // DO NOTHING
    }
    
    public void registerRefPhotoKey(String key, String jid) {
        // DO NOTHING
    }
    
	public void registerRefKey(String blinkKey, String packetId) {
		// DO NOTHING
	}

	/**
	 * Every element gets the same clickListener for the given event type in the bubbling phase.
	 * Under the DOM events standard, adding the same listener, type and phase twice is discarded,
	 * so repeated loadContent calls do not stack listeners.
	 */
	public void addEventListener(final Element element, final String eventType) {
		((EventTarget) element).addEventListener(eventType, clickListener, false);
	}
	
	public void addErrorEventListener(Element element, String eventType) {
		// DO NOTHING
	}

    /**
     * Builds the context menu, the key and mouse handlers and the WebView, then loads the
     * template. On SUCCEEDED it stores the document and runs initialData, configureBulletinId and
     * loadContent in that order; command attributes and ids must be on the elements before content
     * and clicks depend on them.
     */
    protected void initJavaFXComponent() {
    	itemCopy = new MenuItem(I18NUtil.getString("common_btn_copy"));
    	itemCopy.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
            	String selection = (String) webView.getEngine().executeScript("window.getSelection().toString();");
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(selection);
                clipboard.setContent(content);
            }
        });
    	
    	itemSelectAll = new MenuItem(I18NUtil.getString("chat_btn_content_select_all"));
    	itemSelectAll.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
            	// Selects the whole document through a DOM range; the script's return value is not
            	// used.
            	String selectionAll = (String) webView.getEngine().executeScript("var selection = window.getSelection();"
            			+ "var rangeToSelect = document.createRange(); rangeToSelect.selectNodeContents(document.documentElement); selection.removeAllRanges(); selection.addRange(rangeToSelect);");
            }
        });
        menu = new ContextMenu();
        menu.getItems().addAll(itemCopy, itemSelectAll);

    	this.webView = new WebView();
    	webView.setContextMenuEnabled(false);

		webView.setOnKeyPressed(event -> {
			// Ctrl or Cmd plus C copies the page selection as plain text. The key text is checked
			// as well as the key code so the shortcut is still recognised when the code alone does
			// not identify it, and the event is consumed afterwards.
			if ((event.isControlDown() || event.isMetaDown()) && (event.getCode() == KeyCode.C || "c".equalsIgnoreCase(event.getText()))) {
				String selection = (String) webView.getEngine().executeScript("window.getSelection().toString();");
				final Clipboard clipboard = Clipboard.getSystemClipboard();
				final ClipboardContent content = new ClipboardContent();
				content.putString(selection);
				clipboard.setContent(content);
				event.consume();
			}
        });
    	
    	webView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouse) {
            	// On a right-click, Copy is disabled when the selection is blank and the menu
            	// opens at the pointer; any other button hides the menu.
            	if (mouse.getButton() == MouseButton.SECONDARY) {
	            	String selection = (String) webView.getEngine().executeScript("window.getSelection().toString()");
	                itemCopy.setDisable(TextUtils.isBlank(selection));
	            	menu.show(webView, mouse.getScreenX(), mouse.getScreenY());
	            } 
	            else if (menu != null) {
	                menu.hide();
	            }
            }
        });

    	// Widens the first vertical scroll bar found in the WebView to 18 px and stops searching
    	// after it.
    	Set<Node> nodes = webView.lookupAll( ".scroll-bar" );
		for (final Node node : nodes) {
		    if (!ScrollBar.class.isInstance(node)) {
		        continue;
		    }
		    ScrollBar scroll = (ScrollBar) node;
		    if (scroll.getOrientation() == Orientation.VERTICAL) {
		        scroll.setPrefWidth(18);
		        scroll.valueProperty().addListener(new ChangeListener<Number>() {
		            public void changed(ObservableValue<? extends Number> ov,
		                Number old_val, Number new_val) {}
		        });
		        break;
		    }
		}
    	BorderPane borderPane = new BorderPane();
    	borderPane.setCenter(webView);
        final Scene scene = new Scene(borderPane);
        setScene(scene);
        
        final WebEngine webEngine = this.webView.getEngine();
		// FileUtil writes the prepared template into a temp page, and the engine loads it by URL
		// so the file URIs in the page resolve.
		webEngine.load(FileUtil.getTempPageURL("bulletinArea_body.html", bulletinAreaBody));
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

            @Override
            public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                // The listener reacts to every load state but acts only on SUCCEEDED, and it stays
                // registered for later loads of this engine.
                if (newState == Worker.State.SUCCEEDED) {

                    document = webEngine.getDocument();
                    
                    Platform.runLater(new Runnable() {
						public void run() {
							try {
								initialData();
								configureBulletinId(mBulletinId);
								loadContent(mBulletinId);
							} catch (UCThreadException e) {
		                        Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
							}
						}
					});
                }
            }
        });
    }

    /**
     * Wires the fixed parts of the page: the subject photo, the mark icon and the subject photo's
     * forward and save buttons, which get index -1. It then prepares attachment slots 0 to 4. Each
     * id must exist in the template, or getElementById returns null and the attribute calls fail.
     */
    public void initialData() {
    	Element photoeElement = document.getElementById("bulletinSubjectPhoto");
    	photoeElement.setAttribute(KEY_COMMAND, ACTION_SHOW_SUBJECT_PHOTO);
    	addEventListener(photoeElement, EVENT_TYPE_CLICK);
    	
    	Element imgMarkIcon = document.getElementById("bulletinMarkImg");
    	imgMarkIcon.setAttribute(KEY_COMMAND, ACTION_SWITCH_MARK);
    	addEventListener(imgMarkIcon, EVENT_TYPE_CLICK);

    	Element linkForward = document.getElementById("btnForward_subject_Photo");
        linkForward.setAttribute(KEY_COMMAND, ACTION_FORWARD_FILE);
        linkForward.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(-1));
        addEventListener(linkForward, EVENT_TYPE_CLICK);
        Element linkSave = document.getElementById("btnSave_subject_Photo");
        linkSave.setAttribute(KEY_COMMAND, ACTION_SAVE_FILE);
        linkSave.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(-1));
        addEventListener(linkSave, EVENT_TYPE_CLICK);
        
    	for (int i = 0; i < 5; i++) {
    		initialBulletinAttachment(i);
    	}
    }

	/**
	 * For slot i, the icon, name and size open the attachment, and the remaining elements forward,
	 * save or cancel its download. All of them carry i as the attachment index.
	 */
	private void initialBulletinAttachment(int i) {
		Element imgIcon = document.getElementById("bulletinAttachImg_" + i);
		Element divName = document.getElementById("bulletin_attachment_name_" + i);
		Element divSize = document.getElementById("bulletin_attachment_size_" + i);
		Element linkForward = document.getElementById("btnForward_" + i);
        Element linkSave = document.getElementById("btnSave_" + i);
		Element elem_cancelDownload = document.getElementById("cancelDownload_" + i);
    	
		imgIcon.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
		imgIcon.setAttribute(KEY_COMMAND, ACTION_OPEN_ATTACHMENT);
		addEventListener(imgIcon, EVENT_TYPE_CLICK);
		
		divName.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
		divName.setAttribute(KEY_COMMAND, ACTION_OPEN_ATTACHMENT);
		addEventListener(divName, EVENT_TYPE_CLICK);
		
		divSize.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
		divSize.setAttribute(KEY_COMMAND, ACTION_OPEN_ATTACHMENT);
		addEventListener(divSize, EVENT_TYPE_CLICK);
		
        linkForward.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
        linkForward.setAttribute(KEY_COMMAND, ACTION_FORWARD_FILE);
        addEventListener(linkForward, EVENT_TYPE_CLICK);

        linkSave.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
        linkSave.setAttribute(KEY_COMMAND, ACTION_SAVE_FILE);
        addEventListener(linkSave, EVENT_TYPE_CLICK);
		
        elem_cancelDownload.setAttribute(KEY_ATTACHMENT_INDEX, String.valueOf(i));
        elem_cancelDownload.setAttribute(KEY_COMMAND, ACTION_CANCEL_DOWNLOAD);
        addEventListener(elem_cancelDownload, EVENT_TYPE_CLICK);
	}
    
    /**
     * Puts the bulletin id on every clickable element, so reloadContent can point the same page at
     * another bulletin without wiring listeners again.
     */
    public void configureBulletinId(long bulletinId) {
    	Element photoeElement = document.getElementById("bulletinSubjectPhoto");
    	photoeElement.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    	Element imgMarkIcon = document.getElementById("bulletinMarkImg");
    	imgMarkIcon.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));

    	Element linkForwardSubjectPhoto = document.getElementById("btnForward_subject_Photo");
    	linkForwardSubjectPhoto.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    	Element linkSaveSubjectPhoto = document.getElementById("btnSave_subject_Photo");
    	linkSaveSubjectPhoto.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
        
    	for (int i = 0; i < 5; i++) {

    		Element imgIcon = document.getElementById("bulletinAttachImg_" + i);
    		Element divName = document.getElementById("bulletin_attachment_name_" + i);
    		Element divSize = document.getElementById("bulletin_attachment_size_" + i);
    		Element linkForward = document.getElementById("btnForward_" + i);
            Element linkSave = document.getElementById("btnSave_" + i);
    		Element elem_cancelDownload = document.getElementById("cancelDownload_" + i);
        	
    		imgIcon.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    		divName.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    		divSize.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    		
            linkForward.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
            linkSave.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));

            elem_cancelDownload.setAttribute(KEY_BULLETIN_INDEX, String.valueOf(bulletinId));
    	}
    }
    
    /**
     * The id is updated at once on the calling thread, so running download callbacks for the old
     * bulletin stop updating bars. The DOM is refilled later on the JavaFX thread. This assumes
     * the first page load has already finished.
     */
    public void reloadContent(long bulletinId) {

		this.mBulletinId = bulletinId;
		
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					configureBulletinId(mBulletinId);
					loadContent(mBulletinId);
				} catch (UCThreadException e) {
					Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
    
	/**
	 * Reads the header and detail from the local database and fills the subject, time, mark icon,
	 * read count, photo, content and attachments. Each text area is emptied first so a reload
	 * replaces its text instead of appending to it.
	 */
	public void loadContent(long bulletinId) throws UCThreadException {
		
		LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(UCChatClient.context, bulletinId);
		LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, bulletinId);

    	Element elem_bulletinSubject = document.getElementById("bulletinSubject");
    	cleanTextNodes(elem_bulletinSubject);
		elem_bulletinSubject.appendChild(document.createTextNode(header.getSubject()));
		
		String timeStamp = DateTimeUtil.getBulletinTimeStr(header.getStart());
    	Element elem_bulletinTimeTd = document.getElementById("bulletinTime");
    	cleanTextNodes(elem_bulletinTimeTd);
		elem_bulletinTimeTd.appendChild(document.createTextNode(timeStamp));

        Element imgMarkIcon = document.getElementById("bulletinMarkImg");
        if (header.isMark()) {
            imgMarkIcon.setAttribute(KEY_SRC, markIconURI);
        }
        else {
            imgMarkIcon.setAttribute(KEY_SRC, unmarkIconURI);
        }

    	Element elem_bulletinReadCountTd = document.getElementById("bulletinReadCount");
    	cleanTextNodes(elem_bulletinReadCountTd);

    	// The localized format string receives the detail's read count as its only argument.
    	elem_bulletinReadCountTd.appendChild(document.createTextNode(String.format(I18NUtil.getString("chat_title_msg_read_with_count"), detail.getCount())));
		
    	loadSubjectPhoto(bulletinId, detail);

    	Element elem_bulletinContent = document.getElementById("bulletinContent");
    	// The content element gets the select-all command and its own id, which the select-all
    	// branch passes to the page script on double-click.
    	elem_bulletinContent.setAttribute(KEY_ID, "bulletinContent");
    	elem_bulletinContent.setAttribute(KEY_COMMAND, ACTION_SELECT_ALL);
        addEventListener(elem_bulletinContent, EVENT_TYPE_DOUBLE_CLICK);
    	cleanTextNodes(elem_bulletinContent);
    	
		// ChatTextWriter uses this object as its DomService to build nodes for the converted
		// bulletin text under the content element.
		ChatTextWriter writer = new ChatTextWriter(this, elem_bulletinContent, null, null, null);
		MsgTextConverter.convertAndAppendText(detail.getContent(), writer);
    	
        loadAttachments(bulletinId, detail);
        // Clears any selection left over from the previous bulletin or from the double-click
        // handler.
        webView.getEngine().executeScript("var selection = window.getSelection(); selection.removeAllRanges();");
	}

	/**
	 * A bulletin with a subject photo name shows the photo block. If no file is cached yet, a
	 * background GetBulletinSubjectPhotoTask is started and the default image is shown, and
	 * updatePhoto can later run this method again. Forward visibility follows chat permission
	 * either way.
	 */
	private void loadSubjectPhoto(long bulletinId, LiteBulletinDetail detail) {
		boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
    	if (TextUtils.isNotBlank(detail.getSubjectPhoto())) {
    		Element photoeLayoutElement = document.getElementById("bulletinSubjectPhotoLayout");
    		photoeLayoutElement.setAttribute(KEY_STYLE, "display:;");
    		Element photoeElement = document.getElementById("bulletinSubjectPhoto");
    		if (!FileUtil.existBulletinSubjectPhoto(bulletinId)) {
    			GetBulletinSubjectPhotoTask task = new GetBulletinSubjectPhotoTask(UCChatClient.context, detail.getId(), detail.getSubjectPhoto());
    			TaskController.getInstance().addTask(task);
    			task.start();
    			showDefaultImg(photoeElement);
    		} 
    		else {
        		try {
					File photoFile = FileUtil.getBulletinSubjectPhoto(bulletinId); 
					BufferedImage image = FileUtil.readBulletinSubjectPhoto(bulletinId);
	                // Worked example: a cached 1200x900 photo has width greater than height, so
	                // ratio = 400/1200 and the element gets width 400 and height 300.
	                double ratio = 1.0f;
	                if (image.getWidth() > image.getHeight()) {
	                    ratio = MAX_PHOTO_SIZE / image.getWidth();
	                }
	                else {
	                    ratio = MAX_PHOTO_SIZE / image.getHeight();
	                }
	                int imageWidth = Double.valueOf(image.getWidth() * ratio).intValue();
	                int imageHeight = Double.valueOf(image.getHeight() * ratio).intValue();
	                photoeElement.setAttribute(KEY_WIDTH, String.valueOf(imageWidth));
	                photoeElement.setAttribute(KEY_HEIGHT, String.valueOf(imageHeight));
	                // The current time is added as a query string so the WebView reloads the file
	                // instead of reusing an earlier image at the same URI.
	                photoeElement.setAttribute(KEY_SRC, photoFile.toURI().toString() + "?" + System.currentTimeMillis());
				} catch (Throwable t) {
					showDefaultImg(photoeElement);
				}
    		}
    	}
    	else {
    		Element photoeElement = document.getElementById("bulletinSubjectPhotoLayout");
    		photoeElement.setAttribute(KEY_STYLE, "display:none;");
    	}
        if (hasChatPermission) {
        	Element btnForward = document.getElementById("btnForward_subject_Photo");
	        btnForward.setAttribute(KEY_STYLE, "display:;");
        }
        else {
        	Element btnForward = document.getElementById("btnForward_subject_Photo");
	        btnForward.setAttribute(KEY_STYLE, "display:none;");
        }


	}

	/**
	 * Sizes the default image with the same longer-side-to-400 rule; ImageIcon loads the image
	 * before returning, so the AWT width and height are known here.
	 */
	private void showDefaultImg(Element photoeElement) {
		Image image = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_photo_default.png")).getImage();
        double ratio = 1.0f;
        if (image.getWidth(null) > image.getHeight(null)) {
            ratio = MAX_PHOTO_SIZE / image.getWidth(null);
        }
        else {
            ratio = MAX_PHOTO_SIZE / image.getHeight(null);
        }
        int imageWidth = Double.valueOf(image.getWidth(null) * ratio).intValue();
        int imageHeight = Double.valueOf(image.getHeight(null) * ratio).intValue();
		photoeElement.setAttribute(KEY_WIDTH, String.valueOf(imageWidth));
		photoeElement.setAttribute(KEY_HEIGHT, String.valueOf(imageHeight));
		photoeElement.setAttribute(KEY_SRC, defaultSubjectPotoURI);
	}    

    /**
     * First hides all five progress boxes and attachment rows and sets forward visibility from
     * chat permission. It then shows one row per attachment. A null or empty file list leaves
     * every row hidden.
     */
    private void loadAttachments(long bulletinId, LiteBulletinDetail detail) {

		boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
        
    	for (int i = 0; i < 5; i++) {
    		Element box = document.getElementById("downloadProgressBox_" + i);
    		box.setAttribute(KEY_STYLE, "display:none;");
    		
    		Element att = document.getElementById("bulletinAttachments_" + i);
    		att.setAttribute(KEY_STYLE, "display:none;");
    		if (hasChatPermission) {
	        	Element btnForward = document.getElementById("btnForward_" + i);
		        btnForward.setAttribute(KEY_STYLE, "display:;");
	        }
	        else {
	        	Element btnForward = document.getElementById("btnForward_" + i);
		        btnForward.setAttribute(KEY_STYLE, "display:none;");
	        }
    	}
    	
		ArrayList<LiteBulletinAttachment> attachments = detail.getFiles();
		if ((attachments == null) || (attachments.size() == 0)) {
			return;
		}
		
		for (int i = 0; i < attachments.size(); i++) {
			LiteBulletinAttachment attach = attachments.get(i);
    		appendBulletinAttachment(attach);
    		// A download that is still registered for this bulletin, for example one started
    		// before switching bulletins, gets its current progress drawn again.
    		if(downloadFileTaskMap.containsKey(getAttKey(bulletinId, attach.getIndex()))) {
    			appendFileDownloadProgressBar(bulletinId, attach.getIndex());
    		}
		}
	}

	/**
	 * The row is chosen by the attachment's own index, not its position in the list, so the index
	 * must fall within the five slots of the template.
	 */
	private void appendBulletinAttachment(LiteBulletinAttachment attach) {
		
		Element att = document.getElementById("bulletinAttachments_" + attach.getIndex());
		att.setAttribute(KEY_STYLE, "display:;");
		
    	Element divName = document.getElementById("bulletin_attachment_name_" + attach.getIndex());
    	Element divSize = document.getElementById("bulletin_attachment_size_" + attach.getIndex());
    	cleanTextNodes(divName);
    	cleanTextNodes(divSize);
    	
		divName.appendChild(document.createTextNode(attach.getFileName()));
		divSize.appendChild(document.createTextNode(FileUtil.getFileSizeText(attach.getSize())));
	}
	
	private void putTask(String attKey, DownloadFileTask task) {
		downloadFileTaskMap.put(attKey, task);
	}
	
	/**
	 * For example, bulletin 42 and attachment 3 give the key "42_3", and the subject photo's -1
	 * gives "42_-1".
	 */
	private String getAttKey(long bulletinId, int attIndex) {
		return bulletinId + "_" + attIndex;
	}
	
	/**
	 * Runs on the Swing thread. A null dialog result means the user cancelled. A subject photo is
	 * forwarded only if it is cached. A cached attachment is forwarded at once; otherwise it is
	 * downloaded and forwarded by MyDownloadForwardAsTaskCallBack.
	 */
	private void forwardMessage(long bulletinId, LiteBulletinAttachment att)  {
  		
		SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
		scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
		if (result == null) {
			return;
		}
		try {
        	if (att == null) {
        		File cacheFile = FileUtil.getBulletinSubjectPhoto(bulletinId);
        		if (!cacheFile.exists()) {
        			return;
        		}
        		doForwardAfterDownloadFinish(bulletinId, null, result.getChatroomJids());
			}
        	else {
        		File cacheFile = FileUtil.getBulletinAttachment(bulletinId, att.getIndex());

        		if (cacheFile.exists()) {
        			doForwardAfterDownloadFinish(bulletinId, att, result.getChatroomJids());
        		}
        		else {
    				// The progress bar is a DOM change, so it is posted to the JavaFX thread
    				// instead of being done on the Swing thread.
    				Platform.runLater(new Runnable() {
    			        public void run() {
    						appendFileDownloadProgressBar(bulletinId, att.getIndex());
    			        }
    				});
    		  		String fileDownloadURL = att.getUrl();
    	    		// Uses the same host rewrite as opening an attachment: the part from "/ucrm"
    	    		// on is kept behind the configured HTTPS host and port.
    	    		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
        		
    		  		DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, att.getSize(),
            				new MyDownloadForwardAsTaskCallBack(bulletinId, att, cacheFile, result.getChatroomJids()));
            		putTask(getAttKey(bulletinId, att.getIndex()), task);
            		task.start();
        		}
        	}
        } catch (Exception e) {
            Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
	}
	
	/**
	 * After a download for forwarding, the file is sent even if the user has switched to another
	 * bulletin; only the progress and failure UI is limited to the bulletin still shown.
	 */
	class MyDownloadForwardAsTaskCallBack implements DownloadFileTaskCallBack {
		long mBulletinIndex;
		List<String> selectedJids;
		LiteBulletinAttachment mAtt;
		File mFile;
		File mSaveAsFile;
		
		public MyDownloadForwardAsTaskCallBack(long bulletinId, LiteBulletinAttachment att, File fileToSend, List<String> targetSelectedJids) {
			mBulletinIndex = bulletinId;
			mAtt = att;
			mFile = fileToSend;
			this.selectedJids = targetSelectedJids;
		}

		@Override
		public void onFileLengthGot(int length) {
		}

		@Override
		public void onProgressUpdated(int progress) {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadProgress(mAtt.getIndex(), progress);
			}
		}
		
		@Override
		public void onDownloadFileStarted() {
		}

		@Override
		public void onDownloadFileCompleted() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCompleted(mAtt.getIndex());
			}
			doForwardAfterDownloadFinish(mBulletinIndex, mAtt, this.selectedJids);

			// The map entry is removed only after the forward has been handed off, so the
			// attachment stays blocked for other actions until then.
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mAtt.getIndex()));
		}
		
		@Override
		public void onDownloadFileCancelled() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCancelled(mAtt.getIndex());
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mAtt.getIndex()));
		}
		
		@Override
		public void onDownloadFileFailed() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadFailed(mAtt.getIndex());
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mAtt.getIndex()));
		}

		public void onDownloadFileNotFound() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mAtt.getIndex()));
		}
	}
	
	/**
	 * Static, so it uses only the database and the cache files. It returns without sending when
	 * the needed file or detail is missing. The subject photo is sent as an image with a generated
	 * thumbnail under a name such as "bulletin_photo_42.png".
	 */
	public static void doForwardAfterDownloadFinish(long bulletinId, LiteBulletinAttachment att, List<String> targetSelectedJids) {
		ForwardData forwardData = new ForwardData();
    	File attFile = null;
    	if (att == null) {
    		LiteBulletinDetail detial = UCDBBulletin.getBulletinDetail(UCChatClient.context, bulletinId);
    		if (detial == null) {
    			return;
    		}
    		attFile = FileUtil.getBulletinSubjectPhoto(bulletinId);
    		if (!attFile.exists()) {
    			return;
    		}
    		forwardData.setFileName("bulletin_photo_" + bulletinId + ".png");
    		forwardData.setFileDownloadURL(detial.getSubjectPhoto());
    		forwardData.setMsgType(5);
    		forwardData.setIndex(-1);
    		forwardData.setFileContent(AppUtils.genThumbnailPhoto(attFile));
    		forwardData.setFileSize(attFile.length());
		}
    	else {
    		attFile = FileUtil.getBulletinAttachment(bulletinId, att.getIndex());
    		if (!attFile.exists()) {
    			return;
    		}
    		forwardData.setFileName(att.getFileName());
    		forwardData.setFileDownloadURL(att.getUrl());
            // The message type comes from the MIME type of the file name: image/ gives 5 with a
            // photo thumbnail, video/ gives 4 with a video thumbnail, and anything else, or no
            // MIME type, gives 11 with size only. For example, "clip.mp4" detected as video/mp4
            // gives 4.
            String mimeType = FileUtil.getFileMimeType(att.getFileName());
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                	forwardData.setMsgType(5);
                }
                else if (mimeType.startsWith("video/")) {
                	 forwardData.setMsgType(4);
                }
                else {
                     forwardData.setMsgType(11);
                }
            }
            else {
                 forwardData.setMsgType(11);
            }
            if (forwardData.getMsgType() == 5) {
        		forwardData.setFileContent(AppUtils.genThumbnailPhoto(attFile));
        		forwardData.setFileSize(attFile.length());
            }
            else if (forwardData.getMsgType() == 4) {
            	forwardData.setFileContent(AppUtils.genThumbnailVideo(attFile));
            	forwardData.setFileSize(attFile.length());
            	
            }
            else {
            	forwardData.setFileSize(attFile.length());
            }
		}
    	
        // The cache location is derived from the download URL; a failed copy is only printed and
        // the send still goes ahead.
        File cacheFile = FileUtil.getDownloadCacheFile(forwardData.getFileDownloadURL());
        try {
        	// copy the file into the download cache so the forwarded file does not need to be downloaded again
			Files.copy(attFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // With a null receiver list nothing is sent. Otherwise one send task covers every selected
        // chatroom, and the chat with the last selected receiver is opened.
        if (targetSelectedJids != null) {
            List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
            for (String receiverJid : targetSelectedJids) {
                chatReceiverList.add(new ChatReceiver(receiverJid));
            }
            ChatSendFileTask task = new ChatSendFileTask(null, chatReceiverList, forwardData.getFileName(),
            		forwardData.getFileSize(), forwardData.getFileContent(),
            		forwardData.getMsgType());
            task.setFileDownloadUrl(forwardData.getFileDownloadURL());
            task.setDuration(forwardData.getFileSize());
            WebAgent.getInstance().sendChatFile(task);
            // History and message-change broadcasts are sent only when the preference reports that
            // old chat events are already synced.
            if (PreferencesUtil.isSyncOldChatEventDone(UCChatClient.context)) {
                BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
                BroadcastUtil.sendMsgChangedEvent(UCChatClient.context, task.getReceiverJidList(), true);
            }
            if(chatReceiverList.size() > 0) {
            	ChatReceiver lastReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
				AppUtils.startChat(UCChatClient.context, lastReceiver.getReceiverJid());
            }
        }
	}
	
	/**
	 * A null chooser result means cancelled. The subject photo is copied only if it is cached, and
	 * nothing happens otherwise. An attachment is copied from the cache, or downloaded first with
	 * the copy done in MyDownloadSaveAsTaskCallBack. A success toast follows each completed copy.
	 */
	private void saveAs(long bulletinId, LiteBulletinAttachment att) throws UCThreadException {

		String fileName = null;
		if (att == null) {
			fileName = "bulletin_photo_" + bulletinId + ".png";
		}
		else {
			fileName = att.getFileName();
		}
		File saveAsFile = DomUtil.selectFileFromChooser(webView.getScene().getWindow(), fileName);
		if (saveAsFile != null) {
			try {
		    	if (att == null) {
		    		File cacheFile = FileUtil.getBulletinSubjectPhoto(bulletinId);
		    		if (cacheFile.exists()) {
		    			Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			    		ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		    		}
		    	}
		    	else {
		    		File cacheFile = FileUtil.getBulletinAttachment(bulletinId, att.getIndex());

		    		if (cacheFile.exists()) {
		    			Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				    	ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		    		}
		    		else {		    		
			    		// As in the open path, the bar is reset before the task is registered, and
			    		// progress callbacks show it afterwards.
			    		appendFileDownloadProgressBar(bulletinId, att.getIndex());
			    		
				  		String fileDownloadURL = att.getUrl();
			    		String newURL = "https://" 
			    				+ CommonUtil.getHttpsIpPort(UCChatClient.context) 
			    				+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
			    		DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, att.getSize(),
			    				new MyDownloadSaveAsTaskCallBack(bulletinId, att.getIndex(), cacheFile, saveAsFile));
			    		putTask(getAttKey(bulletinId, att.getIndex()), task);
			    		task.start();
		    		}
		    	}
			} catch (Exception e) {
	            Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
	        }
		}
	}
	
	/**
	 * The target file chosen in the dialog is kept here, so the copy can happen on completion even
	 * if the displayed bulletin has changed meanwhile.
	 */
	class MyDownloadSaveAsTaskCallBack implements DownloadFileTaskCallBack {
		long mBulletinIndex;
		Integer mIndex;
		File mFile;
		File mSaveAsFile;
		
		public MyDownloadSaveAsTaskCallBack(long bulletinId, Integer index, File toFile, File saveAsFile) {
			mBulletinIndex = bulletinId;
			mIndex = index;
			mFile = toFile;
			mSaveAsFile = saveAsFile;
		}

		@Override
		public void onFileLengthGot(int length) {
		}
		
		@Override
		public void onProgressUpdated(int progress) {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadProgress(mIndex, progress);
			}
		}

		@Override
		public void onDownloadFileStarted() {
		}
		
		@Override
		public void onDownloadFileCompleted() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCompleted(mIndex);
			}
			try {
				// The copy runs whichever bulletin is displayed, but the toast appears only if the
				// same bulletin is still shown; a copy error is only printed before the entry is
				// removed.
				Files.copy(mFile.toPath(), mSaveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (BulletinArea.this.mBulletinId == mBulletinIndex) {
					ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}
		
		@Override
		public void onDownloadFileCancelled() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCancelled(mIndex);
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}
		
		@Override
		public void onDownloadFileFailed() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadFailed(mIndex);
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}

		public void onDownloadFileNotFound() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}
	}
	
	/**
	 * After the download, the cache file is copied under the attachment's real name in the temp
	 * dir and opened. The finally block removes the map entry even when the copy or open throws.
	 */
	class MyDownloadOpenTaskCallBack implements DownloadFileTaskCallBack {
		long mBulletinIndex;
		Integer mIndex;
		File mCacheFile;
		String mFileName;

		public MyDownloadOpenTaskCallBack(long bulletinId, Integer index, String fileName, File toFile) {
			mBulletinIndex = bulletinId;
			mIndex = index;
			mCacheFile = toFile;
			mFileName = fileName;
		}

        public void onFileLengthGot(int size) {
            
        }
        
		@Override
		public void onProgressUpdated(int progress) {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadProgress(mIndex, progress);
			}
		}

		@Override
		public void onDownloadFileStarted() {
		}
		
		@Override
		public void onDownloadFileCompleted() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCompleted(mIndex);
			}
            try {
                // Locks the BulletinArea instance while it writes and opens the named temp copy.
                synchronized(BulletinArea.this) {
                    
                    File validNamedFile = new File(FileUtil.getTempDir(), FileUtil.extractFileName(mFileName));
                    Files.copy(mCacheFile.toPath(), validNamedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    openFile(validNamedFile);
                }
            } catch (Throwable t) {
                Log.i(BulletinArea.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            } finally {
                downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
            }
		}
		
		@Override
		public void onDownloadFileCancelled() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadCancelled(mIndex);
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}
		
		@Override
		public void onDownloadFileFailed() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				updateFileDownloadFailed(mIndex);
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}

		public void onDownloadFileNotFound() {
			if (BulletinArea.this.mBulletinId == mBulletinIndex) {
				ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
			}
			downloadFileTaskMap.remove(getAttKey(mBulletinIndex, mIndex));
		}
	}

	/**
	 * Opens the file with the desktop's default program for its type; an IOException is only
	 * printed.
	 */
	private static void openFile(File namedFile) {
		try {
			Desktop.getDesktop().open(namedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With no registered task, or a task at exactly 0% or 100%, the box is hidden, the bar is set
	 * to 0 px and the text reads "0%". Otherwise the box is shown with the bar at 135 * percent /
	 * 100 px, so 40% gives 54 px.
	 */
	private void appendFileDownloadProgressBar(long bulletinId, int attachIndex) {
		DownloadFileTask task = downloadFileTaskMap.get(getAttKey(bulletinId, attachIndex));
		if (task == null || task.getProgress() == 100 || task.getProgress() == 0) {
	    	Element elem_progressBox =  document.getElementById("downloadProgressBox_" + attachIndex);
	    	elem_progressBox.setAttribute(KEY_STYLE, "display:none;");

	    	Element elem_progressPercentBar = document.getElementById("downloadProgressPercentBar_" + attachIndex);
	    	elem_progressPercentBar.setAttribute(KEY_STYLE, "width:0px;");
	    	cleanTextNodes(elem_progressPercentBar);

	    	Element elem_progressPercentText = document.getElementById("downloadProgressPercentText_" + attachIndex);
	    	cleanTextNodes(elem_progressPercentText);
	    	elem_progressPercentText.appendChild(document.createTextNode("0%"));
			return;
		}

		int percent = task.getProgress();
		
    	Element elem_progressBox =  document.getElementById("downloadProgressBox_" + attachIndex);
    	elem_progressBox.setAttribute(KEY_STYLE, "display:inline; padding-left:8px");
    	

    	Element elem_progressPercentBar = document.getElementById("downloadProgressPercentBar_" + attachIndex);
		int percentWidth = WIDTH_PROGRESS_BAR * percent / 100;
		
    	elem_progressPercentBar.setAttribute(KEY_STYLE, "width:" + percentWidth + "px;");
    	cleanTextNodes(elem_progressPercentBar);
    	
    	Element elem_progressPercentText = document.getElementById("downloadProgressPercentText_" + attachIndex);
    	cleanTextNodes(elem_progressPercentText);
    	elem_progressPercentText.appendChild(document.createTextNode(percent +"%"));
	}
	
	/**
	 * Called from download callbacks off the JavaFX thread, so the DOM change is posted with
	 * runLater. It addresses elements by attachment index only, which is why callers check the
	 * displayed bulletin first. For example, 75% gives a width of 10125 / 100 = 101 px.
	 */
	public void updateFileDownloadProgress(final Integer attIndex, final int percent) {
		Platform.runLater(new Runnable() {
	        public void run() {
		        Element elem_progressBox =  document.getElementById("downloadProgressBox_" + attIndex);
		        elem_progressBox.setAttribute(KEY_STYLE, "display:inline; padding-left:8px");
		        
		        Element elem_progressPercentBar = document.getElementById("downloadProgressPercentBar_" + attIndex);
		        int percentWidth = WIDTH_PROGRESS_BAR * percent / 100;
		        
		        elem_progressPercentBar.setAttribute(KEY_STYLE, "width:" + percentWidth + "px;");
		        
		        Element elem_progressPercentText = document.getElementById("downloadProgressPercentText_" + attIndex);
		        cleanTextNodes(elem_progressPercentText);
		        elem_progressPercentText.appendChild(document.createTextNode(percent +"%"));
	        }
		});
	}
	
	/**
	 * Completed, cancelled and failed all just hide the progress box on the JavaFX thread; the bar
	 * width and text are reset the next time appendFileDownloadProgressBar runs.
	 */
	public void updateFileDownloadCompleted(final Integer attIndex) {
		Platform.runLater(new Runnable() {
	        public void run() {
		    	Element elem_downloadProgressBox =  document.getElementById("downloadProgressBox_" + attIndex);
		    	elem_downloadProgressBox.setAttribute(KEY_STYLE, "display:none;");
	        }
		});
	}

	public void updateFileDownloadCancelled(final Integer attIndex) {
		Platform.runLater(new Runnable() {
	        public void run() {
		    	Element elem_downloadProgressBox =  document.getElementById("downloadProgressBox_" + attIndex);
		    	elem_downloadProgressBox.setAttribute(KEY_STYLE, "display:none;");
	        }
		});
	}

	public void updateFileDownloadFailed(final Integer attIndex) {
		Platform.runLater(new Runnable() {
	        public void run() {
		    	Element elem_downloadProgressBox =  document.getElementById("downloadProgressBox_" + attIndex);
		    	elem_downloadProgressBox.setAttribute(KEY_STYLE, "display:none;");
	        }
		});
	}

	/**
	 * Refreshes only the mark icon and read count from the database. The document null checks make
	 * it do nothing to the page before the first load finishes.
	 */
	public void updateStatus() {
		Platform.runLater(new Runnable() {
	        public void run() {
	            
	            LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(UCChatClient.context, mBulletinId);
	            if (header != null) {
	                if (document != null) {
	                    Element imgMarkIcon = document.getElementById("bulletinMarkImg");
	                    if (header.isMark()) {
	                        imgMarkIcon.setAttribute(KEY_SRC, markIconURI);
	                    }
	                    else {
	                        imgMarkIcon.setAttribute(KEY_SRC, unmarkIconURI);
	                    }
	                }
	            }
	            LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, mBulletinId);
	            if (detail != null) {
	                if (document != null) {
		            	renderReadCount(detail);
	                }
	            }
	        }
		});
	}

	private void renderReadCount(LiteBulletinDetail detail) {
		Element elem_bulletinReadCountTd = document.getElementById("bulletinReadCount");
		cleanTextNodes(elem_bulletinReadCountTd);
		elem_bulletinReadCountTd.appendChild(document.createTextNode(String.format(I18NUtil.getString("chat_title_msg_read_with_count"), detail.getCount())));
	}

	/**
	 * Removes every child node, elements included, not only text. It walks backward because the
	 * NodeList is live, so removing from the front would shift the remaining indices.
	 */
	private void cleanTextNodes(Element element) {
		NodeList nodeList = element.getChildNodes();
		if (nodeList != null) {
			for (int i = nodeList.getLength() -1; i >= 0; i--) {
				org.w3c.dom.Node node = nodeList.item(i);
				element.removeChild(node);						
			}
		}
    	
	}
	
	/**
	 * Reloads the subject photo for the displayed bulletin on the JavaFX thread, for example once
	 * the background photo download has written the file.
	 */
	public void updatePhoto() {
		Platform.runLater(new Runnable() {
	        public void run() {
	    		LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, mBulletinId);
	    		if (detail != null) {
	    			loadSubjectPhoto(mBulletinId, detail);
	    		}
	        }
		});
	}

	/**
	 * Re-renders the read count, content and attachments only. The subject, time, mark icon and
	 * photo are left as they are, and nothing happens while the document is still null.
	 */
	public void updateDetails() {
		Platform.runLater(new Runnable() {
	        public void run() {
	    		LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, mBulletinId);
	    		if (detail != null) {
	                if (document != null) {
		            	renderReadCount(detail);

			    		Element elem_bulletinContent = document.getElementById("bulletinContent");
			    		cleanTextNodes(elem_bulletinContent);
						try {
							MsgTextConverter.convertAndAppendText(detail.getContent(), new ChatTextWriter(BulletinArea.this, elem_bulletinContent, null, null, null));
						} catch (UCThreadException e) {
							Log.e(BulletinArea.class.getSimpleName(), e.getLocalizedMessage(), e);
						}
				    	
				        loadAttachments(mBulletinId, detail);
	                }
	    		}
	        }
		});
	}
}
