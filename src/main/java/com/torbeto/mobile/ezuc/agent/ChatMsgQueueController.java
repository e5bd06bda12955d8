/*
 * Runs a single worker thread that takes chat upload tasks from a queue one at a time, sending
 * file tasks through a FileTransferConnection and other tasks straight out as WebAgent actions.
 * Each task taken from the queue moves to a running list, and a timer firing every 10 s removes
 * tasks with no sending or uploading messages left in the database, resends tasks that got no
 * response, and drops stalled ones. While suspended, the worker stops dequeuing and a second timer
 * expires queued tasks older than 60 s. Any task dropped or cancelled has its still-pending
 * messages marked as failed. The mQueue monitor and the running list's own lock guard this shared
 * state.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.callback.FileConnectionListener;
import com.torbeto.mobile.ezuc.connection.file.FileTransferConnection;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatMsgQueueController extends Thread {

	private volatile boolean running = true;
	private static String TAG = ChatMsgQueueController.class.getSimpleName();

	/**
	 * The notifyAll wakes a worker blocked in mQueue.wait(), so a false flag ends the loop without
	 * waiting for another task.
	 */
	public void setRunning(boolean isRunning) {
		running = isRunning;

		synchronized (mQueue) {
			mQueue.notifyAll();
		}
	}

	private Context mCtx;

	/**
	 * A timed-out sent task is resent only while getRetryCount() is below this value; after that
	 * it is dropped.
	 */
	private final static int MAX_COUNT = 3;
	/**
	 * 60 s limit used for three checks: queued task age while suspended, running task age while
	 * suspended, and the wait for a response after sending.
	 */
	private final static long TASK_TIMEOUT_WAIT = 60 * 1000;
	/**
	 * 200 s limit for running tasks that have not reached status 3, measured from dequeue time.
	 */
	private final static long TASK_TIMEOUT_CATCHALL = 200 * 1000;

	/**
	 * Unsynchronized lazy singleton; the first getInstance call creates the object, and the
	 * constructor starts the worker thread.
	 */
	private static ChatMsgQueueController mInstance = null;

	public static ChatMsgQueueController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ChatMsgQueueController(context);
		}

		return mInstance;
	}

	/**
	 * The reference is cleared at once, while the thread itself exits only after it wakes and sees
	 * running is false.
	 */
	public static void stopInstance() {
		if (mInstance != null) {
			mInstance.setRunning(false);
			mInstance = null;
		}
	}

	public static void suspendInstance(boolean suspend) {
		if (mInstance != null) {
			mInstance.setSuspend(suspend);
		}
	}

	/**
	 * Non-null only between creating the connection and the return of start(); other threads copy
	 * it to a local before cancelling it.
	 */
	private FileTransferConnection ftConn = null;
	/**
	 * Lock-free queue that also serves as the monitor for wait/notify and for compound
	 * check-then-act steps.
	 */
	private ConcurrentLinkedQueue<ChatUploadTask> mQueue = new ConcurrentLinkedQueue<ChatUploadTask>();
	/**
	 * Tasks already dequeued and not yet finished or dropped. Code that iterates it holds its lock
	 * explicitly.
	 */
	private List<ChatUploadTask> mRunningTaskList = Collections.synchronizedList(new ArrayList<ChatUploadTask>());

	private Timer mUploadTimer = new Timer("ChatMsgQueueControllerUploadTimer");
	private Timer mSuspendTimer = new Timer("ChatMsgQueueControllerSuspendTimer");
	private SuspendCancelExpiredTask mCancelExpiredTask = null;
	private ChatSendingTimerTask mChatSendingTimerTask = null;

	/**
	 * Starts suspended when WebAgent is not logged in. start() is the last step, so all fields are
	 * set before the thread runs.
	 */
	public ChatMsgQueueController(Context context) {
		super.setName(this.getClass().getSimpleName());
		mCtx = context;
		Log.i(TAG, "service isLogin:" + WebAgent.isLogin);
		setSuspend(!WebAgent.isLogin);
		start();
	}

	@Override
	public String toString() {
		return "ChatMsgQueueController - " + super.toString();
	}

	// cancel the suspend expiry timer task
	private void cancelCancellExpiredTask() {
		if (mCancelExpiredTask != null) {
			mCancelExpiredTask.cancel();
			// purge drops the cancelled task from the timer's queue; nulling the field lets
			// checkEnableCancelExpiredTask schedule a fresh one.
			mSuspendTimer.purge();
			mCancelExpiredTask = null;
		}
	}

	// cancel the chat sending timer task
	private void cancelChatSendingTask() {
		if (mChatSendingTimerTask != null) {
			mChatSendingTimerTask.cancel();
			mUploadTimer.purge();
			mChatSendingTimerTask = null;
		}
	}

	private boolean mSuspend = false;

	/**
	 * The old expiry task is cancelled first. Suspending then cancels any active transfer and
	 * restarts the expiry timer only if tasks are queued, while resuming just wakes the worker.
	 */
	private void setSuspend(boolean suspend) {
		Log.i(TAG, "setSuspend:" + suspend);
		mSuspend = suspend;

		cancelCancellExpiredTask();

		synchronized (mQueue) {
			if (mSuspend) {
				// cancel file if we suspend the queue
				FileTransferConnection conn = ftConn;
				if (conn != null) {
					conn.cancel();
				}

				checkEnableCancelExpiredTask();
			} else {
				mQueue.notifyAll();
			}
		}
	}

	private void checkEnableCancelExpiredTask() {
		// Called with mQueue held. The null check keeps at most one expiry task scheduled; it
		// first runs after 10 s, then every 10 s.
		boolean readyToRunTask = mCancelExpiredTask == null && mSuspend && !mQueue.isEmpty();
		Log.i(TAG, "checkEnableCancelExpiredTask ...suspend:" + mSuspend + ", queue empty:" + mQueue.isEmpty() + " readyToRunTask:" + readyToRunTask);
		if (readyToRunTask) {
			mCancelExpiredTask = new SuspendCancelExpiredTask();
			mSuspendTimer.schedule(mCancelExpiredTask, 10 * 1000, 10 * 1000);
		}
	}

	private void checkEnableChatSendingTask() {
		synchronized (mRunningTaskList) {
			// Same pattern for the sending timer, guarded by the running list's lock so the worker
			// and the timer cannot both schedule one.
			boolean readyToRunTask = mChatSendingTimerTask == null && !mRunningTaskList.isEmpty();
			Log.i(TAG, "checkEnableChatSendingTask ...mRunningTaskList empty:" + mRunningTaskList.isEmpty() + " readyToRunTask:" + readyToRunTask);
			if (readyToRunTask) {
				mChatSendingTimerTask = new ChatSendingTimerTask();
				mUploadTimer.schedule(mChatSendingTimerTask, 10 * 1000, 10 * 1000);
			}
		}
	}

	public void addTask(ChatUploadTask msgTask) {
		if (msgTask == null) {
			Log.e(TAG, "empTask is null");
			return;
		}

		// Status codes in use here: 0 queued, 1 dequeued, 3 sent and awaiting a response.
		msgTask.setStatus(0);
		msgTask.setEnqueueTime(System.currentTimeMillis());

		Log.i(TAG, "pre addTask:" + msgTask);
		mQueue.add(msgTask);
		Log.i(TAG, "post addTask:" + msgTask);
		synchronized (mQueue) {
			// While suspended the worker is not woken; instead the expiry timer is started so the
			// new task can age out.
			if (mSuspend) {
				checkEnableCancelExpiredTask();
			} else {
				mQueue.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		try {
			while (running) {
				synchronized (mQueue) {
					// A single wait rather than a loop. Any wakeup falls through to the second
					// block, which re-checks both conditions before polling.
					if (mSuspend || mQueue.isEmpty()) {
						try {
							Log.d(TAG, "run() wait ...");
							mQueue.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				Log.i(TAG, "run() queue size:" + mQueue.size());
				ChatUploadTask chatTask = null;

				synchronized (mQueue) {
					// Re-checked because suspension, cancelMsg or cleanAllTask may have changed
					// things between the two synchronized blocks.
					if (!mSuspend && !mQueue.isEmpty()) {
						chatTask = mQueue.poll();
					}
				}

				if (chatTask == null)
					continue;

				try {
					chatTask.setStatus(1);
					chatTask.setDequeueTime(System.currentTimeMillis());
					Log.i(TAG, "run() dequeue task: " + chatTask.getInfo());

					// Added before sending so the timer can track timeouts even if sending throws.
					mRunningTaskList.add(chatTask);
					checkEnableChatSendingTask();

					// file tasks go through the upload connection first
					if (chatTask instanceof ChatUploadSendFileTask) {
						ftConn = new FileTransferConnection(mCtx, (ChatUploadSendFileTask) chatTask, new FileConnectionListener(mCtx));
						ftConn.start();
						ftConn = null;
					} else {
						// no upload process so just send out msg directly
						doSendMsgOut(chatTask);
					}
				} catch (Throwable t) {
					// Catching Throwable keeps one failing task from ending the worker loop.
					Log.e(ChatMsgQueueController.class.getSimpleName(), t.getMessage(), t);
				}
			}
		} finally {
			// Runs once the loop exits. Queued tasks are cleared without marking their messages as
			// failed.
			Log.i(this.getClass().getSimpleName(), "Clear instance");
			cancelCancellExpiredTask();

			synchronized (mQueue) {
				mQueue.clear();
			}

			// Only clears the singleton if no newer instance has replaced it.
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	/**
	 * Also called by the timer for resends. Status 3 and the sending time start the 60 s response
	 * wait. Each packet is reset to "N" before sending. API 20 and later use one multi-receiver
	 * action, otherwise one action per list element.
	 */
	public void doSendMsgOut(ChatUploadTask chatTask) {
		Log.i(TAG, "doSendMsgOut task:" + chatTask.getInfo());

		// doSendMsgOut is last step
		chatTask.setStatus(3);
		chatTask.setMsgSendingTime(System.currentTimeMillis());

		for (String packetId : chatTask.getPacketIdList()) {
			UCDBMessage.updateChatMsgStatus(mCtx, packetId, "N");
		}
		if (ApiVersion.isApi20Later()) {
			ActionObj action = chatTask.getMultiReceiverMsgAction(mCtx);
			WebAgent.getInstance().sendAction(action);
		} else {
			List<ActionObj> actionList = chatTask.getMsgAction(mCtx);
			for (ActionObj action : actionList) {
				WebAgent.getInstance().sendAction(action);
			}
		}
	}

	private boolean checkTaskAllDone(ChatUploadTask msgTask) {
		// A task counts as done when the database holds no sending or uploading message for any of
		// its packet ids.
		List<Message> msgList = UCDBMessage.findSendingUploadingMsgByPacketIdList(mCtx, msgTask.getPacketIdList());
		return msgList.size() == 0;
	}

	private void checkTaskCancelRequired(ChatUploadTask msgTask, String place) {
		List<Message> msgList = UCDBMessage.findSendingUploadingMsgByPacketIdList(mCtx, msgTask.getPacketIdList());
		Log.i(TAG, "checkTaskCancelRequired for " + place + ", msgTask:" + msgTask.getInfo() + " sending/uploading msg size is " + msgList.size());

		for (Message msg : msgList) {
			markMsgStatusError(msg);
		}
	}

	private void checkTaskCancelRequired(String packetId, String place) {
		ArrayList<String> packetList = new ArrayList<String>();
		packetList.add(packetId);

		List<Message> msgList = UCDBMessage.findSendingUploadingMsgByPacketIdList(mCtx, packetList);
		Log.i(TAG, "checkTaskCancelRequired for " + place + ", packetId:" + packetId + " sending/uploading msg size is " + msgList.size());

		for (Message msg : msgList) {
			markMsgStatusError(msg);
		}
	}

	private void markMsgStatusError(Message msg) {
		if (msg == null) {
			return;
		}

		// this message status may be N or UPLOADING here
		if ("N".equals(msg.getStatus())) {
			ChatRoomManager.updateMessageStatusWithEvent(mCtx, msg.getToJid(), msg.getPacketId(), "Connection error", "E", false); // marked error
		} else if ("UPLOADING".equals(msg.getStatus())) {
			ChatRoomManager.updateMessageStatusWithEvent(mCtx, msg.getToJid(), msg.getPacketId(), "Connection error", "UPLOAD_FAILED", false); // marked error
		}
	}

	// cancels a single message by packet id
	public void cancelMsg(String packetId) {
		// let the active file transfer handle it first
		FileTransferConnection conn = ftConn;
		if (conn != null) {
			boolean hasMsg = conn.cancelMsg(packetId);
			if (hasMsg) {
				return;
			}
		}

		// for msg in running task ...
		synchronized (mRunningTaskList) {
			ArrayList<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
			Iterator<ChatUploadTask> iter = mRunningTaskList.iterator();
			while (iter.hasNext()) {
				ChatUploadTask task = iter.next();
				// cancelReceiver returns true when the task contains the packet. Tasks left with
				// no active receiver are collected and removed after the loop, so the list is not
				// modified during iteration.
				if (task.cancelReceiver(packetId)) {
					checkTaskCancelRequired(packetId, "cancelMsg");

					// all msg done, add toRemoveList
					if (!task.hasActiveReceiver()) {
						toRemoveList.add(task);
					}
				}
			}
			for (ChatUploadTask task : toRemoveList) {
				mRunningTaskList.remove(task);
			}
		}

		// for msg in queued task ...
		synchronized (mQueue) {
			ArrayList<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
			for (ChatUploadTask task : mQueue) {
				if (task.cancelReceiver(packetId)) {
					checkTaskCancelRequired(packetId, "cancelMsg");
					// all msg done, add toRemoveList
					if (!task.hasActiveReceiver()) {
						toRemoveList.add(task);
					}
				}
			}

			for (ChatUploadTask task : toRemoveList) {
				mQueue.remove(task);
			}
		}
	}

	// cancels every running and queued task
	public void cleanAllTask() {
		FileTransferConnection conn = ftConn;
		if (conn != null) {
			conn.cancel();
		}

		synchronized (mRunningTaskList) {
			while (!mRunningTaskList.isEmpty()) {
				// Drains from the end; each task's pending messages are marked failed before
				// removal.
				ChatUploadTask lastTask = mRunningTaskList.get(mRunningTaskList.size() - 1);
				checkTaskCancelRequired(lastTask, "cleanAllTask");
				mRunningTaskList.remove(lastTask);
			}
		}

		synchronized (mQueue) {
			while (!mQueue.isEmpty()) {
				ChatUploadTask task = mQueue.poll();
				if (task != null) {
					checkTaskCancelRequired(task, "cleanAllTask");
				}
			}
		}
	}

	/**
	 * Only tasks still waiting in the queue are checked, and age is counted from getCreateTime.
	 * Example: a task created 65 s ago gives diff 65000 > 60000, so it is removed and its pending
	 * messages marked failed. The task cancels itself once the queue is empty.
	 */
	class SuspendCancelExpiredTask extends UCTimerTask {
		private String TAG2 = SuspendCancelExpiredTask.class.getSimpleName();

		public SuspendCancelExpiredTask() {
		}

		@Override
		public void doRun() {
			if (!mSuspend) {
				Log.i(TAG2, "mSuspend is false skip!");
				return;
			}

			synchronized (mQueue) {
				List<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
				for (ChatUploadTask task : mQueue) {
					long diff = System.currentTimeMillis() - task.getCreateTime();

					if (diff > TASK_TIMEOUT_WAIT) {
						Log.i(TAG2, task.getInfo() + " diff: " + diff + " cancel now ...");
						toRemoveList.add(task);
					} else {
						Log.i(TAG2, task.getInfo() + " diff: " + diff + " keep for next round ...");
					}
				}
				for (ChatUploadTask task : toRemoveList) {
					mQueue.remove(task);
					checkTaskCancelRequired(task, "suspendExpiredTask");
				}

				if (mQueue.isEmpty()) {
					Log.i(TAG2, "mQueue is empty now, cancel SuspendCancelExpiredTask ...");
					cancelCancellExpiredTask();
				}
			}
		}
	}

	class ChatSendingTimerTask extends UCTimerTask {
		private String TAG2 = ChatSendingTimerTask.class.getSimpleName();

		public ChatSendingTimerTask() {
		}

		@Override
		public void doRun() {
			// The whole pass holds the running list's lock, so cancelMsg, cleanAllTask and the
			// worker's add wait until it finishes.
			synchronized (mRunningTaskList) {
				cleanTaskDone();
				if (mSuspend) {
					suspendTimeoutCheck();
				} else {
					checkNoResponseResend();
				}

				if (mRunningTaskList.isEmpty()) {
					Log.i(TAG2, "mRunningTaskList is empty now, cancel ChatSendingTimerTask ...");
					cancelChatSendingTask();
				}
			}
		}

		private void checkNoResponseResend() {
			List<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
			Iterator<ChatUploadTask> iter = mRunningTaskList.iterator();
			while (iter.hasNext()) {
				ChatUploadTask task = iter.next();

				Log.i(TAG2, "checkNoResponseResend .... task:" + task.getInfo() + ", status:" + task.getStatus() + ", tryCount:" + task.getRetryCount());
				// Example: sent at time T and checked at T+70 s, a task with retryCount 1 is
				// resent, while one with retryCount 3 is dropped and its messages marked failed.
				// Tasks not yet at status 3, such as uploads at status 1, get 200 s from dequeue
				// time.
				if (task.getStatus() == 3) {
					long diff = System.currentTimeMillis() - task.getMsgSendingTime();
					if (diff > TASK_TIMEOUT_WAIT) {
						if (task.getRetryCount() < MAX_COUNT) {
							Log.i(TAG2, "checkNoResponseResend .... task:" + task.getInfo() + " diff: " + diff + " resend file now ...");
							resendMsg(task);
						} else {
							toRemoveList.add(task);
						}
					}
				} else {
					long diff = System.currentTimeMillis() - task.getDequeueTime();

					if (diff > TASK_TIMEOUT_CATCHALL) {
						Log.e(TAG2, "checkNoResponseResend .... task:" + task.getInfo() + " diff: " + diff + ", status " + task.getStatus() + ", catch all clean ...");
						toRemoveList.add(task);
					}
				}
			}

			for (ChatUploadTask task : toRemoveList) {
				mRunningTaskList.remove(task);
				checkTaskCancelRequired(task, "suspendExpiredTask");
			}
		}

		private void resendMsg(ChatUploadTask task) {
			// The count goes up even when nothing is pending; in that case the send is skipped,
			// and cleanTaskDone removes the task on the next pass.
			task.increaseTryCount();
			if (!checkTaskAllDone(task)) {
				doSendMsgOut(task);
			}
		}

		private void cleanTaskDone() {
			List<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
			Iterator<ChatUploadTask> iter = mRunningTaskList.iterator();
			while (iter.hasNext()) {
				ChatUploadTask task = iter.next();
				if (checkTaskAllDone(task)) {
					toRemoveList.add(task);
				}
			}
			for (ChatUploadTask task : toRemoveList) {
				mRunningTaskList.remove(task);
				Log.i(TAG2, "cleanTaskDone ...." + task.getInfo() + " has finished, remove from running list now ...");
			}
		}

		/**
		 * While suspended, any running task dequeued more than 60 s ago is dropped whatever its
		 * status.
		 */
		private void suspendTimeoutCheck() {
			List<ChatUploadTask> toRemoveList = new ArrayList<ChatUploadTask>();
			Iterator<ChatUploadTask> iter = mRunningTaskList.iterator();
			while (iter.hasNext()) {
				ChatUploadTask task = iter.next();
				long diff = System.currentTimeMillis() - task.getDequeueTime();

				if (diff > TASK_TIMEOUT_WAIT) {
					toRemoveList.add(task);
					Log.i(TAG2, "suspendTimeoutCheck for runningTaskList ...." + task.getInfo() + " diff: " + diff + " cancel now ...");
				} else {
					Log.i(TAG2, "suspendTimeoutCheck for runningTaskList ...." + task.getInfo() + " diff: " + diff + " keep for next round ...");
				}
			}

			for (ChatUploadTask task : toRemoveList) {
				mRunningTaskList.remove(task);
				checkTaskCancelRequired(task, "suspendExpiredTask");
			}
		}
	}
}
