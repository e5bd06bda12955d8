/*
 * Lazily created singleton that tracks running ExThread tasks. Tasks remove themselves through
 * removeTask. When the list becomes empty, or cleanupAndTerminate runs, destroy drops the list and
 * clears the singleton, so the next getInstance builds a fresh controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskController {

	private static TaskController mInstance = null;

	public static TaskController getInstance() {
		if (mInstance == null) {
			mInstance = new TaskController();
		}
		return mInstance;
	}

	public static void stopInstance() {
		if (mInstance != null) {
			mInstance.cleanupAndTerminate();
			mInstance = null;
		}
	}

	private List<ExThread> mList = Collections
			.synchronizedList(new ArrayList<ExThread>());

	private TaskController() {
	}

	public synchronized void addTask(ExThread pTask) {
		// After destroy the list is null, so a task added through a stale reference is ignored.
		if (mList != null) {
			mList.add(pTask);
		}
	}

	public synchronized void removeTask(ExThread pTask) {
		if (mList != null) {
			mList.remove(pTask);
			// Removing the last task destroys the controller.
			if (mList.isEmpty()) {
				this.destroy();
			}
		}
	}

	public synchronized void cleanupAndTerminate() {
		if (mList != null) {
			for (ExThread mTask : mList) {
				// Each task is asked to terminate before the list is dropped.
				mTask.terminate();
			}
		}
		this.destroy();
	}

	public synchronized void destroy() {
		mInstance = null;
		if (mList != null) {
			mList.clear();
			mList = null;
		}
	}
}
