/*
 * Stores the user's groups from a server JSON array and makes sure each chat-room member of a
 * group has a local chat room. A one-room sync is requested only for rooms created just now. After
 * all groups are stored, the returned timestamp is saved and a group list event is sent. If the
 * task is terminated partway through, it deletes all stored groups instead.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

import org.json.JSONArray;

public class GetGroupDataTask extends ExThread {
    private final JSONArray mDataArray;
    private final long returnTimeStamp;

    public GetGroupDataTask(final Context c, final JSONArray json, long timeStamp) {
        super(c, GetGroupDataTask.class.getSimpleName());
        mDataArray = json;
        returnTimeStamp = timeStamp;
    }

    public void run() {
        List<LiteMyGroup> groups = ContactManager.parseLiteGroupJson(mDataArray);
        // With nothing to store, the timestamp is not advanced and no event is sent.
        if(groups==null||groups.size()==0){
            Log.i(getClass().getSimpleName(), "GetGroupDataTask groups is null or size is 0");
            cleanUp();
            return;
        }

        for (LiteMyGroup liteGroup : groups) {
            if(isTerminate()){
                Log.i(getClass().getSimpleName(), GetGroupDataTask.class.getSimpleName() + " terminated!");
                UCDBGroup.deleteGroups(mCtx);
                cleanUp();
                return;
            }

            ContactManager.setWSGroupData(mCtx, liteGroup);
            List<LiteGroupMember> members = liteGroup.getMembers();
            if(members!=null){
                for (int i = 0; members!=null&&i < members.size(); i++) {
                    LiteGroupMember member = members.get(i);
                    // Only members whose id is a chat id are handled here, and other members are
                    // stored by setWSGroupData alone.
                    if (JidUtil.isChatJid(member.getMemberId())) {//Chat.
                        // True only when the room was newly prepared, so rooms already known are
                        // not fetched again.
                        boolean newAdd = ChatRoomManager.prepareChatRoom(mCtx, member.getMemberId());
                        if(newAdd){
                            WebAgent.getInstance().getOneRoomSync(member.getMemberId());
                        }
                    }
                }
            }
        }

        // Saved only after every group is stored, so a terminated run leaves the previous
        // timestamp in place.
        PreferencesUtil.setTimeStamp(mCtx, "group.getMyGroupList.20150921.TimeStamp", returnTimeStamp);
        BroadcastUtil.sendGroupListChangedEvent(mCtx);
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetGroupDataTask.class.getSimpleName() + " - " +super.toString();
    }
}
