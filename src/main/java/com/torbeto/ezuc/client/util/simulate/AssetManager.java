/*
 * Opens asset files from the classpath in place of Android asset storage.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import java.io.InputStream;

@SimulateAndroid(androidClassName = "android.content.res.AssetManager")
public class AssetManager {
  
  public final InputStream open(String fileName) {
    // Names resolve against this class's package unless they start with a slash, and a missing
    // file gives null.
    return AssetManager.class.getResourceAsStream(fileName);
  }
}
