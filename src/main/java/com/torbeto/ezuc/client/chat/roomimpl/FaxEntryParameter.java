/*
 * Holds six adjustable maximum lengths, one for each fax entry field, and reports their sum.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

public class FaxEntryParameter {

    /**
     * Defaults are 120 for the time field and 40 for each of the other five fields.
     */
    int maxTimeLength = 120;
    int maxOrigSizeLength = 40;
    int maxTiffSizeLength = 40;
    int maxStatusLength = 40;
    int maxPhoneNumberLength = 40;
    int maxErrorLength = 40;
    
    public int getMaxTimeLength() {
        return maxTimeLength;
    }
    public int getMaxOrigSizeLength() {
        return maxOrigSizeLength;
    }
    public int getMaxTiffSizeLength() {
        return maxTiffSizeLength;
    }

    public void setMaxTimeLength(int maxTimeLength) {
        this.maxTimeLength = maxTimeLength;
    }
    public void setMaxOrigSizeLength(int maxOrigSizeLength) {
        this.maxOrigSizeLength = maxOrigSizeLength;
    }
    public void setMaxTiffSizeLength(int maxTiffSizeLength) {
        this.maxTiffSizeLength = maxTiffSizeLength;
    }
    
    public int getMaxStatusLength() {
        return maxStatusLength;
    }
    public void setMaxStatusLength(int maxStatusLength) {
        this.maxStatusLength = maxStatusLength;
    }

    public int getMaxPhoneNumberLength() {
        return maxPhoneNumberLength;
    }

    public void setMaxPhoneNumberLength(int maxPhoneNumberLength) {
        this.maxPhoneNumberLength = maxPhoneNumberLength;
    }

    public int getMaxErrorLength() {
        return maxErrorLength;
    }

    public void setMaxErrorLength(int maxErrorLength) {
        this.maxErrorLength = maxErrorLength;
    }
    
    /**
     * Adds up the current values, so with the defaults it returns 120 + 5 × 40 = 320. The setters
     * do no range checks, so the total follows whatever values were set, including negative ones.
     */
    public int getTotalMax() {
        return maxTimeLength + 
        maxOrigSizeLength + 
        maxTiffSizeLength + 
        maxStatusLength + 
        maxPhoneNumberLength +
        maxErrorLength;
    }


}
