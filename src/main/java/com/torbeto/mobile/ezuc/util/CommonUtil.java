/*
 * Holds static helpers for the client: random strings, duration text, parsing of JSON arrays,
 * HTTPS clients built on the key store from KeyStoreLoader, and form POSTs to the web service. The
 * request methods call getHttpsClient with port 8443. That registers an https scheme whose
 * connection operator tries each resolved address of the host in turn. doHttpRequest fills a form
 * with fixed credentials, tenant fields, caller parameters and a JSON payload encrypted by
 * encryptString, then reads either the redirect target or the body. The remaining helpers join
 * sets, build an HTML number table and check the app locale's country.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.TenantUtils;
import com.torbeto.ezuc.WsEncryption;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Base64;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.SiteInfo;
import com.torbeto.mobile.ezuc.listener.IProgressUpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

	private static final String ENCODING_UTF8 = "UTF-8";

	public static final int SOTIMEOUT = 10000;
	public static final int CONNTIMEOUT = 10000;
	/**
	 * Shared by every call to randomString.
	 */
	private static Random randGen = new Random();
	/**
	 * Holds 72 characters: digits and lowercase letters, then digits again and uppercase letters,
	 * so each digit appears twice.
	 */
	private static final char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz" + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	/**
	 * Returns null for a length below 1. Each character is drawn at an index from
	 * randGen.nextInt(71), so only indexes 0 to 70 of numbersAndLetters are picked.
	 */
	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}

		// Create a char buffer to put random letters and numbers in.
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
		}
		return new String(randBuffer);
	}

	/**
	 * Pads values below 10 with one leading zero, so 7 gives "07" and 12 gives "12".
	 */
	public static String getTimeFormat(long l) {
		String s = null;
		if (l < 10) {
			s = "0" + l;
		} else {
			s = Long.toString(l);
		}
		return s;
	}

	/**
	 * Converts to milliseconds, so whole seconds never hit the rounding branch: 65 gives "01:05".
	 */
	public static String getDurationSeconds(long sec) {
		return getDurationMilliSeconds(sec * 1000);
	}

	/**
	 * Up to 500 ms shows "00:00" and 501 to 999 ms shows "00:01". Longer values round to whole
	 * seconds and split into hours, minutes and seconds. For example, 3,725,600 ms gives 3726 s,
	 * which is 1 h, 2 min, 6 s, shown as "01:02:06".
	 */
	public static String getDurationMilliSeconds(long duration) {
		if (duration <= 500) {
			return "00:00";
		}

		if (duration < 1000) {
			return "00:01";
		}

		// Only a remainder above 500 rounds up, so 1500 gives 1 second and 1501 gives 2.
		long s = duration / 1000 + (duration % 1000 > 500 ? 1 : 0);

		long hour = s / 3600;
		long rest = s % 3600;

		long minute = rest / 60;
		rest = rest % 60;

		long second = rest;

		// The hour field appears only when non-zero. Below one hour the minutes show with no hour
		// part: 59 min 59 s is "59:59".
		if (hour > 0) {
			return formatTwoDigit(hour) + ":" + formatTwoDigit(minute) + ":" + formatTwoDigit(second);
		} 

		return formatTwoDigit(minute) + ":" + formatTwoDigit(second);
	}

	private static String formatTwoDigit(long t) {
		if (t == 0) {
			return "00";
		} 

		if (t < 10) {
			return "0" + String.valueOf(t);
		} 

		return String.valueOf(t);
	}

	/**
	 * Every element must be an object with a numeric "id" and a string "name". Blank input,
	 * unparsable text or an empty array returns null. If an element fails, the array is returned
	 * as filled so far, and later slots stay null.
	 */
	public static SiteInfo[] getJsonDataArray(String data) {
		JSONArray dataArray = null;
		SiteInfo[] ret = null;
		if (TextUtils.isNotBlank(data)) {
			try {
				dataArray = new JSONArray(data);
				if (dataArray.length() > 0) {
					// For an empty array ret stays null, and the loop below does not run, so null
					// is returned.
					ret = new SiteInfo[dataArray.length()];
				}

				for (int a = 0; a < dataArray.length(); a++) {
					ret[a] = new SiteInfo();
					JSONObject dataObj = dataArray.getJSONObject(a);
					ret[a].setId(dataObj.getLong("id"));
					ret[a].setName(dataObj.getString("name"));
				}
			} catch (JSONException e) {
				Log.e(CommonUtil.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
			}
		}

		return ret;
	}

	/**
	 * Each value under key is turned into text with toString, so numbers come back as decimal
	 * strings. Blank, unparsable or empty input returns null.
	 */
	public static String[] getJsonDataArray(String data, String key) {
		JSONArray dataArray = null;
		String[] ret = null;
		if (TextUtils.isNotBlank(data)) {
			try {
				dataArray = new JSONArray(data);
				if (dataArray.length() > 0) {
					ret = getJsonArray(dataArray, key);
				}
			} catch (JSONException e) {
				Log.e(CommonUtil.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
			}
		}

		return ret;
	}

	/**
	 * An element without key stops the loop in the catch. That slot and all later slots stay null
	 * in the returned array.
	 */
	private static String[] getJsonArray(JSONArray dataArray, String key) {
		String[] ret = new String[dataArray.length()];
		try {
			for (int a = 0; a < dataArray.length(); a++) {
				JSONObject dataObj = dataArray.getJSONObject(a);
				ret[a] = dataObj.get(key).toString();
			}
		} catch (JSONException e) {
			Log.e(CommonUtil.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
		}
		return ret;
	}

	/**
	 * Get https client that used in web service.
	 * @param ctx
	 * @param handleRedirect
	 * @return HttpClient
	 */
	public static HttpClient getHttpsClient(Context ctx, boolean handleRedirect, int conntimeout, int sotimeout) {
		return getHttpsClient(ctx, getHttpsPort(ctx), handleRedirect, conntimeout, sotimeout);
	}

	/**
	 * Get https client that used in web service.
	 * @param ctx
	 * @param handleRedirect
	 * @return HttpClient
	 */
	public static HttpClient getHttpsClient(Context ctx, boolean handleRedirect) {
		return getHttpsClient(ctx, getHttpsPort(ctx), handleRedirect, CONNTIMEOUT, SOTIMEOUT);
	}

	/**
	 * In the office the fixed port 8443 is used. Otherwise the external port stored in preferences
	 * is used.
	 */
	public static int getHttpsPort(Context ctx) {
		int p = 0;
		if (PreferencesUtil.isInOffice(ctx)) {
			p = 8443;
		} else {
			p = PreferencesUtil.getExternalPort(ctx);
		}

		return p;
	}

	/**
	 * Makes the same in-office choice as getHttpsPort, pairing the internal host with 8443 or the
	 * external host with the external port.
	 */
	public static String getHttpsIpPort(Context ctx) {
		String s = null;
		if (PreferencesUtil.isInOffice(ctx)) {
			s = PreferencesUtil.getHost(ctx) + ":8443";
		} else {
			s = PreferencesUtil.getExternalHost(ctx) + ":" + PreferencesUtil.getExternalPort(ctx);
		}

		return s;
	}

	/**
	 * Get https client that used in web service.
	 * @param ctx
	 * @param handleRedirect
	 * @return HttpClient
	 */
	public static HttpClient getHttpsClient(Context ctx, int port, boolean handleRedirect, int conntimeout, int sotimeout) {
		// Without a loaded key store no client is built and null is returned, so every caller must
		// handle a null client.
		KeyStore keyStore = KeyStoreLoader.getInstance(ctx).getKeyStore();
		if (keyStore == null) {
			return null;
		}

		HttpParams httpParameters = new BasicHttpParams();
		// With handleRedirect false, 3xx responses reach the caller, which lets doHttpRequest
		// return the Location header.
		httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, handleRedirect);

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		HttpConnectionParams.setConnectionTimeout(httpParameters, conntimeout);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, sotimeout);

		HttpClient mHttpClient = null;

		try {
			// The socket factory is built from the loaded key store and serves the one https
			// scheme registered below.
			UCSSLSocketFactory sff = new UCSSLSocketFactory(keyStore);
			sff.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();

			// Register https on the given port.
			schemeRegistry.register(new Scheme("https", port, sff));

			// The anonymous manager changes only the connection operator; the rest of the manager
			// behaves as BasicClientConnectionManager.
			mHttpClient = new DefaultHttpClient(new BasicClientConnectionManager(schemeRegistry) {
				@Override
				protected ClientConnectionOperator createConnectionOperator(final SchemeRegistry schreg) {
					return (new DefaultClientConnectionOperator(schreg) {
						// Checks the same arguments as the stock operator, then connects to the
						// resolved addresses one after another.
						@Override
						public void openConnection(OperatedClientConnection conn,
								HttpHost target, InetAddress local, HttpContext context, HttpParams params)
										throws IOException {
							if (conn == null) {
								throw new IllegalArgumentException("Connection may not be null");
							}
							if (target == null) {
								throw new IllegalArgumentException("Target host may not be null");
							}
							if (params == null) {
								throw new IllegalArgumentException("Parameters may not be null");
							}
							if (conn.isOpen()) {
								throw new IllegalStateException("Connection must not be open");
							}

							// The target's scheme must be registered, and only "https" is, so the
							// port comes from that scheme when the URL gives none.
							Scheme schm = schemeRegistry.getScheme(target.getSchemeName());
							SchemeSocketFactory sf = schm.getSchemeSocketFactory();
							InetAddress[] addresses = resolveHostname(target.getHostName());
							int port = schm.resolvePort(target.getPort());
							// For example, with two addresses where the first refuses, the failure
							// is logged and the second is tried. If the second also refuses,
							// HttpHostConnectException is thrown.
							for (int i = 0; i < addresses.length; i++) {
								InetAddress address = addresses[i];
								boolean last = i == addresses.length - 1;

								Socket sock = sff.createSocket();
								conn.opening(sock, target);

								HttpInetSocketAddress address1 = new HttpInetSocketAddress(target, address, port);
								InetSocketAddress localAddress = null;
								if (local != null) {
									localAddress = new InetSocketAddress(local, 0);
								}

								Log.d(CommonUtil.class.getSimpleName(), "Connecting to " + address1);

								try {
									final Socket connsock = sf.connectSocket(
											sock, address1, localAddress, params);
									// connectSocket may hand back a different socket than the one
									// passed in, so the connection is bound again to the socket
									// actually in use.
									if (sock != connsock) {
										sock = connsock;
										conn.opening(sock, target);
									}
									prepareSocket(sock, context, params);
									conn.openCompleted(sf.isSecure(sock), params);
									// The first successful address ends the method, and later
									// addresses are never tried.
									return;
								} catch (ConnectException ex) {
									if (last) {
										throw new HttpHostConnectException(target, ex);
									}
								} catch (ConnectTimeoutException ex) {
									if (last) {
										throw ex;
									}
								}
								Log.d(CommonUtil.class.getSimpleName(), "Connect to " + address1 + " timed out. "
										+ "Connection will be retried using another IP address");
							}
						}

					});
				}
			}, httpParameters);
		} catch (Exception e) {
			// Any error while building the scheme or client is only logged, and null is returned.
			Log.e(CommonUtil.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
		}

		return mHttpClient;
	}

	/**
	 * Sends no extra form parameters; otherwise the same as the fuller overload.
	 */
	public static String doHttpRequest(Context ctx, String no, String url, JSONObject jo, boolean handleRedirect) {
		return doHttpRequest(ctx, no, url, jo, null, handleRedirect);
	}

	/**
	 * Returns the Location value for a 3xx response with that header and the body for a 2xx
	 * response. Any other status returns null. Any thrown error, including one from a null client,
	 * also returns null.
	 */
	public static String doHttpRequest(Context ctx, String no, String url, JSONObject jo, HashMap<String, String> postParams, boolean handleRedirect) {
		String enterpriseNo = no;

		HttpClient httpclient = getHttpsClient(ctx, 8443, handleRedirect, CommonUtil.CONNTIMEOUT, CommonUtil.SOTIMEOUT);
		String result = null;
		boolean fail = true;
		try {
			HttpPost httpPost = new HttpPost(url);

			Locale locale = I18NUtil.getAppLocale();
			// The Accept-Language header follows the app locale: Taiwan, then China or Chinese,
			// else English.
			if (Locale.TAIWAN.equals(locale)) {
				httpPost.addHeader("Accept-Language", "zh-TW");
			} else if (Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale)) {
				httpPost.addHeader("Accept-Language", "zh-CN");
			} else {
				httpPost.addHeader("Accept-Language", "en-US");
			}

			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

			nvps.add(new BasicNameValuePair("username", TenantUtils.USER_NAME));
			nvps.add(new BasicNameValuePair("password", TenantUtils.PASSWORD));

			if (enterpriseNo != null) {
				// Lowercasing with Locale.US gives the same result whatever the device locale. The
				// one encoded value is sent as both tenantNo and enterpriseNo.
				enterpriseNo = enterpriseNo.toLowerCase(Locale.US);
				enterpriseNo = URLEncoder.encode(enterpriseNo, ENCODING_UTF8);
				nvps.add(new BasicNameValuePair("tenantNo", enterpriseNo));
				nvps.add(new BasicNameValuePair("enterpriseNo", enterpriseNo));
			}

			// Caller parameters are appended after the fixed fields. A name that repeats one
			// already present adds a second pair instead of replacing the first.
			if (postParams != null) {
				Set<Map.Entry<String, String>> set = postParams.entrySet();
				for (Iterator<Map.Entry<String, String>> i = set.iterator(); i.hasNext();) {
					Map.Entry<String, String> p = i.next();
					nvps.add(new BasicNameValuePair(p.getKey(), p
							.getValue()));
				}
			}

			if (jo != null) {
				// ts and rnd change on every call, so the encrypted payload differs per request.
				jo.put("ts", String.valueOf(Calendar.getInstance().getTimeInMillis()));
				jo.put("rnd", String.valueOf(Math.random()));

				if (no != null) {
					jo.put("tenantNo", no);
				}

				jo.put("dsusername", TenantUtils.DS_USER_NAME);
				jo.put("dspassword", TenantUtils.DS_PASSWORD);
				// checkSum is derived from the rnd already stored, so rnd must be put first.
				// Encryption comes last so that it covers every field added above.
				jo.put("checkSum", TenantUtils.getChecksum(jo.getString("rnd")));
				String timeStampx = encryptString(jo.toString());
				nvps.add(new BasicNameValuePair("timeStampx", timeStampx));
			}

			if (nvps.size() > 0) {
				httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			}

			HttpResponse response = httpclient.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
			// Dividing by 100 gives the status class: 302 gives 3 and 200 gives 2.
			int code = statusLine.getStatusCode() / 100;
			// A 3xx response without a Location header leaves fail true, so null is returned.
			if (code == 3) {
				Header h = response.getFirstHeader("Location");
				if (h != null) {
					result = h.getValue();
					Log.i(CommonUtil.class.getSimpleName(), "result:" + result);
					fail = false;
				}
			} else if (code == 2) {
				HttpEntity entity2 = response.getEntity();
				result = EntityUtils.toString(entity2);
				Log.i(CommonUtil.class.getSimpleName(), "result:" + result);
				fail = false;
			}
		} catch (Throwable e) {
			Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest error:" + e.getLocalizedMessage());
		}

		if (fail) {
			return null;
		}

		return result;
	}

	/**
	 * Streams the response body of a 2xx reply into uctempvideo.mp4 in the working directory and
	 * reports percent progress to listener. Returns true when the download did not finish and
	 * false once the whole body is written.
	 */
	public static boolean doHttpRequest(Context ctx, String url, IProgressUpdateListener listener, boolean handleRedirect) {
		HttpClient httpclient = getHttpsClient(ctx, 8443, handleRedirect, CommonUtil.CONNTIMEOUT, CommonUtil.SOTIMEOUT);

		InputStream instream = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		FileOutputStream fout = null;

		boolean fail = true;
		HttpPost httpPost = null;
		try {

			httpPost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode() / 100;
			Log.i(CommonUtil.class.getSimpleName(), "StatusLine:" + statusLine);
			if (code == 2) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					instream = entity.getContent();
					long contentLength = response.getEntity().getContentLength();
					long currentLength = 0;

					// Deleting an existing file first lets createNewFile succeed. If creation
					// still fails, fail stays true.
					File f = new File("uctempvideo.mp4");
					if (f.exists()) {
						f.delete();
					}

					boolean created = f.createNewFile();
					if (created) {
						fout = new FileOutputStream(f);
						bis = new BufferedInputStream(instream);
						bos = new BufferedOutputStream(fout);

						byte[] inByte = new byte[1024];
						int length;
						length = bis.read(inByte);

						while (length != -1) {
							bos.write(inByte, 0, length);
							currentLength += length;
							// Progress is currentLength times 100 divided by contentLength; 1024
							// of 4096 bytes reports 25.
							listener.onProgessUpdate((currentLength * 100) / contentLength);
							length = bis.read(inByte);
						}

						fail = false;
					}
				}
			}
		} catch (Throwable e) {
			Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
			// Aborting the request on error releases its connection.
			if (httpPost != null) {
				httpPost.abort();
			}
		} finally {
			// Each stream is closed in the finally block whatever happened. A close error is only
			// logged and does not change the result.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
				} finally {
					bis = null;
				}
			}

			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
				} finally {
					bos = null;
				}
			}

			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
				} finally {
					fout = null;
				}
			}

			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					Log.e(CommonUtil.class.getSimpleName(), "doHttpRequest", e);
				} finally {
					instream = null;
				}
			}
		}

		return fail;
	}

	/**
	 * Encrypts the UTF-8 bytes with WsEncryption, then Base64-encodes them with flags 0. Returns
	 * null if UTF-8 is unsupported.
	 */
	private static String encryptString(String str) {
		try {
			byte[] b = WsEncryption._encryptString(str.getBytes(ENCODING_UTF8));
			return Base64.encodeToString(b, 0);
		} catch (UnsupportedEncodingException e) {
			Log.e(CommonUtil.class.getSimpleName(), "encryptString:[" + e.getLocalizedMessage() + "]", e);
		}

		return null;
	}

	/**
	 * Get numbers which will be displayed to users
	 *
	 * @param teleNumbers
	 * @return
	 */
	public static String getNumberHtmlTable(List<LiteTeleNumber> teleNumbers, boolean hyperlinkNumber) {
		StringBuilder htmlText = new StringBuilder("<html><table cellspacing=\"0\" cellpadding=\"0\">");
		for (LiteTeleNumber teleNumber : teleNumbers) {
			String number = teleNumber.getNumber();
			if (hyperlinkNumber) {
				htmlText.append("<tr><td><font color=\"blue\"><a style=\"text-decoration: none;\" href=\"" + teleNumber.getNumber() + "\">" + teleNumber.getNumber() + "</a></font></td></tr>");
			} else {
				htmlText.append("<tr><td>" + number + "</td></tr>");
			}
		}
		return htmlText.toString();
	}

	/**
	 * Joins the strings with commas in the set's iteration order; an empty set gives "".
	 */
	public static String strSetToString(Set<String> strSet) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		for (String str : strSet) {
			if (i != 0) {
				b.append(",");
			}
			b.append(str);
			i++;
		}

		return b.toString();
	}

	/**
	 * Same joining as strSetToString, writing each id in decimal: {3, 15} gives "3,15" in
	 * iteration order.
	 */
	public static String longSetToString(Set<Long> idSet) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		for (Long id : idSet) {
			if (i != 0) {
				b.append(",");
			}
			b.append(String.valueOf(id));
			i++;
		}

		return b.toString();
	}

	/**
	 * A null collection yields an empty array, not null.
	 */
	public static JSONArray getJSONArrayString(Collection<String> participantJIDs) {
		JSONArray obj = new JSONArray();
		if (participantJIDs != null) {
			for (String i : participantJIDs) {
				obj.put(i);
			}
		}

		return obj;
	}

	/**
	 * Reads only the app locale's country and returns true for CN, HK or MO; ctx is not used.
	 */
	public static boolean isChina(Context ctx) {
		Locale locale = I18NUtil.getAppLocale();
		return "CN".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry());
	}

}
