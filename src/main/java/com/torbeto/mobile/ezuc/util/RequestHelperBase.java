/*
 * Sends one HTTP request per server in turn, working through the region-ordered server list from
 * UCDSUtil.getServerIpList. The constructor loads the list, sets mIndex to 0 when the list has
 * entries, and immediately calls doCheck. doCheck builds a URL for the server at mIndex, advances
 * mIndex and starts an HttpRequestUtil with this object as its listener. Calling doCheck again
 * moves on to the next server, so mIndex is the cursor shared by the constructor, doCheck and
 * subclasses, which supply the listener callbacks since the class is abstract.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class RequestHelperBase implements HttpRequestUtil.IRequestListener{
    public static final int RESULT_OK = 0;
    public static final int RESULT_CONNECTIONERROR = 1;
    public static final int RESULT_INPUTERROR = 2;
    private HttpRequestUtil mRequest;
    private int mIndex;
    private final String mEnterpriseNo;
    private final Context mCtx;
    private final ICheckCompleteListener mListener;
    private List<String> mIPList;
    private HashMap<String, String> mParameter;
    private JSONObject mJo;

    private final String mSuffixUrl,mBaseUrl;
    private boolean mHandleRedirect;

    /**
     * The first request starts at the end of this constructor, before any subclass constructor
     * body runs; with an empty or null server list mIndex stays -1 and no request is made.
     */
    public RequestHelperBase(Context ctx, String enterpriseNo, String baseUrl, String suffixUrl, JSONObject jo, HashMap<String, String> paramter, ICheckCompleteListener listener, boolean handleRedirect) {
        mEnterpriseNo = enterpriseNo;
        mCtx = ctx;
        mListener = listener;
        mIPList = UCDSUtil.getServerIpList(mCtx);
        mIndex = -1;
        mJo = jo;
        mParameter=paramter;
        if (mIPList != null && mIPList.size() > 0) {
            mIndex = 0;
        }
        mSuffixUrl=suffixUrl;
        mBaseUrl=baseUrl;
        mHandleRedirect = handleRedirect;
        doCheck();
    }


    /**
     * Returns true only when a request was created and executed. Example with three servers: calls
     * with mIndex 0, 1 and 2 use entries 0, 1 and 2 and leave mIndex at 3, so a fourth call
     * returns false; when mIndex is -1 the range check ends before mIPList is touched.
     */
    public boolean doCheck(){
        Log.i(getClass().getSimpleName(), "Fetch enterprise info now ...");
        String ip=null;
        boolean start=false;
        if ((mIndex>=0)&& (mIndex<mIPList.size())){
            try {
                ip = mIPList.get(mIndex);
                // mIndex advances before the request is built, so if anything below throws, the
                // next doCheck still moves on to the following server.
                mIndex = mIndex + 1;
                String url = String.format(mBaseUrl, ip) + mSuffixUrl;
                Log.i(getClass().getSimpleName(), "Fetch enterprise info now ...ip:" + ip + ",  url=" + url + ", mIndex:" + (mIndex - 1));
                // The last argument is 10 * 1000, i.e. 10 000; each new request replaces mRequest,
                // so terminate only reaches the latest one.
                mRequest = new HttpRequestUtil(mCtx, mEnterpriseNo, url, mJo, mParameter, this, mHandleRedirect, 10 * 1000);
                mRequest.execute();
                start=true;
            }catch (Throwable e){
                Log.e(getClass().getSimpleName(),"doCheck",e);
            }
        }
        return start;
    }

    /**
     * Cancels the current request; does nothing when doCheck has not created one, because mRequest is null until then.
     */
    public void terminate(){
        if (mRequest != null) {
            mRequest.cancel(true);
        }
    }

    public HttpRequestUtil getRequest() {
        return mRequest;
    }

    public void setRequest(HttpRequestUtil request) {
        mRequest = request;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Lets a caller rewind or skip the server cursor; doCheck only starts a request while 0 <=
     * index < list size.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    public String getEnterpriseNo() {
        return mEnterpriseNo;
    }

    public Context getCtx() {
        return mCtx;
    }

    public ICheckCompleteListener getListener() {
        return mListener;
    }

    public HashMap<String, String> getParameter() {
        return mParameter;
    }

    public JSONObject getJo() {
        return mJo;
    }

    public void setParameter(HashMap<String, String> parameter) {
        mParameter = parameter;
    }

    public void setJo(JSONObject jo) {
        mJo = jo;
    }
}
