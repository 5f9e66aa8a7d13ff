/*
 * Sets up and drives a trigger-based change-capture scheme over the JDBC connection inherited from
 * DBOperate. initializeBCG drops and recreates the BCG_*_DXP tables and three stored procedures;
 * addType and addService then insert name rows through BCG_AddMsgType_DXP and
 * BCG_AddMsgService_DXP. The two addTrigger methods build CREATE TRIGGER text whose body calls
 * BCG_QueueMsg_DXP, which resolves the type and service names to ids and inserts a 'NEW' row into
 * BCG_MSG_DXP carrying up to ten column values as text. initializeBCG therefore has to run before
 * the other calls, and each add and initialize method returns false without touching the database
 * when isValid fails.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenBaseDBOperate extends DBOperate{
	private static final Logger logger = LoggerFactory.getLogger(OpenBaseDBOperate.class);

	/**
	 * Registers a message service whose stored name is the schema info, an underscore and
	 * servicename, so schema S and service orders store S_orders; the description is passed as SQL
	 * NULL. Any SQLException from preparing or executing the call gives false.
	 */
	@Override
	public boolean addService(String servicename) {
		if(!isValid()){
			return false;
		}
		CallableStatement cstm = null;
		String stradd="{call BCG_AddMsgService_DXP(?,?)}";
		try {	
			cstm = con.prepareCall(stradd);
			cstm.setString(1, getSchemaInfo() + "_" + servicename);
			cstm.setString(2, null);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to Add MsgService " +e.getMessage());
			// The failure path closes the statement itself because the normal close below is
			// skipped by the return.
			closeStatement(cstm);
			return false;
		}
		// Reached only on success; a failure to close is logged but the result stays true.
		try {
			cstm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear after add MsgService " +e.getMessage() );
		}
		return true;
	}

	/**
	 * Creates an update trigger that only queues a message when one of the
	 * columns in ccolname has changed.
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList ccolname,
			 String actiontype, String servicename, String typename, ArrayList al,
			String serviceNameID) {
		if(!isValid()){
			return false;
		}
		// serviceNameID is not used in the trigger text; it is only forwarded to addTriggerRecord.
		if(tablename == null || actiontype == null || servicename == null || typename == null || al == null){
			return false;
		}
		// this trigger compares new and old values, so it is always an update trigger
		actiontype = "update";
		actiontype = actiontype.toLowerCase();
		String trigername = generateTriggerName(tablename, actiontype);
		// Regenerates until ifExitSameTriggerName reports no clash, so the loop only ends if
		// generateTriggerName can return a different name on a later call.
		while(ifExitSameTriggerName(trigername)){
			trigername = generateTriggerName(tablename, actiontype) ;
		}
		// isNew picks which row image the trigger reads: NEW for insert and update, OLD for
		// delete, and any other action type gives false; with actiontype set to update above this
		// picks NEW.
		String isNew = null;
		if(actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update")){
			isNew = "NEW";
		}else if(actiontype.equalsIgnoreCase("delete")){
			isNew = "OLD";
		}else{
			return false;
		}
		// Two list entries form one column, so an odd trailing entry is ignored (size 5 gives num
		// 2); with fewer than two entries there is nothing to queue and the method returns false.
		int num =al.size()/2;
		if (num ==0){
			return false;
		}
		String str1 = "CREATE TRIGGER  " + trigername ;
		String str2 = " after "+ actiontype +" ON " +  tablename +" ";
		String str3 = " FOR EACH ROW IS v_a varchar(30); BEGIN ";
		str3 = str3 + "if (";
		// Joins one inequality per monitored column with or, e.g. ccolname [A, B] gives if
		// (new.A<>old.A or new.B<>old.B) then, so the queue call runs only when a listed column
		// changed value.
		for(int i = 0; i < ccolname.size(); i ++){
			str3 = str3 + "new."+ (String)ccolname.get(i) +"<>old."+ (String)ccolname.get(i);
			if(i+1 < ccolname.size()){
				str3 = str3 + " or ";
			}
		}
		str3 = str3 + ") then ";
		// typename and servicename sit inside single-quoted literals, so they go through
		// quoteLiteral; the first three procedure arguments are type name, service name and
		// operation type.
		String str4 =" select v_MsgServiceName into v_a from BCG_QueueMsg_DXP ( '" + quoteLiteral(typename) + "', '" + quoteLiteral(servicename) + "','" + actiontype + "', ";
		// al holds (column name, column type) pairs; the procedure takes exactly ten parameters
		String str5 ="";
		String colname;
		String coltype;
		// Slot i takes pair i-1 while pairs remain and an empty string after that, with commas
		// between slots but none after the last; pairs past the tenth are ignored. Example: al
		// [ID, int, BORN, date] gives cast(NEW.ID as varchar(60)),to_char(NEW.BORN,'YYYY-MM-DD')
		// followed by eight '' slots.
		for(int i=1 ; i<11 ;i++){
			if(i-1<num){
				colname = (String)al.get((i-1)*2);
				coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
				// Date and time types are formatted with to_char into a fixed text layout; every
				// other type is cast to varchar(60), the width of the MsgParam columns created by
				// initializeBCG.
				if(coltype.equalsIgnoreCase("date")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'YYYY-MM-DD')";
				}else if(coltype.equalsIgnoreCase("timestamp")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'YYYY-MM-DD HH24:MI:SS.US')";
				}else if(coltype.equalsIgnoreCase("time")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'HH24:MI:SS.US')";
				}else{
					str5 = str5 +"cast(" +  isNew +"."+ colname + " as varchar(60))";
				}
			}else{
				str5 =	str5 + "''";
			}
			if(i!=10){
				str5 = str5 + ",";
			}
		}
		// Closes the if opened in str3 before ending the row trigger body.
		String str6 = ");end if ;RETURN NEW;end;";
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		
		logger.info("add trigger : " + strtriger);
		Statement stm = null;
		try {	
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			// The trigger is recorded only after CREATE TRIGGER succeeds; an OperateException from
			// recording is discarded, so the method still returns true.
			try{
				addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
			}catch(OperateException e){}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :" +e.getMessage());
			closeStatement(stm);
			return false;
		}
		try {
			stm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear after add trigger" );
		}
		return true;
	}

	/**
	 * Builds the same ten-slot queue call as the column-filtered variant but with no change test:
	 * the given actiontype (insert, update or delete, any case) is kept, and every affected row
	 * queues a message.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype,
			String servicename, String typename, ArrayList al,
			String serviceNameID) {
		if(!isValid()){
			return false;
		}
		if(tablename == null || actiontype == null || servicename == null || typename == null || al == null){
			return false;
		}
		actiontype = actiontype.toLowerCase();
		String trigername = generateTriggerName(tablename, actiontype);
		while(ifExitSameTriggerName(trigername)){
			trigername = generateTriggerName(tablename, actiontype) ;
		}
		String isNew = null;
		if(actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update")){
			isNew = "NEW";
		}else if(actiontype.equalsIgnoreCase("delete")){
			isNew = "OLD";
		}else{
			return false;
		}
		int num =al.size()/2;
		if (num ==0){
			return false;
		}
		String str1 = "CREATE TRIGGER  " + trigername ;
		String str2 = " after "+ actiontype +" ON " +  tablename +" ";
		String str3 = " FOR EACH ROW IS v_a varchar(30); BEGIN ";
		String str4 =" select v_MsgServiceName into v_a from BCG_QueueMsg_DXP ( '" + quoteLiteral(typename) + "', '" + quoteLiteral(servicename) + "','" + actiontype + "', ";
		String str5 ="";
		String colname;
		String coltype;
		for(int i=1 ; i<11 ;i++){
			if(i-1<num){
				colname = (String)al.get((i-1)*2);
				coltype = ((String)al.get((i-1)*2+1)).toLowerCase();
				if(coltype.equalsIgnoreCase("date")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'YYYY-MM-DD')";
				}else if(coltype.equalsIgnoreCase("timestamp")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'YYYY-MM-DD HH24:MI:SS.US')";
				}else if(coltype.equalsIgnoreCase("time")){
					str5 = str5 +"to_char(" +  isNew +"."+ colname + ",'HH24:MI:SS.US')";
				}else{
					str5 = str5 +"cast(" +  isNew +"."+ colname + " as varchar(60))";
				}
			}else{
				str5 =	str5 + "''";
			}
			if(i!=10){
				str5 = str5 + ",";
			}
		}
		// There is no if block here, so the body ends right after the queue call.
		String str6 = ");RETURN NEW;end;";
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		
		logger.info("add trigger : " + strtriger);
		Statement stm = null;
		try {	
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			try{
				addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
			}catch(OperateException e){
				// A recording failure is logged here, but the trigger stays created and true is
				// still returned.
				logger.error("Failed to record trigger " + trigername + " :" + e.getMessage());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :" +e.getMessage());
			closeStatement(stm);
			return false;
		}
		try {
			stm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear after add trigger" );
		}
		return true;
	}

	/**
	 * Registers typename through BCG_AddMsgType_DXP with description and procedure name NULL;
	 * unlike addService no schema prefix is added, and BCG_QueueMsg_DXP later looks the type up by
	 * this exact name.
	 */
	@Override
	public  boolean addType(String typename){
		if(!isValid()){
			return false;
		}
		CallableStatement cstm = null;
		try {
			String stradd="{call BCG_AddMsgType_DXP(?,?,?)}";
			cstm = con.prepareCall(stradd);
			cstm.setString(1, typename);
			cstm.setString(2, null);
			cstm.setString(3, null);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to Add MsgType "+e.getMessage());
			closeStatement(cstm);
			return false;
		}
		try {
			cstm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear after add MsgType " + e.getMessage());
		}
		return true;
	}

	/**
	 * Drops and recreates the BCG_DXP tables and stored procedures.
	 */
	@Override
	public boolean initializeBCG() throws OperateException{
		if(!isValid()){
			return false;
		} 
		
		Statement stm = null;
		
		// MsgParam1 to MsgParam10 are varchar(60), matching the width trigger values are cast to;
		// MsgId is an Identity column that the queue procedure's insert leaves out.
		String strBCG_Msg = 
			"create table BCG_MSG_DXP " +
					"(MsgServiceId                      int NOT NULL," +
					"MsgTypeId                         int NOT NULL," +
					"MsgQueuedAt                       timestamp NOT NULL," +
					"MsgStatus                         varchar( 10 ) NOT NULL," +
					"MsgDeliveredAt                    timestamp NULL," +
					"MsgFailedText                     varchar( 255 ) NULL," +
					"OperationType                      varchar( 10 ) NULL," +
					"MsgParam1                         varchar( 60 ) NULL," +
					"MsgParam2                         varchar( 60 ) NULL," +
					"MsgParam3                         varchar( 60 ) NULL," +
					"MsgParam4                         varchar( 60 ) NULL," +
					"MsgParam5                         varchar( 60 ) NULL," +
					"MsgParam6                         varchar( 60 ) NULL," +
					"MsgParam7                         varchar( 60 ) NULL," +
					"MsgParam8                         varchar( 60 ) NULL," +
					"MsgParam9                         varchar( 60 ) NULL," +
					"MsgParam10                        varchar( 60 ) NULL," +
					"MsgId                             int Identity," +
					"MsgSpid\t\t\t\t    int NULL)";
		
		String strBCG_MsgType =
			"create table BCG_MsgType_DXP " +
					"(MsgTypeId      int Identity," +
					"MsgTypeName    varchar(30)," +
					"MsgTypeDesc    varchar(255)," +
					"MsgSprocName   varchar(92))";
		// Unique index on the name, so a second addType with the same name raises an SQLException,
		// which addType reports as false.
		String strBCG_MsgType_Index2 =
			"create unique index idxidx1 " +
					"on BCG_MsgType_DXP(MsgTypeName)";
		String strBCG_MsgType_Index3 =
			"create unique index idxidx2 " +
					"on BCG_MsgType_DXP(MsgTypeId, MsgTypeName)";
		String strBCG_MsgService =
			" create table BCG_MsgService_DXP " +
					"(MsgServiceId    integer Identity," +
					"MsgServiceName  varchar(30)," +
					"MsgServiceDesc  varchar(255))";
		
		String strBCG_MsgService_Index2 =
			"create unique index idxidx3 " +
					"on BCG_MsgService_DXP (MsgServiceName)";
		
		String strBCG_MsgService_Index3 =
			"create unique index idxidx4 " +
					"on BCG_MsgService_DXP (MsgServiceId, MsgServiceName)";
		String strBCG_Trigger =
			"create table BCG_Trigger_DXP " +
					"(ServiceNameID    varchar(100)," +
					"TableName\t  varchar(255)," +
					"TypeName         varchar(255)," +
					"TriggerName      varchar(255)," +
					"ActionType       varchar(60))";
		String strBCG_AddMsgService =
			"CREATE PROCEDURE BCG_AddMsgService_DXP " +
					"(v_msgservicename IN VARCHAR(30), " +
					"v_msgservicedesc IN VARCHAR(225)) " +
					" IS  BEGIN " +
					"  INSERT INTO BCG_MsgService_DXP " +
					"( msgservicename," +
					"msgservicedesc) " +
					"  VALUES ( v_msgservicename, v_msgservicedesc); " +
					" END;";
		String strBCG_AddMsgType =
			"CREATE PROCEDURE BCG_AddMsgType_DXP " +
					"(v_msgtypename IN VARCHAR(30), " +
					"v_msgtypedesc IN VARCHAR(225)," +
					"v_msgsprocname IN VARCHAR(92)) IS " +
					" BEGIN " +
					"  INSERT INTO BCG_MsgType_DXP " +
					"( msgtypename, msgtypedesc, msgsprocname) " +
					"  VALUES (v_msgtypename, v_msgtypedesc, v_msgsprocname); END;";
		// Resolves both names to ids with SELECT INTO, then inserts a row stamped with sysdate,
		// status 'NEW', no delivery time and an empty failure text.
		String strBCG_QueueMsg =
			"CREATE PROCEDURE BCG_QueueMsg_DXP" +
					"(v_MsgTypeName  in   varchar(30)," +
					"v_MsgServiceName in  varchar(30), " +
					"v_OperationType in   varchar(10), " +
					"v_MsgParam1    in   varchar(60), " +
					"v_MsgParam2   in    varchar(60), " +
					"v_MsgParam3    in   varchar(60), " +
					"v_MsgParam4    in   varchar(60), " +
					"v_MsgParam5    in   varchar(60), " +
					"v_MsgParam6   in    varchar(60), " +
					"v_MsgParam7   in    varchar(60), " +
					"v_MsgParam8   in    varchar(60), " +
					"v_MsgParam9   in    varchar(60), " +
					"v_MsgParam10  in    varchar(60))  IS " +
					"v_MsgTypeId integer; " +
					"v_MsgServiceId integer; " +
					"BEGIN  " +
					"  SELECT MsgTypeId INTO v_MsgTypeId FROM BCG_MsgType_DXP" +
					" where MsgTypeName=v_MsgTypeName;" +
					"   SELECT MsgServiceId INTO v_MsgServiceId FROM BCG_MsgService_DXP" +
					" where MsgServiceName=v_MsgServiceName;" +
					"   INSERT INTO BCG_MSG_DXP "+
					"("+
					"   MsgServiceId, MsgTypeId,"+
					"   MsgQueuedAt," +
					"  MsgStatus," +
					"    MsgDeliveredAt," +
					" MsgFailedText,"+
					"OperationType,"+
					"   MsgParam1, MsgParam2," +
					" MsgParam3, MsgParam4," +
					" MsgParam5,"+
					"   MsgParam6, MsgParam7,"+
					" MsgParam8, MsgParam9, MsgParam10"+
					"   )"+
					"   VALUES ("+
					"   v_MsgServiceId, v_MsgTypeId,"+
					"   sysdate, 'NEW',"+
					"   null,'',v_OperationType," +
					"   v_MsgParam1, v_MsgParam2," +
					" v_MsgParam3, v_MsgParam4,"+
					" v_MsgParam5,"+
					"   v_MsgParam6, v_MsgParam7," +
					" v_MsgParam8, v_MsgParam9, v_MsgParam10 ); END;" ;

		try {
			stm = con.createStatement();
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}
			// Each object is dropped only when isObjExist reports it and then created; this first
			// check passes a null database name and refreshing true, the later table checks pass
			// dbname and false.
			if (isObjExist(null, "BCG_MSG_DXP",true)){
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the the existing BCG_MSG_DXP table");
			}
				logger.info("create BCG_MSG_DXP");
				stm.executeUpdate(strBCG_Msg);
				logger.debug("Created  table BCG_MSG_DXP.");
			if (isObjExist(dbname, "BCG_MsgType_DXP",false)){
				
				logger.info("drop " +getSchemaInfo()+".BCG_Type");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the the existing BCG_MsgType_DXP table");
			}
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			logger.debug("Created  table BCG_MsgType_DXP.");
			if (isObjExist(dbname, "BCG_MsgService_DXP", false)){
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the the existing BCG_MsgService_DXP table");
			}
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);
			logger.debug("Created  table BCG_MsgService_DXP.");
			if (isObjExist(dbname, "BCG_Trigger_DXP",false)){
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the the existing BCG_Trigger_DXP table");
			}
			logger.info("create BCG_Trigger_DXP");
			stm.executeUpdate(strBCG_Trigger);
			
		} catch (SQLException e) {
			// Any SQLException stops the sequence and returns false, leaving tables already
			// created in place; an OperateException from isObjExist is rethrown after the
			// statement is closed.
			e.printStackTrace();
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			closeStatement(stm);
			return false;
		} catch (OperateException e) {
			closeStatement(stm);
			throw e;
		}
		// Procedure steps run only after every table step succeeded and reuse the same statement.
		try{
			if (isObjExist(null, "BCG_AddMsgService_DXP",false)){
				stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
				logger.debug("Dropped the the existing BCG_AddMsgService_DXP procedure");
			}
			stm.executeUpdate(strBCG_AddMsgService);
			logger.debug("Created  procedure "+ getSchemaInfo() +".BCG_AdMsgService.");
			if (isObjExist(null, "BCG_AddMsgType_DXP",false)){
				stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
				logger.debug("Dropped the the existing BCG_AddMsgType_DXP procedure");
			}
			stm.executeUpdate(strBCG_AddMsgType);
			logger.debug("Created  procedure BCG_AddMsgType_DXP.");
			if (isObjExist(null, "BCG_QueueMsg_DXP",false)){
				stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
				logger.debug("Dropped the the existing BCG_QueueMsg_DXP procedure");
			}
			stm.executeUpdate(strBCG_QueueMsg);
			logger.debug("Created  procedure BCG_QueueMsg_DXP.");
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create BCG_DXP procedure :" + e.getMessage());
			closeStatement(stm);
			return false;
		} catch (OperateException e) {
			closeStatement(stm);
			throw e;
		}
		logger.debug("Create BCG_DXP table and procedure sucessfully");
		
		// Grant failures are only logged, so once tables and procedures exist the method returns
		// true.
		try{
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
			
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to grant select and execute on BCG_DXP :" + e.getMessage());
		}
		try {
			stm.close();
		} catch (SQLException e) {
			logger.error("Failed to Clear after initalizeBCG");
		}
		return true;
	}

	/**
	 * Doubles each single quote so the value can sit inside a SQL string literal, e.g. it's
	 * becomes it''s; a null value would throw NullPointerException, which both addTrigger methods
	 * rule out with their null checks.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Delegates unchanged to the DBOperate implementation.
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname, boolean refreshing) throws OperateException {
		return super.isObjExist(cdbname, objname, refreshing);
	}
}
