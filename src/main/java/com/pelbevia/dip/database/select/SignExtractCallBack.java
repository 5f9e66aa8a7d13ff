/*
 * Runs the sync-signal query, writes each row into the model's data file and records its key
 * values, and publishes the file named by the signal column of each row. nextRow builds each row:
 * values are converted, optionally mapped through a dictionary and renamed to destination fields,
 * and extra configured fields are appended. The processors are created at the start of every call.
 * The finally block always calls processDataFile, passing true when the model's total is not
 * positive.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.SignChunkSource;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.schedule.source.message.RowPk;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理文件同步信号类的sql执行，并装载数据文件到发布目录
 */
public class SignExtractCallBack extends ExtractCallBack {
	
	private static final Logger logger=LoggerFactory.getLogger(SignExtractCallBack.class);
	
	public SignExtractCallBack(DataExtractComponent dataComponent) {
		super(dataComponent);
	}
	
	@SuppressWarnings("resource")
	@Override
	public void doExtract(String sql, Object[] parmas,Connection conn) throws Exception {
		SignChunkSource model=(SignChunkSource)this.dataExtractComponent;
		//运行时实例化写文件的对象
		model.initDataProcessors();
		PreparedStatement pst=null;
		ResultSet rs=null;
		int r=0;
		// A running counter carried over from the model across calls.
		long batchTotal=model.getBatchTotal();
		//查询时多查询一条数据，作为最后一批数据的标志
		int fetchSize=model.getFetchSize()+1;
		Map<String, CloumnRelease> colMap = model.getColMap();
		try{
			pst=conn.prepareStatement(sql);
			String driverName=conn.getMetaData().getDriverName();
			if(driverName.toLowerCase().indexOf("mysql") != -1){
				pst.setFetchSize(Integer.MIN_VALUE);
				pst.setFetchDirection(ResultSet.FETCH_REVERSE);  
			}
			if(parmas!=null&&parmas.length!=0){
				for(int i=0;i<parmas.length;i++){
					pst.setObject(i+1, parmas[i]);
				}
			}
			rs=pst.executeQuery();
			while(rs.next()){
				r++;
				// batchTotal is raised before the sentinel check, but the sentinel row exits
				// before setBatchTotal, so it is never stored.
				batchTotal++;
				// Reaching the extra row means more data remains. The total becomes fetchSize, and
				// the row itself is not written and its file is not sent.
				if(r==fetchSize){
					model.setTotal(r);
					break;
				}
				List<RowPk> pkList=new LinkedList<RowPk>();
				RowMetaData rmi=nextRow(model,rs,pkList,colMap);
				model.writeRowData(rmi);
				//把主键放入主键集合
				model.getUpdateList().add(pkList);
				rmi=null;
				model.setTotal(r);
				model.setBatchTotal(batchTotal);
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
					proxy.checkFileSize();
				}
			}
		}catch(Throwable e){
			logger.error("doSelect error : ", e);
			throw new Exception(e);
		}finally{
			//清理连接
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
				if(pst!=null){
					pst.close();
					pst=null;
				}
			}
			catch(SQLException sq){
				logger.error(sq.toString());
				
			}
			
			// E.g. with fetch size 100, 37 rows leave r at 37, so the package is marked final with
			// dnum 37. At 101 rows the loop stops at the sentinel and the package is not marked
			// final. A stop request also leaves r below fetchSize, so that package is marked final
			// too.
			if(model.getTotal()>0){
				//如果取值小于 批量取值数量+1
				if(r<fetchSize){
					model.getPackageInfo().setTpm(-1);
					//最后一批数据，设置本批数据条数
					model.getPackageInfo().setDnum(r);
				}
	    		//对线程剩余的数据进行装载处理
	    		model.processDataFile(false);
	    	}else{
	    		//针对总数为0的轮询，传入true
	    		model.processDataFile(true);
	    	}	
		}
		
	}
	
	/* 处理返回的路径时，需要注意：流程中发布同步信号的数据类型必须为字符串！！！
	* 使用完整路径进行文件传输
	*/
	private RowMetaData nextRow(SignChunkSource model,ResultSet rs, List<RowPk> pkList, Map<String, CloumnRelease> colMap) throws Exception {
		//单行解析每个字段的元数据信息，和组装RowMetaData数据类型
		RowMetaData rmi=new RowMetaData();
		// Each source column is converted, mapped and renamed in query order; configured new
		// fields are appended after them.
		rmi.setDestName(model.getDestTableName());
		//定义字段元数据信息
		ResultSetMetaData meta = rs.getMetaData();
		//单行数据所有元数据信息（包括关联主表和从表内容)
		int count = meta.getColumnCount();
		for (int i = 0; i < count; i++) {
			//定义元数据字段
			ColumnMetaData cm=new ColumnMetaData();
			int type = meta.getColumnType(i + 1);
			String name = meta.getColumnName(i + 1);
			String typeName = meta.getColumnTypeName(i + 1);
			cm.setColumnTypName(typeName);
			// Conversion uses the source column type; a dictionary mapping below can replace both
			// the value and the type.
			Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
			if("YEAR".equalsIgnoreCase(typeName)){
				v=DateUtil.parseYearDate(v);
			}
			//值存在且分发源需要映射处理
			if(v!=null){
				CloumnRelease cr=colMap.get(name);
				// Dictionary mapping runs only for non-null values whose source column name has a
				// func entry; the entry's dtype becomes the column's type.
				if(cr!=null&&cr.isFunc()){
					String dicFile=cr.getFunc();
					type=DbVauleUtils.convertTypeFromString(cr.getDtype());
					v=DictionaryComponent.getInstance().fieldTransformation(dicFile, type, v);
				}
			}
			cm.setDbType(type);
			cm.setValue(v);
			//是否是文件同步信号字段
			if(model.checkFileSign(name)){
				//单行数据对应的信号文件，组装完整路径
				String path=(String)v;
				String fullPath="";
				//相对路径
				String subPath="";
				if(!StringUtils.isEmpty(path)){
					//如果开启路径配置，且路径不为空
					if(StringUtils.isNotEmpty(model.getResPath())){
						fullPath=model.getResPath()+File.separator+path;
						//判断存在子路径才需要处理
						if(FtpFileUtils.lastIndexOpFileSep(path)!=-1){
							subPath=path.substring(0,FtpFileUtils.lastIndexOpFileSep(path));
						}
					}else{
						//数据类型中未开启路径配置项，识别为提取的值=>绝对路径
						fullPath=path;
					}
					//针对单行信号文件值，进行发布处理
					model.sendFiles(fullPath, model.getDestPath(), model.getPropId(), subPath);
				}
			}
			// Key values are recorded under the source column name, holding the value after any
			// mapping.
			if(model.checkedMultiplePk(name)){
				cm.setPkcolumn(true);
				pkList.add(new RowPk(name, v));
			}
			//记录信号字段的类型
			if(name.equalsIgnoreCase(model.getSignName())){
				// Records the type after any dictionary mapping.
				model.setKeyType(type);
			}
			//获取目标字段名字（防止相同字段名）
			String destname=model.getDestFieldName(name);
			//不存在则不添加此字段
			if(StringUtils.isEmpty(destname)){
				cm=null;
			}else{
				name=destname;
				cm.setName(name);
				cm.setNewField(false);
				cm.setIsFun(false);
				rmi.getColumns().add(cm);
			}
		}
		//单条数据增加新字段处理
		List<CloumnRelease> list=model.getNewFeilds();
		if(null!=list&&list.size()>0){
			// A fun field keeps its configured value unconverted and is flagged. Other fields are
			// converted to the declared rtype. Both go through the same destination-name filter.
			for(CloumnRelease cr:list){
				String name=cr.getRname();
				ColumnMetaData cm=new ColumnMetaData();
				//是否是新字段
				cm.setNewField(true);
				cm.setColumnTypName(cr.getRtype());
				cm.setPkcolumn(false);
				int type=DbVauleUtils.convertTypeFromString(cr.getRtype());
				cm.setDbType(type);
				if(cr.isFun()){
					cm.setValue(cr.getFieldVal());
					cm.setIsFun(true);
				}else{
					//设置字段值
					Object v=DbVauleUtils.convertValueByType(type, cr.getFieldVal());
					cm.setValue(v);
					cm.setIsFun(false);
				}
				//获取目标字段名字(防止相同字段名)
				String destname=model.getDestFieldName(name);
				//不存在则不添加此字段
				if(StringUtils.isEmpty(destname)){
					cm=null;
					continue;
				}else{
					name=destname;
				}
				cm.setName(name);
				rmi.getColumns().add(cm);
			}
			// Both branches return the same row; the list check only decides whether fields are
			// appended.
			return rmi;
		}else{
			//直接返回rowMetaData-内容为源数据字段的查询内容
			return rmi;
		}
	}

}
