/*
 * Callback interface that delivers a finished load's result of type T.
 */
package com.torbeto.mobile.ezuc.manager.task;

public interface TaskComplete<T> {
	public void onLoadFinished(T data);
}
