/*
 * Reads one batch of change rows from a trigger message table, turns each into a RowMetaData for
 * the destination table, and writes it to the component's data processors; the batch is then
 * processed as one data package. doExtract reads at most the configured fetch size, stops when an
 * extra row shows more remain, and marks the package as last (tpm -1) only when fewer rows came
 * back. nextRow consumes the message control columns, builds insert or update rows from the data
 * columns, and builds delete rows from the MSGPARAM columns. checkedDelete drops delete messages
 * whose key columns are filled.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.TriggerSource;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerExtractCallBack extends ExtractCallBack {
		
	private static final Logger logger = LoggerFactory.getLogger(TriggerExtractCallBack.class);

	public TriggerExtractCallBack(DataExtractComponent dataComponent) {
		super(dataComponent);
	}
	
	@Override
	public void doExtract(String sql, Object[] parmas, Connection conn) throws Exception {

		//获取抽取组件模型
		TriggerSource model = (TriggerSource) dataExtractComponent;
		
		// Must run before writeRowData; the whole call produces a single package.
		model.initDataProcessors();
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		int r = 0;
		// batchTotal continues from the model's running count, while r counts only this call's
		// rows.
		long batchTotal = model.getBatchTotal();
		int num = 0;
		// One extra row is read to learn whether more data remains. With a configured size of 100,
		// fetchSize is 101, so a 101st row stops the loop unwritten, while a 40-row result ends it
		// normally with r=40.
		int fetchSize=model.getFetchSize()+1;
		Map<String,CloumnRelease> colMap = model.getColMap();
		try {
			pst = conn.prepareStatement(sql);
			if(conn.getMetaData().getDriverName().toLowerCase().indexOf("mysql")!=-1){
				pst.setFetchSize(Integer.MIN_VALUE);
				pst.setFetchDirection(ResultSet.FETCH_REVERSE);
			}
			if(parmas != null && parmas.length != 0){
				for (int i = 0; i < parmas.length; i++) {
					pst.setObject(i + 1, parmas[i]);
				}
			}
			
			rs = pst.executeQuery();
			
			int delNum=0;
			while (rs.next()) {
				r++;
				batchTotal++;
				// Returns before reading or writing the extra row. Total is set to r, which counts
				// that row and any filtered ones, and the finally block then processes the package
				// without the last-package mark.
				if(r == fetchSize){
					model.setTotal(r);
					return;
				}
				RowMetaData rmi = nextRow(model,rs,colMap);
				// Filtered rows are subtracted from both totals but still count toward r and the
				// fetch limit.
				if(rmi == null){
					delNum++;
				}else{
					//写入行数据
					model.writeRowData(rmi);
					num++;
				}
				rmi = null;
				model.setTotal(r-delNum);
				model.setBatchTotal(batchTotal-delNum);
			//如果该任务监听到重启或停止的消息，则停止此任务
				ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(model.getPropId());
				// Returning here still runs the finally block, which processes the rows written so
				// far.
				if(proxy.isBreak()){
					return;
				}
				// Waits while the process's pending file size is over its limit, rechecking after
				// each sleep.
				while(proxy.isLimit()){
					logger.debug("process "+proxy.getId()+" file size ("+proxy.getFileSize()+") over limit! into sleep "+MngAgent.getSysConfiger().getProcessLimitWaitTime());
					Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
					proxy.checkFileSize();
				}
			}
		} catch (Throwable th) {
			logger.error("doSelect error : ", th);
			throw new Exception(th);
		} finally {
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
			//如果读取有数据，但所有数据都被过滤，则不发送
			if(model.getTotal()>0 && num>0){
				// dnum here is r, which includes filtered rows.
				if(r<fetchSize){//读取数据小于配置的fetchSize条,则是本次抽取的最后一条
					model.getPackageInfo().setTpm(-1);
					model.getPackageInfo().setDnum(r);
				}
				model.processDataFile(false);
			}else{
				model.processDataFile(true);
			}
		}
	}
	
	private RowMetaData nextRow(TriggerSource model,ResultSet rs,Map<String,CloumnRelease> colMap) throws Exception {
		RowMetaData rmi = new RowMetaData();
		rmi.setDestName(model.getDestTableName());
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		// k numbers the MSGPARAM columns (MSGPARAM1, MSGPARAM2, ...) that carry key values for
		// delete rows, taken in the order key columns appear. opType stays empty until the
		// OperationType column is reached, so columns before it are handled as non-delete.
		int k=1;
		String opType="";
		for (int i = 1; i <= count; i++) {
			String name = meta.getColumnName(i);
			int dbType =meta.getColumnType(i);
			String tempName = name.toUpperCase();
			String destFieldName = model.getDestFieldName(name);
			// Control columns are consumed only when they have no destination mapping, and they
			// are matched by prefix. The id is always read from the column named MsgId, whichever
			// prefixed column matched.
			if(tempName.startsWith("MsgId".toUpperCase()) && StringUtils.isEmpty(destFieldName)){
				model.getMsgIds().add(new Integer[]{rs.getInt("MsgId")});
				continue;
			}
			if(tempName.startsWith("MSGPARAM".toUpperCase()) && StringUtils.isEmpty(destFieldName)){
				continue;
			}
			if(tempName.startsWith("OperationType".toUpperCase()) && StringUtils.isEmpty(destFieldName)){
				opType = rs.getString("OperationType");
				rmi.setOpType(opType);
				continue;
			}
			if(tempName.startsWith("MsgServiceId".toUpperCase()) && StringUtils.isEmpty(destFieldName)){
				continue;
			}
			/*----------检测是否是删除数据-----------*/
			if(this.checkedDelete(opType,rs)){
				return null;
			}
			// Delete rows keep only key columns, each valued as a string from the next MSGPARAM
			// column; all other columns are skipped.
			if("delete".equalsIgnoreCase(opType)){//如果是删除操作，只获取主键值
				if(model.checkedMultiplePk(name)){
					String str = rs.getString("MSGPARAM".toUpperCase()+k);
					ColumnMetaData cmd = new ColumnMetaData();
					cmd.setDbType(dbType);
					cmd.setName(model.getDestFieldName(name));
					cmd.setPkcolumn(true);
					cmd.setValue(str);
					k++;
					rmi.getColumns().add(cmd);
					continue;
				}
			}else{
				ColumnMetaData cm = new ColumnMetaData();
				String typeName=meta.getColumnTypeName(i);
				cm.setColumnTypName(typeName);
				Object v = DbVauleUtils.convertValueFromDb(dbType, name, rs);
				if("YEAR".equalsIgnoreCase(typeName)){//处理YEAR类型的数据
					v = DateUtil.parseYearDate(v);
				}
				if(v != null){
					CloumnRelease cr = colMap.get(name);
					if(cr != null && cr.isFunc()){
						String dicFile = cr.getFunc();
						dbType = DbVauleUtils.convertTypeFromString(cr.getDtype());
						v = DictionaryComponent.getInstance().fieldTransformation(dicFile,dbType,v);//进行字典转换
					}
				}
				cm.setDbType(dbType);
				cm.setValue(v);
				//附件字段，发送对应的文件
				if(model.checkFileSign(name)){
					// The path is read straight from the result set, so a dictionary translation
					// of this column does not affect it. The file is sent at once, even if the row
					// is later dropped for a null key.
					String path = rs.getString(name);
					if(!StringUtils.isEmpty(path)){//路径字段不为空
						String fullPath="";
						String subPath="";
						if(StringUtils.isNotEmpty(model.getResPath())){
							fullPath = model.getResPath()+File.separator+path;
							if(FtpFileUtils.lastIndexOpFileSep(path)!=-1){
								subPath = path.substring(0,FtpFileUtils.lastIndexOpFileSep(path));
							}
						}else{
							fullPath=path;
						}
						model.sendFiles(fullPath, model.getDestPath(), model.getPropId(),subPath);
					}
				}
				
				if(model.checkedMultiplePk(name)){//配置有组合主键的话，取出主键值
					cm.setPkcolumn(true);
					// A key column with a null value drops the whole row.
					if(v == null){
						return null;
					}
				}
				//处理表列字段名称映射
				String destName = model.getDestFieldName(name);
				if(StringUtils.isEmpty(destName)){
					cm = null;
				}else{
					name = destName;
					cm.setName(name);
					cm.setNewField(false);
					cm.setIsFun(false);
					rmi.getColumns().add(cm);
				}
			}
		}
		//处理增加的字段
		List<CloumnRelease> list = model.getNewFeilds();
		// Extra configured fields are appended to every row, delete rows included. Function fields
		// keep fieldVal and have isFun set; others are converted to their configured type.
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
	 * Returns true only for delete messages in which at least one configured key column, read by
	 * name from the result set, is non-null; an empty key list gives false.
	 */
	private boolean checkedDelete(String opType,ResultSet rs) throws SQLException{
		if(!"delete".equalsIgnoreCase(opType)){
			return false;
		}
		boolean concurrent = false;
		Iterator<String> pit = dataExtractComponent.getPkNameList().iterator();
		while(pit.hasNext()){
			Object pk = rs.getObject(pit.next());
			if(pk != null){
				concurrent = true;
			}
		}
		return concurrent;
	}
}
