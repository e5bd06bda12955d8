/*
 * Describes one outbound dialling rule of a site: the digits for outside calls and for meet-me
 * calls, its rank among the site's rules, whether it is the default, and display names for the
 * rule and its country in three languages. Only getters, setters and a full toString are here;
 * nothing in the class chooses a rule or builds a dialled number.
 */
package com.torbeto.ezuc.bean.web;

/**
 * An outbound dialling prefix of a site (not the contact-to-prefix link LiteOutPrefix).
 */
public class LiteOutboundPrefix {

	/**
	 * id is boxed and may be null, while siteId is primitive and reads 0 when not given, so a
	 * prefix without a site looks like one of site 0.
	 */
	private Long id;
	private long siteId;
	private String name;
	/**
	 * prefix and meetmePrefix are strings, so leading zeros and signs such as + are kept exactly.
	 */
	private String prefix;
	private String meetmePrefix;
	/**
	 * Stored only; nothing in this class sorts by order.
	 */
	private int order;
	/**
	 * False unless set; nothing here keeps it to one default rule per site.
	 */
	private boolean defaultRule;
	/**
	 * Three localized forms sit beside name, and nothing here falls back from a missing one to
	 * another or to name.
	 */
	private String nameEn;
	private String nameTw;
	private String nameCn;
	private String countryNameEn;
	private String countryNameTw;
	private String countryNameCn;
	/**
	 * countryCode and cityCode are strings too, so codes such as a leading-zero city code keep
	 * their zeros.
	 */
	private String countryCode;
	private String cityCode;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMeetmePrefix() {
		return meetmePrefix;
	}

	public void setMeetmePrefix(String meetmePrefix) {
		this.meetmePrefix = meetmePrefix;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDefaultRule() {
		return defaultRule;
	}

	public void setDefaultRule(boolean defaultRule) {
		this.defaultRule = defaultRule;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNameTw() {
		return nameTw;
	}

	public void setNameTw(String nameTw) {
		this.nameTw = nameTw;
	}

	public String getNameCn() {
		return nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}

	public String getCountryNameEn() {
		return countryNameEn;
	}

	public void setCountryNameEn(String countryNameEn) {
		this.countryNameEn = countryNameEn;
	}

	public String getCountryNameTw() {
		return countryNameTw;
	}

	public void setCountryNameTw(String countryNameTw) {
		this.countryNameTw = countryNameTw;
	}

	public String getCountryNameCn() {
		return countryNameCn;
	}

	public void setCountryNameCn(String countryNameCn) {
		this.countryNameCn = countryNameCn;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	@Override
	public String toString() {
		return "LiteOutboundPrefix [id=" + id + ", siteId=" + siteId + ", name=" + name + ", prefix=" + prefix
				+ ", meetmePrefix=" + meetmePrefix + ", order=" + order + ", defaultRule=" + defaultRule
				+ ", nameEn=" + nameEn + ", nameTw=" + nameTw + ", nameCn=" + nameCn + ", countryNameEn=" + countryNameEn
				+ ", countryNameTw=" + countryNameTw + ", countryNameCn=" + countryNameCn + ", countryCode=" + countryCode
				+ ", cityCode=" + cityCode + "]";
	}
}
