package com.pelbevia.cdc;

/**
 * CDC settings of a table, read as JSON from the cdcServerParams column of res_prop and
 * pub_db_res_table. cdcPort stays a string, as the CDC client takes it.
 */
public class CDCServerParams {

	private String cdcSubName;
	private String cdcIP;
	private String cdcPort;
	private String cdcUser;
	private String cdcPWD;
	private String cdcExtractName;
	private int cdcBatchNum;

	public String getCdcSubName() {
		return cdcSubName;
	}
	public void setCdcSubName(String cdcSubName) {
		this.cdcSubName = cdcSubName;
	}
	public String getCdcIP() {
		return cdcIP;
	}
	public void setCdcIP(String cdcIP) {
		this.cdcIP = cdcIP;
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
	public String getCdcExtractName() {
		return cdcExtractName;
	}
	public void setCdcExtractName(String cdcExtractName) {
		this.cdcExtractName = cdcExtractName;
	}
	public int getCdcBatchNum() {
		return cdcBatchNum;
	}
	public void setCdcBatchNum(int cdcBatchNum) {
		this.cdcBatchNum = cdcBatchNum;
	}

}
