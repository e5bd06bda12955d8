/*
 * The constants are lower case so that they match the server text exactly; renaming one breaks
 * that mapping.
 */
package com.torbeto.ezuc.bean.chat;

/**
 * Affiliation of a member with a chat room. Gson maps the server's text to the constant of the same
 * name and leaves any other text null.
 */
public enum RoomAffiliation {
	owner, admin, member, outcast, none
}
