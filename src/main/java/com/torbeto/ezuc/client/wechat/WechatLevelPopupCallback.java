/*
 * Receives the level number chosen in the level popup.
 */
package com.torbeto.ezuc.client.wechat;

public interface WechatLevelPopupCallback {

    public void wechatLevelSelected(int level);
}
