/*
 * Holds per-field maximum lengths as mutable int fields with defaults, read and written through
 * plain getters and setters, plus a derived total. No setter validates its input, so any int,
 * including zero or a negative value, is stored as given.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

public class PhoneHistoryEntryParameter {

  int maxTimeLength = 120;
  int maxReportKeyLength = 20;
  int maxStatusLength = 40;
  int maxPhoneNumberLength = 40;
  int maxErrorLength = 40;
  int maxDurationLength = 40;

  public int getMaxTimeLength() {
    return maxTimeLength;
  }

  public void setMaxTimeLength(int maxTimeLength) {
    this.maxTimeLength = maxTimeLength;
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

  public int getMaxDurationLength() {
    return maxDurationLength;
  }

  public void setMaxDurationLength(int maxDurationLength) {
    this.maxDurationLength = maxDurationLength;
  }

  /**
   * Sums five of the limits but not the report key length. It is recomputed on each call, so
   * setters take effect at once; with the defaults it gives 120 + 40 + 40 + 40 + 40 = 280.
   */
  public int getTotalMax() {
    return maxTimeLength + maxStatusLength + maxDurationLength + maxPhoneNumberLength + maxErrorLength;
  }

  public int getMaxReportKeyLength() {
    return maxReportKeyLength;
  }

  public void setMaxReportKeyLength(int maxReportKeyLength) {
    this.maxReportKeyLength = maxReportKeyLength;
  }
}
