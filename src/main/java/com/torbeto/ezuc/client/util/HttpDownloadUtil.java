/*
 * Runs one HTTP download through CommonUtil.doHttpRequest on a separate thread and waits for it
 * with a 15-second limit. doInBackground polls every 300 ms until the request thread sets
 * mCompleted, the limit passes, or cancellation sets mTerminated. Progress values reach this
 * object through onProgessUpdate(long), pass through publishProgress, and are forwarded to the
 * listener as ints. onPostExecute then reports mFail, which stays true unless the request thread
 * stored false.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.listener.IProgressUpdateListener;
import com.torbeto.mobile.ezuc.util.CommonUtil;

public class HttpDownloadUtil extends AsyncTask<Void, Long, Void> implements IProgressUpdateListener{

	private final Context mCtx;
	private final String mURL;
	private final IDownloadListener mListener;

	/**
	 * Starts true, so a request still running when the wait ends leaves the result reported as
	 * failed.
	 */
	private boolean mFail=true;

	private boolean mCompleted = false;
	private Thread mRequestThread;
	
	// 連線與取的回應 time out
	private static final int CONNECTIONTIMEOUT = 1000 * 15;
	
	private boolean mTerminated;
	
	private long mPercent = 0;

	public interface IDownloadListener{

		public void onProgessUpdate(int progress);
		
		public void onRequestCompleted(boolean fail);

	}

	private class Request implements Runnable
	{
		@Override
		public void run() {
			// Both fields are written on the request thread and read by the polling loop in
			// doInBackground.
			mFail = CommonUtil.doHttpRequest(mCtx, mURL, HttpDownloadUtil.this, true);
			mCompleted = true;
		}
	}

	public HttpDownloadUtil(Context ctx, String url, IDownloadListener listener){
		mCtx = ctx;
		mURL=url;
		mListener = listener;

		mTerminated = false;
	}


	@Override
	protected void onCancelled(Void result) {
		// 使用者在 task 還在执行過程中就按下取消鍵
		mTerminated = true;

		super.onCancelled(result);
	}

	@Override
	protected Void doInBackground(Void... params) {

		long startTime=System.currentTimeMillis(), duration = 0;

		Request request=new Request();
		mRequestThread=new Thread(request,"HttpDownloadUtil");
		mRequestThread.start();

		try {

			do{
				// With the 15000 ms limit, this loop sleeps at most about 50 times. mCompleted is
				// checked right after each sleep.
				Thread.sleep(300);
				if(mCompleted) break;
				duration = System.currentTimeMillis()-startTime;
			}while(duration < CONNECTIONTIMEOUT && !mTerminated);

		} catch (InterruptedException e) {
			Log.e(getClass().getSimpleName(), "HttpRequestUtil", e);
		}
		//如果task觸發cancel，request執行緒將被終止
		if(mRequestThread.isAlive()){
			Log.i(getClass().getSimpleName(), "HttpRequestUtil stop request thread");
			mRequestThread.interrupt();
			mRequestThread=null;
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		
		if(mListener!=null && !isCancelled()){
			if(values!=null && values.length>0)
				mListener.onProgessUpdate(values[0].intValue());
		}

		super.onProgressUpdate(values);
	}
	

	@Override
	protected void onPostExecute(Void result){

		super.onPostExecute(result);

		// Nothing is reported to the listener after cancellation.
		if(mListener!=null && !isCancelled()){
			mListener.onRequestCompleted(mFail);
		}

	}
	
	@Override
	public void onProgessUpdate(long value) {	
		
		mPercent=value;
		
		super.publishProgress(mPercent);	

	}

}
