/*
 * Maps the two file-transfer request kinds to the integer ids 0 and 1 and back; getValue returns
 * null for any other id.
 */
package com.torbeto.mobile.ezuc.bean;

// 檔案傳輸的類型
public enum FileTransferInfoType {
	
	INIT(0), // 第一次建立 request
	FORWARD(1); // 轉送 request

	private final int id;

	private FileTransferInfoType(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static FileTransferInfoType getValue(int id) {
		switch (id) {
		case 0:
			return INIT;
		case 1:
			return FORWARD;
		default:
			break;
		}
		return null;
	}
}
