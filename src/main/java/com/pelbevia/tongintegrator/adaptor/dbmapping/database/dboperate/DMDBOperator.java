/*
 * Builds and runs SQL that installs and removes a change-capture layer in the connected database.
 * The layer has four bookkeeping tables, plus row-level triggers on user tables that insert a row
 * into BCG_MSG_DXP whenever a watched row changes. initializeBCG drops and recreates the tables.
 * addService and addType register the names that each generated trigger body looks up at run time,
 * so they must have run before a trigger fires. The addTrigger variants assemble trigger DDL from
 * column name/type pairs and record each trigger through addTriggerRecord; deleteTrigger reads
 * those records back to drop triggers per service, and deleteBCGSys removes triggers and then
 * tables. Most methods run on the inherited connection con after an isValid check.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 达梦数据库
* */
public class DMDBOperator extends DBOperate
{
    private static final Logger logger =
	LoggerFactory.getLogger(DMDBOperator.class);
	
    
	/*-------------------------------------------------------------------------
		初始化BCG_DXP系统表。用于数据库安装后，进行BCG_DXP数据库系统表的初始化。
	-------------------------------------------------------------------------*/
	@Override
	public boolean initializeBCG() throws OperateException
	{
		if (!isValid())
			throw new OperateException("DB connection is not available.");
	
		String strBCG_Msg ;
		String strBCG_Msg_Index1 ;
	    String strBCG_MsgType;
	    String strBCG_MsgType_Index1;
	    String strBCG_MsgType_Index2;
	    String strBCG_MsgType_Index3;
		String strBCG_MsgService;
	    String strBCG_Trigger;

		// One Statement runs every DDL step below and is closed in the finally block whether
		// creation succeeds or not.
		Statement stm = null;
		//BCG_Msg       
		strBCG_Msg= "create table BCG_MSG_DXP (" +
					"MsgServiceId                      int NOT NULL," +
					"MsgTypeId                         int NOT NULL," +
					"MsgQueuedAt                       timestamp NOT NULL," +
					"MsgStatus                         varchar( 10 ) NOT NULL," +
					"MsgDeliveredAt                    timestamp NULL," +
					"MsgFailedText                     varchar( 255 ) NULL," +
					"OperationType                      varchar( 10 ) NULL," +
					"MsgParam1                         varchar( 255 ) NULL," +
					"MsgParam2                         varchar( 255 ) NULL," +
					"MsgParam3                         varchar( 255 ) NULL," +
					"MsgParam4                         varchar( 255 ) NULL," +
					"MsgParam5                         varchar( 255 ) NULL," +
					"MsgParam6                         varchar( 255 ) NULL," +
					"MsgParam7                         varchar( 255 ) NULL," +
					"MsgParam8                         varchar( 255 ) NULL," +
					"MsgParam9                         varchar( 255 ) NULL," +
					"MsgParam10                        varchar( 255 ) NULL," +
					"MsgId                             bigint IDENTITY(1,1),"+ 
					"MsgSpid\t\t\t\t    int NULL)";
		
	// MsgId is filled by IDENTITY(1,1), so it starts at 1 and rises by 1 per queued row; the
	// unique index also rejects any duplicate inserted explicitly.
	strBCG_Msg_Index1 = "create unique index idxmsg_idx0 on BCG_MSG_DXP ( MsgId )";
	
	strBCG_MsgType="create table BCG_MsgType_DXP ("+
		            "MsgTypeId      int IDENTITY(1,1),"+   //TypeID唯一
					"MsgTypeName    varchar(255),"+  //TypeName唯一
					"MsgTypeDesc    varchar(255),"+
					"MsgSprocName   varchar(92))";
	
	strBCG_MsgType_Index1="create unique index idxtype_idx0 on BCG_MsgType_DXP(MsgTypeId)";
	
	// Generated triggers fetch MsgTypeId by MsgTypeName with select-into, and this unique index
	// keeps that lookup to at most one row; it also makes addType fail on a repeated name.
	strBCG_MsgType_Index2="create unique index idxtype_idx1 on BCG_MsgType_DXP(MsgTypeName)";
	
	strBCG_MsgType_Index3="create unique index idxtype_idx2 on BCG_MsgType_DXP(MsgTypeId, MsgTypeName)";
			
	// Triggers look up MsgServiceId by MsgServiceName, which addService fills as schema name,
	// underscore, service name.
	strBCG_MsgService=" create table BCG_MsgService_DXP ("+
				"MsgServiceId    int IDENTITY(1,1),"+//ServiceId唯一
				"MsgServiceName  varchar(255),"+
				"MsgServiceDesc  varchar(255))";
				

	// Holds one row per created trigger; deleteTrigger finds rows by ServiceNameID and drops the
	// trigger named in TriggerName.
	strBCG_Trigger="create table BCG_Trigger_DXP ("+
		            "ServiceNameID    varchar(100),"+
					"TableName\t\t  varchar(255),"+
					"TypeName         varchar(255),"+
					"TriggerName      varchar(255),"+
					"ActionType       varchar(60))";
						
		try
		{
			stm = con.createStatement();
		
			// Switches to dbname only when it is non-empty; otherwise the connection's current
			// database is used.
			if (!dbname.equalsIgnoreCase(""))
                stm.executeUpdate("use " + dbname);

			// Each table is dropped before it is created, so a repeat install does not collide
			// with the old table; any queued messages and registrations are lost.
			if(isObjExist(null, "BCG_MSG_DXP",true))
			{
				logger.info("drop BCG_MSG_DXP");
				// Dropping the table also drops its index, so idxmsg_idx0 can be created again
				// with the same name.
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP table");
			}
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			logger.debug("Created  table BCG_MSG_DXP.");
			
			if(isObjExist(dbname,"BCG_MsgType_DXP",false))
			{
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the existing BCG_MsgType_DXP table");
			}
			logger.info("create BCG_MsgType_DXP");
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			logger.debug("Created  table BCG_MsgType_DXP");
			
			if(isObjExist(dbname,"BCG_MsgService_DXP",false))
			{
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP table");
			}
			stm.executeUpdate(strBCG_MsgService);
			logger.debug("Created  table BCG_MsgService_DXP.");
			
			if(isObjExist(dbname,"BCG_Trigger_DXP",false))
			{
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}
			stm.executeUpdate(strBCG_Trigger);

			// Each synonym drop sits in its own try with the error ignored, because a synonym may
			// not exist on first install and one missing synonym must not skip the others.
			try{
			stm.executeUpdate("drop public synonym BCG_MSG_DXP");
			}catch(SQLException e){}

			try{
			stm.executeUpdate("drop public synonym BCG_MsgType_DXP");
			}catch(SQLException e){}

			try{
			stm.executeUpdate("drop public synonym BCG_MsgService_DXP");
			}catch(SQLException e){}

			try{
			stm.executeUpdate("drop public synonym BCG_Trigger_DXP");
			}catch(SQLException e){}

			// Grants and synonyms share one try: the first failure skips the remaining statements
			// and is only logged, and the method still returns true because the tables already
			// exist.
			try{
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("create public synonym BCG_MSG_DXP for BCG_MSG_DXP");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("create public synonym BCG_MsgType_DXP for BCG_MsgType_DXP");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
			stm.executeUpdate("create public synonym BCG_MsgService_DXP for BCG_MsgService_DXP");
			stm.executeUpdate("grant select on BCG_Trigger_DXP to public");
			stm.executeUpdate("create public synonym BCG_Trigger_DXP for BCG_Trigger_DXP");
			}catch(SQLException e)
			{
				logger.error("Failed to grant select and execute on BCG_DXP :"
						+ e.getMessage());				
			}

		}
		catch(SQLException e)
		{
			// A failure part-way leaves the tables created so far in place; the cause is wrapped
			// in OperateException.
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			throw new OperateException(e);
		}
		finally
		{
			try
            {
                // A close failure is only logged so it cannot hide the outcome of the DDL.
                if (stm != null) stm.close();
            }
            catch(SQLException e)
            {
                logger.error("Failed to Clear after initalizeBCG");
            }
		}
		return true;
	}
 
	/**
	 * al is a flat list of pairs: even index is a column name, odd index its SQL type. At most ten
	 * pairs are used, one per MsgParam column. The trigger fires after the given action for each
	 * row and inserts one BCG_MSG_DXP row.
	 */
	@Override
	public boolean addTrigger(String tablename,
		String actiontype,
		String servicename,
		String typename,
		ArrayList al,
		String serviceNameID)throws OperateException
	{
		if(!isValid())
			throw new OperateException("DB connection is not available.");
	
		// serviceNameID is not checked here and is passed unchanged to addTriggerRecord.
		if(tablename==null || 
			actiontype==null || 
			servicename==null ||
			typename==null ||
			al==null)
			throw new OperateException("Parameters for adding triggers are invalid.");
	
		
	
		// Lowercased once so the same form appears in the DDL and in the OPERATIONTYPE value the
		// trigger writes.
		actiontype = actiontype.toLowerCase();
	
		//生成triggername
		String trigername = generateTriggerName(tablename, actiontype);
		// The name is double-quoted so its case is kept; ifExitSameTriggerName strips the quotes
		// before querying.
		trigername="\"" +trigername+"\"";
		// Regenerates until no trigger of that name exists on the schema's tables; a failed lookup
		// returns false, which also ends the loop.
		while(ifExitSameTriggerName(trigername))
			{
				trigername = generateTriggerName(tablename, actiontype);
				trigername="\"" +trigername+"\"";
			}
	
		//判断多记录传参
		String isNew =null ;
		// Insert and update read the new row image; delete reads the old one, since the deleted
		// row has no new image. Any other action returns false before any SQL is built.
		if(actiontype.equalsIgnoreCase("insert")){
		  isNew=":new";
		}else if(actiontype.equalsIgnoreCase("update")){
		  isNew=":new";
		}else if(actiontype.equalsIgnoreCase("delete")){
		  isNew=":old";
		}else{
		  return false;
		}
	
		//获取单记录条件字段数量
		int num = al.size()/2;
		// Integer division drops an unpaired last element, so a size of 5 gives 2 pairs; a size of
		// 0 or 1 gives 0 and throws.
		if(num==0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
	
			//生成trigger字串

			/*---------------------生成表名-------------------------------------*/
			int schemaIndex = tablename.lastIndexOf(".");
			// tablename must be schema-qualified. For example, APP.ORDERS becomes "APP"."ORDERS".
			// Without a dot, lastIndexOf returns -1 and substring(0,-1) throws.
			tablename = quoteIdentifier(tablename.substring(0,schemaIndex))+"."+quoteIdentifier(tablename.substring(schemaIndex +1));
		
		String str1 = "CREATE TRIGGER " + trigername;
		String str2 = " after " + actiontype +" ON "+tablename+" ";
	
		String str3 ="FOR EACH ROW " +
	
					"DECLARE "+
					" serviceid \tINT;"+
					"   typeid    INT; ";
		// All ten locals are declared however many pairs there are; only timestamp columns assign
		// them.
		str3 = str3+
				 "v_MSGPARAM1 varchar(255); "+
				 "v_MSGPARAM2 varchar(255);"+
				 "v_MSGPARAM3 varchar(255);"+
				 "v_MSGPARAM4 varchar(255);"+
				 "v_MSGPARAM5 varchar(255);"+
				 "v_MSGPARAM6 varchar(255);"+
				 "v_MSGPARAM7 varchar(255);"+
				 "v_MSGPARAM8 varchar(255);"+
				 "v_MSGPARAM9 varchar(255);"+
				 "v_MSGPARAM10 varchar(255);"+
				 "BEGIN ";

		// First pass emits normalization code for timestamp columns only; their text goes into
		// v_MSGPARAMi, and the second pass then refers to that local.
		for(int i=1; i<11; i++)
		{
			if(i-1<num)
			{
				String colname = quoteIdentifier((String)al.get((i-1)*2));
				String coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
			
				if(coltype.indexOf("timestamp")>-1 )
				{
					// Trimmed text longer than 19 characters has a fraction: six zeros are
					// appended and the result cut to 26 characters. A value ending in ss.5 (21
					// chars) becomes ss.500000. A 19-character value gets .000000 appended.
					str3=str3 +"IF len(trim(cast("+isNew+"."+colname+"as varchar(26))))>19 then ";
					str3=str3 +"v_MSGPARAM"+i+"=substr(trim(cast("+isNew+"."+colname+"as varchar(26)))"+"||'000000',1,26); else ";
					str3=str3 +"v_MSGPARAM"+i+"=substr(trim(cast("+isNew+"."+colname+"as varchar(26)))"+",1,19)||'.000000'; END IF;";
					}
				}
			}
		// The name is built as the schema (quotes removed), underscore, service name, matching
		// what addService stores; for example, schema APP and service s1 give APP_s1. quoteLiteral
		// doubles any single quotes.
		String str4 =" select MSGSERVICEID into serviceid from BCG_MsgService_DXP where MSGSERVICENAME = '"+quoteLiteral(getSchemaInfo().replace("\"", "")+"_"+servicename)+"'; ";
		String str5 =" select MSGTYPEID  into typeid from BCG_MsgType_DXP where MSGTYPENAME ='"+quoteLiteral(typename)+"';";
		// Both timestamps are set to now(), status is 'NEW', and OPERATIONTYPE records the
		// lowercased action.
		String str6 =" insert into BCG_MSG_DXP (MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values( serviceid,typeid,now(),'NEW',now(),null,'"+quoteLiteral(actiontype)+"',";
		String str8 ="" ;
    
		// Second pass emits exactly ten values, one per MSGPARAM column: a converted value for
		// each given pair, '' for the unused positions, and commas after all but the tenth.
		for(int i=1; i<11; i++)
		{
			if(i-1<num)
			{
				String colname = quoteIdentifier((String)al.get((i-1)*2));
				String coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
		
			// date and time must match exactly, but timestamp only has to appear within the type,
			// so timestamp(6) also takes the local-variable branch.
			if(coltype.equalsIgnoreCase("date"))
				{
				str8 = str8 +" trim(to_char("+isNew+"."+colname+",'YYYY-MM-DD HH24:MI:SS')) || '.000000'";
				}
			else if(coltype.equalsIgnoreCase("time"))
				{
				str8 = str8 +" trim(to_char("+isNew+"."+colname+",'YYYY-MM-DD HH24:MI:SS')) || '.000000'";
				}
			
		    else if(coltype.indexOf("timestamp")>-1)
			{
				str8=str8 +"v_MSGPARAM"+i;
			}
			else{
		    str8= str8 +isNew+"."+colname;	
			}
		}
			else{
				str8 = str8+"''";
			}
			if(i!= 10)str8 = str8+",";
		}
		String str9 = "); end;";
	
		String strtriger = str1+str2+str3+str4+str5+str6+str8+str9;
	
		// The guard avoids building the long debug string when debug logging is off.
		if(logger.isDebugEnabled())
			logger.debug("add trigger : "+strtriger);
	
		//执行创建触发器语句,记录触发器信息,返回true.
	
		Statement stm =  null;

		try
		{
			stm =  con.createStatement();
			stm.executeUpdate(strtriger);
		
			// The table and trigger names are recorded in quoted form, so deleteTrigger can append
			// TriggerName directly after the schema.
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
	
		}
		catch(SQLException e)
		{
            e.printStackTrace();
			logger.error("Failed to create triger on "
				+tablename
				+" :"
				+e.getMessage());
			throw new OperateException(e);
		}
		finally
		{
			try
			{
				if(stm!=null)
				stm.close();
			}
			catch(SQLException e)
			{
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;

	}//addTrigger 
	//定制列
    @Override
    public boolean addTrigger(String tablename,
	ArrayList ccolname,
	String actiontype,
	String servicename,
	String typename,
	ArrayList al,
	String serviceNameID)throws OperateException
     {
    // Column-restricted variant: the trigger fires only when one of the ccolname columns is named
    // in the statement (OF list). It always reads :new, so the action is not checked against
    // insert, update or delete; the null check skips ccolname and serviceNameID.
    if(!isValid())
		
    	throw new OperateException("DB connection is not available.");
	
    	if(tablename==null || 
			actiontype==null || 
			servicename==null ||
			typename==null ||
			al==null)
			throw new OperateException("Parameters for adding triggers are invalid.");
		
		actiontype = actiontype.toLowerCase();
	
		//生成triggername
		String trigername = generateTriggerName(tablename, actiontype);
		trigername="\"" +trigername+"\"";
     	while(ifExitSameTriggerName(trigername))
		{
			trigername = generateTriggerName(tablename, actiontype);
			trigername="\"" +trigername+"\"";
		}
		//判断多记录传参
		String isNew = ":new";
 
		//获取单记录条件字段数量
		int num = al.size()/2;
		if(num==0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");

		//生成trigger字串
		/*---------------------生成表名-------------------------------------*/
		int schemaIndex = tablename.lastIndexOf(".");
		// Same precondition as the other variant: a schema-qualified name with at least one dot.
		tablename = quoteIdentifier(tablename.substring(0,schemaIndex))+"."+quoteIdentifier(tablename.substring(schemaIndex + 1));
		
		/*---------------------获取字段串-------------------------------------*/
		String strcol = "";
		// Quotes and comma-separates the listed columns; for example, [a, b] becomes "a", "b"
		// followed by a space.
		for(int i = 0;i<ccolname.size();i++){
		  String monCol = (String)ccolname.get(i);
		 if(i!=ccolname.size()-1){
		 strcol +=" "+quoteIdentifier(monCol) +","; 
		 }else{
		  strcol +=" "+quoteIdentifier(monCol) +" "; 
		 }
		}
		
	String str1 = "CREATE TRIGGER " + trigername;
	String str2 = " after " + actiontype +" OF "+strcol+" ON "+tablename+" ";

	String str3 ="FOR EACH ROW "+
			
			"DECLARE " +
			" serviceid \tINT;"+
			"   typeid    INT;";
	str3 = str3+
	        "v_MSGPARAM1 varchar(255); "+
			"v_MSGPARAM2 varchar(255);"+
			"v_MSGPARAM3 varchar(255);"+
			"v_MSGPARAM4 varchar(255);"+
			"v_MSGPARAM5 varchar(255);"+
			"v_MSGPARAM6 varchar(255);"+
			"v_MSGPARAM7 varchar(255);"+
			"v_MSGPARAM8 varchar(255);"+
			"v_MSGPARAM9 varchar(255);"+
			"v_MSGPARAM10 varchar(255);"+
			"BEGIN ";
	for(int i=1; i<11; i++)
		{
			if(i-1<num)
			{
				String colname = quoteIdentifier((String)al.get((i-1)*2));
				String coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
		
				if(coltype.indexOf("timestamp")>-1){
					
				// Same 19/26-character normalization as the other variant, with the row image
				// fixed to :new.
				str3 = str3 +"IF len(trim(cast(:new."+colname+"as varchar(26))))>19 then ";
				str3 = str3 +"v_MSGPARAM"+i+"=substr(trim(cast(:new."+colname+"as varchar(26)))"+"||'000000',1,26); else ";
				str3 = str3 +"v_MSGPARAM"+i+"=substr(trim(cast(:new."+colname+"as varchar(26)))"+",1,19)||'.000000'; END IF;";
				}
			}
		}
		String str4 =" select MSGSERVICEID into serviceid from BCG_MsgService_DXP where MSGSERVICENAME = '"+quoteLiteral(getSchemaInfo().replace("\"", "")+"_"+servicename)+"'; ";
		String str5 =" select MSGTYPEID  into typeid from BCG_MsgType_DXP where MSGTYPENAME ='"+quoteLiteral(typename)+"';";
		String str6 =" insert into BCG_MSG_DXP (MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values("+
		"serviceid,typeid,now(),'NEW',now(),null,'"+quoteLiteral(actiontype)+"',";
		String str8 ="" ;
		// Builds the same ten-value list as the other variant, reading every column from :new.
		for(int i=1; i<11; i++)
		{
			if(i-1<num)
			{
				String colname = quoteIdentifier((String)al.get((i-1)*2));
				String coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
			if(coltype.equalsIgnoreCase("date"))
				{
				str8 = str8 +" trim(to_char("+isNew+"."+colname+",'YYYY-MM-DD HH24:MI:SS')) || '.000000'";
				}
			else if(coltype.equalsIgnoreCase("time"))
				{
				str8 = str8 +" trim(to_char("+isNew+"."+colname+",'YYYY-MM-DD HH24:MI:SS')) || '.000000'";
				}
			
		    else if(coltype.indexOf("timestamp")>-1)
			{
				str8=str8 +"v_MSGPARAM"+i;
			}else{
		    str8= str8 +isNew+"."+colname;	
			}
		}
			else{
				str8 = str8+"''";}
			if(i!= 10)str8 = str8+",";
		}
		String str9 = "); end;";
		String strtriger = str1+str2+str3+str4+str5+str6+str8+str9;

		if(logger.isDebugEnabled())
			logger.debug("add trigger : "+strtriger);

		//执行创建触发器语句,记录触发器信息,返回true.

		Statement stm =  null;

		try
		{
			stm =  con.createStatement();
			stm.executeUpdate(strtriger);
		
			// Registers the trigger only after its DDL succeeded; a failed CREATE TRIGGER throws
			// before any record is written.
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
	
		}
		catch(SQLException e)
		{
            e.printStackTrace();
			logger.error("Failed to create triger on "
				+tablename
				+" :"
				+e.getMessage());
			throw new OperateException(e);
		}
		finally
		{
			try
			{
				if(stm!=null)
				stm.close();
			}
			catch(SQLException e)
			{
			logger.error("Failed to clear after add trigger");
			}
		}
		return true;
    }
	
	/*-------------------------------------------------------------------------
		删除adaptor注册过的所有触发器。
	-------------------------------------------------------------------------*/
	@Override
	protected boolean deleteAllTriggers()throws OperateException
	{
		// Walks every service name ID from getAllService and drops its triggers. deleteTrigger
		// logs rather than throws on SQL errors, so one failing service does not stop the rest.
		if(!isValid())
			throw new OperateException("DB connection is not available");
	
		ArrayList al = getAllService();
		Iterator iter = al.iterator();
		String servicenameid = null;
	
		while(iter.hasNext())
		{
			servicenameid = (String)iter.next();
			deleteTrigger(servicenameid);
			logger.debug("deleted triggers under "+servicenameid+".");
		}
		return true;
	}

	@Override
	public boolean deleteBCGSys()throws OperateException
	{
		// Triggers are removed before tables: their names are read from BCG_Trigger_DXP, which
		// must still exist, and live triggers insert into BCG_MSG_DXP.
		if(!deleteAllTriggers())
		{
			logger.error("delete triggers error");
			return false;
		}
	else
		if(!deleteBCGTable())
		{
			logger.error("delete tables error");
			return false;
		}
		return true;
	}

	@Override
	protected boolean deleteBCGTable()throws OperateException
	{
		if(!isValid())
			throw new OperateException("DB connection is not available.");

		Statement stm = null;
		try
		{
			stm = con.createStatement();
			// Synonym drops ignore errors so a partial or repeated uninstall still reaches the
			// table drops.
			try{
						stm.executeUpdate("drop public synonym BCG_MSG_DXP");
					}catch(SQLException e)
					{
					}
			try{
						stm.executeUpdate("drop public synonym BCG_MsgType_DXP");
					}catch(SQLException e)
					{
					} 
			try{
						stm.executeUpdate("drop public synonym BCG_MsgService_DXP");
					}catch(SQLException e)
					{
					} 
	        try{
						stm.executeUpdate("drop public synonym BCG_Trigger_DXP");
					}catch(SQLException e)
					{
					}
			// Each table is dropped only when isObjExist reports it, so calling this twice does
			// not fail on a missing table.
			if(isObjExist(null, "BCG_MSG_DXP",true))
			{
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP tables");
			}
			if(isObjExist(null,"BCG_MsgType_DXP",false))
			{
				stm.executeUpdate("drop table BCG_MsgType_DXP");
					logger.debug("Dropped the existing BCG_MsgType_DXP tables");
			}
			if(isObjExist(null,"BCG_MsgService_DXP",false))
			{
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP tables");
			}
			if(isObjExist(null,"BCG_Trigger_DXP",false))
			{
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_MsgTrigger tables");
			}
		}
		catch(SQLException e)
		{
			logger.error("Failed to delete BCG_DXP tables:"+e.getMessage());
			throw new OperateException(e);
		}
		finally
		{
			try
			{
                if(stm!=null) stm.close();
			}
			catch(SQLException e)
			{
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;    
	}

	/*------------------------------------------------------------------------------------------
		删除某服务下记录的所有触发器。
	-------------------------------------------------------------------------------------------*/
	@Override
	public boolean deleteTrigger(String serviceNameID)throws OperateException
	{
		if(!isValid())
			throw new OperateException("DB connection is not available");
		 
		PreparedStatement stm = null;
		Statement stmDel = null;
		ResultSet rs = null;
		// The service name ID is bound as a parameter rather than concatenated into the query.
		String selectsql = "select * from BCG_Trigger_DXP where " +
				"ServiceNameID  = ?";
		String deletesql =null;

		try
		{
			stmDel = con.createStatement();
			stm = con.prepareStatement(selectsql);
			stm.setString(1, serviceNameID);
			rs = stm.executeQuery();
			while(rs.next())
			{
   
				String triggerName = rs.getString("TriggerName");
				// TriggerName was stored with its quotes, so it is appended as-is after the schema
				// prefix.
				deletesql ="drop trigger "+getSchemaInfo() +"."+triggerName;
				// Each drop has its own try, so a trigger that is already gone does not stop the
				// remaining ones.
				try{
				stmDel.executeUpdate(deletesql);
				}catch(SQLException e)
				{
				logger.debug("Failed to drop trigger :"+e.getMessage());
				}  
			}
		}
		catch(Exception ex)
		{
			// Any failure in the query loop is only logged; the method still returns true.
			logger.error("Failed to clear"+ex.getMessage());
		}
		finally
		{
			try
			{
				if(rs!=null) rs.close();
				if(stm!=null) stm.close();
				if(stmDel!=null) stmDel.close();
			}
			catch(SQLException e)
			{
            logger.error("Failed to clear"+e.getMessage());
			}
		}
	    return true;
	}

	@Override
	protected boolean ifExitSameTriggerName(String triggerName)
	{  
	   PreparedStatement stm = null;
	   ResultSet rs = null;
	   try
	   { 
			// Quotes are removed because the catalog holds the bare name. An empty name makes
			// substring throw, which is caught and treated as not found.
			String firstC = triggerName.substring(0,1);
			String lastC = triggerName.substring(triggerName.length()-1);
			
			// 去掉两端的双引号
			if(firstC.equals("\"") && lastC.equals("\""))
			{
				triggerName = triggerName.substring(1,triggerName.length()-1);
			}
			// The search is restricted to triggers on tables owned by the configured schema.
			String sql = " SELECT TRIGGER_NAME FROM ALL_TRIGGERS WHERE"+
				" TRIGGER_NAME = ? " +
				" and TABLE_OWNER=?";
			
			logger.info(sql);
			stm = con.prepareStatement(sql);
			stm.setString(1, triggerName);
			stm.setString(2, getSchemaInfo().replace("\"", ""));
			rs = stm.executeQuery();
			// Returns true only when a matching row exists; any error returns false, so callers
			// treat an unanswered lookup as a free name.
			if(!rs.next()){return false;}
		}
		catch(Exception ex)
		{ 
			 logger.error(" query triggerName error");
			return false;
		}
		finally
		{
			try
			{
				if(rs!=null) rs.close();
				if(stm!=null) stm.close();
			}
			catch(SQLException e)
			{
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;
	}


	@Override
	public boolean addService(String servicename)throws OperateException
	{
		if(!isValid())
			throw new OperateException("DB connection is not available");
	
		Statement stm = null;
		// The schema prefix, with quotes removed, must match the name the triggers build for their
		// service lookup.
		String schemaName = getSchemaInfo().replace("\"", "");
		String insertsql =" insert into BCG_MsgService_DXP(MsgServiceName,MsgServiceDesc) values (?,'')";
		try
		{
			PreparedStatement ps = con.prepareStatement(insertsql);
			// Held as a Statement so the finally block closes the PreparedStatement on success and
			// on failure.
			stm = ps;
			ps.setString(1, schemaName+"_"+servicename);
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			throw new OperateException(" \ufffd\ufffd\ufffd msg_service \ufffd\ufffd\ufffd\ufffd "+e.getMessage());
		}
		finally

		{
			try
			{
				if(stm!=null) stm.close();
			}

			catch(SQLException e)
			{
				logger.error("Failed to clear"+e.getMessage());
			}
		}
	    return true;
	}

	@Override
	public boolean addType(String typename)throws OperateException
	{
		if(!isValid())
			throw new OperateException("DB connection is not available");
	
		Statement stm = null;
		
		// Description and procedure name are stored empty. A repeated type name is rejected by the
		// unique index and surfaces as OperateException.
		String insertsql =" insert into BCG_MsgType_DXP(MsgTypeName,MsgTypeDesc,MsgSprocName) values (?,'','')";
		try
		{
			PreparedStatement ps = con.prepareStatement(insertsql);
			stm = ps;
			ps.setString(1, typename);
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			throw new OperateException(" \ufffd\ufffd\ufffd msg_type \ufffd\ufffd\ufffd\ufffd "+e.getMessage());
		}
		finally

		{
			try
			{
				if(stm!=null) stm.close();
			}

			catch(SQLException e)
			{
				logger.error("Failed to clear"+e.getMessage());
			}
		}
	    return true;
	}

     /**
      * Doubles each single quote so the value can sit inside a SQL string literal; for example,
      * O'Brien becomes O''Brien. A null value throws NullPointerException.
      */
     private static String quoteLiteral(String value)
     {
    	return value.replace("'", "''");
     }

     /**
      * Wraps in double quotes and doubles embedded ones, so a"b becomes "a""b"; used for schema,
      * table and column names in the generated DDL.
      */
     private static String quoteIdentifier(String name)
     {
    	return "\"" + name.replace("\"", "\"\"") + "\"";
     }

     /**
      * Returns the inherited schemaInfo unchanged; callers remove double quotes from it before
      * using it as a name prefix or owner filter.
      */
     @Override
     public String getSchemaInfo()
    {
    	return schemaInfo;
    }
}
