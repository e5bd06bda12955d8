/*
 * Plain data holder for one customer, with no logic: every getter returns its field as stored and
 * every setter overwrites it, so values keep whatever form the JSON or table row gave them. openId
 * and servCode have getters but no setters, so they change only through deserialization or
 * reflection, while the other fields can also be edited in code.
 */
package com.torbeto.ezuc.bean;

/**
 * A social-channel customer (type 0 WeChat, 1 LINE, 2 web chat). Filled by Gson from the server's
 * customer JSON, so the field names are the JSON keys, or from a Customer table row.
 */
public class LiteCustomer {

	/**
	 * Boxed, so it may be null, for example when the JSON has no id key; the primitive fields
	 * below fall back to 0 or false instead.
	 */
	private Long id;
	/**
	 * openId and servCode have no setter, so code cannot change them once the object is filled.
	 */
	private String openId;
	private String servCode;
	private String servName;
	private String nickname;
	/**
	 * sex, status and level are unchecked int codes; a missing key leaves each at 0.
	 */
	private int sex;
	private String city;
	private String country;
	private String province;
	private String language;
	private boolean personalPhoto;
	/**
	 * Boxed like id and expireTime, so null means no time was given rather than time 0.
	 */
	private Long personalPhotoTime;
	private String account;
	/**
	 * The three times are kept as the strings received; nothing here parses or compares them.
	 */
	private String createTime;
	private String lastUpdateTime;
	private String lastAccessTime;
	private int status;
	/**
	 * A plain int, not an enum: a missing key leaves 0, which the class comment reads as WeChat,
	 * so an absent type and WeChat cannot be told apart.
	 */
	private int type;
	private int level;
	private Long expireTime;
	private String name;
	private String email;
	private String mobile;
	private String sessionId;
	/**
	 * sessionClose and transferred default to false when the JSON leaves them out.
	 */
	private boolean sessionClose;
	private boolean transferred;
	private String assigner;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOpenId() {
		return openId;
	}

	public String getServCode() {
		return servCode;
	}

	public String getServName() {
		return servName;
	}

	public void setServName(String servName) {
		this.servName = servName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isPersonalPhoto() {
		return personalPhoto;
	}

	public void setPersonalPhoto(boolean personalPhoto) {
		this.personalPhoto = personalPhoto;
	}

	public Long getPersonalPhotoTime() {
		return personalPhotoTime;
	}

	public void setPersonalPhotoTime(Long personalPhotoTime) {
		this.personalPhotoTime = personalPhotoTime;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Long expireTime) {
		this.expireTime = expireTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isSessionClose() {
		return sessionClose;
	}

	public void setSessionClose(boolean sessionClose) {
		this.sessionClose = sessionClose;
	}

	public boolean isTransferred() {
		return transferred;
	}

	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}

	public String getAssigner() {
		return assigner;
	}

	public void setAssigner(String assigner) {
		this.assigner = assigner;
	}
}
