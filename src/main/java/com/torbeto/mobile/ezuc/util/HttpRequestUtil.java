/*
 * Runs one HTTP request through CommonUtil.doHttpRequest on a separate worker thread that
 * doInBackground starts. The background task then polls the shared mResult field until it holds
 * text, the timeout passes, or the task is cancelled. If the worker is still running after that,
 * it is interrupted. onPostExecute passes mResult to the listener, and mResult is null when no
 * result arrived in time.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class HttpRequestUtil extends AsyncTask<Void, Void, Void> {
	private final Context mCtx;
	private final String mEnterpriseNo;
	private final JSONObject mJo;
	private final HashMap<String, String> mPostParam;
	private final String mURL;
	private final IRequestListener mListener;
	/**
	 * Written by the worker thread and read by the polling loop and by onPostExecute.
	 */
	private String mResult;
	private Thread mRequestThread;
	private boolean mTerminated;
	private boolean mHandleRedirect = true;
	/**
	 * Default of 10 seconds in milliseconds; the constructor always replaces it.
	 */
	private int mConnectionTimeout = 10 * 1000;

	public HttpRequestUtil(Context ctx, String enterpriseNo, String url, JSONObject jo, HashMap<String, String> postParams, IRequestListener listener, boolean handleRedirect, int connectionTimeout) {
		this.mCtx = ctx;
		this.mEnterpriseNo = enterpriseNo;
		this.mJo = jo;
		this.mPostParam = postParams;
		this.mURL = url;
		this.mListener = listener;
		this.mTerminated = false;
		this.mHandleRedirect = handleRedirect;
		mConnectionTimeout = connectionTimeout;
	}

	@Override
	protected void onCancelled(Void result) {
		this.mTerminated = true;
		super.onCancelled(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		long startTime = System.currentTimeMillis();
		Request request = new Request();
		mRequestThread = new Thread(request, "HttpRequestUtil");
		mRequestThread.start();
		long duration = 0;
		try {
			while (true) {
				// Checks run only after each 300 ms sleep, so results and timeouts are noticed in
				// 300 ms steps. For example, with a timeout of 1000, the loop exits at about 1200
				// ms.
				Thread.sleep(300);
				// A blank result counts as no result, so the loop keeps waiting until the timeout
				// or cancellation.
				if (TextUtils.isNotBlank(mResult))
					break;

				duration = System.currentTimeMillis() - startTime;
				if (duration >= mConnectionTimeout || mTerminated)
					break;
			}
		} catch (InterruptedException e) {
			Log.e(HttpRequestUtil.class.getSimpleName(), "HttpRequestUtil", e);
		}

		if (mRequestThread.isAlive()) {
			Log.i(HttpRequestUtil.class.getSimpleName(), "HttpRequestUtil stop request thread");
			mRequestThread.interrupt();
			mRequestThread = null;
		}
		return null;
	}

	private class Request implements Runnable {

		@Override
		public void run() {
			mResult = CommonUtil.doHttpRequest(mCtx, mEnterpriseNo, mURL, mJo, mPostParam, mHandleRedirect);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Called even after a timeout, in which case the listener receives whatever mResult holds,
		// possibly null.
		if (mListener != null && !isCancelled()) {
			mListener.onRequestCompleted(mResult);
		}
	}

	public interface IRequestListener {
		public void onRequestCompleted(String result);
	}
}
