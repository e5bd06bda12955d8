/*
 * Full-window viewer for chat image messages. dispImage checks the message's download URL, then
 * downloadImage either reuses a cache file whose length matches the message's file size or starts
 * a DownloadFileTask that fills that file. showImagePanel renders the cache file, or the message
 * content decoded as base64 when the file can't be read. The zoom factor mainRatio is shared by
 * the zoom methods, checkBtn and showImagePanel, and stays between 1.0 and 3.0. Neighbouring image
 * messages are looked up in the message database on every display; they drive the arrow keys and
 * arrow buttons, while other toolbar actions copy, save or open the cached file.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the main frame's size; the toolbar sits in the south and the scrollable picture in the
 * centre of a BorderLayout.
 */
@SuppressWarnings("serial")
public class LoadImagePanel extends JPanel implements ImageObserver {
    /**
     * Zoom bounds. The zoom methods clamp mainRatio to this range, and checkBtn disables the
     * matching buttons at each end.
     */
    private static final double MIN_RATIO = 1.0;
    private static final double MAX_RATIO = 3.0;
    /**
     * Task started by the latest cache miss, kept so cancelDownloadIfNotCompleted can stop it; a
     * new miss replaces it without cancelling the older one.
     */
    private DownloadFileTask mDownloadTask;

    private JScrollPane photoScroll;
    private JLabel copyToClipboard;
    private JLabel lblMax;
    private JLabel lblUp;
    private JLabel lblDown;
    private JLabel lblMin;
    private JLabel lblOther;
    private JLabel lblDownload;
    private JLabel lblLeft;
    private JLabel lblRight;
    private JPanel functionPanel;
    private JPanel mViewPort;

    /**
     * Set by downloadImage and read by showImagePanel, copy, save and open, so those actions
     * presume an image has been passed to dispImage first.
     */
    private File cacheFile = null;
    private String imageName = null;
    /**
     * Base64 image shown whenever the cache file is missing, empty or unreadable.
     */
    private String thumbnailBase64 = null;
    /**
     * Step added or removed per zoom click. For example, three zoomIn calls from 1.0 give 1.36; at
     * 2.95 one more step is clamped to 3.0.
     */
    private double gap = 0.12;
    /**
     * Overlay used by showToastPanel; every showImagePanel run hides it again.
     */
    private LoadImageMsgPanel loadImageMsgPanel;

    /**
     * Neighbours of currentMsg, recomputed by each dispImage call; null means no image in that
     * direction.
     */
    private Message currentMsg;
    private Message prevMsg;
    private Message nextMsg;
    /**
     * Keys linking the arrow keystrokes in the input map to their actions in the action map.
     */
    private static final String LEFT = "left";
    private static final String RIGHT = "right";

    public LoadImagePanel() {
        initGUI();
    }

    /**
     * Key-binding action for the left arrow; it goes through findPrev, so it does nothing when
     * prevMsg is null, whatever the button's enabled state.
     */
    class LeftAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            findPrev();
        }
    }

    class RightAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            findNext();
        }
    }

    /**
     * Builds the toast overlay, the toolbar and the scroll pane in that order. Any exception is
     * only printed, which can leave the panel partly built.
     */
    private void initGUI() {
        try {
            InputMap inputMap;
            ActionMap actionMap;
            actionMap = this.getActionMap();
            // WHEN_IN_FOCUSED_WINDOW lets the arrow keys work whenever the window has focus, even
            // if this panel itself does not.
            int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
            inputMap = this.getInputMap(condition);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), LEFT);
            actionMap.put(LEFT, new LeftAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), RIGHT);
            actionMap.put(RIGHT, new RightAction());
            this.setOpaque(false);
            // Makes tooltips use heavyweight popups instead of being painted in the window's
            // layered pane.
            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
            {
                // Despite the variable's name, this is a BorderLayout with 15-pixel gaps.
                BorderLayout FlowLayout = new BorderLayout(15, 15);
                this.setLayout(FlowLayout);
            }
            {
                loadImageMsgPanel = new LoadImageMsgPanel();
                loadImageMsgPanel.setVisible(false);
                this.add(loadImageMsgPanel);
            }

            {
                functionPanel = new JPanel();
                // Hidden until the first showImagePanel run, so no toolbar appears before an image
                // is rendered.
                functionPanel.setVisible(false);
                functionPanel.setOpaque(false);
                this.add(functionPanel, BorderLayout.SOUTH);
                FlowLayout jPanel3Layout = new FlowLayout();
                jPanel3Layout.setVgap(0);
                jPanel3Layout.setHgap(20);
                functionPanel.setLayout(jPanel3Layout);
                // Registering any mouse listener, even an empty one, makes the toolbar the target
                // of clicks between its buttons, so those clicks are not delivered to a component
                // beneath it.
                functionPanel.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                    }
                });
                {
                	// Each toolbar entry is a JLabel with a click listener. A disabled JLabel
                	// still gets mouse events, so the actions check the label's enabled state
                	// themselves.
                	copyToClipboard = new JLabel();
                	copyToClipboard.setIcon(UIConstants.ICON_PHOTO_COPY_2_CLIPBOARD);
                	copyToClipboard.setForeground(Color.WHITE);
                	copyToClipboard.setCursor(new Cursor(Cursor.HAND_CURSOR));
                	copyToClipboard.setToolTipText(I18NUtil.getString("photo_diplay_btn_copy_to_clipboard"));
                    functionPanel.add(copyToClipboard);
                	copyToClipboard.addMouseListener(new MouseAdapter() {
                		public void mouseClicked(MouseEvent e) {
                			copyToClipboard();
                		}
                	});
                }
                {
                    lblDownload = new JLabel();
                    lblDownload.setIcon(UIConstants.ICON_PHOTO_DOWNLOAD);
                    lblDownload.setForeground(Color.WHITE);
                    lblDownload.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblDownload.setToolTipText(I18NUtil.getString("photo_diplay_btn_download"));
                    functionPanel.add(lblDownload);
                    lblDownload.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            download();
                        }
                    });
                }
                {
                    lblOther = new JLabel();
                    lblOther.setIcon(UIConstants.ICON_PHOTO_OTHER);
                    lblOther.setForeground(Color.WHITE);
                    lblOther.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblOther.setToolTipText(I18NUtil.getString("photo_diplay_btn_other"));
                    functionPanel.add(lblOther);
                    lblOther.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            openOther();
                        }
                    });
                }
                {
                    lblLeft = new JLabel();
                    lblLeft.setIcon(UIConstants.ICON_PHOTO_LEFT);
                    lblLeft.setForeground(Color.WHITE);
                    lblLeft.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblLeft.setToolTipText(I18NUtil.getString("photo_diplay_btn_left"));
                    functionPanel.add(lblLeft);
                    lblLeft.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            findPrev();
                        }
                    });
                }
                {
                    lblRight = new JLabel();
                    lblRight.setIcon(UIConstants.ICON_PHOTO_RIGHT);
                    lblRight.setForeground(Color.WHITE);
                    lblRight.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblRight.setToolTipText(I18NUtil.getString("photo_diplay_btn_right"));
                    functionPanel.add(lblRight);
                    lblRight.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            findNext();
                        }
                    });
                }
                {
                    lblMax = new JLabel();
                    lblMax.setIcon(UIConstants.ICON_PHOTO_MAX);
                    lblMax.setForeground(Color.WHITE);
                    lblMax.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblMax.setToolTipText(I18NUtil.getString("photo_diplay_btn_zoomMax"));
                    functionPanel.add(lblMax);
                    lblMax.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            zoomMax();
                        }
                    });
                }
                {
                    lblUp = new JLabel();
                    lblUp.setIcon(UIConstants.ICON_PHOTO_ZOOM_IN);
                    lblUp.setForeground(Color.WHITE);
                    lblUp.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblUp.setToolTipText(I18NUtil.getString("photo_diplay_btn_zoomIn"));
                    functionPanel.add(lblUp);
                    lblUp.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            zoomIn();
                        }
                    });
                }
                {
                    lblDown = new JLabel();
                    lblDown.setIcon(UIConstants.ICON_PHOTO_ZOOM_OUT);
                    lblDown.setForeground(Color.WHITE);
                    lblDown.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblDown.setToolTipText(I18NUtil.getString("photo_diplay_btn_zoomOut"));
                    functionPanel.add(lblDown);
                    lblDown.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            zoomOut();
                        }
                    });
                }
                {
                    lblMin = new JLabel();
                    lblMin.setIcon(UIConstants.ICON_PHOTO_MIN);
                    lblMin.setForeground(Color.WHITE);
                    lblMin.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    lblMin.setToolTipText(I18NUtil.getString("photo_diplay_btn_zoomMin"));
                    functionPanel.add(lblMin);
                    lblMin.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            zoomMin();
                        }
                    });
                }
                {
                    // Close only hides the panel; it neither cancels a running download nor resets
                    // the zoom.
                    JLabel lblClose = new JLabel();
                    lblClose.setIcon(UIConstants.ICON_PHOTO_CLOSE);
                    lblClose.setForeground(Color.WHITE);
                    lblClose.setCursor(UIConstants.CURSOR_HAND);
                    lblClose.setToolTipText(I18NUtil.getString("photo_diplay_btn_close"));
                    functionPanel.add(lblClose);
                    lblClose.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent evt) {
                            LoadImagePanel.this.setVisible(false);
                        }
                    });
                }
            }

            {
                photoScroll = new JScrollPane();
                photoScroll.getVerticalScrollBar().setUnitIncrement(20);
                photoScroll.getHorizontalScrollBar().setUnitIncrement(20);
                // No scrollbars are shown, but the view still moves: drag panning calls
                // scrollRectToVisible, and the wheel handler sets the vertical bar's value
                // directly.
                photoScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                photoScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                photoScroll.setOpaque(false);
                photoScroll.setBorder(BorderFactory.createEmptyBorder());
                // A click on the empty area around the picture closes the viewer.
                photoScroll.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        LoadImagePanel.this.setVisible(false);
                    }
                });

                // With Ctrl held, wheel up (negative rotation) zooms in and wheel down zooms out.
                // Without Ctrl, the bar moves by units times 20 pixels, e.g. 3 units scroll 60
                // pixels, and the scrollbar keeps the value within its range.
                photoScroll.addMouseWheelListener(new MouseWheelListener() {
                    public void mouseWheelMoved(MouseWheelEvent e) {
                        if (e.isControlDown()) {
                            if (e.getWheelRotation() < 0) {
                                zoomIn();
                            } else {
                                zoomOut();
                            }
                        } else {
                            photoScroll.getVerticalScrollBar().setValue(photoScroll.getVerticalScrollBar().getValue()
                                    + e.getUnitsToScroll() * photoScroll.getVerticalScrollBar().getUnitIncrement());
                        }
                    }
                });

                {
                    // GridBagLayout with a single child keeps the image panel centred when it is
                    // smaller than the viewport.
                    mViewPort = new JPanel();
                    mViewPort.setOpaque(false);
                    mViewPort.setLayout(new GridBagLayout());
                    mViewPort.setAutoscrolls(true);
                    // ma is an instance field declared further down; field initialisers run before
                    // the constructor body, so it is already set here.
                    mViewPort.addMouseListener(ma);
                    mViewPort.addMouseMotionListener(ma);
                    photoScroll.setViewportView(mViewPort);
                }
                photoScroll.getViewport().setOpaque(false);
                this.add(photoScroll, BorderLayout.CENTER);
            }

            // Size follows the main frame at build time and again on every resize.
            JFrame mainFrame = UCChatClient.getInstance();
            this.setPreferredSize(mainFrame.getSize());
            this.setMaximumSize(mainFrame.getSize());
            this.revalidate();
            this.repaint();
            // During construction the panel has no parent yet, so this branch only takes effect if
            // initGUI runs after the panel is added.
            if (this.getParent() != null) {
                this.getParent().revalidate();
                this.getParent().repaint();
            }

            // mainRatio already holds 1.0 from its initialiser, so the zoom-out and minimum
            // buttons start disabled.
            checkBtn();
            // On resize, the size is re-synced with the frame and the image is re-rendered to fit
            // the new display area.
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    JFrame mainFrame = UCChatClient.getInstance();
                    setPreferredSize(mainFrame.getSize());
                    setMaximumSize(mainFrame.getSize());
                    setMaximumSize(mainFrame.getSize());
                    setMinimumSize(mainFrame.getSize());
                    showImagePanel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other zoom methods, this returns early when its label is disabled. That is what
     * stops Ctrl-wheel and clicks on a greyed-out button from zooming past the bounds.
     */
    private void zoomMax() {
        if (!lblMax.isEnabled()) {
            return;
        }
        Log.d(LoadImagePanel.class.getSimpleName(), "zoomMax");
        mainRatio = MAX_RATIO;
        showImagePanel();
        checkBtn();
    }

    private void zoomIn() {
        if (!lblUp.isEnabled()) {
            return;
        }
        Log.d(LoadImagePanel.class.getSimpleName(), "zoomIn");
        mainRatio = Math.min(MAX_RATIO, mainRatio + gap);
        showImagePanel();
        checkBtn();
    }

    private void zoomOut() {
        if (!lblDown.isEnabled()) {
            return;
        }
        Log.d(LoadImagePanel.class.getSimpleName(), "zoomOut");
        mainRatio = Math.max(MIN_RATIO, mainRatio - gap);
        showImagePanel();
        checkBtn();
    }

    private void zoomMin() {
        if (!lblMin.isEnabled()) {
            return;
        }
        Log.d(LoadImagePanel.class.getSimpleName(), "zoomMin");
        mainRatio = MIN_RATIO;
        showImagePanel();
        checkBtn();
    }

    /**
     * Enables the buttons from mainRatio. At 3.0, Max and Up are disabled; at 1.0, Down and Min
     * are disabled; at 1.12, all four are enabled.
     */
    private void checkBtn() {
        if (mainRatio >= MAX_RATIO) {
            lblMax.setEnabled(false);
            lblUp.setEnabled(false);
        } else {
            lblMax.setEnabled(true);
            lblUp.setEnabled(true);
        }

        if (mainRatio <= MIN_RATIO) {
            lblDown.setEnabled(false);
            lblMin.setEnabled(false);
        } else {
            lblDown.setEnabled(true);
            lblMin.setEnabled(true);
        }
    }

    /**
     * Hands the cached file's URI to the desktop's default handler, then hides the viewer whether
     * or not the call succeeded.
     */
    private void openOther() {
        try {
            Desktop.getDesktop().browse(this.cacheFile.toURI());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setVisible(false);
    }
    
    /**
     * Reads the cached file through FileUtil.readFileHandleExif and puts it on the system
     * clipboard wrapped as a CopyImages transferable. The null owner means no lost-ownership
     * notice is received.
     */
    private void copyToClipboard() {
    	BufferedImage bi = FileUtil.readFileHandleExif(this.cacheFile);
    	CopyImages im = new CopyImages(bi);
    	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(im, null);
		showToastPanel(I18NUtil.getString("media_save_to_clipboard_success"), 1500);
    }

    /**
     * FileChooser is JavaFX, so the dialog runs on the FX thread via Platform.runLater, and the
     * copy and toast go back to the Swing event thread.
     */
    private void download() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                FileChooser fc = new FileChooser();
                fc.setInitialFileName(imageName);
                String exten = null;
                // The filter comes from the last dot-separated part of the name. For example,
                // "photo.final.JPG" gives the filter "JPG" with pattern "*.jpg"; a name without a
                // dot gets no filter.
                if (imageName.contains(".")) {
                    String[] parts = imageName.split("\\.");
                    exten = parts[parts.length - 1];
                }
                fc.getExtensionFilters().clear();
                if (StringUtils.isNotBlank(exten)) {
                    fc.getExtensionFilters().addAll(new ExtensionFilter(exten.toUpperCase(), "*." + exten.toLowerCase()));
                }
                // A null owner gives an unowned dialog; cancelling it returns null, and then
                // nothing happens.
                File selectedFile = fc.showSaveDialog(null);
                if (selectedFile != null) {
                    SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								// Overwrites an existing target. On failure the stack trace is
								// printed and the method returns before the toast and before the
								// directory is saved.
								Files.copy(cacheFile.toPath(), selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
							} catch (IOException e) {
								e.printStackTrace();
								return;
							}
							showToastPanel(I18NUtil.getString("media_save_to_local_success"), 1500);
			                // Stores the target's directory in preferences; this method does not
			                // read it back to set the chooser's initial directory.
			                PreferencesUtil.setChatLastSaveDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());
						}
					});
                }
            }
        });
    }

    /**
     * currentMsg is replaced before validation, so a message with a blank URL becomes current but
     * returns silently, leaving the picture and the neighbour links unchanged.
     */
    public void dispImage(Message msg) {
        this.currentMsg = msg;
        String fileName = msg.getFileNameForDisp();
        String fileDownloadURL = msg.getFileDownloadURL();
        long targetFleSize = msg.getFileSize();
        if (TextUtils.isBlank(fileDownloadURL)) {
            return;
        }

        // downloadImage rebuilds the URL from the "/ucrm" part onward, so this check guarantees
        // that substring exists before the download starts.
        int index = fileDownloadURL.indexOf("/ucrm");
        if (index == -1) {
            ToastUtil.show(UCChatClient.context, I18NUtil.getString("media_filepath_is_corrupted"), 10);
            return;
        }

        downloadImage(msg.getContent(), fileName, fileDownloadURL, targetFleSize);
        // Neighbours are queried by chat room, server time and message id, and the arrow buttons
        // are enabled only when a neighbour exists.
        prevMsg = UCDBMessage.findPrevToPlayImageMsg(UCChatClient.context, currentMsg.getChatRoomJid(), currentMsg.getServerTime(), currentMsg.getId());
        if (prevMsg != null) {
            lblLeft.setEnabled(true);
        } else {
            lblLeft.setEnabled(false);
        }
        nextMsg = UCDBMessage.findNextToPlayImageMsg(UCChatClient.context, currentMsg.getChatRoomJid(), currentMsg.getServerTime(), currentMsg.getId());
        if (nextMsg != null) {
            lblRight.setEnabled(true);
        } else {
            lblRight.setEnabled(false);
        }
    }

    /**
     * Displays nextMsg if one was found, which in turn recomputes both neighbours around it.
     */
    public void findNext() {
        if (nextMsg != null) {
            dispImage(nextMsg);
        }
    }

    public void findPrev() {
        if (prevMsg != null) {
            dispImage(prevMsg);
        }
    }

    /**
     * Public entry that can be called without dispImage. A URL lacking "/ucrm" makes substring
     * throw, and the catch below only logs it. A cache file counts as a hit only when its length
     * equals targetFleSize: 20480 bytes against 20480 renders at once, while a missing or partial
     * file is downloaded again.
     */
    public void downloadImage(String thumbnailBase64, String imageName, String downloadURL, long targetFleSize) {
        try {
            this.thumbnailBase64 = thumbnailBase64;
            this.imageName = imageName;
            this.cacheFile = FileUtil.getDownloadCacheFile(downloadURL);
            if (cacheFile.exists() && cacheFile.length() == targetFleSize) {
                showImagePanel();
            } else {
                // rebuild the URL against the configured HTTPS host, keeping the path from "/ucrm" on
                String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
                        + downloadURL.substring(downloadURL.indexOf("/ucrm"));
                // On a miss nothing is rendered here; MyDownloadFileTaskCallback re-renders once
                // the download completes.
                DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 0L, new MyDownloadFileTaskCallback());
                this.mDownloadTask = task;
                task.start();
            }
        } catch (Exception e) {
            Log.e(LoadImagePanel.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Cancels only a task still running, so it does nothing when there was a cache hit or the task
     * has finished.
     */
    public void cancelDownloadIfNotCompleted() {
        if (this.mDownloadTask != null && mDownloadTask.isAlive()) {
            mDownloadTask.cancel();
        }
    }

    /**
     * Shows a localized message over the picture; showImagePanel hides it on its next run.
     */
    public void showToastPanel(String message, int duration) {
        loadImageMsgPanel.showMessage(message, duration);
    }

    /**
     * Never reset by dispImage, so the next image opens at the current zoom.
     */
    double mainRatio = MIN_RATIO;

    /**
     * Drag-to-pan for the image area; a plain click on it closes the viewer.
     */
    MouseAdapter ma = new MouseAdapter() {
        private Point origin;

        public void mouseClicked(MouseEvent evt) {
            LoadImagePanel.this.setVisible(false);
        }

        public void mousePressed(MouseEvent e) {
            // Remembers the press point in mViewPort coordinates, which the drag handler measures
            // against.
            origin = new Point(e.getPoint());
        }

        public void mouseReleased(MouseEvent e) {
        }

        // Dragging the pointer left by 10 gives deltaX 10 and shifts the visible rectangle 10
        // pixels right. Because the panel moves under the pointer after each scroll, later events
        // measured against the fixed origin track the pointer's remaining movement.
        public void mouseDragged(MouseEvent e) {
            if (origin != null) {
                JViewport viewPort = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, mViewPort);
                if (viewPort != null) {
                    int deltaX = origin.x - e.getX();
                    int deltaY = origin.y - e.getY();
                    Rectangle view = viewPort.getViewRect();
                    view.x += deltaX;
                    view.y += deltaY;
                    // scrollRectToVisible keeps the requested rectangle within the view, so
                    // panning stops at the image edges.
                    mViewPort.scrollRectToVisible(view);
                }
            }
        }
    };

    /**
     * The display area is the frame minus 80 pixels of width and 160 of height; a 1280×800 frame
     * gives 1200×640. Each call discards the previous child and adds a new ImageDispPanel built
     * from mainRatio, that area and the chosen image.
     */
    private synchronized void showImagePanel() {
        try {
            JFrame mainFrame = UCChatClient.getInstance();

            int emptyWidth = 40;
            int leftRightWidth = emptyWidth * 2;
            final Dimension dimToDisplay = new Dimension(mainFrame.getWidth() - leftRightWidth, mainFrame.getHeight() - 120 - emptyWidth);

            try {
            	BufferedImage bi = null;
            	// The file is read only when it exists and is non-empty; a missing, empty or
            	// unreadable file falls back to the base64 content.
            	if (this.cacheFile.exists() && this.cacheFile.length() != 0) {
            		bi = FileUtil.readFileHandleExif(this.cacheFile);
            	}
            	if (bi == null) {
            		bi = GraphicUtil.convertBase64StringToImage(this.thumbnailBase64);
            	}
            	mViewPort.removeAll();
				mViewPort.add(new ImageDispPanel(mainRatio, dimToDisplay, bi));
            } catch (Exception e) {
                Log.e(LoadImagePanel.class.getSimpleName(), e.getLocalizedMessage(), e);
                BufferedImage bi = GraphicUtil.convertBase64StringToImage(thumbnailBase64);
                mViewPort.removeAll();
        		mViewPort.add(new ImageDispPanel(mainRatio, dimToDisplay, bi));
            }
            
        } catch (Exception e) {
            Log.e(LoadImagePanel.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        // Visibility and layout changes are posted to the event thread, to run after the rebuild.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Any toast still showing is dismissed by a re-render, and the toolbar first
                // becomes visible here.
                loadImageMsgPanel.setVisible(false);
                functionPanel.setVisible(true);
                LoadImagePanel.this.revalidate();
                LoadImagePanel.this.repaint();
            }
        });
    }

    /**
     * Only completion, cancellation, failure and not-found do anything. Completion re-renders on
     * the Swing event thread; the other three call showToastPanel directly from the callback.
     */
    class MyDownloadFileTaskCallback implements DownloadFileTaskCallBack {

        public MyDownloadFileTaskCallback() {
        }

        @Override
        public void onFileLengthGot(int size) {

        }

        @Override
        public void onProgressUpdated(int progress) {

        }

        @Override
        public void onDownloadFileStarted() {

        }

        @Override
        public void onDownloadFileCompleted() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showImagePanel();
                }
            });
        }

        @Override
        public void onDownloadFileCancelled() {
            Log.i(LoadImagePanel.class.getSimpleName(), "onDownloadFileCancelled");
            // Only a cancelled download shows this message; completed downloads show no toast.
            showToastPanel(I18NUtil.getString("media_file_download_aborted"), 1500);
        }

        @Override
        public void onDownloadFileFailed() {
            Log.i(LoadImagePanel.class.getSimpleName(), "onDownloadFileCancelled");
            showToastPanel(I18NUtil.getString("media_download_failed"), 1500);
        }

        @Override
        public void onDownloadFileNotFound() {
            Log.i(LoadImagePanel.class.getSimpleName(), "onDownloadFileCancelled");
            showToastPanel(I18NUtil.getString("media_file_download_not_found"), 1500);
        }
    }
}
