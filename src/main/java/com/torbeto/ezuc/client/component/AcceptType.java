/*
 * Declares three constants, FAX, EXE and CHAT, with no fields or behavior.
 */
package com.torbeto.ezuc.client.component;

public enum AcceptType {
    FAX,
    EXE,
    CHAT
}
