/*
 * Static helpers for the UI. The regular expressions find links, URLs and emoji in message text.
 * The favorite helpers send requests to WebAgent only when logged in. sendMail opens the desktop
 * mail program, and the room count asks MeetmeManager.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.Desktop;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the UI: message text patterns, favorites, mail and meet-me room counts.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/** {@code <a attrs>text</a>}: group 1 = the attribute part, group 2 = the visible text. */
	public static final Pattern PATTERN_TAG = Pattern.compile("<a\\s+([^>]*)>(.*?)</a\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The href value of an attribute part in group 1 (quotes included, callers strip them). */
	public static final Pattern PATTERN_LINK = Pattern.compile("href\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
			Pattern.CASE_INSENSITIVE);

	private static final String URL_CHARS = "[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]";

	/** A URL does not end in punctuation that usually belongs to the sentence. */
	private static final String URL_TAIL = "(?:" + URL_CHARS + "*[\\w\\-~/#=&%@+$*])?";

	/** URLs written with their scheme, e.g. https://host/path. */
	public static final Pattern HAS_HTTP_PREFIX_URL = Pattern.compile("\\b(?:https?|ftp)://" + URL_CHARS + "*[\\w\\-~/#=&%@+$*]",
			Pattern.CASE_INSENSITIVE);

	/** URLs without scheme that start with "www.". */
	public static final Pattern HAS_WWW_AS_PREFIX_URL = Pattern.compile(
			"(?<![\\w.@])www\\.[a-z0-9\\-]+(?:\\.[a-z0-9\\-]+)+(?:[/?#]" + URL_TAIL + ")?",
			Pattern.CASE_INSENSITIVE);

	/** Bare host names with a well-known top level domain, e.g. example.com/path. */
	public static final Pattern NO_HTTP_PREFIX_URL = Pattern.compile(
			"(?<![\\w.@/])(?:[a-z0-9](?:[a-z0-9\\-]*[a-z0-9])?\\.)+"
					+ "(?:com|net|org|edu|gov|mil|int|info|biz|io|co|me|tv|cc|us|uk|tw|cn|hk|mo|jp|kr|sg|my|de|fr|au|ca)"
					+ "\\b(?![\\-@])(?::\\d+)?(?:[/?#]" + URL_TAIL + ")?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Single code points only. Skin tone modifiers lie inside 1F000-1FAFF, so EMOJI_PATTERN alone
	 * matches an emoji with a tone as two matches. A flag also gives two matches, one per regional
	 * indicator; EMOJI_2WORD_PATTERN treats these pairs as one.
	 */
	private static final String EMOJI_CHAR = "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2300}-\\x{23FF}"
			+ "\\x{2B00}-\\x{2BFF}\\x{2190}-\\x{21FF}\\x{3030}\\x{303D}\\x{3297}\\x{3299}\\x{00A9}\\x{00AE}"
			+ "\\x{203C}\\x{2049}\\x{2122}\\x{2139}\\x{24C2}\\x{25AA}-\\x{25FE}\\x{2934}\\x{2935}]";

	/** One emoji code point, with an optional variation selector. */
	public static final Pattern EMOJI_PATTERN = Pattern.compile(EMOJI_CHAR + "[\\x{FE0E}\\x{FE0F}]?");

	/**
	 * Emoji written with two code points (variation selectors aside): flags (two regional indicators),
	 * keycaps and an emoji followed by a skin tone modifier.
	 */
	public static final Pattern EMOJI_2WORD_PATTERN = Pattern.compile(
			"[\\x{1F1E6}-\\x{1F1FF}]{2}"
					+ "|[#*0-9][\\x{FE0E}\\x{FE0F}]?\\x{20E3}"
					+ "|" + EMOJI_CHAR + "[\\x{FE0E}\\x{FE0F}]?[\\x{1F3FB}-\\x{1F3FF}]");

	private Utils() {
	}

	/** Closes a stream, ignoring null and errors. */
	public static void closeStream(Closeable stream) {
		// Ignoring null lets callers close, in a finally block, a stream that may never have been
		// opened.
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// Only IOException is swallowed; a RuntimeException from close still reaches the
			// caller.
			Log.w(TAG, "closeStream", e);
		}
	}

	/** The part before '@' of a jid (same as JidUtil.convertKey). */
	public static String convertKey(String key) {
		return JidUtil.convertKey(key);
	}

	/** Asks the server to add a favorite; without a login only the "unable to connect" toast shows. */
	public static void doAddMyFavorite(Context context, String id, int kind) {
		// Both favorite helpers share this gate on the static WebAgent.isLogin flag, and pass id
		// and kind on unchanged.
		if (!WebAgent.isLogin) {
			ChatRoomManager.showUnableConnectAlert();
			return;
		}
		WebAgent.getInstance().addFavorite(id, kind);
	}

	public static void doRemoveMyFavorite(Context context, String id, int kind) {
		if (!WebAgent.isLogin) {
			ChatRoomManager.showUnableConnectAlert();
			return;
		}
		WebAgent.getInstance().removeFavorite(id, kind);
	}

	/** Opens the desktop mail program with a new mail to the address. */
	public static void sendMail(String address) {
		try {
			// Both checks are needed: getDesktop throws on a headless runtime, and mail throws
			// when the MAIL action is unsupported.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				// The three-argument URI constructor quotes illegal characters in the address
				// instead of failing. A null address fails at trim and ends in the catch below.
				Desktop.getDesktop().mail(new URI("mailto", address.trim(), null));
			} else {
				Log.w(TAG, "sendMail: mail action not supported");
			}
		} catch (Exception e) {
			// Every failure, such as no registered mail program or a bad URI, is only logged; the
			// caller gets no signal.
			Log.e(TAG, "sendMail " + address, e);
		}
	}

	/** Number of users now in the meet-me room; 0 when the room id is unknown. */
	public static int getConferenceRoomCount(Context context, Long roomId, String roomJid) {
		if (roomId == null) {
			return 0;
		}
		// A null list from MeetmeManager is counted as an empty room.
		List<?> users = MeetmeManager.getMeetmeUserList(context, roomId);
		return users == null ? 0 : users.size();
	}
}
