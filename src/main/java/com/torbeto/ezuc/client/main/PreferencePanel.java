/*
 * Shows a modal preferences dialog for call sounds, audio levels, notifications, window-close
 * behaviour, message sending, map and screen-capture options. The constructor builds the widgets
 * in initGUI, fills the ring and notice combo boxes in loadData, then sets every control from
 * stored values in loadPreference. Most choices are written to PreferencesUtil or UserDatabase
 * only when the confirm button is pressed. The TX and RX gain sliders save on every change, and on
 * Windows the app volume slider changes the mixer volume at once. The ring and notice test buttons
 * play sample sounds through AudioClipPlayer instances. This dialog is their stop listener, so it
 * can switch the test icons back when playback ends.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.ImageLabel;
import com.torbeto.ezuc.client.media.Archive;
import com.torbeto.ezuc.client.media.AudioClipPlayer;
import com.torbeto.ezuc.client.media.AudioClipPlayerListener;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.setting.LanguageItem;
import com.torbeto.ezuc.client.setting.LanguageSelectionRenderer;
import com.torbeto.ezuc.client.util.SystemUtils;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil.ClosePolicy;
import com.torbeto.mobile.ezuc.util.PreferencesUtil.ReturnPolicy;
import com.torbeto.sip.SipPhoneService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog owned by the given frame. It also acts as the AudioClipPlayerListener for both
 * sound-test players, which lets onAudioClipStop restore the play icon of whichever test has
 * finished.
 */
public class PreferencePanel extends GenericDialog implements AudioClipPlayerListener {

    /**
     * Upper bound of both gain sliders. The slider value is divided by 100, so 200 means a gain of
     * 2.0, and the lower bound of 100 (gain 1.0) is written directly in the slider constructors.
     */
    private static final int MAX_GAIN = 200;   // TX Gain 최대 값을 2.0으로 설정
    /**
     * Step between the keys of the gain label tables: 100, 125, 150, 175 and 200, which gives five
     * labels on each gain slider.
     */
    private static final int LABEL_GAP = 25;   // TX Gain 0.25 단위로 레이블 표시
    /**
     * Major tick spacing shared by every slider. On the 0–100 volume sliders it gives ticks at 0,
     * 25, 50, 75 and 100, and on the 100–200 gain sliders ticks every 0.25 of gain.
     */
    private static final int SPACE = 25;

	private JPanel ringPanel;
	private JLabel lblRingConfig;
	private JComboBox<LanguageItem> ringBox;
	/**
	 * Ring tone choices. loadData adds them with ids 0 to 8 in position order, so a stored id can
	 * also be used as the index into this model.
	 */
	private DefaultComboBoxModel<LanguageItem> ringBoxModel = new DefaultComboBoxModel<>();
	private JSlider ringVolumeSlider;
	private JSlider appVolumeSlider;
	private JSlider txGainSlider;
	private JSlider rxGainSlider;
	private JLabel lblTalkConfig;
	private JCheckBox cbConfAutoMute;
	private JCheckBox cbKeybordSound;
	private JCheckBox cbNoPopupTransfer;
	private JLabel lblCloseEZDesktop;
	private JRadioButton rbCloseEZDesktop;
	private JRadioButton rbMinimizeEZDesktop;
	private JLabel lblSensMsgBtn;
	private JRadioButton rbEnterOnly;
	private JRadioButton rbCtrlEnter;
	private JLabel lblPopMapBtn;
	private JRadioButton rbGoogleMap;
	private JRadioButton rbQQMap;
	private JLabel lblScreenCaptureBtn;
	private JCheckBox cbHideSelf;
	private JCheckBox cbLastBounds;
	private JCheckBox cbNotificationEnableBtn;
	private JCheckBox cbDisplayNotificationContentBtn;

	private JLabel lblPadding2;

	private JButton btnConfirm;
	private JScrollPane jScrollPane;
	private JPanel mainPanel;
	/**
	 * Groups the minimize and close radio buttons so only one close policy can be chosen.
	 */
	private ButtonGroup buttonGroup1 = new ButtonGroup();
	/**
	 * Groups the Enter and Ctrl + Enter radio buttons for the message-send key.
	 */
	private ButtonGroup buttonGroup2 = new ButtonGroup();
	/**
	 * Groups the two map provider radio buttons, which are stored as map option 0 or 1.
	 */
	private ButtonGroup buttonGroup3 = new ButtonGroup();
	
	private JPanel noticeRingPanel;
	private JLabel lblNoticeConfig;
	private JPanel noticeVolumePanel;
   /**
    * Player of the current ring test. It is null until the first test, and each startRingTest
    * replaces it with a new player. The combo box, slider and test button listeners all check
    * isRunning on it before acting.
    */
   private AudioClipPlayer clip_ringin;
   private ImageLabel btnTest;
	private JComboBox<LanguageItem> noticeBox;
	/**
	 * Notice sound choices with ids 0 to 10 in position order. Id 0 is the localized "sound off"
	 * entry.
	 */
	private DefaultComboBoxModel<LanguageItem> noticeBoxModel = new DefaultComboBoxModel<>();
	private JSlider noticeVolumeSlider;
   /**
    * Player of the current notice test. It is null until a notice sound is first tested and is
    * replaced on each start. It is left unchanged when "off" is selected.
    */
   private AudioClipPlayer clip_notice;
   private ImageLabel btnNoticeTest;
   /**
    * Groups the in-app and system notification radio buttons. The one that is selected decides
    * whether the notice ring and volume rows are visible.
    */
   private ButtonGroup buttonGroup4 = new ButtonGroup();
   private JRadioButton rbDefaultNotice;
   private JRadioButton rbSystemNotice;
   

	// 사용자가 확인 버튼을 클릭했는지 파악
	private boolean confirmClicked = false;

	/**
	 * Gates the Windows-only app volume slider and microphone button, the wider dialog size, and
	 * the app volume write in the confirm handler.
	 */
	public boolean isWindows() {
	   return SystemUtils.isWindows();
	}
   
	/**
	 * Order matters here: the hide listener is registered first, initGUI creates every component,
	 * loadData then selects combo entries and enables or disables btnNoticeTest, and
	 * loadPreference finally overrides the default checkbox and radio states with stored values.
	 */
	public PreferencePanel(JFrame frame) {
		super(frame);
		addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {

			}

			@Override
			public void componentMoved(ComponentEvent e) {

			}

			@Override
			public void componentShown(ComponentEvent e) {

			}

			@Override
			public void componentHidden(ComponentEvent e) {
			   // Stops the ring test whenever the dialog disappears, whether through confirm or by
			   // closing the window, so the tone does not keep looping after the dialog is gone.
			   stopRingTest();
				// The app volume slider applies MixVolume changes immediately. When the dialog is
				// hidden without confirming, the last stored value is applied again, defaulting to
				// 1.0 if none is stored, so unsaved slider moves do not remain in effect.
				if (isWindows() && !confirmClicked) {
				   float appVolume = PreferencesUtil.getFloat(UCChatClient.context, "APP_SETTING_VOLUME", 1.0F);
					MixVolume.setVolume(appVolume);
				}
			}
		});

		initGUI();
		loadData();
		loadPreference();
	}
	

	/**
	 * Stops only a player that is still running. The test button icon is switched back by
	 * onAudioClipStop when the player reports that it has stopped.
	 */
	private void stopRingTest() {
	   if (clip_ringin != null && clip_ringin.isRunning()) {
         clip_ringin.stop();
      }
	}
	
	/**
	 * Plays the selected ring tone at the slider's volume as a test. Any failure, such as a
	 * missing resource, is caught and ignored. Because the icon is changed only after playback
	 * starts, a failed start leaves the play icon in place.
	 */
	private void startRingTest() {
	   try {
	       
	      // Turns the 0–100 slider value into a 0.0–1.0 volume; for example, a value of 65 gives
	      // 0.65. The clamp keeps the result at or below 1.0.
	      float volume = ringVolumeSlider.getValue() * 1.0F / 100.0F;
         if (volume > 1.0F) {
             volume = 1.0F;
         }
         LanguageItem item = (LanguageItem)ringBoxModel.getSelectedItem();
         // Ring files live on the class path under media/phone/. MediaFileUtil maps the selected
         // item's id to the wav file name.
         String ringinSource = "media/phone/" + MediaFileUtil.getWavFileNameForRing(item.getId());
         
         // A fresh player is made on every start and registers this dialog as its listener.
         // onAudioClipStop can then tell the ring test apart from the notice test by comparing
         // references.
         clip_ringin = new AudioClipPlayer(Archive.getAudioInputStream(SipPhoneService.class.getClassLoader().getResource(ringinSource)), this);
         clip_ringin.adjustVolume(volume);
         // Starts looped playback with the argument 2 and returns, so the button handler can later
         // stop it.
         clip_ringin.loop(2);
         
         btnTest.setIcon(UIConstants.ICON_RING_TONE_STOP);
         btnTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test_stop"));
         
      } catch (Throwable e) {
      }
	}
	
	
	/**
	 * Same flow as startRingTest, but it plays the selected notice sound once through play instead
	 * of looping. It does nothing when the "off" entry is selected.
	 */
	private void startNoticeTest() {
	   try {
	       
	      float volume = noticeVolumeSlider.getValue() * 1.0F / 100.0F;
         if (volume > 1.0F) {
             volume = 1.0F;
         }
         LanguageItem item = (LanguageItem)noticeBoxModel.getSelectedItem();
         
         // Id 0 is the "sound off" entry, which has no file. Returning here leaves clip_notice and
         // the button icon unchanged.
         if (item.getId() == 0) { // None -> skip
            return;
         }
         
         String noticeSource = "media/notice/" + MediaFileUtil.getWavFileNameForNotice(item.getId());
         
         // Unlike the ring test, which uses SipPhoneService's class loader, the notice file under
         // media/notice/ is loaded through this class's loader.
         clip_notice = new AudioClipPlayer(Archive.getAudioInputStream(PreferencePanel.class.getClassLoader().getResource(noticeSource)), this);
         clip_notice.adjustVolume(volume);
         clip_notice.play();
         
         btnNoticeTest.setIcon(UIConstants.ICON_RING_TONE_STOP);
         btnNoticeTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test_stop"));
         
      } catch (Throwable e) {
      }
	}
	
	private void stopNoticeTest() {
	   if (clip_notice != null && clip_notice.isRunning()) {
	      clip_notice.stop();
	   }
	}
	
	/**
	 * Fills both combo models and selects the stored choices. Ids are added in the same order as
	 * their positions, so the stored id is used directly as the element index; for example,
	 * RING_SETTING 3 selects position 3, "Despacito", whose id is also 3.
	 */
	private void loadData() {
		// Clearing first means a repeated call rebuilds the list instead of adding duplicate
		// entries.
		ringBoxModel.removeAllElements();
		
		int ringSetting = PreferencesUtil.getInt(UCChatClient.context, "RING_SETTING", 0);
		
      ringBoxModel.addElement(new LanguageItem(0, I18NUtil.getString("setting_label_prompt_lang_default")));
      ringBoxModel.addElement(new LanguageItem(1, "Best Tone"));
      ringBoxModel.addElement(new LanguageItem(2, "Classic"));
      ringBoxModel.addElement(new LanguageItem(3, "Despacito"));
      ringBoxModel.addElement(new LanguageItem(4, "Morning"));
      ringBoxModel.addElement(new LanguageItem(5, "Nice"));
      ringBoxModel.addElement(new LanguageItem(6, "Phone"));
      ringBoxModel.addElement(new LanguageItem(7, "Popular"));
      ringBoxModel.addElement(new LanguageItem(8, "Electronics"));
		
		// Selecting through the model can notify the attached combo box. That is why initGUI must
		// already have created the boxes and their listeners.
		ringBoxModel.setSelectedItem(ringBoxModel.getElementAt(ringSetting));
		
		
		noticeBoxModel.removeAllElements();
      
      int noticeSetting = PreferencesUtil.getInt(UCChatClient.context, "NOTICE_SETTING", 0);
      
      noticeBoxModel.addElement(new LanguageItem(0, I18NUtil.getString("setting_label_notice_sound_off")));
      noticeBoxModel.addElement(new LanguageItem(1, "Far"));
      noticeBoxModel.addElement(new LanguageItem(2, "On"));
      noticeBoxModel.addElement(new LanguageItem(3, "Off"));
      noticeBoxModel.addElement(new LanguageItem(4, "Gling"));
      noticeBoxModel.addElement(new LanguageItem(5, "Dingdong"));
      noticeBoxModel.addElement(new LanguageItem(6, "Door Bell"));
      noticeBoxModel.addElement(new LanguageItem(7, "Echo Bell"));
      noticeBoxModel.addElement(new LanguageItem(8, "Diamond"));
      noticeBoxModel.addElement(new LanguageItem(9, "Nice Ding"));
      noticeBoxModel.addElement(new LanguageItem(10, "Big Ben"));
      
      noticeBoxModel.setSelectedItem(noticeBoxModel.getElementAt(noticeSetting));
      
      // The notice test button is enabled only for a real sound, matching the check in the
      // noticeBox listener. startNoticeTest would play nothing for id 0.
      LanguageItem item = (LanguageItem)noticeBoxModel.getSelectedItem();
      if (item.getId() == 0) {
         btnNoticeTest.setEnabled(false);
      } else {
         btnNoticeTest.setEnabled(true);
      }
	}
	
	/**
	 * Builds the whole dialog inside one try block. If any step throws, the exception is printed
	 * and the remaining rows are not built, so later code that uses those fields depends on this
	 * method finishing.
	 */
	private void initGUI() {
		try {
			setTitle(I18NUtil.getString("setting_label_perference_descr"));
			// Being modal, the dialog blocks input to its owner frame while it is visible.
			setModal(true);
            setLocationRelativeTo(null);
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);

			{
				JPanel sPanel = new JPanel();
				sPanel.setLayout(new GridBagLayout());
				sPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
				{
					btnConfirm = new JButton();
					btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
					btnConfirm.setMinimumSize(new Dimension(75, 30));
					btnConfirm.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							btnConfirmActionPerformed(evt);
						}
					});
					// The confirm button sits in the south panel, outside the scroll pane, so it
					// stays visible however far the options are scrolled.
					sPanel.add(btnConfirm, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
				}
				add(sPanel, BorderLayout.SOUTH);
			}
			{
				jScrollPane = new JScrollPane();
				jScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
				jScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
				add(jScrollPane, BorderLayout.CENTER);
				jScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				// Each wheel or arrow step scrolls 20 pixels, since the default unit increment for
				// a plain panel is very small.
				jScrollPane.getVerticalScrollBar().setUnitIncrement(20);
				{
					mainPanel = new JPanel();
					jScrollPane.setViewportView(mainPanel);
					GridBagLayout mainLayout = new GridBagLayout();
					mainPanel.setLayout(mainLayout);
					mainPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
					
					// Grid row counter. Full-width rows use gridwidth 2 and advance y when added.
					// Paired rows put the left cell at row y without advancing and the right cell
					// with y++, so both share one row.
					int y = 0;
					
					{
						lblTalkConfig = new JLabel();
						mainPanel.add(lblTalkConfig, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						lblTalkConfig.setText(I18NUtil.getString("setting_label_call"));
						lblTalkConfig.setFont(UIConstants.FONT_14_PLAIN);
					}
					{
						ringPanel = new JPanel();
						{
							FlowLayout ringPanelLayout = new FlowLayout();
							ringPanelLayout.setHgap(8);
							ringPanelLayout.setVgap(0);
							ringPanel.setLayout(ringPanelLayout);
							ringPanel.setOpaque(false);
							mainPanel.add(ringPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
							{
								lblRingConfig = new JLabel();
								lblRingConfig.setText(I18NUtil.getString("setting_label_ring"));
								lblRingConfig.setFont(UIConstants.FONT_12_PLAIN);
								ringPanel.add(lblRingConfig);
							}
							{
								ringBox = new JComboBox<LanguageItem>();
								ringBox.setFont(UIConstants.FONT_12_PLAIN);
								ringBox.setModel(ringBoxModel);
								ringBox.setRenderer(new LanguageSelectionRenderer());
								// Restarts the test only while it is playing, so a new selection
								// during a test plays the new tone at once. With no test running,
								// a change only updates the selection, which is saved on confirm.
								ringBox.addActionListener(new ActionListener() {
								    @Override
								    public void actionPerformed(ActionEvent e) {
								       if (clip_ringin != null && clip_ringin.isRunning()) {
		                           stopRingTest();
		                           startRingTest();
		                        }
								    }
								});
								ringPanel.add(ringBox);
							}
							{
							   btnTest = new ImageLabel(UIConstants.ICON_RING_TONE);
							   btnTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test"));
							   btnTest.setPreferredSize(new Dimension(24, 24));
							   btnTest.setMinimumSize(new Dimension(24, 24));
	                     btnTest.setMaximumSize(new Dimension(24, 24));
								btnTest.setHorizontalAlignment(SwingConstants.CENTER);
								btnTest.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
								btnTest.setCursor(UIConstants.CURSOR_HAND);
								btnTest.setArc(12);
								// ImageLabel is used as a toggle through mousePressed: a running
								// test is stopped, and otherwise a new one is started.
								btnTest.addMouseListener(new MouseAdapter() {
                           @Override
                           public void mousePressed(MouseEvent e) {
                              if (clip_ringin != null && clip_ringin.isRunning()) {
                                 stopRingTest();
                              } else {
                                 startRingTest();
                              }
                           }
                        });
								ringPanel.add(btnTest);
							}
						}
					}
					
					{
						JPanel volumePanel = new JPanel();
						{
							FlowLayout volumePanelLayout = new FlowLayout();
							volumePanelLayout.setHgap(8);
							volumePanelLayout.setVgap(0);
							volumePanel.setLayout(volumePanelLayout);
							volumePanel.setOpaque(false);
							// Left cell of a paired row. y is not advanced here, because the app
							// volume panel (Windows) or the else branch below advances it.
							mainPanel.add(volumePanel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 10), 0, 0));
							{
								JLabel lblVolumeConfig = new JLabel();
								lblVolumeConfig.setText(I18NUtil.getString("setting_label_ring_volume"));
								lblVolumeConfig.setFont(UIConstants.FONT_12_PLAIN);
								volumePanel.add(lblVolumeConfig);
							}
							{
								// The stored ring volume is a 0.0–1.0 value, defaulting to 0.5,
								// which becomes slider position 50. It must lie within 0.0–1.0,
								// otherwise the JSlider constructor throws
								// IllegalArgumentException and initGUI stops building.
								float volume = PreferencesUtil.getFloat(UCChatClient.context, "RING_SETTING_VOLUME", 0.5F);
								ringVolumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (volume * 100F));
								ringVolumeSlider.setFont(UIConstants.FONT_12_PLAIN);
								ringVolumeSlider.setMajorTickSpacing(SPACE);
								ringVolumeSlider.setPaintTicks(true);
								ringVolumeSlider.setPaintLabels(true);
								ringVolumeSlider.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
								// Only changes the volume of a test that is playing. The slider
								// value itself is stored only by the confirm handler.
								ringVolumeSlider.addChangeListener(new ChangeListener() {
									@Override
									public void stateChanged(ChangeEvent e) {
									   if (clip_ringin != null && clip_ringin.isRunning()) {
								         float volume = ringVolumeSlider.getValue() * 1.0F / 100.0F;
								         if (volume > 1.0F) {
								             volume = 1.0F;
								         }
									      clip_ringin.adjustVolume(volume);
									   }
									}
								});
								volumePanel.add(ringVolumeSlider);
							}
						}
						
						// The app volume slider is created only on Windows. On other systems
						// appVolumeSlider stays null, which is why every later use is guarded by
						// isWindows().
						if (isWindows()) {
							JPanel appVolumePanel = new JPanel();
							{
								FlowLayout appVolumePanelLayout = new FlowLayout();
								appVolumePanelLayout.setHgap(8);
								appVolumePanelLayout.setVgap(0);
								appVolumePanel.setLayout(appVolumePanelLayout);
								appVolumePanel.setOpaque(false);
								mainPanel.add(appVolumePanel, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 35), 0, 0));
								{
									JLabel lblAppVolumeConfig = new JLabel();
							      lblAppVolumeConfig.setText(I18NUtil.getString("setting_label_app_volume"));
							      lblAppVolumeConfig.setFont(UIConstants.FONT_12_PLAIN);
							      appVolumePanel.add(lblAppVolumeConfig);
								}
								{
								   float appVolumeValue = PreferencesUtil.getFloat(UCChatClient.context, "APP_SETTING_VOLUME", 1F);
							      appVolumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (appVolumeValue * 100F));
							      appVolumeSlider.setFont(UIConstants.FONT_12_PLAIN);
							      appVolumeSlider.setMajorTickSpacing(SPACE);
							      appVolumeSlider.setPaintTicks(true);
							      appVolumeSlider.setPaintLabels(true);
							      appVolumeSlider.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
							      // Applies the new app volume to the mixer immediately while
							      // dragging. It is persisted only on confirm, and componentHidden
							      // restores the stored value otherwise.
							      appVolumeSlider.addChangeListener(new ChangeListener() {
							          @Override
							          public void stateChanged(ChangeEvent e) {
							              float appVolume = appVolumeSlider.getValue() * 1.0F / 100.0F;
							              if (appVolume > 1.0F) {
							                  appVolume = 1.0F;
							              }
							              MixVolume.setVolume(appVolume);
							          }
							      });
							      appVolumePanel.add(appVolumeSlider);
								}
							}
						} else {
							// Without the Windows right-hand cell, the row still has to be closed
							// so the next section starts on a new row.
							y++;
						}
					}

					{
					   // The microphone row exists only on Windows and takes a full row of its own
					   // in column 0.
					   if (isWindows()) {
	                  JPanel micPanel = new JPanel();
	                  FlowLayout micLayout = new FlowLayout();
	                  micLayout.setHgap(8);
	                  micLayout.setVgap(0);
	                  micPanel.setLayout(micLayout);
	                  micPanel.setOpaque(false);
	                  mainPanel.add(micPanel, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	                        GridBagConstraints.NONE, new Insets(10, 35, 0, 10), 0, 0));
	                  JLabel lblMicConfig = new JLabel();
	                  lblMicConfig.setText(I18NUtil.getString("setting_label_mic"));
	                  lblMicConfig.setFont(UIConstants.FONT_12_PLAIN);
	                  micPanel.add(lblMicConfig);
	                  JButton btnMic = new JButton();
	                  btnMic.setText(I18NUtil.getString("setting_label_mic_sys"));
	                  btnMic.addActionListener(new ActionListener() {
	                     public void actionPerformed(ActionEvent evt) {
	                        try {
	                           // Runs the Windows control panel command for the Sound settings
	                           // with tab argument 1, without waiting for it. A failure to launch
	                           // is only printed.
	                           ProcessBuilder pb = new ProcessBuilder("control", "mmsys.cpl,,1");
	                           pb.start();
	                        } catch (Exception e) {
	                           e.printStackTrace();
	                        }
	                     }
	                  });
	                  micPanel.add(btnMic);
	               }
					}


                    {
                        // TX Gain 패널 생성
                        JPanel txGainPanel = new JPanel();
                        {
                            FlowLayout txGainLayout = new FlowLayout();
                            txGainLayout.setHgap(8);
                            txGainLayout.setVgap(0);
                            txGainPanel.setLayout(txGainLayout);
                            txGainPanel.setOpaque(false);
                            // Left cell of the gain row. The RX panel below takes column 1 and
                            // advances y.
                            mainPanel.add(txGainPanel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 35, 0, 10), 0, 0));
                            {
                                JLabel lblTxGainConfig = new JLabel();
                                lblTxGainConfig.setText(I18NUtil.getString("setting_label_gain_tx"));
                                lblTxGainConfig.setFont(UIConstants.FONT_12_PLAIN);
                                txGainPanel.add(lblTxGainConfig);
                            }
                            {
                                // The stored TX gain maps to a slider position between 100 and
                                // 200; for example, 1.5 becomes 150. A stored gain outside 1.0–2.0
                                // would make the JSlider constructor throw.
                                float txGainValue = PreferencesUtil.getTxGain(UCChatClient.context); 
								txGainSlider = new JSlider(JSlider.HORIZONTAL, 100, MAX_GAIN, (int) (txGainValue * 100F));
								txGainSlider.setFont(UIConstants.FONT_12_PLAIN);
								txGainSlider.setMajorTickSpacing(SPACE);
								txGainSlider.setPaintTicks(true);
								txGainSlider.setPaintLabels(true);
                                txGainSlider.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
                                // TX gain is saved on every change event, including while
                                // dragging, independently of the confirm button. Closing the
                                // dialog without confirming does not undo it.
                                txGainSlider.addChangeListener(e -> {
                                    int sliderValue = txGainSlider.getValue();
                                    float gain = sliderValue / 100.0f;
                                    PreferencesUtil.setTxGain(UCChatClient.context, gain
                                    ); // 값 저장	
                                    System.out.println("TX Gain = " + gain);
                                });
                                txGainPanel.add(txGainSlider);
// 레이블 추가
                                Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
								// A custom label table replaces the default numeric labels. Keys
								// 100 to 200 in steps of 25 are shown as the gain with one decimal
								// place.
								for (int i = 100; i <= MAX_GAIN; i += LABEL_GAP) { // 100에서 시작하여 200까지
								    labelTable.put(i, new JLabel(String.format("%.1f", i / 100.0))); // 0.25 간격으로 표시
								}
								txGainSlider.setLabelTable(labelTable);
                            }
                        }
                        // RX Gain 패널 생성
                        JPanel rxGainPanel = new JPanel();
                        {
                            FlowLayout rxGainLayout = new FlowLayout();
                            rxGainLayout.setHgap(8);
                            rxGainLayout.setVgap(0);
                            rxGainPanel.setLayout(rxGainLayout);
                            rxGainPanel.setOpaque(false);
                            mainPanel.add(rxGainPanel, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 34), 0,
                                    0));
                            {
                                JLabel lblRxGainConfig = new JLabel();
                                lblRxGainConfig.setText(I18NUtil.getString("setting_label_gain_rx"));
                                lblRxGainConfig.setFont(UIConstants.FONT_12_PLAIN);
                                rxGainPanel.add(lblRxGainConfig);
                            }
                            {
                                // The RX gain slider follows the same 1.0–2.0 mapping and range
                                // rule as TX.
                                float rxGainValue = PreferencesUtil.getRxGain(UCChatClient.context);
								rxGainSlider = new JSlider(JSlider.HORIZONTAL, 100, MAX_GAIN, (int) (rxGainValue * 100F));
								rxGainSlider.setFont(UIConstants.FONT_12_PLAIN);
								rxGainSlider.setMajorTickSpacing(SPACE);
								rxGainSlider.setPaintTicks(true);
								rxGainSlider.setPaintLabels(true);
                                rxGainSlider.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
                                // Like TX, RX gain is stored immediately on each change and is not
                                // tied to confirm.
                                rxGainSlider.addChangeListener(e -> {
                                    int sliderValue = rxGainSlider.getValue();
                                    float gain = sliderValue / 100.0f;
                                    PreferencesUtil.setRxGain(UCChatClient.context, gain
                                    ); // 값 저장
                                    System.out.println("RX Gain = " + gain);
                                });
                                rxGainPanel.add(rxGainSlider);
                                Hashtable<Integer, JLabel> rxLabelTable = new Hashtable<>();
								for (int i = 100; i <= MAX_GAIN; i += LABEL_GAP) { // 100에서 시작하여 200까지
								    rxLabelTable.put(i, new JLabel(String.format("%.1f", i / 100.0))); // 0.25 간격으로 표시
								} 
								rxGainSlider.setLabelTable(rxLabelTable);
                            }
                        }
                    }
					
					{
						JPanel optionPanel = new JPanel();
						optionPanel.setOpaque(false);
						FlowLayout optionLayout = new FlowLayout();
						optionLayout.setHgap(10);
						optionLayout.setVgap(0);
						optionPanel.setLayout(optionLayout);
						mainPanel.add(optionPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 35, 0, 20), 0, 0));
						
						// The checked defaults on these checkboxes are only placeholders, because
						// loadPreference sets each one from stored values right after initGUI.
						cbKeybordSound = new JCheckBox();
						cbKeybordSound.setText(I18NUtil.getString("setting_label_keyboard_sound"));
						cbKeybordSound.setSelected(true);
						cbKeybordSound.setOpaque(false);
						cbKeybordSound.setFont(UIConstants.FONT_12_PLAIN);
						optionPanel.add(cbKeybordSound);
						
						cbConfAutoMute = new JCheckBox();
						cbConfAutoMute.setText(I18NUtil.getString("setting_label_conf_auto_mute"));
						cbConfAutoMute.setSelected(true);
						cbConfAutoMute.setOpaque(false);
						cbConfAutoMute.setFont(UIConstants.FONT_12_PLAIN);
						optionPanel.add(cbConfAutoMute);
						
						cbNoPopupTransfer = new JCheckBox();
						cbNoPopupTransfer.setText(I18NUtil.getString("setting_label_no_popup_transfer"));
						cbNoPopupTransfer.setSelected(true);
						cbNoPopupTransfer.setOpaque(false);
						cbNoPopupTransfer.setFont(UIConstants.FONT_12_PLAIN);
						optionPanel.add(cbNoPopupTransfer);
					}
					
					{
						JLabel notificationLable = new JLabel();
						mainPanel.add(notificationLable, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						// The localized text is a format string that takes the application name.
						notificationLable.setText(String.format(I18NUtil.getString("setting_label_notification"), I18NUtil.getAppName()));
						notificationLable.setFont(UIConstants.FONT_14_PLAIN);
					}
					{
						JPanel notificationPanel = new JPanel();
						notificationPanel.setOpaque(false);
						FlowLayout notificationLayout = new FlowLayout();
						notificationLayout.setHgap(10);
						notificationLayout.setVgap(0);
						notificationPanel.setLayout(notificationLayout);

						// Both notification checkboxes are saved to UserDatabase, not
						// PreferencesUtil, when confirm is pressed.
						cbNotificationEnableBtn = new JCheckBox();
						cbNotificationEnableBtn.setText(I18NUtil.getString("setting_label_notification_enabled"));
						cbNotificationEnableBtn.setSelected(true);
						cbNotificationEnableBtn.setOpaque(false);
						cbNotificationEnableBtn.setFont(UIConstants.FONT_12_PLAIN);
						notificationPanel.add(cbNotificationEnableBtn);

						cbDisplayNotificationContentBtn = new JCheckBox();
						cbDisplayNotificationContentBtn.setText(I18NUtil.getString("setting_label_notification_display_content"));
						cbDisplayNotificationContentBtn.setSelected(true);
						cbDisplayNotificationContentBtn.setOpaque(false);
						cbDisplayNotificationContentBtn.setFont(UIConstants.FONT_12_PLAIN);
						notificationPanel.add(cbDisplayNotificationContentBtn);

						mainPanel.add(notificationPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
					}
				   {
                  JPanel noticeTypePanel = new JPanel();
                  noticeTypePanel.setOpaque(false);
                  FlowLayout noticeTypeLayout = new FlowLayout();
                  noticeTypeLayout.setHgap(10);
                  noticeTypeLayout.setVgap(0);
                  noticeTypePanel.setLayout(noticeTypeLayout);
                  
                  rbDefaultNotice = new JRadioButton();
                  rbDefaultNotice.setText(String.format(I18NUtil.getString("setting_label_notice_type_default"), I18NUtil.getAppName()));
                  // The default is set before the item listener is added. noticeRingPanel and
                  // noticeVolumePanel do not exist yet, and the listener would otherwise
                  // dereference them while they are null.
                  rbDefaultNotice.setSelected(true);
                  rbDefaultNotice.setOpaque(false);
                  rbDefaultNotice.setFont(UIConstants.FONT_12_PLAIN);
                  // Only SELECTED events are handled. The button group deselects the other radio
                  // button, and that DESELECTED event is ignored, so each switch is handled once
                  // by the button that gained the selection.
                  rbDefaultNotice.addItemListener(new ItemListener() {
                     @Override
                     public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                           if (e.getSource() == rbDefaultNotice) {
                              noticeRingPanel.setVisible(true);
                              noticeVolumePanel.setVisible(true);
                           }
                        }
                     }
                  });
                  buttonGroup4.add(rbDefaultNotice);
                  noticeTypePanel.add(rbDefaultNotice);
                  
                  rbSystemNotice = new JRadioButton();
                  rbSystemNotice.setText(String.format(I18NUtil.getString("setting_label_notice_type_system"), I18NUtil.getAppName()));
                  rbSystemNotice.setOpaque(false);
                  rbSystemNotice.setFont(UIConstants.FONT_12_PLAIN);
                  rbSystemNotice.addItemListener(new ItemListener() {
                     @Override
                     public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                           if (e.getSource() == rbSystemNotice) {
                              // System notifications make no use of the in-app notice sound, so
                              // its sound and volume rows are hidden.
                              noticeRingPanel.setVisible(false);
                              noticeVolumePanel.setVisible(false);
                           }
                        }
                     }
                  });
                  buttonGroup4.add(rbSystemNotice);
                  noticeTypePanel.add(rbSystemNotice);
                  
                  mainPanel.add(noticeTypePanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
                  
               }
					{
						noticeRingPanel = new JPanel();
						{
							FlowLayout noticeRingLayout = new FlowLayout();
							noticeRingLayout.setAlignment(FlowLayout.LEFT);
							noticeRingLayout.setHgap(8);
							noticeRingLayout.setVgap(0);
							noticeRingPanel.setLayout(noticeRingLayout);
							noticeRingPanel.setOpaque(false);
							mainPanel.add(noticeRingPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
							{
								lblNoticeConfig = new JLabel();
								lblNoticeConfig.setText(I18NUtil.getString("setting_label_ring"));
								lblNoticeConfig.setFont(UIConstants.FONT_12_PLAIN);
								
								noticeRingPanel.add(lblNoticeConfig);
							}
							{
								noticeBox = new JComboBox<LanguageItem>();
								noticeBox.setFont(UIConstants.FONT_12_PLAIN);
								noticeBox.setModel(noticeBoxModel);
								noticeBox.setRenderer(new LanguageSelectionRenderer());
								// Keeps the test button in step with the selection, disabling it
								// for "off", and restarts a running notice test so the newly
								// chosen sound is heard.
								noticeBox.addActionListener(new ActionListener() {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                              LanguageItem item = (LanguageItem)noticeBoxModel.getSelectedItem();
                              if (item.getId() == 0) { // None
                                 btnNoticeTest.setEnabled(false);
                              } else {
                                 btnNoticeTest.setEnabled(true);
                              }
                              
                              if (clip_notice != null && clip_notice.isRunning()) {
                                 stopNoticeTest();
                                 startNoticeTest();
                             }
                           }
                        });
								noticeRingPanel.add(noticeBox);
							}
							{
							   btnNoticeTest = new ImageLabel(UIConstants.ICON_RING_TONE);
							   btnNoticeTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test"));
							   btnNoticeTest.setPreferredSize(new Dimension(24, 24));
							   btnNoticeTest.setMinimumSize(new Dimension(24, 24));
							   btnNoticeTest.setMaximumSize(new Dimension(24, 24));
							   btnNoticeTest.setHorizontalAlignment(SwingConstants.CENTER);
							   btnNoticeTest.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							   btnNoticeTest.setCursor(UIConstants.CURSOR_HAND);
							   btnNoticeTest.setArc(12);
							   // Same press-to-toggle behaviour as the ring test button, but for
							   // the notice player.
							   btnNoticeTest.addMouseListener(new MouseAdapter() {
                           @Override
                           public void mousePressed(MouseEvent e) {
                              if (clip_notice != null && clip_notice.isRunning()) {
                                 stopNoticeTest();
                              } else {
                                 startNoticeTest();
                              }
                           }
                        });
								noticeRingPanel.add(btnNoticeTest);
							}
						}
					}
					
					{
						noticeVolumePanel = new JPanel();
						{
							FlowLayout noticeVolumeLayout = new FlowLayout();
							noticeVolumeLayout.setAlignment(FlowLayout.LEFT);
							noticeVolumeLayout.setHgap(8);
							noticeVolumeLayout.setVgap(0);
							noticeVolumePanel.setLayout(noticeVolumeLayout);
							noticeVolumePanel.setOpaque(false);
							mainPanel.add(noticeVolumePanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
							{
								JLabel lblNoticeVolumeConfig = new JLabel();
								lblNoticeVolumeConfig.setText(I18NUtil.getString("setting_label_ring_volume"));
								lblNoticeVolumeConfig.setFont(UIConstants.FONT_12_PLAIN);
								noticeVolumePanel.add(lblNoticeVolumeConfig);
							}
							{
								// The notice volume defaults to 0.8, which becomes slider position
								// 80. It is subject to the same 0.0–1.0 rule as the ring volume.
								float noticeVolumeValue = PreferencesUtil.getFloat(UCChatClient.context, "NOTICE_SETTING_VOLUME", 0.8F);
								noticeVolumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (noticeVolumeValue * 100F));
								noticeVolumeSlider.setFont(UIConstants.FONT_12_PLAIN);
								noticeVolumeSlider.setMajorTickSpacing(SPACE);
								noticeVolumeSlider.setPaintTicks(true);
								noticeVolumeSlider.setPaintLabels(true);
								noticeVolumeSlider.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
								// Adjusts the volume of a running notice test live. The value is
								// persisted only by the confirm handler.
								noticeVolumeSlider.addChangeListener(new ChangeListener() {
                           @Override
                           public void stateChanged(ChangeEvent e) {
                              if (clip_notice != null && clip_notice.isRunning()) {
                                 float volume = noticeVolumeSlider.getValue() * 1.0F / 100.0F;
                                 if (volume > 1.0F) {
                                     volume = 1.0F;
                                 }
                                 
                                 clip_notice.adjustVolume(volume);
                              }
                           }
                        });
								noticeVolumePanel.add(noticeVolumeSlider);
							}
						}
					}
					
					{
						lblCloseEZDesktop = new JLabel();
						mainPanel.add(lblCloseEZDesktop, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						lblCloseEZDesktop.setText(String.format(I18NUtil.getString("setting_label_close_policy"),I18NUtil.getAppName()));
						lblCloseEZDesktop.setFont(UIConstants.FONT_14_PLAIN);
						
					}
					{
						JPanel closePolicyPanel = new JPanel();
						{
							closePolicyPanel.setOpaque(false);
							FlowLayout closePolicyLayout = new FlowLayout();
							closePolicyLayout.setHgap(10);
							closePolicyLayout.setVgap(0);
							closePolicyPanel.setLayout(closePolicyLayout);
							{
								rbMinimizeEZDesktop = new JRadioButton();
								rbMinimizeEZDesktop.setText(String.format(I18NUtil.getString("setting_label_close_policy_minimize"),I18NUtil.getAppName()));
								// Minimize is only a preset; loadPreference replaces it with the
								// stored close policy.
								rbMinimizeEZDesktop.setSelected(true);
								rbMinimizeEZDesktop.setOpaque(false);
								rbMinimizeEZDesktop.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup1.add(rbMinimizeEZDesktop);
								closePolicyPanel.add(rbMinimizeEZDesktop);
							}
							{
								rbCloseEZDesktop = new JRadioButton();
								rbCloseEZDesktop.setText(String.format(I18NUtil.getString("setting_label_close_policy_close"),I18NUtil.getAppName()));
								rbCloseEZDesktop.setOpaque(false);
								rbCloseEZDesktop.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup1.add(rbCloseEZDesktop);
								closePolicyPanel.add(rbCloseEZDesktop);
							}
						}
						mainPanel.add(closePolicyPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
					}
					
					{
						lblSensMsgBtn = new JLabel();
						mainPanel.add(lblSensMsgBtn, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						lblSensMsgBtn.setText(I18NUtil.getString("setting_label_msg_policy"));
						lblSensMsgBtn.setFont(UIConstants.FONT_14_PLAIN);
					}
					{
						JPanel editorEnterPanel = new JPanel();
						{
							editorEnterPanel.setOpaque(false);
							FlowLayout editorEnterLayout = new FlowLayout();
							editorEnterLayout.setHgap(10);
							editorEnterLayout.setVgap(0);
							editorEnterPanel.setLayout(editorEnterLayout);
							{
								rbEnterOnly = new JRadioButton();
								rbEnterOnly.setText("Enter");
								// Enter-only is preselected here, and loadPreference applies the
								// stored return policy afterwards.
								rbEnterOnly.setSelected(true);
								rbEnterOnly.setOpaque(false);
								rbEnterOnly.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup2.add(rbEnterOnly);
								editorEnterPanel.add(rbEnterOnly);
							}
							{
								rbCtrlEnter = new JRadioButton();
								rbCtrlEnter.setText("Ctrl + Enter");
								rbCtrlEnter.setOpaque(false);
								rbCtrlEnter.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup2.add(rbCtrlEnter);
								editorEnterPanel.add(rbCtrlEnter);
							}
						}
						mainPanel.add(editorEnterPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
					}
					{
						lblPopMapBtn = new JLabel();
						mainPanel.add(lblPopMapBtn, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						lblPopMapBtn.setText(I18NUtil.getString("setting_label_map_option"));
						lblPopMapBtn.setFont(UIConstants.FONT_14_PLAIN);
					}
					{
						JPanel mapPanel = new JPanel();
						{
							mapPanel.setOpaque(false);
							FlowLayout mapLayout = new FlowLayout();
							mapLayout.setHgap(10);
							mapLayout.setVgap(0);
							mapPanel.setLayout(mapLayout);
							{
								rbGoogleMap = new JRadioButton();
								rbGoogleMap.setText(I18NUtil.getString("setting_label_map_option_google"));
								// Preselected as a default; loadPreference selects the radio
								// button that matches the stored map option.
								rbGoogleMap.setSelected(true);
								rbGoogleMap.setOpaque(false);
								rbGoogleMap.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup3.add(rbGoogleMap);
								mapPanel.add(rbGoogleMap);
							}
							{
								rbQQMap = new JRadioButton();
								rbQQMap.setText(I18NUtil.getString("setting_label_map_option_qq"));
								rbQQMap.setOpaque(false);
								rbQQMap.setFont(UIConstants.FONT_12_PLAIN);
								buttonGroup3.add(rbQQMap);
								mapPanel.add(rbQQMap);
							}
						}
						mainPanel.add(mapPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
					}
					{
						lblScreenCaptureBtn = new JLabel();
						mainPanel.add(lblScreenCaptureBtn, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 20), 0, 0));
						lblScreenCaptureBtn.setText(I18NUtil.getString("setting_label_screen_capture_option"));
						lblScreenCaptureBtn.setFont(UIConstants.FONT_14_PLAIN);
					}
					{
						JPanel screenPanel = new JPanel();
						{
							screenPanel.setOpaque(false);
							FlowLayout screenLayout = new FlowLayout();
							screenLayout.setHgap(10);
							screenLayout.setVgap(0);
							screenPanel.setLayout(screenLayout);
							{
								cbHideSelf = new JCheckBox();
								String appName = I18NUtil.getAppName();
								cbHideSelf.setText(String.format(I18NUtil.getString("setting_label_hide_self"),appName));
								cbHideSelf.setSelected(true);
								cbHideSelf.setOpaque(false);
								cbHideSelf.setFont(UIConstants.FONT_12_PLAIN);
								screenPanel.add(cbHideSelf);
							}
							{
								cbLastBounds = new JCheckBox();
								cbLastBounds.setText(String.format(I18NUtil.getString("setting_label_use_last_bounds")));
								cbLastBounds.setSelected(true);
								cbLastBounds.setOpaque(false);
								cbLastBounds.setFont(UIConstants.FONT_12_PLAIN);
								screenPanel.add(cbLastBounds);
							}
						}
						mainPanel.add(screenPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 35, 0, 20), 0, 0));
					}
					{
						lblPadding2 = new JLabel();
						// This empty label takes weight 1.0 in both directions and fills the spare
						// space, keeping the option rows packed at the top-left of the scroll
						// view.
						mainPanel.add(lblPadding2, new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0,
							      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					}
				}
			}

			// The dialog is made wider on Windows, where the app volume and microphone controls
			// are also built.
			if (isWindows()) {
				this.setSize(800, 820);
			} else {
				this.setSize(550, 820);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies stored settings into the controls built by initGUI. A null close or return policy
	 * falls back to the preselected default, and unknown enum values leave the current selection
	 * unchanged.
	 */
	private void loadPreference(){
		PreferencesUtil.ClosePolicy closePolicy = PreferencesUtil.getClosePolicy();
		if (closePolicy==null){
			rbMinimizeEZDesktop.setSelected(true);
		}else{
			switch (closePolicy){
				case minimize:
					rbMinimizeEZDesktop.setSelected(true);
				break;
				case close:
					rbCloseEZDesktop.setSelected(true);
				break;
			default:
				break;
			}
		}

		PreferencesUtil.ReturnPolicy returnPolicy = PreferencesUtil.getReturnPolicy();
		if (returnPolicy==null){
			rbEnterOnly.setSelected(true);
		}else{
			switch (returnPolicy){
				case returnOnly:
					rbEnterOnly.setSelected(true);
				break;
				case ctrlReturn:
					rbCtrlEnter.setSelected(true);
				break;
			default:
				break;
			}
		}

		// Each boolean preference directly sets the matching checkbox, overriding the checked
		// default set in initGUI.
		boolean isAutoMuted = PreferencesUtil.isConfAutoMuteEnabled();
		if(isAutoMuted){
			cbConfAutoMute.setSelected(true);
		}else{
			cbConfAutoMute.setSelected(false);
		}

		boolean isKeyboardTouchSound = PreferencesUtil.isKeyboardTouchSound();
		if(isKeyboardTouchSound){
			cbKeybordSound.setSelected(true);
		}else{
			cbKeybordSound.setSelected(false);
		}

		boolean isNoPopupTransfer = PreferencesUtil.isNoPopupTransferEnabled();
		if(isNoPopupTransfer){
			cbNoPopupTransfer.setSelected(true);
		}else{
			cbNoPopupTransfer.setSelected(false);
		}

		boolean isHideSelfScreenCapure = PreferencesUtil.isHideSelfScreenCapure();
		if(isHideSelfScreenCapure){
			cbHideSelf.setSelected(true);
		}else{
			cbHideSelf.setSelected(false);
		}

		boolean isLastScreenShotLocUsed = PreferencesUtil.isLastScreenShotLocUsed();
		if(isLastScreenShotLocUsed){
			cbLastBounds.setSelected(true);
		}else{
			cbLastBounds.setSelected(false);
		}

		// Map and notification settings come from UserDatabase. Map option 0 selects the first map
		// radio button, and any other value selects the second.
		UserDatabase database = UserDatabase.getDB(UCChatClient.context);
		int option = database.getMapOption();
		if(option == 0){
			rbGoogleMap.setSelected(true);
		}else{
			rbQQMap.setSelected(true);
		}

		if(database.isNotifyMessageOn()){
			cbNotificationEnableBtn.setSelected(true);
		}else{
			cbNotificationEnableBtn.setSelected(false);
		}

		if(database.isShowContent()){
			cbDisplayNotificationContentBtn.setSelected(true);
		}else{
			cbDisplayNotificationContentBtn.setSelected(false);
		}
		
		// Selecting a notice-type radio button fires its item listener, so the notice sound and
		// volume rows are shown or hidden to match the stored mode.
		if (PreferencesUtil.isDefaultPopupNotification(UCChatClient.context)) {
		   rbDefaultNotice.setSelected(true);
		   rbSystemNotice.setSelected(false);
		} else {
		   rbDefaultNotice.setSelected(false);
		   rbSystemNotice.setSelected(true);
		}
	}
	
	/**
	 * Writes every on-screen choice to PreferencesUtil or UserDatabase, sends change broadcasts,
	 * reloads the ring tone and hides the dialog. The gain sliders are not written here, because
	 * they save themselves on each change.
	 */
	private void btnConfirmActionPerformed(ActionEvent evt) {
		// Set before hiding, so componentHidden does not put back the old app volume over the one
		// applied below.
		confirmClicked = true;
		
		// Close Policy
		if(rbMinimizeEZDesktop.isSelected()){
			PreferencesUtil.setClosePolicy(ClosePolicy.minimize);
		}else{
			PreferencesUtil.setClosePolicy(ClosePolicy.close);
		}

		// Return Policy
		if(rbCtrlEnter.isSelected()){
			PreferencesUtil.setReturnPolicy(ReturnPolicy.ctrlReturn);
		}else{
			PreferencesUtil.setReturnPolicy(ReturnPolicy.returnOnly);
		}

		// auto mute
		if(cbConfAutoMute.isSelected()){
			PreferencesUtil.setConfAutoMute(true);
		}else{
			PreferencesUtil.setConfAutoMute(false);
		}
		
		// Audible Button Press
		if(cbKeybordSound.isSelected()){
			PreferencesUtil.setKeyboardTouchSound(true);
		}else{
			PreferencesUtil.setKeyboardTouchSound(false);
		}

		// No Popup Transfer
		if(cbNoPopupTransfer.isSelected()){
			PreferencesUtil.setNoPopupTransferEnabled(true);
		}else{
			PreferencesUtil.setNoPopupTransferEnabled(false);
		}

		// Hide Myself
		if(cbHideSelf.isSelected()){
			PreferencesUtil.setHideSelfScreenCapure(true);
		}else{
			PreferencesUtil.setHideSelfScreenCapure(false);
		}

		// Last Bounds
		if(cbLastBounds.isSelected()){
			PreferencesUtil.setLastScreenShotLocUsed(true);
		}else{
			PreferencesUtil.setLastScreenShotLocUsed(false);
		}

		// Sent after the close-policy, return-policy and checkbox preferences above have been
		// written.
		BroadcastUtil.sendUpdateActionMapEvent(UCChatClient.context);

		UserDatabase database = UserDatabase.getDB(UCChatClient.context);
		// The stored 0 or 1 matches the test in loadPreference, where 0 means the first map
		// choice.
		if(rbGoogleMap.isSelected()){
			database.setMapOption(0);
		}else{
			database.setMapOption(1);
		}

		if(cbNotificationEnableBtn.isSelected()){
			database.setNotifyMessageOn(true);
		}else{
			database.setNotifyMessageOn(false);
		}

		if(cbDisplayNotificationContentBtn.isSelected()){
			database.setDisplayContent(true);
		}else{
			database.setDisplayContent(false);
		}

		// Stores the item's id, which equals its position in the model, so loadData can select it
		// again by index.
		LanguageItem item = (LanguageItem)ringBoxModel.getSelectedItem();
		PreferencesUtil.putInt(UCChatClient.context, "RING_SETTING", item.getId());
      
		// The same 0–100 to 0.0–1.0 conversion as the live test; for example, slider position 40
		// is stored as 0.4.
		float ringVolume = ringVolumeSlider.getValue() * 1.0F / 100.0F;
      if (ringVolume > 1.0F) {
          ringVolume = 1.0F; // UPS! Don't surpass the limit ^_^
      }
      PreferencesUtil.putFloat(UCChatClient.context, "RING_SETTING_VOLUME", ringVolume);
      
      // appVolumeSlider is only built on Windows, so this guard avoids touching a null field. The
      // mixer is set again here so the saved and applied volumes match.
      if (isWindows()) {
          float appVolume = appVolumeSlider.getValue() * 1.0F / 100.0F;
          if (appVolume > 1.0F) {
              appVolume = 1.0F; // UPS! Don't surpass the limit ^_^
          }
          PreferencesUtil.putFloat(UCChatClient.context, "APP_SETTING_VOLUME", appVolume);
          MixVolume.setVolume(appVolume);
      }
      
      // Stores the notice id, which is 0 when notice sounds are turned off.
      item = (LanguageItem)noticeBoxModel.getSelectedItem();
      PreferencesUtil.putInt(UCChatClient.context, "NOTICE_SETTING", item.getId());
      
		float noticeVolume = noticeVolumeSlider.getValue() * 1.0F / 100.0F;
      if (noticeVolume > 1.0F) {
    	  noticeVolume = 1.0F; // UPS! Don't surpass the limit ^_^
      }
      PreferencesUtil.putFloat(UCChatClient.context, "NOTICE_SETTING_VOLUME", noticeVolume);
      
      // true keeps in-app notifications with their own sound, and false selects system
      // notifications.
      PreferencesUtil.setDefaultPopupNotification(UCChatClient.context, rbDefaultNotice.isSelected());
      
		BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
		
		// Runs after RING_SETTING and RING_SETTING_VOLUME have been stored.
		SipPhoneService.reloadRingTone();
		
		// Hiding fires componentHidden, which stops any ring test. With confirmClicked set, it
		// leaves the app volume as just saved.
		this.setVisible(false);
	}

	/**
	 * Called by a test player when it stops. Players are matched by reference against the current
	 * fields, so a player that has already been replaced by a newer test matches neither field and
	 * leaves the icons untouched.
	 */
	@Override
	public void onAudioClipStop(AudioClipPlayer player) {
	   if (player == clip_ringin) {
           btnTest.setIcon(UIConstants.ICON_RING_TONE);
           btnTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test"));   
	   } else if (player == clip_notice) {
	      btnNoticeTest.setIcon(UIConstants.ICON_RING_TONE);
	      btnNoticeTest.setToolTipText(I18NUtil.getString("btn_ring_tone_test"));
	   }
	   
	}
	
}
