/*
 * Describes one file-pickup task, with its source and target paths, name filters, backup options
 * and destination nodes, and sends each picked-up file to its destinations. dispatcheFileMsg trims
 * a trailing "~" from the real name and has handleFile back up and copy the source into the temp
 * directory under a random name. It then records that name and, for each destination, fills the
 * same FileMsg with node ids, path, end flag and cascade data before passing it to the
 * "fileprotocol" bean. filterCondit decides which names qualify, using the maps that setSelfType
 * and setDefaultType rebuild.
 */
package com.pelbevia.dip.schedule.busionmodel;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.database.FilePubDBHandle;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTaskInfo {
	private static final Logger logger = LoggerFactory.getLogger(FileTaskInfo.class);
	public FileTaskInfo(){};
	/**
	 * Assigns selfType and defaultType directly rather than through their setters. The filter maps
	 * therefore stay empty, and filterCondit accepts every name, until setSelfType or
	 * setDefaultType is called.
	 */
	public FileTaskInfo(String propId,String taskId,String resPath
			,String destPath,String selfType,String defaultType
			,int fetchOp ,String backPath
			)
	{
		this.propId = propId;
		this.taskId = taskId;
		this.resPath = resPath;
		this.destPath = destPath;
		this.selfType = selfType;
		this.defaultType = defaultType;
		this.fetchOp = fetchOp;
		this.backPath = backPath;
	}
	private String propId;
	private String resPath;
	private String destPath;
	private String selfType;
	private String defaultType;
	
	
	private Map<String,Boolean> selfFilter = new HashMap<String,Boolean>();
	private Map<String,Boolean> defaultFilter = new HashMap<String,Boolean>();
	/**
	 * 提取后操作 0 不操作 1 备份
	 */
	private int fetchOp;
	
	/**备份文件路径***/
	private String backPath;
	
	private String storeOp;
	
	/**
	 * 业务域标识**/
	private String areaId;
	/**
	 * 用户id**/
	private String userId;
	/**
	 * 任务id**/
	private String taskId;
	/**
	 * 任务类型
	 */
	private String taskType;
	/**
	 * 任务执行时 是否为有序
	 */
	private int orderlyFlag;
	
	/**当前执行的batch 时间点*/
	private long queryBatchTime;
	/**
	 * 目标节点**/
	private List<TDipPropDestnode> destNodes = new LinkedList<TDipPropDestnode>();
	
	private String mngNodeId;

	/**
	 * 数据条件过滤 级联关系
	 */
	private String cascadeType;

	public void dispatcheFileMsg(FileMsg fmsg) {
		try {
			// With no destinations, nothing is copied, recorded or sent.
			if(destNodes==null || destNodes.size()==0)
				return ;
		
			Iterator<TDipPropDestnode> it = destNodes.iterator();
			Map<String,String> map = new HashMap<String,String>();
			int num = 0;
			// For data type 1, the message's destination path holds a JSON array, which becomes
			// destination names keyed by node id plus server id. For other types the map stays
			// empty.
			if(fmsg.getDataTyep() == 1)	{
			    map= destMap(fmsg.getDestPath())	;
			} 
			
			String realName = fmsg.getRealName();
			// A trailing "~" marks the kept copy that handleFile makes. Trimming it, for example
			// from "a.txt~" to "a.txt", lets the backup and temp names use the real suffix.
			if(realName.endsWith("~")){
				realName = realName.substring(0, realName.length()-1);
				fmsg.setRealName(realName);
			}
			String fileName = handleFile(fmsg); //文件名

			FilePubDBHandle.getInstance().fileInfoIntoDB(fileName, destNodes.size());
			
			while(it.hasNext()) {
				TDipPropDestnode dest = it.next();
				if ( !"0".equals(dest.getStatus()) && fmsg.getName().endsWith("~")) {  //遇到备份过的文件, 且源文件已改名时跳过
					continue;
				}
				num = num + 1;
				// The same fmsg is reused for each destination, and its fields are overwritten
				// each time. Cascade type and data are reset for each destination.
				fmsg.setDestNodeId(dest.getDestNodeId());
				
				if(fmsg.getDataTyep() == 1) {
					// A destination with no matching JSON entry gets a null destination path.
					fmsg.setDestPath(map.get(generateKey(dest)));					
				}
				fmsg.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
				TongFileProtocolHanlder  tp = (TongFileProtocolHanlder)DxpContext.getBean("fileprotocol");
			
				// With two JSON destinations, the second one sent gets the end flag. For other
				// data types the map is empty and num starts at 1, so the flag is never set here.
				if(num == map.size()){
					fmsg.setEnd(true);
				}
				handleEnd(fmsg,fileName);
				fmsg.setCascadeType(dest.getCascadeType());
				fmsg.getCascadeData().clear();
				if ("cascade".equals(dest.getCascadeType())) {
					fmsg.getCascadeData().putAll(dest.getCasecadeData());
				}
				tp.sendFile(fmsg,dest,fileName);
			}
		} catch (Exception e) {
			// Any failure removes the cache entry keyed by the message's name and is only logged,
			// so destinations later in the list are not sent.
			CacheContext.getInstance().removeElement(fmsg.getName());
			logger.error("error:" , e);
		}
		
	}
	/**
	 * 到了每个接收节点 判定 end 包的时候应该将原生文件的删除从这里删除
	 * @param fm
	 * @param randomFileName
	 */
	public void handleEnd(FileMsg fm, String randomFileName){
		String tempPath = null;
		String resouceFullPath = fm.getName();
		tempPath = resouceFullPath;
		// Acts only on the end message of data type 1 when the rename flag is on. The source file
		// is then deleted, unless its name ends in "~", in which case it is kept.
		if(fm.getDataTyep() == 1 && fm.isEnd()) {
			if(MngAgent.getSysConfiger().getReNameFileFlag()){
				tempPath = FtpFileUtils.TLQTEMPPATH + File.separator + randomFileName;
				//源文件备份开启 备份 然后将源文件删除
				if(resouceFullPath.endsWith("~")) { // 保留源文件 没必要删除
				} else {  // 删除源文件
					new File(resouceFullPath).delete();
				}
			 
			}
		 
		}
	}
	
	/**
	 * 1 对文件进行备份操作
	 * 2 对文件进行改名操作
	 * @throws Exception 
	 */
	public String handleFile(FileMsg fm) throws Exception{
		// The steps run in order. First a .bak copy goes under the back path when isRemove is set.
		// Next a "~" copy goes beside the source when reName is "1" and the name has no "~". Last,
		// a copy goes into the temp directory under a random name ending in the real name's
		// suffix. Failures are rethrown to dispatcheFileMsg.
		String randomFileName = null;
		String tempPath = null;
		String resouceFullPath = fm.getName();
		tempPath = resouceFullPath;
		try{
			//1 先备份文件
			if(fm.isRemove()){ //源文件备份处理
				FtpFileUtils.mkdir(fm.getBackPath());
				FtpFileUtils.copyFile(resouceFullPath, fm.getBackPath() + File.separator + fm.getRealName()+".bak");
			}
			// 2 内存还原文件
			if(null!= fm.getReName() && fm.getReName().equals("1") ) {
				if (!fm.getName().endsWith("~")) {
					FtpFileUtils.copyFile(resouceFullPath, resouceFullPath + "~");
				}
			}
			// 3 内存还缓存临时文件
			// 重新修改文件名称
			randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(fm.getRealName());
			tempPath = FtpFileUtils.TLQTEMPPATH + File.separator + randomFileName;
			FtpFileUtils.copyFile(resouceFullPath, tempPath);
		} catch(Exception e) {
			logger.debug("copy file error:" , e);
			throw e;
		}
		return randomFileName;
	}
	private static Map<String,String> destMap(String destPath)throws Exception {
		// Each JSON entry must have destName. For example,
		// [{"destNodeId":"n1","destServerId":"s1","destName":"/in"}] gives the key "n1s1" mapped
		// to "/in".
		Map<String, String> map = new HashMap<String ,String>();
		
		JSONArray ja = JSONArray.fromObject(destPath);
		for(int i=0;i<ja.size();i++) {
			JSONObject jo = ja.getJSONObject(i);
			map.put(generateKey(jo), jo.get("destName").toString());
		}

		return map;
	}
	
	private static String generateKey(JSONObject jsonObject) {
		StringBuffer sb = new StringBuffer();

		return sb.append(jsonObject.get("destNodeId"))
		.append(jsonObject.get("destServerId"))
		.toString();

	}
	
	
	private static String generateKey(TDipPropDestnode tDipPropDestnode) {
		// Must join the same two ids in the same order as the JSON version, or the lookups in
		// dispatcheFileMsg miss.
		StringBuffer sb = new StringBuffer();

		return sb.append(tDipPropDestnode.getDestNodeId())
		.append(tDipPropDestnode.getDestServerId())
		.toString();

	}
	
	public String getPropId() {
		return propId;
	}
	public void setPropId(String propId) {
		this.propId = propId;
	}
	public String getResPath() {
		return resPath;
	}
	public void setResPath(String resPath) {
		this.resPath = resPath;
	}
	public String getDestPath() {
		return destPath;
	}
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	public String getSelfType() {
		return selfType;
	}
	public void setSelfType(String selfType) {
		this.selfType = selfType;
		// The old entries are cleared first, so each call replaces the whole filter. Entries are
		// split on commas and lower-cased but not trimmed.
		selfFilter.clear();
		if(StringUtils.isNotEmpty(selfType))
		{
			String[] self = selfType.split(",");
			for(String s : self)
				selfFilter.put(s.toLowerCase(), true);
		}else{
			
		}
	}
	
	private String getFileSuffix(String fileName)
	{
		// Returns the part from the last dot on, lower-cased, so "Report.TXT" gives ".txt". A name
		// with no dot comes back whole and unchanged, and an empty name gives an empty string.
		if(StringUtils.isEmpty(fileName))
			return "";
		if(fileName.lastIndexOf(".")==-1)
			return fileName;
		return fileName.substring(fileName.lastIndexOf("."),fileName.length()).toLowerCase();
	}

	public String getDefaultType() {
		return defaultType;
	}
	public void setDefaultType(String defaultType) {
		this.defaultType = defaultType;
		defaultFilter.clear();
		if(StringUtils.isNotEmpty(defaultType))
		{
			String[] def = defaultType.split(",");
			for(String s : def)
				defaultFilter.put(s.toLowerCase(), true);
		}else{
			
		}
	}
	
	public boolean filterCondit(String fileName)
	{
		// The checks run in order: no filters at all, a name ending in "~", or ".*" in the default
		// list each accept at once. Otherwise the suffix must be in the default list or the name
		// must match a self pattern. An empty name has an empty suffix and is rejected.
		if(defaultFilter.size()==0 && selfFilter.size()==0){
			return true;
		}
		if (fileName.endsWith("~")) {
			return true;
		}
		Boolean all = defaultFilter.get(".*");
		if(all!=null && all){
			return true;
		}else{
			
		}
		
		String suff = getFileSuffix(fileName);
		if(StringUtils.isEmpty(suff))
			return false;
		Boolean de = defaultFilter.get(suff);
		if(de == null)
			de = new Boolean(false);
		// With default ".txt,.csv" and no self patterns, "a.CSV" has the suffix ".csv" and passes,
		// while "a.log" does not.
		boolean self = filterSelfType(fileName) || de;
		if(logger.isDebugEnabled())
			logger.debug("get file name : [{}] suff :[{}] filter ret : [{}] defaultfilter size : [{}]",fileName, suff,self,defaultFilter.size());
		return self;
	}
	public boolean filterSelfType(String fileName)
	{
		if(selfFilter==null || selfFilter.size() ==0)
			return false;
		Iterator<Entry<String, Boolean>> it = selfFilter.entrySet().iterator();
		String key = fileName.toLowerCase(),head="";
		Entry<String, Boolean> ent ;
		while(it.hasNext())
		{
			ent = it.next();
			head = ent.getKey();
			String end="";
			// A pattern with "*" is split at its first star into a head and a tail, and it matches
			// names that start with the head and end with the tail. For example, "rep*.log"
			// matches "report_1.log". Any later star stays literal in the tail.
			if(head.indexOf("*")!=-1)
			{
				end = head.substring(head.indexOf("*") + 1);
				head = head.substring(0, head.indexOf("*"));
				boolean b = false;
				if(key.startsWith(head) && key.endsWith(end))
					b=true;
				if(b)
					return true;
			}else{
				if(key.equalsIgnoreCase(head))
					return true;
			}
			
		}
		return false;
	}
	public int getFetchOp() {
		return fetchOp;
	}
	public void setFetchOp(int fetchOp) {
		this.fetchOp = fetchOp;
	}
	public String getBackPath() {
		return backPath;
	}
	public void setBackPath(String backPath) {
		this.backPath = backPath;
	}
	public List<TDipPropDestnode> getDestNodes() {
		return destNodes;
	}
	public void setDestNodes(List<TDipPropDestnode> destNodes) {
		this.destNodes = destNodes;
	}
	public String getStoreOp() {
		return storeOp;
	}
	public void setStoreOp(String storeOp) {
		this.storeOp = storeOp;
	}
	public String getAreaId() {
		return areaId;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public int getOrderlyFlag() {
		return orderlyFlag;
	}
	public void setOrderlyFlag(int orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}
	public long getQueryBatchTime() {
		return queryBatchTime;
	}
	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	
	public String getCascadeType() {
		return cascadeType;
	}
	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
	
	
	
	
	
}
