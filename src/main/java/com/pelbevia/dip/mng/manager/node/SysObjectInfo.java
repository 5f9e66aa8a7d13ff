package com.pelbevia.dip.mng.manager.node;

/**
 * One system reading: the capacity (max), the amount in use (current) and, when the reading
 * failed, the reason (remark).
 */
public class SysObjectInfo {

	private int max;
	private int current;
	private String remark;

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
