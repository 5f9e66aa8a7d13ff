/*
 * Describes a source table by name, with its column list, destination name and cause list.
 * getSpeName searches the columns for the first one that plays a requested role.
 */
package com.pelbevia.dip.beans;

import java.util.Iterator;
import java.util.List;

public class TableRelease {

	private String resTname;
	private List<CloumnRelease> cloRes;
	private String destname;
	private List<Cause> cause;

	public String getResTname() {
		return resTname;
	}

	public void setResTname(String resTname) {
		this.resTname = resTname;
	}

	public List<CloumnRelease> getCloRes() {
		return cloRes;
	}

	public void setCloRes(List<CloumnRelease> cloRes) {
		this.cloRes = cloRes;
	}

	public String getDestname() {
		return destname;
	}

	public void setDestname(String destname) {
		this.destname = destname;
	}

	public List<Cause> getCause() {
		return cause;
	}

	public void setCause(List<Cause> cause) {
		this.cause = cause;
	}

	/**
	 * Walks cloRes in order and returns at the first match. "pk", "timestamp", "schunk" and
	 * "fchunk" return that column's rname, while "pktype" returns the rtype of the first key
	 * column. For example, with a key column whose rtype is "NUMBER", getSpeName("pktype") returns
	 * "NUMBER". Any other sign, or no matching column, returns null, and a null cloRes throws
	 * NullPointerException.
	 */
	public String getSpeName(String sign) {
		Iterator<CloumnRelease> it = cloRes.iterator();
		while (it.hasNext()) {
			CloumnRelease cr = it.next();
			if ("pk".equals(sign) && cr.isPkcol()) {
				return cr.getRname();
			} else if ("timestamp".equals(sign) && cr.isTimestamp()) {
				return cr.getRname();
			} else if ("schunk".equals(sign) && cr.isSignChunk()) {
				return cr.getRname();
			} else if ("fchunk".equals(sign) && cr.isFileChunk()) {
				return cr.getRname();
			}
			if ("pktype".equals(sign) && cr.isPkcol()) {
				return cr.getRtype();
			}
		}
		return null;
	}

}
