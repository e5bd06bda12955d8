/*
 * Runs a modal dialog that lets the user pick a profile picture from a live webcam snapshot or
 * from an image file, then crop a rectangle out of it. Showing the dialog calls resetUI, which
 * tries to start the default webcam preview or falls back to the photo card. Taking a snapshot or
 * browsing passes the image to changeSourceImage, which scales it to the 320x240 photo panel and
 * reveals a movable, resizable clip area with four corner handles. Done copies the area's pixels
 * into mClippedImage and hides the dialog, which also closes the webcam. The caller reads the
 * result through getClippedPhoto once the blocking setVisible(true) returns.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.WebcamPicker;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class ChangePhotoDialog extends GenericDialog implements WebcamListener, Thread.UncaughtExceptionHandler {
    
    /**
     * Smallest width and height, in panel pixels, that the four resize handlers let the clip area
     * shrink to.
     */
    public static final int MIN_CLIP_SIZE = 96;
    
    /**
     * Card names for jPanel1Layout; initGUI registers the cards with the same literal strings, so
     * a rename must change both places.
     */
    public static final String CARD_PHOTO = "photo";
    public static final String CARD_WEBCAM = "webcam";
    
    /**
     * Card names for panelHintLayout, likewise matched by literal strings in initGUI.
     */
    public static final String CARD_HINT_PHOTO = "hint_photo";
    public static final String CARD_HINT_WEBCAM = "hint_webcam";
    
    private JPanel panelContent;
    private JLabel lblTitle;
    private JLabel lblHint1;
    private JLabel lblHintPhoto;
    private JPanel panelFunction;
    private JButton btnAgain;
    private WebcamPicker webcamPicker;
    private JLabel lblChangeWebcam;
    private JPanel panelHintWebcam;
    private JPanel panelHint;
    /**
     * Switches the hint area between the drag hint (photo mode) and the webcam picker (webcam
     * mode).
     */
    CardLayout panelHintLayout = new CardLayout();
    private JPanel panelWebcam;
    private JPanel jPanel1;
    /**
     * Switches the bordered preview area between panelPhoto (cropping) and panelWebcam (live
     * preview).
     */
    CardLayout jPanel1Layout = new CardLayout();
    private JButton btnConfirm;
    private JButton btnBrowse;
    private JButton btnTakePhoto;
    /**
     * Fixed 320x240 panel with a null layout, so the clip area and handles are placed only by
     * explicit bounds.
     */
    private PhotoPanel panelPhoto;
    private ClippedArea areaClip;
    /**
     * 8x8 handles kept centred on the clip area's corners by changeResizerLocation.
     */
    private JLabel resizerSouthEast;
    private JLabel resizerSouthWest;
    private JLabel resizerNorthEast;
    private JLabel resizerNorthWest;
    
    /**
     * Image scaled to panelPhoto's size; the crop code treats panel coordinates as pixel
     * coordinates of this image. Null until a photo is taken or chosen, and both paint methods
     * skip drawing while it is null.
     */
    BufferedImage mSourceImage;
    /**
     * Crop result; cleared on every show by resetUI and set only by produceClippedImage.
     */
    BufferedImage mClippedImage;
    
    /**
     * Device currently open for preview, or null when none is running; launchWebcam and stopWebcam
     * both key off this.
     */
    Webcam webcam;
    WebcamPanel webcamPanel;
    
    /**
     * Snapshots taken at mouse press: the area's location and size plus the pointer in screen
     * coordinates. Drags work from the screen-space offset since the press, which stays correct
     * even while the dragged component itself moves under the pointer.
     */
    Point clippedAreaLoc;
    Dimension clippedAreaSize;
    Point pressLoc;

    /**
     * Stand-alone launcher that opens the dialog over a bare frame.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame();
                ChangePhotoDialog inst = new ChangePhotoDialog(frame);
                inst.setVisible(true);
                // Reached only after the modal dialog is hidden, because setVisible(true) blocks
                // until then.
                System.exit(0);
            }
        });
    }

    public ChangePhotoDialog(JFrame frame) {
        super(frame);
        initGUI();
        
        // The clip area and handles stay hidden until an image has been loaded.
        setClippedHelperVisible(false);
    }
    
    /**
     * Builds the whole component tree; any exception is printed and the dialog is left with
     * whatever was built before it.
     */
    private void initGUI() {
        try {
            setTitle(String.format(I18NUtil.getString("setting_label_photo_config_title"), I18NUtil.getAppName()));
            setResizable(false);
            setSize(640, 480);
            setIconImages(UIConstants.APP_ICONS);
            // Modal, so the caller's setVisible(true) blocks until the dialog hides and the result
            // can be read straight afterwards.
            setModal(true);
            
            {
                panelContent = new JPanel();
                GridBagLayout panelContentLayout = new GridBagLayout();
                getContentPane().add(panelContent, BorderLayout.CENTER);
                panelContent.setLayout(panelContentLayout);
                panelContent.setBackground(Color.WHITE);
                
                {
                    lblTitle = new JLabel();
                    // The title spans both grid columns; the hints sit in column 0 and the preview
                    // and buttons in column 1.
                    panelContent.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 20, 20), 0, 0));
                    lblTitle.setText(I18NUtil.getString("setting_label_edit_personal_photo"));
                    lblTitle.setFont(UIConstants.FONT_20_BOLD);
                }
                {
                    lblHint1 = new JLabel();
                    // The only weightx of 1.0, so this hint column takes any extra horizontal
                    // space.
                    panelContent.add(lblHint1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(20, 20, 0, 0), 0, 0));
                    lblHint1.setText("<html><body>" + I18NUtil.getString("setting_label_photo_or_camera") + "</body></html>");
                    lblHint1.setFont(UIConstants.FONT_14_PLAIN);
                    lblHint1.setVerticalAlignment(SwingConstants.TOP);
                }
                {
                    panelHint = new JPanel();
                    panelHint.setLayout(panelHintLayout);
                    panelContent.add(panelHint, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 0), 0, 0));
                    panelHint.setOpaque(false);
                    
                    {
                        lblHintPhoto = new JLabel();
                        // Registered under the same key as CARD_HINT_PHOTO.
                        panelHint.add(lblHintPhoto, "hint_photo");
                        lblHintPhoto.setText("<html><body>" + I18NUtil.getString("setting_label_area_drag") + "</body></html>");
                        lblHintPhoto.setFont(UIConstants.FONT_14_PLAIN);
                        lblHintPhoto.setVerticalAlignment(SwingConstants.TOP);
                    }
                    {
                        panelHintWebcam = new JPanel();
                        BorderLayout panelHintWebcamLayout = new BorderLayout();
                        panelHintWebcamLayout.setVgap(5);
                        panelHintWebcam.setLayout(panelHintWebcamLayout);
                        panelHint.add(panelHintWebcam, "hint_webcam");
                        panelHintWebcam.setOpaque(false);
                        {
                            lblChangeWebcam = new JLabel();
                            panelHintWebcam.add(lblChangeWebcam, BorderLayout.NORTH);
                            lblChangeWebcam.setText("<html><body>" + I18NUtil.getString("setting_label_select_other_camera") + "</body></html>");
                            lblChangeWebcam.setFont(UIConstants.FONT_14_PLAIN);
                        }
                        {
                            // Any Throwable from building the picker is only printed; webcamPicker
                            // then stays null, and the exception this causes in toWebcamMode lands
                            // in its catch, which falls back to photo mode.
                            try{
                                webcamPicker = new WebcamPicker();
                                panelHintWebcam.add(webcamPicker, BorderLayout.CENTER);
                                webcamPicker.addItemListener(new ItemListener() {
                                    @Override
                                    public void itemStateChanged(final ItemEvent e) {
                                        // Item events arrive for both deselection and selection;
                                        // only the newly selected Webcam is started. A repeat
                                        // selection of the device already running is ignored by
                                        // the identity check in launchWebcam.
                                        if (e.getStateChange() == ItemEvent.SELECTED) {
                                            Webcam webcam = (Webcam) e.getItem();
                                            launchWebcam(webcam);
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                {
                    jPanel1 = new JPanel();
                    jPanel1.setLayout(jPanel1Layout);
                    // Spans rows 1 and 2 with fill NONE, so the preview keeps its 320x240
                    // preferred size.
                    panelContent.add(jPanel1, new GridBagConstraints(1, 1, 1, 2, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(20, 20, 0, 30), 0, 0));
                    jPanel1.setBorder(new LineBorder(Color.DARK_GRAY, 1, false));
                    jPanel1.setOpaque(false);
                    {
                        panelPhoto = new PhotoPanel();
                        jPanel1.add(panelPhoto, "photo");
                        panelPhoto.setBackground(Color.BLACK);
                        panelPhoto.setPreferredSize(new Dimension(320, 240));
                        panelPhoto.setMaximumSize(new Dimension(320, 240));
                        panelPhoto.setMinimumSize(new Dimension(320, 240));
                        // Null layout: every child below is positioned by setBounds or
                        // setLocation.
                        panelPhoto.setLayout(null);
                        
                        {
                            resizerNorthWest = new JLabel();
                            panelPhoto.add(resizerNorthWest);
                            resizerNorthWest.setBackground(Color.LIGHT_GRAY);
                            resizerNorthWest.setOpaque(true);
                            resizerNorthWest.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                            // Placeholder position; changeResizerLocation moves the handle onto
                            // its corner whenever areaClip moves or resizes.
                            resizerNorthWest.setBounds(150, 150, 8, 8);
                            // All four handles share one press handler and one drag handler; the
                            // drag handler uses the event's source component to pick the corner
                            // logic.
                            resizerNorthWest.addMouseMotionListener(new MouseMotionAdapter() {
                                @Override
                                public void mouseDragged(MouseEvent evt) {
                                    clippedResizerMouseDragged(evt);
                                }
                            });
                            resizerNorthWest.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent evt) {
                                    clippedResizerMousePressed(evt);
                                }
                            });
                        }
                        {
                            resizerNorthEast = new JLabel();
                            panelPhoto.add(resizerNorthEast);
                            resizerNorthEast.setBackground(Color.LIGHT_GRAY);
                            resizerNorthEast.setOpaque(true);
                            resizerNorthEast.setBounds(180, 150, 8, 8);
                            resizerNorthEast.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                            resizerNorthEast.addMouseMotionListener(new MouseMotionAdapter() {
                                @Override
                                public void mouseDragged(MouseEvent evt) {
                                    clippedResizerMouseDragged(evt);
                                }
                            });
                            resizerNorthEast.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent evt) {
                                    clippedResizerMousePressed(evt);
                                }
                            });
                        }
                        {
                            resizerSouthWest = new JLabel();
                            panelPhoto.add(resizerSouthWest);
                            resizerSouthWest.setBackground(Color.LIGHT_GRAY);
                            resizerSouthWest.setOpaque(true);
                            resizerSouthWest.setBounds(150, 180, 8, 8);
                            resizerSouthWest.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                            resizerSouthWest.addMouseMotionListener(new MouseMotionAdapter() {
                                @Override
                                public void mouseDragged(MouseEvent evt) {
                                    clippedResizerMouseDragged(evt);
                                }
                            });
                            resizerSouthWest.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent evt) {
                                    clippedResizerMousePressed(evt);
                                }
                            });
                        }
                        {
                            resizerSouthEast = new JLabel();
                            panelPhoto.add(resizerSouthEast);
                            resizerSouthEast.setBackground(Color.LIGHT_GRAY);
                            resizerSouthEast.setOpaque(true);
                            resizerSouthEast.setBounds(180, 180, 8, 8);
                            resizerSouthEast.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                            resizerSouthEast.addMouseMotionListener(new MouseMotionAdapter() {
                                @Override
                                public void mouseDragged(MouseEvent evt) {
                                    clippedResizerMouseDragged(evt);
                                }
                            });
                            resizerSouthEast.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent evt) {
                                    clippedResizerMousePressed(evt);
                                }
                            });
                        }
                        {
                            // Added after the handles, so in Swing's z-order the handles paint on
                            // top of the clip area and stay grabbable where they overlap it.
                            areaClip = new ClippedArea();
                            panelPhoto.add(areaClip);
                            // Initial bounds only; resetUI sets 192x192 before each showing.
                            areaClip.setBounds(20, 20, 128, 128);
                            areaClip.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                            areaClip.addMouseMotionListener(new MouseMotionAdapter() {
                                @Override
                                public void mouseDragged(MouseEvent evt) {
                                    clippedAreaMouseDragged(evt);
                                }
                            });
                            areaClip.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent evt) {
                                    clippedAreaMousePressed(evt);
                                }
                                @Override
                                public void mouseClicked(MouseEvent evt) {
                                    clippedAreaMouseClickeded(evt);
                                }
                            });
                            // Keeps the handles on the corners after every move or resize,
                            // whichever code path changed the bounds.
                            areaClip.addComponentListener(new ComponentAdapter() {
                                @Override
                                public void componentResized(ComponentEvent e) {
                                    changeResizerLocation();
                                }
                                @Override
                                public void componentMoved(ComponentEvent e) {
                                    changeResizerLocation();
                                }
                            });
                        }
                    }
                    {
                        // Holds either the live WebcamPanel or a notice label in its centre.
                        panelWebcam = new JPanel();
                        BorderLayout panelWebcamLayout = new BorderLayout();
                        panelWebcam.setLayout(panelWebcamLayout);
                        jPanel1.add(panelWebcam, "webcam");
                    }
                }
                {
                    // Button row under the preview, left-aligned in column 1.
                    panelFunction = new JPanel();
                    FlowLayout panelFunctionLayout = new FlowLayout();
                    panelFunctionLayout.setHgap(10);
                    panelFunctionLayout.setAlignment(FlowLayout.LEFT);
                    panelFunction.setLayout(panelFunctionLayout);
                    panelContent.add(panelFunction, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
                    panelFunction.setOpaque(false);
                    
                    {
                        btnBrowse = new JButton();
                        panelFunction.add(btnBrowse);
                        btnBrowse.setText(I18NUtil.getString("setting_label_photo_browse"));
                        btnBrowse.setMargin(new Insets(2, 12, 2, 12));
                        btnBrowse.setFocusPainted(false);
                        btnBrowse.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnBrowseActionPerformed(evt);
                            }
                        });
                    }
                    {
                        btnTakePhoto = new JButton();
                        panelFunction.add(btnTakePhoto);
                        btnTakePhoto.setText(I18NUtil.getString("setting_btn_photo_take"));
                        btnTakePhoto.setIcon(new ImageIcon(getClass().getClassLoader().getResource("images/camera16.png")));
                        btnTakePhoto.setMargin(new Insets(2, 12, 2, 12));
                        btnTakePhoto.setFocusPainted(false);
                        btnTakePhoto.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnTakePhotoActionPerformed(evt);
                            }
                        });
                    }
                    {
                        btnAgain = new JButton();
                        panelFunction.add(btnAgain);
                        btnAgain.setText(I18NUtil.getString("setting_btn_photo_reset"));
                        btnAgain.setMargin(new Insets(2, 12, 2, 12));
                        btnAgain.setFocusPainted(false);
                        // Reset and Done stay hidden until an image exists; changeSourceImage
                        // swaps them with Browse and Take Photo, and resetUI swaps them back.
                        btnAgain.setVisible(false);
                        btnAgain.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnAgainActionPerformed(evt);
                            }
                        });
                    }
                    {
                        btnConfirm = new JButton();
                        panelFunction.add(btnConfirm);
                        btnConfirm.setText(I18NUtil.getString("common_btn_done"));
                        btnConfirm.setMargin(new Insets(2, 12, 2, 12));
                        btnConfirm.setFocusPainted(false);
                        btnConfirm.setVisible(false);
                        btnConfirm.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnConfirmActionPerformed(evt);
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
     * Replaces anything in panelWebcam, an earlier preview or label, with the no-camera notice.
     */
    private void noWebcam() {
        panelWebcam.removeAll();
        
        JLabel label = new JLabel(I18NUtil.getString("setting_notice_no_camera"));
        panelWebcam.add(label, BorderLayout.CENTER);
    }
    
    /**
     * No-op when nothing is running, so it is safe to call on every hide. The preview panel is
     * stopped first, then the listener is detached and the device closed; both fields are nulled
     * so launchWebcam's identity check and later calls see no running device.
     */
    private void stopWebcam() {
        if (webcam != null) {
            webcamPanel.stop();
            panelWebcam.removeAll();

            webcam.removeWebcamListener(this);
            webcam.close();

            webcam = null;
            webcamPanel = null;
        }
    }

    /**
     * Returns at once when asked for the device that is already running, so a repeated selection
     * does not reopen it; any other device replaces the current one.
     */
    private void launchWebcam(Webcam newWebcam) {
        if (webcam == newWebcam) {
            return;
        }
        
        stopWebcam();
        
        Log.d(ChangePhotoDialog.class.getSimpleName(), "selected " + newWebcam.getName());

        webcam = newWebcam;
        // QVGA is 320x240, the same size as the preview area.
        webcam.setViewSize(WebcamResolution.QVGA.getSize());
        webcam.addWebcamListener(this);
        
        try {
            // The panel is created without starting, so opening the device does not happen on the
            // calling thread.
            webcamPanel = new WebcamPanel(webcam, false);
            panelWebcam.add(webcamPanel, BorderLayout.CENTER);

            panelWebcam.revalidate();
            panelWebcam.repaint();

            // webcamPanel.start() runs on a separate daemon thread, keeping the Swing event thread
            // responsive while the device opens and letting the JVM exit without waiting for it.
            // Exceptions thrown there reach uncaughtException.
            Thread t = new Thread() {
                @Override
                public void run() {
                    webcamPanel.start();
                }
            };
            t.setName("UC-webcam_starter");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(this);
            t.start();

        } catch (Exception e) {
            JLabel label = new JLabel(I18NUtil.getString("setting_notice_camera_locked"));
            panelWebcam.add(label, BorderLayout.CENTER);
        }
    }
    
    /**
     * Grabs the current frame from the running device; the button is enabled only when
     * toWebcamMode found a default webcam.
     */
    private void btnTakePhotoActionPerformed(ActionEvent evt) {
        BufferedImage originalBI = webcam.getImage();
        changeSourceImage(originalBI);
    }
    
    /**
     * The JavaFX FileChooser is shown on the JavaFX application thread, and the chosen file is
     * handed back to the Swing event thread with invokeLater because changeSourceImage touches
     * Swing components. Cancelling yields null and changes nothing.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                FileChooser fc = new FileChooser();
                UCUploadFileChooser.setInitialOpenDir(fc);
                fc.getExtensionFilters().clear();
                fc.getExtensionFilters().addAll(UCUploadFileChooser.getExtensionFilter(I18NUtil.getString("chat_msg_type_image"), UCUploadFileChooser.IMAGE_TYPES, null, null));

                // Null owner, so the chooser is not attached to this dialog's window.
                final File selectedFile = fc.showOpenDialog(null);
                if (selectedFile != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // After the image is loaded, the file's folder is stored as the last
                            // open directory for the next browse.
                            BufferedImage originalBI = FileUtil.readFileHandleExif(selectedFile);
                            changeSourceImage(originalBI);
                            PreferencesUtil.setChatLastOpenDir(UCChatClient.context,selectedFile.getParentFile().getAbsolutePath());
                        }
                    });
                }
            }
        });
    }
    
    private void changeSourceImage(BufferedImage originalBI) {
        // Scaled to panelPhoto's current size so that clip area coordinates index this image's
        // pixels directly.
        mSourceImage = GraphicUtil.createScaledCenterImage(originalBI, panelPhoto.getWidth(), panelPhoto.getHeight());
        panelPhoto.repaint();
        
        btnTakePhoto.setVisible(false);
        btnBrowse.setVisible(false);
        btnAgain.setVisible(true);
        btnConfirm.setVisible(true);
        
        // The webcam is not closed here; it keeps running behind the hidden card until stopWebcam
        // runs on hide or on another launch.
        toPhotoMode();
        
        // Showing the helpers also re-centres the clip area over the new image.
        setClippedHelperVisible(true);
    }
    
    private void clippedAreaMousePressed(MouseEvent evt) {
        // Start point for moveClippedArea.
        clippedAreaLoc = areaClip.getLocation();
        pressLoc = evt.getLocationOnScreen();
    }
    
    private void clippedAreaMouseClickeded(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            // Makes the area square using the larger side, e.g. 150x100 becomes 150x150, capped at
            // the panel's smaller side and moved back inside the panel if needed.
            int value = Math.max(areaClip.getWidth(), areaClip.getHeight());
            value = Math.min(value, Math.min(panelPhoto.getWidth(), panelPhoto.getHeight()));
            // The clamp can only move the area left or up to fit. With a 320-wide panel, an area
            // at x=250 squared to 150 gets x = min(250, 320-150) = 170.
            int x = Math.min(areaClip.getX(), panelPhoto.getWidth() - value);
            int y = Math.min(areaClip.getY(), panelPhoto.getHeight() - value);
            areaClip.setBounds(x, y, value, value);
        }
    }
    
    private void clippedAreaMouseDragged(MouseEvent evt) {
        // Only drags that start on the clip area itself move it.
        if (evt.getComponent() == areaClip) {
            moveClippedArea(evt);
        }
    }
    
    /**
     * Also records the size, because the resize handlers compute new bounds from the size at press
     * time.
     */
    private void clippedResizerMousePressed(MouseEvent evt) {
        clippedAreaLoc = areaClip.getLocation();
        clippedAreaSize = areaClip.getSize();
        pressLoc = evt.getLocationOnScreen();
    }
    
    private void clippedResizerMouseDragged(MouseEvent evt) {
        if (evt.getComponent() == resizerNorthWest) {
            resizeNorthWest(evt);
        } else if (evt.getComponent() == resizerNorthEast) {
            resizeNorthEast(evt);
        } else if (evt.getComponent() == resizerSouthWest) {
            resizeSouthWest(evt);
        } else if (evt.getComponent() == resizerSouthEast) {
            resizeSouthEast(evt);
        }
    }
    
    /**
     * New location is the pressed location plus the pointer's screen offset, then clamped so the
     * whole area stays inside its parent. Example: a 128-wide area pressed at x=150 and dragged
     * 100 right gives 250; 250+128 exceeds 320, so x becomes 320-128=192.
     */
    private void moveClippedArea(MouseEvent evt) {
        Point dragLoc = evt.getLocationOnScreen();
        int diffX = dragLoc.x - pressLoc.x;
        int diffY = dragLoc.y - pressLoc.y;

        Point newLoc = new Point(clippedAreaLoc.x + diffX, clippedAreaLoc.y + diffY);
        if (newLoc.x < 0) {
            newLoc.x = 0;
        } else if (newLoc.x + areaClip.getWidth() > areaClip.getParent().getWidth()) {
            newLoc.x = areaClip.getParent().getWidth()  - areaClip.getWidth();
        }
        if (newLoc.y < 0) {
            newLoc.y = 0;
        } else if (newLoc.y + areaClip.getHeight() > areaClip.getParent().getHeight()) {
            newLoc.y = areaClip.getParent().getHeight()  - areaClip.getHeight();
        }
        
        areaClip.setLocation(newLoc);
    }
    
    /**
     * The bottom-right corner stays fixed: the offset moves the left and top edges and the size
     * changes by the opposite amount. The minimum-size limit is checked first, the panel edge only
     * otherwise. Example: width 128 at x=20 dragged 50 right would leave 78 < 96, so diffX becomes
     * 32, giving x=52, width 96; dragged 40 left, x would be -20, so diffX becomes -20, giving
     * x=0, width 148.
     */
    private void resizeNorthWest(MouseEvent evt) {
        Point dragLoc = evt.getLocationOnScreen();
        int diffX = dragLoc.x - pressLoc.x;
        int diffY = dragLoc.y - pressLoc.y;

        if (clippedAreaSize.width - diffX < MIN_CLIP_SIZE) {
            diffX = clippedAreaSize.width - MIN_CLIP_SIZE;
        } else if (clippedAreaLoc.x + diffX < 0) {
            diffX = -clippedAreaLoc.x;
        }
        if (clippedAreaSize.height - diffY < MIN_CLIP_SIZE) {
            diffY = clippedAreaSize.height - MIN_CLIP_SIZE;
        } else if (clippedAreaLoc.y + diffY < 0) {
            diffY = -clippedAreaLoc.y;
        }
        
        // When both offsets clamp to zero the bounds are unchanged, so setBounds and the handle
        // move it triggers are skipped.
        if (diffX == 0 && diffY == 0) {
            return;
        }
        
        Rectangle newBound = new Rectangle(clippedAreaLoc.x + diffX, clippedAreaLoc.y + diffY, clippedAreaSize.width - diffX, clippedAreaSize.height - diffY);
        areaClip.setBounds(newBound);
    }
    
    /**
     * The bottom-left corner stays fixed: the right edge follows diffX, capped at the panel's
     * right side, and the top edge follows diffY as in resizeNorthWest.
     */
    private void resizeNorthEast(MouseEvent evt) {
        Point dragLoc = evt.getLocationOnScreen();
        int diffX = dragLoc.x - pressLoc.x;
        int diffY = dragLoc.y - pressLoc.y;

        if (clippedAreaSize.width + diffX < MIN_CLIP_SIZE) {
            diffX = MIN_CLIP_SIZE - clippedAreaSize.width;
        } else if (clippedAreaLoc.x + clippedAreaSize.width + diffX > panelPhoto.getWidth()) {
            diffX = panelPhoto.getWidth() - clippedAreaLoc.x - clippedAreaSize.width;
        }
        if (clippedAreaSize.height - diffY < MIN_CLIP_SIZE) {
            diffY = clippedAreaSize.height - MIN_CLIP_SIZE;
        } else if (clippedAreaLoc.y + diffY < 0) {
            diffY = -clippedAreaLoc.y;
        }
        
        if (diffX == 0 && diffY == 0) {
            return;
        }
        
        Rectangle newBound = new Rectangle(clippedAreaLoc.x, clippedAreaLoc.y + diffY, clippedAreaSize.width + diffX, clippedAreaSize.height - diffY);
        areaClip.setBounds(newBound);
    }
    
    /**
     * The top-right corner stays fixed: the left edge follows diffX as in resizeNorthWest, and the
     * bottom edge follows diffY, capped at the panel's bottom.
     */
    private void resizeSouthWest(MouseEvent evt) {
        Point dragLoc = evt.getLocationOnScreen();
        int diffX = dragLoc.x - pressLoc.x;
        int diffY = dragLoc.y - pressLoc.y;

        if (clippedAreaSize.width - diffX < MIN_CLIP_SIZE) {
            diffX = clippedAreaSize.width - MIN_CLIP_SIZE;
        } else if (clippedAreaLoc.x + diffX < 0) {
            diffX = -clippedAreaLoc.x;
        }
        if (clippedAreaSize.height + diffY < MIN_CLIP_SIZE) {
            diffY = MIN_CLIP_SIZE - clippedAreaSize.height;
        } else if (clippedAreaLoc.y + clippedAreaSize.height + diffY > panelPhoto.getHeight()) {
            diffY = panelPhoto.getHeight() - clippedAreaLoc.y - clippedAreaSize.height;
        }
        
        if (diffX == 0 && diffY == 0) {
            return;
        }
        
        Rectangle newBound = new Rectangle(clippedAreaLoc.x + diffX, clippedAreaLoc.y, clippedAreaSize.width - diffX, clippedAreaSize.height + diffY);
        areaClip.setBounds(newBound);
    }
    
    /**
     * The top-left corner stays fixed, so only the size changes; width and height each grow by the
     * clamped offset.
     */
    private void resizeSouthEast(MouseEvent evt) {
        Point dragLoc = evt.getLocationOnScreen();
        int diffX = dragLoc.x - pressLoc.x;
        int diffY = dragLoc.y - pressLoc.y;

        if (clippedAreaSize.width + diffX < MIN_CLIP_SIZE) {
            diffX = MIN_CLIP_SIZE - clippedAreaSize.width;
        } else if (clippedAreaLoc.x + clippedAreaSize.width + diffX > panelPhoto.getWidth()) {
            diffX = panelPhoto.getWidth() - clippedAreaLoc.x - clippedAreaSize.width;
        }
        if (clippedAreaSize.height + diffY < MIN_CLIP_SIZE) {
            // Example: height 128 dragged 50 up would leave 78 < 96, so diffY becomes 96-128 = -32
            // and the height becomes exactly 96.
            diffY = MIN_CLIP_SIZE - clippedAreaSize.height;
        } else if (clippedAreaLoc.y + clippedAreaSize.height + diffY > panelPhoto.getHeight()) {
            diffY = panelPhoto.getHeight() - clippedAreaLoc.y - clippedAreaSize.height;
        }
        
        if (diffX == 0 && diffY == 0) {
            return;
        }
        
        Dimension newSize = new Dimension(clippedAreaSize.width + diffX, clippedAreaSize.height + diffY);
        areaClip.setSize(newSize);
    }
    
    /**
     * The offset of 4 is half a handle's 8-pixel size, which centres each handle on its corner.
     */
    private void changeResizerLocation() {
        Point loc = areaClip.getLocation();
        Dimension size = areaClip.getSize();
        
        resizerNorthWest.setLocation(loc.x - 4, loc.y - 4);
        resizerNorthEast.setLocation(loc.x + size.width - 4, loc.y - 4);
        resizerSouthWest.setLocation(loc.x - 4, loc.y + size.height - 4);
        resizerSouthEast.setLocation(loc.x + size.width - 4, loc.y + size.height - 4);
    }
    
    /**
     * Toggles the area and all four handles together, then centres the area with its current size.
     * Example: 320x240 panel and a 192x192 area give (64, 24).
     */
    private void setClippedHelperVisible(boolean b) {
        areaClip.setVisible(b);
        resizerNorthWest.setVisible(b);
        resizerNorthEast.setVisible(b);
        resizerSouthWest.setVisible(b);
        resizerSouthEast.setVisible(b);
        
        //set clipped area to center
        int x = (panelPhoto.getWidth() - areaClip.getWidth()) / 2;
        int y = (panelPhoto.getHeight() - areaClip.getHeight()) / 2;
        areaClip.setLocation(x, y);
    }
    
    /**
     * The crop is produced before hiding, so it exists when the caller's blocking setVisible(true)
     * returns; hiding also stops the webcam.
     */
    private void btnConfirmActionPerformed(ActionEvent evt) {
        produceClippedImage();
        setVisible(false);
    }
    
    private void btnAgainActionPerformed(ActionEvent evt) {
        resetUI();
    }
    
    /**
     * Puts the dialog back in its initial state: webcam preview or fallback, no images, Browse and
     * Take Photo shown, and a hidden 192x192 area centred for the next image. Runs on every show,
     * so an earlier result is dropped when the dialog is reopened.
     */
    private void resetUI() {
        toWebcamMode();
        mClippedImage = null;
        mSourceImage = null;
        panelPhoto.repaint();
        btnBrowse.setVisible(true);
        btnTakePhoto.setVisible(true);
        
        btnAgain.setVisible(false);
        btnConfirm.setVisible(false);
        
        areaClip.setBounds(20, 20, 192, 192);
        
        setClippedHelperVisible(false);
    }
    
    /**
     * Copies the clip area's rectangle out of mSourceImage at 1:1 scale, since the destination and
     * source rectangles have equal size. Example: an area at (64,24) sized 192x192 copies source
     * pixels (64,24) to (256,216) into a new 192x192 ARGB image. Done is shown only after
     * changeSourceImage has set mSourceImage.
     */
    private void produceClippedImage() {
        Point location = areaClip.getLocation();
        Dimension size = areaClip.getSize();
        
        mClippedImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        mClippedImage.getGraphics().drawImage(mSourceImage, 0, 0, size.width, size.height, //dest size
            location.x, location.y, location.x + size.width, location.y + size.height, //src excerpt
            null);
    }
    
    /**
     * Null unless Done was pressed since the dialog was last shown, because resetUI clears it on
     * each show.
     */
    public BufferedImage getClippedPhoto() {
        return mClippedImage;
    }

    /**
     * resetUI must run before super.setVisible(true), which blocks for this modal dialog until it
     * is hidden. Hiding always goes through stopWebcam, so the device is closed however the dialog
     * is hidden through this method.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            resetUI();
        } else {
            stopWebcam();
        }
        super.setVisible(b);
    }
    
    /**
     * Switches both card areas to photo mode and revalidates them so the new cards are laid out
     * and painted.
     */
    private void toPhotoMode() {
        panelHintLayout.show(panelHint, CARD_HINT_PHOTO);
        jPanel1Layout.show(jPanel1, CARD_PHOTO);

        btnTakePhoto.setEnabled(false);

        panelHint.revalidate();
        panelHint.repaint();
        jPanel1.revalidate();
        jPanel1.repaint();
    }
    
    /**
     * A local variable shadows the webcam field; the field is set only through launchWebcam.
     * Without a default device, photo mode is shown with Take Photo disabled; otherwise the live
     * preview is shown, the picker appears only if more than one webcam is listed, its first entry
     * is selected, and the default device is started.
     */
    private void toWebcamMode() {
        try {
            Webcam webcam = Webcam.getDefault();
            if (webcam == null) {
                panelHintLayout.show(panelHint, CARD_HINT_PHOTO);
                jPanel1Layout.show(jPanel1, CARD_PHOTO);
                btnTakePhoto.setEnabled(false);

                noWebcam();
            } else {
                panelHintLayout.show(panelHint, CARD_HINT_WEBCAM);
                jPanel1Layout.show(jPanel1, CARD_WEBCAM);
                btnTakePhoto.setEnabled(true);

                // With a single camera there is nothing to switch to, so the picker is hidden.
                panelHintWebcam.setVisible(Webcam.getWebcams().size() > 1);
                webcamPicker.setSelectedIndex(0);

                launchWebcam(webcam);
            }
        } catch (Throwable t) {
            panelHintLayout.show(panelHint, CARD_HINT_PHOTO);
            jPanel1Layout.show(jPanel1, CARD_PHOTO);
            btnTakePhoto.setEnabled(false);

            noWebcam();
        }
        
        panelHint.revalidate();
        panelHint.repaint();
        jPanel1.revalidate();
        jPanel1.repaint();
    }
    
    /**
     * Paints the whole source image at 50% opacity as a dimmed backdrop, so only the clip area,
     * which paints at full opacity, looks bright. The original composite is restored so later
     * painting with the same Graphics is not translucent.
     */
    class PhotoPanel extends JPanel {
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (mSourceImage != null) {
                Graphics2D g2d = (Graphics2D) g;
                
                Composite com1 = g2d.getComposite();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g2d.drawImage(mSourceImage, 0, 0, null);
                g2d.setComposite(com1);
            }
        }
    }
    
    /**
     * Paints the part of the source image under itself at full opacity; its location inside
     * panelPhoto is the source offset, matching produceClippedImage so the preview shows exactly
     * the final crop.
     */
    class ClippedArea extends JPanel {
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (mSourceImage != null) {
                Graphics2D g2d = (Graphics2D) g;
                Point location = getLocation();
                Dimension size = getSize();
                g2d.drawImage(mSourceImage, 0, 0, size.width, size.height, //dest size
                    location.x, location.y, location.x + size.width, location.y + size.height, //src excerpt
                    null);
            }
        }
    }
    
    /**
     * Handler for the webcam starter thread; it only logs, so a failed start leaves the preview
     * empty with no message in the dialog.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(ChangePhotoDialog.class.getSimpleName(), "uncaughtException", e);
    }
    
    /**
     * Webcam lifecycle callbacks, registered in launchWebcam and removed in stopWebcam, only log
     * the event and the device name.
     */
    @Override
    public void webcamOpen(WebcamEvent we) {
        Log.i(ChangePhotoDialog.class.getSimpleName(), "webcamOpen:" + we.getSource().getName());
    }

    @Override
    public void webcamClosed(WebcamEvent we) {
        Log.i(ChangePhotoDialog.class.getSimpleName(), "webcamClosed:" + we.getSource().getName());
    }

    @Override
    public void webcamDisposed(WebcamEvent we) {
        Log.i(ChangePhotoDialog.class.getSimpleName(), "webcamDisposed:" + we.getSource().getName());
    }

    /**
     * Called for each new frame; snapshots are fetched on demand with getImage instead.
     */
    @Override
    public void webcamImageObtained(WebcamEvent we) {
        //ignore
    }
}
