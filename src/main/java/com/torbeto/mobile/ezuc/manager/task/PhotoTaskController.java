/*
 * Runs a single background worker that downloads customer, employee, external-contact and
 * message-channel photos over HTTPS and stores them as local files. Callers queue PhotoLoadTask
 * items through addTask. addTask skips items already waiting with the same key and photo type,
 * then wakes the worker. run() takes items one at a time in FIFO order and hands each to execute,
 * which picks a download method by the task's runtime class. The controller's own monitor guards
 * the queue, the suspend flag and the wait/notifyAll signalling. stopInstance ends the loop, after
 * which the queue is discarded and the next getInstance builds a fresh controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PhotoTaskController extends ExThread {

    /**
     * Process-wide controller; set by getInstance, cleared by stopInstance and again by run() when
     * its loop ends.
     */
    private static PhotoTaskController mInstance = null;

    /**
     * While true, the worker either stays in wait() or skips dequeuing, so queued tasks remain in
     * place until setSuspend(false).
     */
    private boolean suspend = false;

    public synchronized void setSuspend(boolean flag) {

        this.suspend = flag;
        // Wakes the worker only when resuming with work pending; suspending needs no wakeup
        // because run() re-reads the flag on each pass.
        if (this.suspend == false && !this.mQueue.isEmpty()) {
            notifyAll();
        }
    }

    /**
     * Creates the controller on the first call only; later calls return the same instance and
     * ignore ctx, so the context given first is the one every download uses.
     */
    public static PhotoTaskController getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new PhotoTaskController(ctx);
        }
        return mInstance;
    }

    public static void stopInstance() {

        if (mInstance != null) {
            // terminate() alone would leave the worker parked in wait(), so notifyAll under the
            // controller's monitor wakes it; run() then at most finishes one task and leaves the
            // loop at the next isTerminate() check.
            mInstance.terminate();
            synchronized (mInstance) {
                mInstance.notifyAll();
            }
            mInstance = null;
        }
    }

    public static void suspendInstance(boolean flag) {

        if (mInstance != null) {
            mInstance.setSuspend(flag);
        }
    }

    /**
     * Pending work in FIFO order. The list is synchronized, but compound steps such as
     * scan-then-add and check-then-remove are done while holding the controller's monitor.
     */
    private List<PhotoPair> mQueue = null;

    private PhotoTaskController(Context ctx) {

        super(ctx, "PhotoTaskController");
        this.mQueue = Collections.synchronizedList(new ArrayList<PhotoPair>());
        // The queue is created before start() because run() reads mQueue.
        start();
    }

    /**
     * Queues each task not already waiting with the same key and type, then notifies the worker
     * once for the whole batch. Null or empty input is logged and ignored without waking the
     * worker.
     */
    public synchronized void addTask(List<PhotoLoadTask> taskInfos, PhotoType mType) {

        if (taskInfos == null || taskInfos.isEmpty()) {
            Log.e(this.getClass().getSimpleName(), "GetPhotoTask empIds is null or size is 0");
            return;
        }

        for (PhotoLoadTask task : taskInfos) {
            if (!existTask(task, mType)) {
                this.mQueue.add(new PhotoPair(task, mType));
            }
        }
        notifyAll();
    }

    /**
     * Same as the typed overload but queues with a null photo type, so deduplication only matches
     * entries also queued with a null type, plus channel tasks, which ignore type.
     */
    public synchronized void addTask(List<PhotoLoadTask> taskInfos) {

        if (taskInfos == null || taskInfos.isEmpty()) {
            Log.e(this.getClass().getSimpleName(), "GetPhotoTask empIds is null or size is 0");
            return;
        }

        for (PhotoLoadTask task : taskInfos) {
            if (!existTask(task, null)) {
                this.mQueue.add(new PhotoPair(task, null));
            }
        }
        notifyAll();
    }

    /**
     * Scans the whole queue while addTask holds the monitor, so the worker cannot remove entries
     * mid-scan. Tasks of different classes never match, and keys are compared with equals.
     * Example: with an EmpPhotoTask for key K queued as SMALL, adding K as BIG is queued, while
     * adding K as SMALL again is skipped.
     */
    private boolean existTask(PhotoLoadTask task, PhotoType mType) {

        boolean exist = false;
        for (PhotoPair pair : this.mQueue) {

            if (pair.task instanceof CustomerPhotoTask && task instanceof CustomerPhotoTask) {
                CustomerPhotoTask t = (CustomerPhotoTask) pair.task;
                CustomerPhotoTask newT = (CustomerPhotoTask) task;
                if (t.getCustomerKey().equals(newT.getCustomerKey()) && pair.photoType == mType) {
                    exist = true;
                }
            } else if (pair.task instanceof EmpPhotoTask && task instanceof EmpPhotoTask) {
                EmpPhotoTask t = (EmpPhotoTask) pair.task;
                EmpPhotoTask newT = (EmpPhotoTask) task;
                if (t.getEmpKey().equals(newT.getEmpKey()) && pair.photoType == mType) {
                    exist = true;
                }
            } else if (pair.task instanceof ContactPhotoTask && task instanceof ContactPhotoTask) {
                ContactPhotoTask t = (ContactPhotoTask) pair.task;
                ContactPhotoTask newT = (ContactPhotoTask) task;
                if ((t.getContactId().longValue() == newT.getContactId().longValue()) && pair.photoType == mType) {
                    exist = true;
                }
            } else if (pair.task instanceof MessageChannelPhotoTask && task instanceof MessageChannelPhotoTask) {
                // Channel tasks match on id alone; photoType is not compared, since channel
                // downloads do not use it.
                MessageChannelPhotoTask newT = (MessageChannelPhotoTask) pair.task;
                MessageChannelPhotoTask t = (MessageChannelPhotoTask) task;
                if (newT.getId().equals(t.getId())) {
                    exist = true;
                }
            }
        }
        return exist;
    }

    @Override
    public void run() {

        // Counts tasks run since the worker last went idle; drives the pause after every tenth
        // download.
        int waitCount = 1;
        try {
            while (!isTerminate()) {
                synchronized (this) {
                    // A single if rather than a loop. After any wakeup, including the one from
                    // stopInstance, the checks below re-test suspend and emptiness, so a wakeup
                    // with no work just returns to the isTerminate() check.
                    if (suspend || this.mQueue.isEmpty()) {
                        try {
                            // Resetting here makes each burst after an idle period start its count
                            // of ten afresh.
                            waitCount = 1;
                            wait();
                        } catch (InterruptedException e) {
                            Log.e(this.getClass().getSimpleName(), "ERROR:" + e.getMessage());
                        }
                    }
                }

                Log.i(getClass().getSimpleName(), "Photo task queue size:" + this.mQueue.size() + ", suspend:" + suspend);

                if (!suspend) {
                    PhotoPair mCurrentTask = null;

                    // Only this thread removes entries, so a queue seen non-empty here is still
                    // non-empty at remove(0).
                    if (!this.mQueue.isEmpty()) {
                        synchronized (this) {
                            mCurrentTask = this.mQueue.remove(0);
                        }
                    }

                    if (mCurrentTask != null) {
                        // Runs outside the monitor, so addTask and setSuspend are not blocked for
                        // the length of a network download.
                        execute(mCurrentTask.task, mCurrentTask.photoType);
                        // pause briefly after every ten downloads
                        if (waitCount % 10 == 0) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Log.e(this.getClass().getSimpleName(), "ERROR:" + e.getMessage());
                            }
                            // Trace: waitCount is 1 before the first task and is incremented after
                            // tasks one to nine, reaching 10. The tenth task therefore triggers
                            // the 2000 ms sleep, and the count restarts at 1.
                            waitCount = 1;
                        } else {
                            waitCount++;
                        }
                    }
                }
            }
        } finally {
            Log.i(this.getClass().getSimpleName(), "Clear instance");
            // Clears and nulls the queue under the monitor so this cannot interleave with an
            // addTask in progress. Clearing mInstance lets the next getInstance create and start a
            // new controller.
            synchronized (this) {
                this.mQueue.clear();
                this.mQueue = null;
            }
            mInstance = null;
        }
    }

    /**
     * Dispatches on the task's runtime class; a task of any other class is dropped without a
     * download. Customer, employee and contact tasks pass photoType on; channel tasks do not use
     * it.
     */
    private void execute(PhotoLoadTask task, PhotoType photoType) {
        if (task instanceof CustomerPhotoTask) {
            CustomerPhotoTask customerTask = (CustomerPhotoTask) task;
            CustomerKey customerKey = customerTask.getCustomerKey();
            this.getCustomerPhotoFromWeb(mCtx, customerKey, photoType);
        } else if (task instanceof EmpPhotoTask) {
            EmpPhotoTask empTask = (EmpPhotoTask) task;
            EmpKey id = empTask.getEmpKey();
            UCDBContact.getContactPhotoTimestamps(mCtx, id.getJid());
            this.getPhotoFromWeb(mCtx, id, photoType);
        } else if (task instanceof ContactPhotoTask) {
            ContactPhotoTask contactTask = (ContactPhotoTask) task;
            Long id = contactTask.getContactId();
            this.getPhotoFromWeb(mCtx, id, photoType);
        } else if (task instanceof MessageChannelPhotoTask) {
            MessageChannelPhotoTask channelTask = (MessageChannelPhotoTask) task;
            Long id = channelTask.getId();
            this.getChannelPhotoFromWeb(mCtx, id);
        }
    }

    /**
     * Downloads a message-channel icon by id. Only a 200 response is stored; a photo-changed
     * broadcast is then sent for the channel. URL, URI, protocol and I/O errors are logged and
     * swallowed.
     */
    private void getChannelPhotoFromWeb(Context ctx, Long channelId) {
        String url = null;
        InputStream is = null;
        HttpClient mHttpClient = null;
        boolean success = false;
        try {
            url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/apiUser/getIcon?id=" + channelId;
            mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            // url is always non-null here because it is built by concatenation; the check matters
            // when getHttpsClient returns null, in which case no request is made.
            if (url != null && mHttpClient != null) {
                Log.i(this.getClass().getSimpleName(), "download url is " + url);
                HttpGet request = new HttpGet();
                request.setURI(new URI(url));
                HttpResponse response = mHttpClient.execute(request);
                Log.i(this.getClass().getSimpleName(), "status line: " + response.getStatusLine());
                StatusLine mStatus;
                mStatus = response.getStatusLine();
                if (mStatus.getStatusCode() != 200) {
                    // Any non-200 status aborts the request, so the unread response is discarded
                    // and nothing is written.
                    request.abort();
                } else {
                    is = response.getEntity().getContent();
                    success = true;
                    FileUtil.writeMessageChannelPhoto(channelId, is);
                    // Marks the stored icon as current by copying the channel's photo timestamp
                    // into its current-photo timestamp.
                    long t = UCDBMessageChannel.getPhotoTimestamp(ctx, channelId);
                    UCDBMessageChannel.updateCurrentPhotoTimestamp(ctx, channelId, t);
                }
            }
        } catch (MalformedURLException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } catch (URISyntaxException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } catch (ClientProtocolException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } finally {
            if (success) {
                BroadcastUtil.sendApiPhotoChangedEvent(ctx, channelId);
            }
            // Closes the response stream whether or not the write succeeded; a failure to close is
            // only logged.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "getPhotoFromWeb fail ", e);
                    is = null;
                }
            }
        }
    }

    /**
     * Fetches a customer photo by customer id and stores it under the customer's jid. The request
     * always targets the big-photo endpoint; photoType only decides which local file receives the
     * bytes, with null treated as SMALL. Any Throwable is caught and logged together with the URL
     * and key.
     */
    private void getCustomerPhotoFromWeb(Context ctx, CustomerKey customerKey, PhotoType photoType) {
        String url = null;
        InputStream is = null;
        HttpClient mHttpClient = null;
        boolean success = false;
        try {
            url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/customer/showBigPhoto?customerId=" + customerKey.getCustomerId();
            mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            if (url != null && mHttpClient != null) {
                Log.i(this.getClass().getSimpleName(), "download url is " + url);
                HttpGet request = new HttpGet();
                request.setURI(new URI(url));
                HttpResponse response = mHttpClient.execute(request);
                Log.i(this.getClass().getSimpleName(), "status line: " + response.getStatusLine());
                StatusLine mStatus;
                mStatus = response.getStatusLine();
                if (mStatus.getStatusCode() != 200) {
                    request.abort();
                } else {
                    is = response.getEntity().getContent();
                    success = true;
                    if (photoType == null || photoType == PhotoType.SMALL) {
                        FileUtil.writeJidSmallPhoto(customerKey.getJid(), is);
                        // Only the small-photo path records the current-photo timestamp; big-photo
                        // writes leave it unchanged.
                        Long imEventTimestamp = UCDBContact.getContactPhotoTimestamp(ctx, customerKey.getJid());
                        UCDBContact.updateCurrentPhotoTimestamp(ctx, customerKey.getJid(), imEventTimestamp);
                    } else if (photoType == PhotoType.BIG) {
                        FileUtil.writeJidBigPhoto(customerKey.getJid(), is);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getSimpleName(), "download url is " + url);
            Log.e(this.getClass().getSimpleName(), "customerKey:" + customerKey + ", error:" + e.getLocalizedMessage(), e);
        } finally {
            if (success) {
                Log.i(this.getClass().getSimpleName(), "getPhotoFromWeb success ");
                // The broadcast and the PhoneAgent notification are sent only once preferences
                // mark the old chat event sync as done; before that, a successful download updates
                // the files without notifying anyone.
                if (PreferencesUtil.isSyncOldChatEventDone(ctx)) {
                    BroadcastUtil.sendContactPhotoChangedEvent(ctx, customerKey.getJid());
                    PhoneAgent.getInstance().onPhotoLoaded(customerKey.getJid());
                }
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "getPhotoFromWeb fail ", e);
                    is = null;
                }
            }
        }
    }

    /**
     * Fetches an external contact's photo by contact id. SMALL and BIG select different endpoints,
     * and the file is stored under the contact id. Small photos also copy the external contact's
     * photo timestamp into its current-photo timestamp. On success the external-photo-changed
     * broadcast is sent without the preference check that the jid-based downloads use.
     */
    private void getPhotoFromWeb(Context ctx, Long contactId, PhotoType photoType) {
        String url = null;
        InputStream is = null;
        HttpClient mHttpClient = null;
        boolean success = false;
        try {
            if (photoType == PhotoType.SMALL) {
                url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/contact/showPhoto?contactId=" + contactId.longValue();
            } else if (photoType == PhotoType.BIG) {
                url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/contact/showBigPhoto?contactId=" + contactId.longValue();
            }
            mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            // When photoType was neither SMALL nor BIG, url is still null, so no request is sent
            // and success stays false.
            if (url != null && mHttpClient != null) {
                Log.i(this.getClass().getSimpleName(), "download url is " + url);
                HttpGet request = new HttpGet();
                request.setURI(new URI(url));
                HttpResponse response = mHttpClient.execute(request);
                Log.i(this.getClass().getSimpleName(), "status line: " + response.getStatusLine());
                StatusLine mStatus;
                mStatus = response.getStatusLine();
                if (mStatus.getStatusCode() != 200) {
                    request.abort();
                } else {
                    is = response.getEntity().getContent();
                    success = true;
                    if (photoType == null || photoType == PhotoType.SMALL) {
                        FileUtil.writeContactSmallPhoto(contactId, is);
                        Long imEventTimestamp = UCDBExternalContact.getContactPhotoTimestamp(ctx, contactId);
                        UCDBExternalContact.updateCurrentPhotoTimestamp(ctx, contactId, imEventTimestamp);
                    } else if (photoType == PhotoType.BIG) {
                        FileUtil.writeContactBigPhoto(contactId, is);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getSimpleName(), "download url is " + url);
            Log.e(this.getClass().getSimpleName(), "empKey:" + contactId + ", error:" + e.getLocalizedMessage(), e);
        } finally {
            if (success) {
                BroadcastUtil.sendExternalPhotoChangedEvent(ctx, contactId);
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "getPhotoFromWeb fail ", e);
                    is = null;
                }
            }
        }
    }

    /**
     * Same flow as the contact overload, but it selects employee endpoints by employee id. Like
     * the customer download, it stores the file under the employee's jid and updates the
     * UCDBContact timestamps. Success notification is gated on the same preference flag as
     * customer photos.
     */
    private void getPhotoFromWeb(Context ctx, EmpKey empKey, PhotoType photoType) {
        String url = null;
        InputStream is = null;
        HttpClient mHttpClient = null;
        boolean success = false;
        try {
            if (photoType == PhotoType.SMALL) {
                url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/employee/showPhoto?employeeId=" + empKey.getEmpId();
            } else if (photoType == PhotoType.BIG) {
                url = "https://" + CommonUtil.getHttpsIpPort(ctx) + "/ucrm/employee/showBigPhoto?employeeId=" + empKey.getEmpId();
            }
            mHttpClient = CommonUtil.getHttpsClient(ctx, true);
            // url is null when photoType was neither SMALL nor BIG, so the request is skipped and
            // success stays false.
            if (url != null && mHttpClient != null) {
                Log.i(this.getClass().getSimpleName(), "download url is " + url);
                HttpGet request = new HttpGet();
                request.setURI(new URI(url));
                HttpResponse response = mHttpClient.execute(request);
                Log.i(this.getClass().getSimpleName(), "status line: " + response.getStatusLine());
                StatusLine mStatus;
                mStatus = response.getStatusLine();
                if (mStatus.getStatusCode() != 200) {
                    request.abort();
                } else {
                    is = response.getEntity().getContent();
                    success = true;
                    if (photoType == null || photoType == PhotoType.SMALL) {
                        FileUtil.writeJidSmallPhoto(empKey.getJid(), is);
                        Long imEventTimestamp = UCDBContact.getContactPhotoTimestamp(ctx, empKey.getJid());
                        UCDBContact.updateCurrentPhotoTimestamp(ctx, empKey.getJid(), imEventTimestamp);
                    } else if (photoType == PhotoType.BIG) {
                        FileUtil.writeJidBigPhoto(empKey.getJid(), is);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getSimpleName(), "download url is " + url);
            Log.e(this.getClass().getSimpleName(), "empKey:" + empKey + ", error:" + e.getLocalizedMessage(), e);
        } finally {
            // Reached only after a 200 response; a failure before that leaves success false, so no
            // event is sent.
            if (success) {
                Log.i(this.getClass().getSimpleName(), "getPhotoFromWeb success ");
                if (PreferencesUtil.isSyncOldChatEventDone(ctx)) {
                    BroadcastUtil.sendContactPhotoChangedEvent(ctx, empKey.getJid());
                    PhoneAgent.getInstance().onPhotoLoaded(empKey.getJid());
                }
            }
            // Releases the response stream on every path through the method; a failure to close is
            // only logged.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "getPhotoFromWeb fail ", e);
                    is = null;
                }
            }
        }
    }
}
