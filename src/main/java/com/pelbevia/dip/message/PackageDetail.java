/*
 * Serializable holder for five package values. The no-argument constructor leaves the strings null
 * and the ints 0.
 */
package com.pelbevia.dip.message;

import java.io.Serializable;

public class PackageDetail implements Serializable {
	private static final long serialVersionUID = 8030433005044514684L;
	private String pcId;
	private int pseq;
	private int tpm;
	private int dnum;
	private String tname;
	
	public PackageDetail() {
		
	}
	
	public PackageDetail(String pcId, int pseq, int tpm, int dnum, String tname) {
		this.pcId = pcId;
		this.pseq = pseq;
		this.tpm = tpm;
		this.dnum = dnum;
		this.tname = tname;
	}

	public String getPcId() {
		return pcId;
	}
	public void setPcId(String pcId) {
		this.pcId = pcId;
	}
	public int getPseq() {
		return pseq;
	}
	public void setPseq(int pseq) {
		this.pseq = pseq;
	}
	public int getTpm() {
		return tpm;
	}
	public void setTpm(int tpm) {
		this.tpm = tpm;
	}
	public int getDnum() {
		return dnum;
	}
	public void setDnum(int dnum) {
		this.dnum = dnum;
	}
	public String getTname() {
		return tname;
	}
	public void setTname(String tname) {
		this.tname = tname;
	}


	
}
