/*
 * Enumerates the three address-book sorting choices: alphabet, department and status.
 */
package com.torbeto.ezuc.client.addressbook;

public enum AddressBookSortingMode {
    alphabet, department, status
}
