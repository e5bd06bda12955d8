/*
 * Mutable record for one voice entry: ids, the party's name and number, played, read, visible and
 * delete flags, begin and end times, duration, URL, file size, group, site, type and an
 * outbound-trunk flag. Accessors only store and return values; nothing links the begin and end
 * times to mDuration or checks mGroup against the group constants.
 */
package com.torbeto.mobile.ezuc.bean;

public class VoiceItem {
	/**
	 * Group codes meant for mGroup; setGroup accepts any int without checking it against these.
	 */
	public static final int VOICE_MESSAGE = 0;
	public static final int PERSONAL_RECORD = 1;
	public static final int LOCAL_RECORD = 2;
	private long mId;
	private String mJid;
	private String mPacketId;
	private String mName;
	private String mNumber;
	private boolean mPlayed;
	private boolean mRead;
	private long mBeginTime;
	private long mEndTime;
	private String mUrl;
	private long mFileSize;
	private int mGroup;
	private boolean mVisible;
	private String mDBId;
	private boolean outboundTrunk;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		mJid = jid;
	}

	public boolean isPlayed() {
		return mPlayed;
	}

	public void setPlayed(boolean played) {
		mPlayed = played;
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean read) {
		mRead = read;
	}

	public long getBeginTime() {
		return mBeginTime;
	}

	public void setBeginTime(long beginTime) {
		mBeginTime = beginTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public int getGroup() {
		return mGroup;
	}

	public void setGroup(int group) {
		mGroup = group;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public String getDBId() {
		return mDBId;
	}

	public void setDBId(String dBId) {
		mDBId = dBId;
	}

	public String getSite() {
		return mSite;
	}

	public void setSite(String site) {
		mSite = site;
	}

	public boolean isDelete() {
		return mDelete;
	}

	public void setDelete(boolean delete) {
		mDelete = delete;
	}

	private String mSite;
	/**
	 * Starts false explicitly; the other booleans are also false by Java's field defaults.
	 */
	private boolean mDelete = false;

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	/**
	 * A free-form String, separate from the int group codes above.
	 */
	private String mType;

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	private long mDuration;

	public String getPacketId() {
		return mPacketId;
	}

	public void setPacketId(String packetId) {
		mPacketId = packetId;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * This overload with a long argument assigns mFileSize and is the only method here that sets
	 * it.
	 */
	public void getFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public boolean isOutboundTrunk() {
		return this.outboundTrunk;
	}

	public void setOutboundTrunk(boolean outboundTrunk) {
		this.outboundTrunk = outboundTrunk;
	}
}
