/*
 * Holds the desktop client's shared look as static fields that other UI classes read directly:
 * colors, size numbers, cursors, borders, fonts and a large set of icons. Everything is built
 * once, when the class is first initialized, in the textual order of the declarations. Icons are
 * read from classpath resources, and many are passed through GraphicUtil.getScaledIcon with a
 * fixed target box. A static block picks one of two font families from the locale that I18NUtil
 * reports. Fields that reuse other fields, such as ICON_LOGO20 and APP_ICONS, sit below what they
 * read, and four helpers build classpath URLs for per-extension document and fax icons and their
 * defaults.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.component.CustomLineBorder;
import com.torbeto.ezuc.client.phone.KeypadPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * All members are static. The first access to any of them runs every initializer in the class, and
 * ImageIcon waits for each image to finish loading, so that first access pays for decoding every
 * image listed here before it returns.
 */
public class UIConstants {

	public static final float ROUND_CORNER_FACTOR = 0.3f;

	/**
	 * Photo edge sizes run from 32 up to 170. The icon fields below that are scaled to 32, 48 or
	 * 64 pass literal numbers rather than these constants, so changing a constant here does not
	 * resize any of them.
	 */
	public static final int SIZE_TINY_PHOTO = 32;
	public static final int SIZE_SMALL_PHOTO = 48;
	public static final int SIZE_BIG_PHOTO = 64;
	public static final int SIZE_XBIG_PHOTO = 100;
	public static final int SIZE_SUPER_BIG_PHOTO = 170;

	/**
	 * Equals the literal 20 passed when each ICON_AGENT_STATE_* icon is scaled. Those calls do not
	 * read this field, so both places must be edited together to keep them in step.
	 */
	public static final int SIZE_AGENT_STATE = 20;

	/*
	 * UI color
	 */

	public static final Color COLOR_ENTERED_ITEM_FROM = new Color(32, 32, 32);

	/**
	 * Same value as COLOR_ENTERED_ITEM_FROM, so any blend between this FROM and TO pair yields the
	 * single color (32, 32, 32) at every point.
	 */
	public static final Color COLOR_ENTERED_ITEM_TO = new Color(32, 32, 32);

	public static final Color COLOR_SELECTED_ITEM_FROM = new Color(159, 210, 251);

	/**
	 * The selected pair runs from (159, 210, 251) down to (10, 126, 217). Every channel falls from
	 * FROM to TO, by 149, 84 and 34, so the TO end is the darker and more saturated blue.
	 */
	public static final Color COLOR_SELECTED_ITEM_TO = new Color(10, 126, 217);

	public static final Color COLOR_ITEM_FOREGROUND = new Color(255, 255, 255);

	public static final Color COLOR_SELECTION = new Color(166, 202, 240);

	/**
	 * Carries the same RGB as COLOR_SELECTION but is a separate object. java.awt.Color is
	 * immutable, so either value can be changed here without affecting the other.
	 */
	public static final Color COLOR_TOOLTIP = new Color(166, 202, 240);

	public static final Color COLOR_DIALOG_TITLE = new Color(64, 64, 64);

	public static final Color COLOR_DIALOG_ITEM_BLUE = new Color(0, 128, 255);

	/**
	 * Hex literals give (236, 236, 236), because each channel is 0xEC.
	 */
	public static final Color COLOR_DIALOG_BACKGROUND = new Color(0xEC, 0xEC, 0xEC);

	/**
	 * Each channel is 128, the middle of the 0 to 255 range.
	 */
	public static final Color COLOR_LIGHT_GRAY = new Color(128, 128, 128);

	public static final Color COLOR_HEADER_BACKGROUND_FROM = new Color(242, 242, 242);

	/**
	 * The header grays step down: 242 for FROM, 229 for TO (13 lower), and 206 for
	 * COLOR_HEADER_SEPARATOR, so the separator is darker than both ends of the background.
	 */
	public static final Color COLOR_HEADER_BACKGROUND_TO = new Color(229, 229, 229);

	public static final Color COLOR_HEADER_SEPARATOR = new Color(206, 206, 206);

	/*
	 * UI backgrounds
	 */
	public static final Color BACKGROUND_UNJOINED_NORMAL = new Color(0x04, 0x86, 0xE4);
	/**
	 * The UNJOINED normal, over and pressed shades form a fixed ramp. Red stays 0x04, while green
	 * and blue each drop by 0x14 (20) per step: green goes 0x86 (134) to 0x72 (114) to 0x5E (94),
	 * and blue goes 228 to 208 to 188.
	 */
	public static final Color BACKGROUND_UNJOINED_OVER = new Color(0x04, 0x72, 0xD0);
	public static final Color BACKGROUND_UNJOINED_PRESSED = new Color(0x04, 0x5E, 0xBC);

	/**
	 * The call green darkens the same way, but on all three channels. Red goes 61, 41, 21, green
	 * goes 197, 177, 157, and blue goes 131, 111, 91, each step 20 lower.
	 */
	public static final Color BACKGROUND_CALL_NORMAL = new Color(0x3D, 0xc5, 0x83);
	public static final Color BACKGROUND_CALL_OVER = new Color(0x29, 0xb1, 0x6f);
	public static final Color BACKGROUND_CALL_PRESSED = new Color(0x15, 0x9d, 0x5b);

	/**
	 * The hang-up ramp moves differently. Red falls by 30 per step (255, 225, 195) while green and
	 * blue rise by 25 (0, 25, 50), so the later shades lose saturation as well as brightness.
	 */
	public static final Color BACKGROUND_HANGUP_NORMAL = new Color(0xFF, 0x00, 0x00);
	public static final Color BACKGROUND_HANGUP_OVER = new Color(0xE1, 0x19, 0x19);
	public static final Color BACKGROUND_HANGUP_PRESSED = new Color(0xC3, 0x32, 0x32);
	
	/**
	 * The single-int Color constructor reads the value as 0xRRGGBB with full opacity, so 0x3F3F3F
	 * is (63, 63, 63).
	 */
	public static final Color BACKGROUND_SELECTED_TAB = new Color(0x3F3F3F);

	/**
	 * Decodes to (238, 249, 245), a near-white with more green and blue than red.
	 */
	public static final Color BACKGROUND_LOGIN = new Color(0xee, 0xf9, 0xf5);


	public static final Color BACKGROUND_CHATROOM = new Color(0xb3, 0xe3, 0xd1);
	/**
	 * Shares one value, (179, 227, 209), with BACKGROUND_CHATROOM, but as a separate immutable
	 * object.
	 */
	public static final Color BACKGROUND_LOADING_PANEL = new Color(0xb3, 0xe3, 0xd1);

	/**
	 * Decodes the same way as BACKGROUND_SELECTED_TAB, giving (51, 51, 51), which is darker than
	 * the selected tab's 63. The separator color is pure black.
	 */
	public static final Color BACKGROUND_TABAREA = new Color(0x333333);
	public static final Color BACKGROUND_TAB_SEPARATOR = new Color(0x000000);

	public static final Color CONTACT_HISTORY_BG = new Color(250, 250, 250);

	/**
	 * Each icon field is built during class initialization by looking its path up through the
	 * class loader. A path missing from the classpath makes getResource return null, and the
	 * ImageIcon constructor then fails, which aborts initialization of UIConstants as a whole;
	 * after that, every later use of the class fails too. The scaled variants decode the file
	 * first and hand the Image, with a target width and height, to GraphicUtil.getScaledIcon.
	 */
	public static final ImageIcon ICON_BULLETIN_MARKED = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_list_marked.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_BULLETIN_READ = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_list_read.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_BULLETIN_UNMARKED = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_list_unmarked.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_BULLETIN_UNREAD = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_list_unread.png")).getImage(), 24, 24);
	/**
	 * Reuses the bulletin unread image rather than a history-specific file. It is scaled to 30 by
	 * 30 instead of the 24 by 24 used for ICON_BULLETIN_UNREAD, and the two fields are independent
	 * icons from separate loads.
	 */
	public static final ImageIcon ICON_HISTORY_LIST_UNREAD = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/bulletin/bulletin_list_unread.png")).getImage(), 30, 30);
	
	/**
	 * The fax inbox and outbox icons use the same 24 by 24 box as the bulletin list icons above.
	 */
	public static final ImageIcon ICON_FAX_IN = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/fax/inbox.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_FAX_OUT = GraphicUtil.getScaledIcon(
			new ImageIcon(UIConstants.class.getClassLoader().getResource("images/fax/outbox.png")).getImage(), 24, 24);
	/**
	 * Unscaled, so the icon takes the pixel size stored in sound.gif.
	 */
	public static final ImageIcon ICON_PLAY = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/sound.gif"));

	public static final ImageIcon ICON_CHAT_NORMAL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/chat.png"));
	/**
	 * Each phone control comes in two forms read from the same file: a *_SMALL icon scaled to 24
	 * by 24 and, further down, an unscaled one at the file's own size. The two are loaded
	 * separately, so each file is read twice and the two icons share no object.
	 */
	public static final ImageIcon ICON_MUTE_ON_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/mute.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_MUTE_OFF_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/mute_off.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_MUTE_ON = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/mute.png"));
	public static final ImageIcon ICON_MUTE_OFF = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/mute_off.png"));
	/**
	 * Recording and hold follow the same ON/OFF pattern, with the OFF image in a file whose name
	 * ends in _off.
	 */
	public static final ImageIcon ICON_RECORDING_ON_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/record.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_RECORDING_OFF_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/record_off.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_RECORDING_ON = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/record.png"));
	public static final ImageIcon ICON_RECORDING_OFF = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/record_off.png"));
	public static final ImageIcon ICON_HOLD_ON_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/hold.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_HOLD_OFF_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/hold_off.png")).getImage(), 24, 24);
	/**
	 * End-call, transfer and meeting each have three states, NORMAL, OVER and CLICK, backed by
	 * three image files per control. This small set and the full-size set starting at
	 * ICON_ENDCALL_NORMAL name the same files, so a renamed file must be changed in both places.
	 */
	public static final ImageIcon ICON_ENDCALL_NORMAL_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcall.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_ENDCALL_OVER_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcallOver.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_ENDCALL_CLICK_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcallClick.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_TRANSFER_NORMAL_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transfer.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_TRANSFER_OVER_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transferOver.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_TRANSFER_CLICK_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transferClick.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_MEETING_NORMAL_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meeting.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_MEETING_OVER_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meetingOver.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_MEETING_CLICK_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meetingClick.png")).getImage(), 24, 24);

	/**
	 * Unscaled counterparts of the 24 by 24 controls above. Keypad has a single image here, with
	 * no small or multi-state variant.
	 */
	public static final ImageIcon ICON_HOLD_ON = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/hold.png"));
	public static final ImageIcon ICON_HOLD_OFF = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/hold_off.png"));
	public static final ImageIcon ICON_KEYPAD = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/keypad.png"));
	public static final ImageIcon ICON_ENDCALL_NORMAL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcall.png"));
	public static final ImageIcon ICON_ENDCALL_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcallOver.png"));
	public static final ImageIcon ICON_ENDCALL_CLICK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/endcallClick.png"));
	public static final ImageIcon ICON_TRANSFER_NORMAL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transfer.png"));
	public static final ImageIcon ICON_TRANSFER_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transferOver.png"));
	public static final ImageIcon ICON_TRANSFER_CLICK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/transferClick.png"));
	public static final ImageIcon ICON_MEETING_NORMAL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meeting.png"));
	public static final ImageIcon ICON_MEETING_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meetingOver.png"));
	public static final ImageIcon ICON_MEETING_CLICK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/meetingClick.png"));

	/**
	 * ICON_LOGIN_LOGO_EZUC and ICON_LOGIN_LOGO_EZPHONE both read login_logo.png, but they target
	 * boxes of different shapes: 160 by 47 (about 3.4 to 1) and 120 by 106 (about 1.1 to 1). At
	 * most one of them can match the file's own aspect ratio.
	 */
	public static final ImageIcon ICON_LOGIN_LOGO_EZUC = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/login_logo.png")).getImage(), 160, 47);
	public static final ImageIcon ICON_LOGIN_LOGO_EZPHONE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/login_logo.png")).getImage(), 120, 106);
	/**
	 * Held as an Image rather than an ImageIcon and not scaled here. getImage returns the picture
	 * the temporary ImageIcon wrapper already loaded, and the wrapper itself is then dropped.
	 */
	public static final Image IMAGE_LOGIN_BACKGROUND = (new ImageIcon(UIConstants.class.getClassLoader().getResource("images/login_background.png"))).getImage();
	
	public static final ImageIcon ICON_LIGHT_RED = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/light_red.png")).getImage(), 16, 16);
	public static final ImageIcon ICON_LIGHT_YELLOW = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/light_yellow.png")).getImage(), 16, 16);

	/**
	 * Each logo size is a file of its own rather than a scaled copy. ICON_LOGO32_BADGE is likewise
	 * a separate file, not something derived from ICON_LOGO32.
	 */
	public static final ImageIcon ICON_LOGO16 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo16.png"));
	public static final ImageIcon ICON_LOGO32 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo32.png"));
	public static final ImageIcon ICON_LOGO32_BADGE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo32_badge.png"));
	public static final ImageIcon ICON_LOGO48 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo48.png"));
	public static final ImageIcon ICON_LOGO64 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo64.png"));
	public static final ImageIcon ICON_LOGO100 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogo100.png"));
	public static final ImageIcon ICON_LOGOLONG = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/EZUCLogoLong.png"));
	
	
	/**
	 * Built from ICON_LOGO32's already loaded image, not from a file, and scaled to 20 by 20. It
	 * must stay below ICON_LOGO32, because the compiler rejects a simple-name read of a static
	 * field before its declaration and static initializers run in textual order.
	 */
	public static final ImageIcon ICON_LOGO20 = GraphicUtil.getScaledIcon(ICON_LOGO32.getImage(), 20, 20);
	/**
	 * The loading indicators are GIFs loaded straight from their URLs, with no scaling.
	 */
	public static final ImageIcon ICON_LOADING16 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/loading16.gif"));
	public static final ImageIcon ICON_LOADING24 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/loading24.gif"));
	public static final ImageIcon ICON_LOADING_CONTACT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/loadingContact.gif"));
	/**
	 * Eight presence icons cover every combination of online or offline, with or without phone,
	 * and with or without DND (2 × 2 × 2 = 8). Each combination has its own file.
	 */
	public static final ImageIcon ICON_PRESENCE_ONLINE_PHONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/online_phone.png"));
	public static final ImageIcon ICON_PRESENCE_ONLINE_PHONE_DND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/online_phone_DND.png"));
	public static final ImageIcon ICON_PRESENCE_ONLINE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/online.png"));
	public static final ImageIcon ICON_PRESENCE_ONLINE_DND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/online_DND.png"));
	public static final ImageIcon ICON_PRESENCE_OFFLINE_PHONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/offline_phone.png"));
	public static final ImageIcon ICON_PRESENCE_OFFLINE_PHONE_DND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/offline_phone_DND.png"));
	public static final ImageIcon ICON_PRESENCE_OFFLINE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/offline.png"));
	public static final ImageIcon ICON_PRESENCE_OFFLINE_DND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/presence/offline_DND.png"));
	
	public static final ImageIcon ICON_RING_ON = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/ringing_on.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_RING_OFF = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/ringing_off.png")).getImage(), 24, 24);

	/**
	 * Icons whose file names end in 16 are used unscaled; nothing here checks their real pixel
	 * size.
	 */
	public static final ImageIcon ICON_LOGOUT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/logout16.png"));
	public static final ImageIcon ICON_EXIT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/exit16.png"));

	public static final ImageIcon ICON_ARROW_BACK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/arrowBack16.png"));
	public static final ImageIcon ICON_ARROW_FORWARD = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/arrowForward16.png"));

	/**
	 * Close, sort and the add, fold and unfold buttons below each pair a normal image with an
	 * _over variant. Search and edit have a single image.
	 */
	public static final ImageIcon ICON_CLOSE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/close.png"));
	public static final ImageIcon ICON_CLOSE_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/close_over.png"));

	public static final ImageIcon ICON_EDIT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/edit16.png"));
	public static final ImageIcon ICON_SAVE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/save16.png"));

	public static final ImageIcon ICON_SEARCH = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/search.png"));
	public static final ImageIcon ICON_SORT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/sort.png"));
	public static final ImageIcon ICON_SORT_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/sort_over.png"));

	/**
	 * Start chat is the only icon in this group that is scaled, to 20 by 20; the others keep their
	 * stored size.
	 */
	public static final ImageIcon ICON_START_CHAT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/start_chat.png")).getImage(), 20, 20);
	public static final ImageIcon ICON_ADD_CHATROOM = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/addchatroom.png"));
	public static final ImageIcon ICON_ADD_CHATROOM_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/addchatroom_over.png"));
	public static final ImageIcon ICON_FOLDALL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/foldAll.png"));
	public static final ImageIcon ICON_FOLDALL_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/foldAll_over.png"));
	public static final ImageIcon ICON_UNFOLDALL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/unfoldAll.png"));
	public static final ImageIcon ICON_UNFOLDALL_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/unfoldAll_over.png"));
	public static final ImageIcon ICON_ADD_CONTACT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/addcontact.png"));
	public static final ImageIcon ICON_ADD_CONTACT_OVER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/addcontact_over.png"));

	public static final ImageIcon ICON_MAIL32 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/mail32.png"));
	public static final ImageIcon ICON_DEFAULT_FILE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/unknownDoc32.png"));
	public static final ImageIcon ICON_WARNING = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/warning24.png"));

	public static final ImageIcon ICON_DIAL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/dial.png"));
	public static final ImageIcon ICON_HANGUP = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/hangup.png"));
	public static final ImageIcon ICON_SETTING = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/setting.png"));
	/**
	 * ICON_MENU is scaled to a 21 by 15 box, wider than tall. The ring-tone test icons next to it
	 * go to 16 by 16.
	 */
	public static final ImageIcon ICON_MENU = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/menu.png")).getImage(), 21, 15);
	public static final ImageIcon ICON_RING_TONE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/ring_tone_test.png")).getImage(), 16, 16);
	public static final ImageIcon ICON_RING_TONE_STOP = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/ring_tone_test_stop.png")).getImage(), 16, 16);

	public static final ImageIcon ICON_FAVORITE_ON = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/favoriteOn.png"));
	public static final ImageIcon ICON_FAVORITE_OFF = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/favoriteOff.png"));

	public static final ImageIcon ICON_OFFICEPHONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/officePhone.png"));
	public static final ImageIcon ICON_MOBILEPHONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/mobilePhone.png"));
	public static final ImageIcon ICON_HOME = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/home.png"));
	public static final ImageIcon ICON_BIRTHDAY = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/birthday.png"));
	public static final ImageIcon ICON_MAIL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/mail.png"));

	public static final ImageIcon ICON_EMPTY = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/empty16.png"));
	public static final ImageIcon ICON_KEY = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/key16.png"));
	public static final ImageIcon ICON_CHECK_MARK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/checkmark16_white.png"));
	public static final ImageIcon ICON_UNREAD = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/unread.png"));
	/**
	 * Both sized unread badges come from yellow_unread.png, scaled to 16 and to 32. ICON_UNREAD
	 * just above reads a different file, unread.png, and leaves it unscaled.
	 */
	public static final ImageIcon ICON_UNREAD16 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/yellow_unread.png")).getImage(), 16, 16);
	public static final ImageIcon ICON_UNREAD32 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/yellow_unread.png")).getImage(), 32, 32);
	public static final ImageIcon ICON_ARROW_DOWN = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/arrowDownGray10.gif"));
	/**
	 * Scaled to 40 by 40 from a file whose name carries 64.
	 */
	public static final ImageIcon ICON_ARROW_DOWN_CIRCLE_BG = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader()
			.getResource("images/arrowDownGreyCircleBG64.png")).getImage(), 40, 40);

	/**
	 * The room management icons are all unscaled. ICON_INVITE and ICON_KICK read files named
	 * addMember and removeMember, and ICON_UNLOCK reads lock_open.png.
	 */
	public static final ImageIcon ICON_INVITE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/addMember.png"));
	public static final ImageIcon ICON_LOCK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/lock.png"));
	public static final ImageIcon ICON_UNLOCK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/lock_open.png"));
	public static final ImageIcon ICON_KICK = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/removeMember.png"));
	public static final ImageIcon ICON_ENDMEET = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/endmeet.png"));
	public static final ImageIcon ICON_DESTROY = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/destroy16.png"));
	public static final ImageIcon ICON_ROOM_MESSAGES = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/log16.png"));

	/**
	 * Paging icons for first, last, previous and next come from the phone image folder, unscaled.
	 */
	public static final ImageIcon ICON_GOTO_FIRST = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/goto_first.png"));
	public static final ImageIcon ICON_GOTO_LAST = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/goto_last.png"));
	public static final ImageIcon ICON_GOTO_PREV = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/goto_prev.png"));
	public static final ImageIcon ICON_GOTO_NEXT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/goto_next.png"));

	public static final ImageIcon ICON_FAX_INIT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/faxInit.png"));
	public static final ImageIcon ICON_FAX_DOC = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/faxList.png"));
	public static final ImageIcon ICON_EXTERNAL_CALL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phoneList.png"));
	public static final ImageIcon ICON_GENERAL_NOTICE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/notification_48_R.png"));

	/**
	 * Placeholder person icons use one file per size named in the field: 32, 48, 64 and 96. The
	 * first three equal SIZE_TINY_PHOTO, SIZE_SMALL_PHOTO and SIZE_BIG_PHOTO by number only, while
	 * 96 matches none of the SIZE_* constants; the nearest is SIZE_XBIG_PHOTO at 100.
	 */
	public static final ImageIcon ICON_PERSON32 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/noname32.png"));
	public static final ImageIcon ICON_PERSON48 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/noname48.png"));
	public static final ImageIcon ICON_PERSON64 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/noname64.png"));
	public static final ImageIcon ICON_PERSON96 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/noname96.png"));


	/**
	 * Thirteen agent-state fields draw on eleven distinct files. LOGIN and AUX both read
	 * agentStateAux.png, and RING and BUSY both read agentStateBusy.png, so each pair looks
	 * identical while staying separate objects. LOGOUT reads agentStateOffline.png, and every one
	 * of the thirteen is scaled to the same 20 by 20.
	 */
	public static final ImageIcon ICON_AGENT_STATE_LOGIN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateAux.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_AUX = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateAux.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_READY = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateReady.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_ACW = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateAcw.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_LOGOUT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateOffline.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_RING = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateBusy.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_BUSY = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/agentStateBusy.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_AWAY = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_away.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_EAT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_eat.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_MEETING = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_meeting.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_REST = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_rest.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_TRAIN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_train.png")).getImage(), 20, 20);// 20
	public static final ImageIcon ICON_AGENT_STATE_WC = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/agent/aux_wc.png")).getImage(), 20, 20);// 20


	public static final ImageIcon ICON_PROFILE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/user_profile16.png"));
	/**
	 * Gender icons are scaled to 24 by 24. The other-gender image is a GIF while male and female
	 * are PNGs, and all three go through the same scaling call.
	 */
	public static final ImageIcon ICON_GENDER_MALE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/user_male.png")).getImage(), 24, 24);//24
	public static final ImageIcon ICON_GENDER_FEMALE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/user_female.png")).getImage(), 24, 24);//24
	public static final ImageIcon ICON_GENDER_OTHER = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/user_others.gif")).getImage(), 24, 24);//24

	/**
	 * Chat room and conference room icons come at 48 and 64, which match SIZE_SMALL_PHOTO and
	 * SIZE_BIG_PHOTO by number only. Conference rooms have an idle image and a using image at each
	 * size.
	 */
	public static final ImageIcon ICON_CHATROOM_48 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chatRoom48.png"));
	public static final ImageIcon ICON_CHATROOM_64 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chatRoom64.png"));
	public static final ImageIcon ICON_CONFERENCEROOM_IDLE_48 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/conferenceRoom48_idle.png"));
	public static final ImageIcon ICON_CONFERENCEROOM_USING_48 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/conferenceRoom48_using.png"));
	public static final ImageIcon ICON_CONFERENCEROOM_IDLE_64 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/conferenceRoom64_idle.png"));
	public static final ImageIcon ICON_CONFERENCEROOM_USING_64 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/conferenceRoom64_using.png"));

	public static final ImageIcon ICON_FILE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/file.png"));
	public static final ImageIcon ICON_SCREEN_CAPTURE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/screen_capture.png"));
	public static final ImageIcon ICON_EMOTICON = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/emoticon.png"));
	public static final ImageIcon ICON_STICKER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/sticker.png"));

	/**
	 * The voice-call and end-call images each appear twice, once scaled to 19 by 19 and once
	 * unscaled. These read images/endcall.png at the top of the images folder, a different path
	 * from the images/phone/endcall.png behind ICON_ENDCALL_NORMAL.
	 */
	public static final ImageIcon ICON_VOICE_CALL_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/voicecall.png")).getImage(), 19, 19);//19
	public static final ImageIcon ICON_VOICE_CHAT = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/voicecall.png"));
	public static final ImageIcon ICON_VOICE_END_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/endcall.png")).getImage(), 19, 19);//19
	public static final ImageIcon ICON_VOICE_END = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/endcall.png"));
	public static final ImageIcon ICON_SHOW_CALL_PAGE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/showCallPage.png"));

	public static final ImageIcon ICON_DND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/dnd.png"));
	public static final ImageIcon ICON_ARROW_DOWN_2 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/arrowDown.png"));
	public static final ImageIcon ICON_ARROW_UP_2 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/arrowUp.png"));
	/**
	 * The small chat mute and mic icons use a 14 by 24 box, narrower than tall, unlike the square
	 * boxes used elsewhere.
	 */
	public static final ImageIcon ICON_CHAT_MUTE_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_mute.png")).getImage(), 14, 24);
	public static final ImageIcon ICON_CHAT_MUTE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_mute.png"));
	public static final ImageIcon ICON_CHAT_MIC_SMALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_mic.png")).getImage(), 14, 24);
	public static final ImageIcon ICON_CHAT_MIC = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_mic.png"));

	public static final ImageIcon ICON_EMOTICON_TAB = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_emoticonTab.png"));
	public static final ImageIcon ICON_IDIOM_TAB = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_idiomTab.png"));
	public static final ImageIcon ICON_TEXT_EMOTICON_TAB = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/chat_textEmoticonTab.png"));

	public static final ImageIcon ICON_USER_NONAME = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/user_noname.png"));
	public static final ImageIcon ICON_PHONE_STATUS = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/phoneStatus.png"));
	public static final ImageIcon ICON_PHONE_INCALL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/chatcall_incall.png"));
	/**
	 * Reads the same file as ICON_USER_NONAME, but as a second, separate icon.
	 */
	public static final ImageIcon ICON_PHONE_NONAME = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/user_noname.png"));
	/**
	 * The public phone image is kept once unscaled, under a field name ending in 200. It is loaded
	 * four more times, each from a fresh read of the same file, and scaled to 32, 48, 64 and 96.
	 */
	public static final ImageIcon ICON_PHONE_PUBLIC_PHONE200 = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/public_phone.png"));
	public static final ImageIcon ICON_PHONE_PUBLIC_PHONE32 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/public_phone.png")).getImage(), 32, 32);
	public static final ImageIcon ICON_PHONE_PUBLIC_PHONE48 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/public_phone.png")).getImage(), 48, 48);
	public static final ImageIcon ICON_PHONE_PUBLIC_PHONE64 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/public_phone.png")).getImage(), 64, 64);
	public static final ImageIcon ICON_PHONE_PUBLIC_PHONE96 = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/public_phone.png")).getImage(), 96, 96);
	public static final ImageIcon ICON_PHONE_CONFERENCE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/conference.png"));

	/**
	 * Built from the ring-group image at 32 by 32, not from a file named for selection.
	 */
	public static final ImageIcon ICON_SELECT_ALL = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/phone/ringgroup.png")).getImage(), 32, 32);// 32

	/**
	 * Six app-type icons, one for each client kind plus a none entry, all unscaled.
	 */
	public static final ImageIcon ICON_APPTYPE_NONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/none.png"));
	public static final ImageIcon ICON_APPTYPE_ANDROID = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/android.png"));
	public static final ImageIcon ICON_APPTYPE_IOS = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/ios.png"));
	public static final ImageIcon ICON_APPTYPE_DESKTOP = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/desktop.png"));
	public static final ImageIcon ICON_APPTYPE_WEB = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/web.png"));
	public static final ImageIcon ICON_APPTYPE_HARDPHONE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/appType/hardphone.png"));

	/**
	 * These icons use non-square boxes: 24 by 20 for ICON_WECHAT_GREEN, and 25 by 24 for
	 * ICON_LINE_GREEN and both web chat images. The level, close and transfer icons below keep
	 * their stored size.
	 */
	public static final ImageIcon ICON_WECHAT_GREEN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/wechat/green.png")).getImage(), 24, 20);
	public static final ImageIcon ICON_LINE_GREEN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/line/line_g.png")).getImage(), 25, 24);
	public static final ImageIcon ICON_WEBCHAT_BLUE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/webchat/webchat_b.png")).getImage(), 25, 24);
	public static final ImageIcon ICON_WEBCHAT_WHITE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/webchat/webchat_w.png")).getImage(), 25, 24);
	public static final ImageIcon ICON_WECHAT_LEVEL = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/wechat/level.png"));
	public static final ImageIcon ICON_WECHAT_CLOSE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/wechat/close.png"));
	public static final ImageIcon ICON_WECHAT_TRANSFER = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/wechat/transfer.png"));
	
	/**
	 * All ten photo viewer controls read files whose names end in _white and are scaled to 24 by
	 * 24.
	 */
	public static final ImageIcon ICON_PHOTO_COPY_2_CLIPBOARD = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/copy_2_clipboard_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_LEFT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/left_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_RIGHT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/right_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_MAX = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/max_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_MIN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/min_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_OTHER = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/other_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_ZOOM_IN = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/zoom_in_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_ZOOM_OUT = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/zoom_out_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_CLOSE = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/close_white.png")).getImage(), 24, 24);
	public static final ImageIcon ICON_PHOTO_DOWNLOAD = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/photo/download_white.png")).getImage(), 24, 24);

	/**
	 * Typed as Icon instead of ImageIcon, so callers see only paintIcon and the width and height
	 * getters unless they cast, even though the objects are ImageIcons.
	 */
	public static final Icon ICON_GROUP = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/group.png"));
	public static final Icon ICON_EXPAND = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/groupExpand.png"));
	public static final Icon ICON_COLLAPSE = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/groupCollapse.png"));

	/*
	 * UI cursors
	 */
	public static final Cursor CURSOR_DEFAULT = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * These cursors wrap three of AWT's predefined cursor types and need no image resource, so
	 * they do not depend on the classpath the way the icons above do.
	 */
	public static final Cursor CURSOR_HAND = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final Cursor CURSOR_TEXT = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	/*
	 * UI Borders
	 */
	public static final Border BORDER_CONFIG_BUTTON = BorderFactory.createEmptyBorder(3, 3, 3, 3);

	/**
	 * createCompoundBorder puts its first argument outside and its second inside. The line border
	 * is therefore drawn at the edge, and the 12-pixel empty border pads the content within it;
	 * the compound insets are the sum of both.
	 */
	public static final Border BORDER_HEADER = BorderFactory.createCompoundBorder(new CustomLineBorder(new Color(198, 198, 198), 0, 0, 1, 0),
			BorderFactory.createEmptyBorder(12, 12, 12, 12));

	/**
	 * Same layering as BORDER_HEADER, but the line border gets arguments 1, 0, 1, 0 instead of 0,
	 * 0, 1, 0, and the padding is 5 pixels instead of 12.
	 */
	public static final Border BORDER_MESSAGE_TOOLBAR = BorderFactory.createCompoundBorder(new CustomLineBorder(new Color(198, 198, 198), 1, 0, 1, 0),
			BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
	/**
	 * Three layers, from outside in: a line in gray 106, a second line in near-black 31 with the
	 * same 0, 1, 1, 1 arguments, then 5 pixels of padding. A compound border holds only two
	 * borders, so a third layer needs one compound border nested inside another.
	 */
	public static final Border BORDER_SEARCH_TOOLBAR = BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(new CustomLineBorder(new Color(106, 106, 106), 0, 1, 1, 1), new CustomLineBorder(new Color(31, 31, 31), 0, 1, 1, 1)),
			BorderFactory.createEmptyBorder(5, 5, 5, 5));

	/*
	 * Keypad Buttons image
	 */
	public static ImageIcon icon_1 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/1.png"));
	/**
	 * Keypad images are resolved through KeypadPanel's class loader rather than UIConstants',
	 * using paths under images/keypad/. Digits, star and pound each have a normal, click and over
	 * image, while clear has only normal and click. Unlike most icons above, these fields are not
	 * final, so assigning one from anywhere changes it for every reader.
	 */
	public static ImageIcon icon_1click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/1click.png"));
	public static ImageIcon icon_1over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/1over.png"));
	public static ImageIcon icon_2 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/2.png"));
	public static ImageIcon icon_2click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/2click.png"));
	public static ImageIcon icon_2over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/2over.png"));
	public static ImageIcon icon_3 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/3.png"));
	public static ImageIcon icon_3click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/3click.png"));
	public static ImageIcon icon_3over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/3over.png"));
	public static ImageIcon icon_4 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/4.png"));
	public static ImageIcon icon_4click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/4click.png"));
	public static ImageIcon icon_4over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/4over.png"));
	public static ImageIcon icon_5 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/5.png"));
	public static ImageIcon icon_5click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/5click.png"));
	public static ImageIcon icon_5over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/5over.png"));
	public static ImageIcon icon_6 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/6.png"));
	public static ImageIcon icon_6click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/6click.png"));
	public static ImageIcon icon_6over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/6over.png"));
	public static ImageIcon icon_7 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/7.png"));
	public static ImageIcon icon_7click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/7click.png"));
	public static ImageIcon icon_7over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/7over.png"));
	public static ImageIcon icon_8 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/8.png"));
	public static ImageIcon icon_8click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/8click.png"));
	public static ImageIcon icon_8over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/8over.png"));
	public static ImageIcon icon_9 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/9.png"));
	public static ImageIcon icon_9click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/9click.png"));
	public static ImageIcon icon_9over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/9over.png"));
	public static ImageIcon icon_0 = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/0.png"));
	public static ImageIcon icon_0click = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/0click.png"));
	public static ImageIcon icon_0over = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/0over.png"));
	public static ImageIcon icon_star = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/star.png"));
	public static ImageIcon icon_starclick = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/starclick.png"));
	public static ImageIcon icon_starover = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/starover.png"));
	public static ImageIcon icon_pound = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/pound.png"));
	public static ImageIcon icon_poundclick = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/poundclick.png"));
	public static ImageIcon icon_poundover = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/poundover.png"));
	public static ImageIcon icon_clear = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/clear.png"));
	public static ImageIcon icon_clearclick = new ImageIcon(KeypadPanel.class.getClassLoader().getResource("images/keypad/clearclick.png"));

	/*
	 * FONT
	 */
	public static Font FONT_8_PLAIN;
	/**
	 * The font fields are left unassigned here and are not final. The static block below assigns
	 * all eighteen (nine sizes, plain and bold), and any static initializer placed above that
	 * block would still see null.
	 */
	public static Font FONT_8_BOLD;
	public static Font FONT_9_PLAIN;
	public static Font FONT_9_BOLD;
	public static Font FONT_10_PLAIN;
	public static Font FONT_10_BOLD;
	public static Font FONT_12_PLAIN;
	public static Font FONT_12_BOLD;
	public static Font FONT_14_PLAIN;
	public static Font FONT_14_BOLD;
	public static Font FONT_16_PLAIN;
	public static Font FONT_16_BOLD;
	public static Font FONT_18_PLAIN;
	public static Font FONT_18_BOLD;
	public static Font FONT_20_PLAIN;
	public static Font FONT_20_BOLD;
	public static Font FONT_24_PLAIN;
	public static Font FONT_24_BOLD;

	static {
		// The returned environment is discarded. The call only makes sure the local graphics
		// environment exists before any Font below is created.
		GraphicsEnvironment.getLocalGraphicsEnvironment();

		// The locale is read once, during class initialization, so a later change of the app
		// locale does not rebuild these fonts.
		java.util.Locale locale = I18NUtil.getAppLocale();
		// Compares references with ==, not equals. The YaHei branch runs only when the returned
		// object is one of these two constants, and any other locale, zh_TW for example, falls
		// through to the JhengHei branch.
		if (locale == Locale.CHINA || locale == Locale.SIMPLIFIED_CHINESE) {
			// Sizes run 8, 9, 10, 12, 14, 16, 18, 20 and 24 points. In this branch the bold fonts
			// at 8 and 9 use family Microsoft YaHei with Font.BOLD, while from 10 up they name the
			// separate face Microsoft YaHei Bold. Font does not throw when a face is not
			// installed, so each field is still non-null and AWT draws with a substitute face.
			FONT_8_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 8);
			FONT_8_BOLD = new Font("Microsoft YaHei", Font.BOLD, 8);
			FONT_9_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 9);
			FONT_9_BOLD = new Font("Microsoft YaHei", Font.BOLD, 9);
			FONT_10_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 10);
			FONT_10_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 10);
			FONT_12_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 12);
			FONT_12_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 12);
			FONT_14_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 14);
			FONT_14_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 14);
			FONT_16_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 16);
			FONT_16_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 16);
			FONT_18_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 18);
			FONT_18_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 18);
			FONT_20_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 20);
			FONT_20_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 20);
			FONT_24_PLAIN = new Font("Microsoft YaHei", Font.PLAIN, 24);
			FONT_24_BOLD = new Font("Microsoft YaHei Bold", Font.BOLD, 24);
		} else {
			// Every other locale uses Microsoft JhengHei. In this branch every bold size, 8
			// included, names the Microsoft JhengHei Bold face together with Font.BOLD.
			FONT_8_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 8);
			FONT_8_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 8);
			FONT_9_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 9);
			FONT_9_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 9);
			FONT_10_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 10);
			FONT_10_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 10);
			FONT_12_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 12);
			FONT_12_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 12);
			FONT_14_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 14);
			FONT_14_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 14);
			FONT_16_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 16);
			FONT_16_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 16);
			FONT_18_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 18);
			FONT_18_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 18);
			FONT_20_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 20);
			FONT_20_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 20);
			FONT_24_PLAIN = new Font("Microsoft JhengHei", Font.PLAIN, 24);
			FONT_24_BOLD = new Font("Microsoft JhengHei Bold", Font.BOLD, 24);
		}
	}

	/**
	 * Declared after the static block, so it is initialized after the fonts. It reads the same
	 * file that getFaxIconURI resolves when the extension comes back as tiff.
	 */
	public static final ImageIcon ICON_TIFF = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/fax/file_format_tiff.png"));
	/**
	 * Scaled to 14 by 14 from the menu image folder.
	 */
	public static final ImageIcon ICON_REPLY = GraphicUtil.getScaledIcon(new ImageIcon(UIConstants.class.getClassLoader().getResource("images/menu/reply.png")).getImage(), 14, 14);
	
	/**
	 * Builds images/documentType/<ext>.png from whatever FileUtil.getFileExtension returns and
	 * asks MessageArea's class loader for it. For report.pdf, if the extension comes back as pdf,
	 * the lookup is images/documentType/pdf.png. getResource returns null when no such image
	 * exists, so callers need a fallback such as getDefaultDocURI. A null extension is
	 * concatenated as the text null.
	 */
	public static URL getDocumentIconURI(String fileName) {
		String ext = FileUtil.getFileExtension(fileName);
		// The extension goes into the path unchanged, with no case folding here, so PDF and pdf
		// look up different resource names.
		return MessageArea.class.getClassLoader().getResource("images/documentType/" + ext + ".png");
	}

	/**
	 * The path is fixed and is resolved again on each call rather than cached; the result is null
	 * only if that image is absent.
	 */
	public static URL getDefaultDocURI() {
		return MessageArea.class.getClassLoader().getResource("images/documentType/default.png");
	}
	
	/**
	 * Same scheme as getDocumentIconURI, but under images/fax/ with a file_format_ prefix. For
	 * scan.tiff with extension tiff, the lookup is images/fax/file_format_tiff.png, the file
	 * behind ICON_TIFF. An extension with no matching image gives null.
	 */
	public static URL getFaxIconURI(String fileName) {
		String ext = FileUtil.getFileExtension(fileName);
		return MessageArea.class.getClassLoader().getResource("images/fax/file_format_" + ext + ".png");
	}

	/**
	 * Fallback for getFaxIconURI. Like the other helpers it returns a URL, not a loaded icon, so
	 * the caller decides when the image is read.
	 */
	public static URL getDefaultFaxIconURI() {
		return MessageArea.class.getClassLoader().getResource("images/fax/file_format_unknown.png");
	}
	
	/**
	 * Placed after ICON_LOGO16, ICON_LOGO32 and ICON_LOGO64, which must already be set when this
	 * runs. Arrays.asList gives a fixed-size list backed by an array, so set works but add and
	 * remove throw UnsupportedOperationException. ICON_LOGO48 and ICON_LOGO100 are not included.
	 */
	public static final List<Image> APP_ICONS = Arrays.asList(ICON_LOGO16.getImage(), ICON_LOGO32.getImage(), ICON_LOGO64.getImage());
}
