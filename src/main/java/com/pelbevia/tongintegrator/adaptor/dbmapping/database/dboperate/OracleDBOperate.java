/*
 * Installs and drives an Oracle change-capture message queue. initializeBCG drops and recreates
 * the BCG_*_DXP tables, their indexes and sequences, the BCG_QueuedMsgs_DXP_view view and the
 * BCG_DXP PL/SQL package, then grants them to PUBLIC with public synonyms; addService and addType
 * register names through that package. The addTrigger and addCycleTrigger overloads generate
 * row-level AFTER triggers whose bodies call BCG_DXP.BCG_QueueMsg with up to ten column values,
 * run them on the inherited connection con, and record them through addTriggerRecord;
 * deleteTrigger drops the triggers recorded for a service. BCG_QueueMsg raises an error for a type
 * or service name it cannot find, so the package and the matching addType and addService rows must
 * exist before a generated trigger fires. buildExportSqlScript and buildTriggerSQL build
 * comparable statements as text without executing them.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on inherited members used throughout: the connection con, the objal cache, dbname,
 * isValid, getSchemaInfo, getUserName, generateTriggerName, addTriggerRecord,
 * getAllTriggerNameByService and subStringStr.
 */
public class OracleDBOperate extends DBOperate {
	private static final Logger logger = LoggerFactory.getLogger(OracleDBOperate.class);

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL or PL/SQL literal; for
	 * example it's becomes it''s. A null passes through and then concatenates as the text null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Doubles each double quote so the value can sit inside a "..." quoted identifier; for example
	 * a"b becomes a""b. Quoted identifiers are case-sensitive in Oracle, so the case of the input
	 * is kept exactly.
	 */
	private static String quoteIdentifier(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Creates a table-level row trigger that queues one message per inserted, updated or deleted
	 * row. al is a flat list of alternating column name and column type strings, and only the
	 * first ten pairs reach the message. Returns false, without executing anything, for an action
	 * type other than insert, update or delete. Returns true once the trigger exists and
	 * addTriggerRecord has run. Other failures throw OperateException.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype,
			String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		// Lowercased once here so the same text goes into both the AFTER clause and
		// v_OperationType; for example INSERT is stored as insert in BCG_MSG_DXP.OperationType.
		actiontype = actiontype.toLowerCase();
		// 形成trigger的名称
		String trigername = this.generateTriggerName(tablename, actiontype);
		// The quotes make the trigger name a case-sensitive identifier. ifExitSameTriggerName
		// strips them again before comparing with all_triggers, and addTriggerRecord stores the
		// quoted form.
		trigername = "\"" + trigername + "\"";
		// Names are regenerated until no trigger with that name exists for the schema owner. The
		// loop ends only if generateTriggerName eventually yields an unused name. A failed lookup
		// throws, which also ends it.
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = this.generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}

		// 根据激活方式获得一条记录所在的触发表名
		String isNew = null;
		// On delete only the old row values exist, so the bind prefix is :OLD; insert and update
		// read the new values through :NEW.
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			// Unknown action types return false here rather than throwing. A name may already have
			// been generated, but no statement has been executed.
			return false;
		}

		// 传回参数的个数
		int num = al.size() / 2;
		// num counts complete name/type pairs, and integer division drops an odd trailing element.
		// Five elements give num 2; one element gives 0 and this exception.
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}

		// 表名是引号类型 , 此处看情况拆分,表名和拥有者
		int schemaIndex = tablename.lastIndexOf(".");
		// Splits at the last dot into owner and table and quotes each part, so APP.ORDERS becomes
		// "APP"."ORDERS". A name without a dot makes lastIndexOf return -1, and substring(0, -1)
		// then throws StringIndexOutOfBoundsException, so tablename must be owner-qualified. This
		// quoted form is also what addTriggerRecord receives.
		tablename = "\"" + quoteIdentifier(tablename.substring(0, schemaIndex)) + "\"."	+ "\"" + quoteIdentifier(tablename.substring(schemaIndex + 1)) + "\"";
		// 拼写sql语句
		String str1 = "CREATE OR REPLACE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON "+ tablename+ " ";
		String str3 = "REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW " + " BEGIN ";

		// The service name is prefixed with getSchemaInfo() and an underscore, the same form
		// addService registers. BCG_QueueMsg looks the name up in BCG_MsgService_DXP and raises
		// -20501 when it is absent. The type name is passed as given, matching addType.
		String str4 = " BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => '"
				+ quoteLiteral(typename) + "', v_MsgServiceName => '" + quoteLiteral(getSchemaInfo() + "_" + servicename)
				+ "',v_OperationType=>'" + actiontype + "', ";
		String str5 = "";
		// Always emits exactly ten named arguments, because BCG_QueueMsg declares v_MsgParam1 to
		// v_MsgParam10 without defaults; slots past num get '' and pairs past the tenth are left
		// out. With al = [ID, NUMBER, CREATED, DATE] the list reads
		// v_MsgParam1=>:NEW."ID",v_MsgParam2=>to_char(:NEW."CREATED",'yyyy-mm-dd
		// hh24:mi:ss'),v_MsgParam3=>'' and so on up to v_MsgParam10=>''.
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + quoteIdentifier(colname) + "\"";
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				// DATE, and any type whose name contains timestamp, is rendered by to_char as text
				// with second precision, so the varchar2 parameter gets a fixed format. Every
				// other type is bound directly and left to Oracle's implicit conversion to
				// varchar2.
				if (coltype.equalsIgnoreCase("date")) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else {
					str5 += "v_MsgParam" + i + "=>" + ":" + isNew + "."
							+ colname;
				}
			} else {
				str5 += "v_MsgParam" + i + "=>" + "''";
			}
			// The comma goes after every slot except the tenth, so the list ends cleanly before
			// the closing parenthesis in str6.
			if (i != 10) {
				str5 += ",";
			}
		}
		String str6 = "); end;";

		// For APP.ORDERS, insert, type T and service S this yields CREATE OR REPLACE TRIGGER
		// "<name>" after insert ON "APP"."ORDERS" REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW
		// BEGIN  BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => 'T', v_MsgServiceName =>
		// '<schema>_S',v_OperationType=>'insert', ...); end;
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}

		// 执行sql语句
		Statement stm = null;
		// addTriggerRecord runs only after executeUpdate returns, so a failed CREATE leaves no
		// trigger record. The statement is closed in finally on every path, and a close failure is
		// only logged so it cannot replace the original exception.
		try {
			stm = this.con.createStatement();
			stm.executeUpdate(strtriger);
			// 在Trigger表中作记录
			this.addTriggerRecord(tablename, actiontype, trigername,serviceNameID,typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;
	}

	/**
	 * 添加一个列级的触发器
	 * @param tablename  要添加触发器的表名
	 * @param ccolname   列的监听列名 监听数组
	 * @param servicename  消息服务名
	 * @param typename     消息类型名
	 * @param al           转化为消息参数列表
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList ccolname, String actiontype,String servicename,
			String typename, ArrayList al, String serviceNameID) throws OperateException {
		// The generated trigger fires after every update of the table but queues a message only
		// when one of the ccolname columns is in that update. The table name and incoming action
		// type are logged at info level before any checks, and the action type is then replaced
		// with update.
		logger.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdupdate----\ufffd\ufffd\ufffd\ufffd:"+tablename+"-----\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+actiontype);	
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		if (ccolname == null || tablename == null || actiontype == null
				|| servicename == null || typename == null || al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		// An empty column list would leave nothing between if and then in the generated PL/SQL, so
		// it is rejected before any name is generated.
		if (ccolname.size() == 0) {
			throw new OperateException(
					"The length of Parameter column to be monitored is equal to zero.");
		}

		// 列级触发器固定为update
		actiontype = "update";
		actiontype = actiontype.toLowerCase();
		// 形成trigger的名称
		String trigername = this.generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = this.generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}

		// 根据激活方式获得一条记录所在的触发表名
		String isNew = null;
		// actiontype was just fixed to update, so this chain always selects NEW here.
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}

		// 传回参数的个数
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}

		// 表名是引号类型 , 此处看情况拆分,表名和拥有者
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + quoteIdentifier(tablename.substring(0, schemaIndex)) + "\"."	+ "\"" + quoteIdentifier(tablename.substring(schemaIndex + 1)) + "\"";
		// 拼写sql语句
		String str1 = "CREATE OR REPLACE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON "+ tablename + " ";
		String str3 = " REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW " + " BEGIN if ";
		// Walks ccolname from last to first and joins UPDATING('col') predicates with or; [PRICE,
		// QTY] produces if updating ('QTY') or updating ('PRICE') then. UPDATING with a column
		// name is true when that column appears in the triggering UPDATE's SET list. The names go
		// in as string literals, so they pass through quoteLiteral rather than quoteIdentifier.
		for (int i = ccolname.size(); i > 0; i--) {			
			if (i == ccolname.size()) {
				str3 += " updating ('"+quoteLiteral((String)ccolname.get(i - 1))+"')";
			} else {
				str3 += " or updating ('"+quoteLiteral((String)ccolname.get(i - 1))+"')";
			}
		}
		str3 += " then";
		
		String str4 = " BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => '"
				+ quoteLiteral(typename) + "', v_MsgServiceName => '" + quoteLiteral(this.getSchemaInfo() + "_" + servicename)
				+ "',v_OperationType=>'" + actiontype + "', ";
		String str5 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + quoteIdentifier(colname) + "\"";
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else {
					str5 += "v_MsgParam" + i + "=>" + ":" + isNew + "."	+ colname;
				}
			} else {
				str5 += "v_MsgParam" + i + "=>" + "''";
			}
			if (i != 10) {
				str5 += ",";
			}
		}
		// Closes the if opened in str3 and then the trigger block, so the BCG_QueueMsg call is
		// skipped when none of the listed columns was updated.
		String str6 = "); end if; end;";

		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}

		// 执行sql语句
		Statement stm = null;
		try {
			stm = this.con.createStatement();
			stm.executeUpdate(strtriger);
			// 在Trigger表中作记录
			this.addTriggerRecord(tablename, actiontype, trigername,serviceNameID,typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after add col trigger");
			}
		}

		return true;		
		
	}
	
	/**
	 * Answers whether objname is in a cached list of lowercased object names read from the
	 * connection's metadata. The cache lives in the inherited objal and is rebuilt only when it is
	 * null or refreshing is true, so callers passing false see the names as of the last rebuild.
	 * cdbname plays no part in the lookup.
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname,
			boolean refreshing) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available");
		}
		if (objal == null || refreshing) {
			objal = new ArrayList();
			logger.debug("Reshing objal context and current schema info is :[{}]",getSchemaInfo());
			DatabaseMetaData gmd = null;
			ResultSet rsp = null;
			ResultSet rst = null;
			String strobj = null;
			if (objal != null) {
				objal.clear();
			}
			try {
				gmd = this.con.getMetaData();
				// The schema pattern is the user name in upper case, because Oracle keeps unquoted
				// names in upper case in the dictionary. The table pattern % with null types asks
				// getTables for every object type it reports, not only tables.
				String schemaName = this.getUserName().toUpperCase();
				// 获得所有的表
				rst = gmd.getTables(null, schemaName, "%", null);
				while (rst.next()) {
					// Column 3 of the getTables result is TABLE_NAME. It is lowercased so that the
					// lookup below is case-insensitive.
					strobj = rst.getString(3);
					objal.add(strobj.toLowerCase());
				}
			} catch (SQLException e) {
				logger.error("Failed to get db table and procedure context :"
						+ e.getMessage());
				throw new OperateException(e);
			} finally {
				try {
					if (rsp != null) {
						rsp.close();
					}
					if (rst != null) {
						rst.close();
					}
				} catch (SQLException e) {
					logger
							.error("Failed to clear after getting db table and procedure context :"
									+ e.getMessage());
				}
			}
		}
		if (objal == null) {
			return false;
		} else {
			// Both sides are lowercased, so BCG_MsgType_DXP matches a stored BCG_MSGTYPE_DXP. A
			// null objname throws NullPointerException here.
			if (-1 == objal.indexOf(objname.toLowerCase())) {
				return false;
			} else {
				return true;
			}
		}

	}

	/**
	 * Rebuilds the queue schema in a fixed order: each table is dropped if present and recreated
	 * with its indexes, then the sequences are recreated, then the view, the package specification
	 * and the body, and finally the synonyms and grants. The view reads BCG_MSG_DXP and
	 * BCG_MsgType_DXP, the specification types a ref cursor on the view's %ROWTYPE, and the body
	 * needs the specification, so this order must hold. Dropping the tables discards all queued
	 * messages, registered types, services and trigger records.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;
		// MsgId is the primary key. BCG_QueueMsg fills both MsgId and MsgQueuedAtSeqNo from the
		// same bcg_queuemsg_dxp_seq value, and MsgStatus holds NEW while a message is waiting.
		String strBCG_Msg = "create table BCG_MSG_DXP" +
				" (MsgServiceId    \tint," +
				"MsgTypeId       \tint," +
				"MsgQueuedAt\t  \tdate," +
				"MsgQueuedAtSeqNo  \tint," +
				"MsgStatus\t  \tvarchar2(10)," +
				"MsgDeliveredAt  \tdate NULL," +
				"MsgFailedText\t  \tvarchar2(255) NULL," +
				"OperationType      varchar2(10)  NULL," +
				"MsgParam1       \tvarchar2(255)  NULL," +
				"MsgParam2       \tvarchar2(255)  NULL," +
				"MsgParam3       \tvarchar2(255)  NULL," +
				"MsgParam4       \tvarchar2(255)  NULL," +
				"MsgParam5       \tvarchar2(255)  NULL," +
				"MsgParam6       \tvarchar2(255)  NULL," +
				"MsgParam7       \tvarchar2(255)  NULL," +
				"MsgParam8       \tvarchar2(255)  NULL," +
				"MsgParam9       \tvarchar2(255)  NULL," +
				"MsgParam10      \tvarchar2(255)  NULL," +
				"MsgId\t\t  \tINTEGER  not null ," +
				"constraint PK_BCG_MSG_DXP primary key (MsgId))";
		// Index names are a fixed prefix plus getSchemaInfo(), passed through subStringStr with a
		// limit of 30, the classic Oracle identifier length limit.
		String strBCG_Msg_Index2 = "create index " +  this.subStringStr("BCG_Msg_dxp_idx1_" + this.getSchemaInfo(), 30) +" on BCG_MSG_DXP ( MsgServiceId )" ;
		// Holds a table name and twenty text parameters. The cycle triggers count and delete rows
		// here whose TABLENAME and MsgParam columns equal the current row's values.
		String strBCG_Data = "Create table BCG_Data_DXP" +
				" (TABLENAME          varchar2(255)  NULL," +
				"MsgParam1       \tvarchar2(255)  NULL," +
				"MsgParam2       \tvarchar2(255)  NULL," +
				"MsgParam3       \tvarchar2(255)  NULL," +
				"MsgParam4       \tvarchar2(255)  NULL," +
				"MsgParam5       \tvarchar2(255)  NULL," +
				"MsgParam6       \tvarchar2(255)  NULL," +
				"MsgParam7       \tvarchar2(255)  NULL," +
				"MsgParam8       \tvarchar2(255)  NULL," +
				"MsgParam9       \tvarchar2(255)  NULL," +
				"MsgParam10      \tvarchar2(255)  NULL," +
				"MsgParam11       \tvarchar2(255)  NULL," +
				"MsgParam12       \tvarchar2(255)  NULL," +
				"MsgParam13       \tvarchar2(255)  NULL," +
				"MsgParam14       \tvarchar2(255)  NULL," +
				"MsgParam15       \tvarchar2(255)  NULL," +
				"MsgParam16       \tvarchar2(255)  NULL," +
				"MsgParam17       \tvarchar2(255)  NULL," +
				"MsgParam18       \tvarchar2(255)  NULL," +
				"MsgParam19       \tvarchar2(255)  NULL," +
				"MsgParam20      \tvarchar2(255)  NULL)";
		// MsgTypeId comes from BCG_MsgType_DXP_seq through BCG_AddMsgType. MsgSprocName is exposed
		// by the view, and addType always passes it empty.
		String strBCG_MsgType = "create table BCG_MsgType_DXP" +
				" (MsgTypeId      INTEGER  not null," +
				"MsgTypeName    varchar2(255)," +
				"MsgTypeDesc    varchar2(255)," +
				"MsgSprocName   varchar2(92)," +
				"constraint PK_BCG_MSGTYPE_DXP primary key (MSGTYPEID))";
		String strBCG_MsgType_Index2 = "create index " + this.subStringStr("BCG_MsgType_idx1_" + this.getSchemaInfo(), 30) + " on BCG_MsgType_DXP  ( MsgTypeName)" ;
		String strBCG_MsgType_Index3 = "create index " + this.subStringStr("BCG_MsgType_idx2_" + this.getSchemaInfo(), 30) + " on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";
		
        String strBCG_MsgService = " create table BCG_MsgService_DXP" +
				" (MsgServiceId    INTEGER  not null," +
				"MsgServiceName  varchar2(255)," +
				"MsgServiceDesc  varchar2(255), " +
				"constraint PK_BCG_MSGSERVICE_DXP primary key (MSGSERVICEID))" ;
        String strBCG_MsgService_Index2 = "create index " + this.subStringStr("BCG_MsgService_idx1_" + this.getSchemaInfo(), 30) +" on BCG_MsgService_DXP  ( MsgServiceName)"; 
        String strBCG_MsgService_Index3 = "create index " + this.subStringStr("BCG_MsgService_idx2_" + this.getSchemaInfo(), 30) + " on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";
        
        // Rows come from addTriggerRecord and from the inserts that buildExportSqlScript emits.
        // The table has no primary key or other constraint.
        String strBCG_Trigger = "create table BCG_Trigger_DXP" +
				" (ServiceNameID    varchar2(100)," +
				"TableName\t  varchar2(255)," +
				"TypeName         varchar2(255)," +
				"TriggerName      varchar2(255)," +
				"ActionType       varchar2(60))";
		// All three sequences start at 1 and step by 1 without cycling, so MsgId values are
		// positive and the -1 that BCG_GetNextProcToExec queries for never matches a row.
		String str_msg_seq = " CREATE  SEQUENCE bcg_queuemsg_dxp_seq  INCREMENT BY 1  START WITH 1  NOMINVALUE  NOMAXVALUE  NOCYCLE  CACHE 20  NOORDER " ;
		String str_type_seq = " CREATE SEQUENCE BCG_MsgType_DXP_seq  INCREMENT BY 1  START WITH 1  NOMINVALUE  NOMAXVALUE  NOCYCLE  CACHE 20  NOORDER ";
		String str_service_seq = "CREATE SEQUENCE BCG_MsgService_DXP_seq  INCREMENT BY 1  START WITH 1  NOMINVALUE  NOMAXVALUE  NOCYCLE  CACHE 20  NOORDER " ;
		try {

			stm = this.con.createStatement();
			// drop the BCG_MSG_DXP table if exists and its associated indexes
			// if it does;
			if (!dbname.equalsIgnoreCase("")) {
				// dbname is dereferenced before this, so it must not be null. An empty value skips
				// this statement.
				stm.executeUpdate("use " + dbname);
			}
			// Only this first check passes refreshing as true. The later checks reuse the list
			// loaded here, before any of these tables was dropped or created.
			if (this.isObjExist(dbname, "BCG_MSG_DXP", true)) {
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP table");
			}
			// create the BCG_MSG_DXP table
			logger.info("create BCG_MSG_DXP");
			System.out.println("BCG_MSG_DXP --" + strBCG_Msg);
			System.out.println("strBCG_Msg_Index2 --" + strBCG_Msg_Index2);
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index2);
			logger.debug("Created  table BCG_MSG_DXP.");

			// drop the BCG_MsgType_DXP table if exists and its associated
			// indexes and triggers if it does;
			if (this.isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the  existing BCG_MsgType_DXP table");
			}

			logger.info("strBCG_MsgType --" + strBCG_MsgType);
			logger.info("strBCG_MsgType_Index2 --" + strBCG_MsgType_Index2);
			logger.info("strBCG_MsgType_Index3 --" + strBCG_MsgType_Index3);
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			logger.debug("Created  table BCG_MsgType_DXP.");

			// drop the BCG_MsgService_DXP table if exists and its associated
			// indexes if it does;
			if (this.isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("drop table BCG_MsgService_DXP");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP table");
			}

			// create the BCG_MsgService_DXP table
			System.out.println("strBCG_MsgService --" + strBCG_MsgService);
			System.out.println("strBCG_MsgService_Index2 --"+ strBCG_MsgService_Index2);
			System.out.println("strBCG_MsgService_Index3 --"+ strBCG_MsgService_Index3);
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);
			logger.debug("Created  table BCG_MsgService_DXP.");

			//创建BCG_Trigger_DXP表
			if (this.isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}

			logger.info("create BCG_Trigger_DXP");
			System.out.println("strBCG_Trigger --" + strBCG_Trigger);
			stm.executeUpdate(strBCG_Trigger);
			
			if (this.isObjExist(dbname, "BCG_Data_DXP", false)) {
				logger.info("drop BCG_Data_DXP");
				stm.executeUpdate("drop table BCG_Data_DXP");
				logger.debug("Dropped the existing BCG_Data_DXP table");
			}

			// 创建BCG_Data_DXP表
			logger.info("create BCG_Data_DXP");
			stm.executeUpdate(strBCG_Data);

		} catch (SQLException e) {
			// Table creation failures are fatal. The shared statement is closed here because the
			// throw skips the later blocks that would close it.
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException ce) {
				logger.error("Failed to clear " + ce.getMessage());
			}

			throw new OperateException(e);
		}

		// handle the table and its indexes,triggers,sequence
		// drop the table's sequences
		try {
			// All three drops share one try. If the first fails, for example on a first install
			// where the sequence does not exist, the other drops are not attempted; the failure is
			// only logged and setup continues.
			stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq");
			stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq");
			stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq");

		} catch (SQLException e) {
			logger.error("Failed to delete sequence." + e.getMessage());
		}

		// create a BCG_DXP package using the table sequences, and using the
		// sequences and then add
		// any normal users(group PUBLIC) to the BCG_DXP package so they can
		// use it;

		// create the table's sequences

        String strview;
		// strview is assigned inside this try. Every path through the catch throws, so the
		// compiler treats it as definitely assigned in the next block.
		try {
            System.out.println("str_msg_seq --"+str_msg_seq);
            System.out.println("str_type_seq --"+str_type_seq);
            System.out.println("str_service_seq --"+str_service_seq);
			stm.executeUpdate(str_msg_seq);
			stm.executeUpdate(str_type_seq);
			stm.executeUpdate(str_service_seq);
			
			 // Lists every NEW message joined with its type name and MsgSprocName.
			 // BCG_GetNextProcToExec returns rows of this view through its ref cursor.
			 strview = " CREATE OR REPLACE VIEW BCG_QueuedMsgs_DXP_view " +  
			 " as  select a.MsgServiceId, a.MsgTypeId, b.MsgTypeName, b.MsgSprocName," + 
			  " a.MsgId,  MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, " + 
			  " MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10 " + 
			  " from  BCG_MSG_DXP a, BCG_MsgType_DXP b " +  
			  " where a.MsgTypeId = b.MsgTypeId " +  
			  " and a.MsgTypeId = b.MsgTypeId " +  
			  " and a.MsgStatus = 'NEW'";
		} catch (SQLException e) {
			logger.error("Failed to create sequence:" + e.getMessage());
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException ce) {
				logger.error("Failed to clear " + ce.getMessage());
			}

			throw new OperateException(e);
		}
		
		String strBCG_pack;
		String strBCG_body;
		// A failure to create the view is fatal. Both package texts are assigned inside this try,
		// and because the catch always throws they are definitely assigned afterwards.
		try {
            System.out.println("strview --"+strview);
			stm.executeUpdate(strview);
			
			// Declares the public API of BCG_DXP, including CurseType_NextQueuedMsg, a strongly
			// typed ref cursor whose row type is the view's row; that is why the view is created
			// first.
			strBCG_pack = "create or replace package BCG_DXP as \n" +
					"function BCG_SetMsgQueueStatus (  v_MsgId in integer, \n" +
					"                                   v_MsgStatus    in varchar2, \n" + 
					"\t\t  \t\t\t     v_FailedMsgText in varchar2) \n" + 
					"RETURN NUMBER; \n" + 
					"FUNCTION BCG_AddMsgType (   v_MsgTypeName  in  varchar2, \n" + 
					"                            v_MsgTypeDesc  in  varchar2, \n" + 
					"                            v_MsgSprocName in  varchar2) \n" + 
					"RETURN NUMBER; \n" + 
					"FUNCTION BCG_MsgServiceId (v_MsgServiceName IN varchar2) \n" + 
					"RETURN NUMBER; \n" + 
					"FUNCTION BCG_AddMsgService (v_MsgServiceName IN VARCHAR2, v_MsgServiceDesc IN VARCHAR2) \n" + 
					"RETURN NUMBER; \n" + 
					"PROCEDURE BCG_QueueMsg (v_MsgTypeName    in varchar2, \n" + 
					"\t \t \tv_MsgServiceName in varchar2, \n" + 
					"\t \t \tv_OperationType   in varchar2, \n" + 
					"                        v_MsgParam1      in varchar2, \n" + 
					"                        v_MsgParam2      in varchar2, \n" + 
					"                        v_MsgParam3      in varchar2, \n" + 
					"                        v_MsgParam4      in varchar2, \n" + 
					"                        v_MsgParam5      in varchar2, \n" + 
					"                        v_MsgParam6      in varchar2, \n" + 
					"                        v_MsgParam7      in varchar2, \n" + 
					"                        v_MsgParam8      in varchar2, \n" + 
					"                        v_MsgParam9      in varchar2, \n" + 
					"                        v_MsgParam10     in varchar2); \n" + 
					" type CurseType_NextQueuedMsg is ref cursor return BCG_QueuedMsgs_DXP_view%ROWTYPE; \n" + 
					" FUNCTION BCG_GetNextProcToExec (v_MsgServiceId in integer, v_SetStatusToPending in varchar2) \n" + 
					" RETURN CurseType_NextQueuedMsg; \n" + 
					" end BCG_DXP;\n";
		// BCG_SetMsgQueueStatus sets the status, delivery time and failure text, and raises -20501
		// unless exactly one row then has the new status. BCG_AddMsgType and bcg_addmsgservice
		// insert a row keyed by their sequence and return the key, without checking for an
		// existing name. BCG_GetNextProcToExec opens a cursor on a service's oldest NEW message,
		// ordered by MsgQueuedAt, then MsgQueuedAtSeqNo, then lowest MsgId; when none is waiting
		// it opens an empty cursor on MsgId -1. BCG_QueueMsg resolves both names to ids, raising
		// -20501 for a missing one, and inserts a NEW row.
		strBCG_body = " create or replace package body BCG_DXP as  function BCG_SetMsgQueueStatus \n" + 
					"  ( \n" + 
					"    v_MsgId in integer, \n" + 
					"    v_MsgStatus    in varchar2, \n" + 
					"    v_FailedMsgText in varchar2 \n" + 
					"  ) \n" + 
					"RETURN NUMBER IS \n" + 
					"  v_Counter\tNUMBER; \n" + 
					"  BEGIN \n" + 
					"    update BCG_MSG_DXP set MsgStatus = v_MsgStatus, MsgDeliveredAt = SYSDATE, MsgFailedText= v_FailedMsgText \n" + 
					"   where MsgId = v_MsgId; \n" + 
					"    select count(*) into v_Counter from BCG_MSG_DXP where MsgStatus = v_MsgStatus and MsgId = v_MsgId; \n" + 
					"    if (v_Counter != 1) \n" + 
					"    THEN \n" + 
					"      raise_application_error (-20501, 'MsgStatus not updated! Error!!'); \n" + 
					"      v_Counter := -1; \n" + 
					"    ELSE \n" + 
					"\tv_Counter := 0; \n" + 
					"    END IF; \n" + 
					"    return v_Counter; \n" + 
					"  END; \n" +
					" FUNCTION BCG_AddMsgType (v_msgtypename IN VARCHAR2, v_msgtypedesc IN VARCHAR2, \n" + 
					"\t\t\t\tv_msgsprocname IN VARCHAR2) \n" + 
					" RETURN NUMBER IS \n" + 
					"   v_seq_number NUMBER; \n" + 
					" BEGIN \n" + 
					"   SELECT BCG_MsgType_DXP_seq.NEXTVAL \n" + 
					"   INTO   v_seq_number \n" + 
					"   FROM   DUAL; \n" + 
					"   INSERT INTO BCG_MsgType_DXP (msgtypeid, msgtypename, msgtypedesc, msgsprocname) \n" + 
					"   VALUES (v_seq_number, v_msgtypename, v_msgtypedesc, v_msgsprocname); \n" + 
					"   RETURN v_seq_number; \n" + 
					"  END; \n" +
				   " FUNCTION BCG_GetNextProcToExec \n" + 
				   "  ( \n" + 
					"\tv_MsgServiceId  in integer, \n" + 
					"    \tv_SetStatusToPending in varchar2 \n" + 
					"  ) \n" +
					"  RETURN CurseType_NextQueuedMsg \n" + 
					" is \n" + 
					"    \tv_MsgTypeId \t\tinteger; \n" + 
					"    \tv_MsgId     \t\tinteger; \n" + 
					"    \tv_Counter   \t\tinteger; \n" + 
					"        rc \t\t\tCurseType_NextQueuedMsg; \n" + 
					"\tv_MsgQueuedAtSeqNo \tinteger; \n" + 
					"\tv_MsgQueuedAt \t\tdate; \n" + 
					"\tv_SprocName \t\tvarchar2(60); \n" + 
					"\tv_MsgParam1 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam2 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam3 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam4 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam5 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam6 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam7 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam8 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam9 \t\tvarchar2(255); \n" + 
					"\tv_MsgParam10 \t\tvarchar2(255); \n" + 
					" BEGIN \n" + 
					" select count(*) into v_Counter from BCG_MSG_DXP where MsgServiceId = v_MsgServiceId and MsgStatus = 'NEW'; \n" + 
					" if (v_Counter = 0) \n" + 
					" THEN \n" + 
					" open rc for \n" + 
					" select * from BCG_QueuedMsgs_DXP_view \n" + 
					" where MsgServiceId = v_MsgServiceId \n" + 
					" and MsgId = -1; \n" + 
					" return rc; \n" + 
					" ELSE \n" + 
					" select min(MsgQueuedAt) into v_MsgQueuedAt  \n" + 
					" from BCG_MSG_DXP \n" + 
					" where MsgServiceId = v_MsgServiceId and \n" + 
					" MsgStatus = 'NEW'; \n" + 
					" select min(MsgQueuedAtSeqNo) into v_MsgQueuedAtSeqNo \n" + 
					" from BCG_MSG_DXP \n" + 
					" where MsgServiceId = v_MsgServiceId and  \n" + 
					" MsgStatus = 'NEW' and \n" + 
					" MsgQueuedAt = v_MsgQueuedAt; \n" + 
					" END IF; \n" + 
					" select count(*) into v_Counter from BCG_MSG_DXP \n" + 
					" where MsgServiceId = v_MsgServiceId and \n" + 
					" MsgStatus = 'NEW' and  \n" + 
					" MsgQueuedAt = v_MsgQueuedAt and \n" + 
					" MsgQueuedAtSeqNo = v_MsgQueuedAtSeqNo; \n" + 
					" if (v_Counter >1) \n" + 
					" THEN \n" + 
					" select MsgTypeId, MsgId into v_MsgTypeId, v_MsgId  \n" + 
					" from BCG_MSG_DXP  \n" + 
					" where MsgServiceId = v_MsgServiceId and  \n" + 
					" MsgStatus = 'NEW' and  \n" + 
					" MsgQueuedAt = v_MsgQueuedAt and \n" + 
					" MsgQueuedAtSeqNo = v_MsgQueuedAtSeqNo \n" + 
					" and MsgId = (select min(MsgId) \n" + 
					" from BCG_MSG_DXP  \n" + 
					" where MsgServiceId = v_MsgServiceId and  \n" + 
					" MsgStatus = 'NEW' and  \n" + 
					" MsgQueuedAt = v_MsgQueuedAt and \n" + 
					" MsgQueuedAtSeqNo = v_MsgQueuedAtSeqNo); \n" + 
					" ELSE \n" + 
					" select MsgTypeId, MsgId into v_MsgTypeId, v_MsgId  \n" + 
					" from BCG_MSG_DXP  \n" + 
					" where MsgServiceId = v_MsgServiceId and  \n" + 
					" MsgStatus = 'NEW' and  \n" + 
					" MsgQueuedAt = v_MsgQueuedAt and \n" + 
					" MsgQueuedAtSeqNo = v_MsgQueuedAtSeqNo;  \n" + 
					" END IF; \n" + 
					" if ( (v_MsgTypeId is not NULL) and (v_MsgId is not NULL) ) \n" + 
					" then \n" + 
					" open rc for \n" + 
					" select * from BCG_QueuedMsgs_DXP_view \n" + 
					" where MsgServiceId = v_MsgServiceId \n" + 
					" and MsgId = v_MsgId; \n" + 
					" return rc; \n" + 
					" end if; \n" + 
					" return rc; \n" + 
					" END; \n" + 
					" PROCEDURE BCG_QueueMsg \n" + 
					"  ( \n" + 
					" v_MsgTypeName    in varchar2, \n" + 
					"    v_MsgServiceName in varchar2, \n" + 
					"    v_OperationType   in varchar2, \n" + 
					"    v_MsgParam1      in varchar2, \n" + 
					"    v_MsgParam2      in varchar2, \n" + 
					"    v_MsgParam3      in varchar2, \n" + 
					"    v_MsgParam4      in varchar2, \n" + 
					"    v_MsgParam5      in varchar2, \n" + 
					"    v_MsgParam6      in varchar2, \n" + 
					"    v_MsgParam7      in varchar2, \n" + 
					"    v_MsgParam8      in varchar2, \n" + 
					"    v_MsgParam9      in varchar2, \n" + 
					"    v_MsgParam10     in varchar2 \n" + 
					"  ) \n" + 
					"  is \n" + 
					"    v_MsgTypeId integer; \n" + 
					"    v_MsgServiceId integer; \n" + 
					"    v_QueuedAt  date; \n" + 
					"    v_Counter   integer; \n" + 
					"    v_SeqNumber integer; \n" + 
					"    v_Uniquifier integer; \n" + 
					"  BEGIN \n" + 
					"    select count(*) into v_Counter from BCG_MsgType_DXP where MsgTypeName = v_MsgTypeName; \n" + 
					"    if (v_Counter = 0) \n" + 
					"    THEN \n" + 
					"      raise_application_error (-20501, 'Invalid Type Name supplied'); \n" + 
					"      return; \n" + 
					"    ELSE \n" + 
					"      select MsgTypeId INTO v_MsgTypeId from BCG_MsgType_DXP where MsgTypeName = v_MsgTypeName; \n" + 
					"    END IF; \n" + 
					"    select count(*) INTO v_Counter from BCG_MsgService_DXP where MsgServiceName = v_MsgServiceName; \n" + 
					"    if (v_Counter = 0) \n" + 
					"    THEN \n" + 
					"      raise_application_error (-20501, 'Invalid Service Name supplied'); \n" + 
					"      return; \n" + 
					"    ELSE \n" + 
					"      select MsgServiceId INTO v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = v_MsgServiceName; \n" + 
					"    END IF; \n" + 
					"    SELECT bcg_queuemsg_dxp_seq.NEXTVAL \n" + 
					"    INTO   v_SeqNumber \n" + 
					"    FROM   DUAL; \n" + 
					"    v_QueuedAt := SYSDATE; \n" + 
					"    INSERT INTO BCG_MSG_DXP ( \n" + 
					"     MsgServiceId, MsgTypeId, \n" + 
					"      MsgQueuedAt, MsgQueuedAtSeqNo, MsgStatus,OperationType, \n" + 
					"      MsgDeliveredAt, MsgFailedText, \n" + 
					"      MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, \n" + 
					"      MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10, \n" + 
					"      MsgId \n" + 
					"    ) \n" + 
					"    VALUES ( \n" + 
					"      v_MsgServiceId, v_MsgTypeId, \n" + 
					"      v_QueuedAt, v_SeqNumber, 'NEW',v_OperationType, \n" + 
					"      '','', \n" + 
					"      v_MsgParam1, v_MsgParam2, v_MsgParam3, v_MsgParam4, v_MsgParam5, \n" + 
					"      v_MsgParam6, v_MsgParam7, v_MsgParam8, v_MsgParam9, v_MsgParam10, \n" + 
					"\tv_SeqNumber \n" + 
					"    ); \n" + 
					"    select count(*) INTO v_Counter from BCG_MSG_DXP where MsgId = v_SeqNumber; \n" + 
					"    if (v_Counter = 0) \n" + 
					"    THEN \n" + 
					"      raise_application_error (-20501, 'Message Insert Failed'); \n" + 
					"      return; \n" + 
					"    END IF; \n" + 
					"    return; \n" + 
					" END; \n" + 
					" FUNCTION bcg_addmsgservice (v_msgservicename IN VARCHAR2, v_msgservicedesc IN VARCHAR2)\n" + 
					" RETURN NUMBER IS\n" + 
					"   v_seq_number NUMBER;\n" + 
					"BEGIN\n" + 
					"   SELECT BCG_MsgService_DXP_seq.NEXTVAL\n" + 
					"   INTO   v_seq_number\n" + 
					"   FROM   DUAL;\n" + 
					"   INSERT INTO BCG_MsgService_DXP (msgserviceid, msgservicename,msgservicedesc)\n" + 
					"   VALUES (v_seq_number, v_msgservicename, v_msgservicedesc);\n" + 
					"   RETURN v_seq_number;\n" + 
					" END;\n" +
					" FUNCTION BCG_MsgServiceId  (v_MsgServiceName IN VARCHAR2) \n" + 
					" RETURN NUMBER IS \n" + 
					" v_MsgServiceId NUMBER; \n" + 
					" BEGIN \n" + 
					"   select MsgServiceId into v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = v_MsgServiceName; \n" + 
					"   RETURN v_MsgServiceId ; \n" + 
					" END; \n" + 
					" end BCG_DXP; ";
		} catch (SQLException e) {
			logger.error("Failed to create BCG_QueuedMsgs_DXP_view :" + e.getMessage());
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException ce) {
				logger.error("Failed to clear " + ce.getMessage());
			}

			throw new OperateException(e);
		}

		// The specification must compile before the body, so they run in this order. Either
		// failure is fatal.
		try {
			System.out.println("strBCG_pack --" + strBCG_pack);
			System.out.println("strBCG_body --" + strBCG_body);
			stm.executeUpdate(strBCG_pack);
			stm.executeUpdate(strBCG_body);
		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP procedure :" + e.getMessage());
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException ce) {
				logger.error("Failed to clear " + ce.getMessage());
			}
			throw new OperateException(e);
		}
		logger.debug("Create BCG_DXP table and procedure sucessfully");
		/*
		 * add the sequences,view and BCG_DXP package to the PUBLIC user group
		 */
		try {
			// Removing old public synonyms is best effort. One try covers all four drops, so the
			// first missing synonym skips the rest, and errors are only logged.
			stm.executeUpdate("drop public synonym BCG_MSG_DXP");
			stm.executeUpdate("drop public synonym BCG_MsgType_DXP");
			stm.executeUpdate("drop public synonym BCG_MsgService_DXP");
			stm.executeUpdate("drop public synonym BCG_DXP");

		} catch (SQLException e) {
			logger.error("Failed to delete synonym." + e.getMessage());
		}

		// grant the privileges to public.
		try {
			// Grants select on the three tables and the view, and execute on BCG_DXP, to PUBLIC,
			// with public synonyms so other schemas can use the names without an owner prefix. The
			// package runs with its owner's rights by default, so a caller needs only execute to
			// queue messages. Failures here are logged and do not fail initialization.
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("create public synonym BCG_MSG_DXP for BCG_MSG_DXP"); 
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("create public synonym BCG_MsgType_DXP for BCG_MsgType_DXP");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
			stm.executeUpdate("create public synonym BCG_MsgService_DXP for BCG_MsgService_DXP");
			stm.executeUpdate("grant select on BCG_QueuedMsgs_DXP_view to public");
			stm.executeUpdate("grant execute on BCG_DXP to public");
			stm.executeUpdate("create public synonym BCG_DXP for BCG_DXP"); 
		} catch (SQLException e) {
			logger.error("Failed to grant select and execute on BCG_DXP :" + e.getMessage());
		}

		try {
			stm.close();
		} catch (SQLException e) {
			logger.error("Failed to Clear after initalizeBCG.");
		}

		// Reaching here means the tables, sequences, view and package were created. Synonym and
		// grant failures may still have been logged.
		return true;
	}

	/**
	 * Registers the service as getSchemaInfo() + "_" + servicename, the form that generated
	 * triggers pass as v_MsgServiceName. bcg_addmsgservice does not check for an existing name, so
	 * calling this twice inserts two rows with the same name. The new id is registered as an
	 * output but never read; the method returns true or throws OperateException.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		// 调用存储过程BCG_AddMsgService
		CallableStatement cstmt = null;
		try {
			// Named notation binds the name to the second placeholder. The description is the
			// literal '', which Oracle stores as NULL.
			String strsql = "{? = call BCG_DXP.BCG_AddMsgService(v_MsgServiceName =>?, v_MsgServiceDesc => '')}";
			cstmt = this.con.prepareCall(strsql);
			cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
			cstmt.setString(2, this.getSchemaInfo() + "_" + servicename);
			cstmt.execute();
		} catch (SQLException e) {
			logger.error("Failed to call bcg_addmsgservice.");
			throw new OperateException(e);
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to Clear after call bcg_addmsgservice.");
			}
		}

		return true;

	}

	/**
	 * Registers typename unchanged, with no schema prefix, through BCG_AddMsgType. As with
	 * services, each call inserts a new row even when the name already exists, and the returned id
	 * is not read.
	 */
	@Override
	public boolean addType(String typename) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		// 参数--调用存储过程的call字符串
		String paramRtnInt = "{ ?= call BCG_DXP.BCG_AddMsgType (v_MsgTypeName =>? , v_MsgTypeDesc=>'' , v_MsgSprocName=>'')}";

		CallableStatement cstmt = null;
		try {
			cstmt = this.con.prepareCall(paramRtnInt);
			cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
			cstmt.setString(2, typename);
			cstmt.execute();
		} catch (SQLException e) {
			logger.error("Failed to call BCG_AddMsgType.");
			throw new OperateException(e);
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to Clear after call BCG_AddMsgType.");
			}
		}

		return true;

	}

	/**
	 * judge the name whether have used in DB
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		// Strips one pair of enclosing double quotes when both ends carry one, because callers
		// pass the quoted form while all_triggers stores the name as created; "X" becomes X and is
		// compared exactly, so case matters. An empty name makes substring(0, 1) throw, and that,
		// like a null name or any SQL error, is rethrown as IllegalStateException.
		try {
			String firstC = triggerName.substring(0, 1);
			String lastC = triggerName
					.substring(triggerName.length() - 1);
			if (firstC.equals("\"") && lastC.equals("\"")) {
				triggerName = triggerName.substring(1, triggerName
						.length() - 1);
			}
			// Owner and name are bound as parameters rather than concatenated into the SQL. The
			// owner is getSchemaInfo(), so only that schema's triggers are considered.
			String sql = " select * from " + " all_triggers where owner=? and trigger_name=?";
			logger.info("{} [owner={}, trigger_name={}]", sql, this.getSchemaInfo(), triggerName);
			try (PreparedStatement stm = this.con.prepareStatement(sql)) {
				stm.setString(1, this.getSchemaInfo());
				stm.setString(2, triggerName);
				try (ResultSet rs = stm.executeQuery()) {
					// Any matching row means the name is already taken.
					if (!rs.next())
						return false;
					else
						return true;
				}
			}
		} catch (Exception ex) {
			logger.error(" query triggerName error");
			// The exception is unchecked, so it escapes the callers' regeneration loops, which
			// declare only OperateException, and ends trigger creation.
			throw new IllegalStateException("Failed to query trigger name " + triggerName, ex);
		}
	}
	
	
	/**
	 * Probes the server with a SYSTIMESTAMP query. If the query runs the result is oracle; if it
	 * throws SQLException the result is oracle8. The query result is never read and close failures
	 * are ignored. A null con throws NullPointerException out of the method, since only
	 * SQLException is caught.
	 */
	public static String getOracleVersion(Connection con) {
		String ver = "oracle";
		String testStr = "select systimestamp from dual";
		Statement stm = null;
		ResultSet rs = null;
		try {
			stm = con.createStatement();
			rs = stm.executeQuery(testStr);
		} catch (SQLException ex) {
			ver = "oracle8";
			return ver;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {

				}
			}
			if (stm != null) {
				try {
					stm.close();
				} catch (SQLException e) {
				}
			}
		}
		return ver;

	}
	
	/**
	 * Column-level cycle trigger. Before queueing, the trigger counts BCG_Data_DXP rows whose
	 * TABLENAME and MsgParam columns match this row. With no match it queues a message if one of
	 * the ccolname columns was updated; with a match it deletes those BCG_Data_DXP rows and queues
	 * nothing. The action type is forced to update, as in the column-level addTrigger.
	 */
	@Override
	public boolean addCycleTrigger(String tablename, ArrayList ccolname, String actiontype,String servicename,
			String typename, ArrayList al, String serviceNameID) throws OperateException {
		logger.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdupdate----\ufffd\ufffd\ufffd\ufffd:"+tablename+"-----\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+actiontype);	
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		if (ccolname == null || tablename == null || actiontype == null
				|| servicename == null || typename == null || al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		if (ccolname.size() == 0) {
			throw new OperateException(
					"The length of Parameter column to be monitored is equal to zero.");
		}

		// 列级触发器固定为update
		actiontype = "update";
		actiontype = actiontype.toLowerCase();
		// 形成trigger的名称
		String trigername = this.generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = this.generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}

		// 根据激活方式获得一条记录所在的触发表名
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}

		// 传回参数的个数
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}

		// 表名是引号类型 , 此处看情况拆分,表名和拥有者
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + quoteIdentifier(tablename.substring(0, schemaIndex)) + "\"."	+ "\"" + quoteIdentifier(tablename.substring(schemaIndex + 1)) + "\"";
		// 拼写sql语句
		String str1 = "CREATE OR REPLACE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON "+ tablename+ " ";
		String str3 = " REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW \n"
			+ "DECLARE v_Counter NUMBER(10);\n BEGIN \n ";
		// TABLENAME is compared with the quoted owner and table form built above, e.g.
		// '"APP"."ORDERS"', so rows in BCG_Data_DXP match only when stored in exactly that form.
		StringBuffer cyclestr1 = new StringBuffer("select count(*) into v_Counter from BCG_Data_DXP where  TABLENAME ='"+quoteLiteral(tablename)+"'");
		StringBuffer cyclestr2 = new StringBuffer();
		// Builds one equality per pair and, unlike the parameter list below, is not capped at ten;
		// [ID, NUMBER] gives and MsgParam1=:NEW."ID". The same buffer ends both the count query
		// and the later delete, which is why the semicolon is appended once to it.
		for (int i = 1; i <= num; i++) {
			cyclestr2.append(" and ");
			String colname = (String) al.get((i - 1) * 2);
			colname = "\"" + quoteIdentifier(colname) + "\"";
			String coltype = (String) al.get((i - 1) * 2 + 1);
			coltype = coltype.toLowerCase();
			if (coltype.equalsIgnoreCase("date")) {
				cyclestr2.append("MsgParam"+i+"=").append("to_char(:"+isNew+"."+colname+",'yyyy-mm-dd hh24:mi:ss')");
			} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
				cyclestr2.append("MsgParam"+i+"=").append("to_char(:"+isNew+"."+colname+",'yyyy-mm-dd hh24:mi:ss')");
			} else {
				cyclestr2.append("MsgParam"+i+"=").append(":"+isNew+".").append(colname);
			}
		}
		cyclestr2.append(";\n");	
		// Opens the outer if on v_Counter and the start of the inner column test, which newstr3
		// completes.
		String cyclestr3 = new String("if v_Counter=0 then \n" + "if ");
		String newstr3 = "";
		// Same UPDATING chain as the column-level addTrigger: last column first, joined with or.
		for (int i = ccolname.size(); i > 0; i--) {			
			if (i == ccolname.size()) {
				newstr3 += " updating ('"+quoteLiteral((String)ccolname.get(i - 1))+"')";
			} else {
				newstr3 += " or updating ('"+quoteLiteral((String)ccolname.get(i - 1))+"')";
			}
		}
		newstr3 += " then\n";
		String str4 = " BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => '"
				+ quoteLiteral(typename) + "', v_MsgServiceName => '" + quoteLiteral(this.getSchemaInfo() + "_" + servicename)
				+ "',v_OperationType=>'" + actiontype + "', ";
		String str5 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + quoteIdentifier(colname) + "\"";
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else {
					str5 += "v_MsgParam" + i + "=>" + ":" + isNew + "."	+ colname;
				}
			} else {
				str5 += "v_MsgParam" + i + "=>" + "''";
			}
			if (i != 10) {
				str5 += ",";
			}
		}
		// Closes the BCG_QueueMsg call and the inner UPDATING test. The outer if continues with
		// the else in cyclestr4.
		String str6 = ");\n end if; \n";
		// The delete reuses the same quoted TABLENAME literal as the count, and cyclestr2 follows
		// it in the assembly, so both statements use identical conditions.
		String cyclestr4 = new String(" else \n delete from BCG_Data_DXP where TABLENAME = '"+quoteLiteral(tablename)+"'");	
		String cyclestr5 = new String("end if;\nend;");
		


		// Assembles DECLARE v_Counter ... BEGIN select count(*) into v_Counter ... and
		// <conditions>; if v_Counter=0 then if updating (...) then BCG_DXP.BCG_QueueMsg(...); end
		// if; else delete from BCG_Data_DXP where TABLENAME = '...' and <conditions>; end if; end;
		String strtriger = str1 + str2 + str3+cyclestr1+cyclestr2+cyclestr3+newstr3+str4 + str5 + str6+cyclestr4+cyclestr2+cyclestr5;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}

		// 执行sql语句
		Statement stm = null;
		try {
			stm = this.con.createStatement();
			// As in the other creators, the trigger record is written only after the CREATE has
			// succeeded.
			stm.executeUpdate(strtriger);
			// 在Trigger表中作记录
			this.addTriggerRecord(tablename, actiontype, trigername,serviceNameID,typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after add col trigger");
			}
		}

		return true;		
	}
	
	
	/**
	 * 添加一个循环触发器
	 */
	@Override
	public boolean addCycleTrigger(String tablename,String actiontype,
			String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
		// Table-level cycle trigger for insert, update or delete. Each affected row queues a
		// message only when BCG_Data_DXP holds no row with this table name and the same key
		// values; otherwise the matching BCG_Data_DXP rows are deleted. Unknown action types
		// return false; success returns true after addTriggerRecord.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		actiontype = actiontype.toLowerCase();
		// 形成trigger的名称
		String trigername = this.generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = this.generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}

		// 根据激活方式获得一条记录所在的触发表名
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return false;
		}

		// 传回参数的个数
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}

		// 表名是引号类型 , 此处看情况拆分,表名和拥有者
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + quoteIdentifier(tablename.substring(0, schemaIndex)) + "\"."	+ "\"" + quoteIdentifier(tablename.substring(schemaIndex + 1)) + "\"";
		// 拼写sql语句
		String str1 = "CREATE OR REPLACE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON "+ tablename+ " ";
		// v_Counter holds the count that chooses between queueing and deleting; for delete
		// triggers the conditions read :OLD values.
		String str3 = "REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW \n" 
			+ "DECLARE v_Counter NUMBER(10);\n " + " BEGIN \n";
		StringBuffer cyclestr1 = new StringBuffer("select count(*) into v_Counter from BCG_Data_DXP where  TABLENAME ='"+quoteLiteral(tablename)+"'");
		StringBuffer cyclestr2 = new StringBuffer();
		for (int i = 1; i <= num; i++) {
			cyclestr2.append(" and ");
			String colname = (String) al.get((i - 1) * 2);
			colname = "\"" + quoteIdentifier(colname) + "\"";
			String coltype = (String) al.get((i - 1) * 2 + 1);
			coltype = coltype.toLowerCase();
			if (coltype.equalsIgnoreCase("date")) {
				cyclestr2.append("MsgParam"+i+"=").append("to_char(:"+isNew+"."+colname+",'yyyy-mm-dd hh24:mi:ss')");
			} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
				cyclestr2.append("MsgParam"+i+"=").append("to_char(:"+isNew+"."+colname+",'yyyy-mm-dd hh24:mi:ss')");
			} else {
				cyclestr2.append("MsgParam"+i+"=").append(":"+isNew+".").append(colname);
			}
		}
		cyclestr2.append(";\n");
		
		// There is no column test here, so the queue call sits directly under the v_Counter
		// branch.
		String cyclestr3 = new String("if v_Counter=0 then \n");
		
		String str4 = " BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => '"
				+ quoteLiteral(typename) + "', v_MsgServiceName => '" + quoteLiteral(this.getSchemaInfo() + "_" + servicename)
				+ "',v_OperationType=>'" + actiontype + "', ";
		String str5 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + quoteIdentifier(colname) + "\"";
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else {
					str5 += "v_MsgParam" + i + "=>" + ":" + isNew + "."	+ colname;
				}
			} else {
				str5 += "v_MsgParam" + i + "=>" + "''";
			}
			if (i != 10) {
				str5 += ",";
			}
		}
		// Only the call is closed here. The single end if in cyclestr5 closes the v_Counter
		// branch.
		String str6 = "); \n";
		String cyclestr4 = new String(" else \n delete from BCG_Data_DXP where TABLENAME = '"+quoteLiteral(tablename)+"'");	
		String cyclestr5 = new String("end if;\nend;");

		// Example result: ... if v_Counter=0 then  BCG_DXP.BCG_QueueMsg (...); else delete from
		// BCG_Data_DXP where TABLENAME = '"APP"."ORDERS"' and MsgParam1=:NEW."ID"; end if; end;
		String strtriger = str1 + str2 + str3+cyclestr1+cyclestr2.toString()+cyclestr3+str4 + str5 + str6+cyclestr4+cyclestr2+cyclestr5;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}

		// 执行sql语句
		Statement stm = null;
		try {
			stm = this.con.createStatement();
			stm.executeUpdate(strtriger);
			// 在Trigger表中作记录
			this.addTriggerRecord(tablename, actiontype, trigername,serviceNameID,typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;
	}

	/**
	 * Builds a script instead of executing it: one service insert, then for each TriggerAtt a type
	 * insert, the trigger DDL appended by buildTriggerSQL, and a BCG_Trigger_DXP record insert, in
	 * that order. No statement is executed here and isValid is not checked.
	 */
	public List buildExportSqlScript(String databaseName,
			String databaseURL, String jdbcDriverName, String userName,
			String password, ArrayList triggerAtt, String serviceName, String serviceNameID) {
		List lSql = new ArrayList();
		// Inserts the service row directly with the sequence rather than through
		// bcg_addmsgservice, using the same schema-prefixed name the triggers pass. Each plain
		// statement ends with a semicolon for a script runner.
		String serviceSql = " insert into BCG_MsgService_DXP(MsgServiceId,MsgServiceName,MsgServiceDesc) values  ( BCG_MsgService_DXP_seq.NEXTVAL,'"+quoteLiteral(this.getSchemaInfo()+"_"+serviceName)+"','');";
		lSql.add(serviceSql);
		int num = triggerAtt.size();
		for (int i = 0; i < num; i++) {
			// Each element must be a TriggerAtt; any other type throws ClassCastException.
			TriggerAtt triggerAttTemp = (TriggerAtt) triggerAtt.get(i);
			String typeSql = " insert into BCG_MsgType_DXP(MsgTypeId,MsgTypeName,MsgTypeDesc,MsgSprocName) values (BCG_MsgType_DXP_seq.NEXTVAL,'"+quoteLiteral(triggerAttTemp.typeName)+"','','');";
			lSql.add(typeSql);
			// buildTriggerSQL appends the trigger text to lSql itself and returns the quoted
			// trigger name. When it rejects its input it returns null and adds no text, and the
			// next insert then stores the text null as TriggerName.
			String triggName = this.buildTriggerSQL(triggerAttTemp.tableName, triggerAttTemp.actionType, serviceName, triggerAttTemp.typeName, triggerAttTemp.matchingColAL, serviceNameID,lSql);
			// Stores the action type and table name as the TriggerAtt holds them, not the
			// lowercased action or quoted table that buildTriggerSQL uses.
			String sqlTriggRecord = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values ('"+quoteLiteral(serviceNameID)+"','"+quoteLiteral(triggerAttTemp.actionType)+"','"+quoteLiteral(triggerAttTemp.tableName)+"','"+quoteLiteral(triggerAttTemp.typeName)+"','"+quoteLiteral(triggName)+"' );";
			lSql.add(sqlTriggRecord);			
		}		
		return lSql;
	}
	
	/**
	 * Builds the same statement text as the table-level addTrigger, appends it to lSql and returns
	 * the quoted trigger name. It returns null instead of throwing for null arguments, an unknown
	 * action type or fewer than two al elements. It checks neither the connection nor
	 * all_triggers, so the name is whatever generateTriggerName returns.
	 */
	public String buildTriggerSQL(String tablename,String actiontype,
			String servicename, String typename, ArrayList al, String serviceNameID, List lSql) {
		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {			
			return null;
		}

		actiontype = actiontype.toLowerCase();
		// 形成trigger的名称
		String trigername = this.generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";

		// 根据激活方式获得一条记录所在的触发表名
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return null;
		}

		// 传回参数的个数
		int num = al.size() / 2;
		if (num == 0) {
			return null;
		}

		// 表名是引号类型 , 此处看情况拆分,表名和拥有者
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + quoteIdentifier(tablename.substring(0, schemaIndex)) + "\"."	+ "\"" + quoteIdentifier(tablename.substring(schemaIndex + 1)) + "\"";
		// 拼写sql语句
		String str1 = "CREATE OR REPLACE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON "+tablename+" ";
		String str3 = "REFERENCING OLD AS OLD NEW AS NEW FOR EACH ROW " + " BEGIN ";

		String str4 = " BCG_DXP.BCG_QueueMsg ( v_MsgTypeName => '"
				+ quoteLiteral(typename) + "', v_MsgServiceName => '" + quoteLiteral(this.getSchemaInfo() + "_" + servicename)
				+ "',v_OperationType=>'" + actiontype + "', ";
		String str5 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + quoteIdentifier(colname) + "\"";
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else if (coltype.toLowerCase().indexOf("timestamp") > -1) {
					str5 += "v_MsgParam" + i + "=>" + "to_char(:" + isNew
							+ "." + colname + ",'yyyy-mm-dd hh24:mi:ss')";
				} else {
					str5 += "v_MsgParam" + i + "=>" + ":" + isNew + "."	+ colname;
				}
			} else {
				str5 += "v_MsgParam" + i + "=>" + "''";
			}
			if (i != 10) {
				str5 += ",";
			}
		}
		String str6 = "); end;";

		// The carriage return, newline and slash end the PL/SQL block in script form.
		// SQL*Plus-style runners need this because the block itself contains semicolons.
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6+"\r\n/";
		lSql.add(strtriger);		
		return trigername;
	}
	
	/**
	 * 删除一个消息服务相关的所有触发器
	 */
	@Override
	public boolean deleteTrigger(String serviceNameID) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;
		String deletesql = null;
		// Drops every trigger recorded for serviceNameID that ifExitSameTriggerName still finds in
		// the schema; the others are skipped silently. The first failed drop throws
		// OperateException and leaves the remaining triggers in place. Otherwise the method
		// returns true.
		ArrayList allTriggerName = this.getAllTriggerNameByService(serviceNameID);
		
		int num = allTriggerName.size();
		for(int i = 0;i<num;i++){
			
			String tempTrigg = (String)allTriggerName.get(i);
			// When the stored name has a dot after its first character, only the part after the
			// first dot is looked up, while the full stored text is used in the DROP; "S"."T"
			// checks "T" and drops "S"."T". A name stored as "X" has no dot and is checked and
			// dropped as is.
			int index = tempTrigg.indexOf(".");
			if(index>0){
				tempTrigg = tempTrigg.substring(index+1);
			}
			
			if(this.ifExitSameTriggerName(tempTrigg)){
			
				deletesql = "drop trigger " + (String)allTriggerName.get(i);
				if(logger.isDebugEnabled()){
					logger.debug("drop trigger sql :[{}]",deletesql);
				}
				try{
					// A fresh statement is created for each drop and closed in finally.
					stm = this.con.createStatement();					
					stm.executeUpdate(deletesql);
				}catch(SQLException e){
					e.printStackTrace();				
					logger.error("Failed to drop trigger :"+ e.getMessage());
					throw new OperateException(e);					
				}
				finally{
					try {
						if (stm != null) {
							stm.close();
						}
					} catch (SQLException e) {
						logger.error("Failed to clear" + e.getMessage());
					}
				}			
			}
		}
		return true;
	}
	

	
}
