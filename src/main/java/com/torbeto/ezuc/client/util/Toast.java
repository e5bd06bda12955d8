package com.torbeto.ezuc.client.util;

/**
 * Display duration codes. Each larger value means a longer display.
 */
public class Toast {

    /** Show the view or text notification for a short period of time. */
     public static final int LENGTH_SHORT = 10;

     /** Show the view or text notification for a long period of time. */
     public static final int LENGTH_LONG = 20;
     
     public static final int LENGTH_VERY_VERY_LONG = 30;
}
