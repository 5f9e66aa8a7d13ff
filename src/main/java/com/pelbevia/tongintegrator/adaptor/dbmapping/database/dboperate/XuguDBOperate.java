/*
 * Sets up a change-capture scheme in the database. It creates four BCG_*_DXP tables, registers
 * service and type names in them, and installs row-level triggers that copy up to ten column
 * values of each inserted, updated or deleted row into BCG_MSG_DXP. Each trigger body looks up its
 * service and type ids by name, so addService and addType must store names in exactly the form the
 * trigger text matches. Object existence is answered from the cached list objal of lowercased
 * table and procedure names, which is reloaded from the SYSDBA.sv_* catalog views on demand. Each
 * public method throws OperateException when isValid() is false.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBOperate implementation that reads the SYSDBA.sv_tables, sv_procedures, sv_schemas and
 * sv_triggers catalog views and builds its trigger SQL as text, quoting names and literals with
 * the two escape helpers at the end of the class.
 */
public class XuguDBOperate extends DBOperate {

	
	/**
	 * 日志记录器
	 */
	private static final Logger logger = LoggerFactory.getLogger(XuguDBOperate.class);
	
	/**
	 * Drops and recreates the four tables in a fixed order, so any queued messages, registered
	 * services and types and trigger rows already stored are lost. One Statement is reused for
	 * every drop and create and is closed in finally. The method returns true or throws an
	 * OperateException wrapping the first SQLException, and no later table is touched after that
	 * failure.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		if( !isValid() )
			throw new OperateException("DB connection is not available.");
		
		//定义创建表时用的sql语句
		Statement stm = null;
		// MsgId is an identity column numbered from 1 in steps of 1 and is the primary key. The
		// ten MsgParam columns receive the captured column values that the triggers built in
		// addTrigger insert, and those triggers also set MsgStatus to 'NEW'.
		String strBCG_Msg = " create table BCG_MSG_DXP (" +
				" MsgServiceId INTEGER not null,"+
				" MsgTypeId INTEGER not null,"+
				" MsgQueuedAt \tDATETIME,"+
				" MsgQueuedAtSeqNo INTEGER,"+
				" MsgStatus \tVARCHAR(10) not null,"+
				" MsgDeliveredAt \tDATE,"+
				" MsgFailedText \tVARCHAR(255),"+
				" OperationType \tVARCHAR(10),"+
				" MsgParam1 \tVARCHAR(255),"+
				" MsgParam2 \tVARCHAR(255),"+
				" MsgParam3    VARCHAR(255),"+
				" MsgParam4 \tVARCHAR(255),"+
				" MsgParam5  \tVARCHAR(255),"+
				" MsgParam6 \tVARCHAR(255),"+
				" MsgParam7 \tVARCHAR(255),"+
				" MsgParam8    VARCHAR(255),"+
				" MsgParam9 \tVARCHAR(255),"+
				" MsgParam10 \tVARCHAR(255),"+
				" MsgId\t\tINTEGER identity(1,1),"+
				" MsgSpid INTEGER,"+
				" constraint pk_BCG_Msg_MsgId primary key(MsgId))";
	    
		// MsgTypeName is unique, so addType fails for a name that is already stored; the identity
		// MsgTypeId is the value the trigger body selects into typeid.
		String strBCG_MsgType = "create table BCG_MsgType_DXP ( "+
			"MsgTypeId    \tINTEGER identity(1,1),"+
			"MsgTypeName     VARCHAR(255),"+
			"MsgTypeDesc     VARCHAR(255),"+
			"MsgSprocName    VARCHAR(92),"+
			"constraint pk_BCG_MsgType_MsgTypeId primary key(MsgTypeId),"+
			"constraint bcg_type_idx1 unique(MsgTypeName))";
		
		// Same layout as the type table: MsgServiceName is unique, and the identity MsgServiceId
		// is the value the triggers read into serviceid.
		String strBCG_MsgService = " create table BCG_MsgService_DXP ("+
			"MsgServiceId    INTEGER identity(1,1),"+
			"MsgServiceName  VARCHAR(255),"+
			"MsgServiceDesc  VARCHAR(255),"+
			"constraint pk_BCG_MsgService_MsgServiceId primary key(MsgServiceId),"+
			"constraint bcg_service_idx1 unique(MsgServiceName))";
		
		// Has no primary key or unique constraint, so the database does not reject duplicate rows
		// here.
		String strBCG_Trigger ="create table BCG_Trigger_DXP ("+
			"ServiceNameID    VARCHAR(100),"+
			"TableName\t\tVARCHAR(255),"+
			"TypeName         VARCHAR(255),"+
			"TriggerName      VARCHAR(255),"+
			"ActionType       VARCHAR(60))";
		
		try{
			    stm = con.createStatement();
			    //-- Create Table BCG_Msg_DXP
			    if(isObjExist(dbname,"BCG_MSG_DXP", true)){
			    	logger.info("BCG_MSG_DXP exist now to drop.");
					stm.executeUpdate("drop table BCG_MSG_DXP");
					logger.info("BCG_MSG_DXP drop success.");
			    }
				logger.info("now to create BCG_MSG_DXP.");
				stm.executeUpdate(strBCG_Msg);
				if(logger.isDebugEnabled())
					logger.debug("create BCG_MSG_DXP sql:"+strBCG_Msg);
			   
			    //-- Create Table BCG_MsgType_DXP
			    if (isObjExist(dbname,"BCG_MsgType_DXP", false)){
			    	logger.info("BCG_MsgType_DXP exist now to drop.");
					stm.executeUpdate("drop table BCG_MsgType_DXP");
					logger.info("BCG_MsgType_DXP drop success.");
			    }
				logger.info("now to create BCG_MsgType_DXP.");
				if(logger.isDebugEnabled())
					logger.debug("create BCG_MsgType_DXP sql:"+strBCG_MsgType);
				stm.executeUpdate(strBCG_MsgType);
			    
			    //-- Create Table BCG_MsgService_DXP
			    if (isObjExist(dbname,"BCG_MsgService_DXP",false)){
			    	logger.info("BCG_MsgService_DXP exist now to drop.");
					stm.executeUpdate("drop table BCG_MsgService_DXP");
					logger.info("BCG_MsgService_DXP drop success.");
			    }
				logger.info("now to create BCG_MsgService_DXP.");
				if(logger.isDebugEnabled())
					logger.debug("create BCG_MsgService_DXP sql:"+strBCG_MsgService);
				stm.executeUpdate(strBCG_MsgService);
			    
			    //-- Create Table BCG_Trigger_DXP
			    if (isObjExist(dbname,"BCG_Trigger_DXP",false)){
			    	logger.info("BCG_Trigger_DXP exit now to drop.");
					stm.executeUpdate("drop table BCG_Trigger_DXP");
					logger.info("BCG_Trigger_DXP drop success.");
			    }
				logger.info("now to create BCG_Trigger_DXP.");
				if(logger.isDebugEnabled())
					logger.debug("create BCG_Trigger_DXP sql:"+strBCG_Trigger);
				stm.executeUpdate(strBCG_Trigger);
		}catch (SQLException e){
			logger.error("create BCG_DXP tables error:"+e.getMessage());
			throw new OperateException(e);
		}finally{
			closeStatement(stm);
		}
		// Reached only when all four creates succeeded.
		return true;
	}
	
	/**
	 * 查看数据库是否存在同名触发器
	 * @param triggername
	 * @return
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggername){
		if(!isValid())
			return false;
		if(triggername.startsWith("\"")){
			triggername = triggername.substring(1);
		}
		if(triggername.endsWith("\"")){
			triggername = triggername.substring(0,triggername.length()-1);
		}
    	PreparedStatement stm = null;
    	ResultSet rs = null;
		String selectsql  = null;
		boolean rsFlag = false;
		// The name is bound as a parameter and matched exactly, with no schema condition.
		selectsql ="select name from SYSDBA.sv_triggers where name  = ?";
		try
		{
			stm = con.prepareStatement(selectsql);
			stm.setString(1, triggername);
			rs = stm.executeQuery();
			// Only whether at least one row exists matters.
			if(rs.next()){
				rsFlag = true;
			}    	    	
		}catch(SQLException e){
			e.printStackTrace();
			logger.error("query BCG_Trigger_DXP,trigger name is " + triggername,e);
		}finally
		{
			// Close errors are only logged and do not change the result.
			try {
				if(rs!=null)rs.close();
				if(stm!=null)stm.close();
			}catch (SQLException e) {
				logger.error("error:"+e.getMessage());
			}
		}
		return rsFlag;
	}
	
	/*
	 * <p/> <BR>方法名: addTrigger </BR> <BR>功能描述: 添加触发器 </BR> <BR>参数说明:
	 * tablename 表名 actiontype 操作类型 servicename 服务名 typename 类型名
	 * al 参数输入的字段
	 */
	@Override
	public boolean addTrigger(String tablename ,String actiontype , String servicename ,String typename,ArrayList al,String serviceNameID) throws OperateException{
	
		if ( !isValid() )
			throw new OperateException("DB connection is not available.");

		if ( ( tablename == null ) || ( actiontype == null ) || ( servicename == null ) || ( typename == null ) || ( al == null) )
		{
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		
		// Lowercased first because the value is spliced into the trigger text ("after update") and
		// into the OPERATIONTYPE value, and is also passed to generateTriggerName.
		actiontype = actiontype.toLowerCase();
		String triggername = "\""+generateTriggerName(tablename,actiontype)+"\"";
		// Keeps generating a name until ifExitSameTriggerName reports that no trigger has it.
		while(ifExitSameTriggerName(triggername)) {
			triggername = "\""+generateTriggerName(tablename,actiontype)+"\"";
		}
		String isNew = null;
		// Insert and update triggers read the NEW row and delete triggers read the OLD row; any
		// other action type is rejected before any SQL is built.
		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
			isNew = "NEW";
		else if (actiontype.equalsIgnoreCase("delete"))
			isNew = "OLD";
		else
			throw new OperateException("The action type of trigger is unknown.");
		
		
//	  	处理参数
		int num = al.size()/2;
		// al holds column name and type pairs, so num is the number of pairs. Integer division
		// drops an odd trailing element, so a size of 5 gives 2, and a list of fewer than two
		// elements gives 0 and throws.
		if (num == 0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		
//		当模式不为空时,将表名转换为带模式的表名
		int schemaIndex = tablename.lastIndexOf(".");
		// Splits at the last dot only, so "app.orders" becomes "app"."orders" with each part
		// quote-escaped. A name without a dot is used as given.
		if (schemaIndex >= 0) {
			tablename = "\""+escapeIdentifier(tablename.substring(0, schemaIndex)) + "\".\"" + escapeIdentifier(tablename.substring(schemaIndex + 1))+"\"";
		}
		
//      生成触发器第一行
		String createHead = "CREATE TRIGGER " + triggername;
		
//		生成触发器的第二行
		String afterPart = " after " + actiontype + " ON " + tablename + " ";
		
//		触发器第三行
		String declarePart = " referencing new as NEW old as OLD for each row \ndeclare\n\t" + "serviceid int;\n\ttypeid int;\nBEGIN\n";

//		触发器第四行
		String serviceLookup = "\tselect MSGSERVICEID into serviceid from BCG_MsgService_DXP where MSGSERVICENAME = '" + escapeLiteral(getSchemaInfo()
				+ "_" + servicename) + "';\n";
//		触发器第五行
		String typeLookup = "\tselect MSGTYPEID  into typeid from BCG_MsgType_DXP where MSGTYPENAME ='" + escapeLiteral(typename) + "';\n";

//		触发器第六行
		String insertPart = "\tinsert into BCG_MSG_DXP (MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values (serviceid,typeid,now(),'NEW',Now(),null,'"
					+ actiontype + "'," ;

//		生成触发器第七行
		String valuesPart = "";
		// i runs from 1 to 10, giving one value per MSGPARAM column. For example, al =
		// ["ID","int","UPDATED","date"] yields NEW."ID", then to_char(NEW."UPDATED",'yyyy-mm-dd
		// hh24:mi:ssssssss'), then eight '' values. Pairs beyond the tenth are ignored.
		for (int i = 1; i < 11 ; i++)
		{
			if (i-1 < num)
			{
				String colname = (String) al.get((i-1)*2);
				colname = "\""+escapeIdentifier(colname)+"\"";
				// The type is compared case-insensitively, so "DATE" and "date" take the same
				// branch.
				String coltype = ((String) al.get((i-1)*2 + 1)).toLowerCase();
					
				// Date, datetime and timestamp columns are turned into text with to_char before
				// they are stored in the VARCHAR(255) MsgParam columns; every other type is
				// inserted as the bare column reference.
				if (coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("timestamp"))
						valuesPart = valuesPart +" to_char("+isNew + "." +colname+",'yyyy-mm-dd hh24:mi:ssssssss')";
					else
						valuesPart = valuesPart + isNew + "." +colname ;
			}
			else
				valuesPart = valuesPart + "''"; 
				
			// Adds a comma after every value except the tenth, so tailPart's ")" closes the values
			// list.
			if (i != 10)
				valuesPart = valuesPart + ",";
		}
		
		//生成触发器结束行
		String tailPart = ");\nEND;";
			
		//组合触发器
		
		String strtriger = createHead + afterPart + declarePart + serviceLookup + typeLookup + insertPart + valuesPart + tailPart;
		// The full trigger text is logged only at debug level.
		if(logger.isDebugEnabled())
			logger.debug("add trigger : " + strtriger);
		
		Statement stm = null;
			
//			创建触发器的过程
			try
			{		
					stm = con.createStatement();
					stm.executeUpdate( strtriger);	
					// Runs only after CREATE TRIGGER succeeded, so a failed create leaves no
					// record. It receives the quoted trigger name and the table name in its
					// rewritten form when a schema was given.
					addTriggerRecord(tablename,actiontype,triggername,serviceNameID,typename);
			}catch ( SQLException e )	{
				e.printStackTrace();
				logger.error("Failed to create triger on "+tablename+" :" +e.getMessage()); 
				throw new OperateException(e);
			}finally{
				try {
					if(stm!=null){
						stm.close();
					}
				} catch (SQLException e) {
					logger.error("Failed to clear after add trigger");
				}
			}
			return true;
	}
	
	@Override
	public boolean addTrigger(String tablename , ArrayList monColname, String actiontype ,  String servicename ,String typename,ArrayList al,String serviceNameID) throws OperateException{
		if ( !isValid() )
			throw new OperateException("DB connection is not available.");
		
		if ( ( tablename == null ) || ( actiontype == null ) || ( servicename == null ) || ( typename == null ) || ( al == null) )
		{
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		
		actiontype = actiontype.toLowerCase();

		String triggername = "\""+generateTriggerName(tablename,actiontype)+"\"";
		while(ifExitSameTriggerName(triggername)) {
			triggername = "\""+generateTriggerName(tablename,actiontype)+"\"";
		}
		
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
			isNew = "NEW";
		else if (actiontype.equalsIgnoreCase("delete"))
			isNew = "OLD";
		else
			throw new OperateException("The action type of trigger is unknown.");
		
		
//	  	处理参数
		int num = al.size()/2;
		if (num == 0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		
//		当模式不为空时,将表名转换为带模式的表名
		int schemaIndex = tablename.lastIndexOf(".");
		if (schemaIndex >= 0) {
			tablename = "\""+escapeIdentifier(tablename.substring(0, schemaIndex)) + "\".\"" + escapeIdentifier(tablename.substring(schemaIndex + 1))+"\"";
		}
		
//      生成触发器第一行
		String createHead = "CREATE TRIGGER " + triggername;
		
//		生成触发器的第二行
		String afterPart = " after " + actiontype + " ON " + tablename + " ";

//		触发器第三行
		String declarePart = " referencing new as NEW old as OLD for each row\ndeclare serviceid int; typeid int;\nBEGIN\n";

//		触发器第三.5行: 仅当监控列发生变化时触发
		String strcol = "\tIF ( ";
		for (int i = 0;i < monColname.size();i++) {
			String monCol = "\""+escapeIdentifier((String)monColname.get(i))+"\"";
			strcol = strcol + "NEW."+monCol+"<>OLD."+monCol + " or ";
		}
		strcol = strcol.substring(0,strcol.length()-"or ".length());
	 	strcol = strcol + ") THEN\n";
	 
//		触发器第四行
		String serviceLookup = "\t\tselect MSGSERVICEID into serviceid from BCG_MsgService_DXP where MSGSERVICENAME = '" + escapeLiteral(getSchemaInfo() +"_" + servicename) + "';\n";
		//触发器第五行
		String typeLookup = "\t\tselect MSGTYPEID  into typeid from BCG_MsgType_DXP where MSGTYPENAME ='" + escapeLiteral(typename) + "';\n";

		//触发器第六行
		String insertPart = "\t\tinsert into BCG_MSG_DXP (MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values (serviceid,typeid,now(),'NEW',Now(),null,'"
					+ actiontype + "'," ;

		//生成触发器第七行
		String valuesPart = "";
		// Fills the same ten values as the other overload; tailPart here also closes the IF before
		// END.
		for (int i = 1; i < 11 ; i++)
		{
			if (i-1 < num)
			{
				String colname = (String) al.get((i-1)*2);
				colname = "\""+escapeIdentifier(colname)+"\"";
				String	coltype = ((String) al.get((i-1)*2 + 1)).toLowerCase();
					
				if (coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("timestamp"))
						valuesPart = valuesPart +" to_char("+isNew + "." +colname+",'yyyy-mm-dd hh24:mi:ssssssss')";
					else
						valuesPart = valuesPart + isNew + "." +colname ;
  
			}
			else
				valuesPart +=  "''"; 
				
			if (i != 10)
				valuesPart += ",";
		}
			
		//生成触发器结束行
		String tailPart = ");\n\tEND IF;\nEND;";
			
		//组合触发器		
		String strtriger = createHead + afterPart + declarePart + strcol + serviceLookup + typeLookup + insertPart + valuesPart + tailPart;
		if(logger.isDebugEnabled())
			logger.debug("add trigger : " + strtriger);
		
		Statement stm = null;
			
//			创建触发器的过程
			try
			{		
					stm = con.createStatement();
					stm.executeUpdate( strtriger);	
					addTriggerRecord(tablename,actiontype,triggername,serviceNameID,typename);
			}catch ( SQLException e )	{
				e.printStackTrace();
				logger.error("Failed to create triger on "+tablename+" :" +e.getMessage()); 
				throw new OperateException(e);
			}finally{
				try {
					if(stm!=null){
						stm.close();
					}
				} catch (SQLException e) {
					logger.error("Failed to clear after add trigger");
				}
			}
			return true;
	}
	
	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, turning it's into
	 * it''s. A null value throws NullPointerException.
	 */
	private static String escapeLiteral(String value)
	{
		return value.replace("'", "''");
	}
	
	/**
	 * Doubles double quotes so the name can sit inside a "..." identifier, turning my"col into
	 * my""col.
	 */
	private static String escapeIdentifier(String name)
	{
		return name.replace("\"", "\"\"");
	}
	
	/**
	 * Rebuilds objal in place: clears it, then adds every table name and then every procedure
	 * name, all lowercased. The schema name is selected but never read, so names from different
	 * schemas and of both kinds share one list. A SQLException from either query reaches the
	 * caller after finally has closed each of the four resources separately, ignoring close errors
	 * so that one failure does not leave the others open.
	 */
	private void refreshObjects() throws SQLException
	{

		if (objal == null)
		{
			objal = new ArrayList();
		}
		if (!objal.isEmpty())
		{
			objal.clear();
		}
		
		String sqlTables = "select t.NAME tableName,s.NAME schemaName from SYSDBA.sv_tables t,SYSDBA.sv_schemas s where t.schema_id=s.id";
		String sqlProcedures = "select p.NAME proceureName,s.NAME schemaName from SYSDBA.sv_procedures p,SYSDBA.sv_schemas s where p.schema_id=s.id";
		
		Statement stmtt = null;
		ResultSet rst = null;
		Statement stmtp = null;
		ResultSet rsp = null;
		try
		{
			stmtt = con.createStatement();
			rst = stmtt.executeQuery(sqlTables);
			while (rst.next())
			{
				// Table names are stored in lower case
				objal.add(rst.getString(1).toLowerCase());
			}

			stmtp = con.createStatement();
			rsp = stmtp.executeQuery(sqlProcedures);
			while (rsp.next())
			{
				// Procedure names are stored in lower case
				objal.add(rsp.getString(1).toLowerCase());
			}

		}finally
		{
			if (rst != null)
			{
				try
				{
					rst.close();
				}catch (Exception e)
				{
					// Do nothing.
				}
			}
			if (stmtt != null)
			{
				try
				{
					stmtt.close();
				}catch (Exception e)
				{
					// Do nothing.
				}
			}
			if (rsp != null)
			{
				try
				{
					rsp.close();
				}catch (Exception e)
				{
					// Do nothing.
				}
			}
			if (stmtp != null)
			{
				try
				{
					stmtp.close();
				}catch (Exception e)
				{
					// Do nothing.
				}
			}

		}
	}	
	
	/**
	 * Looks up objname case-insensitively in the cached list. It reloads the list first when none
	 * exists yet or when refreshing is true, and wraps a reload SQLException in OperateException.
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname, boolean refreshing)
	throws OperateException
	{
		if (!isValid())
			throw new OperateException("DB connection is not available");

		// All table and procedure names are cached in objal
		if ((objal == null) || refreshing)
		{
			// Get all objects and store.
			try
			{
				refreshObjects();
			}catch (SQLException e)
			{
				logger.error("Failed to get db table and procedure context :" +e.getMessage() );
				throw new OperateException(e);
			}
		}

		if (objal == null)
		{
			return false;
		}else if (-1 == (objal.indexOf(objname.toLowerCase())))
		{
			return false;
		}
		return true;
	}

	/**
	 * Stores the name as getSchemaInfo() + "_" + servicename with an empty description. A
	 * duplicate breaks the unique constraint, and that failure or any other exception is rethrown
	 * as OperateException with the original message appended.
	 */
	@Override
	public boolean addService( String servicename ) throws OperateException{
		if ( !isValid() )
			throw new OperateException("DB connection is not available");
		
		PreparedStatement stm = null;
		String insertsql = " insert into BCG_MsgService_DXP" +
				"(MsgServiceName,MsgServiceDesc) values ( ?,'')";
		try{
			stm = con.prepareStatement(insertsql);
			stm.setString(1, getSchemaInfo()+"_"+servicename);
			stm.executeUpdate();			
		}catch( Exception ex ){
			throw new OperateException( " \ufffd\ufffd\ufffd msg_service \ufffd\ufffd\ufffd\ufffd "+ex.getMessage() );			
		}finally{
			try {
				if(stm!=null){
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;
	}
	
	/**
	 * Stores typename unchanged, with an empty description and procedure name, which is the form
	 * the triggers' type lookup matches. Duplicates fail on the unique constraint and, like any
	 * other exception, are rethrown as OperateException.
	 */
	@Override
	public boolean addType( String typename ) throws OperateException{
		if ( !isValid() )
			throw new OperateException("DB connection is not available");

		PreparedStatement stm = null;
		String insertsql = " insert into BCG_MsgType_DXP" +
				"(MsgTypeName,MsgTypeDesc,MsgSprocName) values ( ?,'','')";
		try{
			stm = con.prepareStatement(insertsql);
			stm.setString(1, typename);
			stm.executeUpdate();					
		}catch( Exception ex ){
			throw new OperateException( " \ufffd\ufffd\ufffd msg_type \ufffd\ufffd\ufffd\ufffd "+ex.getMessage() );			
		}finally{
			try {
				if(stm!=null){
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;		
	}
}
