/*
 * Runs posted runnables and sent messages on one thread per Handler, in due-time order.
 * postDelayed and the send methods all go through enqueue, which stamps each entry with a due time
 * from a monotonic clock and an arrival number, then wakes the loop. The loop waits on the queue's
 * monitor until the head entry is due, then takes it and runs it outside the lock.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each Handler owns one daemon thread with the given name. Posted runnables and sent messages run
 * on that thread one at a time, by due time and, for the same due time, in the order they came.
 * A runnable or handleMessage that throws is logged and the thread goes on with the next one.
 */
@SimulateAndroid(androidClassName = "android.os.Handler")
public class Handler {
  private static final String TAG = Handler.class.getSimpleName();
  
  /**
   * Guarded by its own monitor, which enqueue, removeCallbacks and loop all take; the loop also
   * waits on it.
   */
  private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
  
  /**
   * Order of arrival, breaks ties between entries due at the same time.
   */
  private long sequence = 0;
  
  /**
   * A runnable entry has msg null, and a message entry has callback null; loop chooses by
   * callback.
   */
  private static class Entry implements Comparable<Entry> {
    final long when;
    
    final long seq;
    
    final Runnable callback;
    
    final Message msg;
    
    Entry(long when, long seq, Runnable callback, Message msg) {
      this.when = when;
      this.seq = seq;
      this.callback = callback;
      this.msg = msg;
    }
    
    @Override
    public int compareTo(Entry other) {
      if (when != other.when) {
        return when < other.when ? -1 : 1;
      }
      return Long.compare(seq, other.seq);
    }
  }
  
  public Handler(String threadName) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        loop();
      }
    }, threadName);
    thread.setDaemon(true);
    thread.start();
  }
  
  /**
   * Base handling does nothing; subclasses override it.
   */
  public void handleMessage(Message msg) {
    
  }
  
  /**
   * A negative delay counts as 0. Always returns true.
   */
  public boolean postDelayed(Runnable r, long delayMillis) {
    enqueue(r, null, delayMillis);
    return true;
  }
  
  /**
   * Drops every pending run of r; a run already going on is not stopped.
   */
  public void removeCallbacks(Runnable r) {
    synchronized (queue) {
      // Matched by identity, so only the same Runnable object is removed, not an equal one.
      queue.removeIf(entry -> entry.callback == r);
    }
  }
  
  public boolean sendMessage(Message msg) {
    return sendMessageDelayed(msg, 0);
  }
  
  public boolean sendMessageDelayed(Message msg, long delayMillis) {
    enqueue(null, msg, delayMillis);
    return true;
  }
  
  public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
    return sendMessageDelayed(Message.obtain(this, what), delayMillis);
  }
  
  private static long now() {
    // nanoTime does not follow wall-clock changes, so setting the system clock never moves a due
    // time.
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
  }
  
  private void enqueue(Runnable r, Message msg, long delayMillis) {
    // Example: at now() 1000, a delay of 250 is due at 1250.
    long when = now() + Math.max(0, delayMillis);
    synchronized (queue) {
      queue.add(new Entry(when, sequence++, r, msg));
      // Wakes the loop so it reads the head again; an entry due earlier than the one it waits for
      // is then not held back.
      queue.notifyAll();
    }
  }
  
  private void loop() {
    while (true) {
      Entry next;
      synchronized (queue) {
        try {
          // Peeks again after every wake, because the wake may come from an entry due later or the
          // wait may end early, and the head may have changed meanwhile.
          while (true) {
            Entry head = queue.peek();
            if (head == null) {
              queue.wait();
            } else {
              // Example: head due at 1250 and now() 1100 waits 150 ms. A wait of 0 or less polls
              // instead, so wait(0), which would wait with no limit, is never reached.
              long wait = head.when - now();
              if (wait <= 0) {
                next = queue.poll();
                break;
              }
              queue.wait(wait);
            }
          }
        } catch (InterruptedException e) {
          // An interrupt ends this loop for good; entries left in the queue never run.
          Log.w(TAG, Thread.currentThread().getName() + " interrupted, handler stops");
          return;
        }
      }
      // Runs outside the lock, so a callback can post to this same Handler, and other threads can
      // enqueue while it runs.
      try {
        if (next.callback != null) {
          next.callback.run();
        } else {
          handleMessage(next.msg);
        }
      } catch (Throwable t) {
        Log.e(TAG, Thread.currentThread().getName() + ": " + t, t);
      }
    }
  }
}
