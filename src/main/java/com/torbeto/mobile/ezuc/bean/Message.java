/*
 * Carries one chat message as a mutable bean: addressing jids, text content, file attachment
 * details, timestamps, read and playback state, and a props string holding JSON. Most members are
 * plain accessors, and the rest derive values for display. Three methods parse props again on
 * every call: getNoPrefixNumber pulls out a dial number, getDialResult maps a stored call-result
 * code to a localized reason, and isOutboundRecording passes props to VoicemailManager for
 * recording messages. The file helpers choose between fileSize and duration, and between the local
 * path and fileName, so callers still get a value when only one of each pair is set.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.outboundfilter.CallResultType;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private String status;
    private String fromJid;
    private String toJid;
    private String content;
    public enum ContentType {TEXT, FILE}
    private ContentType contentType = ContentType.TEXT; //text、file
    private String packetId;
    private String timeZone;
    private long createTime;
    private long serverTime;
    private long id; //message id
    private String fromName;
    private String fileName;
    private long fileSize;
    private String fileLocalPath;
    private String fileDownloadURL;
    private int msgType;
    private boolean read;
    private boolean played;
    /**
     * Stands in as the size source in getFileSizeToDisp and getFileSizeToCal whenever fileSize is
     * not positive.
     */
    private long duration;
    private String noticeContent;
    private String noticeThumbnail;
    private long chatEventId;
    private long syncEventId;
    private int readCount;
    private String readerList;
    private String chatRoomJid;
    /**
     * JSON object text; nothing parsed from it is cached, so changing it takes effect on the next
     * call to any of the parsing methods.
     */
    private String props;
    private int mainType = 0;
    private boolean lazyContent;
    private String phoneNumber;
    private boolean recalled;
    private boolean outboundTrunk;
    private String mimeType;
    private String extraMsgInfo;
    /**
     * Boxed, so it stays null until set, unlike the primitive ids, which default to 0.
     */
    private Long contactRecordId;
    private String title;

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(final String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getToJid() {
        return toJid;
    }

    public void setToJid(final String toJid) {
        this.toJid = toJid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public String getFromJid() {
        return fromJid;
    }

    public void setFromJid(final String fromJid) {
        this.fromJid = fromJid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(final long serverTime) {
        this.serverTime = serverTime;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(final String fromName) {
        this.fromName = fromName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(final ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * ContentType.valueOf needs the exact, case-sensitive constant name "TEXT" or "FILE"; any
     * other text throws IllegalArgumentException and null throws NullPointerException, leaving the
     * old value in place.
     */
    public void setContentType(final String contentType) {
        this.contentType = ContentType.valueOf(contentType);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Treats both null and the literal text "null" in any letter case as absent, so a stored
     * "NULL" or null both come back as "" and callers never receive null.
     */
    public String getFileDownloadURL() {
        if (null != fileDownloadURL && !"null".equalsIgnoreCase(fileDownloadURL)) {
            return fileDownloadURL;
        }else{
            return "";
        }
    }

    public void setFileDownloadURL(final String fileDownloadURL) {
        this.fileDownloadURL = fileDownloadURL;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(final String packetId) {
        this.packetId = packetId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(final int msgType) {
        this.msgType = msgType;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(final String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeThumbnail() {
        return noticeThumbnail;
    }

    public void setNoticeThumbnail(final String noticeThumbnail) {
        this.noticeThumbnail = noticeThumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public long getChatEventId() {
        return chatEventId;
    }

    public void setChatEventId(final long chatEventId) {
        this.chatEventId = chatEventId;
    }

    public long getSyncEventId() {
        return syncEventId;
    }

    public void setSyncEventId(final long syncEventId) {
        this.syncEventId = syncEventId;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public String getReaderList() {
        return readerList;
    }

    public void setReaderList(String readerList) {
        this.readerList = readerList;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public int getMainType() {
        return mainType;
    }

    public void setMainType(int mainType) {
        this.mainType = mainType;
    }

    public boolean isLazyContent() {
        return lazyContent;
    }

    public void setLazyContent(boolean lazyContent) {
        this.lazyContent = lazyContent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isRecalled() {
        return recalled;
    }

    public void setRecalled(boolean recalled) {
        this.recalled = recalled;
    }

    public boolean isOutboundTrunk() {
        return outboundTrunk;
    }

    public void setOutboundTrunk(boolean outboundTrunk) {
        this.outboundTrunk = outboundTrunk;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    /**
     * Returns null when props is null, when the parsed object has no dialExtNoPrefix key, or when
     * parsing or reading fails; any such exception is only printed.
     */
    public String getNoPrefixNumber() {
        String dialExtNoPrefix = null;
        if (props != null) {
            try {
                JSONObject obj = new JSONObject(props);
                if (obj.has("dialExtNoPrefix")) {
                    dialExtNoPrefix = obj.getString("dialExtNoPrefix");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialExtNoPrefix;
    }

    /**
     * Parses props and, if dialResult matches the string form of one of the listed CallResultType
     * failure constants, looks up that constant's localized reason. A value that is missing or
     * unlisted, a parse error, or a lookup that gives a blank string all yield "".
     */
    public String getDialResult() {
        String dialResult = "";
        if (props != null) {
            try {
                JSONObject obj = new JSONObject(props);
                if (obj.has("dialResult")) {
                    String result = obj.getString("dialResult");
                    // FAILED_UNKNOWN is skipped on purpose, so it adds no reason text even though
                    // it names a failure.
                    if (!CallResultType.FAILED_UNKNOWN.toString().equals(result)) {
                        if (CallResultType.FAILED_ROUTIG_ERROR.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_routing");
                        } else if (CallResultType.FAILED_CONGESTION.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_congestion");
                        } else if (CallResultType.NO_DIAL_RUN_OUT_TIME.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_run_out_time");
                        } else if (CallResultType.NO_DIAL_TIME_QUOTA_EXHAUSTED.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_time_quota_exhausted");
                        } else if (CallResultType.NO_DIAL_NO_PERMISSION.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_no_permission");
                        } else if (CallResultType.NO_DIAL_FORBIDDEN_TIME.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_forbidden_time");
                        } else if (CallResultType.NO_DIAL_WRONG_NO.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_wrong_no");
                        } else if (CallResultType.NO_DIAL_IN_BLOCK_LIST.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_in_black_list");
                        } else if (CallResultType.NO_DIAL_EMP_OFF_DUTY.toString().equals(result)) {
                            dialResult += I18NUtil.getString("call_dial_failed_reason_emp_off_duty");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: a result equal to FAILED_CONGESTION's string form with the localized text
        // "busy" returns " (busy)", with the leading space, so it can be appended straight after
        // other text.
        if (StringUtils.isNotBlank(dialResult)) {
            return " (" + dialResult + ")";
        } else {
            return "";
        }
    }

    /**
     * Only messages whose msgType is 13 or 1006 and whose props is not null are checked; every
     * other message returns false without any parsing. The flag comes from the parsed props, not
     * from this object's outboundTrunk field.
     */
    public boolean isOutboundRecording(Context ctx) {
        boolean isOutbound = false;
        // 僅錄音類訊息帶有語音資訊
        if ((msgType == 13 || msgType == 1006) && this.props != null) {
            try {
                JSONObject props = new JSONObject(this.props);
                // Only JSONException is caught and logged, so any other exception thrown while
                // parsing or reading voiceItem reaches the caller.
                VoiceItem voiceItem = VoicemailManager.parseMessageProps(ctx, props);
                if (voiceItem.isOutboundTrunk()) {
                    isOutbound = true;
                }
            } catch (JSONException e) {
                Log.e(Message.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
        return isOutbound;
    }

    /**
     * Returns null for a blank fileName; otherwise it strips everything up to and including the
     * last File.separator.
     */
    public String getFileNameForDisp() {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        // Example: with "/" as the separator, "docs/a/report.pdf" gives index 6 and returns
        // "report.pdf"; a name without the separator is returned whole.
        final int index = fileName.lastIndexOf(File.separator);
        if (index != -1) {
            return fileName.substring(index + 1);
        } else {
            return fileName;
        }
    }

    /**
     * 若本機已保存檔案，以本機路徑為先
     */
    public String getFileLocalPathToFetch() {
        // A blank local path falls back to fileName as it is, which may itself be null or blank.
        if (StringUtils.isNotBlank(this.fileLocalPath)) {
            return this.fileLocalPath;
        } else {
            return this.fileName;
        }
    }

    /**
     * When fileSize is 0 or negative, duration is passed to the same size formatter; when both are
     * 0 or negative, the string "0" is returned without calling the formatter.
     */
    public String getFileSizeToDisp() {
        if (fileSize > 0) {
            return FileUtil.convertFileSizeDisplay(fileSize);
        } else if (duration > 0) {
            return FileUtil.convertFileSizeDisplay(duration);
        } else {
            return "0";
        }
    }

    /**
     * The numeric counterpart of getFileSizeToDisp: the same fileSize-then-duration order,
     * returning 0 when neither is positive.
     */
    public long getFileSizeToCal() {
        if (fileSize > 0) {
            return fileSize;
        } else if (duration > 0) {
            return duration;
        } else {
            return 0;
        }
    }

    /**
     * Works on the display name, so directory parts never affect the extension; a blank fileName
     * passes null to FileUtil.getFileExtension.
     */
    public String getFileExtension() {
        return FileUtil.getFileExtension(getFileNameForDisp());
    }

    public String getExtraMsgInfo() {
        return extraMsgInfo;
    }

    public void setExtraMsgInfo(String extraMsgInfo) {
        this.extraMsgInfo = extraMsgInfo;
    }

    public Long getContactRecordId() {
        return contactRecordId;
    }

    public void setContactRecordId(Long contactRecordId) {
        this.contactRecordId = contactRecordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
