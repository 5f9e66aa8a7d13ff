/*
 * Runs an incremental extraction query keyed on a timestamp column, turning each result row into a
 * RowMetaData, writing it to the component's data processors and cutting the stream into numbered
 * packages of fetchSize rows. doExtract drives the loop and the packaging; nextRow converts a row
 * and uses an MD5 of its primary-key values plus its timestamp to decide whether it was already
 * sent; isMaxTime compares the row's timestamp with the previous row's. All three share the
 * TimeStampCond from ModelUtils. nextRow records in it the newest time and the MD5s of the rows
 * carrying that time, and doExtract persists both with updateTimeStampTask after each processed
 * package.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.busionmodel.ModelUtils;
import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.dip.util.Md5Utils;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampExtractCallBack extends ExtractCallBack {
	
	private static final Logger logger = LoggerFactory
			.getLogger(TimeStampExtractCallBack.class);
	
	public TimeStampExtractCallBack(DataExtractComponent extractComponent) {
		super(extractComponent);
	}

	/**
	 * @see com.pelbevia.dip.database.select.ExtractCallBack#doExtract(java.lang.String, java.lang.Object[], java.sql.Connection)
	 */
	@Override
	public void doExtract(String sql, Object[] parmas, Connection conn) throws Exception {
		
		//获取抽取组件模型
		BaseExtractComponent model = (BaseExtractComponent) dataExtractComponent;
		//获取timestamp保存的最大值
		TimeStampCond tc = ModelUtils.getTimestampCondMap(model);

		// Processors must be initialised before the first writeRowData, and they are
		// re-initialised after every flushed package so each package starts empty.
		model.initDataProcessors();
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		// seq numbers packages from 1, r counts non-duplicate rows read so far, and noProcessed
		// counts rows written into the current unflushed package.
		int seq = 1;
		int r = 0;
		int noProcessed = 0;

		int fetchSize=model.getFetchSize();
		
		Map<String,CloumnRelease> colMap = model.getColMap();
		try {
			pst = conn.prepareStatement(sql);
			// For the MySQL driver a fetch size of Integer.MIN_VALUE makes the driver stream rows
			// one at a time instead of loading the whole result into memory.
			if(conn.getMetaData().getDriverName().toLowerCase().indexOf("mysql")!=-1){
				pst.setFetchSize(Integer.MIN_VALUE);
				pst.setFetchDirection(ResultSet.FETCH_REVERSE);
			}
			// Parameters are bound in array order to the 1-based placeholders.
			if(parmas != null && parmas.length != 0){
				for (int i = 0; i < parmas.length; i++) {
					pst.setObject(i + 1, parmas[i]);
				}
			}
			
			rs = pst.executeQuery();
			while (rs.next()) {
				r++;
				// Flushes the full previous package before writing the row that opens the next
				// one. With fetchSize 3, rows 1 to 3 are written; at r=4 (4%3==1) the package of 3
				// is sent and the time state saved, and row 4 starts package 2. When fetchSize is
				// 1 this test never fires, because r%1 is always 0, hence the separate branch
				// below.
				if(r!=1 && r%fetchSize==1 && noProcessed>0){
					model.getPackageInfo().setPseq(seq);
					model.getPackageInfo().setDnum(fetchSize);
					model.processDataFile(false);
					logger.debug("this process dataPackage is end,now to update the max time:"+tc.getTmpMaxTime());
					ModelUtils.updateTimeStampTask(tc.getTmpMaxTime(),tc.getMd5MaxTime(),model.getPropId());
					model.initDataProcessors();
					seq++;
					noProcessed=0;
				}
				RowMetaData rmi = nextRow(model,tc,rs,colMap);
				if(rmi == null){
					// A duplicate is not counted, so r and the package boundaries only see rows
					// actually written.
					r--;
				}else{
					noProcessed++;
					
					model.writeRowData(rmi);
					rmi = null;
				}
				
				//每包一条数据时，读取后立即发送
				if(fetchSize==1 && noProcessed>0){
					model.getPackageInfo().setPseq(seq);
					model.getPackageInfo().setDnum(fetchSize);
					model.processDataFile(false);
					logger.debug("this process dataPackage is end,now to update the max time:"+tc.getTmpMaxTime());
					ModelUtils.updateTimeStampTask(tc.getTmpMaxTime(),tc.getMd5MaxTime(),model.getPropId());
					model.initDataProcessors();
					seq++;
					noProcessed=0;
				}
				
				// Totals are updated per row so progress shows while the query is still streaming.
				model.setTotal(r);
				
				model.setBatchTotal(r);
				//如果该任务监听到重启或停止的消息，则停止此任务，并更新时暂存的最大时间
				ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(model.getPropId());
				// Returning here still runs the finally block, which flushes the rows already
				// written and saves the time state.
				if(proxy.isBreak()){
					return;
				}
				// Row reading blocks while the process's pending file size is over its limit,
				// rechecking after each sleep.
				while(proxy.isLimit()){
					logger.debug("process "+proxy.getId()+" file size ("+proxy.getFileSize()+") over limit! into sleep "+MngAgent.getSysConfiger().getProcessLimitWaitTime());
					Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
					proxy.checkFileSize();
				}
			}
		} catch (Throwable th) {
			logger.error("extract error : ", th);
			// Any Throwable, Errors included, is logged and rethrown wrapped in an Exception; the
			// finally block still flushes what was written.
			throw new Exception(th);
		} finally {
			// Close failures are ignored so the final package below is always attempted.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pst != null) {
					pst.close();
					pst = null;
				}
			} catch (SQLException e) {
			}
			
			// In the final package, dnum is the count left in it, and tpm is set to -1 only here.
			// If rows remain, they are processed and the time state saved; otherwise
			// processDataFile(true) runs with nothing written since the last flush.
			model.getPackageInfo().setPseq(seq);
			model.getPackageInfo().setDnum(noProcessed);
			model.getPackageInfo().setTpm(-1);
			if(noProcessed>0){
				model.processDataFile(false);
				logger.debug("this process dataPackage is end,now to update the max time:"+tc.getTmpMaxTime());
				ModelUtils.updateTimeStampTask(tc.getTmpMaxTime(),tc.getMd5MaxTime(),model.getPropId());
			}else{
				model.processDataFile(true);
			}
		}
	}
	
	/**
	 * 读取一行数据，并记录时间戳最大值
	 * @param model
	 * @param tc
	 * @param rs
	 * @param colMap
	 * @return 行数据，重复数据返回null
	 * @throws Exception
	 */
	private RowMetaData nextRow(BaseExtractComponent model,TimeStampCond tc,ResultSet rs,Map<String,CloumnRelease> colMap) throws Exception {
		RowMetaData rmi = new RowMetaData();
		rmi.setDestName(model.getDestTableName());
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		// key gathers the primary-key values as "v," in column order, so id 5 and code A give
		// "5,A,". timeValue is the raw timestamp value, and timeFlag is the isMaxTime result for
		// it, or -1 if the column is absent.
		String key = "";
		Object timeValue = null;
		int timeFlag=-1;
		// Keyed by full path, so a path repeated within one row is sent once; the files are sent
		// only after the duplicate check.
		Map<String,String> filePathMap = new HashMap<String,String>();
		for (int i = 0; i < count; i++) {
			ColumnMetaData cm = new ColumnMetaData();
			int type = meta.getColumnType(i + 1);
			String name = meta.getColumnName(i + 1);
			String typeName=meta.getColumnTypeName(i+1);
			cm.setColumnTypName(typeName);
			Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
			if("YEAR".equalsIgnoreCase(typeName)){//处理YEAR类型的数据
				v = DateUtil.parseYearDate(v);
			}
			if(v != null){
				CloumnRelease cr = colMap.get(name);
				if(cr != null && cr.isFunc()){
					String dicFile = cr.getFunc();
					// When a dictionary function is configured, the configured dtype replaces the
					// column type before the value is translated, and the column then carries that
					// type.
					type = DbVauleUtils.convertTypeFromString(cr.getDtype());
					v = DictionaryComponent.getInstance().fieldTransformation(dicFile,type,v);//进行字典转换
				}
			}
			cm.setDbType(type);
			cm.setValue(v);
			//附件字段，记录待发送的文件路径
			if(model.checkFileSign(name)){
				// The value is taken as a String path. oldSubPath is the path's directory part,
				// set only when a resource root is configured.
				String path = (String) v;
				if(!StringUtils.isEmpty(path)){//路径字段不为空
					String fullPath="";
					String oldSubPath="";
					if(StringUtils.isNotEmpty(model.getResPath())){
						fullPath = model.getResPath()+File.separator+path;
						if(FtpFileUtils.lastIndexOpFileSep(path)!=-1){
							oldSubPath = path.substring(0,FtpFileUtils.lastIndexOpFileSep(path));
						}
					}else{
						fullPath=path;
					}
					filePathMap.put(fullPath,oldSubPath);
				}
			}
			// isMaxTime receives the column's JDBC type, or the dictionary dtype if one was
			// applied.
			if (name.equalsIgnoreCase(model.getTimestampName())) {
				timeValue = v;
				timeFlag = isMaxTime(rs,type,name,tc);//获取最大日期
			}
			if(model.checkedMultiplePk(name)){//配置有组合主键的话，取出主键值
				cm.setPkcolumn(true);
				key += v + ",";
			}
			//处理表列字段名称映射
			String destname = model.getDestFieldName(name);
			// Columns with no destination name are left out of the row but still feed the key,
			// timestamp and file handling above.
			if(StringUtils.isEmpty(destname)){
				cm = null;
			}else{
				name = destname;
				cm.setName(name);
				cm.setNewField(false);
				cm.setIsFun(false);
				rmi.getColumns().add(cm);
			}
		}
		// A row's identity is the MD5 of the key plus the timestamp text. If the model's stored
		// MD5 string contains it, the row counts as already sent and nextRow returns null.
		String md5Str = Md5Utils.encodeByMD5(key + timeValue);
		if(model.getMd5MaxTime()!=null && model.getMd5MaxTime().contains(md5Str)){
			logger.debug("The data keyValue[{}],timeValue[{}] repeat,not to send. ",key,timeValue);
			return null;
		}
		
		// A newer time (1) restarts the MD5 list with this row and becomes the pending max time.
		// An equal time (0) adds this row to the list. An older or null time (-1) changes neither.
		if (timeFlag == 1) {
			tc.setMd5MaxTime(md5Str);//MD5加密后的当前获取的最大值
			tc.setTmpMaxTime(timeValue);//当前获取的最大值
		}else if(timeFlag==0){
			if(tc.getMd5MaxTime() == null){//如果记录的值为空
				tc.setMd5MaxTime(md5Str);//MD5加密后的当前值
			}else{
				tc.setMd5MaxTime(tc.getMd5MaxTime()+","+md5Str);//追加MD5加密后的当前值
			}
		}
		timeFlag=-1;
		if(filePathMap != null && filePathMap.size() >0){
			for(String fullPath : filePathMap.keySet()){
				String oldSubPath = filePathMap.get(fullPath);
				model.sendFiles(fullPath, model.getDestPath(), model.getPropId(),oldSubPath);
			}
		}
		
		//处理增加的字段
		List<CloumnRelease> list = model.getNewFeilds();
		if(list != null && list.size() >0){
			for(CloumnRelease cr : list){
				String name = cr.getRname();
				ColumnMetaData cm = new ColumnMetaData();
				cm.setNewField(true);
				cm.setColumnTypName(cr.getRtype());
				cm.setPkcolumn(false);
				int type = DbVauleUtils.convertTypeFromString(cr.getRtype());
				cm.setDbType(type);
				if(cr.isFun()){
					cm.setValue(cr.getFieldVal());
					cm.setIsFun(true);
				}else{
					Object v = DbVauleUtils.convertValueByType(type, cr.getFieldVal());
					cm.setValue(v);
					cm.setIsFun(false);
				}
				//处理表列字段名称映射
				String destname = model.getDestFieldName(name);
				if(StringUtils.isEmpty(destname)){
					cm = null;
				}else{
					name = destname;
					cm.setName(name);
					rmi.getColumns().add(cm);
				}
			}
			return rmi;
		}else{
			return rmi;
		}
	}
	
	/**
	 * 判断当前时间是否最大时间
	 * @param rs
	 * @param type
	 * @param name
	 * @param tc
	 * @return
	 * @throws SQLException
	 */
	protected int isMaxTime(ResultSet rs, int type, String name,TimeStampCond tc) throws SQLException {
		int r = -1;
		Timestamp t1 = null;
		// The timestamp column is read again by name; types other than DATE, TIME and TIMESTAMP
		// leave t1 null.
		if (Types.DATE == type) {
			Date old = rs.getDate(name);
			if(old!=null){
				t1 = new Timestamp(old.getTime());
			}
		} else if (Types.TIME == type) {
			Time old = rs.getTime(name);
			if(old!=null){
				t1 = new Timestamp(old.getTime());
			}
		} else if (Types.TIMESTAMP == type) {
			t1 = rs.getTimestamp(name);
		}
		// With no previous time the row counts as newer (1) even when t1 is null, in which case
		// the next row is again treated as the first.
		if(tc.getBeforeMaxTime()==null){
			tc.setBeforeMaxTime(t1);//记录上次获得的最大时间
			return 1;
		}
		// beforeMaxTime is overwritten by every non-null t1, so the comparison is against the
		// previous row's time, not a running maximum. compareTo gives -1, 0 or 1, and a null t1
		// gives -1. Rows later rejected as duplicates also pass through here and move
		// beforeMaxTime.
		if(t1!=null){
			r = t1.compareTo(tc.getBeforeMaxTime());
			tc.setBeforeMaxTime(t1);//记录上次获得的最大时间
		}
		return r;
	}
}
