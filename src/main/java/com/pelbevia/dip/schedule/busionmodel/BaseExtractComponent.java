/*
 * Holds the state of one database extraction run, such as the batch start time, the
 * tracking-column window, the zip and order flags and the destination ids. It spreads extracted
 * rows over one DBExtractedDataProcessor per destination-node key. The calls are meant to run in
 * order: initDataProcessors builds the processors, writeRowData passes each row to all of them,
 * and processDataFile closes each one and either caches its data for sending or deletes its file.
 * wrapTableMetaData supplies the metadata every processor is built with, buildZip can compress a
 * finished message file, and dispose drops the processor map.
 */
package com.pelbevia.dip.schedule.busionmodel;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.DipPropInfo;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.exception.DatabaseException;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.handler.SourceHandler;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.schedule.source.message.TableMetaData;
import com.pelbevia.dip.util.ZipUtil;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseExtractComponent extends DataExtractComponent {
	
	private final static Logger logger = LoggerFactory.getLogger(BaseExtractComponent.class);
	
	/**
	 * 当前batch执行的开始时间　
	 */
	private long queryBatchTime;
	/**
	 * 数据组件文件的操作标志 0-不压缩 1- 压缩
	 */
	private String isZip;
	/**是否为最后一批数据，最后一批数据需要在job数据中写上完成标志标志*/
	private boolean isLastBatch;
	
	/**
	 * 数据提取过程中的有序和无序标识 0-无序 1-有序
	 */
	private String orderlyFlag;
	/**
	 * 快速配置的触发标识 0-定时 1 -立即 2 - 检查
	 */
	private int triggerFlag;
	
	private String propId;
	private String propName;
	private int currentDo;
	private long total;
	private long batchTotal;
	private boolean dataFilestate;
	private Throwable error;
	/**
	 * 提取数据量
	 */
	private int fetchSize;
	/**
	 * 当前提取批次的上次跟踪列值，跟踪列类型的第一个值 
	 */
	private Timestamp lastTime;
	
	private String md5MaxTime;
	/**
	 * 当前提取批次跟踪列的最后一个值，作为下次提取的上次跟踪列值
	 */
	private Timestamp nextTime;
	
	private String arearId;

	private DipPropInfo dipInfo;
	
	
	/**数据临时文件存放根路径***/
	private String resPath;
	/**数据文件最终存放根路径**/
	private String destPath;
	
	/**目标节点 id**/
	private String destNodeId;
	
	private String destServerId;
	
	
	private String destDatasourceId;
	private Map<TDipPropDestnode,DBExtractedDataProcessor>  tlqSourceComponentMap;
	/**
	 * 管理节点id
	 */
	private String mngNodeId;

	public int getCurrentDo() {
		return currentDo;
	}

	public void setCurrentDo(int currentDo) {
		this.currentDo = currentDo;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
	
	
	public long getBatchTotal() {
		return batchTotal;
	}

	public void setBatchTotal(long batchTotal) {
		this.batchTotal = batchTotal;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}


	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public Timestamp getLastTime() {
		return lastTime;
	}

	public void setLastTime(Timestamp lastTime) {
		this.lastTime = lastTime;
	}

	public Timestamp getNextTime() {
		return nextTime;
	}

	public void setNextTime(Timestamp nextTime) {
		this.nextTime = nextTime;
	}

	public boolean isDataFilestate() {
		return dataFilestate;
	}

	public void setDataFilestate(boolean dataFilestate) {
		this.dataFilestate = dataFilestate;
	}
	
	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
		// Only a call that finds no batch time yet stamps queryBatchTime with the current millis.
		// Later calls keep that value, so all work under this prop id shares one batch start
		// unless setQueryBatchTime replaces it.
		if(queryBatchTime<=0)
			this.queryBatchTime = Calendar.getInstance().getTimeInMillis() ;
	}
	
	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getArearId() {
		return arearId;
	}

	public void setArearId(String arearId) {
		this.arearId = arearId;
	}

	public DipPropInfo getDipInfo() {
		return dipInfo;
	}

	public void setDipInfo(DipPropInfo dipInfo) {
		this.dipInfo = dipInfo;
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
	
	public long getQueryBatchTime() {
		return queryBatchTime;
	}

	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	
	public String getOrderlyFlag() {
		return orderlyFlag;
	}

	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}

	public String getIsZip() {
		return isZip;
	}

	public void setIsZip(String isZip) {
		this.isZip = isZip;
	}

	public boolean isLastBatch() {
		return isLastBatch;
	}

	public void setLastBatch(boolean isLastBatch) {
		this.isLastBatch = isLastBatch;
	}

	public int getTriggerFlag() {
		return triggerFlag;
	}

	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}

	public String getDestNodeId() {
		return destNodeId;
	}
	
	
	
	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}
	

	public String getDestDatasourceId() {
		return destDatasourceId;
	}

	public void setDestDatasourceId(String destDatasourceId) {
		this.destDatasourceId = destDatasourceId;
	}

	public String getMd5MaxTime() {
		return md5MaxTime;
	}

	public void setMd5MaxTime(String md5MaxTime) {
		this.md5MaxTime = md5MaxTime;
	}
	
	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	
	public String getDestServerId() {
		return destServerId;
	}

	public void setDestServerId(String destServerId) {
		this.destServerId = destServerId;
	}

	/**
	 * Fails when the inherited data source id is null or empty, and names the prop id in the
	 * message.
	 */
	public void validayDataSource() throws Exception{
		if(StringUtils.isEmpty(getDataSourceId()))
			throw new Exception(new StringBuilder().append("this prop :[").append(getPropId()).append("] not found dataSourceId :[").append(getDataSourceId()).append("]").toString());
	}
	/**
	 * 根据数据提取配置信息填充TableMetaData数据
	 * @return
	 */
	public TableMetaData wrapTableMetaData()
	{
		// dipInfo and the package info must be set before this runs. The area id comes from
		// dipInfo's domain id, not from the arearId field, and the package number comes from the
		// package's sequence.
		TableMetaData td = new TableMetaData();
		td.setArearId(getDipInfo().getDomainId());
		td.setPropId(getPropId());
		td.setTableName(this.getTableName());
		td.setUserId(getDipInfo().getUserId());
		td.setPcId(getPackageInfo().getPcId());
		td.setPackageNum(getPackageInfo().getPseq());
		return td;
	}
	public DBExtractedDataProcessor needComponent() throws IOException
	{
		
		// Builds a processor like those in initDataProcessors but does not register it, so
		// writeRowData and processDataFile never see it. Each call gets a fresh UUID-based file
		// name.
		return new DBExtractedDataProcessor(wrapTableMetaData(),FtpStringUtils.getUUIDFileName(),DxpContext.getSystemCodec()) ;
	}
	
	public void initDataProcessors() throws IOException
	{
		// The map is keyed by TDipPropDestnode, so nodes that are equal under its equals/hashCode
		// share one processor. A processor that cannot be built is logged and fails the extraction.
		tlqSourceComponentMap = new HashMap<TDipPropDestnode,DBExtractedDataProcessor>();
		// Every call replaces the map. An empty destination list leaves the map empty, so later
		// rows go nowhere and processDataFile has nothing to do.
		Iterator<TDipPropDestnode> it = getDipInfo().getDipPropDestnodeList().iterator();
		TDipPropDestnode dest ;
		while(it.hasNext())
		{
			dest = it.next();
			try {
				tlqSourceComponentMap.put(dest
						,new DBExtractedDataProcessor(wrapTableMetaData(),FtpStringUtils.getUUIDFileName(),DxpContext.getSystemCodec()) );
			} catch (IOException e) {
				logger.error("Construct DBExtractedDataProcessor error," , e);
				throw e;
			}
		}
	}
	public void writeRowData(RowMetaData row)
	{
		// The outer catch also covers a null map, so calling this before initDataProcessors or
		// after dispose only logs an error and drops the row.
		try
		{
			// Needs initDataProcessors first. Each processor is written on its own, so one failing
			// processor does not stop this row for the others, and the error is only logged.
			Iterator<Entry<TDipPropDestnode, DBExtractedDataProcessor>>  it = tlqSourceComponentMap.entrySet().iterator();
			Entry<TDipPropDestnode, DBExtractedDataProcessor> ent ;
			while (it.hasNext()) 
			{
				ent = it.next();
				DBExtractedDataProcessor componet =  ent.getValue();
				try
				{
					componet.writeMessage(row);
				}catch(Exception e)
				{
					logger.error("writer data file error :", e);
				}
			}
			
		}catch(Exception e)
		{
			logger.error("writer data file error :", e);
		}
	}
	
	public void processDataFile(boolean doNotSend) throws IOException
	{
		// Returns quietly when the processors were never built or dispose has already dropped
		// them.
		if(tlqSourceComponentMap ==null)
			return ;
		Iterator<Entry<TDipPropDestnode, DBExtractedDataProcessor>>  it = tlqSourceComponentMap.entrySet().iterator();
		Entry<TDipPropDestnode, DBExtractedDataProcessor> ent ;
		while (it.hasNext()) 
		{
			ent = it.next();
			
			// Each entry is removed before it is handled, so the map empties as the loop runs and
			// a second call finds nothing. If one processor throws, the ones already handled are
			// gone and the rest stay in the map.
			it.remove();
			TDipPropDestnode dest = ent.getKey();
			DBExtractedDataProcessor component =  ent.getValue();
			// The processor is disposed first in both branches. When doNotSend is false, its data
			// is cached against this component and its destination node and then cleared.
			// Otherwise its data file is deleted and nothing is sent.
			component.dispose();
			if(!doNotSend)
			{
				
				component.cacheData(this, dest);
				component.clear();
			}else{
				component.deleteDataFile();
			}
			
			component = null;
			
		}
	}
	public void doPubSendWork(Map<SubInfo,RowMetaData> rowMap,Map<String, DBExtractedDataProcessor> builderMap,Map<String, Boolean> rowSign)
	{
		// The handler is looked up by the bean name "otherselect" on every call, and it receives
		// this component along with the row, builder and sign maps.
		SourceHandler sHandler = (SourceHandler) DxpContext.getBean("otherselect");
		sHandler.handPubSource(rowMap, builderMap,this,rowSign);

	}
	
	@Override
	public void dispose()throws DatabaseException{
		// The map is dropped after the parent's dispose, so a later processDataFile returns at
		// once and a later writeRowData only logs.
		super.dispose();
		tlqSourceComponentMap = null;
	}
	public File buildZip(File msgFile) throws IOException
	{
		File file = null;
		// Compresses only when isZip is "1" and the file's suffix is not ZIP in any letter case.
		// For example, with isZip "1", "data.txt" is zipped and the zip file is returned.
		// "data.Zip", or any file when isZip is "0" or empty, comes back unchanged.
		String nameEnd = FtpFileUtils.getFileNameSuffix(msgFile.getName());
		if(StringUtils.isNotEmpty(isZip) && isZip.equals("1") && !nameEnd.toUpperCase().equals("ZIP"))
		{
			file = ZipUtil.zipFile(msgFile, true);
		}else{
			file = msgFile;
		}
		return file;
	}
}
