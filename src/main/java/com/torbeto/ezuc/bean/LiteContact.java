/*
 * Carries a directory contact as a mutable bean: names, extensions, account and jid, photo and
 * personal status, email, typed telephone numbers, gender, department paths, birthday, account
 * flags and outbound prefixes. Most members are plain get/set pairs. The exception is the
 * telephones list: getMobilePhone and getHomePhone filter it by LiteTeleNumberType, and
 * setMobilePhone and setHomePhone rewrite it in place for one type while leaving the other types
 * alone. The deprecated birthDay and outboundPrefixId sit beside birthDayStr and
 * outboundPrefixList, and the class never copies values between them.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;

import java.util.ArrayList;
import java.util.List;

public class LiteContact {

	private Long          id;            // contact id
	private String        surName;
	private String        givenName;
	private String        otherName;
	private String        dispName;
	private String		  staffId;
	private String        dispNameForPinYin;
	private String        extDispName;
	private Long          siteId;
	private String        ext;
	/**
	 * extList is kept apart from the single ext string; neither setter updates the other.
	 */
	private ArrayList<String> extList;
	private String        account;
	/**
	 * Stays false until setPhotoFlag changes it.
	 */
	private boolean		  photoFlag = false;
	private String        jid;
	private String        personalStatus;
	private String		  personalPhoto;
	/**
	 * Starts at -1 until setPersonalPhotoTimestamp is called.
	 */
	private long          personalPhotoTimestamp = -1;
	private String        email;
	/**
	 * Null until set. setTelephones stores the caller's list by reference, so the mobile and home
	 * setters below change that same list.
	 */
	private List<LiteTeleNumber> telephones;
	/**
	 * A new contact reports OTHERS rather than null, though setGender(null) can still store null.
	 */
	private LiteGenderType       gender           = LiteGenderType.OTHERS;
	private String                departmentNamePath;
	private String                departmentIdPath;
	@Deprecated
	private Long birthDay;
	private String birthDayStr;
	private boolean disabled = false;
	private boolean locked = false;
	private boolean onDutyFlag = false;
	private long lastUpdateTime;
	/**
	 * Defaults to YEAR until setBirthdayHideType is called.
	 */
	private LiteBirthdayHideType birthdayHideType = LiteBirthdayHideType.YEAR;
	private List<LiteOutPrefix> outboundPrefixList;
	private String extendedPhoneNumber1;
	private String extendedPhoneNumber2;
	private String extendedPhoneNumber3;
	private String extendedPhoneNumber4;
	@Deprecated
	private Long outboundPrefixId;         // 外撥字首





	public LiteBirthdayHideType getBirthdayHideType() {
		return birthdayHideType;
	}

	public void setBirthdayHideType(LiteBirthdayHideType birthdayHideType) {
		this.birthdayHideType = birthdayHideType;
	}

	/**
	 * A primitive long, so it reads 0 until set.
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getBirthDayStr() {
		return birthDayStr;
	}

	public void setBirthDayStr(String birthDayStr) {
		this.birthDayStr = birthDayStr;
	}

	public Long getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(Long birthDay) {
		this.birthDay = birthDay;
	}

	public LiteContact(){

	}
	/**
	 * Sets only jid; every other field keeps its declared default.
	 */
	public LiteContact(String jid){
		this.jid = jid;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getDepartmentNamePath() {
		return departmentNamePath;
	}

	public void setDepartmentNamePath(String departmentNamePath) {
		this.departmentNamePath = departmentNamePath;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}


	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<LiteTeleNumber> getTelephones() {
		return telephones;
	}

	public void setTelephones(List<LiteTeleNumber> telephones) {
		this.telephones = telephones;
	}

	public LiteGenderType getGender() {
		return gender;
	}

	public void setGender(LiteGenderType gender) {
		this.gender = gender;
	}

	/**
	 * Builds a fresh list on each call holding only the MOBILE entries, in their stored order. A
	 * null telephones list gives an empty list. Adding to the result does not change the contact,
	 * but the entries are the same objects. A null entry would throw NullPointerException at
	 * getType.
	 */
	public List<LiteTeleNumber> getMobilePhone() {
		ArrayList<LiteTeleNumber> mobilePhone=new ArrayList<>();
		if(telephones!=null){
			for(LiteTeleNumber number:telephones){
				if(number.getType() == LiteTeleNumberType.MOBILE){
					mobilePhone.add(number);
				}
			}
		}
		return mobilePhone;
	}

	/**
	 * Uses the same filter as getMobilePhone, for HOME entries. For [MOBILE a, HOME b, HOME c] it
	 * returns [b, c].
	 */
	public List<LiteTeleNumber> getHomePhone() {
		ArrayList<LiteTeleNumber> homePhone=new ArrayList<>();
		if(telephones!=null){
			for(LiteTeleNumber number:telephones){
				if(number.getType() == LiteTeleNumberType.HOME){
					homePhone.add(number);
				}
			}
		}
		return homePhone;
	}



	/**
	 * Replaces only the MOBILE entries. It creates telephones when null, drops every MOBILE entry,
	 * then appends the given numbers at the end. E.g. [HOME h, MOBILE m1] with [m2] becomes [h,
	 * m2]. Passing null just removes the mobile entries. The added numbers are not type-checked,
	 * so a HOME number passed here later shows up in getHomePhone.
	 */
	public void setMobilePhone(List<LiteTeleNumber> mobilePhones) {
		if(telephones == null){
			telephones = new ArrayList<>();
		}
		// removeIf works on the stored list itself. If setTelephones was given an unmodifiable
		// list, this throws UnsupportedOperationException.
		telephones.removeIf(number -> number.getType() == LiteTeleNumberType.MOBILE);
		if(mobilePhones!=null){
			for(LiteTeleNumber number:mobilePhones){
				telephones.add(number);
			}
		}
	}

	/**
	 * Follows the same replace-by-type steps as setMobilePhone, for HOME entries: other types are
	 * kept and the new numbers go at the end.
	 */
	public void setHomePhone(List<LiteTeleNumber> list) {
		if(telephones == null){
			telephones = new ArrayList<>();
		}
		telephones.removeIf(number -> number.getType() == LiteTeleNumberType.HOME);
		if(list!=null){
			for(LiteTeleNumber number:list){
				telephones.add(number);
			}
		}
	}

	public String getPersonalStatus() {
		return personalStatus;
	}

	public void setPersonalStatus(String personalStatus) {
		this.personalStatus = personalStatus;
	}

	public String getPersonalPhoto() {
		return personalPhoto;
	}

	public void setPersonalPhoto(String personalPhoto) {
		this.personalPhoto = personalPhoto;
	}

	public long getPersonalPhotoTimestamp() {
		return personalPhotoTimestamp;
	}

	public void setPersonalPhotoTimestamp(long personalPhotoTimestamp) {
		this.personalPhotoTimestamp = personalPhotoTimestamp;
	}

	public String getDepartmentIdPath() {
		return departmentIdPath;
	}

	public void setDepartmentIdPath(String departmentIdPath) {
		this.departmentIdPath = departmentIdPath;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public String getExtDispName() {
		return extDispName;
	}

	public void setExtDispName(String extDispName) {
		this.extDispName = extDispName;
	}

	public boolean isPhotoFlag() {
		return photoFlag;
	}

	public void setPhotoFlag(boolean photoFlag) {
		this.photoFlag = photoFlag;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in this contact.
	 */
	public ArrayList<String> getExtList() {
		return extList;
	}

	public void setExtList(ArrayList<String> extList) {
		this.extList = extList;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * outboundPrefixList is set on its own; this deprecated id is never derived from it.
	 */
	public Long getOutboundPrefixId() {
		return outboundPrefixId;
	}

	public void setOutboundPrefixId(Long outboundPrefixId) {
		this.outboundPrefixId = outboundPrefixId;
	}

	public String getDispNameForPinYin() {
		return dispNameForPinYin;
	}

	public void setDispNameForPinYin(String dispNameForPinYin) {
		this.dispNameForPinYin = dispNameForPinYin;
	}

	public List<LiteOutPrefix> getOutboundPrefixList() {
		return outboundPrefixList;
	}

	public void setOutboundPrefixList(List<LiteOutPrefix> outboundPrefixList) {
		this.outboundPrefixList = outboundPrefixList;
	}
	public boolean isOnDutyFlag() {
		return onDutyFlag;
	}

	public void setOnDutyFlag(boolean onDutyFlag) {
		this.onDutyFlag = onDutyFlag;
	}

	/**
	 * The four extended numbers are plain strings kept outside telephones, so getMobilePhone and
	 * getHomePhone never see them.
	 */
	public String getExtendedPhoneNumber1() {
		return extendedPhoneNumber1;
	}

	public String getExtendedPhoneNumber2() {
		return extendedPhoneNumber2;
	}

	public String getExtendedPhoneNumber3() {
		return extendedPhoneNumber3;
	}

	public String getExtendedPhoneNumber4() {
		return extendedPhoneNumber4;
	}

	public void setExtendedPhoneNumber1(String extendedPhoneNumber1) {
		this.extendedPhoneNumber1 = extendedPhoneNumber1;
	}

	public void setExtendedPhoneNumber2(String extendedPhoneNumber2) {
		this.extendedPhoneNumber2 = extendedPhoneNumber2;
	}

	public void setExtendedPhoneNumber3(String extendedPhoneNumber3) {
		this.extendedPhoneNumber3 = extendedPhoneNumber3;
	}

	public void setExtendedPhoneNumber4(String extendedPhoneNumber4) {
		this.extendedPhoneNumber4 = extendedPhoneNumber4;
	}

	@Override
	public String toString() {
		// Lists the fields in declaration order except staffId, which is left out. telephones and
		// outboundPrefixList print through their elements' own toString.
		return "LiteContact [id=" + id + ", surName=" + surName + ", givenName=" + givenName + ", otherName=" + otherName
				+ ", dispName=" + dispName + ", dispNameForPinYin=" + dispNameForPinYin + ", extDispName=" + extDispName
				+ ", siteId=" + siteId + ", ext=" + ext + ", extList=" + extList + ", account=" + account
				+ ", photoFlag=" + photoFlag + ", jid=" + jid + ", personalStatus=" + personalStatus + ", personalPhoto="
				+ personalPhoto + ", personalPhotoTimestamp=" + personalPhotoTimestamp + ", email=" + email + ", telephones="
				+ telephones + ", gender=" + gender + ", departmentNamePath=" + departmentNamePath + ", departmentIdPath="
				+ departmentIdPath + ", birthDay=" + birthDay + ", birthDayStr=" + birthDayStr + ", disabled=" + disabled
				+ ", locked=" + locked + ", onDutyFlag=" + onDutyFlag + ", lastUpdateTime=" + lastUpdateTime
				+ ", birthdayHideType=" + birthdayHideType + ", outboundPrefixList=" + outboundPrefixList
				+ ", extendedPhoneNumber1=" + extendedPhoneNumber1 + ", extendedPhoneNumber2=" + extendedPhoneNumber2
				+ ", extendedPhoneNumber3=" + extendedPhoneNumber3 + ", extendedPhoneNumber4=" + extendedPhoneNumber4
				+ ", outboundPrefixId=" + outboundPrefixId + "]";
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}
}
