/*
 * Holds four separate SysObjectInfo slots, for CPU, memory, network and disk, each filled through
 * its own setter. The constructor leaves every slot null, so a getter returns null until the
 * matching setter has run.
 */
package com.pelbevia.dip.mng.manager.node;

public class SysInfo {

	private SysObjectInfo cpuInfo;
	private SysObjectInfo memInfo;
	private SysObjectInfo netInfo;
	private SysObjectInfo diskInfo;
	
	public SysInfo(){
		this.cpuInfo = null;
		this.memInfo = null;
		this.netInfo = null;
		this.diskInfo = null;
	}
	

	public SysObjectInfo getCpuInfo() {
		return this.cpuInfo;
	}

	public void setCpuInfo(SysObjectInfo cpu) {
		this.cpuInfo = cpu;
	}

	public SysObjectInfo getMemInfo() {
		return this.memInfo;
	}

	public void setMemInfo(SysObjectInfo mem) {
		this.memInfo = mem;
	}

	public SysObjectInfo getNetInfo() {
		return this.netInfo;
	}

	public void setNetInfo(SysObjectInfo net) {
		this.netInfo = net;
	}

	public SysObjectInfo getDiskInfo() {
		return this.diskInfo;
	}

	public void setDiskInfo(SysObjectInfo disk) {
		this.diskInfo = disk;
	}
	
	
	
	
	
}
