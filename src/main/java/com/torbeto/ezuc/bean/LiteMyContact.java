/*
 * Carries a personal contact entry as a mutable bean: name and nameForPinYin, company,
 * organization, title, company telephone, email, typed telephone numbers, photo data, birthday and
 * an update time. Apart from plain get/set pairs, getMobilePhone, getHomePhone and getOfficePhone
 * filter the telephones list by LiteTeleNumberType. The matching setters rewrite it one type at a
 * time and leave entries of other types alone. companyTel is a separate string and never appears
 * in those typed lists.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;

import java.util.ArrayList;
import java.util.List;

public class LiteMyContact {
    private Long id;
    private String name;
    private String nameForPinYin;
    private String company;
    private String organization;
    private String title;
    private String companyTel;
    private String email;
    /**
     * Null until set. It is stored by reference, so the typed setters below change the caller's
     * list as well.
     */
    private List<LiteTeleNumber> telephones;
    private String personalPhoto;
    /**
     * Starts at -1 until setPersonalPhotoTimestamp is called.
     */
    private long personalPhotoTimestamp = -1;
    private boolean photoFlag = false;
    /**
     * A primitive long, so it reads 0 until set.
     */
    private long lastUpdateTime;
    @Deprecated
    private Long birthDay;
    private String birthDayStr;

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


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameForPinYin() {
        return nameForPinYin;
    }

    public void setNameForPinYin(String nameForPinYin) {
        this.nameForPinYin = nameForPinYin;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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


    /**
     * Returns a new list of the MOBILE entries in stored order, or an empty list when telephones
     * is null. A null entry would throw NullPointerException at getType.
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
     * Applies the same filtering to HOME entries; entries of every other type are skipped.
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
     * Applies the same filtering to OFFICE entries. For [OFFICE a, MOBILE b, OFFICE c] it returns
     * [a, c].
     */
    public List<LiteTeleNumber> getOfficePhone() {
        ArrayList<LiteTeleNumber> officePhone=new ArrayList<>();
        if(telephones!=null){
            for(LiteTeleNumber number:telephones){
                if(number.getType() == LiteTeleNumberType.OFFICE){
                    officePhone.add(number);
                }
            }
        }
        return officePhone;
    }

    /**
     * Creates telephones when null, removes all MOBILE entries, then appends the given numbers at
     * the end without checking their type; null only clears. E.g. [MOBILE m1, OFFICE o] with [m2]
     * becomes [o, m2]. If setTelephones stored an unmodifiable list, removeIf throws
     * UnsupportedOperationException.
     */
    public void setMobilePhone(List<LiteTeleNumber> mobilePhones) {
        if(telephones == null){
            telephones = new ArrayList<>();
        }
        telephones.removeIf(number -> number.getType() == LiteTeleNumberType.MOBILE);
        if(mobilePhones!=null){
            for(LiteTeleNumber number:mobilePhones){
                telephones.add(number);
            }
        }
    }

    /**
     * Replaces the HOME entries with the same steps as setMobilePhone.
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

    /**
     * Replaces the OFFICE entries the same way. An empty list removes every office number and adds
     * none.
     */
    public void setOfficePhone(List<LiteTeleNumber> list) {
        if(telephones == null){
            telephones = new ArrayList<>();
        }
        telephones.removeIf(number -> number.getType() == LiteTeleNumberType.OFFICE);
        if(list!=null){
            for(LiteTeleNumber number:list){
                telephones.add(number);
            }
        }
    }

    public boolean isPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(boolean photoFlag) {
        this.photoFlag = photoFlag;
    }

    public String getCompanyTel() {
        return companyTel;
    }

    public void setCompanyTel(String companyTel) {
        this.companyTel = companyTel;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
