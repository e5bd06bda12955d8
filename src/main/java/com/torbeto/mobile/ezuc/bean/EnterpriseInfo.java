/*
 * Mutable holder of one enterprise's record. createTime, id, lastUpdate, name and no can be set
 * but have no getters here. Only the server addresses can be read back: serverIp, the UCRM
 * external ip and port, and the UCDS list.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * The company found by its enterprise number. serverIpList is the JSON array text of the UCDS servers.
 */
public class EnterpriseInfo {

	private String createTime;
	private int id;
	private String lastUpdate;
	private String name;
	private String no;
	private String serverIp;
	private String ucrmExternalIp;
	/**
	 * An int that stays 0 when the setter is never called.
	 */
	private int ucrmExternalPort;
	/**
	 * Stored as raw text; any reader must parse the JSON array itself, and nothing here checks
	 * that it is valid JSON.
	 */
	private String serverIpList;

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getUcrmExternalIp() {
		return ucrmExternalIp;
	}

	public void setUcrmExternalIp(String ucrmExternalIp) {
		this.ucrmExternalIp = ucrmExternalIp;
	}

	public int getUcrmExternalPort() {
		return ucrmExternalPort;
	}

	public void setUcrmExternalPort(int ucrmExternalPort) {
		this.ucrmExternalPort = ucrmExternalPort;
	}

	public String getServerIpList() {
		return serverIpList;
	}

	public void setServerIpList(String serverIpList) {
		this.serverIpList = serverIpList;
	}
}
