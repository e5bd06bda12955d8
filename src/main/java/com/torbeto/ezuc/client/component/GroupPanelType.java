/*
 * Picks which saved expand or collapse list a group updates.
 */
package com.torbeto.ezuc.client.component;

public enum GroupPanelType {
    general, alphabet, department, status
}
