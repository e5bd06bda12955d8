package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects employee jids and queries the server for them in batches of up to 30.
 */
public class FetchEmpTaskController extends ExThread {

	private List<String> mQueue;
	private static FetchEmpTaskController mInstance;
	
	private boolean suspend = false;
	
	public synchronized void setSuspend(boolean suspend) {
		this.suspend = suspend;

		// Wakes the worker only when resuming with work already queued.
		if (!suspend && !mQueue.isEmpty()) {
			notifyAll();
		}
	}

	public static FetchEmpTaskController getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new FetchEmpTaskController(ctx);
		}

		return (mInstance);
	}

	/**
	 * terminate() only sets the flag, and the worker checks it after its next wake-up. Clearing
	 * mInstance right away means a new controller can start while the old thread is still
	 * finishing.
	 */
	public static void stopInstance() {
		if (mInstance != null) {
			mInstance.terminate();
			synchronized (mInstance) {
				mInstance.notifyAll();
			}
			mInstance = null;
		}
	}
	
	public static void suspendInstance(boolean s) {
		if (mInstance != null) {
			mInstance.setSuspend(s);
		}
	}

	private FetchEmpTaskController(Context ctx) {
		super(ctx, "PhotoTaskController");

		mQueue = Collections.synchronizedList(new ArrayList<String>());
		start();
	}

	/**
	 * Blank, non-employee, already queued (case-insensitive) or deleted jids are dropped.
	 */
	public synchronized void addTaskNoScopeCheck(String jid) {
		if (TextUtils.isBlank(jid)) {
			return;
		}
		if (!JidUtil.isEmployeeJid(jid)) {
			return;
		}
		if (existTask(jid)) {
			return;
		}
		if (DeletedContactManager.existDeletedContact(mCtx, jid)) {
			return;
		}
		
		mQueue.add(jid);
		notifyAll();
	}
	
	public synchronized void addTask(LiteContact contact) {
		if (contact == null) {
			return;
		}
		if (existTask(contact.getJid())) {
			return;
		}
		
		// 只擷取不在通訊錄權限範圍內的聯絡人
		boolean isWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(mCtx);
		Set<Long> scopeEmpSet = PreferencesUtil.getAddressBookScopeEmpList(mCtx);
		Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(mCtx);
		// Contacts inside the scope, or any contact when the scope is the whole company, are never
		// queued.
		if (!isWholeCompany && !scopeEmpSet.contains(contact.getId()) 
				&& !extraEmpSet.contains(contact.getId())) {
			if (DeletedContactManager.existDeletedContact(mCtx, contact.getJid())) {
				return;
			}
			
			mQueue.add(contact.getJid());
			notifyAll();
			return;
		}
	}
	
	private boolean existTask(String jid) {
		for(String existJid : mQueue) {
			if (existJid.equalsIgnoreCase(jid)) {
				return true;
			}
		}
		
		return false;
	}

	public void run() {
		try {
			while (!isTerminate()) {
				synchronized (this) {
					// Sleeps while suspended or idle, until setSuspend(false), stopInstance() or a
					// new task calls notifyAll().
					if (!isTerminate() && (suspend || mQueue.isEmpty())) {
						wait();
					}
				}

				if (!suspend) {
					// query at most 30 jids per request
					HashSet<String> jidSet = new HashSet<String>();
					synchronized (this) {
						if (!mQueue.isEmpty()) {
							// 75 queued jids go out as 30, 30 and 15 over three passes of the
							// loop.
							for(int i=0; i<30; i++) {
								if (mQueue.isEmpty()) {
									break;
								}
								jidSet.add(mQueue.remove(0));
							}
						}
					}
					if (jidSet.size() > 0) {
						// Called outside the lock so that callers adding tasks are not blocked by
						// the request.
						WebAgent.getInstance().queryEmployeeListByJids(jidSet);
					}
				}
			}
		} catch (InterruptedException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
		} finally {
			Log.i(getClass().getSimpleName(), "Clear instance");
			synchronized (this) {
				mQueue.clear();
			}
			mQueue = null;
			// Lets a later getInstance() create a new controller.
			mInstance = null;
		}
	}

}
