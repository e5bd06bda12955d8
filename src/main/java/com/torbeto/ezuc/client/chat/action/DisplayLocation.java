/*
 * Opens a location message on a map in the desktop browser. The handler reads latitude and
 * longitude strings from the message's props JSON. When both parse to nonzero values, it builds a
 * map URL from the coordinates, the message title and the message content, which serves as the
 * address. A stored map option of 1 selects the openQQMap URL format; any other value selects the
 * Google Maps query format. JSON, URL and browser errors are printed, not rethrown.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UserDatabase;

import java.awt.Desktop;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DisplayLocation {
    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        String packetId = targetMap.get("packetId");
        Message message = actionService.getMessageByPacketId(packetId);
        String props = message.getProps();
        if (props != null) {
            try {
                JSONObject obj = new JSONObject(props);
                double latitude = 0d;
                double longitude = 0d;
                if (obj.has("latitude")) {
                    String latitudeStr = obj.getString("latitude");
                    // Text that does not parse is ignored and leaves the coordinate at 0, which
                    // later blocks opening the map.
                    try {
                        latitude = Double.parseDouble(latitudeStr);
                    } catch (Throwable e) {
                    }
                }
                if (obj.has("longitude")) {
                    String longitudeStr = obj.getString("longitude");
                    try {
                        longitude = Double.parseDouble(longitudeStr);
                    } catch (Throwable e) {
                    }
                }
                // Zero serves as the not-set value, so any point whose latitude or longitude is
                // exactly 0 is skipped.
                if (latitude != 0d && longitude != 0d) {
                    String address = message.getContent();
                    String title = message.getTitle();
                    UserDatabase database = UserDatabase.getDB(UCChatClient.context);
                    int option = database.getMapOption();
                    if (option == 1) {
                        openQQMap(latitude, longitude, title, address);
                    } else {
                        openGoogleMap(latitude, longitude, title, address);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开 Google Map
     *
     * @param latitude
     * @param longitude
     * @param title
     * @param address
     * @throws Exception
     */
    public static void openGoogleMap(double latitude, double longitude, String title, String address) throws Exception {
        String urlToOpen = "https://maps.google.com/maps";
        // Coordinates are joined as "lat,lng" using Java's default double formatting, for example
        // "31.2,121.5".
        String query = latitude + "," + longitude;
        String descr = "";
        // The label prefers "title-address"; otherwise it uses whichever of the two is non-empty,
        // and stays empty if neither is.
        if (TextUtils.isNotEmpty(title) && TextUtils.isNotEmpty(address)) {
            descr = title + "-" + address;
        } else if (TextUtils.isNotEmpty(address)) {
            descr = address;
        } else if (TextUtils.isNotEmpty(title)) {
            descr = title;
        }
        if (TextUtils.isNotEmpty(descr)) {
            query = descr + "@" + query;
        }
        String encodedQuery = URLEncoder.encode(query, "UTF-8");
        // z=16 fixes the initial zoom level of the map view.
        String uriString = urlToOpen + "?q=" + encodedQuery + "&z=16";
        Desktop desktop = Desktop.getDesktop();
        desktop.browse(new URL(uriString).toURI());
    }

    /**
     * 打开腾讯地图
     */
    public static void openQQMap(double latitude, double longitude, String title, String address) throws Exception {
        // # 标注出终点坐标
        String urlToOpen = "http://apis.map.qq.com/uri/v1/marker";
        // The coordinates go into the URL unencoded; only the title and address values are
        // encoded.
        String uriString = urlToOpen + "?marker=coord:" + latitude + "," + longitude;
        // When only one of title and address is non-empty, it fills both the title and addr
        // fields. When neither is set, only the marker coordinate is sent.
        if (TextUtils.isNotEmpty(title) && TextUtils.isNotEmpty(address)) {
            uriString = uriString + ";title:" + URLEncoder.encode(title, "UTF-8");
            uriString = uriString + ";addr:" + URLEncoder.encode(address, "UTF-8");
        } else if (TextUtils.isNotEmpty(address)) {
            uriString = uriString + ";title:" + URLEncoder.encode(address, "UTF-8");
            uriString = uriString + ";addr:" + URLEncoder.encode(address, "UTF-8");
        } else if (TextUtils.isNotEmpty(title)) {
            uriString = uriString + ";title:" + URLEncoder.encode(title, "UTF-8");
            uriString = uriString + ";addr:" + URLEncoder.encode(title, "UTF-8");
        }
        Desktop desktop = Desktop.getDesktop();
        desktop.browse(new URL(uriString).toURI());
    }
}
