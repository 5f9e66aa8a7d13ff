/*
 * Handles management requests for a node. Most request handlers read their inputs from a
 * ControlRequest property map, check them, and perform one action: running SQL or a row count over
 * plain JDBC, reading schema text, setting up BCG tables or triggers through DBManager, querying
 * or changing CDC subscriptions, saving node codes to the system configuration, or sampling CPU,
 * memory, network and disk load through Sigar. The result, or a failure message, is wrapped in a
 * ControlResponse. The only static state is the logger and the DB_TYPES list that getDBSchemaCache
 * checks against. qrySysInfo calls the four Sigar probes one after another, and each probe opens
 * and closes its own Sigar instance.
 */
package com.pelbevia.dip.mng.manager;

import com.pelbevia.cdc.CDCDataServiceImpl;
import com.pelbevia.cdc.CDCJMXServiceImpl;
import com.pelbevia.cdc.CDCServerParams;
import com.pelbevia.dip.database.trigger.TrigerUtil;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.db.DBMetaDataTool;
import com.pelbevia.dip.mng.manager.node.SysInfo;
import com.pelbevia.dip.mng.manager.node.SysObjectInfo;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ti.cdc.common.subcription.model.SubFilterConfig;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.DBManager;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.OperateException;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.TriggerAtt;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static request handlers. Most handlers turn failures into fail responses.
 * initBcgTable, addTrigger and the CDCServerParams overload of unSubCDCTable throw instead.
 */
public class NodeManager {
	private static Logger logger = LoggerFactory.getLogger(NodeManager.class);
	
	/**
	 * Runs the semicolon-separated statements in SQL_CONTENT as one JDBC transaction. All five
	 * properties must be non-empty, the driver class is loaded by name, auto-commit is switched
	 * off, and each non-blank piece is executed in order with a single commit at the end. On an
	 * SQLException the connection is rolled back and the failing piece is named in the response.
	 */
	public static ControlResponse executeSql(ControlRequest request){
		Map<String,Object> map = request.getProperties();
		// The map is checked before any key is read, so a missing map gives one generic message
		// instead of five per-key ones.
		if(map==null || map.isEmpty()){
			logger.error("Request parameters is null.\r\n" +request);
			return  ControlResponse.constructFailResponse("Request parameters is null.");
		}
		
		String driver = (String)map.get(ControlParameters.ExecuteSQL.JDBC_DRIVER_NAME.toString()); 
		String url = (String)map.get(ControlParameters.ExecuteSQL.JDBC_URL.toString());
		String usr = (String)map.get(ControlParameters.ExecuteSQL.JDBC_USER.toString());
		String pwd = (String)map.get(ControlParameters.ExecuteSQL.JDBC_PWD.toString());
		String sql = (String)map.get(ControlParameters.ExecuteSQL.SQL_CONTENT.toString());
		
		if(driver==null || driver.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_DRIVER_NAME +" is null.");
		}
		if(url==null || url.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_URL +" is null.");
		}
		if(usr==null || usr.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_USER +" is null.");
		}
		if(pwd==null || pwd.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_PWD +" is null.");
		}
		
		if(sql==null || sql.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.SQL_CONTENT +" is null.");
		}
	
	    // For example, "delete from a;insert into b values(1);" splits into "delete from a" and
	    // "insert into b values(1)". String.split drops trailing empty strings, so a final
	    // semicolon adds no piece, and blank middle pieces such as those from ";;" are skipped in
	    // the loop.
	    String[] sqls = sql.split(";");
	
		Connection con = null;
		Statement stmt = null;
		String currentSQL = null;
		
		try {
			// Driver and URL are trimmed before use. User and password are passed exactly as
			// received.
			Class.forName(driver.trim());
			con = DriverManager.getConnection(url.trim(), usr, pwd);
			// With auto-commit off, no piece becomes visible until the commit after the loop. A
			// later failure can then be rolled back together with the earlier pieces.
			con.setAutoCommit(false);
			stmt = con.createStatement();
			for(int i=0;i<sqls.length;i++){
				// currentSQL lives outside the try so the SQLException handler can report which
				// piece failed. If the connection itself fails, it is still null and the message
				// shows [null].
				currentSQL = sqls[i];
				if(currentSQL==null || (currentSQL).trim().equals("")) continue;
				boolean b = stmt.execute(currentSQL);
				if(logger.isDebugEnabled()) logger.debug("currentSQL:[" +currentSQL+"],result:" +b);
			}
			con.commit();
			return new ControlResponse();
		}catch (RuntimeException e) {
			logger.error("error : ",e);
			return ControlResponse.constructFailResponse("Execute SQL failed, " , e);
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage());
			return ControlResponse.constructFailResponse("Execute SQL failed ", e);
		} catch (SQLException e) {
			// A failing rollback is only logged, so the response still carries the original SQL
			// error.
			try {
				if(con!=null) con.rollback();
			} catch (SQLException e1) {
				logger.error("error : ",e1);
			}
			logger.error("ExecuteSqlError: Current SQL is ["+currentSQL+"]",e);
			return ControlResponse.constructFailResponse("Execute SQL failed [" +currentSQL+ "]", e);
		} finally{
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error("NodeMananger.executeSql() - Close Sratement error.",e);
				}
			}
			
			if(con!=null){
				try {
					con.close();
				} catch (SQLException e) {
					logger.error("NodeMananger.executeSql() - Close Connection error.",e);
				}
			}
		}

	}
	
	
	/**
	 * Returns schema text produced by DBMetaDataTool for the given connection. DB type, driver,
	 * URL, user and password must be non-empty. Schema is optional and is passed on as read, even
	 * when null.
	 */
	public static ControlResponse getDBSchemaCache(ControlRequest request){
		logger.info("get dbSchemaCache...");
		Map<String,Object> props = request.getProperties();
		if(props==null || props.isEmpty()){
			return ControlResponse.constructFailResponse("Request properties is null.");
		}
		
		String dbType = (String)props.get(ControlParameters.QueryDBSchemaParameters.DB_TYPE.toString()); 
		String driver = (String)props.get(ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME.toString()); 
		String url = (String)props.get(ControlParameters.QueryDBSchemaParameters.JDBC_URL.toString());
		String usr = (String)props.get(ControlParameters.QueryDBSchemaParameters.JDBC_USER.toString());
		String pwd = (String)props.get(ControlParameters.QueryDBSchemaParameters.JDBC_PWD.toString());
		String schema = (String)props.get(ControlParameters.QueryDBSchemaParameters.SCHEMA.toString());
		
		if(dbType==null || dbType.equals("") || driver==null || driver.equals("") || url==null || url.equals("")
				|| usr==null || usr.equals("") || pwd==null || pwd.equals("")){
			return ControlResponse.constructFailResponse("One or more properties of "
					+ControlParameters.QueryDBSchemaParameters.DB_TYPE+","
					+ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME+","
					+ControlParameters.QueryDBSchemaParameters.JDBC_URL+","
					+ControlParameters.QueryDBSchemaParameters.JDBC_USER+","
					+ControlParameters.QueryDBSchemaParameters.JDBC_PWD+" is absent.");
		}
		
		// List.contains is an exact, case-sensitive match. "oracle" passes, "Oracle" is rejected.
		if(!DB_TYPES.contains(dbType)){
			return ControlResponse.constructFailResponse(ControlParameters.QueryDBSchemaParameters.DB_TYPE+"= " +dbType +" is invalid.");	
		}
		
		// The password is replaced by asterisks so it never reaches the log.
		logger.info("warp schema msg from datasource : url:[{}],usr:[{}],pwd:[{}],schema:[{}]",url,usr,"******",schema);
		DBMetaDataTool tool = new DBMetaDataTool();
		try {
			long st = System.currentTimeMillis();
			String content = tool.getSchemaContent(dbType,driver,url, usr, pwd, schema);
			ControlResponse response = new ControlResponse();
			response.setResposneContent(content);
			logger.info("get schema from datasource : url[{}] use time :[{}] ms",url,System.currentTimeMillis()-st);
			return response;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("error:",e);
			return ControlResponse.constructFailResponse("Can't get schema infomation, " ,e);
		}
		
	}
	
	/**
	 * Asks the CDC monitor over JMX for its extract names and returns that text as the response
	 * content.
	 */
	public static ControlResponse getCDCExtractNames(ControlRequest request){
		logger.info("get cdc extract names...");
		Map<String,Object> props = request.getProperties();
		if(props==null || props.isEmpty()){
			return ControlResponse.constructFailResponse("Request properties is null.");
		}
		
		String hostname = (String)props.get(ControlParameters.GetCDCExtractNamesParameters.HOSTNAME.toString()); 
		String monitor_port_str = (String)props.get(ControlParameters.GetCDCExtractNamesParameters.MONITOR_PORT.toString());
		String monitor_user = (String)props.get(ControlParameters.GetCDCExtractNamesParameters.MONITOR_USER.toString());
		String monitor_pwd = (String)props.get(ControlParameters.GetCDCExtractNamesParameters.MONITOR_PWD.toString());
		
		int monitor_port = -1;
		// The port is parsed before the other checks. A missing or non-numeric port, including
		// null, fails with the "should be a integer" message rather than the "absent" one.
		try {
			monitor_port = Integer.parseInt(monitor_port_str);
		} catch (Exception e) {
			return ControlResponse.constructFailResponse(ControlParameters.GetCDCExtractNamesParameters.MONITOR_PORT+"= " +monitor_port_str +" is invalid, should be a integer!");
		}
		// The port must lie in 0..65535 inclusive. For example, 70000 parses but is reported as
		// absent.
		if(hostname==null || hostname.equals("") || monitor_port<0 || monitor_port>65535
				|| monitor_user==null || monitor_user.equals("") || monitor_pwd==null || monitor_pwd.equals("")){
			return ControlResponse.constructFailResponse("One or more properties of "
					+ControlParameters.GetCDCExtractNamesParameters.HOSTNAME+","
					+ControlParameters.GetCDCExtractNamesParameters.MONITOR_PORT+","
					+ControlParameters.GetCDCExtractNamesParameters.MONITOR_USER+","
					+ControlParameters.GetCDCExtractNamesParameters.MONITOR_PWD+" is absent.");
		}
		
		logger.info("warp schema msg from datasource : hostname:[{}],monitor_port:[{}],monitor_user:[{}],monitor_pwd:[{}]",hostname,monitor_port,monitor_user,"******");
		// The original port string, not the parsed int, is handed to the JMX service. Parsing
		// serves only as validation.
		CDCJMXServiceImpl cdcJMXService = new CDCJMXServiceImpl(hostname, monitor_port_str, monitor_user, monitor_pwd);
		try {
			long st = System.currentTimeMillis();
			String content = cdcJMXService.getCDCExtractNames();
			ControlResponse response = new ControlResponse();
			response.setResposneContent(content);
			logger.info("get cdc extract names : hostname[{}] use time :[{}] ms",hostname,System.currentTimeMillis()-st);
			return response;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("error:",e);
			return ControlResponse.constructFailResponse("Can't get cdc extract names, " ,e);
		}
	}
	
	/**
	 * Removes a table subscription, reading its inputs straight from the property map. The map
	 * must not be null, since it is not checked. Only hostname, port, user and password are
	 * validated; subName and extractName are passed on as read.
	 */
	public static ControlResponse unSubCDCTable(Map<String,Object> props){
		logger.info("unSub cdc table...");
		
		String hostname = (String)props.get(ControlParameters.UNSubCDCTableParameters.HOSTNAME.toString()); 
		String cdcPortStr = (String)props.get(ControlParameters.UNSubCDCTableParameters.CDC_PORT.toString());
		String cdcUser = (String)props.get(ControlParameters.UNSubCDCTableParameters.CDC_USER.toString());
		String cdcPWD = (String)props.get(ControlParameters.UNSubCDCTableParameters.CDC_PWD.toString());
		String extractName = (String)props.get(ControlParameters.UNSubCDCTableParameters.EXTRACT_NAME.toString());
		
		String subName = (String)props.get(ControlParameters.UNSubCDCTableParameters.SUB_NAME.toString());
		
		int cdc_port = -1;
		try {
			cdc_port = Integer.parseInt(cdcPortStr);
		} catch (Exception e) {
			return ControlResponse.constructFailResponse(ControlParameters.UNSubCDCTableParameters.CDC_PORT+"= " +cdcPortStr +" is invalid, should be a integer!");
		}
		if(hostname==null || hostname.equals("") || cdc_port<0 || cdc_port>65535
				|| cdcUser==null || cdcUser.equals("") || cdcPWD==null || cdcPWD.equals("")){
			return ControlResponse.constructFailResponse("One or more properties of "
					+ControlParameters.UNSubCDCTableParameters.HOSTNAME+","
					+ControlParameters.UNSubCDCTableParameters.CDC_PORT+","
					+ControlParameters.UNSubCDCTableParameters.CDC_USER+","
					+ControlParameters.UNSubCDCTableParameters.CDC_PWD+","
					+ControlParameters.UNSubCDCTableParameters.SUB_NAME+","
					+ControlParameters.UNSubCDCTableParameters.EXTRACT_NAME+" is absent.");
		}
		
		CDCDataServiceImpl cdcDataService = new CDCDataServiceImpl(subName,hostname, cdcPortStr, cdcUser, cdcPWD);
		try {
			long st = System.currentTimeMillis();
			// The boolean returned by the data service becomes the response content as it is.
			boolean content = cdcDataService.unSubscriptionTable(extractName);
			ControlResponse response = new ControlResponse();
			response.setResposneContent(content);
			logger.info("unSub cdc table : hostname[{}] subname[{}]  use time :[{}] ms",hostname,subName,System.currentTimeMillis()-st);
			return response;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("error:",e);
			return ControlResponse.constructFailResponse("Can't unSub cdc table, " ,e);
		}
	}
	
	/**
	 * Variant for callers that already hold CDCServerParams. It performs no validation, logs and
	 * rethrows any exception, and otherwise returns what unSubscriptionTable reports.
	 */
	public static boolean unSubCDCTable(CDCServerParams cdcSerevrParams) throws Exception{
		boolean content=false;
		logger.info("unSub cdc table...");
		CDCDataServiceImpl cdcDataService = new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(),cdcSerevrParams.getCdcIP(), cdcSerevrParams.getCdcPort(), cdcSerevrParams.getCdcUser(), cdcSerevrParams.getCdcPWD());	
		try {
			long st = System.currentTimeMillis();
			content = cdcDataService.unSubscriptionTable(cdcSerevrParams.getCdcExtractName());
			logger.info("unSub cdc table : hostname[{}] subname[{}]  use time :[{}] ms",cdcSerevrParams.getCdcIP(),cdcSerevrParams.getCdcSubName(),System.currentTimeMillis()-st);
		} catch (Exception e) {
			logger.error("unSub cdc table error:",e);
			throw e;
		}
		logger.info("unSub cdc table success.");
		return content;
	}
	
	/**
	 * Creates the BCG objects when OP_CODE is "1" and deletes them when it is "2". Any other
	 * value, including null, throws OperateException. Connection properties are not checked here.
	 */
	public static ControlResponse initBcgTable(ControlRequest request) throws OperateException {
		Map<String,Object> map = request.getProperties();
		String DB_TYPE = (String)map.get(ControlParameters.InitDBParameters.DB_TYPE.toString());
		String  JDBC_DRIVER_NAME= (String)map.get(ControlParameters.InitDBParameters.JDBC_DRIVER_NAME.toString());
		String  JDBC_PWD= (String)map.get(ControlParameters.InitDBParameters.JDBC_PWD.toString());
		String  JDBC_USER= (String)map.get(ControlParameters.InitDBParameters.JDBC_USER.toString());
		String  JDBC_URL= (String)map.get(ControlParameters.InitDBParameters.JDBC_URL.toString());
		String  OP_CODE= (String)map.get(ControlParameters.InitDBParameters.OP_CODE.toString());
		// The schema is read under the literal key "schemaName", not through an InitDBParameters
		// constant.
		String schemaInfo = (String)map.get("schemaName");
		DBManager db = new DBManager();
		db.setSchemaInfo(schemaInfo);
		ControlResponse response = new ControlResponse();
		// The same success text is returned for both creation and deletion.
		String result="Init Bcg Table successed.";
		if(OP_CODE!=null && OP_CODE.equals("1")){
			db.initializeBCG(DB_TYPE, JDBC_URL, JDBC_DRIVER_NAME, JDBC_USER, JDBC_PWD);
		}else if(OP_CODE!=null && OP_CODE.equals("2")){
			db.delBCG(DB_TYPE, JDBC_URL, JDBC_DRIVER_NAME, JDBC_USER, JDBC_PWD);
		}else{
			throw new OperateException("unknwn OP_CODE.");
		}
		logger.info("init " +schemaInfo+".BCG_DXP end.");
		response.setResposneContent(result);
		return response;
	}
	
	/**
	 * Builds insert, update and delete trigger descriptions for one table and hands the ones
	 * selected by TRIGGERMODE to DBManager.addTrigger. Only OperateException is caught, logged and
	 * rethrown; other runtime exceptions pass through unlogged.
	 */
	public static void addTrigger(ControlRequest request) throws OperateException {
		Map<String,Object> map = request.getProperties();
		String DB_TYPE = (String)map.get(ControlParameters.QueryDBSchemaParameters.DB_TYPE.toString());
		String  JDBC_DRIVER_NAME= (String)map.get(ControlParameters.QueryDBSchemaParameters.JDBC_DRIVER_NAME.toString());
		String  JDBC_PWD= (String)map.get(ControlParameters.QueryDBSchemaParameters.JDBC_PWD.toString());
		String  JDBC_USER= (String)map.get(ControlParameters.QueryDBSchemaParameters.JDBC_USER.toString());
		String  JDBC_URL= (String)map.get(ControlParameters.QueryDBSchemaParameters.JDBC_URL.toString());
		String  TABLENAME= (String)map.get(ControlParameters.QueryDBSchemaParameters.TABLENAME.toString());
		String  cums= (String)map.get(ControlParameters.QueryDBSchemaParameters.TABLENAMELIST.toString());
		String  cumTypes= (String)map.get(ControlParameters.QueryDBSchemaParameters.TABLETYPELIST.toString());
		String schemaName = (String)map.get(ControlParameters.QueryDBSchemaParameters.SCHEMANAME.toString());
		String serviceName = (String)map.get(ControlParameters.QueryDBSchemaParameters.SERVICENAME.toString());
		String triggerMode = (String)map.get(ControlParameters.QueryDBSchemaParameters.TRIGGERMODE.toString());
		DBManager db = new DBManager();
		db.setSchemaInfo(schemaName);
		try {	
			// Tables are qualified as schema.TABLE. The service id becomes schema_serviceName, for
			// example "HR" and "svc" give "HR_svc".
			String tableName =schemaName+"."+TABLENAME ;
			// The trigger type name is looked up under the "doTypeName" key of the service data
			// for the qualified table.
			Map serviceData = TrigerUtil.getServiceData(tableName);
			String typeName = (String)serviceData.get("doTypeName");
			String serviceNameId = schemaName +"_"+serviceName;
			ArrayList<TriggerAtt> triggList = new ArrayList<TriggerAtt>() ;
			ArrayList<String> matchList = new ArrayList<String>();
			// The two comma lists are walked by the same index, so the type list needs at least as
			// many entries as the name list. For example, "ID,NAME" with "NUMBER,VARCHAR" yields
			// [ID, NUMBER, NAME, VARCHAR].
			String[] cumList = cums.split(",");
			String[] cumTypesList = cumTypes.split(",");
		   // column names and types are stored alternately
		   for(int i=0;i<cumList.length;i++){
		        matchList.add(cumList[i].toString());
		        matchList.add(cumTypesList[i].toString());
		   }
			TriggerAtt triggAttIn = new TriggerAtt();
			triggAttIn.setActionType("insert");
			triggAttIn.setTableName(tableName);
			triggAttIn.setTypeName(typeName);
			triggAttIn.setCycleTrigger(false);
			// The same list object is given to all three trigger descriptions.
			triggAttIn.setMatchingColAL(matchList);
			
			TriggerAtt triggAttUp = new TriggerAtt();
			triggAttUp.setActionType("update");
			triggAttUp.setTableName(tableName);
			triggAttUp.setTypeName(typeName);
			triggAttUp.setCycleTrigger(false);
			triggAttUp.setMatchingColAL(matchList);
			
			TriggerAtt triggAttDel = new TriggerAtt();
			triggAttDel.setActionType("delete");
			triggAttDel.setTableName(tableName);
			triggAttDel.setTypeName(typeName);
			triggAttDel.setCycleTrigger(false);
			triggAttDel.setMatchingColAL(matchList);
			
			// Each letter selects one trigger, and the match is case-sensitive. "IU" adds insert
			// and update, "D" adds only delete, and "iu" adds none.
			if(triggerMode.indexOf("I")>=0){
			triggList.add(triggAttIn);
			}
			if(triggerMode.indexOf("U")>=0){
			triggList.add(triggAttUp);
			}
			if(triggerMode.indexOf("D")>=0){
			triggList.add(triggAttDel);
			}
			db.addTrigger(DB_TYPE,JDBC_URL,JDBC_DRIVER_NAME,JDBC_USER,JDBC_PWD,triggList,serviceName,serviceNameId);
		} catch (OperateException e) {
			logger.error("create trigger error : ",e);
			throw e;
		}
	}
	
	/**
	 * Updates any of the local, upper and management node codes in the system configuration, then
	 * saves it. A code that is null is left unchanged. An empty string is not null, so it is
	 * written.
	 */
	public static ControlResponse maintainNodeCodes(ControlRequest request){
		Map<String,Object> map = request.getProperties();
		String _localCode = (String)map.get(ControlParameters.NodeCodesParameters.LOCAL_NODE_CODE.toString());
		String _upperCode = (String)map.get(ControlParameters.NodeCodesParameters.UPPER_NODE_CODE.toString());
		String _mngCode = (String)map.get(ControlParameters.NodeCodesParameters.MNG_NODE_CODE.toString());
		
		// The request fails only when all three codes are null. Supplying any one of them is
		// enough to proceed.
		if( _localCode==null && _upperCode==null && _mngCode==null){
			return ControlResponse.constructFailResponse("New values of NodeCodes["
					+ControlParameters.NodeCodesParameters.LOCAL_NODE_CODE+","
					+ControlParameters.NodeCodesParameters.UPPER_NODE_CODE+","
					+ControlParameters.NodeCodesParameters.MNG_NODE_CODE+","
					+"] are null, do nothing."
					);
		}
		
		SysConfiger sysConfiger = MngAgent.getSysConfiger();
		if( _localCode!=null){
			sysConfiger.setProperty(ConfigKeys.local_node_code.getKey(),_localCode);
		}
		if( _upperCode!=null){
			sysConfiger.setProperty(ConfigKeys.up_node_code.getKey(), _upperCode);
		}
		if( _mngCode!=null){
			sysConfiger.setProperty(ConfigKeys.mng_node_code.getKey(), _mngCode);
		}
		
		try {
			// Saving happens once, after all provided codes are set. A save failure is returned as
			// a fail response with the exception text appended.
			sysConfiger.save();
			return new ControlResponse();
		} catch (Exception e) {
			logger.error("Set Node codes failed",e);
			return ControlResponse.constructFailResponse("Set Node codes failed,"+e);
		}
		
	}
	
	/**
	 * Collects the four probe results into one SysInfo and returns it as JSON. Each probe reports
	 * its own failure in a remark instead of throwing, so the JSON is built even when some
	 * readings fail. The call takes at least about one second whenever the network probe finds its
	 * interface up.
	 */
	public static ControlResponse qrySysInfo(){
		
		SysObjectInfo cpuInfo = qrySysCpu();
		
		SysObjectInfo memInfo = qrySysMem();
		
		SysObjectInfo netInfo = qrySysNet();
		
		SysObjectInfo diskInfo = qrySysDisk();
		
		SysInfo sys = new SysInfo();
		sys.setCpuInfo(cpuInfo);
		sys.setMemInfo(memInfo);
		sys.setNetInfo(netInfo);
		sys.setDiskInfo(diskInfo);
		
		ControlResponse response = new ControlResponse();
		String json = JsonHelper.toJson(sys);
		response.setResposneContent(json);
		return response;
	}
	
	/**
	 * Reports CPU load as a percentage with max 100. current is the mean combined usage over all
	 * CPUs Sigar lists.
	 */
	public static SysObjectInfo qrySysCpu(){
		SysObjectInfo cpuInfo = new SysObjectInfo();
		Sigar sigar = new Sigar();
		cpuInfo.setMax(100);
		try {
			CpuPerc[] cpuPercs = sigar.getCpuPercList();
			int i = 0;
			double total = 0;
			for (CpuPerc cpuPerc : cpuPercs) {
				i++;
				total += cpuPerc.getCombined() * 100;

			}
			// The cast applies to total before the integer division. Two CPUs at 0.30 and 0.519
			// combined give total 81.9, which becomes 81, then 81 / 2 = 40.
			int current = (int) total / i;
			cpuInfo.setCurrent(current);
		} catch (Exception e) {
			cpuInfo.setRemark("Can't read CpuInfo,"+e.toString());
			return cpuInfo;
		} catch(Error e){
			cpuInfo.setRemark("Can't read CpuInfo,"+e.toString());
			return cpuInfo;
		} finally{
			// The Sigar instance is closed on every path, including the early returns from the
			// catch blocks.
			sigar.close();
		}
		return cpuInfo;
	}
	
	/**
	 * Reports memory in megabytes: max is total memory and current is used memory. For example,
	 * 8589934592 bytes / 1024 / 1024 = 8192.
	 */
	public static SysObjectInfo qrySysMem(){
		SysObjectInfo info = new SysObjectInfo();
		
		Sigar sigar = new Sigar();
		try {
			Mem mem = sigar.getMem();
			long total = mem.getTotal() / 1024 / 1024;
			long used = mem.getUsed() / 1024 / 1024;
			info.setMax((int)total);
			info.setCurrent((int)used);
		} catch (Exception e) {
			info.setRemark("Can't read MemInfo,"+e.toString());
			return info;
		} catch(Error e){
			info.setRemark("Can't read MemInfo,"+e.toString());
			return info;
		} finally{
			sigar.close();
		}
		return info;
	}
	
	/**
	 * Measures traffic on the interface whose address equals the configured local JMX IP. max is
	 * that interface's speed as reported by Sigar, and current is received plus sent bytes per
	 * second. If no interface matches, max and current keep their SysObjectInfo defaults and no
	 * remark is set.
	 */
	public static SysObjectInfo qrySysNet(){
		SysObjectInfo info = new SysObjectInfo();
		
		Sigar sigar = new Sigar();
		try {
			String ip = MngAgent.getSysConfiger().getLocalJmxIp();
			String[] ifNames = sigar.getNetInterfaceList();
			for (int i = 0; i < ifNames.length; i++) {
				String name = ifNames[i];
				NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);
				// Interfaces whose address differs from the JMX IP are skipped, so only the
				// interface the node is reached on is measured.
				if(!ifconfig.getAddress().equals(ip)){
					continue;
				}
				
				long max = sigar.getNetInterfaceStat(ifconfig.getName()).getSpeed();
				info.setMax((int)max);
				// flag bit 1: interface is up
				if ((ifconfig.getFlags() & NetFlags.IFF_UP) > 0L) {
					long start = System.currentTimeMillis();
					NetInterfaceStat statStart = sigar.getNetInterfaceStat(name);
					long rxBytesStart = statStart.getRxBytes();
					long txBytesStart = statStart.getTxBytes();
					
					// An interrupted sleep is ignored. The rate below divides by the elapsed time
					// actually measured, not by 1000, so a shorter wait still gives a per-second
					// figure.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					
					long end = System.currentTimeMillis();
					NetInterfaceStat statEnd = sigar.getNetInterfaceStat(name);
					long rxBytesEnd = statEnd.getRxBytes();
					long txBytesEnd = statEnd.getTxBytes();

					// Example: rx grows by 500000 bytes and tx by 250000 bytes over 1000 ms, so
					// rxbps 500000 + txbps 250000 gives current 750000.
					long rxbps = (rxBytesEnd - rxBytesStart) * 1000 / (end - start);
					long txbps = (txBytesEnd - txBytesStart) * 1000 / (end - start);
					long total = rxbps + txbps;
					info.setCurrent((int)total);
					// The first matching interface that is up ends the search with its reading.
					return info;
				}else{
					// A matching interface that is down gets current 0 and a remark, and the loop
					// goes on to any further interfaces.
					info.setCurrent(0);
					info.setRemark("Some problemss on NetInterfaceConfig:"+ip);
				}
			}
		} catch (Exception e) {
			info.setRemark("Can't read NetLoadInfo in SysNetMonitor" + e.toString());
			return info;
		} catch(Error e){
			info.setRemark("Can't read NetLoadInfo in SysNetMonitor,"+e.toString());
			return info;
		} finally{
			sigar.close();
		}
		return info;
	}
	
	/**
	 * Reports usage of the file system holding the process's working directory. Sigar's total and
	 * used figures are divided by 1024 and cast to int.
	 */
	public static SysObjectInfo qrySysDisk(){
		SysObjectInfo info = new SysObjectInfo();
		
		Sigar sigar = new Sigar();
		try {
			FileSystemUsage usage = sigar.getFileSystemUsage(new File(".").getAbsolutePath());
			int total = (int)(usage.getTotal() / 1024);
			int used = (int)(usage.getUsed() / 1024);
			info.setCurrent(used);
			info.setMax(total);
		} catch (Exception e) {
			info.setRemark("Can't read diskInfo, " + e.toString());
			return info;
		} catch(Error e){
			info.setRemark("Can't read diskInfo,"+e.toString());
			return info;
		} finally{
			sigar.close();
		}
		return info;
	}
	
	/**
	 * Accepted values for DB_TYPE in getDBSchemaCache. The list is filled once by the static
	 * initializer below, which runs when the class is initialised, before any handler executes.
	 */
	public static List<String> DB_TYPES = new ArrayList<String>();
	static{
		DB_TYPES.add("oracle");
		DB_TYPES.add("oracle8");
		DB_TYPES.add("mysql");
		DB_TYPES.add("sqlserver");
		DB_TYPES.add("sqlserver2005");
		DB_TYPES.add("sybase");
		DB_TYPES.add("db2");
		DB_TYPES.add("mysql5");
		DB_TYPES.add("DM");//dm -dm 达梦数据库
		DB_TYPES.add("KingBase");//人大金仓
		DB_TYPES.add("gbase8t");//gbase -南大通用
		DB_TYPES.add("gbase8s");
		DB_TYPES.add("informix");
		DB_TYPES.add("sr");
	}
	
	/**
	 * 统计表记录数
	 * @param request
	 * @return
	 */
	public static ControlResponse executeCountSql(ControlRequest request){
		// Counts the rows of schema.tableName and returns the number in a success response. The
		// JDBC setup and error handling match executeSql.
		int count = 0;
		Map<String,Object> map = request.getProperties();
		if(map==null || map.isEmpty()){
			logger.error("Request parameters is null.\r\n" +request);
			return  ControlResponse.constructFailResponse("Request parameters is null.");
		}
		
		String driver = (String)map.get(ControlParameters.ExecuteSQL.JDBC_DRIVER_NAME.toString()); 
		String url = (String)map.get(ControlParameters.ExecuteSQL.JDBC_URL.toString());
		String usr = (String)map.get(ControlParameters.ExecuteSQL.JDBC_USER.toString());
		String pwd = (String)map.get(ControlParameters.ExecuteSQL.JDBC_PWD.toString());
		// Schema is read under the QueryDBSchemaParameters key and tableName under a literal key.
		// Neither is checked, and both are concatenated into the SQL as given.
		String schema = (String)map.get(ControlParameters.QueryDBSchemaParameters.SCHEMA.toString());
		String tableName = (String)map.get("tableName");
		
		if(driver==null || driver.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_DRIVER_NAME +" is null.");
		}
		if(url==null || url.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_URL +" is null.");
		}
		if(usr==null || usr.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_USER +" is null.");
		}
		if(pwd==null || pwd.equals("")){
			return  ControlResponse.constructFailResponse(ControlParameters.ExecuteSQL.JDBC_PWD +" is null.");
		}
		// Example: schema "HR" and tableName "EMP" give "select count(*) from HR.EMP".
		String sql = "select count(*) from " + schema +"." +tableName;
		
		Connection con = null;
		Statement stmt = null;
		
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, usr, pwd);
			con.setAutoCommit(false);
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// count(*) without GROUP BY returns exactly one row, so the first next() positions on
			// it before getInt(1) reads the count.
			rs.next();
			count = rs.getInt(1);
			
			if(logger.isDebugEnabled()) logger.debug("count sql:[" +sql+"],count:" +count);
			return  ControlResponse.constructSuccessResponse(count);
		}catch (RuntimeException e) {
			logger.error("error : ",e);
			return ControlResponse.constructFailResponse("Execute SQL failed, " , e);
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage());
			return ControlResponse.constructFailResponse("Execute SQL failed ", e);
		} catch (SQLException e) {
			try {
				if(con!=null) con.rollback();
			} catch (SQLException e1) {
				logger.error("error : ",e1);
			}
			logger.error("Current SQL is ["+sql+"]",e);
			return ControlResponse.constructFailResponse("Execute SQL failed [" +sql+ "]", e);
		} finally{
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error("Close Sratement error.",e);
				}
			}
			
			if(con!=null){
				try {
					con.close();
				} catch (SQLException e) {
					logger.error("Close Connection error.",e);
				}
			}
		}

	}

	/**
	 * 动态添加 表 订阅信息
	 * @param tableName
	 * @param cdcSerevrParams
	 * @param schemaName
	 * @param columnInfo
	 */
	public static void addCDCSubTable(String tableName, CDCServerParams cdcSerevrParams, String schemaName, LinkedHashMap<String, String> columnInfo){
		CDCDataServiceImpl cdcDataService = new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(),cdcSerevrParams.getCdcIP(), cdcSerevrParams.getCdcPort(), 
				cdcSerevrParams.getCdcUser(), cdcSerevrParams.getCdcPWD());	
		String ifSucc = cdcDataService.startSubscriptionTable(tableName, cdcSerevrParams.getCdcExtractName(), schemaName, columnInfo);
		if(ifSucc.equals("true")){
			logger.info("add TongCDC subtableinfo success,the sub name : "+cdcSerevrParams.getCdcSubName());
		}else{
			logger.error("add TongCDC subtableinfo error."+ifSucc);
		}
	}
	
	/**
	 * 检查是否存在订阅，false 不存在
	 * @param cdcSerevrParams
	 * @return
	 */
	public static boolean checkIfExistSubname(CDCServerParams cdcSerevrParams){
		CDCDataServiceImpl cdcDataService = new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(),cdcSerevrParams.getCdcIP(), cdcSerevrParams.getCdcPort(), 
				cdcSerevrParams.getCdcUser(), cdcSerevrParams.getCdcPWD());	
		return cdcDataService.ifExistSubName(cdcSerevrParams.getCdcExtractName(), cdcSerevrParams.getCdcSubName());
	}
	
	/**
	 * 检查是否订阅的字段正确，true 不正确
	 * @param cdcSerevrParams
	 * @param columnInfo
	 * @return
	 */
	public static boolean checkSubColumns(CDCServerParams cdcSerevrParams, LinkedHashMap<String, String> columnInfo){
		CDCDataServiceImpl cdcDataService = new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(),cdcSerevrParams.getCdcIP(), cdcSerevrParams.getCdcPort(), 
				cdcSerevrParams.getCdcUser(), cdcSerevrParams.getCdcPWD());	
		SubFilterConfig subFilterConfig = cdcDataService.getSubDetailInfo(cdcSerevrParams.getCdcExtractName(), cdcSerevrParams.getCdcSubName());
		if(subFilterConfig==null) return true; 
		// Only the first table of the subscription is compared.
		List<SubFilterConfig.Column> cs = subFilterConfig.getTables().get(0).getColumns();
		LinkedHashMap<String, String> cdcColumn = new LinkedHashMap<String, String>();
		for(SubFilterConfig.Column sc:cs){
			cdcColumn.put(sc.getName(), sc.getType());
		}
		// Map equality compares name/type pairs and ignores order. {ID=NUMBER, NAME=VARCHAR}
		// equals the same entries in reverse order, giving false, while a type of "number" instead
		// of "NUMBER" gives true.
		return !columnInfo.equals(cdcColumn);
	}
	
}
