/*
 * Shows short, long and error toast messages through UCChatClient's toast panels, and hides them.
 * Each show method first writes the content to the log. It then calls the panel directly when
 * already on the Swing Event Dispatch Thread, or queues the same call with invokeLater, so the
 * panel is only touched on that thread. Calls made on the event thread take effect at once, while
 * calls from other threads return before the panel changes.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import javax.swing.SwingUtilities;

public class ToastUtil {
	/**
	 * Durations handed to the panel methods: 1500 for short, 3500 for long, and 20000 (20 * 1000)
	 * for the type 30 case of show.
	 */
	public final static int DURATION_SHORT = 1500, DURATION_LONG = 3500, DURATION_VERY_VERY_LONG = 20 * 1000;
	public static void showShort(final String content) {
		Log.i(ToastUtil.class.getSimpleName(), content);

		// 區分是不是Event Dispatch Thread
		if(SwingUtilities.isEventDispatchThread()) {
			// On the event thread the panel is shown synchronously, before this method returns.
			UCChatClient.getInstance().showToastPanel(content, DURATION_SHORT);
		} else {
			// content is final so the anonymous Runnable can capture it; the panel call runs later
			// on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UCChatClient.getInstance().showToastPanel(content, DURATION_SHORT);
				}
			});
		}
	}
	
	/**
	 * Unlike the show methods, hide writes nothing to the log.
	 */
	public static void hide() {
		// 區分是不是Event Dispatch Thread
		if(SwingUtilities.isEventDispatchThread()) {
			UCChatClient.getInstance().hideToastPanel();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UCChatClient.getInstance().hideToastPanel();
				}
			});
		}
	}

	public static void showLong(final String content) {
		Log.i(ToastUtil.class.getSimpleName(), content);
		// 區分是不是Event Dispatch Thread
		if(SwingUtilities.isEventDispatchThread()) {
			UCChatClient.getInstance().showToastPanel(content, DURATION_LONG);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UCChatClient.getInstance().showToastPanel(content, DURATION_LONG);
				}
			});
		}
	}

	public static void showErrorShort(final String content) {
		Log.i(ToastUtil.class.getSimpleName(), content);
		// 區分是不是Event Dispatch Thread
		if (SwingUtilities.isEventDispatchThread()) {
			// A null content is replaced by the localized common_title_error string, so the error
			// panel never receives null; the same check is repeated inside the queued Runnable.
			UCChatClient.getInstance().showErrorToastPanel(content == null ? I18NUtil.getString("common_title_error") : content, DURATION_SHORT);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UCChatClient.getInstance().showErrorToastPanel(content == null ? I18NUtil.getString("common_title_error") : content, DURATION_SHORT);
				}
			});
		}
	}

	public static void showErrorLong(final String content) {
		Log.i(ToastUtil.class.getSimpleName(), content);
		// 區分是不是Event Dispatch Thread
		if (SwingUtilities.isEventDispatchThread()) {
			UCChatClient.getInstance().showErrorToastPanel(content == null ? I18NUtil.getString("common_title_error") : content, DURATION_LONG);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UCChatClient.getInstance().showErrorToastPanel(content == null ? I18NUtil.getString("common_title_error") : content, DURATION_LONG);
				}
			});
		}
	}

	// 用duration來判斷，不能用message來判斷來判斷
	public static void show(final Context context, final String content, final int type) {
		Log.i(ToastUtil.class.getSimpleName(), content);

		// 區分是不是Event Dispatch Thread
		if(SwingUtilities.isEventDispatchThread()) {
			// type selects the duration: 10 is short, 20 is long and 30 is very long; any other
			// value, such as 0, is logged but shows nothing.
			if(type == 10) {
				UCChatClient.getInstance().showToastPanel(content, DURATION_SHORT);
			} else if(type == 20) {
				UCChatClient.getInstance().showToastPanel(content, DURATION_LONG);
			} else if(type == 30) {
				UCChatClient.getInstance().showToastPanel(content, DURATION_VERY_VERY_LONG);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if(type == 10) {
						UCChatClient.getInstance().showToastPanel(content, DURATION_SHORT);
					} else if(type == 20) {
						UCChatClient.getInstance().showToastPanel(content, DURATION_LONG);
					} else if(type == 30) {
						UCChatClient.getInstance().showToastPanel(content, DURATION_VERY_VERY_LONG);
					}
				}
			});
		}
	}


	/**
	 * Writes content at debug level only: none of the three debug overloads shows a panel on
	 * either thread.
	 */
	public static void debug(final String content) {
		Log.d(ToastUtil.class.getSimpleName(), content);

		// 區分是不是Event Dispatch Thread
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}
	
	public static void debug(Context context, final String content) {
		Log.d(ToastUtil.class.getSimpleName(), content);

		// 區分是不是Event Dispatch Thread
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	public static void debug(Context context, final String content, final int type) {
		Log.d(ToastUtil.class.getSimpleName(), content);

		// 區分是不是Event Dispatch Thread
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if(type == 10) {

					}
				}
			});
		}
	}
}
