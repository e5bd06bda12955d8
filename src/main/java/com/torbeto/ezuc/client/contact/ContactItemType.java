/*
 * Integer codes for the kinds of contact entry: unknown, email, office, mobile, home and birthday.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

@MigratedFromMobileApp
public class ContactItemType {
    public static final int UNKNOWN = 0;
    public static final int EMAIL   = 1;
    public static final int OFFICE  = 2;
    public static final int MOBILE  = 3;
    public static final int HOME    = 4;
    public static final int BIRTHDAY    = 5;
}
