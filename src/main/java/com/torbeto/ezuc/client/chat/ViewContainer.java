/*
 * Hosts the main content area as a card layout that shows one page at a time. The pages are a
 * painted background, two phone-line panels, an incoming-call panel, a contact editor, a bulletin
 * view and any number of chat rooms keyed by room JID. Page changes go through switchView or
 * showBackgroundPage, which call onHide and onShow on the pages and notify registered
 * ViewListeners. currentPage holds the card name that getActiveComponent matches against each
 * view's id. Chat rooms are created on demand by JID pattern and capped by closing the oldest, and
 * a timer closes rooms left idle for over a minute.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bulletin.BulletinDetailPanel;
import com.torbeto.ezuc.client.bulletin.BulletinPanel;
import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.FaxDocRoom;
import com.torbeto.ezuc.client.chat.roomimpl.MultiUserChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.PhoneHistoryRoom;
import com.torbeto.ezuc.client.chat.roomimpl.WechatChatroom;
import com.torbeto.ezuc.client.contact.MyContactEditor;
import com.torbeto.ezuc.client.phone.PhoneIncomePanel;
import com.torbeto.ezuc.client.phone.PhonePanel;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppConstUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ViewContainer extends JPanel {

    private static final long serialVersionUID = 4210237413267681471L;

    /**
     * Idle threshold, in milliseconds, used by the timer cleanup.
     */
    private static final int ONE_MINUTE = 60000;

    /**
     * Loaded once on first use and shared by every instance, by getMinimumSize and by the
     * background panel's painting.
     */
    private static Image bgImage;

    public static final String PAGE_BACKGROUND = "BackgroundPanel";
    private static final String PAGE_PHONE_0 = "PhonePanel0";
    private static final String PAGE_PHONE_1 = "PhonePanel1";
    private static final String PAGE_PHONE_INCOME = "PhoneIncomePanel";
    private static final String PAGE_MY_CONTACT_EDITOR = "MyContactEditor";

    /**
     * Key: roomJID
     */
    private Map<String, IChatroom> mChatroomMap = new HashMap<String, IChatroom>();

    private static Image getViewContainerBackground() {
        if (bgImage == null) {
            String bgName = AppConstUtil.getBackgroundImgName();
            // The file name comes from AppConstUtil and is looked up under images/ on the
            // classpath; the loaded image is cached in bgImage.
            bgImage = new ImageIcon(ViewContainer.class.getClassLoader().getResource("images/" + bgName)).getImage();
        }

        return bgImage;
    }

    private CardLayout thisLayout = new CardLayout();

    /**
     * Card name of the page on screen: the room JID for chat rooms, the bulletin view id for
     * bulletins, and otherwise one of the PAGE_ constants.
     */
    private String currentPage = PAGE_BACKGROUND;

    /**
     * The background panel lives as long as the container; the phone, incoming-call and contact
     * editor panels are created on first show and set back to null by release.
     */
    private BackgroundPanel mPanelBg;
    private PhonePanel mPanelPhone0;
    private PhonePanel mPanelPhone1;
    private PhoneIncomePanel mPanelIncomePhone;
    private MyContactEditor mMyContactEditor;

    /**
     * The timer's thread hands each task on to the Swing event thread, where the task locks
     * ViewContainer.this, the same monitor the synchronized methods use.
     */
    private Timer timer = new Timer("ViewContainerTimer");

    /**
     * This is a test
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new ViewContainer());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public ViewContainer() {
        initGUI();

        // The first run comes after 30 seconds, then one every 30 seconds. Rooms untouched for
        // more than a minute are closed, except fake external-call rooms, fake fax rooms and the
        // room on screen. The room on screen gets its timestamp refreshed instead, which gives it
        // another minute. For example, a hidden room last touched 90 seconds ago is closed on the
        // next run.
        timer.schedule(new UCTimerTask() {

            @Override
            public void doRun() {
                if (mChatroomMap == null) {
                    return;
                }
                // Rooms are closed on the Swing event thread, which also lays out and paints this
                // panel; the timer's own thread only hands the task over.
                if (!SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeLater(this::run);
                    return;
                }

                synchronized (ViewContainer.this) {
                    // The values are copied first because closeChatRoomInternal removes map
                    // entries while the loop runs.
                    ArrayList<IChatroom> rooms = new ArrayList<>(mChatroomMap.values());
                    for (IChatroom room : rooms) {
                        // ignore fake JID
                        if (JidUtil.isFakeExternalCallJid(room.getChatroomID())
                                || JidUtil.isFakeFaxDocJid(room.getChatroomID())) {
                            continue;
                        }

                        // in last minute, ignore
                        if (System.currentTimeMillis() - room.getTimestamp() <= ONE_MINUTE) {
                            continue;
                        }

                        IView activeComp = getActiveComponent();
                        if (activeComp == room) {
                            // not to remove active one
                            room.setTimestamp(System.currentTimeMillis());
                        } else {
                            closeChatRoomInternal(room.getChatroomID());
                        }
                    }
                }

                // call GC
                Runtime.getRuntime().gc();
            }

        }, 30 * 1000L, 30 * 1000L);
    }

    /**
     * Closes at most one room: the least recently touched one that is not a fake external-call or
     * fax room. showChatroom calls this after opening a room past the cap. The room just shown has
     * a fresh timestamp, so it sorts last.
     */
    private void cleanTheOldestOne() {

        ArrayList<IChatroom> rooms = new ArrayList<>(mChatroomMap.values());
        // Sorts ascending by timestamp, so the oldest room comes first.
        Collections.sort(rooms, new Comparator<IChatroom>() {

            @Override
            public int compare(IChatroom o1, IChatroom o2) {
                if (o1.getTimestamp() - o2.getTimestamp() > 0) {
                    return 1;
                } else if (o1.getTimestamp() - o2.getTimestamp() < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // Prints the sorted JIDs and timestamps to standard output.
        for (int i = 0; i < rooms.size(); i++) {
            System.out.println("=>" + rooms.get(i).getChatroomID() + " " + rooms.get(i).getTimestamp());
        }

        for (IChatroom room : rooms) {
            // ignore fake JID
            if (JidUtil.isFakeExternalCallJid(room.getChatroomID())
                    || JidUtil.isFakeFaxDocJid(room.getChatroomID())) {
                continue;
            }

            closeChatRoomInternal(room.getChatroomID());

            Runtime.getRuntime().gc();
            return;
        }

    }

    private void initGUI() {

        try {
            // Only the background card exists at start; every other page is added when it is first
            // shown.
            setLayout(thisLayout);
            {
                mPanelBg = new BackgroundPanel();
                add(mPanelBg, PAGE_BACKGROUND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listeners are kept in the listenerList inherited from JComponent, under the ViewListener
     * class key.
     */
    public void addViewListener(ViewListener l) {
        listenerList.add(ViewListener.class, l);
    }

    public void removeViewListener(ViewListener l) {
        listenerList.remove(ViewListener.class, l);
    }

    protected void fireViewShown(String viewId, Intent viewIntent) {

        // The array holds class and listener pairs, so the loop steps by two and casts the element
        // that follows each matching class entry.
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ViewListener.class) {
                ((ViewListener) listeners[i + 1]).viewShown(viewId, viewIntent);
            }
        }

    }

    protected void fireViewHide(String viewId) {

        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ViewListener.class) {
                ((ViewListener) listeners[i + 1]).viewHide(viewId);
            }
        }

    }

    protected void fireViewClose(String viewId) {

        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ViewListener.class) {
                ((ViewListener) listeners[i + 1]).viewClosed(viewId);
            }
        }

    }

    /**
     * Returns the child IView whose view id equals currentPage. It returns null while the
     * background card is current, because BackgroundPanel is not an IView. This relies on each
     * view's id matching the card name it was added under.
     */
    public IView getActiveComponent() {
        Component[] comps = getComponents();
        for (Component comp : comps) {
            if (comp instanceof IView) {
                IView view = (IView) comp;
                if (currentPage != null && currentPage.equals(view.getViewId())) {
                    return view;
                }
            }
        }

        return null;
    }

    public MyContactEditor getMyContactEditor() {
        return mMyContactEditor;
    }

    /**
     * Looks up an open room by JID; returns null when no room with that JID is open.
     */
    public IChatroom getChatroom(String roomJID) {
        return mChatroomMap.get(roomJID);
    }

    /**
     * Builds a new set on each call, so the caller can keep or change it without touching the room
     * map.
     */
    public synchronized Collection<IChatroom> getChatroom(ChatroomType type) {
        Collection<IChatroom> matched = new HashSet<IChatroom>();
        Collection<IChatroom> rooms = mChatroomMap.values();
        for (IChatroom room : rooms) {
            if (room.getChatroomType() == type) {
                matched.add(room);
            }
        }
        return matched;
    }

    /**
     * Returns the map's live values view, which follows later opens and closes.
     */
    public Collection<IChatroom> getAllChatroom() {
        return mChatroomMap.values();
    }

    public boolean isChatroomOpened(String roomJID) {
        return mChatroomMap.containsKey(roomJID);
    }

    /**
     * True only while the room's card is on screen, since room cards are named by their JID.
     */
    public boolean isChatroomVisible(String roomJID) {
        return currentPage.equals(roomJID);
    }

    public boolean isBackgroundPageVisible() {
        return currentPage.equals(PAGE_BACKGROUND);
    }

    public boolean isIncomingViewVisible() {
        return currentPage.equals(PAGE_PHONE_INCOME);
    }
    
    /**
     * Each change of currentPage is logged together with the caller's reason.
     */
    private void setCurrentPage(String newPage, String reason) {
        Log.i(ViewContainer.class.getSimpleName(), reason + " currentPage is " + newPage);
        currentPage = newPage;
    }

    /**
     * If the view is already on screen it is not switched again. An intent with NO_RELOAD_IF_OPEN
     * set true does nothing; otherwise onShow runs again with the new intent and no listener event
     * fires. For a different view, the old one gets onHide and a hide event before the card flips,
     * and the new one then gets onShow and a shown event, so listeners see the hide before the
     * show.
     */
    private synchronized void switchView(IView view, String viewPageName, Intent viewIntent) {
        IView activeComp = getActiveComponent();
        // view already existed? no need for showing again
        if (activeComp == view) {
            if (activeComp instanceof IView) {
                if (viewIntent != null && viewIntent.getBooleanExtra("NO_RELOAD_IF_OPEN", false)) {
                    return;
                } else {
                    view.onShow(viewIntent);
                }
            }
        } else {
            if (activeComp instanceof IView) {
                activeComp.onHide();
                fireViewHide(activeComp.getViewId());
            }

            thisLayout.show(this, viewPageName);
            setCurrentPage(viewPageName, "switch");
            view.onShow(viewIntent);
            fireViewShown(view.getViewId(), viewIntent);
        }
    }

    /**
     * Hides whichever view is active, then flips to the background card. If the background is
     * already showing, no hide event fires, but the shown event for PAGE_BACKGROUND still does.
     */
    private synchronized void showBackgroundPage(String reason) {
        IView activeComp = getActiveComponent();
        if (activeComp != null) {
            if (activeComp instanceof IView) {
                activeComp.onHide();
                fireViewHide(activeComp.getViewId());
            }
        }

        thisLayout.show(this, PAGE_BACKGROUND);
        setCurrentPage(PAGE_BACKGROUND, reason);

        fireViewShown(PAGE_BACKGROUND, null);
    }

    public synchronized void showPhonePanel(String chatJid) {
        // check call line 0
        CallLine line0 = PhoneAgent.getInstance().getCallLine(0);
        if (line0 != null && line0.getLineInfo() != null) {
            PhoneLineInfo lineInfo0 = line0.getLineInfo();

            String jid = null;
            if (lineInfo0.getType() == 8 || lineInfo0.getType() == 10) {
                jid = lineInfo0.getNumber();
            } else {
                jid = lineInfo0.getJid();
            }
            if (jid != null && jid.equals(chatJid)) {
                showPhonePanel(0);
            }
        }

        // check call line 1
        CallLine line1 = PhoneAgent.getInstance().getCallLine(1);
        if (line1 == null || line1.getLineInfo() == null) {
            return;
        }
        PhoneLineInfo lineInfo1 = line1.getLineInfo();

        if (lineInfo1 != null) {
            String jid = null;
            if (lineInfo1.getType() == 8 || lineInfo1.getType() == 10) {
                jid = lineInfo1.getNumber();
            } else {
                jid = lineInfo1.getJid();
            }
            if (jid != null && jid.equals(chatJid)) {
                showPhonePanel(1);
            }
        }

    }

    /**
     * Indexes other than 0 and 1 are ignored. Each line's panel is created and added on first use
     * and reused after that.
     */
    public synchronized void showPhonePanel(int phoneLineIndex) {
        if (phoneLineIndex == 0) {
            if (mPanelPhone0 == null) {
                mPanelPhone0 = new PhonePanel(0);
                add(mPanelPhone0, PAGE_PHONE_0);
            }

            switchView(mPanelPhone0, PAGE_PHONE_0, null);
        } else if (phoneLineIndex == 1) {
            if (mPanelPhone1 == null) {
                mPanelPhone1 = new PhonePanel(1);
                add(mPanelPhone1, PAGE_PHONE_1);
            }

            switchView(mPanelPhone1, PAGE_PHONE_1, null);
        }

    }

    public synchronized void showPhoneIncomePanel(CallLine callLine) {
        if (mPanelIncomePhone == null) {
            mPanelIncomePhone = new PhoneIncomePanel();
            add(mPanelIncomePhone, PAGE_PHONE_INCOME);
        }

        // The line index is set before switching, so the panel's onShow already sees the current
        // line.
        mPanelIncomePhone.setCurrentPhoneIndex(callLine.getLineId());
        switchView(mPanelIncomePhone, PAGE_PHONE_INCOME, null);
    }

    public synchronized void showMyContactEditor(Intent intent) {
        if (mMyContactEditor == null) {
            mMyContactEditor = new MyContactEditor();
            add(mMyContactEditor, PAGE_MY_CONTACT_EDITOR);
        }

        // The intent must be non-null. The contact id is applied after switchView, so onShow runs
        // before setMyContactId. A missing contactid extra gives -1.
        switchView(mMyContactEditor, PAGE_MY_CONTACT_EDITOR, intent);
        long contactId = intent.getLongExtra("contactid", -1L);
        mMyContactEditor.setMyContactId(contactId);
    }

    private BulletinDetailPanel bulletinView = null;

    /**
     * One detail panel is reused for every bulletin: it is created for the first id and reloaded
     * with each later one. It is added again under its current view id before the switch, so the
     * card name matches what getActiveComponent compares.
     */
    public synchronized void showBulletin(Long bulletinId) {
        if (bulletinView == null) {
            bulletinView = new BulletinDetailPanel(bulletinId);
        } else {
            bulletinView.loadBulletin(bulletinId);
        }
        add(bulletinView, bulletinView.getViewId());
        switchView(bulletinView, bulletinView.getViewId(), null);
    }

    /**
     * The active view is checked before removal, because a removed panel can no longer be found by
     * getActiveComponent. The background is shown only when the bulletin was on screen.
     */
    public synchronized void closeBulletin(Long bulletinId) {
        String viewId = BulletinPanel.convertBulletinToViewId(bulletinId);
        boolean showBackGround = false;
        IView activeComp = getActiveComponent();
        if (activeComp == bulletinView) {
            showBackGround = true;
        }

        removeBulletinView(viewId);

        if (showBackGround) {
            showBackgroundPage("closeBulletin");
        }
    }

    public synchronized void showChatroom(String roomJID) {
        showChatroom(roomJID, new Intent());
    }

    /**
     * A null JID opens the external trunk call group room. An existing room is reused with
     * ROOM_INIT set false, and a new room gets ROOM_INIT set true.
     */
    public synchronized void showChatroom(String roomJID, Intent intent) {
        if (roomJID == null) {
            roomJID = "__EXTERNAL_TRUNK_CALL_GROUP__";
        }

        boolean cleanOne = false;
        IChatroom room = null;

        // cleanOne is set when nine or more rooms are already open before a new one is added. For
        // example, opening a tenth room leaves ten open, and cleanTheOldestOne then closes one to
        // bring the count back to nine.
        if (mChatroomMap.containsKey(roomJID)) {
            room = mChatroomMap.get(roomJID);
            if (intent != null) {
                intent.putExtra("ROOM_INIT", false);
            }
        } else {
            // create new one
            if (mChatroomMap.size() > 8) {
                cleanOne = true;
            }
            if (intent != null) {
                intent.putExtra("ROOM_INIT", true);
            }

            // The first matching JID pattern decides the room class, so the fake external-call and
            // fake fax checks take precedence over the rest. A JID that matches no pattern gets a
            // plain Chatroom.
            if (JidUtil.isFakeExternalCallJid(roomJID)) {
                room = new PhoneHistoryRoom(roomJID);
            } else if (JidUtil.isFakeFaxDocJid(roomJID)) {
                room = new FaxDocRoom(roomJID);
            } else if (JidUtil.isCustomerJid(roomJID)) {
                room = new WechatChatroom(roomJID, this);
            } else if (JidUtil.isEmployeeJid(roomJID) || JidUtil.isBcAnnouncerJid(roomJID)) {
                room = new Chatroom(roomJID, this);
            } else if (JidUtil.isAPIUserJid(roomJID)) {
                room = new Chatroom(roomJID, this);
            } else if (JidUtil.isChatJid(roomJID)) {
                room = new MultiUserChatroom(roomJID, this);
            } else if (JidUtil.isConfJid(roomJID)) {
                room = new ConferenceChatroom(roomJID, this);
            } else {
                room = new Chatroom(roomJID, this);
            }

            // The JID serves as both the map key and the card name, which isChatroomVisible and
            // getActiveComponent depend on.
            mChatroomMap.put(roomJID, room);
            add((Component) room, roomJID);
        }

        // Showing a room refreshes its timestamp. This keeps it out of the timer cleanup for the
        // next minute and places it last in cleanTheOldestOne's order.
        room.setTimestamp(System.currentTimeMillis());
        switchView(room, roomJID, intent);

        // Cleanup runs after the switch, so the newly shown room already holds the newest
        // timestamp.
        if (cleanOne) {
            cleanTheOldestOne();
        }
    }

    /**
     * Closes and removes every IView child whose id equals viewId, firing a close event for each
     * one.
     */
    private synchronized void removeBulletinView(String viewId) {
        Component[] comps = getComponents();
        for (Component comp : comps) {
            if (comp instanceof IView) {
                IView view = (IView) comp;
                if (view.getViewId().equals(viewId)) {
                    view.onClose();
                    fireViewClose(view.getViewId());
                    remove(comp);
                }
            }
        }
    }

    /**
     * If the other line is not idle, its panel is shown instead and nothing else happens.
     * Otherwise, and only while a phone page is on screen, the view moves on. It goes to the
     * background when no line info is given, to the external trunk call room when the info has no
     * JID, and otherwise to the room for the JID, or for the number when the type is 8 or 10.
     */
    public synchronized void hidePhonePanel(int phoneLineIndex, PhoneLineInfo lastLineInfo) {
        if (phoneLineIndex == 0) {
            CallLine line1 = PhoneAgent.getInstance().getCallLine(1);
            if (line1.getState() != CallState.IDLE) {
                showPhonePanel(1);
                return;
            }
        } else if (phoneLineIndex == 1) {
            CallLine line0 = PhoneAgent.getInstance().getCallLine(0);
            if (line0.getState() != CallState.IDLE) {
                showPhonePanel(0);
                return;
            }
        }

        if (PAGE_PHONE_0.equals(currentPage) || PAGE_PHONE_1.equals(currentPage)) {

            if (lastLineInfo == null) {
                showBackgroundPage("hidePhonePanel");
            } else if (lastLineInfo.getJid() == null) {
                showChatroom("__EXTERNAL_TRUNK_CALL_GROUP__");
            } else {
                String jid = null;
                if (lastLineInfo.getType() == 8 || lastLineInfo.getType() == 10) {
                    jid = lastLineInfo.getNumber();
                } else {
                    jid = lastLineInfo.getJid();
                }

                showChatroom(jid);
            }
        }
    }

    public synchronized void hidePhoneIncomePanel() {
        showBackgroundPage("hidePhoneIncomePanel1");
    }

    /**
     * Shows the background only when there is no line info or the info has no JID; otherwise it
     * does nothing.
     */
    public synchronized void hidePhoneIncomePanel(PhoneLineInfo lastLineInfo) {
        if (lastLineInfo == null || lastLineInfo.getJid() == null) {
            showBackgroundPage("hidePhoneIncomePanel2");
        }
    }

    public synchronized void hideMyContactEditor() {
        showBackgroundPage("hideMyContactEditor");
    }

    /**
     * Must called when the chatroom will never be used. Otherwise, you have
     * memory leaking.
     *
     * @param roomJID
     */
    public synchronized void closeChatroom(String roomJID) {
        // JIDs with no open room are ignored.
        IChatroom chatroom = mChatroomMap.get(roomJID);
        if (chatroom == null) {
            return;
        }

        // Decided before closing, because afterwards the room is no longer a child and
        // getActiveComponent cannot report it. The background is also shown when no view was
        // active.
        boolean showBackGround = false;
        IView activeComp = getActiveComponent();
        if (activeComp == null || activeComp == chatroom) {
            showBackGround = true;
        }

        closeChatRoomInternal(roomJID);

        if (showBackGround) {
            showBackgroundPage("closeChatroom");
        }
    }

    /**
     * Leaves the shown page unchanged, so callers choose the next page. The order is onClose, then
     * the close event, then removal from the map and from the container.
     */
    private synchronized void closeChatRoomInternal(String roomJID) {
        Log.i(ViewContainer.class.getSimpleName(), "closeChatRoomInternal " + roomJID);
        IChatroom chatroom = mChatroomMap.get(roomJID);
        if (chatroom == null) {
            return;
        }

        chatroom.onClose();
        fireViewClose(chatroom.getViewId());

        mChatroomMap.remove(roomJID);
        remove((Component) chatroom);
        chatroom = null;

        // Memory saving
        System.gc();
    }

    /**
     * Closes and removes every page except the background, resets the phone, incoming-call and
     * contact editor panel fields, and shows the background. onClose is called, but no close
     * events fire. The room map is cleared last.
     */
    public synchronized void release() {
        Component[] comps = getComponents();
        for (Component comp : comps) {
            if (comp != mPanelBg) {
                if (comp instanceof IView) {
                    ((IView) comp).onClose();
                }
                remove(comp);
            }
        }

        // currentPage is set first so that showBackgroundPage finds no active view and fires no
        // hide event for pages already removed.
        currentPage = PAGE_BACKGROUND;
        mPanelPhone0 = null;
        mPanelPhone1 = null;
        mPanelIncomePhone = null;
        mMyContactEditor = null;
        showBackgroundPage("closeChatroom");
        mChatroomMap.clear();
    }

    @Override
    public Dimension getMinimumSize() {
        // The container asks for at least the background image's pixel size.
        Image bg = ViewContainer.getViewContainerBackground();
        return new Dimension(bg.getWidth(null), bg.getHeight(null));
    }

    /**
     * The background card fills itself with the chat room background colour and draws the shared
     * image centred.
     */
    class BackgroundPanel extends JPanel {

        private static final long serialVersionUID = -1540538569856097318L;

        @Override
        public void paintComponent(Graphics g) {
            Image bg = getViewContainerBackground();

            int w = getWidth();
            int h = getHeight();
            int imgW = bg.getWidth(this);
            int imgH = bg.getHeight(this);

            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(UIConstants.BACKGROUND_CHATROOM);
            g2d.fillRect(0, 0, w, h);
            // Centring example: an 800x600 panel and a 200x100 image give an offset of (300, 250).
            // A panel smaller than the image gives negative offsets, so the image is clipped on
            // each side.
            g2d.drawImage(bg, (w - imgW) / 2, (h - imgH) / 2, this);
        }
    }
}
