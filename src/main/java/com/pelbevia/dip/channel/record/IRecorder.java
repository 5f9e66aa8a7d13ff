/*
 * Contract for storing and querying receive records keyed by flowId, an optional subId and msgId,
 * with compensateState marking records that still need compensation. Rows travel as column-name
 * maps. DBRecorder implements it, and RecorderHolder picks the implementation by class name.
 */
package com.pelbevia.dip.channel.record;

import java.util.List;
import java.util.Map;

public interface IRecorder {

	public List<Map<String,Object>> list(String flowId, String subId, String compensateState);
	
	public Map<String,Object> get(String flowId, String subId, String compensateState);
	
	public Map<String,Object> get(long msgId);
	
	public List<Map<String,Object>> list(Map<String,Object> map);
	
	public int insert(Map<String,Object> map);
	
	public int update(Map<String,Object> map);
	
	public int delete(Map<String,Object> map);
	
	public long compensateMsgId(String flowId, String subId);
	
	public Map<String,Object> compensateRecord(String flowId, String subId);
	
	public Map<String,Object> repeatRecord(String flowId, String subId, long msgId);

	public Map<String,Object> compensateRecord0(String flowId, String subId);
	
	public boolean isRepeatRecord(String flowId, String subId, long msgId);
	
	public long recordCount(String flowId, String subId);
	public int delete(String flowId, String subId, long msgId);
	
}
