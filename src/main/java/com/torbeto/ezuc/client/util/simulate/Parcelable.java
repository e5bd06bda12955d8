/*
 * Stands in for Android's Parcelable contract, where CONTENTS_FILE_DESCRIPTOR marks contents that
 * hold a file descriptor.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

@SimulateAndroid(androidClassName = "android.os.Parcelable")
public interface Parcelable {
  
  public static final int PARCELABLE_WRITE_RETURN_VALUE = 0x0001;
  
  public static final int CONTENTS_FILE_DESCRIPTOR = 0x0001;
  
  public int describeContents();
}
