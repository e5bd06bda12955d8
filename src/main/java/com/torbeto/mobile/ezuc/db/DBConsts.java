/*
 * Gathers the constants for the local user-data database: its name and version, the names of its
 * tables, the CREATE and DROP statements for them, and the column names of each table. The Table
 * names feed both the Sql strings and, through the Field_* classes, the columns that queries use,
 * so the three must change together. The file also holds on/off codes and item keys for
 * notification settings.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

@MigratedFromMobileApp
public class DBConsts {

    /**
     * Integer schema version, kept next to the database name it goes with.
     */
    public final static int VERSION = 2;

    public final static String DBNAME = "ucUserData";

    // import SQL files
    public static final String IMPORTSTICKER = "sticker";
    /**
     * Import names, joined to paths with SP as the separator; the misspelling "sentance" is the
     * actual value.
     */
    public static final String IMPORTSENTANCE = "sentance";
    public static final String IMPORTSYMBOL = "symbol";

    public static final String SP = "/";
    public static final String ENCODING = "UTF-8";

    // for open or close notification.
    public static final String SETTINGS_ON = "0";
    public static final String SETTINGS_OFF = "1";
    // time format
    public static final String SETTINGS_TIMEFORMAT = "kk:mm";
    public static final String SETTINGS_SP = "-";

    /**
     * Table names used by the Sql strings below. Renaming one changes both the created table and
     * the table every query targets.
     */
    public class Table {
        public static final String CONFERENCEROOM = "uc_conferenceroom";
        public static final String SENTANCE = "uc_sentance";
        public static final String SYMBOL = "uc_symbol";
        public static final String STICKER = "uc_sticker";
        public static final String NOTIFICATION_SETTINGS = "notifications_settings";
        public static final String NOTIFICATION_DISABLELIST = "notifications_disable_list";
        public static final String PENDING_MESSAGE = "pending_message";
    }

    public class Sql {
        public static final String CREATE_CONFERENCE = "create table " + Table.CONFERENCEROOM + " (id integer primary key IDENTITY, roomid NUMERIC , role LONGVARCHAR not null);";
        public static final String CREATE_SENTANCE = "create table " + Table.SENTANCE + " (id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);";
        /**
         * There is no space between the table name and "(" here, unlike CREATE_CONFERENCE. For
         * example the result is "create table uc_symbol(id ...".
         */
        public static final String CREATE_SYMBOL = "create table " + Table.SYMBOL + "(id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);";
        public static final String CREATE_STICKER = "create table " + Table.STICKER + "(id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);";
        public static final String CREATE_NOTIFICATION_SETTINGS = "create table " + Table.NOTIFICATION_SETTINGS + "(id integer primary key IDENTITY, setting NUMERIC DEFAULT 0, value LONGVARCHAR);";
        public static final String CREATE_NOTIFICATION_DISABLELIST = "create table " + Table.NOTIFICATION_DISABLELIST + "(id integer primary key IDENTITY, chatroomid LONGVARCHAR not null);";
        public static final String CREATE_PENDING_MESSAGE = "create table " + Table.PENDING_MESSAGE + "(id integer primary key IDENTITY, chatroomid LONGVARCHAR not null , message LONGVARCHAR);";

        /**
         * IF EXISTS lets these run before the table has been created without raising an error, so
         * a drop-then-create sequence works on an empty database.
         */
        public static final String DROP_CONFERENCE = "DROP TABLE IF EXISTS " + Table.CONFERENCEROOM;
        public static final String DROP_SENTANCE = "DROP TABLE IF EXISTS " + Table.SENTANCE;
        public static final String DROP_SYMBOL = "DROP TABLE IF EXISTS " + Table.SYMBOL;
        public static final String DROP_STICKER = "DROP TABLE IF EXISTS " + Table.STICKER;
        public static final String DROP_NOTIFICATION_SETTINGS = "DROP TABLE IF EXISTS " + Table.NOTIFICATION_SETTINGS;
        public static final String DROP_NOTIFICATION_DISABLELIST = "DROP TABLE IF EXISTS " + Table.NOTIFICATION_DISABLELIST;
        public static final String DROP_PENDING_MESSAGE = "DROP TABLE IF EXISTS " + Table.PENDING_MESSAGE;

    }

    /**
     * Column names of uc_conferenceroom; they must match CREATE_CONFERENCE.
     */
    public class Field_Conference {

        public static final String ID = "id";
        public static final String ROOMID = "roomid";
        public static final String ROLE = "role";

    }

    /**
     * Shared column set for uc_sentance, uc_symbol and uc_sticker, whose CREATE statements declare
     * the same id, content and hitrate columns.
     */
    public class Field_Emoticon {

        public static final String ID = "id";
        public static final String CONTENT = "content";
        public static final String HITRATE = "hitrate";

    }

    /**
     * Columns of notifications_settings: "setting" is the NUMERIC key, which fits the int codes in
     * Settings_Item, and "value" holds the text.
     */
    public class Field_Notification {

        public static final String ID = "id";
        public static final String SETTING_ITEM = "setting";
        public static final String SETTING_CONTENT = "value";

    }

    /**
     * Single-column list of chat rooms keyed by chatroomid in notifications_disable_list.
     */
    public class Field_DISABLE {

        public static final String ID = "id";
        public static final String CHATROOMID = "chatroomid";

    }

    /**
     * Columns of pending_message: each row pairs a chatroomid with one message text.
     */
    public class Field_PENDING {
        public static final String ID = "id";
        public static final String CHATROOMID = "chatroomid";
        public static final String MESSAGE = "message";
    }

    /**
     * Int keys stored in the setting column. The numbers are not contiguous, so new items must
     * avoid reusing an existing value.
     */
    public class Settings_Item {

        public static final int DISPLAYCONTENT = 3;
        public static final int NOTIFY_MESSAGE = 6;
        public static final int MAP_OPTION = 10;

        public static final int DISPLAY_PHONE_HISTORY_OUTBOUND_ANSWERED = 11;
        public static final int DISPLAY_PHONE_HISTORY_INBOUND_ANSWERED = 12;
        public static final int DISPLAY_PHONE_HISTORY_OUTBOUND_CANCELED = 13;
        public static final int DISPLAY_PHONE_HISTORY_INBOUND_MISSED = 14;
        public static final int DISPLAY_PHONE_HISTORY_RECORDING = 15;
        public static final int DISPLAY_PHONE_HISTORY_VOICEMAIL = 16;
        public static final int DISPLAY_PHONE_HISTORY_TIMETYPE = 17;
        public static final int DISPLAY_PHONE_HISTORY_PAGE_SIZE = 18;

        public static final int DISPLAY_FAX_HISTORY_FAX_OPTION = 23;
        public static final int DISPLAY_FAX_HISTORY_TIMETYPE = 24;
        public static final int DISPLAY_FAX_HISTORY_PAGE_SIZE = 25;
    }

}
