/*
 * Extends Node with an integer type, fixed at construction, and a has-action flag. The flag always
 * starts false and changes only through setHasAction.
 */
package com.torbeto.ezuc.client.bean;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

@MigratedFromMobileApp
public class ActionNode extends Node {

    private int mType;
    private boolean mHasAction;

    public ActionNode(String jid, String main, String sub, boolean undefine, int type) {
        super(jid, main, sub, undefine);
        this.mType = type;
        this.mHasAction = false;
    }

    public void setHasAction(boolean hasAction) {
        this.mHasAction = hasAction;
    }

    public boolean hasAction() {
        return mHasAction;
    }

    public int getType() {
        return mType;
    }

}
