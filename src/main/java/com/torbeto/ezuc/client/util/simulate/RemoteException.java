/*
 * Checked exception standing in for Android's remote-call failure, with no added members.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

@SimulateAndroid(androidClassName = "android.os.RemoteException")
public class RemoteException extends Exception {

}
