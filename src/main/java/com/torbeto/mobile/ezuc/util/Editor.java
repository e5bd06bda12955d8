/*
 * Keeps preferences in memory in a Properties map that is backed by the file ucpref.properties
 * under the app root directory. Scalar values are passed through ProtectedConfigFile.encrypt on
 * every put and through decrypt on every get, so the map and the file hold only encrypted strings.
 * String sets are not encrypted; they are stored as Base64 text of Java-serialized bytes. The map
 * starts empty, so load() must run before reads return saved values. Every put only changes
 * memory; commit() writes the whole map back to the file.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.ProtectedConfigFile;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Set;

class Editor {
	/**
	 * Location used by both load() and commit(); it is fixed when the class initialises.
	 */
	public static final File PREFERENCE_FILE_ENCRYPTED = new File(FileUtil.getAppRootDir(), "ucpref.properties");
	/**
	 * Holds encrypted strings for scalar keys and Base64 serialized data for set keys. A key
	 * written by a typed put must be read back with the matching get.
	 */
	private Properties properties = new Properties();

	/**
	 * Serializes the set and Base64-encodes the bytes. On any failure the error is logged and the
	 * key is left unchanged. Returns this so that calls can be chained.
	 */
	public Editor putStringSet(final String key, final Set<String> value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			// Closing the stream flushes its buffered block data before toByteArray, so the
			// encoded bytes are complete.
			oos.close();
			properties.setProperty(key, ProtectedConfigFile.base64Encode(baos.toByteArray()));
		} catch (Throwable t) {
			Log.i(
					PreferencesUtil.class.getSimpleName(),
					"ERROR:" + t.getLocalizedMessage(),
					t);
		}
		return this;
	}

	/**
	 * Reverses putStringSet. Returns defValue when the key is absent or when decoding or
	 * deserializing fails. The unchecked cast does not verify the element types.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getStringSet(final String key, final Set<String> defValue) {
		if (properties.containsKey(key)) {
			try {
				String s = properties.getProperty(key);
				byte[] data = ProtectedConfigFile.base64Decode(s);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
				Object o = ois.readObject();
				ois.close();
				return (Set<String>) o;
			} catch (Throwable t) {
				Log.i(
						PreferencesUtil.class.getSimpleName(),
						"ERROR:" + t.getLocalizedMessage(),
						t);
			}
		}
		return defValue;
	}

	/**
	 * Migrates the older file if needed, then merges the new file into the map. Properties.load
	 * adds entries to the map, so keys already in memory stay unless the file overwrites them.
	 */
	public synchronized void load() {
		Log.i(Editor.class.getSimpleName(), "load preference file " + PREFERENCE_FILE_ENCRYPTED.getAbsolutePath());
		// check old file
		try {
			// Migration runs only while the new file is missing.
			if (PREFERENCE_FILE_ENCRYPTED == null || !PREFERENCE_FILE_ENCRYPTED.exists()) {
				// convert old file
				final File OLD_PREFERENCE_FILE = new File(FileUtil.getAppRootDir(), "uc-chatclient.properties");
				if (OLD_PREFERENCE_FILE != null && OLD_PREFERENCE_FILE.exists()) {
					Properties oldProperties = new Properties();
					FileInputStream fis = new FileInputStream(OLD_PREFERENCE_FILE);
					oldProperties.load(fis);
					fis.close();

					Properties encP = new Properties();
					// Each value is encrypted with the same routine the put methods use, so the
					// typed getters can decrypt migrated entries; keys are copied unchanged.
					for (Object name : oldProperties.keySet()) {
						Log.i(Editor.class.getSimpleName(), name + " enc");
						String enc = ProtectedConfigFile.encrypt(oldProperties.getProperty((String) name));
						encP.setProperty((String) name, enc);
					}
					if (!PREFERENCE_FILE_ENCRYPTED.getParentFile().exists()) {
						PREFERENCE_FILE_ENCRYPTED.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(PREFERENCE_FILE_ENCRYPTED);
					encP.store(fos, null);
					fos.close();

					// The old file is deleted only after the new file has been written. If any
					// earlier step throws, the old file stays and migration is tried again on the
					// next load.
					OLD_PREFERENCE_FILE.delete();

				}
			}
			// load file
			FileInputStream fis = new FileInputStream(PREFERENCE_FILE_ENCRYPTED);
			// When neither file exists, opening the file throws FileNotFoundException, which is
			// only logged; the map keeps its current contents.
			properties.load(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			Log.w(Editor.class.getSimpleName(), "preference file " + PREFERENCE_FILE_ENCRYPTED.getAbsolutePath() + " is not found.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the parent directory if needed, then overwrites the file with the full map. Returns
	 * true on success and false on an IO failure.
	 */
	public synchronized boolean commit() {
		Log.d(Editor.class.getSimpleName(), "save preference file " + PREFERENCE_FILE_ENCRYPTED.getAbsolutePath());
		try {
			if (!PREFERENCE_FILE_ENCRYPTED.getParentFile().exists()) {
				PREFERENCE_FILE_ENCRYPTED.getParentFile().mkdirs();
			}
			FileOutputStream fos;
			fos = new FileOutputStream(PREFERENCE_FILE_ENCRYPTED);
			properties.store(fos, null);
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized boolean contains(String key) {
		return properties.containsKey(key);
	}

	public synchronized Editor remove(String key) {
		// Changes only memory; the file keeps the key until commit() runs.
		if (properties.containsKey(key))
			properties.remove(key);
		return this;
	}

	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		// Decrypts the stored value, then parses it. Boolean.parseBoolean yields false for any
		// text other than "true", ignoring case. The numeric getters propagate the parse exception
		// when the decrypted text is not a number.
		return (properties.containsKey(key)) ? Boolean.parseBoolean(ProtectedConfigFile.decrypt((properties.getProperty(key)))) : defaultValue;
	}

	public synchronized int getInt(String key, int defaultValue) {
		return (properties.containsKey(key)) ? Integer.parseInt(ProtectedConfigFile.decrypt(properties.getProperty(key))) : defaultValue;
	}

	public synchronized float getFloat(String key, float defaultValue) {
		return (properties.containsKey(key)) ? Float.parseFloat(ProtectedConfigFile.decrypt(properties.getProperty(key))) : defaultValue;
	}

	public synchronized long getLong(String key, long defaultValue) {
		return (properties.containsKey(key)) ? Long.parseLong(ProtectedConfigFile.decrypt(properties.getProperty(key))) : defaultValue;
	}

	public synchronized String getString(String key, String defaultValue) {
		return (properties.containsKey(key)) ? ProtectedConfigFile.decrypt(properties.getProperty(key)) : defaultValue;
	}

	public synchronized Editor putBoolean(String key, boolean value) {
		// The value is turned into text with String.valueOf and then encrypted. For example,
		// putInt(k, 42) stores encrypt("42"), and getInt(k, 0) decrypts that to "42" and parses it
		// to 42.
		properties.setProperty(key, ProtectedConfigFile.encrypt(String.valueOf(value)));
		return this;
	}

	public synchronized Editor putInt(String key, int value) {
		properties.setProperty(key, ProtectedConfigFile.encrypt(String.valueOf(value)));
		return this;
	}

	public synchronized Editor putLong(String key, long value) {
		properties.setProperty(key, ProtectedConfigFile.encrypt(String.valueOf(value)));
		return this;
	}

	public synchronized Editor putFloat(String key, float value) {
		properties.setProperty(key, ProtectedConfigFile.encrypt(String.valueOf(value)));
		return this;
	}

	public synchronized Editor putString(String key, String value) {
		properties.setProperty(key, ProtectedConfigFile.encrypt(value));
		return this;
	}
}
