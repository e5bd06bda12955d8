/*
 * Maps bulletin rows from the local store onto bulletin beans. Three column arrays name the
 * projections for header, detail and attachment queries. Three matching methods copy one Cursor
 * row into a bean by column position, so each query must use the array that pairs with the method
 * it feeds. The field constants supply the column names the arrays are built from.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.util.simulate.Cursor;

public class BulletinDBConst {
	/**
	 * The arrays refer to the constants through the class name even though the constants are
	 * declared further down. A qualified forward reference compiles, and because the constants are
	 * compile-time String literals, their values are already set when these arrays are built.
	 */
	public static final String[] bulletinHeaderSelectColumns = {
		BulletinDBConst.FIELD_BULLETIN_ID,
		BulletinDBConst.FIELD_BULLETIN_TYPE_NAME,
		BulletinDBConst.FIELD_BULLETIN_SUBJECT,
	    BulletinDBConst.FIELD_BULLETIN_SUMMARY,
	    BulletinDBConst.FIELD_BULLETIN_START_TIMESTAMP,
		BulletinDBConst.FIELD_BULLETIN_READ_FLAG,
		BulletinDBConst.FIELD_BULLETIN_MARK_FLAG
	};

	public static final String[] bulletinSelectColumns = {
	    BulletinDBConst.FIELD_BULLETIN_ID,
	    BulletinDBConst.FIELD_BULLETIN_CONTENT,
	    BulletinDBConst.FIELD_BULLETIN_READ_COUNT,
        BulletinDBConst.FIELD_BULLETIN_SUBJECT_PHOTO_URL
	};
	public static final String[] bulletinAttachmentSelectColumns = {
		BulletinDBConst.FIELD_BULLETIN_ID,
		BulletinDBConst.FIELD_BULLETIN_ATTACHMENT_INDEX,
		BulletinDBConst.FIELD_BULLETIN_ATTACHMENT_NAME,
		BulletinDBConst.FIELD_BULLETIN_ATTACHMENT_URL,
		BulletinDBConst.FIELD_BULLETIN_ATTACHMENT_SIZE
	};

	public static final String FIELD_BULLETIN_ID = "id";
	public static final String FIELD_BULLETIN_TYPE_NAME ="typeName";
	public static final String FIELD_BULLETIN_SUBJECT = "subject";
	public static final String FIELD_BULLETIN_SUMMARY = "summary";
	public static final String FIELD_BULLETIN_CONTENT = "content";
	public static final String FIELD_BULLETIN_START_TIMESTAMP = "timestamp";
	public static final String FIELD_BULLETIN_READ_FLAG = "read";
	public static final String FIELD_BULLETIN_MARK_FLAG = "mark";

	public static final String FIELD_BULLETIN_DETAIL_LOAD = "detailLoad";
	public static final String FIELD_BULLETIN_READ_COUNT = "readCount";
	public static final String FIELD_BULLETIN_SUBJECT_PHOTO_URL = "subjectPhotoUrl";
	
	public static final String FIELD_BULLETIN_ATTACHMENT_INDEX = "attachmentIndex";
	public static final String FIELD_BULLETIN_ATTACHMENT_NAME = "attachmentName";
	public static final String FIELD_BULLETIN_ATTACHMENT_URL ="attachmentUrl";
	public static final String FIELD_BULLETIN_ATTACHMENT_SIZE = "attachmentSize";

	/**
	 * Reads by position in bulletinSelectColumns order: 0 is the id, 1 the content, 2 the read
	 * count and 3 the subject photo URL. The id is read as text and parsed, so a null or
	 * non-numeric id throws NumberFormatException.
	 */
	public static void setBulletinDetailValue(Cursor cursor, LiteBulletinDetail bulletin) {
		bulletin.setId(Long.parseLong(cursor.getString(0)));
		bulletin.setContent(cursor.getString(1));
		bulletin.setCount(cursor.getInt(2));
        bulletin.setSubjectPhoto(cursor.getString(3));
	}

	public static void setBulletinHeaderValue(
			Cursor cursor,
			LiteBulletinHeader bulletinHeader) {
		// Positions follow bulletinHeaderSelectColumns, so index 4 is the timestamp, read as a
		// long, and indices 5 and 6 are the read and mark flags.
		bulletinHeader.setId(Long.parseLong(cursor.getString(0)));
		bulletinHeader.setTypeName(cursor.getString(1));
		bulletinHeader.setSubject(cursor.getString(2));
		bulletinHeader.setSummary(cursor.getString(3));
		bulletinHeader.setStart(cursor.getLong(4));
		// Only a stored 1 counts as true; 0, 2 or any other value reads as false, and the mark
		// flag below follows the same rule.
		bulletinHeader.setRead(cursor.getInt(5) == 1);
		bulletinHeader.setMark(cursor.getInt(6) == 1);
	}

	
	
	/**
	 * Positions follow bulletinAttachmentSelectColumns: index 0 is the bulletin id column, parsed
	 * from text like the other mappers, and index 1 is the attachment index.
	 */
	public static void setBulletinAttachmentValue(
			Cursor cursor,
			LiteBulletinAttachment bulletinAtth){
		bulletinAtth.setId(Long.parseLong(cursor.getString(0)));
		bulletinAtth.setIndex(cursor.getInt(1));
		bulletinAtth.setFileName(cursor.getString(2));
		bulletinAtth.setUrl(cursor.getString(3));
		bulletinAtth.setSize(cursor.getLong(4));
	}

}
