/*
 * Base for agents that listen to broadcasts. The constructor stores the context, asks the subclass
 * for a receiver and a filter, and registers them at once; onAgentDestroy later unregisters that
 * same receiver. The class also gives tag-based logging wrappers and static helpers that send a
 * broadcast from an action string or from a ready Intent.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;

public abstract class BaseAgent {
	
	private BroadcastReceiver  receiver = null;
	private IntentFilter intentFilter = null;
	
	protected Context context;
	
	public BaseAgent(Context context) {
		this.context = context;
		// These abstract calls run inside the superclass constructor, before any subclass field
		// initializers run, so implementations must not depend on subclass fields.
		receiver = createReceiver();
		intentFilter = createIntentFilter();
		context.registerReceiver(receiver, intentFilter);
	}
	
	public void v(String tag, String msg) {
		Log.v(tag, "" + msg);
	}
	
	public void d(String tag, String msg) {
		Log.d(tag, "" + msg);
	}
	
	public void i(String tag, String msg) {
		Log.i(tag, "" + msg);
	}

	public void w(String tag, String msg) {
		Log.w(tag, "" + msg);
	}

	public void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
	
	protected static void sendBroadcast(Context context, String msg){
		context.sendBroadcast(createIntent(msg));
	}
	
	protected static void sendBroadcast(Context context, Intent msg){
		context.sendBroadcast(msg);
	}

	private static Intent createIntent(String msg) {
		Intent intent = new Intent(msg);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		return intent;
	}
	
	public void onAgentDestroy() {
		if (receiver != null) {
			try {
				// An exception while unregistering is swallowed, so teardown finishes even if the
				// receiver is already gone.
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				// let it go.
			}
		}
	}
	
	abstract public BroadcastReceiver createReceiver();
	abstract public IntentFilter createIntentFilter();
}
