/*
 * Runs one piece of work off the Swing event thread and reports back on it. execute starts a
 * daemon thread that calls doInBackground, marks the task finished under the instance lock, then
 * queues the result to the event thread, where the cancelled flag picks onPostExecute or
 * onCancelled. cancel sets that flag under the same lock and can interrupt the recorded worker
 * thread, so finished and worker tell it whether there is still work to stop.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import javax.swing.SwingUtilities;

/**
 * Work run once on its own daemon thread, with the callbacks on the Swing event thread:
 * doInBackground runs in the background, then onPostExecute gets its result, or onCancelled does
 * when cancel was called before the result was delivered. Progress published from the background
 * reaches onProgressUpdate unless the task is cancelled by then.
 */
@SimulateAndroid(androidClassName = "android.os.AsyncTask")
public abstract class AsyncTask<Params, Progress, Result> {
  private static final String TAG = AsyncTask.class.getSimpleName();
  
  /**
   * Volatile so a cancel made on any thread is seen by the worker and by the event-thread
   * callbacks without taking the lock.
   */
  private volatile boolean cancelled = false;
  
  /**
   * The thread running doInBackground; null before execute and once it has returned. Guarded by
   * this, so cancel never interrupts the thread after the work is done.
   */
  private Thread worker;
  
  /**
   * Set under the lock before the result is queued; from then on cancel returns false.
   */
  private boolean finished = false;
  
  protected abstract Result doInBackground(Params... params);
  
  protected void onPostExecute(Result result) {
    
  }
  
  protected void onCancelled(Result result) {
    
  }
  
  protected void onProgressUpdate(Progress... values) {
    
  }
  
  /**
   * Returns at once. A doInBackground that throws is logged, and its result counts as null.
   */
  @SafeVarargs
  public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Result result = null;
        try {
          // A task cancelled before its thread runs skips doInBackground, and onCancelled then
          // gets null.
          if (!cancelled) {
            result = doInBackground(params);
          }
        } catch (Throwable t) {
          Log.e(TAG, AsyncTask.this.getClass().getName() + " failed: " + t, t);
        } finally {
          synchronized (AsyncTask.this) {
            finished = true;
            worker = null;
          }
        }
        final Result done = result;
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Read at delivery time: a cancel after doInBackground returned but before this runs
            // still leads to onCancelled, with the finished result.
            if (cancelled) {
              onCancelled(done);
            } else {
              onPostExecute(done);
            }
          }
        });
      }
    }, "AsyncTask-" + getClass().getName());
    thread.setDaemon(true);
    // worker is set before start, so the thread's finally block, which clears it, can never run
    // before this assignment and leave a stale worker behind.
    synchronized (this) {
      worker = thread;
    }
    thread.start();
    return this;
  }
  
  /**
   * With mayInterruptIfRunning the background thread is interrupted, which ends a sleep or wait
   * in doInBackground. Returns false when the task was already cancelled or its work is done.
   */
  public final boolean cancel(boolean mayInterruptIfRunning) {
    synchronized (this) {
      boolean wasCancelled = cancelled;
      cancelled = true;
      if (mayInterruptIfRunning && worker != null) {
        worker.interrupt();
      }
      // Example: cancel(false) after the work is done returns false, yet still sets the flag, so
      // onCancelled runs if the result has not been delivered yet.
      return !wasCancelled && !finished;
    }
  }
  
  public final boolean isCancelled() {
    return cancelled;
  }
  
  /**
   * Called from the background; values are handed to onProgressUpdate on the Swing event thread.
   */
  @SafeVarargs
  protected final void publishProgress(final Progress... values) {
    // Checked only when publishing; values already queued still reach onProgressUpdate after a
    // later cancel.
    if (cancelled) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        onProgressUpdate(values);
      }
    });
  }
}
