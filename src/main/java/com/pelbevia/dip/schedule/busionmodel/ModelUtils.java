/*
 * Runs extraction components and persists their incremental timestamps. doSourceComponent drives a
 * BaseExtractComponent through extract, after-processing and disposal, and reports failures to the
 * monitor. warpModel fills a component from the first table row and first destination node of a
 * DipPropInfo. TimeStampCond objects are cached per prop id in a shared concurrent map:
 * getTimestampCondMap reads the cache, refreshTimestamp stores into it and releaseStampCond
 * removes from it. The update methods write the padded timestamp text and MD5 value back to the
 * database.
 */
package com.pelbevia.dip.schedule.busionmodel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.Cause;
import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.beans.DipPropInfo;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.beans.TDipPropTable;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.exception.DatabaseException;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.tlq.TlqFileMsgInfo;
import com.pelbevia.dip.tlq.TlqMsgInfo;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.MngAgentUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelUtils {
	private final static Logger logger = LoggerFactory.getLogger(ModelUtils.class);
	/**
	 * Keyed by prop id; entries persist across runs until releaseStampCond removes them.
	 */
	private static Map<String,TimeStampCond> propTimeCond = new ConcurrentHashMap<String,TimeStampCond>();
	
	/**
	 * Returns null only for a null model; otherwise it returns the same model, even when
	 * extraction threw.
	 */
	public static BaseExtractComponent doSourceComponent(BaseExtractComponent model){
		try{
			if(model == null){
				return null;
			}
			model.doExtract();
			// doAfter runs only if doExtract completed without throwing.
			model.doAfter();
			return model;
		}catch(Throwable e){
			logger.error("error : ",e);
			String msg = "流程数据抽取错误";
			String context = ExceptionUtil.getStackTraceStr(e);
			// The null check above ensures model is non-null here, so its table, prop and node ids
			// can be read for the monitor report.
			MngAgentUtils.flowExreactAndSendMonitor(model.getTableName(), "select", msg, context, null,model.getPropId(),MoniObjects.DBFLOW.getValue(),model.getMngNodeId());
		}finally{
			if(model != null){
				try {
					// Disposal runs whether extraction succeeded or failed; a DatabaseException
					// here is only logged, so the model is still returned.
					model.dispose();
				} catch (DatabaseException e) {
					logger.error("error : ",e);
				}
			}
		}
		return model;
	}
	/**
	 * Only the first TDipPropTable and the first TDipPropDestnode are used, and an empty list
	 * fails at get(0).
	 */
	public static void warpModel(BaseExtractComponent dc,DipPropInfo info) throws Exception{
		TDipPropTable table = info.getDipPropTableList().get(0);
		dc.setResPath(table.getResPath());
		dc.setDestPath(table.getDestPath());
		dc.setDipInfo(info);
		dc.setTableName(table.getTableName());
		dc.setSignName(table.getSignName());
		dc.setTimestampName(table.getTimestampColName());
		dc.setFileSignName(table.getFileSign());
		dc.setPkcolName(table.getPkColNames());
		dc.setDestTableName(table.getDestName());
		dc.setLastTime(table.getLastTime());
		Gson gson = new Gson();
		// Column and filter definitions are stored as JSON text and parsed by Gson into typed
		// lists.
		List<CloumnRelease> clos  = gson.fromJson(table.getColsString() , new TypeToken<List<CloumnRelease>>(){}.getType()) ;
		List<Cause> causes = gson.fromJson(table.getCauseString(), new TypeToken<List<Cause>>(){}.getType());
		dc.setDests(info.getDipPropDestnodeList());
		dc.setCols(clos);
		dc.setTcause(causes);
		dc.setCurrentDo(table.getCurrent());
		dc.setTotal(table.getTotalcount());
		dc.setFetchSize(table.getFetchSize());
		dc.setPropId(table.getPropId());
		dc.setPropName(table.getPropName());
		dc.setArearId(info.getDomainId());
		dc.setSignKeyValue(table.getSignValue());
		TDipPropDestnode destInfo = info.getDipPropDestnodeList().get(0);
		dc.setDestNodeId(destInfo.getDestNodeId());
		dc.setDestDatasourceId(destInfo.getDatasourceId());
		dc.setDestServerId(destInfo.getDestServerId());
	}
	/**
	 * A cached condition is reused only when the model has a non-empty field map; otherwise a
	 * fresh one is built. A freshly built one is not cached, so refreshTimestamp must be called to
	 * keep it.
	 */
	public static TimeStampCond getTimestampCondMap(BaseExtractComponent model){
		TimeStampCond tc = propTimeCond.get(model.getPropId());
		Map<String,String> feildsMap = model.getFeildsMap();
		if(tc == null || feildsMap == null  || feildsMap.size() == 0){
			tc = new TimeStampCond(model);
			tc.setTimeStampName(model.getTimestampName());
		}
		return tc;
	}
	public static void refreshTimestamp(String propId,TimeStampCond tc){
		propTimeCond.put(propId,tc);
	}
	public static TimeStampCond releaseStampCond(String propId){
		return propTimeCond.remove(propId);
	}
	public static void updateTimeStampTask(Object t, String md5MaxTime,String propId) throws Exception{
		// The timestamp is normalised to three fractional digits before storage.
		String ustr = checkEndl(t);
		String sql = "update t_dip_prop_table set LAST_TIME=?,MD5MAXTIME=? where prop_id=?";
		SystemJdbcTemplate.executeSqlupdate(sql, ustr,md5MaxTime,propId);
	}
	public static void updatePubTimeStampTask(Object t,String md5MaxTime,String pubId) throws Exception{
		String ustr = checkEndl(t);
		String sql = "update pub_db_resource set time_stamp=?,MD5MAXTIME=? where pub_resource_id=?";
		SystemJdbcTemplate.executeSqlupdate(sql, ustr,md5MaxTime,pubId);
	}
	/**
	 * Copies every prop entry into a new file message and sets the path as its file name.
	 */
	public static TlqMsgInfo getTlqFileMsgInfo(Map<String,Object> prop,String path){
		TlqFileMsgInfo  info = new TlqFileMsgInfo();
		info.putAll(prop);
		info.setFileName(path);
		return info;
	}
	// Pads the fractional seconds part to three digits
	private static String checkEndl(Object t){
		if(t == null){
			t = DateUtil.getDefaultTimestamp();
		}
		String ustr = t.toString();
		if(ustr.lastIndexOf(".") != -1){
			String endL = ustr.substring(ustr.lastIndexOf(".")+1);
			if(StringUtils.isNotBlank(endL)){
				if(endL.length() == 1){
					ustr = ustr+"00";
				}else if(endL.length() == 2){
					ustr = ustr+"0";
				}
			}
		}
		return ustr;
	}
}
