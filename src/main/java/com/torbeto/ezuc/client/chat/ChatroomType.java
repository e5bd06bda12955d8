package com.torbeto.ezuc.client.chat;

/**
 * Kind of chat room. The first three differ by how many contacts take part.
 */
public enum ChatroomType {
    SINGLE, // single contact chat
    MULTI, // multi contact chat
    CONFERENCE, // conference chat
    WECHAT,
    EXTERNAL,
    FAX_DOC;
}
