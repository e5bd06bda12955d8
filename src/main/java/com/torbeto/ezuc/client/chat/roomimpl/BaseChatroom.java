/*
 * Base Swing panel for a chat room that loads stored messages into a MessageArea in pages, inserts
 * date header rows, and sends each message to the matching render call by sender and type. Loads
 * run on new threads and hold msgLock. Each load reads message headers through ChatRoomManager or
 * UCDBMessage and turns them into display maps with getChatHistory. appendMessage or
 * appendOldMessage then renders those maps, and updateMessageIdRange widens the start/end window
 * that the next page query starts from. Scroll callbacks, onShow and the search bar pick which
 * load runs, and checkFloatingPanelDisp then shows either a jump arrow or a strip with the newest
 * unseen message. Subclasses supply the room type and quote handling, and must build mMessageArea
 * before getMessageLayerPanel and the search bar before onShow.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.ChatRoomMember;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.MessageDropperField;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.chat.action.DialOutbound;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.component.ThinLineBorder;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.emoticons.EmoticonUtils;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.HistoryTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.text.MsgTextWriter;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LastMsg;
import com.torbeto.ezuc.client.util.MessageContentUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.task.MarkRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Base chat room
 */
public abstract class BaseChatroom extends JPanel implements IChatroom,MessageArea.MessageAreaCallback,MessageDropperField
{
    /**
     * Number of neighbours fetched on each side of a target message when the area is rebuilt
     * around it, by loadMessagePacketId or by the trimming branches of loadMessageAfter and
     * loadMessageBefore.
     */
    private static final int			MSG_COUNT_FOR_JUMP    = 15;

    private static final long			serialVersionUID      = 4805805704582911646L;

    /**
     * Page size for the first load, for reloading the latest messages and for older history;
     * onScrollBottom also uses it as the limit for newer messages.
     */
    private int LOAD_OLD_HISTORY_SIZE = 30;

    /**
     * Once the message area holds more than this many items, the next page load clears it and
     * rebuilds around the current edge, so the area does not grow without bound.
     */
    private int MSG_SIZE_LIMIT = 500;

    /**
     * Title builders list at most this many names; from the sixth entry on they append the
     * many-participants text with the full count instead.
     */
    private static final int            COUNT_TO_SHORT        = 5;

    /**
     * Last message floating panel height
     */
    private static final int            LAST_MSG_HEIGHT       = 35;

    /**
     * Size and margins of the round jump-to-latest arrow; the resize listener in
     * getMessageLayerPanel keeps it this far from the bottom-right corner.
     */
    private static final int            ICON_SIZE             = 40;
    private static final int            ICON_SHIFT_X          = 18;
    private static final int            ICON_SHIFT_Y          = 8;

    /**
     * Maps packet id to database id for messages whose content is loaded lazily. getChatHistory
     * fills it, onShow requests each entry again, and updateMessageContent removes a packet once
     * its content arrives.
     */
    protected ConcurrentHashMap<String, Long> lazyContentMap = new ConcurrentHashMap<>();

    // MessageArea, message display area
    protected MessageArea     mMessageArea;

    /**
     * Own jid and short display name, refreshed by updateMyProfile and passed to every addMy*
     * render call.
     */
    protected String myJid;
    protected String myDisplayName;

    protected JPanel            mPanrent              = null;

    /**
     * Chat room jid
     */
    protected String            mRoomJid              = null;

    /**
     * Chat room display name
     */
    protected String            mRoomDisplayName      = null;

    /**
     * Text box used for inputting message
     */
    protected MessageInput         txtMessage;

    /**
     * File upload callback
     */
    protected FileSelectionCallback fileSelectionCallback;

    /**
     * Monitor shared by every page load and by the progress, content and status updates, so a
     * background load and an incoming update never change the message area at the same time.
     */
    protected Object            msgLock               = new String("msgLock");

    /**
     * Value returned by getTimestamp; it starts at construction time and changes only through
     * setTimestamp.
     */
    private long                mTimestamp            = System.currentTimeMillis();

    /**
     * Whether the most recent message is shown
     */
    private boolean             lastMsgShown;

    /**
     * Timestamp of the next date (starting from the message's date) of the most recent message.
     *
     * Used to decide where a date message is inserted when messages are appended.
     */
    private long                bottomNextDateTag     = -1;

    /**
     * Message id range
     */
    private String              startPacketId;
    private String              endPacketId;
    /**
     * Server times of the oldest and newest messages in the area, or -1 when it is empty.
     * getChatMsgsBefore and getChatMsgsAfter page from these bounds, and cleanUpTimestamp resets
     * them before each rebuild.
     */
    private long                startMsgTimestamp     = -1;
    private long                endMsgTimestamp       = -1;
    /**
     * Newest server time seen in this room, seeded in the constructor from the latest stored
     * message. Unlike the window bounds, cleanUpTimestamp never resets it, so
     * fetchLastNewIncomingMsg keeps the same bound after a jump.
     */
    private long                lastMsgTimestamp      = -1;

    /**
     * Message shown in the floating strip. fetchLastNewIncomingMsg sets it, and every load that
     * reaches the latest message sets it back to null.
     */
    private Message             mLastMsg;

    /**
     * Both actions are built with showText true, so their labels start in Action.NAME.
     */
    protected FavoriteAction favoriteAction = new FavoriteAction(true);

    protected NotificationAction notificationAction = new NotificationAction(true);

    /**
     * Round arrow overlay; checkFloatingPanelDispSwing shows at most one of it and the strip below
     * at a time.
     */
    private JPanel mFloatingPanel;

    private JPanel mFloatingMsgPanel;

    private JTextPane mLastMsgPane;

    // Content search state
    private JPanel mSearchControlPanel;
    private JLabel mSearchKeyLabel;
    private JLabel mSearchIndexLabel;
    private JLabel mSearchUpBtn;
    private JLabel mSearchDownBtn;
    protected boolean mForContentSearch;
    protected String mContentSearchKey;
    protected List<String> mSearchPacketIdList;
    /**
     * Position in mSearchPacketIdList of the match on screen, -1 when no search is active.
     * mLastPacketId holds the packet id at that position and is passed to render calls together
     * with the search key.
     */
    protected int mSearchIndex = -1;
    protected String mLastPacketId;

    // initialized
    private boolean mInit = false;

    /**
     * Stores the room jid and parent, seeds lastMsgTimestamp, loads the user's own profile and
     * builds the upload callback. No widgets are created here, so subclasses build mMessageArea,
     * the input and the panels.
     */
    public BaseChatroom(String roomJid,JPanel parent)
    {
        // Current chat room jid
        this.mRoomJid = roomJid;

        this.mPanrent = parent;

        // A bound of -1 asks for the room's latest stored message; fetchLastNewIncomingMsg calls
        // the same method with lastMsgTimestamp instead.
        Message msg = ChatRoomManager.findLastMsg(UCChatClient.context, mRoomJid, -1);
        if(msg != null)
        {
            lastMsgTimestamp = msg.getServerTime();
        }

        // User profile
        updateMyProfile();

        // Upload callback: any text typed in the input travels with the file as its extra info.
        // Once that text is taken, the input is cleared and the room's pending message is deleted
        // from the user database.
        fileSelectionCallback = new FileSelectionCallback()
        {
            @Override
            public void onSendFile(File file, boolean original)
            {
                String extraInfo = null;
                if (txtMessage != null)
                {
                    extraInfo = txtMessage.getMessageTextWithIconKey();
                    if (TextUtils.isNotBlank(extraInfo))
                    {
                        txtMessage.setText(StringUtils.EMPTY);
                        UserDatabase database = UserDatabase.getDB(UCChatClient.context);
                        database.deletePendingMessage(mRoomJid);
                    }
                }
                // The file always goes to this room alone, with this panel passed as the context
                // for the upload.
                List<ChatReceiver> chatReceiverList = new ArrayList<>();
                chatReceiverList.add(new ChatReceiver(mRoomJid));
                ChatActionUtil.uploadFile(chatReceiverList, file, original, extraInfo, BaseChatroom.this);
            }

            @Override
            public String getRoomName()
            {
                return mRoomDisplayName;
            }
        };
    }

    /**
     * Reads the logged-in jid from preferences and resolves it to a contact short name; render
     * calls read these cached fields, so call it again whenever the profile may have changed.
     */
    protected void updateMyProfile()
    {
        Context ctx = UCChatClient.context;
        myJid = PreferencesUtil.getUserJid(ctx);

        LiteContact myContact = ContactManager.getContact(ctx, myJid);
        myDisplayName = ContactManager.getContactShortName(ctx, myContact);
    }

    @Override
    public String getChatroomID()
    {
        return mRoomJid;
    }

    /**
     * Joins ChatRoomMember titles with the localized comma. The index counts every item, including
     * skipped non-member entries, so with 7 items the loop appends up to five titles and then the
     * many-participants text formatted with "" and 7. A null list gives an empty string.
     */
    protected String getDispTitle(List<ChatRoomItem> contacts)
    {
        StringBuffer b = new StringBuffer();
        String comma = I18NUtil.getString("comma"); //$NON-NLS-1$
        boolean first = true;

        for (int i = 0; contacts != null && i < contacts.size(); i++)
        {
            if (i >= COUNT_TO_SHORT)
            {
                b.append(String.format(I18NUtil.getString("chat_label_many_participants"), "", contacts.size()));
                break;
            }

            ChatRoomItem m = contacts.get(i);
            if (m instanceof ChatRoomMember)
            {
                if (!first)
                {
                    b.append(comma);
                }

                ChatRoomMember crm = (ChatRoomMember) m;
                b.append(crm.getTitle());

                first = false;
            }
        }
        return b.toString();
    }

    /**
     * Same as getDispTitle, but every contact is named. For 3 contacts it returns the three short
     * names joined by the comma; for 6 it stops after five names and adds the text with the count
     * 6.
     */
    protected String getContactDispTitle(List<LiteContact> participants)
    {
        StringBuffer b = new StringBuffer();
        String comma = I18NUtil.getString("comma"); //$NON-NLS-1$
        boolean first = true;

        for (int i = 0; participants != null && i < participants.size(); i++)
        {
            if (i >= COUNT_TO_SHORT)
            {
                b.append(String.format(I18NUtil.getString("chat_label_many_participants"), "", participants.size()));
                break;
            }

            LiteContact c = participants.get(i);
            if (!first)
            {
                 b.append(comma);
            }
            b.append(ContactManager.getContactShortName(UCChatClient.context, c));
            first = false;
        }
        return b.toString();
    }

    /**
     * Turns message headers into display maps under the key txtContent. Each header is re-read in
     * full with getMsg and copied into a fresh Message whose content may be rewritten for display.
     * Each map is prepended, so the result runs in reverse of chatMsgList order, and handleTime
     * then adds date rows.
     */
    public List<HashMap<String,Object>> getChatHistory(String chatId, List<MessageHeader> chatMsgList, boolean isAfter)
    {
        // Load from database
        List<HashMap<String, Object>> valueList = new ArrayList<HashMap<String, Object>>();

        // An empty or null list returns at once, before handleTime, so bottomNextDateTag is left
        // unchanged.
        if(chatMsgList == null || chatMsgList.size() == 0)
        {
            return valueList;
        }

        Log.d(BaseChatroom.class.getSimpleName(), "chatMsgList count: " + chatMsgList.size());

        Context ctx           = UCChatClient.context;
        // Looked up once per batch; whether a meeting room exists is passed to convertMessage and
        // changes how system messages are worded.
        LiteConferenceRoom meetingRoom = MeetmeManager.getMeetme(ctx, chatId);

        // One cache shared by every sender-name lookup in this batch.
        HashMap<String, LiteContact> contactCache = new HashMap<String, LiteContact>();
        for (int i = 0; i < chatMsgList.size(); i++)
        {
            MessageHeader msgHeader = chatMsgList.get(i);

            // Lazy headers are recorded so onShow can request them again and updateMessageContent
            // can drop them when their content arrives.
            if(msgHeader.getIsLazy() == 1)
            {
                lazyContentMap.put(msgHeader.getPacketId(), msgHeader.getId());
            }

            Message msg = ChatRoomManager.getMsg(ctx, msgHeader.getId());

            // check refernced message
            if (msg.getProps() != null && msg.getProps().contains("refPacketId"))
            {
                // When the props JSON names a quoted message that still exists, is not recalled
                // and is lazy, that message is recorded and requested too. Any parse or lookup
                // failure is only logged, and the message itself is still shown.
                try
                {
                    JSONObject propObj = new JSONObject(msg.getProps());

                    if (propObj.has("refPacketId"))
                    {
                        String refPacketId = propObj.getString("refPacketId");

                        Message refMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context, refPacketId);

                        if (refMsg != null && !refMsg.isRecalled())
                        {
                            if (refMsg.isLazyContent())
                            {
                                lazyContentMap.put(refMsg.getPacketId(), refMsg.getId());
                                ChatRoomManager.checkLazy(ctx, refMsg);
                            }
                        }

                    }
                }
                catch (Exception e)
                {
                    Log.e(DialOutbound.class.getSimpleName(), e.getMessage(), e);
                }
            }

            String status = msg.getStatus();
            String fromJid = msg.getFromJid();
            String toJid = msg.getToJid();
            String content = msg.getContent();
            long msgId = msg.getId();
            String packetId = msg.getPacketId();
            long serverTime = msg.getServerTime();
            boolean isRead = msg.isRead();
            boolean isPlayed = msg.isPlayed();
            int readCount = msg.getReadCount();
            String readerList = msg.getReaderList();
            String title = msg.getTitle();

            HashMap<String, Object> map = new HashMap<String, Object>();

            int msgType = msg.getMsgType();
            // System messages get their text generated by convertMessage and padded with two
            // spaces on each side. Types 221, 222, 223 and 225 have their raw content reformatted
            // by MsgPhoneFormatter, and every other type keeps its stored content.
            if(MsgUtil.isSystemMsg(msgType))
            {
                content = MessageContentUtil.convertMessage(ctx, msg, contactCache, meetingRoom != null);
                content = "  " + content + "  ";
            }
            else if(msgType == 225)
            {
                content = MsgPhoneFormatter.convertInboundMissCallContent(ctx, msg.getContent());
            }
            else if(msgType == 223)
            {
                content = MsgPhoneFormatter.convertInboundTalkingContent(ctx, msg.getContent());
            }
            else if(msgType == 221)
            {
                content = MsgPhoneFormatter.convertOutboundTalkingContent(ctx, msg.getContent());
            }
            else if(msgType == 222)
            {
                content = MsgPhoneFormatter.convertOutboundMissCallContent(ctx, msg.getContent());
            }

            String dispName = MsgUtil.getFromName(ctx, fromJid, contactCache);

            // A separate display copy carries the rewritten content and resolved sender name,
            // leaving the object returned by getMsg unchanged.
            Message dispMessage = new Message();

            dispMessage.setStatus(status);
            dispMessage.setFromJid(fromJid);
            dispMessage.setToJid(toJid);
            dispMessage.setContent(content);
            dispMessage.setContentType(msg.getContentType());
            dispMessage.setId(msgId);
            dispMessage.setPacketId(packetId);
            dispMessage.setFromName(dispName);
            dispMessage.setServerTime(serverTime);
            dispMessage.setFileName(msg.getFileName());
            dispMessage.setFileDownloadURL(msg.getFileDownloadURL());
            dispMessage.setMsgType(msg.getMsgType());
            dispMessage.setRead(isRead);
            dispMessage.setPlayed(isPlayed);
            dispMessage.setDuration(msg.getDuration());
            dispMessage.setNoticeContent(msg.getNoticeContent());
            dispMessage.setNoticeThumbnail(msg.getNoticeThumbnail());
            dispMessage.setChatEventId(msg.getChatEventId());
            dispMessage.setSyncEventId(msg.getSyncEventId());
            dispMessage.setReadCount(readCount);
            dispMessage.setReaderList(readerList);
            dispMessage.setFileSize(msg.getFileSize());
            dispMessage.setMimeType(msg.getMimeType());
            dispMessage.setExtraMsgInfo(msg.getExtraMsgInfo());
            dispMessage.setFileLocalPath(msg.getFileLocalPath());
            dispMessage.setProps(msg.getProps());
            dispMessage.setTitle(title);

            map.put("txtContent", dispMessage);

            // Prepending reverses the order: headers A, B, C come out as C, B, A.
            valueList.add(0, map);
        }

        return handleTime(valueList, isAfter);
    }

    /**
     * Handle message date insertion
     *
     * @param valueNoTimeList
     * @return
     */
    private List<HashMap<String, Object>> handleTime(
            final List<HashMap<String, Object>> valueNoTimeList, boolean isAfter)
    {
        // Walks the maps in order and inserts a date row before each message that reaches the
        // next-midnight boundary. With isAfter false the boundary starts at -1 on every call, so
        // the first message always gets a row: 10:00 and 15:00 on one day, then 09:00 the next,
        // give row, 10:00, 15:00, row, 09:00. With isAfter true the field bottomNextDateTag
        // decides instead, so rows appended while still on the last shown day get no new date row.
        long currentNextDateTag = -1;
        List<HashMap<String, Object>> finalTimeList = new ArrayList<>();

        for (int i = 0; valueNoTimeList != null && i < valueNoTimeList.size(); i++)
        {
            HashMap<String, Object> itemMap = valueNoTimeList.get(i);
            Message msg = (Message) itemMap.get("txtContent");
            long msgTime = msg.getServerTime();

            // Determine whether to insert time
            if (isAfter ? msgTime >= bottomNextDateTag : msgTime >= currentNextDateTag)
            {
                HashMap<String, Object> newTimeMap = new HashMap<>();

                // Date rows are synthetic messages with type 200, status R, id -1 and an empty
                // packet id; the id of -1 makes updateMessageIdRange skip them.
                Message timeMsg = new Message();
                timeMsg.setStatus("R");
                timeMsg.setMsgType(200);
                timeMsg.setFromJid(PreferencesUtil.getUserJid(UCChatClient.context));
                timeMsg.setToJid(PreferencesUtil.getUserJid(UCChatClient.context));
                timeMsg.setContent(DateTimeUtil.getTimeStr(msgTime));
                timeMsg.setId(-1);
                timeMsg.setPacketId("");
                timeMsg.setFromName("");

                newTimeMap.put("txtContent", timeMsg);
                newTimeMap.put("timeKey",
                               DateTimeUtil.getTimeKey(msgTime));

                finalTimeList.add(newTimeMap);

                // The boundary is local midnight after the message: a message at 15:30 sets it to
                // 00:00:00.000 of the following day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(msgTime);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                currentNextDateTag = cal.getTimeInMillis();

                // bottomNextDateTag only moves forward, so prepending older pages never lowers the
                // boundary used by later bottom appends; cleanUpTimestamp sets it back to -1.
                if (bottomNextDateTag < cal.getTimeInMillis())
                {
                    bottomNextDateTag = cal.getTimeInMillis();
                }
            }

            finalTimeList.add(itemMap);
        }

        return finalTimeList;
    }

    protected void addSystemMessage(HashMap<String, Object> msgValue, boolean appendToBottom, boolean scrollToBottom)
    {
        // System rows are handed to the area unchanged, with the date text or converted system
        // text already set in the map.
        mMessageArea.addSystemMessage(msgValue, appendToBottom, scrollToBottom);
    }

    public abstract void onReferenceSelected(String packetId);

    public abstract void onReferenceRemoved(String packetId);

    /**
     * Refresh all time
     */
    @Override
    public void checkAllDate()
    {
        mMessageArea.checkAllDate();
    }

    /**
     * Update phone conversation message
     */
    @Override
    public void checkAllPhoneData()
    {
        mMessageArea.checkAllPhoneData();
    }

    /**
     * Message delete processing (for search panel)
     *
     * @param packetId
     */
    private void handleSearchControlMsgDelete(String packetId)
    {
        // Processing search result
        if (mSearchPacketIdList != null)
        {
            // Keeps the match list in step when a message leaves the area. Removing the last match
            // closes the bar without reloading. Otherwise the index moves down when the removed
            // match was at or before it, unless it is 0, and the view reloads around the current
            // match. With matches a, b, c at index 2, deleting a gives index 1, still on c;
            // deleting c gives index 1, on b.
            int pos = mSearchPacketIdList.indexOf(packetId);

            if (pos != -1)
            {
                mSearchPacketIdList.remove(packetId);

                if (mSearchPacketIdList.size() == 0)
                {
                    onCloseSearchPanelNoLoad();
                }
                else
                {
                    // Reduce the index of the previous message
                    if (mSearchIndex >= pos && mSearchIndex != 0)
                    {
                        mSearchIndex--;
                    }

                    handleSearchUpDown(false);
                }
            }
        }
    }

    @Override
    public void recallMessage(String packetId)
    {
        // Quote cleanup runs before the bubble is removed. If the recalled message is the one in
        // the floating strip, a new strip message is fetched.
        onReferenceRemoved(packetId);

        mMessageArea.recallMessage(packetId);
        if (mLastMsg != null && mLastMsg.getPacketId().equals(packetId))
        {
            fetchLastNewIncomingMsg();
        }

        // Processing search result
        handleSearchControlMsgDelete(packetId);
    }

    @Override
    public void deleteMessage(String packetId)
    {
        // Deletion does the same quote and search cleanup as a recall but does not refetch the
        // strip message.
        onReferenceRemoved(packetId);

        mMessageArea.deleteMessage(packetId);

        // Processing search result
        handleSearchControlMsgDelete(packetId);
    }

    @Override
    public void readedByMessage(String packetId)
    {
        mMessageArea.readedByMessage(packetId);
    }

    @Override
    public void playMessage(String packetId)
    {
        mMessageArea.playMessage(packetId);
    }

    @Override
    public void updateFileUploadProgress(final Intent intent)
    {
        // Progress events take msgLock so they are never applied while a load is rebuilding the
        // area.
        synchronized (msgLock)
        {
            String packetId = intent.getStringExtra("chatPacketId");
            int percent = intent.getIntExtra("percent", 0);
            mMessageArea.updateFileUploadProgress(packetId, percent);
        }
    }

    @Override
    public void updateMessageContent(final Intent intent)
    {
        synchronized (msgLock)
        {
            // Check if need to scroll to bottom
            boolean oldIsAtBottom = mMessageArea.isScrollBarAtBottom();

            // Update message UI
            String packetId = intent.getStringExtra("chatPacketId");
            // Once its content arrives the packet is no longer lazy, so onShow stops requesting
            // it; the scroll position was read first because new content can change the bubble's
            // height.
            lazyContentMap.remove(packetId);
            mMessageArea.updateMessageContent(packetId);

            // If the user is reading the latest message, automatically scroll to bottom
            if (oldIsAtBottom && lastMsgShown)
            {
                // Scrolls back to the bottom only when the user was already there and the newest
                // message is loaded, so reading older history is not disturbed.
                mMessageArea.scrollToBottom(100);
            }
        }
    }

    @Override
    public void updateMessageStatus(final Intent intent)
    {
        synchronized (msgLock)
        {
            String packetId = intent.getStringExtra("chatPacketId");
            String msgStatus = intent.getStringExtra("chatMsgStatus");

            // Upload success and upload failure have their own area updates. Statuses E,
            // PROCESSED, D, V and REJECTED all redraw the sender's bubble, and any other status,
            // or a missing one, changes nothing.
            if (msgStatus != null)
            {
                if (msgStatus.equals("UPLOAD_SUCCEED"))
                {
                    mMessageArea.updateFileUploadSucceed(packetId);
                }
                else if (msgStatus.equals("UPLOAD_FAILED"))
                {
                    String fileName = intent.getStringExtra("chatFileName");
                    intent.getStringExtra("errorMsg");
                    mMessageArea.updateFileUploadFailed(packetId, fileName);
                }
                else if (msgStatus.equals("E"))
                {
                    mMessageArea.updateMyMessage(packetId);
                }
                else if (msgStatus.equals("PROCESSED"))
                {
                    mMessageArea.updateMyMessage(packetId);
                }
                else if (msgStatus.equals("D"))
                {
                    mMessageArea.updateMyMessage(packetId);
                }
                else if (msgStatus.equals("V"))
                {
                    mMessageArea.updateMyMessage(packetId);
                }
                else if (msgStatus.equals("REJECTED"))
                {
                    mMessageArea.updateMyMessage(packetId);
                }
            }
        }
    }

    /**
     * Load the most recent messages
     */
    protected void loadLast()
    {
        // Reloads the latest page on a new thread; the arrow, the strip and the strip's text all
        // call this on a left click.
        Thread t = new Thread("ChatroomLoadNewMessage")
        {
            public void run()
            {
                loadMessageLastFew(LOAD_OLD_HISTORY_SIZE);
            }
        };

        t.start();
    }

    protected JPanel getSearchControlPanel()
    {
        // Builds the search bar: a rounded box with the abbreviated key, an index label and
        // up/down arrows, plus a close label. The bar starts hidden with both arrows disabled, and
        // handleSearchUpDown updates them. onShow uses these widgets without null checks, so this
        // must run first.
        mSearchControlPanel = new JPanel();

        mSearchControlPanel.setLayout(new GridBagLayout());
        mSearchControlPanel.setVisible(false);
        mSearchControlPanel.setOpaque(false);

        JPanel searchContentPanel = new JPanel();

        mSearchControlPanel.add(searchContentPanel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                      GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0));

        FlowLayout panelLayout = new FlowLayout();
        panelLayout.setHgap(2);
        panelLayout.setVgap(0);
        searchContentPanel.setLayout(panelLayout);
        searchContentPanel.setOpaque(false);

        Border paddingBorder = new EmptyBorder(1, 1, 1, 1);
        Border compoundBorder = new CompoundBorder(new ThinLineBorder(Color.LIGHT_GRAY, 0.5f, 15), paddingBorder);
        searchContentPanel.setBorder(compoundBorder);

        mSearchKeyLabel = new JLabel();

        Border keyLabelBorder = new EmptyBorder(0, 0, 0, 20);
        mSearchKeyLabel.setBorder(keyLabelBorder);

        searchContentPanel.add(mSearchKeyLabel);

        mSearchIndexLabel = new JLabel();

        Border indexLabelBorder = new EmptyBorder(0, 0, 0, 2);
        mSearchIndexLabel.setBorder(indexLabelBorder);

        searchContentPanel.add(mSearchIndexLabel);

        mSearchUpBtn = new JLabel(UIConstants.ICON_ARROW_UP_2);
        mSearchUpBtn.setEnabled(false);
        searchContentPanel.add(mSearchUpBtn);
        mSearchUpBtn.setCursor(UIConstants.CURSOR_HAND);

        mSearchUpBtn.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent evt)
            {
                // The arrows are labels, which still receive mouse events when disabled, so the
                // enabled flag is checked by hand.
                if (!mSearchUpBtn.isEnabled())
                {
                    return;
                }

                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    // Option 1 steps to the previous match; the down arrow below passes option 2
                    // for the next one.
                    handleNextSearch(false, 1);
                }
            }
        });

        mSearchDownBtn = new JLabel(UIConstants.ICON_ARROW_DOWN_2);
        mSearchDownBtn.setEnabled(false);
        searchContentPanel.add(mSearchDownBtn);
        mSearchDownBtn.setCursor(UIConstants.CURSOR_HAND);

        mSearchDownBtn.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent evt)
            {
                if (!mSearchDownBtn.isEnabled())
                {
                    return;
                }

                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    handleNextSearch(false, 2);
                }

            }
        });

        JLabel lblClose = new JLabel();

        lblClose.setCursor(UIConstants.CURSOR_HAND);
        lblClose.setIcon(UIConstants.icon_clear);
        lblClose.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // A left click closes the bar and reloads around the last match; hovering swaps between
        // the two clear icons.
        lblClose.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    onCloseSearchPanel();
                }
            }

            public void mouseEntered(MouseEvent e)
            {
                lblClose.setIcon(UIConstants.icon_clearclick);
            }

            public void mouseExited(MouseEvent e)
            {
                lblClose.setIcon(UIConstants.icon_clear);
            }
        });

        mSearchControlPanel.add(lblClose,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                                      GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0));

        return mSearchControlPanel;
    }

    private void onCloseSearchPanel()
    {
        // Hides the bar and clears the search state, then rebuilds the view around the match that
        // was on screen, now with the search key cleared.
        mSearchControlPanel.setVisible(false);
        mSearchKeyLabel.setText(StringUtils.EMPTY);
        mSearchIndexLabel.setText(StringUtils.EMPTY);

        // Captured before cleanUpSearch sets mLastPacketId to null.
        final String oldSearchPacketId = mLastPacketId;
        cleanUpSearch();

        // Load data in another thread
        Thread t = new Thread("ChatroomJumpToPacketId2")
        {
            public void run()
            {
                loadMessagePacketId(oldSearchPacketId, 100);
            }
        };

        t.start();
    }

    private void onCloseSearchPanelNoLoad()
    {
        // Used when the last match has been deleted, so there is no message left to reload around.
        mSearchControlPanel.setVisible(false);
        mSearchKeyLabel.setText(StringUtils.EMPTY);
        mSearchIndexLabel.setText(StringUtils.EMPTY);
        cleanUpSearch();
    }

    /**
     * Get the next search index number
     */
    private void handleNextSearch(boolean roomInit, int option)
    {
        // Option 0 starts at the last entry of the match list, options 1 and 2 step back and
        // forward, and any other value returns without change. An index below 0 is set to size,
        // and the next check clamps it to size - 1; an index past the end is clamped the same way.
        // With 4 matches, option 0 gives index 3.
        switch (option)
        {
        case 0:
            // Enter for the first time
            mSearchIndex = mSearchPacketIdList.size() - 1;
            break;
        case 1:
            // Get the previous number
            mSearchIndex--;
            break;
        case 2:
            // Get the next number
            mSearchIndex++;
            break;

        default:
            return;
        }

        if (mSearchIndex < 0)
        {
            mSearchIndex = mSearchPacketIdList.size() - 0;
        }

        if (mSearchIndex >= mSearchPacketIdList.size())
        {
            mSearchIndex = mSearchPacketIdList.size() - 1;
        }

        handleSearchUpDown(roomInit);
    }

    private void handleSearchUpDown(final boolean roomInit)
    {
        // Shows the key cut to 20 characters and a 1-based counter, so index 1 of 3 matches reads
        // 2/3.
        mSearchControlPanel.setVisible(true);
        mSearchKeyLabel.setText(StringUtils.abbreviate(mContentSearchKey, 20));
        mSearchIndexLabel.setText((mSearchIndex + 1) + "/" + mSearchPacketIdList.size());

        // Up is disabled on the first match and Down on the last, so the arrows never step outside
        // the list.
        if (mSearchIndex == 0)
        {
            mSearchUpBtn.setEnabled(false);
        }
        else
        {
            mSearchUpBtn.setEnabled(true);
        }

        if (mSearchIndex >= mSearchPacketIdList.size() - 1)
        {
            mSearchDownBtn.setEnabled(false);
        }
        else
        {
            mSearchDownBtn.setEnabled(true);
        }

        // The chosen packet becomes mLastPacketId, and the view is rebuilt around it on a new
        // thread with interval 500 on room init and 100 otherwise.
        mLastPacketId  = mSearchPacketIdList.get(mSearchIndex);

        // Load data in another thread
        Thread t = new Thread("ChatroomJumpToPacketId1")
        {
            public void run()
            {
                loadMessagePacketId(mLastPacketId, roomInit ? 500 : 100);
            }
        };

        t.start();
    }

    protected JLayeredPane getMessageLayerPanel()
    {
        // Stacks the message area and two overlays on a JLayeredPane with no layout manager, so
        // the resize listener sets every bound by hand. mMessageArea must already exist when this
        // runs.
        mFloatingPanel = new JPanel();
        mFloatingPanel.setLayout(new BorderLayout());
        mFloatingPanel.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
        mFloatingPanel.setOpaque(false);
        mFloatingPanel.setVisible(false);

        JLabel arrowLabel = new JLabel(UIConstants.ICON_ARROW_DOWN_CIRCLE_BG);
        mFloatingPanel.add(arrowLabel, BorderLayout.CENTER);

        arrowLabel.setCursor(UIConstants.CURSOR_HAND);
        arrowLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent evt)
            {
                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    loadLast();
                }
            }
        });

        // The panel is not opaque, so Swing paints no background; paintComponent fills it at 75%
        // alpha so the messages show through the strip.
        mFloatingMsgPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        };
        mFloatingMsgPanel.setLayout(new BorderLayout());
        // Zero bounds until the first resize event places the strip.
        mFloatingMsgPanel.setBounds(0, 0, 0, 0);
        mFloatingMsgPanel.setOpaque(false);
        mFloatingMsgPanel.setBackground(new Color(230, 230, 230));
        mFloatingMsgPanel.setVisible(false);
        mFloatingMsgPanel.setCursor(UIConstants.CURSOR_HAND);
        mFloatingMsgPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent evt)
            {
                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    loadLast();
                }
            }
        });

        mLastMsgPane = new JTextPane();
        mLastMsgPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        mLastMsgPane.setFont(UIConstants.FONT_14_PLAIN);
        mLastMsgPane.setForeground(Color.BLACK);
        mLastMsgPane.setOpaque(false);
        mLastMsgPane.setEnabled(true);
        mLastMsgPane.setEditable(false);

        // The custom caret keeps the strip's text pane from scrolling to the caret when its text
        // is replaced.
        MyCaret caret = new MyCaret();

        mLastMsgPane.setCaret(caret);
        mLastMsgPane.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent evt)
            {
                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    loadLast();
                }
            }
        });

        mFloatingMsgPanel.add(mLastMsgPane, BorderLayout.CENTER);

        JLayeredPane layeredPane = new JLayeredPane();
        // The message area sits on the default layer and both overlays on the palette layer above
        // it.
        layeredPane.add(mMessageArea, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(mFloatingPanel, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(mFloatingMsgPanel, JLayeredPane.PALETTE_LAYER);
        layeredPane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension size = layeredPane.getSize();
                mMessageArea.setBounds(0, 0, size.width, size.height);
                // For a 600x400 pane the arrow sits at x 600-40-18 = 542, y 400-40-8 = 352, and
                // the strip spans y 365 to 400 across the full width.
                mFloatingPanel.setBounds(size.width - ICON_SIZE - ICON_SHIFT_X, size.height - ICON_SIZE- ICON_SHIFT_Y, ICON_SIZE, ICON_SIZE);
                mFloatingMsgPanel.setBounds(0, size.height - LAST_MSG_HEIGHT, size.width, LAST_MSG_HEIGHT );
            }
        });

        return layeredPane;
    }

    /**
     * Add my message to message area
     *
     * @param msg
     * @param appendToBottom
     * @param scrollToBottom
     */
    protected void addMyMessage(Message msg, boolean appendToBottom, boolean scrollToBottom)
    {
        // Sends one of my messages to a renderer by content type, then by message type. Text types
        // 1/6, 13/1006, 0/221/222, 8 and 9 and file types 5, 4 and 11 map to fixed renderers. Type
        // 2 files are routed by extension, checking image, then video, then document or audio. Any
        // other type, or an extension in none of those sets, adds no bubble, and nothing happens
        // while the area is not built.
        if (mMessageArea == null)
        {
            return;
        }

        int msgType = msg.getMsgType();
        Message.ContentType contentType = msg.getContentType();

        switch (contentType)
        {
            case TEXT:
                if (msgType == 1 || msgType == 6)
                {
                    mMessageArea.addMyAudio(myJid, myDisplayName, msg, appendToBottom, scrollToBottom);
                }
                else if (msgType == 13 || msgType == 1006)
                {
                    mMessageArea.addMyPersonalRecord(myJid, myDisplayName, msg, appendToBottom, scrollToBottom);
                }
                else if (msgType == 0 || msgType == 221 || msgType == 222)
                {
                    // The search key and the current match are passed along, presumably for
                    // highlighting.
                    mMessageArea.addMyMessage(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 8)
                {
                    mMessageArea.addMyLocation(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 9)
                {
                    mMessageArea.addMyPunchCard(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                break;
            case FILE:
                if (msgType == 5)
                {
                    mMessageArea.addMyImage(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 4)
                {
                    mMessageArea.addMyVideo(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 11)
                {

                    mMessageArea.addMyDocument(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 2)
                {
                    String fileExt = msg.getFileExtension();

                    if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt))
                    {
                        mMessageArea.addMyImage(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                    else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt))
                    {
                        mMessageArea.addMyVideo(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                    else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)
                        || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt))
                    {
                        mMessageArea.addMyDocument(myJid, myDisplayName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Add the other party's message into the message area
     *
     * @param msg
     * @param otherJid
     * @param otherDispName
     * @param appendToBottom
     * @param scrollToBottom
     */
    protected void addOtherPartyMessage(Message msg, String otherJid, String otherDispName, boolean appendToBottom,boolean scrollToBottom)
    {
        // Same dispatch for other people's messages, except that text types 12 and 1005 go to the
        // voice mail renderer, and the plain-text set is 0, 223 and 225 instead of 0, 221 and 222.
        if (mMessageArea == null)
        {
            return;
        }

        int msgType = msg.getMsgType();
        Message.ContentType contentType = msg.getContentType();

        switch (contentType)
        {
            case TEXT:
                if (msgType == 1 || msgType == 6)
                {
                    mMessageArea.addOtherAudio(otherJid, otherDispName, msg, appendToBottom, scrollToBottom);
                }
                else if (msgType == 13 || msgType == 1006)
                {
                    mMessageArea.addOtherPersonalRecord(otherJid, otherDispName, msg, appendToBottom, scrollToBottom);
                }
                else if (msgType == 12 || msgType == 1005)
                {
                    mMessageArea.addOtherVoiceMail(otherJid, otherDispName, msg, appendToBottom, scrollToBottom);
                }
                else if (msgType == 0 || msgType == 223 || msgType == 225)
                {
                    mMessageArea.addOtherMessage(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 8)
                {
                    mMessageArea.addOtherLocation(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 9)
                {
                    mMessageArea.addOtherPunchCard(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                break;
            case FILE:
                if (msgType == 5)
                {
                    mMessageArea.addOtherImage(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 4)
                {
                    mMessageArea.addOtherVideo(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 11)
                {
                    mMessageArea.addOtherDocument(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                }
                else if (msgType == 2)
                {
                    String fileExt = msg.getFileExtension();

                    if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt))
                    {
                        mMessageArea.addOtherImage(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                    else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt))
                    {
                        mMessageArea.addOtherVideo(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                    else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)
                        || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt))
                    {
                        mMessageArea.addOtherDocument(otherJid, otherDispName, msg, appendToBottom, scrollToBottom, mContentSearchKey, mLastPacketId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Group rooms resolve the sender per message: a sender equal to myJid renders as mine, and any
     * other sender is named by getFromName with the batch cache. Text messages with a null or
     * empty sender are skipped, the file branch expects a non-null sender, and other content types
     * are ignored.
     */
    protected void addRoomReceivedMessage(Message msg, boolean appendToBottom, boolean scrollToBottom, HashMap<String, LiteContact> contactCache)
    {
        Message.ContentType contentType = msg.getContentType();

        switch(contentType)
        {
        case TEXT:
        {
            msg.getContent();
            String participantJID = msg.getFromJid();

            if (participantJID != null && !participantJID.equals(""))
            {
                if (participantJID.equals(myJid))
                {
                    // It's my own message
                    addMyMessage(msg, appendToBottom, scrollToBottom);
                }
                else
                {
                    // Message from others
                    String participantDisplayName = MsgUtil.getFromName(UCChatClient.context, participantJID, contactCache);
                    addOtherPartyMessage(msg, participantJID, participantDisplayName, appendToBottom, scrollToBottom);
                }
            }
        }
            break;
        case FILE:
        {
            String participantJID = msg.getFromJid();

            if (participantJID.equals(myJid))
            {
                // It's my own message
                addMyMessage(msg, appendToBottom, scrollToBottom);
            }
            else
            {
                // Message from others
                String participantDisplayName = MsgUtil.getFromName(UCChatClient.context, participantJID, contactCache);
                addOtherPartyMessage(msg, participantJID, participantDisplayName, appendToBottom, scrollToBottom);
            }
        }
            break;
        default:
            break;
        }
    }

    @Override
    public abstract ChatroomType getChatroomType();

    @Override
    public String getViewId()
    {
        return mRoomJid;
    }

    /**
     * Executed when the chat room is shown
     */
    @Override
    public void onShow(Intent intent)
    {
        // On each show the search state is rebuilt from the intent, lazy messages are requested
        // again, and one load is chosen. With a search active it steps to the last match;
        // otherwise it reloads around a match left from an earlier search, runs the one full first
        // load, or checks for new messages. Phone status is refreshed last in every case.
        Log.d(BaseChatroom.class.getSimpleName(), "chatroom onShow: " + mRoomJid);

        // Read before handleSearchKey can set mLastPacketId to null.
        final String oldSearchPacketId = mLastPacketId;

        boolean forContentSearch = false;

        if (intent != null)
        {
            forContentSearch = intent.getBooleanExtra("forContentSearch", false);
        }

        boolean roomInit = intent != null && intent.getBooleanExtra("ROOM_INIT", false);
        String contentSearchKey = intent != null ? intent.getStringExtra("contentSearchKey") : null;

        // Prepare the content search state
        handleSearchKey(forContentSearch, contentSearchKey);

        // Check that the unloaded data has been loaded out
        for (String packetId : lazyContentMap.keySet())
        {
            // Each lazy message is requested again through getMsg; its entry stays in the map
            // until updateMessageContent removes it.
            Long msgId = lazyContentMap.get(packetId);
            ChatRoomManager.getMsg(UCChatClient.context, msgId);
        }

        if (txtMessage != null)
        {
            txtMessage.requestFocus();
        }

        if (mForContentSearch)
        {
            // Option 0 lands on the last entry of the match list, and roomInit selects the longer
            // 500 interval.
            handleNextSearch(roomInit, 0);
        }
        else
        {
            mSearchControlPanel.setVisible(false);
            mSearchKeyLabel.setText(StringUtils.EMPTY);
            mSearchIndexLabel.setText(StringUtils.EMPTY);

            if (StringUtils.isNotBlank(oldSearchPacketId))
            {
                // Load data in another thread
                Thread t = new Thread("ChatroomJumpToPacketId2")
                {
                    public void run()
                    {
                        loadMessagePacketId(oldSearchPacketId, 100);
                    }
                };

                t.start();
            }
            else
            {
                // mInit makes the full first load happen only once per room object; later shows
                // without a search only check for new messages.
                if (!mInit)
                {
                    mInit = true;
                    Thread t = new Thread("ChatroomLoadMessageInit")
                    {
                        public void run()
                        {
                            loadMessageInit(LOAD_OLD_HISTORY_SIZE);
                        }
                    };

                    t.start();
                }
                else
                {
                    loadNewMessage(false);
                }
            }
        }

        onPhoneStatusChanged();
    }

    /**
     * Set up the content search state from the search key
     */
    protected void handleSearchKey(boolean contentSearchEnabled, String contentSearchKey)
    {
        // Search mode is kept only when the intent enables it, the key is not blank and the room
        // has at least one matching message; every other case resets all search fields.
        if (!contentSearchEnabled)
        {
            cleanUpSearch();
        }
        else if (StringUtils.isBlank(contentSearchKey))
        {
            cleanUpSearch();
        }
        else
        {
            // findContent returns the packet ids of matching messages, and their order decides
            // which match option 0 picks.
            List<String> searchPacketIdList = UCDBMessage.findContent(UCChatClient.context, mRoomJid, contentSearchKey);

            if (searchPacketIdList == null || searchPacketIdList.size() == 0)
            {
                cleanUpSearch();
            }
            else
            {
                mForContentSearch = true;
                mContentSearchKey = contentSearchKey;
                mSearchPacketIdList = searchPacketIdList;
            }
        }
    }

    /**
     * Initialize search-related variables
     */
    private void cleanUpSearch()
    {
        mForContentSearch = false;
        mContentSearchKey = null;
        mSearchPacketIdList = null;
        mSearchIndex = -1;
        mLastPacketId = null;
    }

    @Override
    public void onHide()
    {
        if (mMessageArea != null)
        {
            mMessageArea.onHide();
        }
    }

    @Override
    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    @Override
    public long getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * Update message id range
     *
     * @param msg
     */
    protected void updateMessageIdRange(Message msg)
    {
        // Widens the loaded window to include msg; date rows carry id -1 and are skipped. With a
        // window of 100..200, a message at 50 becomes the new start, and one at 250 becomes the
        // new end and, if newer than it, the new lastMsgTimestamp.
        long msgId = msg.getId();

        if (msgId == -1)
        {
            return ;
        }

        long msgTimestamp = msg.getServerTime();
        String msgPacketId = msg.getPacketId();

        if (startMsgTimestamp == -1)
        {
            startMsgTimestamp = msgTimestamp;
            startPacketId = msgPacketId;
        }
        else if (msgTimestamp < startMsgTimestamp)
        {
            startMsgTimestamp = msgTimestamp;
            startPacketId = msgPacketId;
        }

        if (endMsgTimestamp == -1)
        {
            endMsgTimestamp = msgTimestamp;
            endPacketId = msgPacketId;
        }
        else if (msgTimestamp > endMsgTimestamp)
        {
            endMsgTimestamp = msgTimestamp;
            endPacketId = msgPacketId;
        }

        if (lastMsgTimestamp == -1)
        {
            lastMsgTimestamp = msgTimestamp;
        }
        else if (msgTimestamp > lastMsgTimestamp)
        {
            lastMsgTimestamp = msgTimestamp;
        }
    }

    private void cleanUpTimestamp()
    {
        // Empties the window and date boundary before a rebuild; lastMsgTimestamp is left alone so
        // the strip's lookup bound survives jumps.
        lastMsgShown = false;
        bottomNextDateTag = -1;

        startMsgTimestamp = -1;
        startPacketId = null;
        endMsgTimestamp = -1;
        endPacketId = null;
    }

    /**
     * Load latest messages
     */
    @Override
    public void loadNewMessage(boolean selfSendOut)
    {
        // Called when a message arrives or is sent. My own send reloads the latest page. Otherwise
        // new rows are appended only when the newest message is loaded and the view is at the
        // bottom, and in any other case only the strip is updated, so the user's scroll position
        // is kept.
        Log.d(BaseChatroom.class.getSimpleName(), "loadNewMessage...selfSendOut:" + selfSendOut + ", lastMsgShown:" + lastMsgShown);
        if (selfSendOut)
        {
            Thread t = new Thread("ChatroomLoadNewMessage1")
            {
                public void run()
                {
                    loadMessageLastFew(LOAD_OLD_HISTORY_SIZE);
                    checkFloatingPanelDisp();
                }
            };

            t.start();
        }
        else if (lastMsgShown && mMessageArea.isScrollBarAtBottom())
        {
            Thread t = new Thread("ChatroomLoadNewMessage2")
            {
                public void run()
                {
                    // A null limit loads every message after the end bound and scrolls to follow
                    // them.
                    loadMessageAfter(null, true);
                    checkFloatingPanelDisp();
                }
            };

            t.start();
        }
        else
        {
            fetchLastNewIncomingMsg();
        }
    }

    private void fetchLastNewIncomingMsg()
    {
        Thread t = new Thread("ChatroomLoadNewMessage3"){
            public void run()
            {
                // Finds the strip's message with lastMsgTimestamp as the bound, then refreshes the
                // overlays on the event thread.
                mLastMsg = ChatRoomManager.findLastMsg(UCChatClient.context, mRoomJid, lastMsgTimestamp);
                checkFloatingPanelDisp();
            }
        };

        t.start();
    }

    private void remarkAllUnreadMsg()
    {

        Context ctx = UCChatClient.context;

        // Creates a mark-read task for this room, registers it with TaskController and starts it.
        // loadMessageInit, loadMessageLastFew and loadMessageAfter call this first;
        // loadMessageBefore and loadMessagePacketId do not.
        MarkRemoteReadTask t = new MarkRemoteReadTask(ctx, mRoomJid);

        TaskController.getInstance().addTask(t);

        t.start();

    }

    /**
     * Load initialization data
     */
    protected void loadMessageInit(int size)
    {
        // First load: appends the newest page without clearing the area, marks the latest message
        // as shown, clears the strip's message and scrolls to the bottom.
        Log.d(BaseChatroom.class.getSimpleName(), "loadMessage size:" + size);

        synchronized (msgLock)
        {
            remarkAllUnreadMsg();

            List<MessageHeader> chatMsgList = ChatRoomManager.getChatMsgsInit(UCChatClient.context, mRoomJid, size);
            List<HashMap<String, Object>> chatHistory = getChatHistory(mRoomJid, chatMsgList, false);

            if (chatHistory.size() > 0)
            {
                appendMessage(chatHistory, true);
            }

            lastMsgShown = true;
            mLastMsg = null;

            // Scroll to the bottom
            mMessageArea.scrollToBottom(100);
        }
    }

    /**
     * Load most recent several message records
     *
     * @param size
     */
    protected void loadMessageLastFew(int size)
    {
        // Like loadMessageInit, but it clears the area and the window first, so it also works
        // after a jump or while older history is on screen.
        Log.d(BaseChatroom.class.getSimpleName(), "loadMessageLastFew size:" + size);

        synchronized (msgLock)
        {
            remarkAllUnreadMsg();

            // Clean up the data that has been appended
            cleanUpTimestamp();
            mMessageArea.resetDataForJump();

            List<MessageHeader> chatMsgList = ChatRoomManager.getChatMsgsInit(UCChatClient.context, mRoomJid, size);
            List<HashMap<String, Object>> chatHistory = getChatHistory(mRoomJid, chatMsgList, false);

            if (chatHistory.size() > 0)
            {
                appendMessage(chatHistory, false);
            }

            lastMsgShown = true;
            mLastMsg = null;

            // Scroll to the bottom
            mMessageArea.scrollToBottom(100);
        }
    }

    /**
     * Load new message after current maximum time
     *
     * @param  limit          - Maximum number to be loaded
     * @param  scrollToBottom - Whether automatically scroll to the bottom
     */
    protected void loadMessageAfter(Integer limit, boolean scrollToBottom)
    {
        // Normally fetches up to limit messages after the end bound. With more than MSG_SIZE_LIMIT
        // items loaded, it instead rebuilds the area from the old end message plus the 15 before
        // it, and scrolls to the bottom.
        Log.i(BaseChatroom.class.getSimpleName(), "loadMessageAfter size:" + limit + ", scrollToBottom:" + scrollToBottom);

        synchronized (msgLock)
        {
            remarkAllUnreadMsg();

            if(mMessageArea.getMessageSize() > MSG_SIZE_LIMIT)
            {
                // clean content
                Log.i(BaseChatroom.class.getSimpleName(), "loadMessageAfter mMessageArea.getMessageSize():" + mMessageArea.getMessageSize());

                // get endPacketId
                String oldEndPacketId = endPacketId;

                // cleanUp
                cleanUpTimestamp();
                mMessageArea.resetDataForJump();

                // load endPacketId message
                MessageHeader target = UCDBMessage.findMsgHeaderByPacketId(UCChatClient.context, oldEndPacketId);
                List<MessageHeader> chatMsgList = new ArrayList<>();
                chatMsgList.add(target);
                List<HashMap<String, Object>> targetHistory = getChatHistory(mRoomJid, chatMsgList, true);
                if (targetHistory.size() > 0)
                {
                    appendMessage(targetHistory, false);
                }

                // load message before startMsgTimestamp
                List<MessageHeader> prevChatMsgList = ChatRoomManager.getChatMsgsBefore(UCChatClient.context, mRoomJid, startMsgTimestamp, MSG_COUNT_FOR_JUMP);
                List<HashMap<String, Object>> prevChatHistoryList = getChatHistory(mRoomJid, prevChatMsgList, false);
                if (prevChatHistoryList.size() > 0)
                {
                    appendOldMessage(prevChatHistoryList, false);
                }

                mMessageArea.scrollToBottom(100);
            }
            else
            {
                List<MessageHeader> chatMsgList = ChatRoomManager.getChatMsgsAfter(UCChatClient.context, mRoomJid, endMsgTimestamp, limit);

                Log.i(BaseChatroom.class.getSimpleName(), "chatMsgList size:" + chatMsgList.size());

                List<HashMap<String, Object>> chatHistory = getChatHistory(mRoomJid, chatMsgList, true);

                if (chatHistory.size() > 0)
                {
                    appendMessage(chatHistory, scrollToBottom);
                }

                // A full page means more may follow: with limit 30, a return of 30 leaves
                // lastMsgShown false and a return of 12 sets it true. A null limit always counts
                // as reaching the latest message.
                if (limit == null || chatMsgList.size() != limit)
                {
                    lastMsgShown = true;
                    mLastMsg = null;
                }
                else
                {
                    lastMsgShown = false;
                }
            }
        }
    }

    /**
     * Load old message before current minimum time
     *
     * @param size - maximum number of loaded messages
     */
    protected void loadMessageBefore(int size)
    {
        // Adds up to size older messages above the current start and scrolls so the former top
        // message stays in view, shifted by -50. With more than MSG_SIZE_LIMIT items loaded, the
        // area is first rebuilt from the old start message, up to 15 after it, and then the older
        // page.
        Log.i(BaseChatroom.class.getSimpleName(), "loadMessageBefore size:" + size);

        synchronized (msgLock)
        {
            if(mMessageArea.getMessageSize() > MSG_SIZE_LIMIT)
            {
                // clean message
                Log.i(BaseChatroom.class.getSimpleName(), "loadMessageBefore mMessageArea.getMessageSize():" + mMessageArea.getMessageSize());

                // keep firstPackId
                String oldStartPacketId = startPacketId;
                String targetPacketId = startPacketId;

                // do clean
                cleanUpTimestamp();
                mMessageArea.resetDataForJump();

                // load old firstPackId
                MessageHeader target = UCDBMessage.findMsgHeaderByPacketId(UCChatClient.context, oldStartPacketId);
                List<MessageHeader> chatMsgList = new ArrayList<>();
                chatMsgList.add(target);
                List<HashMap<String, Object>> targetHistory = getChatHistory(mRoomJid, chatMsgList, true);
                if (targetHistory.size() > 0)
                {
                    appendMessage(targetHistory, false);
                }

                // load endPacketId second
                List<MessageHeader> suffixChatMsgList = ChatRoomManager.getChatMsgsAfter(UCChatClient.context, mRoomJid, endMsgTimestamp, MSG_COUNT_FOR_JUMP);
                List<HashMap<String, Object>> suffixChatHistoryList = getChatHistory(mRoomJid, suffixChatMsgList, true);
                if (suffixChatHistoryList.size() > 0)
                {
                    appendMessage(suffixChatHistoryList, false);
                }

                // load prevChat third
                List<MessageHeader> prevChatMsgList = ChatRoomManager.getChatMsgsBefore(UCChatClient.context, mRoomJid, startMsgTimestamp, size);
                List<HashMap<String, Object>> prevChatHistoryList = getChatHistory(mRoomJid, prevChatMsgList, false);
                if (prevChatHistoryList.size() > 0)
                {
                    appendOldMessage(prevChatHistoryList, false);
                }

                mMessageArea.doScrollToPacketIdWithShift(targetPacketId, -50, 100);
            }
            else
            {
                // Saved before the window moves, since appendOldMessage lowers startPacketId.
                String targetPacketId = startPacketId;
                List<MessageHeader> chatMsgList = ChatRoomManager.getChatMsgsBefore(UCChatClient.context, mRoomJid, startMsgTimestamp, size);
                List<HashMap<String, Object>> chatHistory = getChatHistory(mRoomJid, chatMsgList, false);

                if (chatHistory.size() > 0)
                {
                    appendOldMessage(chatHistory, false);
                }

                mMessageArea.doScrollToPacketIdWithShift(targetPacketId, -50, 100);
            }
        }
    }

    /**
     * Load message specified by packetId
     *
     * @param packetId
     * @param interval
     */
    protected void loadMessagePacketId(final String packetId, final int interval)
    {
        // Rebuilds the area around one packet: the target, up to 15 older and 15 newer messages.
        // It then decides whether the newest message is included and scrolls to the target. For a
        // missing or recalled target it returns after the area has already been reset.
        synchronized (msgLock)
        {
            // Clean up the data that has been appended
            cleanUpTimestamp();
            mMessageArea.resetDataForJump();

            // Load the target, plus 15 messages before and after
            MessageHeader target = UCDBMessage.findMsgHeaderByPacketId(UCChatClient.context, packetId);

            if (target == null || target.getIsRecalled() == 1)
            {
                return ;
            }

            List<MessageHeader> chatMsgList = new ArrayList<MessageHeader>();
            chatMsgList.add(target);

            List<HashMap<String, Object>> targetHistory = getChatHistory(mRoomJid, chatMsgList, true);

            if (targetHistory.size() > 0)
            {
                appendMessage(targetHistory, false);
            }

            // With only the target loaded, both window bounds equal its time, so the older and
            // newer fetches are centred on it.
            List<MessageHeader> prevChatMsgList = ChatRoomManager.getChatMsgsBefore(UCChatClient.context, mRoomJid, startMsgTimestamp, MSG_COUNT_FOR_JUMP);
            List<HashMap<String, Object>> prevHistory = getChatHistory(mRoomJid, prevChatMsgList, false);

            if (prevHistory.size() > 0)
            {
                appendOldMessage(prevHistory, false);
            }

            boolean lastHit = false;
            List<MessageHeader> suffixChatMsgList = ChatRoomManager.getChatMsgsAfter(UCChatClient.context, mRoomJid, endMsgTimestamp, MSG_COUNT_FOR_JUMP);
            List<HashMap<String, Object>> suffixHistory = getChatHistory(mRoomJid, suffixChatMsgList, true);

            if (suffixHistory.size() > 0)
            {
                appendMessage(suffixHistory, false);
            }

            // Fewer than 15 newer messages means the end was reached. A full 15 leads to a
            // one-message probe after the new end bound, since exactly 15 may also be all there
            // is.
            if (suffixChatMsgList.size() < MSG_COUNT_FOR_JUMP)
            {
                lastHit = true;
            }

            if(lastHit)
            {
                lastMsgShown = true;
            }
            else
            {
                // Determine whether the last message
                List<MessageHeader> latestMsgList = ChatRoomManager.getChatMsgsAfter(UCChatClient.context, mRoomJid, endMsgTimestamp, 1);

                if (latestMsgList == null || latestMsgList.size() == 0)
                {
                    lastMsgShown = true;
                }
                else
                {
                    lastMsgShown = false;
                }
            }

            // Scroll to current message
            mMessageArea.doScrollToPacketId(packetId, interval);
        }
    }

    /**
     * Append new message
     *
     * @param msgValues      - Data used to display
     * @param scrollToBottom - Whether scrolling to the bottom
     */
    protected void appendMessage(final List<HashMap<String, Object>> msgValues, boolean scrollToBottom)
    {
        // Adds each map at the bottom in list order. System rows and type 99 notices have their
        // own calls, and group rooms resolve senders per message. One-to-one rooms show others
        // under the room jid and display name. Every map, date rows included, is then passed to
        // updateMessageIdRange.
        HashMap<String, LiteContact>   contactCache = new HashMap<String, LiteContact>();
        String userJID        = PreferencesUtil.getUserJid(UCChatClient.context);

        int size = msgValues.size();

        for (int i = 0; i < size; i++)
        {
            HashMap<String, Object> msgValue = msgValues.get(i);
            Message msg = (Message) msgValue.get("txtContent");

            String senderJID = msg.getFromJid();
            int msgType = msg.getMsgType();

            if (MsgUtil.isSystemMsg(msgType))
            {
                addSystemMessage(msgValue, true, scrollToBottom);
            }
            else if (msgType == 99)
            {
                mMessageArea.addNoticeMessage(msg, true, scrollToBottom, mContentSearchKey, mLastPacketId);
            }
            else
            {
                // Only CONFERENCE and MULTI rooms use per-message sender lookup; any other type
                // compares the sender with the current user jid.
                ChatroomType roomType = getChatroomType();
                if (roomType == ChatroomType.CONFERENCE || roomType == ChatroomType.MULTI)
                {
                    addRoomReceivedMessage(msg, true, scrollToBottom, contactCache);
                }
                else
                {
                    if (senderJID.equals(userJID))
                    {
                        addMyMessage(msg, true, scrollToBottom);
                    }
                    else
                    {
                        addOtherPartyMessage(msg, mRoomJid, mRoomDisplayName, true, scrollToBottom);
                    }
                }
            }

            updateMessageIdRange(msg);
        }
    }

    protected void appendOldMessage(final List<HashMap<String, Object>> msgValues, boolean scrollToBottom)
    {
        // Mirror of appendMessage for the top. It walks the list from the end and inserts each row
        // at the top, so the list's first item ends up highest. A date row that precedes its
        // messages in the list is inserted after them and so lands above them.
        HashMap<String, LiteContact>   contactCache = new HashMap<String, LiteContact>();
        String userJID        = PreferencesUtil.getUserJid(UCChatClient.context);

        int size = msgValues.size();

        for (int i = size - 1; i >= 0; i--)
        {
            HashMap<String, Object> msgValue = msgValues.get(i);
            Message msg = (Message) msgValue.get("txtContent");

            String senderJID = msg.getFromJid();
            int msgType = msg.getMsgType();

            if (MsgUtil.isSystemMsg(msgType))
            {
                addSystemMessage(msgValue, false, scrollToBottom);
            }
            else if (msgType == 99)
            {
                mMessageArea.addNoticeMessage(msg, false, scrollToBottom, mContentSearchKey, mLastPacketId);
            }
            else
            {
                ChatroomType roomType = getChatroomType();
                if (roomType == ChatroomType.CONFERENCE || roomType == ChatroomType.MULTI)
                {
                    addRoomReceivedMessage(msg, false, scrollToBottom, contactCache);
                }
                else
                {
                    if (senderJID.equals(userJID))
                    {
                        addMyMessage(msg, false, scrollToBottom);
                    }
                    else
                    {
                        addOtherPartyMessage(msg, mRoomJid, mRoomDisplayName, false, scrollToBottom);
                    }
                }
            }

            updateMessageIdRange(msg);
        }
    }

    /**
     * Scroll to the top
     */
    @Override
    public void onScrollTop()
    {
        Log.d(BaseChatroom.class.getSimpleName(), "onScrollTop...");

        // Both scroll handlers load on a new thread and refresh the overlays only after the load
        // returns.
        Thread t = new Thread("ChatroomOnScrollBottomTop")
        {
            public void run()
            {
                loadMessageBefore(LOAD_OLD_HISTORY_SIZE);
                checkFloatingPanelDisp();
            }
        };

        t.start();
    }

    /**
     * Scroll to the bottom
     */
    @Override
    public void onScrollBottom()
    {
        Log.d(BaseChatroom.class.getSimpleName(), "onScrollBottom...");

        Thread t = new Thread("ChatroomOnScrollBottom")
        {
            public void run()
            {
                // Unlike loadNewMessage, this passes a limit, so reaching the bottom pages in 30
                // at a time, and lastMsgShown stays false while pages come back full.
                loadMessageAfter(LOAD_OLD_HISTORY_SIZE, false);
                checkFloatingPanelDisp();
            }
        };

        t.start();
    }

    /**
     * Slide away from the bottom
     */
    @Override
    public void onScrollNotBottom()
    {
        Log.d(BaseChatroom.class.getSimpleName(), "onScrollNotBottom...");

        checkFloatingPanelDisp();
    }

    /**
     * Decide whether to display the suspended panel
     */
    private void checkFloatingPanelDisp()
    {
        // Overlay changes are posted to the event thread because callers run on load threads.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                checkFloatingPanelDispSwing();
            }
        });
    }

    /**
     * Determine whether to display the suspended panel (executed in the Swing)
     */
    private void checkFloatingPanelDispSwing()
    {
        // Overlays appear only when the view is off the bottom or the newest message is not
        // loaded. Then the strip shows if there is a strip message not yet in the area, and the
        // arrow shows otherwise. At the bottom with the latest message loaded, both are hidden and
        // the strip text is cleared.
        if (mMessageArea != null && (!mMessageArea.isScrollBarAtBottom() || !lastMsgShown))
        {
            Log.d(BaseChatroom.class.getSimpleName(),
                  ("isScrollBarAtBottom:" + mMessageArea.isScrollBarAtBottom() + ", lastMsgShown:" + lastMsgShown));

            if (mLastMsg != null && mMessageArea != null && !mMessageArea.isMsgLoaded(mLastMsg.getPacketId()))
            {
                if (mFloatingPanel != null)
                {
                    mFloatingPanel.setVisible(false);
                }

                if (mFloatingMsgPanel != null)
                {
                    setLastMsg(mLastMsgPane, mLastMsg);

                    mFloatingMsgPanel.setVisible(true);

                    mFloatingMsgPanel.repaint();
                    mFloatingMsgPanel.invalidate();
                }
            }
            else
            {
                if (mFloatingPanel != null)
                {
                    mFloatingPanel.setVisible(true);

                    mFloatingPanel.repaint();
                    mFloatingPanel.invalidate();
                }

                if (mFloatingMsgPanel != null)
                {
                    mLastMsgPane.setText(StringUtils.EMPTY);
                    mFloatingMsgPanel.setVisible(false);
                }
            }
        }
        else
        {
            if (mFloatingPanel != null)
            {
                mFloatingPanel.setVisible(false);
            }

            if (mFloatingMsgPanel != null)
            {
                mLastMsgPane.setText(StringUtils.EMPTY);
                mFloatingMsgPanel.setVisible(false);
            }
        }
    }

    /**
     * Show the last message in the given text pane
     *
     * @param msg
     */
    private void setLastMsg(JTextPane xlblLastMsg, Message msg)
    {
        // Builds the strip text through getLastMsgUtil. CONFERENCE sets both flags and MULTI only
        // isConfChatRoom, so a sender name is added only in those two room types, and only when
        // the result asks for it.
        Map<String, LiteContact> contactsMap = new HashMap<String, LiteContact>();

        ChatroomType roomType = getChatroomType();
        boolean isConfRoom = false;
        boolean isConfChatRoom = false;

        if (roomType == ChatroomType.CONFERENCE)
        {
            isConfRoom = true;
            isConfChatRoom = true;
        }

        if (roomType == ChatroomType.MULTI)
        {
            isConfChatRoom = true;
        }

        // Check if the virtual number
        boolean isFuzzy = false;
        // isFuzzy is set only for the fake external-call jid when the fuzzy outbound preference is
        // on.
        if (JidUtil.isFakeExternalCallJid(mRoomJid) && PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context))
        {
            isFuzzy = true;
        }

        LastMsg lastMsgResult = MsgUtil.getLastMsgUtil(UCChatClient.context, msg, contactsMap, isConfRoom, isFuzzy);

        String content = lastMsgResult.getDispContentShort();
        String ownerName = null;

        if(lastMsgResult.isShowMsgSenderName() && isConfChatRoom)
        {
            ownerName = ContactManager.getContactShortName(UCChatClient.context, contactsMap, msg.getFromJid());
        }


        setLastMessage(xlblLastMsg, ownerName, content);
    }

    public void setLastMessage(JTextPane xlblLastMsg, String ownerName, String lastMsg)
    {
        try
        {
            // Fills the pane in one of three ways. Phone-prefixed text gets a 16x16 icon for its
            // first word plus the remaining text. Sticker content becomes a bracketed localized
            // label. Anything else is flattened to one line and written through MsgTextConverter.
            // Only the last two get the sender-name prefix.
            StyledDocument doc = (StyledDocument) xlblLastMsg.getDocument();
            Style style = doc.addStyle("StyleName", null);
            StyleConstants.setForeground(style, new Color(0xAD, 0x00, 0x00));
            // Cleared first so each call replaces the strip text instead of adding to it.
            xlblLastMsg.setText(StringUtils.EMPTY);

            if (lastMsg.startsWith("[PHONE_TALKING]")
            || lastMsg.startsWith("[PHONE_CANCEL]")
            || lastMsg.startsWith("[PHONE_CANCEL_IN]")
            || lastMsg.startsWith("[PHONE_CANCEL_OUT]"))
            {
                // For "[PHONE_TALKING] abc" the key is "[PHONE_TALKING]" and the remaining text is
                // " abc", leading space kept.
                String[] terms = lastMsg.split(" ");
                String phoneKey = terms[0];
                String phoneIconPath = ChatRoomManager.getPhoneIconPath(phoneKey);
                ImageIcon phoneIcon = GraphicUtil.getScaledIcon(phoneIconPath, 16, 16);
                String remainText = lastMsg.substring(phoneKey.length());

                try
                {
                    xlblLastMsg.insertIcon(phoneIcon);
                    xlblLastMsg.getDocument().insertString(xlblLastMsg.getCaretPosition(), remainText, null);
                }
                catch (BadLocationException e)
                {
                    e.printStackTrace();
                }
            }
            else if (EmoticonUtils.isStickerContent(lastMsg))
            {
                String content = "[" + I18NUtil.getString("chat_msg_type_sticker") + "]";

                if (!TextUtils.isBlank(ownerName))
                {
                    content = ownerName + ": " + content;
                }

                xlblLastMsg.getDocument().insertString(xlblLastMsg.getCaretPosition(), content, null);
            }
            else
            {
                String content = lastMsg;

                if (!TextUtils.isBlank(ownerName))
                {
                    content = ownerName + ": " + content;
                }

                // Newlines become spaces so the strip shows a single line.
                String msgContent = content.replace("\n", " ");

                MsgTextWriter writer = new HistoryTextWriter(xlblLastMsg, 12, -1);

                // Add message content
                try
                {
                    // A UCThreadException leaves whatever text was already written.
                    MsgTextConverter.convertAndAppendText(msgContent, writer);
                }
                catch (UCThreadException e)
                {
                    // ignore it
                }
            }
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Move to the designated packetId
     */
    @Override
    public void dumpToPacketId(final String packetId)
    {
        // Load data in another thread
        Thread t = new Thread("ChatroomJumpToPacketId")
        {
            // The jump runs on a new thread with interval 100, the same as closing the search bar.
            public void run()
            {
                loadMessagePacketId(packetId, 100);
            }
        };

        t.start();
    }

    /**
     * Re-send the given message
     */
    @Override
    public void resendMsg(Message message)
    {
        // The message is resent to this room alone, with this panel as the context.
        List<ChatReceiver> chatReceiverList = new ArrayList<>();
        chatReceiverList.add(new ChatReceiver(mRoomJid));

        ChatActionUtil.resendMessage(chatReceiverList, message, this);
    }

    /**
     * @ a sender
     */
    @Override
    public void attachFromName(String name)
    {
        // Adds "@name " at the end of the input, not at the caret, and only while the input is
        // enabled.
        if (txtMessage.isEnabled())
        {
            try
            {
                Document doc = txtMessage.getDocument();
                doc.insertString(doc.getLength(), "@" + name + " ", null);
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get message according to packet id
     */
    @Override
    public Message getMessageByPacketId(String packetId)
    {
        return UCDBMessage.findMsgByPacketId(UCChatClient.context, packetId);
    }

    /**
     * Quote a message
     */
    @Override
    public void onQuoteSelected(String packageId)
    {
        onReferenceSelected(packageId);
    }

    @Override
    public boolean isChatModeEnabled()
    {
        return txtMessage.isEnabled();
    }

    /**
     * Delete message
     */
    @Override
    public void onDelete(String packetId)
    {
        onReferenceRemoved(packetId);
    }

    /**
     * Recall reference message
     */
    @Override
    public void onRecall(String packetId)
    {
        onReferenceRemoved(packetId);
    }

    /**
     * Update favorite button state
     */
    @Override
    public void updateFavoriteAction(boolean favorite)
    {
        // The label goes to Action.NAME, or for an icon-only action to SHORT_DESCRIPTION, which
        // Swing shows as a tooltip. When favorite is true the action offers the remove label, and
        // when false the add label.
        if (favoriteAction == null)
        {
            return ;
        }

        if (favorite)
        {
            // Display Remove from My Favorites
            if (favoriteAction.showText)
            {
                favoriteAction.putValue(Action.NAME, I18NUtil.getString("abook_fun_remove_from_my_favorites")); //$NON-NLS-1$
            }
            else
            {
                favoriteAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_remove_from_my_favorites")); //$NON-NLS-1$
            }
        }
        else
        {
            // Display Add to My Favorites
            if (favoriteAction.showText)
            {
                favoriteAction.putValue(Action.NAME, I18NUtil.getString("abook_fun_add_to_my_favorites"));            //$NON-NLS-1$
            }
            else
            {
                favoriteAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_add_to_my_favorites"));            //$NON-NLS-1$
            }
        }
    }

    /**
     * Update notification button state
     */
    @Override
    public void updateNotificationAction(boolean enabled)
    {
        if (notificationAction == null)
        {
            return ;
        }

        // When enabled is true the action offers the disable-reminder label, and when false the
        // enable-reminder label, in the same NAME or tooltip slot.
        if (enabled)
        {
            // Show the "disable reminder" label
            if (notificationAction.showText)
            {
                notificationAction.putValue(Action.NAME, I18NUtil.getString("chat_fun_title_remind_disable"));            //$NON-NLS-1$
            }
            else
            {
                notificationAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chat_fun_title_remind_disable"));            //$NON-NLS-1$
            }
        }
        else
        {
            // Show the "enable reminder" label
            if (notificationAction.showText)
            {
                notificationAction.putValue(Action.NAME, I18NUtil.getString("chat_fun_title_remind_enable"));            //$NON-NLS-1$
            }
            else
            {
                notificationAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chat_fun_title_remind_enable"));            //$NON-NLS-1$
            }
        }
    }

    /**
     * Update the action map of the message input
     */
    @Override
    public void updateActionMap()
    {
        if (txtMessage != null)
        {
            txtMessage.updateActionMap();
        }
    }

    @Override
    public MessageInput getTextField()
    {
        return txtMessage;
    }

    /**
     * Favorite
     */
    class FavoriteAction extends AbstractAction
    {
        /**
         * Chooses whether labels go to the visible name or to the tooltip.
         */
        boolean showText;

        public FavoriteAction(boolean showText)
        {
            this.showText = showText;

            if (showText)
            {
                putValue(Action.NAME, I18NUtil.getString("abook_fun_add_to_my_favorites"));            //$NON-NLS-1$
            }
            else
            {
                putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_add_to_my_favorites"));            //$NON-NLS-1$
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // switchMyFavorite returns the new state, and the label is updated to match it.
            boolean favorite = ChatRoomManager.switchMyFavorite(mRoomJid);

            updateFavoriteAction(favorite);
        }
    }

    /**
     * Remind / not remind
     */
    class NotificationAction extends AbstractAction
    {
        boolean showText;

        public NotificationAction(boolean showText)
        {
            this.showText = showText;

            if (showText)
            {
                putValue(Action.NAME, I18NUtil.getString("chat_fun_title_remind_enable"));            //$NON-NLS-1$
            }
            else
            {
                putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chat_fun_title_remind_enable"));            //$NON-NLS-1$
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Do nothing while not logged in
            if (!WebAgent.isLogin)
            {
                return;
            }

            UserDatabase database = UserDatabase.getDB(UCChatClient.context);

            // Each click reads the current setting from the user database and flips it through
            // WebAgent; enabling passes false as the second argument.
            boolean isEnabled = !database.isDisableNotification(mRoomJid);

            if (isEnabled)
            {
                // After the operation, the state becomes "Not remind", so turn off notification here
                WebAgent.getInstance().disableChatRoomNotice(mRoomJid);
                updateNotificationAction(false);
            }
            else
            {
                WebAgent.getInstance().enableChatRoomNotice(mRoomJid, false);
                updateNotificationAction(true);
            }
        }
    }

    /**
     * Caret whose adjustVisibility does nothing, so text changes never scroll the pane that uses
     * it.
     */
    class MyCaret extends DefaultCaret {
        @Override
        protected void adjustVisibility(Rectangle nloc) {
        }
    }
}
