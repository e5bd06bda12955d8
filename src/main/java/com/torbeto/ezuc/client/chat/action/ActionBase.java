/*
 * Base class for message-area click actions; CopyFile extends it and calls isLeft to decide which
 * side its progress bar goes on.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ElementAttrMap;

public class ActionBase {
    //判断该click event发生在message area的左半部分还是右半部分
    public static boolean isLeft(ElementAttrMap targetMap){
        String isFromMe = targetMap.get("isFromMe");
        boolean isLeft;
        // A missing isFromMe attribute counts as left, and so does the exact string "false"; any
        // other value counts as right.
        if (isFromMe == null || isFromMe.equals("false")){
            isLeft = true;
        } else {
            isLeft = false;
        }
        return isLeft;
    }
}
