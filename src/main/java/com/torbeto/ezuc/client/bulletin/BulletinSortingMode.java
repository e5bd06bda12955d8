/*
 * Filters that decide which bulletins the list shows: all, unread, or marked.
 */
package com.torbeto.ezuc.client.bulletin;

public enum BulletinSortingMode {
    ALL,
    UNREAD,
    MARKED
}
