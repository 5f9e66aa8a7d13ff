/*
 * Carries a version number and the md5 of its package as reported in a heartbeat;
 * Version.inVersions matches both fields against a list of these.
 */
package com.pelbevia.verison;

/**
 * 版本心跳信息：节点上报的版本号及其升级包的MD5
 */
public class VersionHeart {

	private String version;
	private String md5;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
