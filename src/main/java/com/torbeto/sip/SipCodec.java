/*
 * Holds codec priority bounds; getPriorityFromMax subtracts from 254, so 4 gives 250.
 */
package com.torbeto.sip;

public class SipCodec{
    public static final int PRIORITY_MAX = 254;
    public static final int PRIORITY_DISABLED = 0;
    public static int PRIORITY_MIN = 1;
    
    public static int getPriorityFromMax(int val){
    	return (PRIORITY_MAX - val);
    }
}
