/*
 * Holds the shared settings and working state for pulling rows from one source table: conditions,
 * column mappings, primary keys, file-sign columns and destination nodes; subclasses supply
 * doExtract and doAfter. getFeilds must run before fieldsMap, colType, colMap and clist are read,
 * because it is the only method here that fills them. buildTableCause produces a SQL condition
 * fragment and refills causeValues in the same order as the fragment's placeholders, so both must
 * be used together. sendFiles passes a produced file to the file protocol handler once per
 * destination node. dispose clears and nulls most collections, so the instance cannot be used
 * afterwards.
 */
package com.pelbevia.dip.component.database;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.Cause;
import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.exception.DatabaseException;
import com.pelbevia.dip.message.PackageDetail;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.ftp.FileMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提取元数据的基类，真对不同的数据源提供不同的抽象代理
 */
public abstract class DataExtractComponent {
	
	private static final Logger logger = LoggerFactory.getLogger(DataExtractComponent.class);
	
	private String dataSourceId; // 数据源 id 
	private List<Cause> tcause; // 条件组件列表 
	private List<CloumnRelease> cols; // 字段列表 
	private List<TDipPropDestnode> dests; // 数据目的地 
	/**
	 * Source column name to destination column name, filled by getFeilds for every pushed column.
	 */
	private Map<String,String> fieldsMap = new HashMap<String,String>(); // 映射字段 
	private String tableName; // 主表名称 
	private String fileSignName;
	private String signName; // 数据换新标识的标签 
	private String timestampName; // 时间戳字段名称 
	private String pkcolName; // 主键列 
	private String destTableName;
	private String signKeyValue; // 标志符 
	/**
	 * Bind values for the "?" placeholders made by buildTableCause, in condition order; "in"
	 * conditions add no entry here.
	 */
	private LinkedList<Object> causeValues = new LinkedList<Object>(); // 条件值表
	private PackageDetail packageInfo = new PackageDetail();
	/**
	 * Filled by setPkcolName, which appends, so calling it twice keeps the earlier names as well.
	 */
	private List<String> pkNameList = new LinkedList<String>(); // 主键名称列表 
	/**
	 * Pushed columns marked as new fields; they get a mapping but are left out of the array
	 * getFeilds returns.
	 */
	private List<CloumnRelease> clist = new ArrayList<CloumnRelease>(); 
	
	private Map<String,String> colType = new HashMap<String,String>();  // 字段类型 
	/**
	 * Pushed, non-new columns keyed by source name.
	 */
	private Map<String,CloumnRelease> colMap = new HashMap<String,CloumnRelease>();
	
	public List<Cause> getTcause() {
		return tcause;
	}
	
	public void setTcause(List<Cause> tcause) {
		this.tcause = tcause;
	}
	
	public List<CloumnRelease> getCols() {
		return cols;
	}
	
	public void setCols(List<CloumnRelease> cols) {
		this.cols = cols;
	}
	
	public Map<String, String> getFeildsMap() {
		return fieldsMap;
	}
	public String getDestFieldName(String resname){
		return fieldsMap.get(resname);
	}
	
	
   

	public void setDests(List<TDipPropDestnode> dests) {
		this.dests = dests;
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}	

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public String getTimestampName() {
		return timestampName;
	}

	public void setTimestampName(String timestampName) {
		this.timestampName = timestampName;
	}	
	
	public String getPkcolName() {
		return pkcolName;
	}
	
	
	
	/**
	 * @return the colType
	 */
	public Map<String, String> getColType() {
		return colType;
	}

	/**
	 * @param colType the colType to set
	 */
	public void setColType(Map<String, String> colType) {
		this.colType = colType;
	}

	/**
	 *  @param name:check column have or not
	 *  @return true ---have, false ---doesn't have 
	 */
	public boolean checkedMultiplePk(String name){
		// Case-insensitive linear scan over the split key names.
		Iterator<String> iterator = pkNameList.iterator();
		while(iterator.hasNext()){
			String colname = iterator.next();
			if(colname.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	public void setPkcolName(String pkcolName) {
		this.pkcolName = pkcolName;
		// Splits on commas without trimming, so "id,code" gives id and code, "id, code" keeps "
		// code" with its space, and a blank value adds nothing.
		if(StringUtils.isNotBlank(pkcolName)){
			String[] names = pkcolName.split(",");
			for(String n : names){
				pkNameList.add(n);
			}
		}		
	}
	
	/**
	 * Appends " and key=?" per key and records each key's bind index in keyIndex, lower-cased,
	 * starting at 2; keys id,code give " and id=? and code=?" with id mapped to 2 and code to 3,
	 * leaving index 1 to the caller.
	 */
	public String offerPkstr(Map<String,Integer> keyIndex){
		Iterator<String> iterator = pkNameList.iterator();
		String temp = "";
		int i=2;
		while(iterator.hasNext()){
			String key = iterator.next().toString();
			temp +=" and "+key+"=?";
			keyIndex.put(key.toLowerCase(), i++);
		}
		return temp;
	}

	public List<String> getPkNameList() {
		return pkNameList;
	}
	public String getFileSignName() {
		return fileSignName;
	}
	public void setFileSignName(String fileSignName) {
		this.fileSignName = fileSignName;
	}

	
	
	public String getDestTableName() {
		return destTableName;
	}
	public void setDestTableName(String destTableName) {
		this.destTableName = destTableName;
	}
	

	
	public String getSignKeyValue() {
		return signKeyValue;
	}
	public void setSignKeyValue(String signKeyValue) {
		this.signKeyValue = signKeyValue;
	}
	/**
	 * 向各目的节点传输文件
	 */
	public void sendFiles(String filePath, String destpath, String propId, String oldSubPath)	{		
		// With no destinations nothing is sent and nothing is logged.
		if(dests == null || dests.size() == 0)
			return;		
		for(TDipPropDestnode dest : dests){	
			FileMsg fm =new FileMsg();
			File res = new File(filePath);
			// The file is checked again for each destination; a missing file is logged and only
			// that destination is skipped.
			if(!res.exists()){
				logger.error("file :[{}] not exist ............",filePath);
				continue;
			}
			fm.setPropId(propId);
			// The real name carries the old sub-path, e.g. sub-path "a" and file x.dat give "a" +
			// separator + "x.dat".
			if(StringUtils.isNotBlank(oldSubPath))
			    fm.setRealName(oldSubPath + File.separator  + res.getName());
			else
				fm.setRealName(res.getName());			
            fm.setName(res.getPath());
		    fm.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		    fm.setDestNodeId(dest.getDestNodeId());  
		    fm.setResPath(filePath);
		    fm.setSize(res.length() + "");
		    // The literal string "null" is treated like an empty path, so the file goes to the
		    // same parent directory as the source.
		    if("null".equals(destpath) || StringUtils.isEmpty(destpath))
		        fm.setDestPath(res.getParent()); /* 指定由源文件的父目录结构*/
		    else
		    	fm.setDestPath(destpath); 
		    fm.setEvent("bfmsg");	
            fm.setAsync("false");
            fm.setDataTyep(0);
		    // The handler is fetched from the context by bean name on every destination.
		    TongFileProtocolHanlder handler = (TongFileProtocolHanlder)DxpContext.getBean("fileprotocol");
		    handler.sendFile(fm, dest, null);     
		}
	}
	
	/**
	 * 由操作类型组装条件组件
	 * @param talais
	 */
	public String buildTableCause(String talais) {
			
		StringBuilder sb  = new StringBuilder();
        // Returns before clearing causeValues, so with no conditions the values from an earlier
        // call remain.
        if(tcause == null || tcause.size() == 0)
        	return "";
        // Cleared before rebuilding so values line up with the new fragment only.
        causeValues.clear();
        Iterator<Cause> it = tcause.iterator();
        while(it.hasNext()){
               Cause c = it.next();
               if("in".equals(c.getSamble()))
            	  sb.append(c.buildInCause(talais));
               else{
                  sb.append(c.buildCause(talais));
                  causeValues.add(c.warpTypeValue());
            }          
        c = null;          
        }
        return sb.toString();
	}
	
	public String[] getFeilds(){
		// Returns null, not an empty array, when there are no columns.
		if(cols == null || cols.size() == 0)
			return null;
		Iterator<CloumnRelease> it = cols.iterator();
		List<String> tranNames = new LinkedList<String>();
		while(it.hasNext()){
			CloumnRelease cr = it.next();
			// Columns not marked for push are skipped and stay in cols.
			if(!cr.isPush())
				continue;
			// Type is recorded for every pushed column, new or not.
			colType.put(cr.getRname(), cr.getRtype());
			if(cr.isNewField()){
				clist.add(cr);
				fieldsMap.put(cr.getRname(), cr.getDname());
			}else{
				tranNames.add(cr.getRname());
				fieldsMap.put(cr.getRname(), cr.getDname());
				colMap.put(cr.getRname(), cr);
			}
			// Pushed columns are removed from cols through the iterator, so a second call returns
			// an empty array while the maps keep the first call's entries.
			it.remove();
		}		
		return tranNames.toArray(new String[tranNames.size()]);
	}
	
	public void dispose() throws DatabaseException 
	{		
		// Collections are cleared before the references are dropped, which also empties any list a
		// caller passed in through a setter.
		if(cols != null)			
			cols.clear();
		if(tcause != null)		
			tcause.clear();
		if(fieldsMap != null)
			fieldsMap.clear();
		if(clist != null)
			clist.clear();
		if(colType != null)
			colType.clear();
		if(colMap != null)
		    colMap.clear();
		
		causeValues = null;
		cols = null;
		tcause = null;
		fieldsMap = null;
		packageInfo = null;
	    pkNameList = null;
		colType = null;
		colMap = null;

	}
	
	
	public abstract void doExtract() throws Exception; 

	public abstract void doAfter() throws Exception;

	public LinkedList<Object> getCauseValue() {
		return causeValues;
	}

	
	public List<CloumnRelease> getNewFeilds(){
		return clist;
	}
	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public PackageDetail getPackageInfo() {
		return packageInfo;
	}

	public Map<String, CloumnRelease> getColMap() {
		return colMap;
	}

	public void setColMap(Map<String, CloumnRelease> colMap) {
		this.colMap = colMap;
	}

	
	/**
	 * Exact, case-sensitive match against the comma-split list; no file-sign setting means false
	 * for every column.
	 */
	public boolean checkFileSign(String cloumnName){
		if(StringUtils.isEmpty(fileSignName))
			return false;
		String[] fileArray = fileSignName.split(",");
		List<String> fileList = Arrays.asList(fileArray);
		return fileList.contains(cloumnName);
	}
}
