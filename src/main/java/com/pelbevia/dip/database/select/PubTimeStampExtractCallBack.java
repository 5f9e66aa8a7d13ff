/*
 * Streams the rows of a timestamp-driven query and hands each row to the publishing model, which
 * splits its columns per subscriber and sends them in packages of fetchSize rows. doExtract drives
 * the row loop, the package boundaries and flow control. getResultSetMetaData builds the column
 * metadata and fingerprints each row with an MD5 of its key values and timestamp, tracking the
 * newest timestamp in the shared TimeStampCond. After each dispatched package the max time and its
 * fingerprints are persisted. A later run can then skip rows already sent at that same timestamp;
 * such rows are read but neither counted nor sent.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.busionmodel.ModelUtils;
import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.dip.util.Md5Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubTimeStampExtractCallBack extends TimeStampExtractCallBack{

	private static final Logger logger=LoggerFactory.getLogger(PubTimeStampExtractCallBack.class);
	/**
	 * Side channel from getResultSetMetaData, which returns nothing: it is set when the current
	 * row's fingerprint is already stored, and doExtract reads and resets it right after each
	 * call.
	 */
	private boolean rowRepeated=false;
	public PubTimeStampExtractCallBack(DataExtractComponent dataComponent){
		super(dataComponent);
	}

	@SuppressWarnings("resource")
	@Override
	public void doExtract(String sql, Object[] parmas,Connection conn)throws Exception {
		AbstractPubDataSourceComponent model=(AbstractPubDataSourceComponent)this.dataExtractComponent;
		TimeStampCond ts = ModelUtils.getTimestampCondMap(model);
		Map<String, DBExtractedDataProcessor> dataProcessors=model.getDataProcessors();
		Map<SubInfo, RowMetaData> rowMap=model.getDestRowMetaData();
		PreparedStatement pst=null;
		ResultSet rs=null;
		int seq=1;
		int r=0;
		int noSendr=0;
		int fetchSize=model.getFetchSize();
		Map<String,FieldChunk> fieldChunkMap=model.getFieldChunkMap();
		try{
			pst=conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			String driverName=conn.getMetaData().getDriverName();
			if(driverName.toLowerCase().indexOf("mysql") != -1){
				// With the MySQL driver, a fetch size of Integer.MIN_VALUE makes it stream rows
				// one at a time instead of loading the whole result into memory.
				pst.setFetchSize(Integer.MIN_VALUE);
				pst.setFetchDirection(ResultSet.FETCH_REVERSE);  
			}
			if(parmas!=null&&parmas.length!=0){
				for(int i=0;i<parmas.length;i++){
					pst.setObject(i+1, parmas[i]);
				}
			}
			rs=pst.executeQuery();
			Map<String, Boolean> rowInfo = new HashMap<String, Boolean>();
			boolean isRepeat=false;
			while(rs.next()){
				r++;
				// The buffered package is sent when the first row of the next package arrives,
				// before that row is processed; e.g. with fetchSize 100, reading row 101 sends
				// rows 1–100. With fetchSize 1, r%1 is always 0, so this never fires and the check
				// after the row handles it instead. noSendr>0 keeps an empty package from being
				// sent.
				if(r!=1&&r%fetchSize==1 && dataProcessors != null && noSendr>0){
					model.getPackageInfo().setPseq(seq);
					model.getPackageInfo().setDnum(fetchSize);
					model.dispatcherToSub(dataProcessors);
					logger.debug("this pub dataPackage is end,now to update the max time:"+ts.getTmpMaxTime());
					// The high-water time and its fingerprints are saved only after the package
					// has been handed over, so the resume point moves with what was actually sent.
					ModelUtils.updatePubTimeStampTask(ts.getTmpMaxTime(), ts.getMd5MaxTime(), model.getPropId());
					dataProcessors=model.getDataProcessors();
					noSendr=0;
					seq++;
				}
				getResultSetMetaData(model,rs,ts,rowMap, rowInfo,fieldChunkMap,isRepeat);
				isRepeat=rowRepeated;
				rowRepeated=false;
				// A repeated row has every sub flag false, so this only clears what it left in rowMap.
				model.doPubSendWork(rowMap,dataProcessors,rowInfo);
				//若出现重复数据，对于该条记录不发送
				if(isRepeat){
					// The count is undone for a repeated row, so totals and package boundaries
					// count only rows that are sent.
					r--;
					isRepeat=false;
					//继续循环，重新对该条记录提取重新覆盖rowInfo的subMapMeta对应的subId的值
					rowInfo.clear();
					continue;
				}
				// noSendr counts rows buffered since the last dispatch; the finally block uses it
				// to size the last package.
				noSendr++;
				rowInfo.clear();
				// With fetchSize 1 every sent row is its own package and goes out at once.
				if(fetchSize==1&&dataProcessors!=null){
					model.getPackageInfo().setPseq(seq);
					model.getPackageInfo().setDnum(fetchSize);
					model.dispatcherToSub(dataProcessors);
					logger.debug("this pub dataPackage is end,now to update the max time:"+ts.getTmpMaxTime());
					ModelUtils.updatePubTimeStampTask(ts.getTmpMaxTime(), ts.getMd5MaxTime(), model.getPropId());
					dataProcessors=model.getDataProcessors();
					noSendr=0;
					seq++;
				}
				model.setTotal(r);
				model.setBatchTotal(r);
				//流控标志
				ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(model.getPropId());
				//如果停止标志，则返回到上一级
				if(proxy.isBreak()){
					break;
				}
				//如果流控标志为true，则需要进入睡眠 
				while(proxy.isLimit()){
					logger.debug("process "+proxy.getId()+" file size ("+proxy.getFileSize()+") over limit! into sleep "+MngAgent.getSysConfiger().getProcessLimitWaitTime());
					Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
					// Re-reads the file size so that isLimit can turn false; until it does, the
					// loop sleeps in steps of the configured wait time.
					proxy.checkFileSize();
				}
			}
		}catch(Exception e){
			logger.error("doSelect error : ", e);
			// The exception is wrapped and rethrown, but the finally block still dispatches
			// whatever rows were buffered before the failure.
			throw new Exception(e);
		}finally{
			if(dataProcessors != null){
				try{
					// Leftover rows form the last package: dnum is their real count and tpm -1
					// marks it as final. When nothing is pending, the processors and their data
					// files are discarded instead.
					if(noSendr>0){
						model.getPackageInfo().setPseq(seq);
						model.getPackageInfo().setDnum(noSendr);
						model.getPackageInfo().setTpm(-1);
						model.dispatcherToSub(dataProcessors);
						logger.debug("this pub dataPackage is end,now to update the max time:"+ts.getTmpMaxTime());
						ModelUtils.updatePubTimeStampTask(ts.getTmpMaxTime(), ts.getMd5MaxTime(), model.getPropId());
					}else{
						clearBuilderMap(dataProcessors);
					}
				}catch(Exception e){
					// A failure here is only logged, so it cannot replace an exception already
					// thrown from the try block, and the statement is still released.
					logger.error("last packet persistence error : ", e);
				}
			}
			// 清理连接
			SystemJdbcTemplate.releaseConnection(pst, rs, null);
		}
	}

	/**
	 * Converts each column of the current row, lets the model route it to subscriber rows through
	 * filterSubMetadata, and hashes the key values joined with trailing commas followed by the
	 * timestamp; e.g. keys 7 and A with time T hash "7,A,T". When isMaxTime returns 1, ts restarts
	 * with this fingerprint alone. When it returns 0, the fingerprint is appended comma-separated
	 * to the ones kept for the current max time. Any other result leaves ts as it was.
	 */
	private void getResultSetMetaData(AbstractPubDataSourceComponent model, ResultSet rs,TimeStampCond ts,Map<SubInfo, RowMetaData> rowMap,
			Map<String, Boolean> rowInfo,Map<String,FieldChunk> fieldChunkMap,boolean isRepeat) throws Exception {
		ResultSetMetaData colMeta = rs.getMetaData();
		int count = colMeta.getColumnCount();
		String key = "";
		Object timeValue = null;
		int  timeFlag=-1;
		for (int i = 0; i < count; i++) {
			ColumnMetaData cmd = new ColumnMetaData();
			int type = colMeta.getColumnType(i + 1);
			String name = colMeta.getColumnName(i + 1);
			Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
			String typeName = colMeta.getColumnTypeName(i + 1);
			// YEAR columns get a DateUtil conversion after the generic value conversion.
			if("YEAR".equalsIgnoreCase(typeName)){
				v=DateUtil.parseYearDate(v);
			}
			cmd.setColumnTypName(typeName);
			cmd.setDbType(type);
			cmd.setName(name);
			cmd.setValue(v);
			//主键
			if(model.validyPk(name)){
				cmd.setPkcolumn(true);				
				key = key + v+",";
			}
			if(name.equalsIgnoreCase(model.getTimestampName())){
				timeValue = v;
				timeFlag = isMaxTime(rs,type,name,ts);
			}
			model.filterSubMetadata(cmd, rowMap, rowInfo, fieldChunkMap);
		}
		String md5Str=Md5Utils.encodeByMD5(key + timeValue);
		//若数据重复，不发送;提取数据不重复;
		if(model.getMd5MaxTime()!= null && model.getMd5MaxTime().contains(md5Str)){
			Iterator<Map.Entry<SubInfo, RowMetaData>> it = rowMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<SubInfo, RowMetaData> ent = it.next();
				SubInfo subInfo = ent.getKey();
				rowInfo.put(subInfo.getSubId(), false);
			}
			rowRepeated = true;  //若数据重复
			logger.debug("The pubdata keyValue[{}],timeValue[{}] repeat,not to send. ",key,timeValue);
		}
		//若新的时间戳大于MAX时间.则替换之前的旧数据 ；若时间戳=MAX时间,则追加新的md5值至现有md5字段
		if(timeFlag == 1){
			ts.setMd5MaxTime(md5Str);
			ts.setTmpMaxTime(timeValue);
		}else if(timeFlag == 0){
			if(ts.getMd5MaxTime()== null){
				ts.setMd5MaxTime(md5Str);
			}else{
				ts.setMd5MaxTime(ts.getMd5MaxTime()+","+md5Str);
			}
		}
		timeFlag=-1;
	}

	/**
	 * Empties the processor map through its iterator, disposing of each processor and deleting its
	 * data file; it is used when a run ends with no unsent rows.
	 */
	private void clearBuilderMap(Map<String, DBExtractedDataProcessor> builderMap){
		Iterator<Map.Entry<String, DBExtractedDataProcessor>> it=builderMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, DBExtractedDataProcessor> ent=it.next();
			it.remove();
			DBExtractedDataProcessor tsc=ent.getValue();
			tsc.dispose();
			tsc.deleteDataFile();
			tsc=null;
		}
	}
}
