/*
 * Records whether a cached item exists, when it was created or last hit, and how many times hit()
 * was called; each hit resets the timestamp to the current time.
 */
package com.torbeto.mobile.ezuc.db;

public class CacheEntry {
	private boolean exist;
	private long timestamp;
	private int hitCount;

	public CacheEntry(boolean flag){
		exist = flag;
		timestamp = System.currentTimeMillis();
	}

	public boolean isExist(){
		return exist;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setExist(boolean flag) {
		exist = flag;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void hit() {
		timestamp = System.currentTimeMillis();
		hitCount++;
	}

	public int getHitCount() {
		return hitCount;
	}
}
