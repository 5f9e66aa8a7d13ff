/*
 * Declares the cascade data access for rds_* records: it adds pub scopes, folders, files, tables
 * and columns from parameter maps, reads control data for publications that need to go down, looks
 * up nodes, organisations and data schemas, and adds or updates source publications.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;

import java.util.List;
import java.util.Map;

public interface DxpCascadeDAO {
	
	public void addRdsPubScope(Map<String, Object > params);
	
	public void addRdsFolder(Map<String, Object > params);
	
	public void addRdsFile(Map<String, Object > params);
	
	public void addRdsTableColumn(Map<String, Object > params);
	
	public void addRdsTable(Map<String, Object > params);

	public List<ControlData> getNeedDownPubData();

	public String removeFilePath(String filePath);

	public List<ControlData> getPubControlData(String dxpid);
	
	public void addRdsSourcePub(List<ControlData> rdsSourcePubControlDataList);

	
	public void addRdsSourcePub(Map<String, Object > params);

	public Map<String,String> findOrgByNodeId(String nodeid);

	
	public String getDataSchema(String pubid);

	public Map<String,String> findNodeById(String id);

	public void updateRdsSourcePubById(Map<String, Object > params);

}
