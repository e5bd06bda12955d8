/*
 * Lifecycle contract: a view id plus show (with an Intent), hide and close callbacks.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.util.simulate.Intent;

public interface IView {

	String getViewId();

	void onShow(Intent intent);

	void onHide();

	void onClose();

}
