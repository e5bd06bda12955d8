/*
 * Shows a small undecorated, always-on-top popup that announces an incoming message. showWin fills
 * in a photo, a title and a styled preview of the message, then starts a five-second timer. When
 * that timer fires, hideWin marks the window hidden and starts a fade timer that lowers the alpha
 * of the rounded panel's gradient every 20 ms. Once alpha drops below the minimum, timeout
 * disposes the window unless the state has been set back to shown in the meantime; a new showWin
 * stops the fade and resets alpha and state. The user can drag the popup, with each position saved
 * to preferences, click it to hide it and bring the client forward, or close it, which saves
 * "-1,-1" as the position.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.emoticons.EmoticonUtils;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.HistoryTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.text.MsgTextWriter;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PopupNotificationWindow extends javax.swing.JFrame {

	/**
	 * Milliseconds the popup stays fully visible before hideWin starts the fade.
	 */
	private static final int TIMEOUT = 5000;
	private static final int ALPHA_MAX = 255;
	private static final int ALPHA_MIN = 100;
	/**
	 * Fade step: alpha falls by 4 on each 20 ms tick, so starting at 255 it reaches 99 after 39
	 * ticks, about 780 ms, which is the first value below ALPHA_MIN and ends the fade.
	 */
	private static final int ALPHA_DIFF = 4;
	private static final int ALPHA_DURATION = 20;
	
	private RoundedCornerPanel contentPane;
	private JLabel lblLogo;
	private JSeparator jSeparator1;
	private JLabel lblClose;
	private PersonalPhoto lblHeadIcon;
	private JLabel lblName;
	private JTextPane lblLastMsg;
	
    /**
     * Mouse position on screen and window position at the moment of the press; a drag moves the
     * window by the offset from the former, added to the latter.
     */
    private Point pressedPoint;
    private Point pressedLocation;
    
    private BroadcastReceiver receiver = null;
    private IntentFilter filter = null;
    
    /**
     * Current alpha of both gradient colours, reset to ALPHA_MAX by showWin and lowered by the
     * fade timer; increment is set only here, so the fade only ever makes the panel more
     * transparent.
     */
    private int alpha = ALPHA_MAX;
    private int increment = -1 * ALPHA_DIFF;
    
	private Timer fadeoutTimer;
	private Timer showTimeoutTimer;
    
    /**
     * 1 while the popup is showing, 0 before the first showWin and once hiding has begun; hideWin
     * does nothing in state 0, and timeout disposes only in state 0.
     */
    private int state = 0;

    public PopupNotificationWindow() {
        super();
        setTitle(I18NUtil.getAppName());
        setIconImages(UIConstants.APP_ICONS);
        // A window that is not focusable does not take keyboard focus when it is shown, so the
        // popup does not pull focus away from another window.
        setFocusableWindowState(false);
        
        initGUI();
        initReceiver();
        
        fadeoutTimer = new Timer (ALPHA_DURATION, new ActionListener () {
        	public void actionPerformed(ActionEvent event) { 
        		// The last tick does not redraw: once alpha falls below ALPHA_MIN the timer stops
        		// and timeout decides whether to dispose.
        		alpha = alpha + increment;
        		if (alpha < ALPHA_MIN) {
        			fadeoutTimer.stop();
        			timeout();
        		} else {
                    draw();
        		}
             }
        });
        
        showTimeoutTimer = new Timer (TIMEOUT, new ActionListener () {
           public void actionPerformed(ActionEvent event) { 
        	   // The timer stops itself on its first tick, so it works as a one-shot delay that
        	   // showWin restarts.
        	   showTimeoutTimer.stop();
        	   hideWin();
           }
        });
    }

    
    /**
     * Colours are immutable, so both gradient colours are rebuilt with the current alpha, and the
     * panel must be repainted to show them.
     */
    private void draw() {
    	contentPane.setFromColor(new Color(128,128,128, alpha));
    	contentPane.setToColor(new Color(32,32,32, alpha));
    	contentPane.repaint();
    }
    
	private void initGUI() {
		try {
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Must come before the translucent background is set at the end of this method,
			// because a decorated frame rejects a non-opaque background.
			this.setUndecorated(true);

			// Used below to give the photo smaller top and bottom insets on macOS.
			String osName = System.getProperties().getProperty("os.name").toLowerCase();

			{
				// Starts with the top colour at ALPHA_MIN and the bottom colour at full alpha;
				// draw replaces both before the window is first shown.
				contentPane = new RoundedCornerPanel(8, (float) 1, new Color(0x606060), 1, new Color(128,128,128, ALPHA_MIN), new Color(32,32,32, alpha));
				GridBagLayout contentPaneLayout = new GridBagLayout();
				getContentPane().add(contentPane, BorderLayout.CENTER);
				contentPane.setLayout(contentPaneLayout);
				contentPane.setPreferredSize(new java.awt.Dimension(473, 143));
				// Pressing and dragging anywhere on the panel moves the window, while a click
				// hides it and asks the client to come to the front.
				contentPane.addMouseMotionListener(new MouseMotionAdapter() {
					public void mouseDragged(MouseEvent evt) {
						lblLogoMouseDragged(evt);
					}
				});
				contentPane.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent evt) {
						lblLogoMousePressed(evt);
					}

					public void mouseClicked(MouseEvent evt) {
						hideWin();
						UCChatClient.getInstance().handleMoveToFront();
					}
				});
			}
			
			{
				lblLogo = new JLabel();
				// Grid: row 0 holds the logo over columns 0 to 2 and the close icon in column 3,
				// row 1 a separator over all four columns, and rows 2 and 3 the photo in column 0
				// with the name and message beside it in column 1.
				contentPane.add(lblLogo, new GridBagConstraints(0, 0, 3, 1,
						1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(4, 8, 4, 0), 0, 0));
				lblLogo.setIcon(UIConstants.ICON_LOGO20);
				lblLogo.setText(I18NUtil.getAppName());
				lblLogo.setFont(UIConstants.FONT_12_PLAIN);
				lblLogo.setForeground(Color.LIGHT_GRAY);
				lblLogo.setPreferredSize(new java.awt.Dimension(20, 20));
			}
			{
				lblClose = new JLabel();
				contentPane.add(lblClose, new GridBagConstraints(3, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 8), 0, 0));
				lblClose.setIcon(UIConstants.ICON_CLOSE);
				lblClose.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						// Closing disposes at once without the fade and stores "-1,-1" as the
						// popup position, the same preference that dragging writes as "x,y".
						dispose();
						PreferencesUtil.setPopupNotification(UCChatClient.context,"-1,-1");
					}
					
					@Override
					public void mouseEntered(MouseEvent e) {
						lblClose.setIcon(UIConstants.ICON_CLOSE_OVER);
					}
					
					@Override
					public void mouseExited(MouseEvent e) {
						lblClose.setIcon(UIConstants.ICON_CLOSE);
					}
				});
			}
			{
				jSeparator1 = new JSeparator();
				contentPane.add(jSeparator1, new GridBagConstraints(0, 1, 4, 1,
						1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				jSeparator1.setForeground(new java.awt.Color(128, 128, 128));
				jSeparator1.setBackground(new java.awt.Color(112, 112, 112));
			}
			{
				lblHeadIcon = new PersonalPhoto();
				// Both branches place the photo in column 0 across rows 2 and 3; only the top and
				// bottom insets differ.
				if (osName.indexOf("mac") >= 0) {
					contentPane.add(lblHeadIcon, new GridBagConstraints(0, 2, 1, 2,
							0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
				}
				else {
					contentPane.add(lblHeadIcon, new GridBagConstraints(0, 2, 1, 2,
							0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
				}
				lblHeadIcon.setPreferredSize(new java.awt.Dimension(48, 48));
				lblHeadIcon.setMinimumSize(new java.awt.Dimension(48, 48));
			}
			{
				lblName = new JLabel();
				lblName.setForeground(Color.WHITE);
				contentPane.add(lblName, new GridBagConstraints(1, 2, 1, 1,
						1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets(10, 12, 0, 10), 0, 0));
				lblName.setFont(UIConstants.FONT_14_PLAIN);
			}
			// A transparent, left-aligned flow panel with no gaps holds the message pane, so the
			// pane keeps its preferred size while the grid cell stretches only the panel.
			JPanel jPanel1 = new JPanel();
			{
				FlowLayout jPanel1Layout = new FlowLayout();
				jPanel1Layout.setHgap(0);
				jPanel1Layout.setVgap(0);
				jPanel1Layout.setAlignment(FlowLayout.LEFT);
				jPanel1.setLayout(jPanel1Layout);
				jPanel1.setOpaque(false);
			}
			{
				lblLastMsg = new JTextPane();
				jPanel1.add(lblLastMsg);
				lblLastMsg.setFont(UIConstants.FONT_14_PLAIN);
				lblLastMsg.setForeground(Color.WHITE);
				lblLastMsg.setOpaque(false);
				lblLastMsg.setEnabled(true);
				lblLastMsg.setEditable(false);
				lblLastMsg.setCaret(new MyCaret());
			}
			contentPane.add(jPanel1, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

			// A zero-alpha background makes the frame itself transparent, so only the rounded
			// panel is drawn; if the platform lacks per-pixel translucency this call throws, and
			// the catch below prints the error.
			this.setBackground(new Color(0, 0, 0, 0));
			this.setAlwaysOnTop(true);
			this.setResizable(false);
			this.setSize(400, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void lblLogoMousePressed(MouseEvent evt) {
		// Both points are in screen coordinates, so moving the window during the drag does not
		// change the measured offset.
		pressedPoint = evt.getLocationOnScreen();
		pressedLocation = PopupNotificationWindow.this.getLocation();
	}

	private void lblLogoMouseDragged(MouseEvent evt) {
		Point currentPoint = evt.getLocationOnScreen();		

		// For a press at (500, 300) with the window at (1200, 800), dragging to (520, 290) moves
		// the window to (1220, 790).
		int diffX = currentPoint.x - pressedPoint.x;
		int diffY = currentPoint.y - pressedPoint.y;
		
		int x = pressedLocation.x + diffX;
		int y = pressedLocation.y + diffY;

		PopupNotificationWindow.this.setLocation(x, y);
		// Written on every drag event, so the stored position is always the last place the window
		// was moved to.
		PreferencesUtil.setPopupNotification(UCChatClient.context,x + "," + y);
	}

	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		
		filter = new IntentFilter();
		UCChatClient.context.registerReceiver(receiver, filter);
	}
	
	/**
	 * Starts the fade only from the shown state and sets state to 0 at once, so the timeout timer
	 * and a click cannot start the fade twice.
	 */
	public synchronized void hideWin() {
		if (state == 0) return;
		
		fadeoutTimer.start();
		state = 0;
	}
	
	/**
	 * Content is filled in first; then the state is set to shown, any running fade is stopped, and
	 * alpha and the panel colours are reset before the window becomes visible. Any failure along
	 * the way is only logged.
	 */
	public synchronized void showWin(String targetJid, String msgTitle, String msgContent, int hasMeCount) {
		try {
			setPhoto(targetJid);
			setMsgContent(msgTitle, msgContent, hasMeCount);
			state = 1;
			fadeoutTimer.stop();
			alpha = ALPHA_MAX;
			draw();
			setVisible(true);
			toFront();
			showTimeoutTimer.stop();
			// Stopping before starting restarts the countdown, so each new message gets a full
			// five seconds.
			showTimeoutTimer.start();
		} catch(Throwable t) {
			Log.e(PopupNotificationWindow.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}
	
	/**
	 * Chooses the photo and a provisional name by the kind of JID, tested in this order.
	 * setMsgContent runs next and replaces the name text with the message title, so what stays
	 * visible from here is the photo and, for customers, the channel icon beside the name.
	 */
	private void setPhoto(String chatJid){
		Context ctx = UCChatClient.context;
		
		// A null JID gets the general notice picture.
		if (chatJid == null) {
			setImage(UIConstants.ICON_GENERAL_NOTICE.getImage());
		} else if (JidUtil.isCustomerJid(chatJid)) {
			LiteCustomer customer = CustomerManager.getCustomerInfo(ctx, JidUtil.convertKey(chatJid));
			if (customer != null) {
				this.lblName.setText(customer.getNickname());
				// Customer types 0, 1 and 2 each get their own channel icon, which sits to the
				// right of the name because the text position is set to the left.
				if (customer.getType() == 0) {
					this.lblName.setIcon(UIConstants.ICON_WECHAT_GREEN);
				}else if (customer.getType() == 1) {
					this.lblName.setIcon(UIConstants.ICON_LINE_GREEN);
				}else if (customer.getType() == 2) {
					this.lblName.setIcon(UIConstants.ICON_WEBCHAT_BLUE);
				}
				lblName.setHorizontalTextPosition(SwingConstants.LEFT);
				this.setImage(CustomerManager.getContactImage(customer, 48, false));
			} else {
				// When the customer is not known locally, its details are requested from the web
				// agent and the raw JID is shown meanwhile.
				WebAgent.getInstance().getCustomerInfo(JidUtil.convertKey(chatJid));
				this.lblName.setText(chatJid);
			}
		} else if (JidUtil.isFakeExternalCallJid(chatJid)) {
			this.lblName.setText(I18NUtil.getString("phone_history_label_external"));
			this.setImage(UIConstants.ICON_EXTERNAL_CALL.getImage());
		}else if (JidUtil.isFakeFaxDocJid(chatJid)) {
			this.lblName.setText(I18NUtil.getString("fax_doc_label_external"));
			this.setImage(UIConstants.ICON_FAX_DOC.getImage());
		}else if (JidUtil.isBcAnnouncerJid(chatJid)) {
			this.lblName.setText(I18NUtil.getAppName());
			this.setImage(UIConstants.ICON_LOGO48.getImage());
		}else if(JidUtil.isMyContactJid(chatJid)){
			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, chatJid);
			LiteMyContact myContact = ContactManager.getExternalContact(ctx, chatJid);
			this.lblName.setText(ChatRoomUtil.getMyContactRoomTitle(ctx, chatRoomInfo, myContact));
			this.setImage(ContactManager.getExternalContactImage(myContact, 48, false, true));
		}else if(JidUtil.isAPIUserJid(chatJid)){
			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, chatJid);
			MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(ctx, chatJid);
			this.lblName.setText(ChatRoomUtil.getMessageChannelRoomTitle(ctx, chatRoomInfo, messageChannel, chatJid));
			this.setImage(MessageChannelManager.getMessageChannelImage(messageChannel, 48, false, true));
		} else if (JidUtil.isChatJid(chatJid)) {
			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, chatJid);
			List<String> participantList = UCDBChatRoom.findChatRoomParticipants(ctx, chatRoomInfo.getChatRoomId());
			this.lblName.setText(ChatRoomUtil.getChatRoomTitleForList(ctx, chatRoomInfo, participantList, null));
			
			// A null or empty participant list falls back to the idle conference-room picture;
			// otherwise a combined picture is built from the participants, using a fresh, empty
			// cache on each call.
			if (participantList == null || participantList.size() <= 0){
				this.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
			}else{
				Map<String, LiteContact> userCacheMap = new HashMap<String, LiteContact>();
				this.setImage(GraphicUtil.getChatRoomImage(ctx, participantList, userCacheMap, false, true));
			}
		} else if (JidUtil.isConfJid(chatJid)) {
			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, chatJid);
			LiteConferenceRoom liteMeetme = MeetmeManager.getStaticMeetme(ctx, chatRoomInfo.getChatRoomId());
			this.lblName.setText(ChatRoomUtil.getConfRoomTitle(ctx, chatRoomInfo, liteMeetme));
			this.setImage(UIConstants.ICON_CONFERENCEROOM_USING_48.getImage());
		}else if(JidUtil.isEmployeeJid(chatJid)||JidUtil.isLocationJid(chatJid)){
			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, chatJid);
			LiteContact empCall = ContactManager.getContact(ctx, chatJid);
			String contactName = ChatRoomUtil.getEmpRoomTitle(ctx, roomInfo, empCall, chatJid);
			this.lblName.setText(contactName);
			
			Image image = ContactManager.getContactImage(empCall, 48, false, true);
			this.setImage(image);
		}else {
			this.setImage(UIConstants.ICON_GENERAL_NOTICE.getImage());
		}
	}
	
    /**
     * getWidth and getHeight return -1 while an image's size is not yet known, so an image that is
     * null or not yet loaded falls back to the generic person picture.
     */
    public void setImage(Image image) {
    	if (image != null && image.getWidth(this) > 0 && image.getHeight(this) > 0) {
    		lblHeadIcon.setImage(image);
    	} else {
    		lblHeadIcon.setImage(UIConstants.ICON_PERSON48.getImage());
    	}
    }
    
    /**
     * Runs when the fade ends; it disposes only if the state is still 0, so a window shown again
     * in the meantime stays open.
     */
    public synchronized void timeout() {
    	if (state == 0) {
    		this.dispose();
    	}
    }
    
	@Override
	public void dispose() {
		// Both timers are stopped as well, so neither can call hideWin or timeout after the window
		// is gone.
		super.dispose();
		
		fadeoutTimer.stop();
		showTimeoutTimer.stop();
	}
	

	/**
	 * Clears the pane and rebuilds the preview: a red mention tag comes first when hasMeCount is
	 * above 0, followed by either a phone icon with its text, a sticker placeholder or the
	 * converted message text.
	 */
	private void setMsgContent(String msgTitle, String lastMsg, int hasMeCount) throws BadLocationException {
			lblName.setText(msgTitle);
			
			StyledDocument doc = (StyledDocument)lblLastMsg.getDocument();
     	   	Style style = doc.addStyle("StyleName", null);
     	   	// The red style is used only for the mention tag; the other inserts pass null and keep
     	   	// the pane's white foreground.
     	   	StyleConstants.setForeground(style, new Color (173,0,0));
     
     	   	lblLastMsg.setText("");
		   	if(lastMsg.startsWith("[PHONE_TALKING]")||lastMsg.startsWith("[PHONE_CANCEL]")||lastMsg.startsWith("[PHONE_CANCEL_IN]")||lastMsg.startsWith("[PHONE_CANCEL_OUT]")){
		   		
		   	 //將電話Icon補上
		   		lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);
		   		
		   		// The first space-separated token is the phone key that picks the icon, and
		   		// everything after it, leading space included, follows the icon; for example
		   		// "[PHONE_CANCEL] 00:12" gives the key "[PHONE_CANCEL]" and the text " 00:12".
		   		String[] terms = lastMsg.split(" ");
				String phoneKey = terms[0];
				String phoneIconPath = ChatRoomManager.getPhoneIconPath(phoneKey);
				ImageIcon phoneIcon = GraphicUtil.getScaledIcon(phoneIconPath, 16, 16);

				String remainText = lastMsg.substring(phoneKey.length());
				try {
					lblLastMsg.insertIcon(phoneIcon);
					lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), remainText, null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
		   	}else {
		   		// Sticker content is not rendered; a localized sticker label in brackets takes its
		   		// place.
		   		if (EmoticonUtils.isStickerContent(lastMsg)) {
		   			lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);
		   			String content = "[" + I18NUtil.getString("chat_msg_type_sticker") + "]";
		   			lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), content, null);
		   		}
		   		else {
		   			lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);
		   			setMessage(lastMsg);
		   		}
		   	} 			
	}
	
	private void setMessage(String content) throws BadLocationException {
		// Newlines become spaces so the preview stays on one line before the converter writes the
		// text into the pane through a history writer at size 14.
		String msgContent = content.replace("\n", " ");
		MsgTextWriter writer = new HistoryTextWriter(lblLastMsg, 14, -1);
		try {
			MsgTextConverter.convertAndAppendText(msgContent, writer);
		} catch(UCThreadException e) {
		}
	}
	
	class MyCaret extends DefaultCaret {
	   // keeps the text pane from scrolling to the caret
	   protected void adjustVisibility(Rectangle nloc) { 
		} 
	}
}
