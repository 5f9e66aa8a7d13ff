/*
 * Runs a query over trigger-captured change rows and publishes them to subscribers through the
 * model, reading at most fetchSize rows per call. Every row carries an OperationType and a MsgId.
 * getResultSetMetaData collects the MsgId, stamps the operation type on every destination row and
 * converts the data columns; for deleted rows the key values come from MSGPARAM columns. Rows with
 * a null key are skipped. All rows handled in one call are dispatched together in the finally
 * block, marked final when the query ran out before the extra sentinel row.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.source.PubTriggerSource;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubTriggerExtractCallBack extends ExtractCallBack{

	private static final Logger logger=LoggerFactory.getLogger(PubTriggerExtractCallBack.class);

	public PubTriggerExtractCallBack(DataExtractComponent dataExtractComponent) {
		super(dataExtractComponent);

	}

	@Override
	public void doExtract(String sql, Object[] parmas,Connection conn)throws Exception {
		PubTriggerSource model=(PubTriggerSource) this.dataExtractComponent;
		Map<String, DBExtractedDataProcessor> dataProcessors=model.getDataProcessors();
		Map<SubInfo, RowMetaData> rowMap=model.getDestRowMetaData();
		PreparedStatement pst=null;
		ResultSet rs=null;
		int r=0;
		int num=0;
		// One row beyond the configured size is read as a sentinel. Reaching it means more data
		// remains, so that row is not processed; e.g. fetch size 100 gives 101, and a 101st row
		// returns early with total 101.
		int fetchSize=model.getFetchSize()+1;
		Map<String,FieldChunk> fieldChunkMap=model.getFieldChunkMap();
		try{
			pst=conn.prepareStatement(sql);
			String driverName=conn.getMetaData().getDriverName();
			if(driverName.toLowerCase().indexOf("mysql") != -1){
				// Makes the MySQL driver stream rows one at a time.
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
			int delnum=0;
			while(rs.next()){
				r++;
				if(r==fetchSize){
					rowInfo.clear();
					model.setTotal(r);
					// batchTotal grows by the rows actually handed on, not by rows read. The
					// return still runs the finally block, which dispatches.
					model.setBatchTotal(model.getBatchTotal()+num);
					return;
				}
				boolean b=getResultSetMetaData(model,rs,rowMap, rowInfo,fieldChunkMap);
				//主键为空的记录不发送
				if(!b){
					// delnum removes the rejected rows from the total set below.
					delnum++;
				}else{
					model.doPubSendWork(rowMap,dataProcessors,rowInfo);
					num++;
				}
				rowInfo.clear();
				model.setTotal(r-delnum);
				ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(model.getPropId());
				if(proxy.isBreak()){
					break;
				}
				while(proxy.isLimit()){
					logger.debug("process "+proxy.getId()+" file size ("+proxy.getFileSize()+") over limit! into sleep "+MngAgent.getSysConfiger().getProcessLimitWaitTime());
					Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
					proxy.checkFileSize();
				}
			}
			// Reached when the query ends normally or a stop is requested; the exception path
			// skips it.
			model.setBatchTotal(model.getBatchTotal()+num);
		}catch(Exception e){
			logger.error("doSelect error : ", e);
			throw new Exception(e);
		}finally{
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
				if(pst!=null){
					pst.close();
					pst=null;
				}
			}catch(SQLException e){
				logger.error("error",e);
			}
			//发送本次提取的数据
			if(dataProcessors!=null&&model.getTotal()>0&&num>0){
				if(model.getTotal()<fetchSize){					
					model.getPackageInfo().setTpm(-1);
				}
				model.dispatcherToSub(dataProcessors);
			}
		}
	}

	/**
	 * Returns false when a non-delete row, or a delete row that still holds key values, has a null
	 * primary-key column, and the caller then skips the row. Columns handled before that point
	 * have already gone to filterSubMetadata, and the MsgId is collected for every row, rejected
	 * ones included.
	 */
	private boolean getResultSetMetaData(PubTriggerSource model, ResultSet rs, Map<SubInfo, RowMetaData> rowMap,
			Map<String, Boolean> rowInfo,Map<String,FieldChunk> fieldChunkMap) throws Exception {
		ResultSetMetaData colMeta = rs.getMetaData();
		int count = colMeta.getColumnCount();
		int k=1;
		// Both columns are read by name, so the query must select OperationType and MsgId.
		String opType=rs.getString("OperationType");
		model.getMsgId().add(new Integer[]{rs.getInt("MsgId")});
		for (int i = 0; i < count; i++) {
			int type = colMeta.getColumnType(i + 1);
			String name = colMeta.getColumnName(i + 1);
			//过滤掉不相关字段
			String tempName=name.toUpperCase();
			// This is a prefix match, so numbered columns such as MSGPARAM1 and MSGPARAM2 are
			// skipped as well.
			if(tempName.startsWith("MsgId".toUpperCase())||tempName.startsWith("MSGPARAM".toUpperCase())
					||tempName.startsWith("OperationType".toUpperCase())||tempName.startsWith("MsgServiceId".toUpperCase())){
				continue;
			}
			
			Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
			// Runs again for each data column, each time setting the same opType on every
			// destination row.
			warpRowOpType(opType,rowMap);
			// For delete rows only key columns are kept. A key column that still has a value makes
			// the row count as an update, and it takes the normal path below.
			if("delete".equalsIgnoreCase(opType)){
				boolean concurrent=false;
				if(model.validyPk(name)){
					Object pk=rs.getObject(name);
					if (pk != null) {
						//主键非空认为更新数据
						concurrent=true;
					}else{
						//主键为空,认为删除数据
						String str=rs.getString("MSGPARAM".toUpperCase()+k);
						ColumnMetaData cmd = new ColumnMetaData();
						cmd.setDbType(type);
						cmd.setName(name);
						cmd.setPkcolumn(true);
						cmd.setValue(str);
						k++;
						model.filterSubMetadata(cmd, rowMap, rowInfo, fieldChunkMap);
					}
				}
				// Non-key columns of a delete, and keys already filled from MSGPARAM, go no
				// further.
				if(!concurrent){
					continue;
				}
			}
			ColumnMetaData cmd = new ColumnMetaData();
			String typeName = colMeta.getColumnTypeName(i + 1);
			cmd.setColumnTypName(typeName);
			if("YEAR".equalsIgnoreCase(typeName)){
				v=DateUtil.parseYearDate(v);
			}
			cmd.setDbType(type);
			cmd.setName(name);
			cmd.setValue(v);
			//主键
			if(model.validyPk(name)){
				cmd.setPkcolumn(true);
				if(v==null){
					return false;
				}
			}
			model.filterSubMetadata(cmd, rowMap, rowInfo, fieldChunkMap);
		}
		return true;
	}

	private void warpRowOpType(String opType,Map<SubInfo, RowMetaData> rowMap) {
		Iterator<Map.Entry<SubInfo, RowMetaData>> it = rowMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<SubInfo, RowMetaData> ent = it.next();
			ent.getValue().setOpType(opType);
		}
	}

}
