/*
 * Dispatches server data-change events to the matching local update. Each event is a JSON object
 * with type, reason and ids, and often an extra object. Most branches do one of two things: write
 * preferences, the local database or WebAgent's static agent state and then send a broadcast so
 * listeners can refresh, or schedule a server refetch on one shared timer a few seconds later.
 * Several branches end the session through WebAgent logout with a branch-specific code when the
 * event concerns this user or this device. Many UI broadcasts wait until the old chat-event sync
 * has finished, while the data writes happen regardless.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.MediaType;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.QueueStatus;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.GetLogoTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.Desktop;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so all callers share the one timer and the
 * WebAgent statics that the handlers read and write.
 */
public class DataChangeEventManager
{
    /**
     * Delay in milliseconds before most scheduled refetches run; e.g. a DEPT event received at
     * time t starts getAllDepartmentList at about t+3000. Events that arrive close together each
     * schedule their own task, and nothing merges them, so three quick events give three
     * refetches.
     */
    private static final long        DELAY_PERIOD          = 3000L;

    /**
     * Shared java.util.Timer whose single background thread runs every delayed task created in
     * this class one at a time, in due-time order, so a slow task holds back the ones behind it.
     * The 1000 ms agent tasks, the 3000 ms refetches and the near-immediate satisfaction refresh
     * all share this one queue.
     */
    private static Timer checkLocalTimer = new Timer("DataChangeEventManagerTimer");

    /**
     * Entry point for one event. It reads the common keys, then walks an if-else chain on type;
     * the first match handles the event and returns, and an unknown type matches nothing and does
     * nothing. A JSON error inside a branch ends the handling of that event at that point, so an
     * event can be partly applied when a later key is malformed.
     */
    public static void receiveDataChangeEvent(final Context context, final JSONObject dataObj)
    {
        try
        {
            // type, reason and ids are read with getString, which in org.json throws JSONException
            // when the key is absent. An event missing any of the three is therefore logged and
            // dropped before any branch runs, even when its type never uses reason or ids.
            String type = dataObj.getString("type");
            String reason = dataObj.getString("reason");
            String ids = dataObj.getString("ids");
            // Stores the extended system phone config as a JSON string taken from extra.
            if ("EXTENDED_SYS_PHONE".equals(type))
            {
                // getJSONObject throws when extra is missing, sending the event to the outer
                // catch. When extra exists but lacks the config key, the stored config is reset to
                // an empty string instead of being left as it was.
                JSONObject extraJson = dataObj.getJSONObject("extra");
                if (extraJson != null && extraJson.has("empExtendedSysPhoneConfig"))
                {
                    JSONObject obj = extraJson.getJSONObject("empExtendedSysPhoneConfig");
                    PreferencesUtil.setEmpExtendedSysPhoneConfig(context, obj.toString());
                } else
                {
                    PreferencesUtil.setEmpExtendedSysPhoneConfig(context, "");
                }
                // The broadcast fires in both cases, so listeners re-read the stored config
                // whether it was replaced or cleared.
                BroadcastUtil.sendEmpExtendedSysModeChanged(context);
                return;
            } else if ("AUTH_OPTION".equals(type))
            {
                // Only a present authOption changes anything: the integer is mapped through
                // AuthOption.getValue before being stored, and the broadcast follows that write,
                // so a missing key sends nothing.
                JSONObject extraJson = dataObj.getJSONObject("extra");
                if (extraJson != null)
                {
                    if (extraJson.has("authOption"))
                    {
                        int authOption = extraJson.getInt("authOption");
                        PreferencesUtil.setAuthOption(context, AuthOption.getValue(authOption));
                        BroadcastUtil.sendAuthOptionChanged(context);
                    }
                }
                return;
            } else if ("CHAT_MSG_RECALL".equals(type))
            {
                // For this type ids carries one message packet id. The recall itself runs through
                // ChatRoomManager even while the old chat-event sync is still in progress; only
                // the three UI broadcasts wait for that sync to be done, the same gating the other
                // chat branches use.
                String packetId = ids;
                if (StringUtils.isNotBlank(packetId))
                {
                    ChatRoomManager.recallMsg(UCChatClient.context, packetId);
                    if (PreferencesUtil.isSyncOldChatEventDone(context))
                    {
                        BroadcastUtil.sendMsgRecalledEvent(UCChatClient.context, packetId);
                        BroadcastUtil.sendContactHistoryChangedEvent(context);
                        BroadcastUtil.sendMsgChangedEvent(context);
                    }
                }
                return;
            } else if ("AGENT_ROLE_CHANGED".equals(type))
            {
                JSONObject extraJson = dataObj.getJSONObject("extra");
                if (extraJson != null)
                {
                    // The agent flag is sampled before the role is overwritten so it can be
                    // compared with the value read afterwards; sampling it after the write would
                    // always show no change and the role broadcast would never fire.
                    boolean oldIsAgent = PreferencesUtil.isAgent();

                    if (extraJson.has("agentRole"))
                    {
                        // An event without agentRole clears the stored role by passing null rather
                        // than keeping the old role.
                        PreferencesUtil.setAgentRole(extraJson.getString("agentRole"));
                    } else
                    {
                        PreferencesUtil.setAgentRole(null);
                    }

                    if (extraJson.has("selectedSkills"))
                    {
                        // The skill ids arrive as a JSON array and are stored as one comma-joined
                        // string, e.g. ["12","15"] becomes "12,15" and an empty array becomes "".
                        // When the key is absent, the earlier selection stays as it was.
                        JSONArray ary = extraJson.getJSONArray("selectedSkills");
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < ary.length(); i++)
                        {
                            list.add(ary.getString(i));
                        }
                        String selectedSkillsStr = String.join(",", list);
                        PreferencesUtil.setAgentQueueSelectedInfo(selectedSkillsStr);
                    }
                    boolean newIsAgent = PreferencesUtil.isAgent();

                    // Role listeners are told only on a transition, e.g. agent to non-agent; an
                    // event that keeps the agent status but changes queues skips this broadcast
                    // and relies on the state broadcast below.
                    if (oldIsAgent != newIsAgent)
                    {
                        BroadcastUtil.sendAgentRoleChangedEvent(context);
                    }

                    boolean queueDoChanged = false;
                    if (extraJson.has("queueLevels"))
                    {
                        // A missing queueLevels key is stored as the empty array "[]", which is
                        // also what the empty-queue check below then sees. The boolean returned by
                        // setAgentQueueInfo is kept as queueDoChanged and decides whether a
                        // re-login is scheduled.
                        queueDoChanged = PreferencesUtil.setAgentQueueInfo(extraJson.getJSONArray("queueLevels").toString());
                    } else
                    {
                        queueDoChanged = PreferencesUtil.setAgentQueueInfo("[]");
                    }
                    // The state broadcast is sent for every role event, before any logout or
                    // re-login task has run, so listeners see the state as it was before those
                    // tasks.
                    BroadcastUtil.sendAgentStateChangedEvent(context);
                    // An empty queue set wins over a changed one: the agent is logged out after
                    // 1000 ms instead of logged in again. When the agent is already logged out,
                    // the return ends the whole method; nothing else in this branch is left to
                    // run.
                    if (PreferencesUtil.isAgentQueueEmpty())
                    {
                        if (WebAgent.agentState == AgentStatusType.LOGOUT)
                            return;
                        // The logout waits 1000 ms on the shared timer, a shorter delay than
                        // DELAY_PERIOD, so it can run ahead of refetches that were queued earlier.
                        checkLocalTimer.schedule(new UCTimerTask()
                        {
                            @Override
                            public void doRun()
                            {
                                // The state is checked again inside the task because it may have
                                // changed during the one-second wait; an agent who reached LOGOUT
                                // meanwhile does not get a second agentLogout call.
                                if (WebAgent.agentState != AgentStatusType.LOGOUT)
                                    WebAgent.getInstance().agentLogout();

                            }

                        }, 1000);

                    } else if (queueDoChanged)
                    {
                        if (WebAgent.agentState == AgentStatusType.LOGOUT)
                            return;
                        checkLocalTimer.schedule(new UCTimerTask()
                        {
                            @Override
                            public void doRun()
                            {
                                // Login media types are rebuilt from the newly stored role, e.g. a
                                // phone-only agent gives {PHONE} and a phone and chat agent gives
                                // {PHONE, CHAT}; if neither flag holds, the set is empty and
                                // agentLogin is still called with it.
                                HashSet<MediaType> newLoginTypes = new HashSet<>();
                                if (PreferencesUtil.isPhoneAgent())
                                {
                                    newLoginTypes.add(MediaType.PHONE);
                                }

                                if (PreferencesUtil.isChatAgent())
                                {
                                    newLoginTypes.add(MediaType.CHAT);
                                }

                                // Newer API versions also pass the selected skill set, taken from
                                // the selection stored earlier in this branch; older ones use the
                                // overload that takes media types only.
                                if (ApiVersion.isApi27Later())
                                {
                                    Set<Long> selectedSkillSize = PreferencesUtil.getAgentQueueSelectedSet();
                                    WebAgent.getInstance().agentLogin(newLoginTypes, selectedSkillSize);
                                } else
                                {
                                    WebAgent.getInstance().agentLogin(newLoginTypes);
                                }
                            }

                        }, 1000);
                    }
                }
                return;
            } else if ("QUEUE_STATE_CHANGED".equals(type))
            {
                // extra is required here even though the DEL path reads only skillId. Reasons
                // other than UPD and DEL leave the map untouched and send no broadcast.
                JSONObject extraJson = dataObj.getJSONObject("extra");
                if ("UPD".equals(reason))
                {
                    long skillId = extraJson.getLong("skillId");
                    String skillName = extraJson.getString("skillName");
                    int requestSize = extraJson.getInt("requestSize");
                    long requestTime = extraJson.getLong("requestTime");
                    long currentTime = extraJson.getLong("currentTime");

                    QueueStatus queueStatus = null;
                    // WebAgent.queueStatusMap holds one QueueStatus per skill id and is shared
                    // with the rest of the agent code. An existing entry is updated in place, so
                    // code already holding that object sees the new values without another put;
                    // only a new entry is inserted.
                    boolean hasQueueInfo = WebAgent.queueStatusMap.containsKey(skillId);
                    if (hasQueueInfo)
                    {
                        queueStatus = WebAgent.queueStatusMap.get(skillId);
                    } else
                    {
                        queueStatus = new QueueStatus();
                    }
                    queueStatus.setSkillId(skillId);
                    queueStatus.setSkillName(skillName);
                    queueStatus.setRequestSize(requestSize);
                    queueStatus.setRequestTime(requestTime);
                    // timeShift is the local clock minus the server clock at send time. E.g. local
                    // 1,000,500 ms and server currentTime 1,000,000 ms give 500, so adding 500 to
                    // a server time such as requestTime places it on the local clock, ignoring
                    // network delay.
                    queueStatus.setTimeShift(System.currentTimeMillis() - currentTime);
                    if (!hasQueueInfo)
                    {
                        WebAgent.queueStatusMap.put(skillId, queueStatus);
                    }
                    BroadcastUtil.sendQueueStateChangedEvent(context);
                } else if ("DEL".equals(reason))
                {
                    long skillId = extraJson.getLong("skillId");
                    // Removing a skill id that is not in the map leaves it unchanged; the
                    // broadcast is sent anyway.
                    WebAgent.queueStatusMap.remove(skillId);
                    BroadcastUtil.sendQueueStateChangedEvent(context);
                }
                return;
            } else if ("AGENT_STATE_CHANGED".equals(type))
            {
                JSONObject extraJson = dataObj.getJSONObject("extra");
                // agentState is required; AgentStatusType.getValue maps the code to the enum value
                // that is stored in WebAgent.agentState further down.
                String agentStateCode = extraJson.getString("agentState");

                Long auxReasonId = null;
                // auxReasonId stays null when the key is absent, so a previous aux reason is
                // cleared, not kept, when this event is applied.
                if (extraJson.has("auxReasonId"))
                {
                    auxReasonId = extraJson.getLong("auxReasonId");
                }

                if (extraJson.has("selectedSkills"))
                {
                    // Same array-to-comma-string conversion as in the role branch; the stored
                    // selection is replaced only when the key is present.
                    JSONArray ary = extraJson.getJSONArray("selectedSkills");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < ary.length(); i++)
                    {
                        list.add(ary.getString(i));
                    }
                    String selectedSkillsStr = String.join(",", list);
                    PreferencesUtil.setAgentQueueSelectedInfo(selectedSkillsStr);
                }

                WebAgent.agentState = AgentStatusType.getValue(agentStateCode);
                WebAgent.auxReasonId = auxReasonId;

                // The set is cleared first, so an event without agentLoginMediaTypes, or with a
                // blank value, leaves the agent with no login media types. E.g. "PHONE,CHAT"
                // splits into two pieces passed to MediaType.getValue; the pieces are not trimmed.
                WebAgent.agentLoginMediaTypes.clear();
                if (extraJson.has("agentLoginMediaTypes"))
                {
                    String agentLoginMediaTypes = extraJson.getString("agentLoginMediaTypes");
                    if (StringUtils.isNotBlank(agentLoginMediaTypes))
                    {
                        String[] loginTypes = agentLoginMediaTypes.split(",");
                        for (String mediaType : loginTypes)
                        {
                            WebAgent.agentLoginMediaTypes.add(MediaType.getValue(mediaType));
                        }
                    }
                }
                // ani defaults to an empty string, so the screen-pop command below has %m replaced
                // by nothing when no ANI attribute is present.
                String ani = "";
                if (dataObj.has("attributes"))
                {
                    // attributes sits at the top level of the event, not in extra.
                    // WebAgent.callAttachData is replaced only when the key is present, so an
                    // event without it leaves the previous call data in place.
                    WebAgent.callAttachData = dataObj.getJSONObject("attributes");
                    if (WebAgent.callAttachData.has("ANI"))
                    {
                        ani = WebAgent.callAttachData.getString("ANI");
                    }
                }
                // Listeners are notified before the screen-pop and URL steps, so a failure in
                // those later steps does not hold back the state update.
                BroadcastUtil.sendAgentStateChangedEvent(context);
                // inService defaults to false, so the screen-pop command runs only for events that
                // set it to true, and only when a command is configured.
                boolean inService = extraJson.optBoolean("inService", false);
                if (inService)
                {
                    String popupExe = PreferencesUtil.getScrenPopExe();
                    Log.i(DataChangeEventManager.class.getSimpleName(), "command: " + popupExe);
                    if (StringUtils.isNotBlank(popupExe))
                    {
                        try
                        {
                            // split the command first and substitute the caller number per argument
                            StringTokenizer tokenizer = new StringTokenizer(popupExe);
                            // StringTokenizer splits on whitespace without honouring quotes, so a
                            // quoted path containing spaces becomes several arguments. E.g. "popup
                            // --caller=%m" with ANI 0912 gives {"popup", "--caller=0912"}. exec
                            // with a String array starts the program directly, without a shell.
                            String[] cmdArray = new String[tokenizer.countTokens()];
                            for (int i = 0; i < cmdArray.length; i++)
                            {
                                cmdArray[i] = tokenizer.nextToken().replace("%m", ani);
                            }
                            Log.i(DataChangeEventManager.class.getSimpleName(), "command with ani: " + String.join(" ", cmdArray));
                            // The process is started and not waited on; its output streams are not
                            // read here and only its toString is logged. Any failure, including a
                            // program that cannot be found, lands in the Throwable catch and does
                            // not stop the URL step that follows.
                            Process p = Runtime.getRuntime().exec(cmdArray);
                            Log.i(DataChangeEventManager.class.getSimpleName(), p.toString());
                        }
                        catch (Throwable t)
                        {
                            Log.e(DataChangeEventManager.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                        }
                    }
                }
                // A url in extra is opened in the desktop browser only when its scheme is http or
                // https; any other scheme is logged and skipped. A malformed URL, a platform
                // without Desktop support or a browse failure all throw inside the try and are
                // logged.
                boolean hasUrl = extraJson.has("url");
                if (hasUrl)
                {
                    try
                    {
                        String url = extraJson.getString("url");
                        URL target = new URL(url);
                        String protocol = target.getProtocol();
                        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                        {
                            Desktop.getDesktop().browse(target.toURI());
                        } else
                        {
                            Log.i(DataChangeEventManager.class.getSimpleName(), "url not opened, unsupported scheme: " + protocol);
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.e(DataChangeEventManager.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                    }
                }
                return;
            } else if ("SERVICE_CATEGORY_CHANGED".equals(type))
            {
                // The service category list is refetched from the server after the delay; the
                // event's reason and ids are not used.
                checkLocalTimer.schedule(new UCTimerTask()
                {
                    @Override
                    public void doRun()
                    {
                        WebAgent.getInstance().getCustomerServiceCategory();
                    }

                }, DELAY_PERIOD);

                return;
            } else if ("FAX_DOC".equals(type))
            {
                // INS and UPD refetch the whole fax document list after the delay, while DEL
                // deletes rows locally from the comma-separated ids without a server call; other
                // reasons do nothing.
                if ("UPD".equals(reason) || "INS".equals(reason))
                {
                    checkLocalTimer.schedule(new UCTimerTask()
                    {
                        @Override
                        public void doRun()
                        {
                            WebAgent.getInstance().getFaxDocList();
                        }

                    }, DELAY_PERIOD);
                }
                else if ("DEL".equals(reason))
                {
                    // Each id is trimmed and parsed on its own, so a bad id is logged and skipped
                    // without stopping the loop; e.g. "41, x, 43" deletes 41 and 43 and logs the
                    // failure for x.
                    String[] idAry = ids.split(",");
                    for (int i = 0; idAry != null && i < idAry.length; i++)
                    {
                        if (idAry[i] != null)
                        {
                            String faxDocIdStr = idAry[i].trim();
                            long faxDocId = -1;
                            try
                            {
                                faxDocId = Long.parseLong(faxDocIdStr);
                                UCDBFaxDoc.deleteFaxDoc(context, faxDocId);
                            }
                            catch (Throwable t)
                            {
                                Log.e(DataChangeEventManager.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                            }
                        }

                    }

                    // The fax group message list and the contact history are refreshed only after
                    // the old chat-event sync has finished; before that, the local deletion still
                    // happens without a broadcast.
                    if (PreferencesUtil.isSyncOldChatEventDone(context))
                    {
                        BroadcastUtil.sendMsgChangedEvent(context, "__FAX_DOC_GROUP__");
                        BroadcastUtil.sendContactHistoryChangedEvent(context);
                    }
                }

                return;
            } else if ("SOCIAL_CUSTOMER_CHANGED".equals(type))
            {
                JSONObject extraJson = dataObj.getJSONObject("extra");
                // This branch checks for the key it needs and returns quietly when customerAccount
                // is absent; a missing extra object itself still throws into the outer catch
                // before this check.
                if (extraJson == null || !extraJson.has("customerAccount"))
                    return;
                String account = extraJson.getString("customerAccount");
                // Absent optional fields take fixed defaults: expireTime 0, transferred false,
                // sessionClose true, sessionId, assigner and nickName null, level and status 0. An
                // event carrying only customerAccount therefore marks that customer's session as
                // closed.
                long expireTime = extraJson.has("expireTime") ? extraJson.getLong("expireTime") : 0;
                boolean isTransfferd = extraJson.has("transferred") ? extraJson.getBoolean("transferred") : false;
                boolean sessionClose = extraJson.has("sessionClose") ? extraJson.getBoolean("sessionClose") : true;
                String sessionId = extraJson.has("sessionId") ? extraJson.getString("sessionId") : null;
                String assigner = extraJson.has("assigner") ? extraJson.getString("assigner") : null;
                int level = extraJson.optInt("level", 0);
                int status = extraJson.optInt("status", 0);
                String nickName = extraJson.has("nickName") ? extraJson.getString("nickName") : null;

                // All values are written to the local customer row in one call; the
                // customer-status broadcast follows only once the old chat-event sync has
                // finished.
                UCDBCustomer.updateCustomerStatusInfo(context, account, expireTime, sessionId, isTransfferd, sessionClose, assigner,
                        level,status,nickName);
                if (PreferencesUtil.isSyncOldChatEventDone(context))
                {
                    BroadcastUtil.sendCustomerStatusChangedEvent(context);
                }
                return;
            } else if ("CUSTOMER".equals(type))
            {
                // Customer records are handled by CustomerManager, which receives the whole event
                // rather than just extra.
                CustomerManager.onCustomerDataChange(context, dataObj);
                return;
            } else if ("JID_DELETED".equals(type))
            {
                // The deleted-contact list is fetched after the delay; ids and reason are ignored,
                // so one event covers any number of deletions.
                checkLocalTimer.schedule(new UCTimerTask()
                {
                    @Override
                    public void doRun()
                    {
                        DeletedContactManager.getDeletedContact(context);
                    }

                }, DELAY_PERIOD);
                return;
            } else if ("SYSTEM_RECORDING".equals(type))
            {
                // Recording records are refetched only when the check-recording flag is stored as
                // on; that flag is written by the PERSONAL_PERMISSION branch.
                if (!PreferencesUtil.isCheckRecording(context))
                    return;
                checkLocalTimer.schedule(new UCTimerTask()
                {
                    public void doRun()
                    {
                        WebAgent.getInstance().getEmpContactRecordsByPage();
                    }
                }, DELAY_PERIOD);
                return;
            } else if ("PERSONAL_FUNCTION".equals(type))
            {

                // Each setting is written only when its key is present, so an event that omits a
                // key keeps the earlier stored value; contactReportKeyDisp further down is handled
                // differently.
                JSONObject extraJson = dataObj.getJSONObject("extra");
                if (extraJson.has("enableBulletinApi"))
                {
                    PreferencesUtil.setBulletinApiEnabled(context, extraJson.getBoolean("enableBulletinApi"));
                }
                if (extraJson.has("enableLiteEventLog"))
                {
                    PreferencesUtil.setLiteEventLogEnabled(context, extraJson.getBoolean("enableLiteEventLog"));
                }
                if (extraJson.has("recallDeadline"))
                {
                    PreferencesUtil.setMsgRecallDeadline(context, extraJson.getInt("recallDeadline"));
                }
                if (extraJson.has("clientAppDeptMode"))
                {
                    PreferencesUtil.setClientAppDeptMode(context, extraJson.getInt("clientAppDeptMode"));
                }

                if (extraJson.has("fileUploadUpperLimit"))
                {
                    PreferencesUtil.setFileUploadUpperLimit(context, extraJson.getInt("fileUploadUpperLimit"));
                }

                if (extraJson.has("textUploadUpperLimit"))
                {
                    PreferencesUtil.setTextUploadUpperLimit(context, extraJson.getInt("textUploadUpperLimit"));
                }

                // This contact-list broadcast is sent before contactReportKeyDisp is stored, while
                // sendPersonalInfoChanged at the end of the branch runs after every write.
                if (PreferencesUtil.isSyncOldChatEventDone(context))
                {
                    BroadcastUtil.sendContactListChangedEvent(context, 0);
                }

                // contactReportKeyDisp is always written: a missing key and false both store
                // false, so an event that leaves it out turns the display off.
                boolean contactReportKeyDisp = false;
                if (extraJson.has("contactReportKeyDisp"))
                {
                    boolean value = extraJson.getBoolean("contactReportKeyDisp");
                    if (value)
                    {
                        contactReportKeyDisp = true;
                    }
                }
                PreferencesUtil.setContactReportKeyDisp(context, contactReportKeyDisp);

                BroadcastUtil.sendPersonalInfoChanged(context);

                return;

            } else if ("PERSONAL_PERMISSION".equals(type))
                {
                // Every permission is recomputed from this event alone and all eleven flags are
                // written below, so a key missing from the event resets its permission to the
                // default instead of keeping the stored value.
                JSONObject extraJson = dataObj.getJSONObject("extra");
                // These first six flags default to true, so they are granted unless the event
                // sends false; e.g. chatAction absent and chatAction true both store true.
                boolean hasCallTransferConfigPermisison = true;
                boolean hasChatActionPermisison = true;
                boolean hasChatPhotoActionPermisison = true;
                boolean hasChatVideoActionPermisison = true;
                boolean hasChatFileActionPermisison = true;
                boolean hasPhotoPermisison = true;
                // These last five flags default to false and are granted only when the event sends
                // true; e.g. a missing faxEnabled stores false, which then skips the fax fetch
                // below.
                boolean hasAddToInboundBlacklistPermisison = false;
                boolean hasOutboundPrefixPermisison = false;
                boolean fuzzyOutboundNumber = false;
                boolean faxEnabled = false;
                boolean checkRecording = false;
                if (extraJson.has("callTransferConfig"))
                {
                    if (!extraJson.getBoolean("callTransferConfig"))
                    {
                        hasCallTransferConfigPermisison = false;
                    }
                }

                if (extraJson.has("chatAction"))
                {
                    if (!extraJson.getBoolean("chatAction"))
                    {
                        hasChatActionPermisison = false;
                    }
                }

                if (extraJson.has("chatPhotoAction"))
                {
                    if (!extraJson.getBoolean("chatPhotoAction"))
                    {
                        hasChatPhotoActionPermisison = false;
                    }
                }

                if (extraJson.has("chatVideoAction"))
                {
                    if (!extraJson.getBoolean("chatVideoAction"))
                    {
                        hasChatVideoActionPermisison = false;
                    }
                }

                if (extraJson.has("chatFileAction"))
                {
                    if (!extraJson.getBoolean("chatFileAction"))
                    {
                        hasChatFileActionPermisison = false;
                    }
                }

                if (extraJson.has("modifyPersonalPhoto"))
                {
                    if (!extraJson.getBoolean("modifyPersonalPhoto"))
                    {
                        hasPhotoPermisison = false;
                    }
                }

                if (extraJson.has("addToInboundBlacklist"))
                {
                    if (extraJson.getBoolean("addToInboundBlacklist"))
                    {
                        hasAddToInboundBlacklistPermisison = true;
                    }
                }

                if (extraJson.has("modifyOutboundPrefix"))
                {
                    if (extraJson.getBoolean("modifyOutboundPrefix"))
                    {
                        hasOutboundPrefixPermisison = true;
                    }
                }

                if (extraJson.has("fuzzyOutboundNumber"))
                {
                    if (extraJson.getBoolean("fuzzyOutboundNumber"))
                    {
                        fuzzyOutboundNumber = true;
                    }
                }

                if (extraJson.has("faxEnabled"))
                {
                    if (extraJson.getBoolean("faxEnabled"))
                    {
                        faxEnabled = true;
                    }
                }

                if (extraJson.has("checkRecording"))
                {
                    if (extraJson.getBoolean("checkRecording"))
                    {
                        checkRecording = true;
                    }
                }

                // The preference keys are fixed strings, and the code that reads these permissions
                // must use exactly the same spelling.
                PreferencesUtil.putBoolean(context, "PERMISSION_CALL_TRANASFER_CONFIG", hasCallTransferConfigPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_ACTION", hasChatActionPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_PHOTO_ACTION", hasChatPhotoActionPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_VIDEO_ACTION", hasChatVideoActionPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_FILE_ACTION", hasChatFileActionPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_PHOTO_EDIT", hasPhotoPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_ADD_TO_INBOUND_BLACKLIST", hasAddToInboundBlacklistPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_OUTBOUND_PREFIX_EDIT", hasOutboundPrefixPermisison);
                PreferencesUtil.putBoolean(context, "PERMISSION_FUZZY_OUTBOUND_NUMBER", fuzzyOutboundNumber);
                PreferencesUtil.putBoolean(context, "PERMISSION_FAX_ENABLED", faxEnabled);
                PreferencesUtil.putBoolean(context, "PERMISSION_CHECK_RECORDING", checkRecording);

                // These checks read the preferences after the writes above, so turning fax on
                // fetches both the fax list and its deleted list immediately, without the usual
                // delay, and turning recording on fetches the records at once.
                if (PreferencesUtil.isFaxEnabled(context))
                {
                    WebAgent.getInstance().getFaxDocList();
                    WebAgent.getInstance().getFaxDocDeletedList();
                }
                if (PreferencesUtil.isCheckRecording(context))
                {
                    WebAgent.getInstance().getEmpContactRecordsByPage();
                }
                BroadcastUtil.sendPersonalInfoChanged(context);

                return;

            } else if ("ADDRESS_BOOK_SCOPE_CHANGED".equals(type))
            {
                // extra and addressBookScope are parsed inside the delayed task. By then this
                // method has returned, so a malformed payload is logged by the task's own catch,
                // not the outer one; the task keeps dataObj and context until it runs.
                checkLocalTimer.schedule(new UCTimerTask()
                {
                    public void doRun()
                    {
                        try
                        {
                            JSONObject exteaJson = dataObj.getJSONObject("extra");
                            JSONObject addressBookScopeObj = exteaJson.getJSONObject("addressBookScope");
                            AddressBookScopeManager.changeScope(context, addressBookScopeObj);
                        }
                        catch (JSONException e)
                        {
                            Log.e(DataChangeEventManager.class.getSimpleName(),
                                    "[ERROR] data change event: " + String.valueOf(dataObj),
                                    e);
                        }
                    }
                }, DELAY_PERIOD);

                return;
            } else if ("SUBSCRIBE".equals(type))
            {
                checkLocalTimer.schedule(new UCTimerTask()
                {
                    public void doRun()
                    {
                        // The dirty-employee fetch happens only after the initial address book
                        // sync; before that the event is dropped, not queued. The stored timestamp
                        // read under the given preference key is what the fetch starts from.
                        if (PreferencesUtil.isAddressBookSyncDone(context))
                        {
                            long timestamp = PreferencesUtil.getTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730");
                            WebAgent.getInstance().getDirtyEmployeeListByPage(timestamp, -1L);
                        }
                    }
                }, DELAY_PERIOD);
                return;

            } else if ("EMP_DEPT".equals(type))
                {
                    // Employee-department links are refreshed through fetchEmployeeInfo with the
                    // raw ids string.
                    fetchEmployeeInfo(context, ids);

                    return;
                } else if ("DEPT".equals(type))
                    {
                        // Departments are reloaded in full after the delay; ids and reason are not
                        // used.
                        checkLocalTimer.schedule(new UCTimerTask()
                        {
                            public void doRun()
                            {
                                WebAgent.getInstance().getAllDepartmentList();
                            }
                        }, DELAY_PERIOD);
                        return;
                    } else if ("EMP_SITE".equals(type))
                        {
                            // mySiteList is required; it replaces the stored site list, which is
                            // then read back to collect each site's id as a string.
                            JSONObject extraJson = dataObj.getJSONObject("extra");
                            JSONArray mySiteListAry = extraJson.getJSONArray("mySiteList");
                            PreferencesUtil.setSipMyPbxSiteList(context, mySiteListAry.toString());
                            String[] myPbxSiteIds = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(context), "id");
                            // The site in use must still be in the new list, otherwise the session
                            // ends with logout code 101. E.g. new ids {3, 7} and site in use 5
                            // find no match and log out, while site in use 7 breaks out of the
                            // loop and only sends the site-changed broadcast.
                            long useSiteId = PreferencesUtil.getSipUsePbxSite(context);
                            boolean stillExist = false;
                            for (int i = 0; myPbxSiteIds != null && i < myPbxSiteIds.length; i++)
                            {
                                if (Long.parseLong(myPbxSiteIds[i]) == useSiteId)
                                {
                                    stillExist = true;
                                    break;
                                }
                            }
                            if (!stillExist)
                            {
                                WebAgent.getInstance().logout(101, true);
                            } else
                            {
                                BroadcastUtil.sendLoginUserSiteChangedEvent(context);
                            }

                            return;
                        } else if ("EMP".equals(type))
                        {
                            // INS, UPD, UNDISABLED and UNLOCKED all just refresh the listed
                            // employees; a reason not handled in this branch does nothing.
                            if ("INS".equals(reason) || "UPD".equals(reason) || "UNDISABLED".equals(reason) || "UNLOCKED".equals(reason))
                            {
                                fetchEmployeeInfo(context, ids);
                            } else if ("DEL".equals(reason))
                            {
                                // The local removal runs first either way; its result, kept as
                                // isNeedLogout, decides whether the session then ends with code
                                // 3001.
                                boolean isNeedLogout = ContactManager.removeEmployee(context, ids);

                                // 自己会被删除
                                if (isNeedLogout)
                                {
                                    WebAgent.getInstance().logout(3001, true);
                                }
                            } else if ("LOCKED".equals(reason))
                            {
                                if (ids != null)
                                {
                                    // For LOCKED, ids is parsed as a single employee id and
                                    // compared with the stored user id. E.g. ids equal to the own
                                    // id logs out with code 4, and any other id refreshes that
                                    // employee. A comma list or non-numeric ids makes parseLong
                                    // throw NumberFormatException, which the JSONException catch
                                    // does not handle.
                                    Long myid = PreferencesUtil.getUserId(context);
                                    long changeId = Long.parseLong(ids);

                                    // 自己被锁住
                                    if (myid != null && changeId == myid)
                                    {
                                        WebAgent.getInstance().logout(4, true);
                                    }
                                    // 其他人被锁住
                                    else
                                    {
                                        fetchEmployeeInfo(context, ids);
                                    }
                                }
                            } else if ("DISABLED".equals(reason))
                            {
                                if (ids != null)
                                {
                                    // DISABLED follows the LOCKED pattern, differing only in
                                    // logout code 3 when the id is the user's own.
                                    Long myid = PreferencesUtil.getUserId(context);
                                    long changeId = Long.parseLong(ids);

                                    // 自己被禁用
                                    if (myid != null && changeId == myid)
                                    {
                                        WebAgent.getInstance().logout(3, true);
                                    }
                                    // 其他人被禁用
                                    else
                                    {
                                        fetchEmployeeInfo(context, ids);
                                    }
                                }
                            } else if ("LOGIN_ACCOUNT_CHANGED".equals(reason))
                            {
                                if (ids != null)
                                {
                                    // LOGIN_ACCOUNT_CHANGED follows the same pattern, with logout
                                    // code 20 when the changed account is the user's own.
                                    Long myid = PreferencesUtil.getUserId(context);
                                    long changeId = Long.parseLong(ids);

                                    // 自己Login ID被修改
                                    if (myid != null && changeId == myid)
                                    {
                                        WebAgent.getInstance().logout(20, true);
                                    }
                                    // 其他人Login ID被修改
                                    else
                                    {
                                        fetchEmployeeInfo(context, ids);
                                    }
                                }
                            }

                            return;
                        } else if ("LC".equals(type))
                            {
                                // The location data is re-queried after the delay; the event
                                // payload is not used.
                                checkLocalTimer.schedule(new UCTimerTask()
                                {
                                    public void doRun()
                                    {
                                        WebAgent.getInstance().queryLocation();
                                    }
                                }, DELAY_PERIOD);
                                return;
                            } else if ("CR".equals(type))
                                {
                                    if (reason.equals("INS") || reason.equals("UPD"))
                                    {
                                        // For INS and UPD one room is fetched by the numeric id in
                                        // ids; a non-numeric id throws NumberFormatException,
                                        // which the JSONException catch does not handle.
                                        WebAgent.getInstance().getOneMeetMe(Long.parseLong(ids));
                                    } else if (reason.equals("DEL"))
                                    {
                                        // For DEL the local room is looked up first and only a
                                        // known room is handled: its chat room is left before the
                                        // room record is deleted. An unknown id does nothing.
                                        long roomId = Long.parseLong(ids);
                                        LiteConferenceRoom room = MeetmeManager.getMeetme(context, roomId);
                                        if (room != null)
                                        {
                                            ChatRoomManager.selfLeaveConfRoom(context, room.getChatRoomId(), false);
                                            MeetmeManager.deleteConfRoomById(context, roomId, null);
                                        }
                                    }

                                    return;
                                } else if ("CONTACT".equals(type))
                                    {
                                        // External contacts: INS and UPD reload the whole list
                                        // from the server, DEL removes only the listed ids
                                        // locally.
                                        if (reason.equals("INS") || reason.equals("UPD"))
                                        {
                                            WebAgent.getInstance().queryExternalContactList();
                                        } else if (reason.equals("DEL"))
                                        {
                                            ContactManager.removeExternalContacts(context, ids);
                                        }

                                        return;
                                    } else if ("GROUP".equals(type))
                                        {
                                            // Groups follow the same split: a full reload for INS
                                            // and UPD, and a local delete of the listed ids for
                                            // DEL.
                                            if (reason.equals("INS") || reason.equals("UPD"))
                                            {
                                                WebAgent.getInstance().queryGroupList();
                                            } else if (reason.equals("DEL"))
                                            {
                                                ContactManager.deleteGroup(context, ids);
                                            }

                                            return;
                                        } else if ("PERSONAL_VOICE_MESSAGE".equals(type))
                                            {
                                                // INS and UPD both reload voice messages and
                                                // recordings together. DEL deletes one entry locally
                                                // by numeric id, passing 0 as the third argument
                                                // where the PERSONAL_RECORD branch passes 1.
                                                if (reason.equals("INS"))
                                                {
                                                    WebAgent.getInstance().listVoiceAndRecord();
                                                } else if (reason.equals("UPD"))
                                                {
                                                    WebAgent.getInstance().listVoiceAndRecord();
                                                } else if (reason.equals("DEL"))
                                                {
                                                    VoicemailManager.delete(context, Long.parseLong(ids), 0, false, false);
                                                }

                                                return;
                                            } else if ("PERSONAL_RECORD".equals(type))
                                        {
                                            // Same handling as PERSONAL_VOICE_MESSAGE, with 1 as
                                            // the third delete argument.
                                            if (reason.equals("INS"))
                                            {
                                                WebAgent.getInstance().listVoiceAndRecord();
                                            } else if (reason.equals("UPD"))
                                            {
                                                WebAgent.getInstance().listVoiceAndRecord();
                                            } else if (reason.equals("DEL"))
                                            {
                                                VoicemailManager.delete(context, Long.parseLong(ids), 1, false, false);
                                            }

                                            return;
                                        } else if ("COMPANY_NAME".equals(type))
                                            {
                                                // companyName is required; the new name is stored
                                                // before the broadcast so listeners read the updated
                                                // value.
                                                JSONObject exteaJson = dataObj.getJSONObject("extra");

                                                PreferencesUtil.setCompanyName(context, exteaJson.getString("companyName"));
                                                BroadcastUtil.sendCompanyNameChangedEvent(context);

                                                return;
                                            } else if ("COMPANY_LOGO".equals(type))
                                                {
                                                    JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                    // A missing or 0 tenantPhotoTime is replaced with
                                                    // the current time, so the logo task always gets a
                                                    // nonzero time; e.g. an extra without
                                                    // tenantPhotoTime still starts a download stamped
                                                    // with the current time.
                                                    long newPhotoTime = 0;
                                                    if (exteaJson.has("tenantPhotoTime"))
                                                    {
                                                        newPhotoTime = exteaJson.getLong("tenantPhotoTime");
                                                    }
                                                    if (newPhotoTime == 0)
                                                    {
                                                        newPhotoTime = System.currentTimeMillis();
                                                    }

                                                    // The task is registered with TaskController before
                                                    // start is called, so it is tracked from the moment
                                                    // it begins running.
                                                    GetLogoTask task = new GetLogoTask(context, newPhotoTime);
                                                    TaskController.getInstance().addTask(task);
                                                    task.start();

                                                    return;
                                                } else if ("PW_EXPIRE".equals(type))
                                                    {
                                                        // For this type, reason carries a day count instead
                                                        // of INS, UPD or DEL, possibly negative. Blank or
                                                        // non-numeric text counts as 0 days.
                                                        int days = 0;
                                                        // Only one leading minus is stripped, and only for
                                                        // the digit check: "-3" gives -3 and logs out, "7"
                                                        // gives 7 and only broadcasts, "--3" fails the check
                                                        // and counts as 0. A digit string beyond int range
                                                        // makes parseInt throw NumberFormatException, which
                                                        // is not caught here.
                                                        if (TextUtils.isNotBlank(reason) && TextUtils.isDigitsOnly(reason.replaceFirst("^-", "")))
                                                        {
                                                            days = Integer.parseInt(reason);
                                                        }

                                                        // Any negative day count means the password has
                                                        // already expired: the stored password is cleared
                                                        // before logging out with code 5. Zero or a positive
                                                        // count only notifies listeners.
                                                        if (days < 0)
                                                        {
                                                            Log.i(DataChangeEventManager.class.getSimpleName(), "logout because of pwd expired ");
                                                            // pwd have been
                                                            // expired
                                                            PreferencesUtil.cleanLoginPassword(
                                                                             context);
                                                            WebAgent.getInstance().logout(5, true);
                                                        } else
                                                        {
                                                            BroadcastUtil.sendPasswordExpiredEvent(context);
                                                        }

                                                        return;
                                                    } else if ("PW_CHANGE_NOW".equals(type))
                                                        {
                                                            // Only a broadcast is sent; stored credentials and
                                                            // the session are left as they are.
                                                            BroadcastUtil.sendPasswordExpiredNowEvent(context);

                                                            return;
                                                        } else if ("PW_CHANGED".equals(type))
                                                            {
                                                                // The stored password is cleared first, then the
                                                                // session ends with code 3002, so no password
                                                                // remains stored when the logout runs.
                                                                PreferencesUtil.cleanLoginPassword(
                                                                                 context);

                                                                WebAgent.getInstance().logout(3002, true);

                                                                return;
                                                            } else if ("CONFERENCE_RECORD".equals(type))
                                                                {
                                                                    // 获取最新的记录，
                                                                    // clients 比对
                                                                    WebAgent.getInstance().listVoiceAndRecord();
                                                                    // Both the current and the deleted voice and record
                                                                    // lists are requested immediately, without the timer
                                                                    // delay.
                                                                    WebAgent.getInstance().listDeletedVoiceAndRecord();

                                                                    return;
                                                                } else if ("SITE".equals(type))
                                                                    {
                                                                        // extra.site is required even for DEL, which uses
                                                                        // only ids. Add and update each return a flag that,
                                                                        // when true, refreshes all employees through
                                                                        // fetchEmployeeInfo with "ALL"; DEL never triggers
                                                                        // that refresh.
                                                                        JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                        JSONObject obj = exteaJson.getJSONObject("site");
                                                                        boolean updatePrefix = false;
                                                                        if (reason.equals("INS"))
                                                                        {
                                                                            if (SiteManager.addSite(context, obj.toString()))
                                                                                updatePrefix = true;
                                                                        } else if (reason.equals("UPD"))
                                                                        {
                                                                            if (SiteManager.updateSite(context, obj.toString()))
                                                                                updatePrefix = true;
                                                                        } else if (reason.equals("DEL"))
                                                                        {
                                                                            SiteManager.deleteSite(context, Long.parseLong(ids));
                                                                        }
                                                                        if (updatePrefix)
                                                                            fetchEmployeeInfo(context, "ALL");

                                                                        return;
                                                                    } else if ("OUTBOUND_PREFIX".equals(type))
                                                                        {
                                                                            // outboundPrefix is optional: INS and UPD without it
                                                                            // do nothing, while DEL needs only ids. Both
                                                                            // broadcasts are sent for every reason, even when
                                                                            // nothing was changed.
                                                                            JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                            JSONObject obj = exteaJson.has("outboundPrefix") ?
                                                                                    exteaJson.getJSONObject("outboundPrefix") :
                                                                                    null;
                                                                            if (reason.equals("INS") && obj != null)
                                                                            {
                                                                                OutboundPrefixManager.addOutboundPrefix(context, obj.toString());
                                                                            } else if (reason.equals("UPD") && obj != null)
                                                                            {
                                                                                OutboundPrefixManager.updateOutboundPrefix(context, obj.toString());
                                                                            } else if (reason.equals("DEL"))
                                                                            {
                                                                                OutboundPrefixManager.deleteOutboundPrefix(context, Long.parseLong(ids));
                                                                            }

                                                                            BroadcastUtil.sendOutboundPrefixListChangedEvent(context);
                                                                            BroadcastUtil.sendMeetmePrefixChangedEvent(context);
                                                                            return;

                                                                        } else if ("RING_SITE".equals(type))
                                                                            {
                                                                                // RING_SITE is accepted and ignored.
                                                                                return;
                                                                            } else if ("DEVICE_INFO".equals(type))
                                                                                {
                                                                                    // DEVICE_INFO and EMP_DEVICE both refetch the device
                                                                                    // info after the delay; the payload is not used.
                                                                                    checkLocalTimer.schedule(new UCTimerTask()
                                                                                    {
                                                                                        public void doRun()
                                                                                        {
                                                                                            WebAgent.getInstance().getDeviceInfo();
                                                                                        }
                                                                                    }, DELAY_PERIOD);

                                                                                    return;
                                                                                } else if ("EMP_DEVICE".equals(type))
                                                                                    {
                                                                                        checkLocalTimer.schedule(new UCTimerTask()
                                                                                        {
                                                                                            public void doRun()
                                                                                            {
                                                                                                WebAgent.getInstance().getDeviceInfo();
                                                                                            }
                                                                                        }, DELAY_PERIOD);

                                                                                        return;
                                                                                    } else if ("CONTACTRECORD".equals(type))
                                                                                    {
                                                                                        // CONTACTRECORD is accepted and ignored.
                                                                                        return;
                                                                                    } else if ("JoinChatRoom".equals(type))
                                                                                    {
                                                                                        // 其他人加入了房间
                                                                                        BroadcastUtil.sendChatRoomJoinOKEvent(context, ids);
                                                                                        return;
                                                                                    } else if ("DND".equals(type))
                                                                                    {
                                                                                        // Only a present dndFlag changes anything; a missing
                                                                                        // extra object still throws into the outer catch.
                                                                                        JSONObject exteaJson = dataObj
                                                                                                .getJSONObject("extra");

                                                                                        if (exteaJson != null && exteaJson.has("dndFlag"))
                                                                                        {
                                                                                            boolean dnd = exteaJson.getBoolean("dndFlag");
                                                                                            String voiceConfig = PreferencesUtil.getVoiceSetting(
                                                                                                             context);
                                                                                            // With a cached voice config, only its dndFlag field
                                                                                            // is rewritten and the whole object saved back,
                                                                                            // keeping the other settings. Without a cached
                                                                                            // config, the full config is fetched from the server
                                                                                            // instead, and the new flag is not stored locally.
                                                                                            if (voiceConfig != null)
                                                                                            {
                                                                                                try
                                                                                                {
                                                                                                    JSONObject obj = new JSONObject(voiceConfig);
                                                                                                    obj.put("dndFlag", dnd);
                                                                                                    PreferencesUtil.saveVoiceSetting(
                                                                                                             context,
                                                                                                                     obj.toString());
                                                                                                    BroadcastUtil.sendFetchVoiceConfigOKEvent(
                                                                                                             context);
                                                                                                } catch (JSONException e)
                                                                                                {
                                                                                                    // A cached config that is not valid JSON is logged
                                                                                                    // and left unchanged; no server fetch follows in
                                                                                                    // that case.
                                                                                                    Log.e(DataChangeEventManager.class.getSimpleName(),
                                                                                                                       " UPDATE_VOICECONFIG_EVENT :",
                                                                                                                       e);
                                                                                                }
                                                                                            } else
                                                                                            {
                                                                                                WebAgent.getInstance().getVoiceConfig();
                                                                                            }
                                                                                        }

                                                                                        return;
                                                                                    } else if ("VOICE_CONFIG".equals(type))
                                                                                    {
                                                                                        // The whole extra object replaces the cached voice
                                                                                        // config, unlike DND, which edits one field.
                                                                                        JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                                        if (exteaJson != null)
                                                                                        {
                                                                                            PreferencesUtil.saveVoiceSetting(context, exteaJson.toString());
                                                                                            BroadcastUtil.sendFetchVoiceConfigOKEvent(context);
                                                                                        }

                                                                                        return;
                                                                                    } else if ("EMP_PHONE_STATUS".equals(type))
                                                                                    {
                                                                                        // Phone status events are queued on EventController
                                                                                        // instead of being handled inline; the last argument
                                                                                        // is 5 here and 8 for LOC_PHONE_STATUS.
                                                                                        EventController.getInstance().addEvent(context, dataObj, 5);

                                                                                        return;
                                                                                    } else if ("LOC_PHONE_STATUS".equals(type))
                                                                                    {
                                                                                        EventController.getInstance().addEvent(context,
                                                                                                dataObj,
                                                                                                8);

                                                                                        return;
                                                                                    } else if ("CHAT_ROOM_NEW".equals(type))
                                                                                    {
                                                                                        // CHAT_ROOM_NEW is accepted and ignored.
                                                                                        return;
                                                                                    } else if ("LICENSE".equals(type))
                                                                                    {
                                                                                        // outboundFilterEnabled is stored before
                                                                                        // doLicenseChange saves the rest of the license, and
                                                                                        // both happen before any logout, so the stored
                                                                                        // license reflects the event even when the session
                                                                                        // then ends.
                                                                                        JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                                        Log.i(DataChangeEventManager.class.getSimpleName(), "LICENSE:" + exteaJson.toString());
                                                                                        if (exteaJson.has("outboundFilterEnabled"))
                                                                                        {
                                                                                            boolean outboundFilterEnabled = exteaJson.getBoolean("outboundFilterEnabled");
                                                                                            PreferencesUtil.setOutboundFilterEnabled(context, outboundFilterEnabled);
                                                                                        }

                                                                                        doLicenseChange(context, exteaJson);

                                                                                        // NG and LACK end the session with codes 10 and 8;
                                                                                        // any other reason keeps it.
                                                                                        if ("NG".equals(reason))
                                                                                        {
                                                                                            WebAgent.getInstance().logout(10, true);
                                                                                        } else if ("LACK".equals(reason))
                                                                                        {
                                                                                            // no available PBX license, logout
                                                                                            WebAgent.getInstance().logout(8, true);
                                                                                        }

                                                                                        return;
                                                                                    } else if ("OUTBOUND_FILTER".equals(type)) {
                                                                                        // Same outboundFilterEnabled handling as LICENSE,
                                                                                        // plus the recording-included flag. Each is written
                                                                                        // only when present, and no broadcast is sent.
                                                                                        JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                                        Log.i(DataChangeEventManager.class.getSimpleName(), "LICENSE:" + exteaJson.toString());
                                                                                        if (exteaJson.has("outboundFilterEnabled"))
                                                                                        {
                                                                                            boolean outboundFilterEnabled = exteaJson.getBoolean("outboundFilterEnabled");
                                                                                            PreferencesUtil.setOutboundFilterEnabled(context, outboundFilterEnabled);
                                                                                        }
                                                                                        if (exteaJson.has("outboundFilterRecordingIncluded"))
                                                                                        {
                                                                                            boolean outboundFilterRecordingIncluded = exteaJson.getBoolean("outboundFilterRecordingIncluded");
                                                                                            PreferencesUtil.setOutboundFilterRecordingIncluded(context, outboundFilterRecordingIncluded);
                                                                                        }

                                                                                        return;
                                                                                    } else if ("MOBILE_DEVICE".equals(type))
                                                                                {
                                                                                        // UPD refreshes the login-device list after the
                                                                                        // delay whichever device caused it.
                                                                                        if (reason.equals("UPD"))
                                                                                        {
                                                                                            checkLocalTimer.schedule(new UCTimerTask()
                                                                                            {
                                                                                                public void doRun()
                                                                                                {
                                                                                                    WebAgent.getInstance().queryLoginDeviceList();
                                                                                                }
                                                                                            }, DELAY_PERIOD);
                                                                                        } else if (reason.equals("LOGIN") || reason.equals("LOGOUT"))
                                                                                        {
                                                                                            // A LOGIN or LOGOUT caused by this device is
                                                                                            // ignored, using a case-insensitive compare of ids
                                                                                            // with the stored DEVICEID; events from other
                                                                                            // devices refresh the list after the delay.
                                                                                            String thisDeviceId = PreferencesUtil.getString(context,
                                                                                                    "DEVICEID",
                                                                                                    "");
                                                                                            final String deviceId = ids;
                                                                                            if (!thisDeviceId.equalsIgnoreCase(deviceId))// 不是自己的moblie
                                                                                                                                         // device引起这个事件
                                                                                            {
                                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                                {
                                                                                                    public void doRun()
                                                                                                    {
                                                                                                        WebAgent.getInstance().queryLoginDeviceList();
                                                                                                    }
                                                                                                }, DELAY_PERIOD);
                                                                                            }
                                                                                        } else if (reason.equals("FORCE_LOGOUT"))
                                                                                        {
                                                                                            if (ids != null)
                                                                                            {
                                                                                                // ids is trimmed before an exact, case-sensitive
                                                                                                // compare; e.g. " dev-1 " matches a stored "dev-1"
                                                                                                // and logs out with code 101, while any other device
                                                                                                // id only refreshes the login-device list.
                                                                                                String deviceId = PreferencesUtil.getString(context, "DEVICEID", "");
                                                                                                final String forceLogoutId = ids;
                                                                                                if (TextUtils.isNotBlank(forceLogoutId) && deviceId.equals(forceLogoutId.trim()))
                                                                                                {
                                                                                                    WebAgent.getInstance().logout(101, true);
                                                                                                }
                                                                                                else {
                                                                                                    checkLocalTimer.schedule(new UCTimerTask()
                                                                                                    {
                                                                                                        public void doRun()
                                                                                                        {
                                                                                                            WebAgent.getInstance().queryLoginDeviceList();
                                                                                                        }
                                                                                                    }, DELAY_PERIOD);
                                                                                                }
                                                                                            }
                                                                                        } else if (reason.equals("FORCE_LOGOUT_BY_ADMIN"))
                                                                                        {
                                                                                            if (ids != null)
                                                                                            {
                                                                                                // Same as FORCE_LOGOUT, except that the own-device
                                                                                                // case logs out with code 102.
                                                                                                String deviceId = PreferencesUtil.getString(context, "DEVICEID", "");
                                                                                                final String forceLogoutId = ids;
                                                                                                if (TextUtils.isNotBlank(forceLogoutId) && deviceId.equals(forceLogoutId.trim()))
                                                                                                {
                                                                                                    WebAgent.getInstance().logout(102, true);
                                                                                                }
                                                                                                else {
                                                                                                    checkLocalTimer.schedule(new UCTimerTask()
                                                                                                    {
                                                                                                        public void doRun()
                                                                                                        {
                                                                                                            WebAgent.getInstance().queryLoginDeviceList();
                                                                                                        }
                                                                                                    }, DELAY_PERIOD);
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        return;
                                                                                    } else if ("APNS_CHAT_ROOM_FILTER".equals(type))
                                                                                    {
                                                                                        // ids names the chat room: INS turns its
                                                                                        // notifications off and DEL turns them on in the
                                                                                        // user database. The notification broadcast is sent
                                                                                        // for any reason, even one that changed nothing.
                                                                                        if (ids != null)
                                                                                        {
                                                                                            if (reason.equals("INS"))
                                                                                            {
                                                                                                UserDatabase db = UserDatabase.getDB(context);
                                                                                                db.disableNotification(ids);
                                                                                            }
                                                                                            else if (reason.equals("DEL"))
                                                                                            {
                                                                                                UserDatabase db = UserDatabase.getDB(context);
                                                                                                db.enableNotification(ids);
                                                                                            }

                                                                                            BroadcastUtil.sendChatRoomNotificationUpdateEvent(context, ids);
                                                                                        }
                                                                                    } else if ("TWO_STEP_TRANSFER".equals(type))
                                                                                    {
                                                                                        // The four call-control types are handed whole to
                                                                                        // PhoneAgent, which reads their payloads itself.
                                                                                        PhoneAgent.getInstance().onTwoStepTransfer(context, dataObj);

                                                                                        return;
                                                                                    } else if ("CALL_BRIDGED".equals(type))
                                                                                    {
                                                                                        PhoneAgent.getInstance().onCallBridged(context, dataObj);

                                                                                        return;
                                                                                    } else if ("THREE_WAY_CALLING".equals(type))
                                                                                    {
                                                                                        PhoneAgent.getInstance().onInviteThreeWayCalling(context, dataObj);

                                                                                        return;
                                                                                    } else if ("INVITE_CONFERENCE".equals(type))
                                                                                    {
                                                                                        PhoneAgent.getInstance().onInviteJoinMeetme(context, dataObj);

                                                                                        return;
                                                                                    } else if ("CHAT_EVENT_READ".equals(type))
                                                                                    {
                                                                                        // A blank ids ends the branch before any database
                                                                                        // work or broadcast.
                                                                                        if (TextUtils.isBlank(ids))
                                                                                        {
                                                                                            return;
                                                                                        }

                                                                                        // ids like
                                                                                        // 2095001141,2095001142,2095001143,2095001144,2095001145
                                                                                        String[] idAry = ids.split(",");
                                                                                        for (int i = 0; idAry != null && i < idAry.length; i++)
                                                                                        {
                                                                                            if (idAry[i] != null)
                                                                                            {
                                                                                                // Each id is trimmed and parsed separately, and a
                                                                                                // failing id is skipped without logging; e.g. "12, x
                                                                                                // ,14" marks events 12 and 14 as read. The two
                                                                                                // refresh broadcasts below are sent once after the
                                                                                                // loop, not once per id.
                                                                                                String chatEventIdStr = idAry[i].trim();
                                                                                                long eventId = -1;
                                                                                                try
                                                                                                {
                                                                                                    eventId = Long.parseLong(chatEventIdStr);
                                                                                                    UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(context, eventId);
                                                                                                }
                                                                                                catch (Throwable t)
                                                                                                {
                                                                                                }
                                                                                            }

                                                                                        }

                                                                                        if (PreferencesUtil.isSyncOldChatEventDone(context))
                                                                                        {
                                                                                            BroadcastUtil.sendMsgChangedEvent(context);
                                                                                            BroadcastUtil.sendContactHistoryChangedEvent(context);
                                                                                        }

                                                                                        return;
                                                                                    }
                                                                                    else if ("CHAT_EVENT_PLAYED".equals(type))
                                                                                    {
                                                                                        if (TextUtils.isBlank(ids))
                                                                                        {
                                                                                            return;
                                                                                        }

                                                                                        // ids like
                                                                                        // 2095001141,2095001142,2095001143,2095001144,2095001145
                                                                                        String[] idAry = ids.split(",");
                                                                                        for (int i = 0; idAry != null && i < idAry.length; i++)
                                                                                        {
                                                                                            if (idAry[i] != null)
                                                                                            {
                                                                                                // Only ids greater than 0 are used. For each, the
                                                                                                // played flag is stored first, then the message is
                                                                                                // looked up by event id to send a played broadcast
                                                                                                // with its packet id; an event with no local message
                                                                                                // is updated but not announced.
                                                                                                String chatEventIdStr = idAry[i].trim();
                                                                                                try
                                                                                                {
                                                                                                    long eventId = Long.parseLong(chatEventIdStr);
                                                                                                    if(eventId > 0) {
                                                                                                        //change db data
                                                                                                        UCDBMessage.updateChatRoomMsgPlayedStatusByChatEventId(context, eventId);
                                                                                                        //ui callback
                                                                                                        final Message msg = UCDBMessage.findMsgByEventId(
                                                                                                                 context, eventId);
                                                                                                        if(msg != null) {
                                                                                                            BroadcastUtil.sendMsgPlayedEvent(context, msg.getPacketId());
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                catch (Throwable t)
                                                                                                {
                                                                                                }
                                                                                            }

                                                                                        }

                                                                                        if (PreferencesUtil.isSyncOldChatEventDone(context))
                                                                                        {
                                                                                            BroadcastUtil.sendMsgChangedEvent(context);
                                                                                            BroadcastUtil.sendContactHistoryChangedEvent(context);
                                                                                        }

                                                                                        return;
                                                                                    } else if ("CHAT_READER_COUNT".equals(type))
                                                                                    {

                                                                                        // Only UPD with an extra object is handled; here ids
                                                                                        // is the message packet id.
                                                                                        if (reason.equals("UPD") && dataObj.has("extra"))
                                                                                        {
                                                                                            final String packetId = ids;
                                                                                            JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                                            int readCount = 0;
                                                                                            String readerList = null;

                                                                                            if (exteaJson.has("readerCount"))
                                                                                            {
                                                                                                readCount = exteaJson.getInt("readerCount");
                                                                                            }

                                                                                            if (exteaJson.has("readerList"))
                                                                                            {
                                                                                                readerList = exteaJson.getString("readerList");
                                                                                            }

                                                                                            // A reader count of 0, which is also the value when
                                                                                            // readerCount is missing, skips the update, so this
                                                                                            // path never writes a zero count. Otherwise the
                                                                                            // count and optional reader list are stored, the
                                                                                            // read broadcast is sent, and on API 14 or later
                                                                                            // reader times are fetched after the delay.
                                                                                            if (0 != readCount)
                                                                                            {
                                                                                                // update chat msg
                                                                                                // read count info in
                                                                                                // DB
                                                                                                UCDBMessage.updateChatMsgReadCountInfo(context, packetId, readCount, readerList);

                                                                                                BroadcastUtil.sendMsgReadedEvent(context, packetId);

                                                                                                if (ApiVersion.isApi14Later())
                                                                                                {
                                                                                                    checkLocalTimer.schedule(new UCTimerTask()
                                                                                                    {
                                                                                                        public void doRun()
                                                                                                        {
                                                                                                            WebAgent.getInstance().getReaderTime(packetId);
                                                                                                        }
                                                                                                    }, DELAY_PERIOD);
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        return;
                                                                                    } else if ("WAKE_UP_SIP_AND_RING".equals(
                                                                                                     type)) {
                                                                                        // The restart request carries the tag SIP_WAKEUP;
                                                                                        // the registration flag is only logged and does not
                                                                                        // change what is sent.
                                                                                        Log.i(DataChangeEventManager.class.getSimpleName(),
                                                                                                 "RECEIVE RING EVENT PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                                                                                         BroadcastUtil.sendRestartPhoneServiceRequestEvent(context,
                                                                                                 "SIP_WAKEUP");
                                                                                        return;
                                                                                    } else if ("SIP_RELOAD".equals(type)) {
                                                                                                // Requests a reload rather than a restart of the
                                                                                                // phone service, tagged SIP_RELOAD.
                                                                                                Log.i(DataChangeEventManager.class.getSimpleName(),
                                                                                                 "RECEIVE SIP_RELOAD EVENT PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                                                                                         BroadcastUtil.sendReloadPhoneServiceRequestEvent(context, "SIP_RELOAD");
                                                                                        return;
                                                                                    } else if ("WAKE_UP_TRIAL".equals(type)) {
                                                                                                 Log.i(DataChangeEventManager.class.getSimpleName(),
                                                                                                 "RECEIVE RING EVENT PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                                                                                        // Asks listeners to reconnect; nothing is stored.
                                                                                        BroadcastUtil.sendWakeupReconnectEvent(context);
                                                                                        return;
                                                                                    } else if ("BULLETIN_SCOPE_CHANGE".equals(type))
                                                                            {
                                                                                // 清空公告表
                                                                                // 获取所有公告 并且更新DB
                                                                                // 获取所有公告同步时间戳
                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                {
                                                                                    public void doRun()
                                                                                    {
                                                                                        // The three steps run in this order inside one task:
                                                                                        // the table is emptied and the sync timestamp
                                                                                        // cleared before the list is requested, so the fetch
                                                                                        // does not start from the old timestamp.
                                                                                        UCDBBulletin.deleteAllBulletin(context);
                                                                                        PreferencesUtil.cleanBulletinTimestamp();
                                                                                        WebAgent.getInstance().getPublishBulletinList();
                                                                                    }
                                                                                }, DELAY_PERIOD);
                                                                                return;
                                                                            } else if ("PUBLISH_BULLETIN".equals(type))
                                                                            {
                                                                                // 获取发布
                                                                                // 公告表，
                                                                                // 使用历史同步时间获取
                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                {
                                                                                    public void doRun()
                                                                                    {
                                                                                        // Fetches the published bulletins after the delay;
                                                                                        // the payload is not used.
                                                                                        WebAgent.getInstance().getPublishBulletinList();
                                                                                    }
                                                                                }, DELAY_PERIOD);
                                                                                return;
                                                                            }  else if ("SUPPRESS_BULLETIN".equals(type))
                                                                            {
                                                                                // 获取收件箱
                                                                                // 公告表，
                                                                                // 使用历史同步时间获取
                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                {
                                                                                    public void doRun()
                                                                                    {
                                                                                        // Fetches the suppressed bulletins after the delay;
                                                                                        // the payload is not used.
                                                                                        WebAgent.getInstance().getSuppressBulletinList();
                                                                                    }
                                                                                }, DELAY_PERIOD);
                                                                                return;
                                                                            } else if ("BULLETIN_READ_COUNT".equals(type))
                                                                            {

                                                                                if (reason.equals("UPD") && dataObj.has("extra"))
                                                                                {
                                                                                    // readCount defaults to 0 when missing and is stored
                                                                                    // as is. A non-numeric ids is caught by the
                                                                                    // Throwable handler and logged, so no broadcast is
                                                                                    // sent.
                                                                                    JSONObject exteaJson = dataObj.getJSONObject("extra");
                                                                                    int readCount = 0;

                                                                                    if (exteaJson.has("readCount"))
                                                                                    {
                                                                                        readCount = exteaJson.getInt("readCount");
                                                                                    }

                                                                                    try
                                                                                    {
                                                                                        long bulletinId = Long.parseLong(ids);
                                                                                        UCDBBulletin.saveBulletinReadcount(context, bulletinId, readCount);
                                                                                        BroadcastUtil.sendBulletinStatusChangedEvent(context, bulletinId);
                                                                                    }
                                                                                    catch (Throwable t)
                                                                                    {
                                                                                        Log.e(DataChangeEventManager.class.getSimpleName(),
                                                                                                "[ERROR] data change event: " + dataObj,
                                                                                                t);
                                                                                    }
                                                                                }

                                                                                return;
                                                                            } else if ("BULLETIN_MARK".equals(type))
                                                                            {
                                                                                // {"type":"BULLETIN_MARK","ids":"2740019254","reason":"UPD","extra":{"marked":false}}

                                                                                if (reason.equals("UPD"))
                                                                                {
                                                                                    try
                                                                                    {
                                                                                        // Both extra and marked must be present; otherwise
                                                                                        // nothing is stored, no broadcast is sent and
                                                                                        // nothing is logged.
                                                                                        if (dataObj.has("extra"))
                                                                                        {
                                                                                            JSONObject exteaJson = dataObj.getJSONObject("extra");

                                                                                            if (exteaJson.has("marked"))
                                                                                            {
                                                                                                boolean isMarked = exteaJson.getBoolean("marked");
                                                                                                long bulletinId = Long.parseLong(ids);
                                                                                                UCDBBulletin.markBulletinAsMarked(context, bulletinId, isMarked);
                                                                                                BroadcastUtil.sendBulletinStatusChangedEvent(context, bulletinId);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    catch (Throwable t)
                                                                                    {
                                                                                        Log.e(DataChangeEventManager.class.getSimpleName(),
                                                                                                "[ERROR] data change event: " + dataObj,
                                                                                                t);
                                                                                    }
                                                                                }

                                                                                return;
                                                                            } else if ("BULLETIN_READ".equals(type))
                                                                            {
                                                                                // {"type":"BULLETIN_READ","ids":"2740019254","reason":"UPD"}
                                                                                if (reason.equals("UPD"))
                                                                                {
                                                                                    try
                                                                                    {
                                                                                        // ids is one bulletin id; a parse or database
                                                                                        // failure is logged and the broadcast is skipped.
                                                                                        long bulletinId = Long.parseLong(ids);
                                                                                        UCDBBulletin.markBulletinAsReaded(context, bulletinId);
                                                                                        BroadcastUtil.sendBulletinStatusChangedEvent(context, bulletinId);
                                                                                    }
                                                                                    catch (Throwable t)
                                                                                    {
                                                                                        Log.e(DataChangeEventManager.class.getSimpleName(),
                                                                                                "[ERROR] data change event: " + dataObj,
                                                                                                t);
                                                                                    }
                                                                                }

                                                                                return;
                                                                            }   else if ("API_USER".equals(type))
                                                                            {
                                                                                // 外部用户联系人信息 refresh
                                                                                // QueryApiUserList
                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                {
                                                                                    // API_USER and API_USER_ICON both reload the whole
                                                                                    // API user list after the delay.
                                                                                    public void doRun()
                                                                                    {
                                                                                        WebAgent.getInstance().getApiUserList();
                                                                                    }
                                                                                }, DELAY_PERIOD);

                                                                                return;
                                                                            } else if ("API_USER_ICON".equals(type))
                                                                            {
                                                                                // 外部用户联系人头像信息 refresh
                                                                                // QueryApiUserList
                                                                                checkLocalTimer.schedule(new UCTimerTask()
                                                                                {
                                                                                    public void doRun()
                                                                                    {
                                                                                        WebAgent.getInstance().getApiUserList();
                                                                                    }
                                                                                }, DELAY_PERIOD);

                                                                                return;
                                                                            } else if ("MEETME_PREFIX".equals(type))
                                                                            {
                                                                                JSONObject extraJson = dataObj.getJSONObject("extra");
                                                                                // take the meetme prefix from the event data
                                                                                // and store it in the local preferences
                                                                                JSONObject extraDataJson = extraJson.getJSONObject("data");
                                                                                // The prefix sits one level deeper, in extra.data.
                                                                                // Both objects are required while the prefix itself
                                                                                // is optional, and the broadcast is sent even when
                                                                                // no prefix was stored.
                                                                                if (extraDataJson.has("meetmePrefix"))
                                                                                {
                                                                                    PreferencesUtil.setMeetmePrefixOld(context, extraDataJson.getString("meetmePrefix"));
                                                                                }

                                                                                BroadcastUtil.sendMeetmePrefixChangedEvent(context);

                                                                                return;
                                                                            } else if ("SATISFACTION_LIST_CHANGED".equals(type)) {

                                                                                // The delay here is new Random().nextInt(5), that is
                                                                                // 0 to 4 milliseconds rather than DELAY_PERIOD, so
                                                                                // the survey list is fetched almost at once.
                                                                                checkLocalTimer.schedule(new UCTimerTask() {

                                                                                    @Override
                                                                                    public void doRun() {
                                                                                        WebAgent.getInstance().getSatisfactionSurveyList();
                                                                                    }

                                                                                }, new Random().nextInt(5));
                                                                                return;
                                                                            }
                                                                            else if ("CALL_PARKED".equals(type)) {
                                                                                JSONObject extraJson = dataObj.getJSONObject("extra");
                                                                                // deviceId is required and compared with the stored
                                                                                // SIP user name, so a parked call that belongs to
                                                                                // another device shows nothing.
                                                                                String deviceId = extraJson.getString("deviceId");
                                                                                String sipUsername = PreferencesUtil.getSipUserName(context);
                                                                                if(sipUsername.equals(deviceId)) {
                                                                                    // {"type":"CALL_PARKED","ids":"empid_1309007","reason":"","extra":{"callerIdNum":"1000","parkingSpace":"6201","deviceId":"1309007","callerIdName":"1000","transferSeq":1}}
                                                                                    StringBuffer b = new StringBuffer();

                                                                                    // The caller label depends on which fields exist:
                                                                                    // both present and different give "Front
                                                                                    // Desk(1000)", both equal give "1000", only one
                                                                                    // present gives that one, and neither leaves the
                                                                                    // label empty.
                                                                                    String callerIdNum = null;
                                                                                    String callerIdName = null;
                                                                                    if(extraJson.has("callerIdNum")) {
                                                                                        callerIdNum = extraJson.getString("callerIdNum");
                                                                                    }

                                                                                    if(extraJson.has("callerIdName")) {
                                                                                        callerIdName = extraJson.getString("callerIdName");
                                                                                    }
                                                                                    if(callerIdNum != null && callerIdName != null) {
                                                                                        if(!callerIdNum.equals(callerIdName)) {
                                                                                            b.append(callerIdName + "("+callerIdNum + ")");
                                                                                        }
                                                                                        else {
                                                                                            b.append(callerIdName);
                                                                                        }
                                                                                    }
                                                                                    else if(callerIdNum != null && callerIdName == null) {
                                                                                        b.append(callerIdNum);
                                                                                    }
                                                                                    else if (callerIdNum == null && callerIdName != null) {
                                                                                        b.append(callerIdName);
                                                                                    }

                                                                                     // The localized template receives the label and the
                                                                                     // parking space, which defaults to an empty string;
                                                                                     // the toast is the only output and nothing is
                                                                                     // stored.
                                                                                     String transLineText = String.format(I18NUtil.getString("transfer_dialog_park_call_success"),
                                                                                             b.toString(),
                                                                                             extraJson.optString("parkingSpace", ""));
                                                                                     ToastUtil.showLong(transLineText);
                                                                               }
                                                                                return;
                                                                            }

        } catch (JSONException e)
        {
            // Only JSONException is caught, and the whole event object is logged; a runtime
            // exception such as NumberFormatException from parsing ids leaves this method.
            Log.e(DataChangeEventManager.class.getSimpleName(), "[ERROR] data change event: " + dataObj, e);
        }
    }

    /**
     * Schedules ContactManager.updateEmployeeInfo for the given ids after the delay, but only once
     * the address book sync is done; before that the call does nothing and the change is not
     * remembered. Callers pass either raw event ids or "ALL", and the string is handed on
     * unchanged.
     */
    public static void fetchEmployeeInfo(final Context context, final String ids)
    {
        if (PreferencesUtil.isAddressBookSyncDone(context))
        {
            checkLocalTimer.schedule(new UCTimerTask()
            {
                @Override
                public void doRun()
                {
                    ContactManager.updateEmployeeInfo(context, ids);
                }
            }, DELAY_PERIOD);
        }
    }

    /**
     * Saves the new license and compares the phone-call license before and after: gaining it
     * refetches this user's site list, losing it asks the phone service to stop, and no change
     * does neither. E.g. false before and true after counts as gained. Exceptions from saving are
     * logged and swallowed, so the caller's logout decision still runs.
     */
    private static void doLicenseChange(Context context, JSONObject licenseObj)
    {
//        {"type":"LICENSE","ids":"","reason":"NG","extra":{"empCount":500,"numberCount":4000,"recordingCount":1,"secretRecordingCount":0,"csAgentCount":500,"skypeCount":500,"liteRegisterCount":300}}

        boolean isVoiceChange = false;
        // Read before saveLicenceInfo, because the save replaces the data that hasPhoneCallLicense
        // reads afterwards.
        boolean phoneCallLicense = PreferencesUtil.hasPhoneCallLicense(context);
        try
        {

            PreferencesUtil.saveLicenceInfo(context, licenseObj);
            boolean phoneCallLicenseAfter = PreferencesUtil.hasPhoneCallLicense(context);
            isVoiceChange = phoneCallLicense != phoneCallLicenseAfter;
            if (isVoiceChange && phoneCallLicenseAfter)
            {
                WebAgent.getInstance().getMySiteList();
            }

            // voice license removed: stop the phone service
            if (isVoiceChange && !phoneCallLicenseAfter)
            {
                BroadcastUtil.sendStopPhoneServiceRequestEvent(context, "WebAgent-doLicenseChange");
            }
        }
        catch (Exception e)
        {
            Log.e(ChatEventManager.class.getSimpleName(), e.getLocalizedMessage());
        }

    }

}
