/*
 * Callback contract with a single no-argument notification method, newInstanceCreated, for
 * implementers to handle.
 */
package com.torbeto.ezuc.client;

public interface ApplicationInstanceListener {
    void newInstanceCreated();
}
