/*
 * Returns 'file:method():line' for the caller of whichever method calls getCallingMethod, read
 * from a fresh stack trace.
 */
package com.torbeto.ezuc.client.util;

public class ClassUtil {
   	public static String getCallingMethod(){
   		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();  
   		// Index 0 is this method, 1 is its caller, and 2 is that caller's caller.
   		StackTraceElement stackTraceElement = stackTraceElements[2];
   		return stackTraceElement.getFileName() + ":" + stackTraceElement.getMethodName() + "():" + stackTraceElement.getLineNumber();
   	}
}
