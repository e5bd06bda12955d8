/*
 * Bundles a file, a phone number and an encoding type for a fax transfer. The constructor takes
 * them in file, phone, encoding order, which differs from the field order. Setters can replace
 * each value after construction.
 */
package com.torbeto.mobile.ezuc.bean;

import java.io.File;

public class FaxTransferInfo {
    private File file;
    private String encodingType;
    private String phoneNumber;

    public FaxTransferInfo(File file, String phoneNumber, String encodingType) {
        this.file = file;
        this.phoneNumber = phoneNumber;
        this.encodingType = encodingType;
    }

    public File getFile() {
        return file;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
