/*
 * Marker interface with no methods, used only as a shared type for implementing classes.
 */
package com.torbeto.ezuc.client.bean;

public interface PhotoLoadTask {
}
