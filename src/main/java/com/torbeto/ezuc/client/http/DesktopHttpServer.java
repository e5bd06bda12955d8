/*
 * Runs a small HTTP server on the loopback address so local programs can control the desktop
 * client: /dialout starts a call, /hangup ends calls, and /popupRoom opens a chat room by its
 * name. The constructor binds, installs one handler for every path and starts serving at once, and
 * stopServer shuts it down with no delay. Each request is parsed into a query map, checked against
 * a fixed sequence of guards, and answered with a short plain-text body through sendResponse,
 * which also closes the exchange. A hardphoneOnly flag switches dialout and hangup between the
 * desk-phone path through WebAgent and the softphone path through PhoneAgent.
 */
package com.torbeto.ezuc.client.http;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class DesktopHttpServer {
	
	private HttpServer server = null;
	
	public DesktopHttpServer() throws IOException {

		int port = PreferencesUtil.getApiHttpServerPort();
		
		// Binding to the loopback address means only processes on the same machine can reach the
		// API; the port comes from preferences.
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		
		// A backlog of 0 lets the system choose its default queue length.
		server = HttpServer.create(addr, 0);

		server.createContext("/", new MyHttpHandler());
		// A cached pool runs requests on separate threads, so handle may run for several requests
		// at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Log.i(DesktopHttpServer.class.getSimpleName(), "Http Server is listening on port " + port);
	}
	
	public void stopServer() {
		if (server != null) {
			// stop(0) closes the listener without waiting for open exchanges to finish.
			server.stop(0);
		}
		
		Log.i(DesktopHttpServer.class.getSimpleName(), "Http Server stoped!");
	}
	
	/**
	 * Serves every path under "/"; anything other than the three known paths gets 404.
	 */
	class MyHttpHandler implements HttpHandler {
	    @Override
	    public void handle(HttpExchange exchange) throws IOException {
	    	URI uri = exchange.getRequestURI();
	    	
	    	Log.i(DesktopHttpServer.class.getSimpleName(), "handle request " + uri.toString());
	    	
	    	String path = uri.getPath();
	    	// getQuery is null when the URI has no query, and getQueryMap turns that into an empty
	    	// map, so the lookups below just return null.
	    	String query = uri.getQuery();
	    	
	    	Map<String, String> queryMap = getQueryMap(query);
	    	
	    	if (path.equals("/dialout")) {
	    		String number = queryMap.get("number");
	    		String linkId = queryMap.get("linkId");	
	    		String hardphoneOnly = queryMap.get("hardphoneOnly");
	    		
	    		long mySiteId = PreferencesUtil.getSipUsePbxSite(UCChatClient.context);
	    		
	    		// get hard device Id list	    		
	    		
                Map<Long, List<Device>> deviceMapt = DeviceManager.getDeviceInfos(UCChatClient.context);

                // Only devices of type 0 at this site are collected; the list stays empty when the
                // map has no entry for mySiteId.
                ArrayList<String> deviceIdList = new ArrayList<String>();

                List<Device> deviceList = deviceMapt.get(mySiteId);
                if (deviceList != null) {
                    for (Device d : deviceList) {
                        if (d.getDeviceType() == 0) {
                            deviceIdList.add(d.getDeviceId());
                        }
                    }
                }

	    		// The guards run in order and the first failing one decides the reply, e.g. a
	    		// request with no license and no number gets 403, not 400.
	    		if (isHardPhoneOnly(hardphoneOnly)) {
	    			// Hard Phone Only Mode

	    			// check if has phone license
		    		if ( ! PreferencesUtil.hasPhoneCallLicense(UCChatClient.context) ) {
		    			sendResponse(403, "failed, no voice license", exchange);
		    			
		    		// check if hard phone is available
		    		} else if ( ! WebAgent.getInstance().isConnected() ) {
		    			sendResponse(503, "failed, phone not available", exchange);	
		    			
		    		// check if site Id is available
		    		} else if (mySiteId == -1) {
		    			sendResponse(503, "failed, site info not available", exchange);	
		    			
		    		// check if number is provided
		    		} else if ( TextUtils.isBlank(number)) {
		    			sendResponse(400, "failed, number param is missing", exchange);	
		    			
		    		// check if device exist in profile
		    		} else if (deviceIdList.size() == 0) {
		    			sendResponse(503, "failed, hard phone not available", exchange);
		    			
		    		} else {
		    			Log.i(DesktopHttpServer.class.getSimpleName(), "dialout:" + number + " linkId:" + linkId + " hardphoneOnly:" + hardphoneOnly);
		    			
		    			// The 200 is sent as soon as this call returns, without checking any
		    			// result from it.
		    			WebAgent.getInstance().makeCallUsingHardhone(mySiteId, number, mySiteId, deviceIdList);
		    			sendResponse(200, "ok", exchange);
		    		}
			    			    		
	    		} else { 
	    			
	    			CallLine callLine0 = PhoneAgent.getInstance().getCallLine(0);
	    			
		    		// check if phone is available
		    		if ( ! PreferencesUtil.hasPhoneCallLicense(UCChatClient.context) ) {
		    			sendResponse(403, "failed, no voice license", exchange);
		    		} else if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
		    			sendResponse(503, "failed, phone not available", exchange);		    			
		    		} else if (callLine0.getState()!=CallState.IDLE) {
		    			sendResponse(503, "failed, line is busy", exchange);
		    		// validate parameter
		    		} else if ( TextUtils.isBlank(number)) {
		    			sendResponse(400, "failed, number param is missing", exchange);		    			
		    		} else {
		    			// make call
		    			Log.i(DesktopHttpServer.class.getSimpleName(), "dialout:" + number + " linkId:" + linkId);
		    			DialoutManager.directDialNumberForPad(UCChatClient.context,number,linkId);
		    			sendResponse(200, "ok", exchange);
		    		}
	    		}
	    		
	    	} else if (path.equals("/hangup")) {
	    		
	    		// Hangup reads only hardphoneOnly; number and linkId are ignored here.
	    		String hardphoneOnly = queryMap.get("hardphoneOnly");
	    		
	    		long mySiteId = PreferencesUtil.getSipUsePbxSite(UCChatClient.context);
	    		
	    		if (isHardPhoneOnly(hardphoneOnly)) {
	    			// Hard Phone Only Mode

	    			// check if has phone license
		    		if ( ! PreferencesUtil.hasPhoneCallLicense(UCChatClient.context) ) {
		    			sendResponse(403, "failed, no voice license", exchange);
		    			
		    		// check if hard phone is available
		    		} else if ( ! WebAgent.getInstance().isConnected() ) {
		    			sendResponse(503, "failed, phone not available", exchange);	
		    			
		    		// check if site Id is available
		    		} else if (mySiteId == -1) {
		    			sendResponse(503, "failed, site info not available", exchange);	
		    			
		    	    // check if refCallId is available
		    		} else if ( StringUtils.isBlank(WebAgent.refCallId)) {
		    			sendResponse(503, "failed, ref call id not available", exchange);	
		    			
		    		} else {
		    			
		    			Log.i(DesktopHttpServer.class.getSimpleName(), "hangupCall hardphoneOnly:" + hardphoneOnly);
		    			
		    			WebAgent.getInstance().hangupCall(mySiteId);
		    			sendResponse(200, "ok", exchange);
		    		}
			    			    		
	    		} else { 
	    		
	    		// check if phone is available
		    		if ( ! PreferencesUtil.hasPhoneCallLicense(UCChatClient.context) ) {
		    			sendResponse(403, "failed, no voice license", exchange);
		    		} else if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
		    			sendResponse(503, "failed, phone not available", exchange);		    			
		    		} else {
		    			Log.i(DesktopHttpServer.class.getSimpleName(), "hangup");
  	    			
		    			HashSet<String> hangupLineSet = new HashSet<String>();
		    			CallLine[] callLineAry = PhoneAgent.getInstance().getCallLineAry();
		    			for (CallLine callline : callLineAry) {
		    				if (callline.getState()!=CallState.IDLE) {		    					
		    					PhoneAgent.getInstance().hangupLine(callline.getLineId());
		    					hangupLineSet.add(String.valueOf(callline.getLineId()+1));
		    				}
		    			}

		    			if (hangupLineSet.size() > 0) {
		    				sendResponse(200, "ok, hangup line " + String.join(",", hangupLineSet), exchange);
		    			} else {
		    				// Having no busy line still answers 200 with a "failed" text, so
		    				// callers must read the body, not only the status.
		    				sendResponse(200, "failed, no line is busy", exchange);
		    			}	    			
		    		}
	    		}
	    			    		
	    	} else if (path.equals("/popupRoom")) {
	    		
	    		String name = queryMap.get("name");
	    		
	    		// A missing name skips the lookup; the name is trimmed, and when several rooms
	    		// match, the first in the returned list is opened.
	    		List<ChatRoomInfo> roomInfoList = name == null ? null
	    				: UCDBChatRoom.getChatRoomByName(UCChatClient.context, name.trim());
	    		
	    		if (roomInfoList != null && roomInfoList.size() > 0) {
	    			MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		    		
	    			ChatRoomInfo info = roomInfoList.get(0);    			
		    		
	    			mainPanel.showChatroom(info.getChatRoomId());
	    			
	    			sendResponse(200, "ok", exchange);
	    		} else {
	    			// Like hangup, a room that isn't found still answers 200 with a "failed" body.
	    			sendResponse(200, "failed, room not found!", exchange);
	    		}
	    	} else {
	    		sendResponse(404, "failed, unsupported function", exchange);
	    	}
	    }
	    
	    /**
	     * "true" matches in any case, but "1", "yes" and "y" must match exactly after trimming, so
	     * "YES", blank or null all give false.
	     */
	    private boolean isHardPhoneOnly(String hardPhoneOnly) {
	    	if ( StringUtils.isNotBlank(hardPhoneOnly) &&
	    		( "true".equalsIgnoreCase(hardPhoneOnly.trim()) || "1".equals(hardPhoneOnly.trim()) || "yes".equals(hardPhoneOnly.trim()) || "y".equals(hardPhoneOnly.trim()) ) ) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	    
		/**
		 * Each branch of handle ends in exactly one call here; the headers allow any origin, so
		 * browser pages on this machine can call the API.
		 */
		private void sendResponse(int code, String response, HttpExchange exchange) throws IOException {

			Headers responseHeaders = exchange.getResponseHeaders();
	    	responseHeaders.set("Content-Type", "text/plain");
	    	responseHeaders.set("Access-Control-Allow-Origin", "*");
	    	responseHeaders.set("Access-Control-Allow-Methods", "GET,PUT,POST,DELETE" );
	    	exchange.sendResponseHeaders(code, response.length());
	        
	        exchange.getResponseBody().write(response.getBytes());
	        // Closing the exchange completes the response; without it the client would keep
	        // waiting.
	        exchange.close();
		} 
		
		/**
		 * Splits on "&" and then "="; e.g. "number=123&hardphoneOnly" gives number=123 and
		 * hardphoneOnly=null, and a repeated name keeps its last value.
		 */
		private Map<String, String> getQueryMap(String query) {
			
			Map<String, String> map = new HashMap<String, String>();
			
			if (TextUtils.isNotBlank(query)) {
				String[] params = query.split("&");
				
				for (String param : params) {
					String[] terms = param.split("=");
					
					String name = terms[0];
					String value = (terms.length == 2) ? terms[1] : null;
					
					map.put(name, value);
				}
			}
			
			return map;
		}
	}
}
