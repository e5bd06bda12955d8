package com.torbeto.mobile.ezuc.listener;

/**
 * Progress of an HTTP transfer.
 */
public interface IProgressUpdateListener {

  /** @param percent done so far, 0..100 */
  void onProgessUpdate(long percent);
}
