package com.pelbevia.verison;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 版本信息：version目录下一个子目录中的升级包(zip)
 */
public class Version {

	/**
	 * The version this node runs (also reported as versionSelf in the heartbeats).
	 */
	private static final String NODE_VERSION = "3.1.2.0";

	private String version;
	private String md5;
	/**
	 * transient: the list is returned to the UI as JSON, which needs no file handle.
	 */
	private transient File file;
	private String errorMsg;
	// 是否就绪(文件名以_ready.zip结尾)
	private boolean ready;
	// 是否当前版本，供页面显示
	private String nowVersion;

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

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setNowVersion(String nowVersion) {
		this.nowVersion = nowVersion;
	}

	/**
	 * Whether this version is newer than the one the node runs, comparing the dot-separated
	 * parts as numbers (as text where a part is not a number).
	 */
	public boolean isNewVersion() {
		String[] mine = version.split("\\.");
		String[] now = NODE_VERSION.split("\\.");
		for (int i = 0; i < Math.max(mine.length, now.length); i++) {
			String a = i < mine.length ? mine[i] : "0";
			String b = i < now.length ? now[i] : "0";
			int c;
			if (StringUtils.isNumeric(a) && StringUtils.isNumeric(b) && a.length() > 0 && b.length() > 0) {
				c = Long.valueOf(a).compareTo(Long.valueOf(b));
			} else {
				c = a.compareTo(b);
			}
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}

	/**
	 * Whether the list holds a version with the same number and md5.
	 */
	public boolean exists(List<Version> list) {
		for (Version v : list) {
			if (StringUtils.equals(version, v.getVersion()) && StringUtils.equals(md5, v.getMd5())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the heartbeat versions hold this version with the same md5.
	 */
	public boolean inVersions(List<VersionHeart> hearts) {
		for (VersionHeart h : hearts) {
			if (StringUtils.equals(version, h.getVersion()) && StringUtils.equals(md5, h.getMd5())) {
				return true;
			}
		}
		return false;
	}
}
