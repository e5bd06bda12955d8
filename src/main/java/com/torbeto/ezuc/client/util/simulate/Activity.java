/*
 * Stands in for the Android activity type and inherits every Context behaviour unchanged.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

@SimulateAndroid(androidClassName = "android.app.Activity")
public class Activity extends Context {
}
