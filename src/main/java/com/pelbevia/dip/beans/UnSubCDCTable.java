/*
 * Holds the settings for one CDC connection and subscription as plain strings: host, port, user,
 * password, subscription name and extract name. It has no logic beyond field access.
 */
package com.pelbevia.dip.beans;

public class UnSubCDCTable {
	
	private String hostName;
	/**
	 * cdcPort is a String, so this class performs no numeric parsing or range check.
	 */
	private String cdcPort;
	private String cdcUser;
	/**
	 * The password is held and returned as an ordinary String field.
	 */
	private String cdcPWD;
	private String subName;
	private String extractName;
	
	
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getCdcPort() {
		return cdcPort;
	}
	public void setCdcPort(String cdcPort) {
		this.cdcPort = cdcPort;
	}
	public String getCdcUser() {
		return cdcUser;
	}
	public void setCdcUser(String cdcUser) {
		this.cdcUser = cdcUser;
	}
	public String getCdcPWD() {
		return cdcPWD;
	}
	public void setCdcPWD(String cdcPWD) {
		this.cdcPWD = cdcPWD;
	}
	public String getSubName() {
		return subName;
	}
	public void setSubName(String subName) {
		this.subName = subName;
	}
	public String getExtractName() {
		return extractName;
	}
	public void setExtractName(String extractName) {
		this.extractName = extractName;
	}

}
