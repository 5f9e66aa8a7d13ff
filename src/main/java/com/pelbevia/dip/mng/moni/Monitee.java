/*
 * Describes a monitored object through four strings: name, content, state and type.
 */
package com.pelbevia.dip.mng.moni;

public interface Monitee
{
	/**
	 * 监控对象的名称
	 */
	public String getName();
	
	/**
	 * 一些文本信息
	 */
	public String getContent();
	
	/**
	 * 状态
	 */
	public String getState();
	
	/**
	 * 所属的类型
	 */
	public String getType();
}
