/*
 * Listener notified when a check completes, with its result and action id.
 */
package com.torbeto.mobile.ezuc.util;

public interface ICheckCompleteListener {

	public abstract void onCheckCompleted(final Object resultObj, final int actionId);

}
