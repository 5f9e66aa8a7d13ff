/*
 * Manages change-capture triggers and a message queue on a GBASE 8t database over the JDBC
 * connection `con` held by the parent class. `open` loads the driver and connects, and
 * `initializeBCG` drops and recreates the BCG_*_DXP tables and stored procedures. `addService` and
 * `addType` then register names through those procedures. Each `addTrigger` builds CREATE TRIGGER
 * text that calls BCG_QueueMsg_DXP with up to ten column values and records the trigger in
 * BCG_Trigger_DXP. When a whole-row trigger already exists for the same table and event, the new
 * call is merged into it between --begin/--end markers, and `deleteTrigger` later cuts a service's
 * block back out, recreating or dropping the trigger.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GBASE 8t 数据库触发器操作类
 */
public class Gbase8tDBOperate extends DBOperate {

	/**
	 * Prefix of the marker line that `buildTrigBody` writes before a merged block, followed by the
	 * service name. `delTrig` searches for ",\n" plus this prefix plus the service id, so the text
	 * must match exactly on both sides. Because it starts with "--", the marker is an SQL line
	 * comment inside the stored trigger text.
	 */
	private static String BODY_BEGIN = "--begin";

	/**
	 * Closing marker paired with BODY_BEGIN. It is followed by the same service name, and
	 * `replace` removes everything up to the end of this marker.
	 */
	private static String BODY_END = "--end";

	private static Logger logger = LoggerFactory.getLogger(Gbase8tDBOperate.class);
	
	/**
	 * 重载方法，连接指定的数据库
	 * 
	 * @param url      数据库URL
	 * @param driver   数据库驱动
	 * @param usrname  用户名
	 * @param usrpwd   密码
	 * @return true or false.
	 * @exception OperateException 错误时出现
	 */
	@Override
	public boolean open(String url, String driver, String usrname,
			String usrpwd) throws OperateException {
		// The driver class is loaded by name so that DriverManager can find it. A missing class
		// surfaces as OperateException, not ClassNotFoundException.
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new OperateException(e);
		}
		try {
			// The connection is kept in the inherited field `con`, which every other method here
			// uses. Each of them first checks `isValid()`.
			con = DriverManager.getConnection(url, usrname, usrpwd);
		} catch (SQLException e) {
			throw new OperateException(e);
		}
		return true;
	}
	
	/**
	 * 重载方法，关闭connection连接。
	 */
	@Override
	public void close() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			// ignore failures while closing the connection
		}
	}
	
	/**
	 * Builds an "update of col1,col2" trigger that fires only when the listed columns change.
	 * Unlike the other `addTrigger`, it never merges into an existing trigger. It records the
	 * trigger with mon_column "existColumn", so `deleteTrigger` later drops it outright instead of
	 * cutting out a block.
	 */
	@Override
	public  boolean addTrigger(String tablename, ArrayList ccolname, String actiontype, String servicename,
			String typename, ArrayList al, String serviceNameID)
			throws OperateException {
		// The connection must be open before any trigger SQL is built.
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
			
		}
		// Whatever action was passed is replaced by "update", so the argument only has to be
		// non-null. The trigger name, the SQL and the BCG_Trigger_DXP record all use "update".
		actiontype="update";
		// 拼trigger语句
		String isNew = null; // new or old or null
		String ref = null; // 拼referencing from语句
		// An empty column list returns false without touching the database, since "update of"
		// needs at least one column.
		if(ccolname.size() == 0){
			return false;
		}

		// NEWO is the correlation name declared in `ref`. Every column value passed to the queue
		// procedure is written as NEWO.column.
		isNew = "NEWO";
		ref = " new as NEWO ";

	   // 查询该表是否有触发器
		Hashtable hashTrig = ifExitSameTriggerOnTable(tablename,
			actiontype);

	 // 判断是否已经创建过更新触发器	
	    String trigername = "";
	    // Any existing update trigger on the table, whether whole-row or column-based, makes this
	    // method throw. `ifExitSameTriggerOnTable` returns null both when there is none and when
	    // its query fails, so a failed lookup goes on as "no trigger".
	    if (hashTrig != null) {
		throw new OperateException("Already exists a update trigger on "
				+ tablename);
	    }
		// 不存在同样的则生成新的触发器名
		trigername = generateTriggerName(tablename,
				actiontype);
		// 判重
		while (ifExitSameTriggerName(trigername)) {
			// The loop repeats while `ifExitSameTriggerName` reports a clash. Because that method
			// returns false on a query error, an error also ends the loop.
			trigername = generateTriggerName(tablename,
					actiontype);
		}
		// `al` holds name/type pairs, so `num` is the number of columns. With five elements, num
		// is 2 and the last element is ignored.
		int num = al.size() / 2;
		// 拼触发器语句
		String str1 = "CREATE TRIGGER " + trigername;
		// With columns a and b this yields " update of a,b", and the next step appends " ON table
		// ".
		String str2 = "" + " " + actiontype + " " + "of" + " ";
		for (int i = 0; i < ccolname.size(); i++) {
			str2 = str2 + (String) ccolname.get(i);
			if (i + 1 < ccolname.size())
				str2 = str2 + ",";

		}
		str2 = str2 + " " + "ON" + " " + tablename + " ";
		// Declares NEWO for the new row and opens the parenthesis of the FOR EACH ROW action list,
		// which `str6` closes.
		String str3 = "REFERENCING " + ref + "FOR EACH ROW " + "( ";
		// The first three procedure arguments are the type name, the schema-prefixed service name
		// and the action. The service name uses the same `getSchemaInfo() + "_"` prefix that
		// `addService` registers, so BCG_QueueMsg_DXP can find it.
		String str4 = " execute procedure BCG_QueueMsg_DXP " + "( \""
				+ typename + "\",\"" + getSchemaInfo() + "_" + servicename + "\",\"" + actiontype + "\", ";
		String str5 = "";
		// Exactly ten arguments are always emitted, matching MsgParam1 to MsgParam10 of
		// BCG_QueueMsg_DXP. Columns after the tenth pair are dropped, and missing slots get "".
		// For num = 2 the list is NEWO.a, NEWO.b and then eight "" values.
		for (int i = 1; i < 11; i++) {
			if ((i - 1) < num) {
				String colname = (String) al.get((i - 1) * 2);
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				// Date and datetime columns are converted with to_char so that they reach the
				// varchar(180) parameters as text. The date format has a '.' before %F50, while
				// the datetime format has none. All other types are passed unconverted.
				if (coltype.equalsIgnoreCase("date")) {
					str5 = str5
							+ "to_char"
							+ "("
							+ isNew
							+ "."
							+ colname
							+ ","
							+ "'%Y-%m-%d %H:%M:%S.%F50'"
							+ ")";
				} else if (coltype.equalsIgnoreCase("datetime")) {
					str5 = str5
							+ "to_char"
							+ "("
							+ isNew
							+ "."
							+ colname
							+ ","
							+ "'%Y-%m-%d %H:%M:%S%F50'"
							+ ")";
				} else {
					str5 = str5 + isNew + "." + colname;
				}
			} else {
				str5 = str5 + "\"\"";
			}
			// Commas go between the ten slots only, so the list does not end with a trailing
			// comma.
			if (i != 10) {
				str5 = str5 + ",";
			}
		}
		// The first ')' closes the procedure argument list and the second closes the FOR EACH ROW
		// action list.
		String str6 = "));";
		// Example result: CREATE TRIGGER t update of a ON tab REFERENCING new as NEWO FOR EACH ROW
		// ( execute procedure BCG_QueueMsg_DXP ( "T","s_svc","update", NEWO.a,"",...,""));
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;

		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}

		Statement stm = null;
		// The trigger is created first and then recorded in BCG_Trigger_DXP. Only SQLExceptions
		// from these steps reach the catch below, while `addTriggerRecord` raises its own
		// OperateException.
		try {
			stm = con.createStatement();
			stm.executeUpdate(strtriger);

			// 增加一条触发器记录进BCG_Trigger_DXP
			addTriggerRecord(tablename, actiontype, trigername, servicename,
					typename, "existColumn");

		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			//stmt only
			try {
				// The statement is closed on both the success path and the failure path. A close
				// error is only logged.
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;
	}

	
	/**
	 * Whole-row trigger for insert, update or delete. If the table has no trigger for that event,
	 * a new one is created. Otherwise the existing trigger is dropped and recreated with this
	 * service's call appended as a --begin/--end block, so several services share one trigger per
	 * table and event.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype, String servicename,
			String typename, ArrayList al, String serviceNameID)
			throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
			
		}
		// 拼trigger语句
		String isNew = null; // new or old
		String ref = null; // 拼referencing from语句
		// 处理操作类型
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEWO";
			ref = " new as NEWO ";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLDO";
			ref = " old as OLDO ";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}
		// The action is lower-cased so the generated SQL, the procedure argument and the
		// BCG_Trigger_DXP record use the same spelling.
		actiontype = actiontype.toLowerCase();
	     // 查询该表是否有触发器
	    String trigername = "";
	    String trigKeyStr = "";
	    String oldTrigBody = "";
	    boolean isReBuild = false;
		Hashtable hashTrig = ifExitSameTriggerOnTable(tablename,
				actiontype);
		
		// No trigger exists for this event, so a fresh, unused name is generated exactly as in the
		// column variant.
		if (hashTrig == null) {
			// 不存在同样的则生成新的触发器名
			trigername = generateTriggerName(tablename,
					actiontype);
			// 判重
			while (ifExitSameTriggerName(trigername)) {
				trigername = generateTriggerName(tablename,
						actiontype);
			}

		} else {
			// 存在则需要取得以前的触发器信息做字符串
			isReBuild = true;
			// The existing trigger keeps its name. Its own correlation name is reused so that the
			// new block's column references match the REFERENCING clause already in its header.
			// The `ref` value is not used on this path, because the header text comes from
			// `trigKeyStr`.
			trigername = (String) hashTrig.get("trigName");
			
			if (actiontype.equalsIgnoreCase("insert")
					|| actiontype.equalsIgnoreCase("update")) {
				isNew = (String) hashTrig.get("trigNew");
				if (isNew != null)
					ref = " new as " + isNew ;
			} else if (actiontype.equalsIgnoreCase("delete")) {
				isNew = (String) hashTrig.get("trigOld");
				if (isNew != null)
					ref = " old as " + isNew;
			}
			// for update action,check whether is the update column mode.
			trigKeyStr = (String) hashTrig.get("trigKey");
			oldTrigBody = (String) hashTrig.get("trigBody");
			// A lower-cased header containing " of " marks a column-update trigger made by the
			// other `addTrigger`. Appending a whole-row block to it is refused.
			if (actiontype.equalsIgnoreCase("update")) {
				
				String temp = trigKeyStr;
				temp = temp.toLowerCase();
				if (temp.indexOf(" of ") != -1) {
					throw new OperateException(
							"Already exists a column update trigger on "
									+ tablename);
				}
			}

			
		}

		// The same ten-slot argument list as in the column variant is built here, using the
		// correlation name chosen above.
		int num = al.size() / 2;
		// 拼触发器语句
		String str1 = "CREATE TRIGGER " + trigername;
		// Unlike the column variant, there is no "of column" list, so the trigger fires for any
		// change of the given kind.
		String str2 = "" + " " + actiontype + " " + "ON" + " " + tablename
				+ " ";
		String str3 = "REFERENCING " + ref + "FOR EACH ROW " + "( ";
		String str4 = " execute procedure BCG_QueueMsg_DXP " + "( \""
				+ typename + "\",\"" + getSchemaInfo() + "_" + servicename + "\",\"" + actiontype + "\", ";
		String str5 = "";
		for (int i = 1; i < 11; i++) {
			if ((i - 1) < num) {
				String colname = (String) al.get((i - 1) * 2);
				String coltype = (String) al.get((i - 1) * 2 + 1);
				coltype = coltype.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str5 = str5
							+ "to_char"
							+ "("
							+ isNew
							+ "."
							+ colname
							+ ","
							+ "'%Y-%m-%d %H:%M:%S.%F50'"
							+ ")";
				} else if (coltype.equalsIgnoreCase("datetime")) {
					str5 = str5
							+ "to_char"
							+ "("
							+ isNew
							+ "."
							+ colname
							+ ","
							+ "'%Y-%m-%d %H:%M:%S%F50'"
							+ ")";
				} else {
					str5 = str5 + isNew + "." + colname;
				}
			} else {
				str5 = str5 + "\"\"";
			}
			if (i != 10) {
				str5 = str5 + ",";
			}
		}
		String str6 = "));";
		String strtriger = "";

		Statement stm = null;
		// This flag is true only between dropping the old trigger and successfully creating its
		// replacement. The catch block uses it to decide whether the old definition must be
		// reissued.
		boolean dropped = false;
		try {
			stm = con.createStatement();
			// 如果是重新创建触发器，采用BODY_BEGIN&BODY_END为分隔
			// 重新生成

			if (isReBuild) {
					// The rebuilt text is the old header followed by the merged body from
					// `buildTrigBody`. Only the procedure-call part (str4 to str6) is merged,
					// because the header already holds CREATE, event, table and REFERENCING.
					strtriger = trigKeyStr + buildTrigBody(oldTrigBody, str4 + str5 + str6, servicename);
					// The old trigger must be dropped before the create, because the rebuilt
					// trigger reuses the same name.
					stm.executeUpdate("drop trigger " + trigername);
					dropped = true;
			} else {
						strtriger = str1 + str2 + str3 + str4 + str5 + str6;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("add trigger : " + strtriger);
			}

			stm.executeUpdate(strtriger);
			// Once the new trigger exists, the old one must no longer be restored, so the flag is
			// cleared before the record is written.
			dropped = false;
			// 增加一条触发器记录进BCG_Trigger_DXP
			addTriggerRecord(tablename, actiontype, trigername, servicename,
					typename, null);

		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			// If creation failed after the drop, the original trigger is recreated from its saved
			// header and body. A failed restore is only logged, and the original SQLException is
			// still thrown.
			if (dropped) {
				try {
					stm.executeUpdate(trigKeyStr + oldTrigBody);
				} catch (SQLException e1) {
					logger.error("Failed to restore trigger " + trigername + " :" + e1.getMessage());
				}
			}
			throw new OperateException(e);
		} finally {
			// stmt 清除
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;
	}
	
	/**
	 * Drops and recreates the four queue tables, then grants select on three of them, then drops
	 * and recreates the stored procedures and grants execute on them. Existing queued messages,
	 * registered services and types, and trigger records are lost on every call.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;
		// OK so clear any previous experiments...
		String strBCG_Msg = "create table "
				+ "BCG_MSG_DXP "
				+ "(MsgServiceId    integer not null,"
				+ "MsgTypeId       integer not null,"
				+ "MsgQueuedAt     datetime Year to Fraction(3) not null,"
				+ "MsgStatus       varchar(10) not null,"
				+ "MsgDeliveredAt  datetime Year to Second default null,"
				+ "MsgFailedText   varchar(255) default null,"
				+ "OperationType   varchar(10) not null,"
				+ "MsgParam1       varchar(180) default null,"
				+ "MsgParam2       varchar(180) default null,"
				+ "MsgParam3       varchar(180) default null,"
				+ "MsgParam4       varchar(180) default null,"
				+ "MsgParam5       varchar(180) default null,"
				+ "MsgParam6       varchar(180) default null,"
				+ "MsgParam7       varchar(180) default null,"
				+ "MsgParam8       varchar(180) default null,"
				+ "MsgParam9       varchar(180) default null,"
				+ "MsgParam10      varchar(180) default null,"
				+ "MsgId           serial,"
				+ "MsgSpid         integer default null,"
				+ "primary key(MsgId, MsgServiceId, MsgTypeId, MsgQueuedAt, MsgStatus)" + ");";
		String strBCG_Msg_Index1 = "create index idxBCG_Msg_idx0 on BCG_MSG_DXP ( MsgId )";

		String strBCG_MsgType = "create table "
				+ "BCG_MsgType_DXP "
				+ "(MsgTypeId      int," + "MsgTypeName    varchar(180),"
				+ "MsgTypeDesc    varchar(255)," + "MsgSprocName   "
				+ "varchar(92)," + "primary key(MsgTypeId, MsgTypeName)"
				+ ");";
		String strBCG_MsgType_Index1 = "create unique index idxBCG_MsgType_idx0 "
				+ "on BCG_MsgType_DXP ( MsgTypeId )";
		String strBCG_MsgType_Index2 = "create unique index idxBCG_MsgType_idx1 on "
				+ "BCG_MsgType_DXP  ( MsgTypeName)";
		String strBCG_MsgService = " create table "
				+ "BCG_MsgService_DXP " + "(MsgServiceId    int," + "MsgServiceName  varchar(180),"
				+ "MsgServiceDesc  varchar(255)," + "primary key(MsgServiceId, MsgServiceName)"
				+ ")";
		String strBCG_MsgService_Index1 = "create unique index idxBCG_MsgService_idx0 "
				+ "on BCG_MsgService_DXP ( MsgServiceId )";
		String strBCG_MsgService_Index2 = "create unique index idxBCG_MsgService_idx1 on "
				+ "BCG_MsgService_DXP  ( MsgServiceName)";
		// BCG_Trigger_DXP links a service to the triggers made for it. `getTrigRecInfoByService`
		// reads it back, and an empty MON_COLUMN marks a whole-row trigger.
		String strBCG_Trigger = "create table "
				+ "BCG_Trigger_DXP ("
				+ "ServiceNameID    varchar(100),"
				+ "TableName\t  varchar(255),"
				+ "TypeName         varchar(180),"
				+ "TriggerName      varchar(255),"
				+ "ActionType       varchar(60)," + "MON_COLUMN       varchar(100)"
				+ ")";

		try {
			stm = con.createStatement();
			// Each table is dropped only if it already exists, so a first run does not fail on a
			// missing table. Any SQL error stops the whole setup before the procedures are
			// created.
			if (isObjExist(dbname, "BCG_MSG_DXP", true)) {
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP table");	
			}
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			logger.debug("Created  table BCG_MSG_DXP.");

			// MsgType
			if (isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the existing BCG_MsgType_DXP table");
			}
			logger.info("create BCG_MsgType_DXP");
			logger.info("BCG_MSG_DXP = "+ strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			logger.debug("Created  table BCG_MsgType_DXP.");

			// MsgService
			if (isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("drop table BCG_MsgService_DXP");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP table");
			}
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);
			logger.debug("Created  table BCG_MsgService_DXP.");

			if (isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				// BCG_Trigger
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}
			logger.info("create BCG_Trigger_DXP");
			stm.executeUpdate(strBCG_Trigger);
		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			// On a table error the statement is closed here, because the later finally block
			// belongs to a different try.
			closeStatement(stm);
			throw new OperateException(e);
		}
		// Grant failures are only logged, and setup continues to the procedures.
		try {
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
		} catch (SQLException e) {
			logger.error("Failed to grant select on BCG_DXP tables :" + e.getMessage());
		}
		// 在给定的模式下创建或替换存储过程
		// OK now add the SPROCS
		String strBCG_AddMsgService = "create procedure "
				+ "BCG_AddMsgService_DXP (_MsgServiceName varchar(180),"
				+ "_MsgServiceDesc varchar(255) default null) "
				+ "returning integer; " + "begin "
				+ "define MsgServiceId_ integer; "
				+ "define NumRows_ integer; "
				+ "if _MsgServiceDesc is null "
				+ "then "
				+ "let _MsgServiceDesc = _MsgServiceName || "
				+ "\" - description not supplied\"; "
				+ "end if; "
				+ "let MsgServiceId_ = (select max(MsgServiceId) from BCG_MsgService_DXP); "
				+ "if MsgServiceId_ is null " + "then "
				+ "let MsgServiceId_ = 1; " + "else "
				+ "let MsgServiceId_ = MsgServiceId_ + 1; " + "end if; "
				+ "insert into BCG_MsgService_DXP "
				+ "(MsgServiceId, MsgServiceName, MsgServiceDesc) "
				+ "values (MsgServiceId_, _MsgServiceName, _MsgServiceDesc); "
				+ "let NumRows_ = DBINFO('sqlca.sqlerrd2'); "
				+ "if NumRows_ != 1 "
				+ "then "
				+ "RAISE EXCEPTION -746, 0, "
				+ "\"ERROR: BCG_AddMsgService_DXP ServiceName \" || _MsgServiceName "
				+ "|| \" ServiceDesc \" || _MsgServiceDesc || \" inserted \" "
				+ "|| NumRows_ || \" rows\"; " + "end if; "
				+ "return MsgServiceId_; " + "end; " + "end procedure;";
		// Same id scheme as the service procedure: the next MsgTypeId is max + 1, starting at 1,
		// and the procedure raises -746 unless one row was inserted.
		String strBCG_AddMsgType = "create procedure "
				+ "BCG_AddMsgType_DXP ( _MsgTypeName  varchar(180), "
				+ "_MsgTypeDesc  varchar(255) default null, "
				+ "_MsgSprocName varchar(92)  default \"\"  " + ")  "
				+ "returning integer;  " + "begin  " + "define MsgTypeId_ integer;  "
				+ "define NumRows_ integer;  "
				+ "let MsgTypeId_ = (select max(MsgTypeId) from BCG_MsgType_DXP);  "
				+ "if MsgTypeId_ is null  " + "then  "
				+ "let MsgTypeId_ = 1;  " + "else  "
				+ "let MsgTypeId_ = MsgTypeId_ + 1;  " + "end if;  "
				+ "insert into BCG_MsgType_DXP "
				+ "(MsgTypeId, MsgTypeName, MsgTypeDesc, MsgSprocName)  "
				+ "values (MsgTypeId_, _MsgTypeName, _MsgTypeDesc, _MsgSprocName);  "
				+ "let NumRows_ = DBINFO('sqlca.sqlerrd2');  " + "if NumRows_ != 1  "
				+ "then  "
				+ "RAISE EXCEPTION -746, 0, \"ERROR: BCG_AddMsgType_DXP TypeName \" || _MsgTypeName "
				+ " || \" TypeDesc \" || _MsgTypeDesc || \" SprocName \" || _MsgSprocName "
				+ " || \" inserted \" || NumRows_ || \" rows\";  " + "end if;  "
				+ "return MsgTypeId_;  " + "end;  " + "end procedure;";

		// Returns the type id and MsgId of the oldest NEW message for a service, or null, null
		// when none is NEW. It first takes the earliest MsgQueuedAt. If several rows share that
		// time, the single-row select raises error 284, and the handler re-selects the row with
		// the smallest MsgId among them.
		String strBCG_GetNextQueuedMsg = "create procedure "
				+ this.getSchemaInfo() + ".BCG_GetNextQuedMsg (_MsgServiceId int)"
				+ " returning integer, integer;"
				+ " begin" + " define MsgQueuedAt_ datetime year to fraction(3);"
				+ " define NumRows_ integer;"
				+ " define MsgTypeId_ integer;"
				+ " define MsgId_ integer;"
				+ " on exception in (284, -284)"
				+ " begin"
				+ " select MsgTypeId, MsgId into MsgTypeId_, MsgId_"
				+ " from BCG_MSG_DXP"
				+ " where MsgServiceId = _MsgServiceId"
				+ " and MsgStatus = 'NEW'"
				+ " and MsgQueuedAt = MsgQueuedAt_"
				+ " and MsgId = (select min(MsgId)"
				+ " from BCG_MSG_DXP"
				+ " where MsgServiceId = _MsgServiceId"
				+ " and MsgStatus = 'NEW'"
				+ " and MsgQueuedAt = MsgQueuedAt_); "
				// MsgId column is unique so we SHOULD get just one row
				+ " let NumRows_ = DBINFO('sqlca.sqlerrd2');"
				+ " if NumRows_ = 0"
				+ " then"
				+ " let MsgTypeId_ = null;"
				+ " let MsgId_ = null;"
				+ " end if;"
				+ " return MsgTypeId_, MsgId_;" + " end;" + " end exception with resume;"
				// NOW in the case of two rows having changed at exactly
				// the sametime to NEW these RARE cases will never be serviced.
				+ " let MsgQueuedAt_ = (select min(MsgQueuedAt)"
				+ " from BCG_MSG_DXP"
				+ " where MsgServiceId = _MsgServiceId"
				+ " and MsgStatus = 'NEW');"
				+ " if MsgQueuedAt_ is null"
				+ " then"
				+ " return null, null;"
				+ " end if;  "
				+ " select MsgTypeId, MsgId into MsgTypeId_, MsgId_"
				+ " from BCG_MSG_DXP"
				+ " where MsgServiceId = _MsgServiceId"
				+ " and MsgStatus = 'NEW'"
				+ " and MsgQueuedAt = MsgQueuedAt_;"
				+ " return MsgTypeId_, MsgId_;" + " end;" + " end procedure;";

		// Sets status, delivery time and failure text for one MsgId and commits. If the update
		// count is not 1, it rolls back and raises -746, with a separate message when the row
		// already shows the new status and time despite a zero count.
		String strBCG_SetMsgQueueStatus = "create procedure "
				+ this.getSchemaInfo() + ".BCG_SetMsgQueState ("
				+ " _MsgId integer,"
				+ " _MsgStatus varchar(10),"
				+ " _MsgFailedText varchar(255)" + " )" + " begin"
				+ " define NumRows_ integer;"
				+ " define MsgTypeId_ integer;"
				+ " define UpdatedStatus_ varchar(10);"
				+ " define UpdDeliveredAt_ datetime year to second;"
				+ " define CurrentTime_ datetime year to second;"
				+ " on exception" + " begin" + " ROLLBACK WORK;"
				+ " RAISE EXCEPTION -746, 0, \"ERROR: "
				+ this.getSchemaInfo()
				+".BCG_SetMsgQueState, MsgId \""
				+ " || _MsgId || \" Status \""
				+ " || _MsgStatus;" + " end;" + " end exception;" + " select MsgTypeId into MsgTypeId_"
				+ " from BCG_MSG_DXP" + " where MsgId = _MsgId;"
				+ " let CurrentTime_ = CURRENT year to second;"
				+ " update BCG_MSG_DXP"
				+ " set MsgStatus = _MsgStatus," + " MsgDeliveredAt = CurrentTime_,"
				+ " MsgFailedText = _MsgFailedText" + " where MsgId = _MsgId;"
				+ " let NumRows_ = DBINFO('sqlca.sqlerrd2');" + " if NumRows_ != 1"
				+ " then" + " select MsgStatus, MsgDeliveredAt into UpdatedStatus_, UpdDeliveredAt_"
				+ " from BCG_MSG_DXP"
				+ " where MsgId = _MsgId;"
				+ " if UpdatedStatus_ is null"
				+ " then"
				+ " let UpdatedStatus_ = \"not SET\";"
				+ " end if;"
				+ " if UpdDeliveredAt_ is null"
				+ " then"
				+ " let UpdDeliveredAt_ = \"1970-01-01 00:00:00\";"
				+ " end if;"
				+ " if (UpdatedStatus_ = _MsgStatus) and (UpdDeliveredAt_ = CurrentTime_)"
				+ " then"
				+ " ROLLBACK WORK;"
				+ " RAISE EXCEPTION -746, 0, \"ERROR: "
				+ this.getSchemaInfo()
				+".BCG_SetMsgQueState, it DID update but rowcount was zero\";"
				+ " else"
				+ " ROLLBACK WORK;"
				+ " RAISE EXCEPTION -746, 0, \"ERROR: "
				+ this.getSchemaInfo()
				+".BCG_SetMsgQueState, MsgId \" || _MsgId ||\" Status \""
				+ " || _MsgStatus || \" updated \""
				+ " || NumRows_ || \" rows.\";" + " end if;" + " end if;"
				+ " COMMIT WORK;" + " end;" + " end procedure;";
		// Fetches the next NEW message through BCG_GetNextQuedMsg and returns nothing when there
		// is none. When the second argument is 'Y', it marks the message PENDING first. It returns
		// the type id, type name and procedure name from BCG_MsgType_DXP, then the MsgId and the
		// ten parameters.
		String strBCG_GetNextMsgInFull = "create function "
				+ this.getSchemaInfo()+".BCG_GetNextMsgInFu ("
				+ " _MsgServiceId integer,"
				+ " _SetStateToPending varchar(1) default \'N\'"
				+ " )"
				+ " returning"
				+ " integer," + " char(180)," + " char(255)," + " integer,"
				+ " char(180)," + " char(180)," + " char(180)," + " char(180),"
				+ " char(180)," + " char(180)," + " char(180)," + " char(180),"
				+ " char(180)," + " char(180)" + " ;" + " begin"
				+ " define MsgTypeId_ integer;"
				+ " define MsgId_ integer;"
				+ " define SprocName_ varchar(255);"
				+ " define MsgParam1_ varchar(180);"
				+ " define MsgParam2_ varchar(180);"
				+ " define MsgParam3_ varchar(180);"
				+ " define MsgParam4_ varchar(180);"
				+ " define MsgParam5_ varchar(180);"
				+ " define MsgParam6_ varchar(180);"
				+ " define MsgParam7_ varchar(180);"
				+ " define MsgParam8_ varchar(180);"
				+ " define MsgParam9_ varchar(180);"
				+ " define MsgParam10_ varchar(180);"
				+ " define MsgTypeName_ varchar(180);" 
				+ " define MsgInfo_ varchar(255);"

				+ " let MsgTypeId_, MsgId_ = "
				+ this.getSchemaInfo()+".BCG_GetNextQuedMsg(_MsgServiceId);"

				+ " if MsgId_ is null" + " then"
				+ " return;" + " end if;"

				+ " if _SetStateToPending = \'Y\'"
				+ " then"
				+ " execute procedure "

				+ this.getSchemaInfo()
				+ ".BCG_SetMsgQueState(MsgId_, \'PENDING\', null);"
				+ " end if;" + " select MsgSprocName, MsgTypeName into SprocName_, MsgTypeName_"
				+ " from BCG_MsgType_DXP"
				+ " where MsgTypeId = MsgTypeId_;"

				+ " select MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5,"
				+ " MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10"
				+ " into MsgParam1_, MsgParam2_, MsgParam3_, MsgParam4_, MsgParam5_,"
				+ " MsgParam6_, MsgParam7_, MsgParam8_, MsgParam9_, MsgParam10_"
				+ " from BCG_MSG_DXP" + " where MsgId = MsgId_;"
				+ " return MsgTypeId_, MsgTypeName_, SprocName_, MsgId_, MsgParam1_,"
				+ " MsgParam2_, MsgParam3_, MsgParam4_, MsgParam5_, MsgParam6_,"
				+ " MsgParam7_, MsgParam8_, MsgParam9_, MsgParam10_;" + " end;" + " end function;";

		// Looks up a service id by its registered name. It returns null when the name is not
		// registered.
		String strBCG_MsgServiceId = "create procedure "
				+ "BCG_MsgServiceId_DXP ( _MsgServiceName varchar(180) ) returning integer; "
				+ "begin define MsgServiceId_ integer; "
				+ "select MsgServiceId into MsgServiceId_ from BCG_MsgService_DXP "
				+ "where MsgServiceName = _MsgServiceName; " + "return MsgServiceId_; "
				+ "end; " + "end procedure;";
		// This is the procedure every generated trigger calls. It resolves the type and service
		// names to ids and raises -746 if either is missing. It then inserts a NEW row stamped
		// with the current time, storing the operation type and the ten parameters.
		String strBCG_QueueMsg = "create procedure "
				+ "BCG_QueueMsg_DXP ( _MsgTypeName varchar(180), _MsgServiceName varchar(180), _operationtype  varchar(10), "
				+ "_MsgParam1 varchar(180) default null, "
				+ "_MsgParam2 varchar(180) default null, "
				+ "_MsgParam3 varchar(180) default null, "
				+ "_MsgParam4 varchar(180) default null, "
				+ "_MsgParam5 varchar(180) default null, "
				+ "_MsgParam6 varchar(180) default null, " + "_MsgParam7 "
				+ "varchar(180) default null, "
				+ "_MsgParam8 varchar(180) default null, "
				+ "_MsgParam9 varchar(180) default null, "
				+ "_MsgParam10 varchar(180) default null ) " + "begin "
				+ "define MsgTypeId_ integer; "
				+ "define MsgServiceId_ integer; " + "define NumRows_ integer; "
				+ "select MsgTypeId into MsgTypeId_ from BCG_MsgType_DXP "
				+ "where MsgTypeName = _MsgTypeName; "
				+ "let NumRows_ = DBINFO('sqlca.sqlerrd2'); " + "if NumRows_ = 0 " + "then "
				+ "RAISE EXCEPTION -746, 0, \"WARNING: TypeName \" || "
				+ "_MsgTypeName || \" does not exist - not queueing message, "
				+ "returning fail\"; " + "end if; "
				+ "select MsgServiceId into MsgServiceId_ from BCG_MsgService_DXP "
				+ "where MsgServiceName = _MsgServiceName; "
				+ "let NumRows_ = DBINFO('sqlca.sqlerrd2'); " + "if NumRows_ = 0 " + "then "
				+ "RAISE EXCEPTION -746, 0, \"WARNING: ServiceName \" "
				+ "|| _MsgServiceName || \" doesn't have a service defined - "
				+ "returning fail\"; " + "end if; "
				+ "insert into BCG_MSG_DXP ( "
				+ "MsgServiceId, MsgTypeId, operationtype, MsgQueuedAt, MsgStatus, MsgDeliveredAt, "
				+ "MsgFailedText, MsgParam1, MsgParam2, MsgParam3, "
				+ "MsgParam4, MsgParam5, MsgParam6, MsgParam7, MsgParam8, "
				+ "MsgParam9, MsgParam10 ) " + "values( " + "MsgServiceId_, "
				+ "MsgTypeId_," + "_operationtype, " + "CURRENT year to fraction, "
				+ "\"NEW\", null, null, _MsgParam1, "
				+ "_MsgParam2, _MsgParam3, _MsgParam4, _MsgParam5, "
				+ "_MsgParam6, _MsgParam7, _MsgParam8, _MsgParam9, "
				+ "_MsgParam10 ); " + "end; " + "end procedure;";
		
		logger.info("creat procedure");
		// Each routine is dropped if present and then created. BCG_GetNextQuedMsg and
		// BCG_SetMsgQueState are created before BCG_GetNextMsgInFu, which calls both.
		// BCG_MsgServiceId_DXP and BCG_QueueMsg_DXP have no such dependency.
		try {
			if (isObjExist(null, "BCG_AddMsgService_DXP", false)) {
				stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
				logger.debug("Dropped " + "the existing BCG_AddMsgService_DXP procedure");
			}
			
			logger.info("strBCG_AddMsgService = "+strBCG_AddMsgService);
			stm.executeUpdate(strBCG_AddMsgService);

			logger.debug("Created  procedure " + this.getSchemaInfo() + "." + this.getSchemaInfo() + ".BCG_AdMsgService.");

			if (isObjExist(null, "BCG_AddMsgType_DXP", false)) {
				stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
				logger.debug("Dropped " + "the existing "
						+ "BCG_AddMsgType_DXP procedure");
			}
			stm.executeUpdate(strBCG_AddMsgType);
			logger.debug("Created  procedure BCG_AddMsgType_DXP.");

			if (isObjExist(null, "BCG_GetNextQuedMsg", false)) {
				stm.executeUpdate("drop procedure "+ this.getSchemaInfo()
				 + ".BCG_GetNextQuedMsg");
				logger.debug("Dropped "
						 + "the existing BCG_GetNextQueuedMsg_DXP procedure");
			}				
			stm.executeUpdate(strBCG_GetNextQueuedMsg);
			logger.debug("Created  procedure "+"BCG_GetNextQueuedMsg_DXP.");

			if (isObjExist(null, "BCG_SetMsgQueState", false)) {
				stm.executeUpdate("drop procedure " + this.getSchemaInfo()
						+ ".BCG_SetMsgQueState");
				logger.debug("Dropped "
						+ "the existing BCG_SetMsgQueueStatus_DXP procedure");
			}
			stm.executeUpdate(strBCG_SetMsgQueueStatus);
			logger.debug("Created  procedure " + "BCG_SetMsgQueueStatus_DXP.");
			if(isObjExist(null,"BCG_GetNextMsgInFu",false)){
				stm.executeUpdate("drop function " + this.getSchemaInfo()
						+ ".BCG_GetNextMsgInFu");
				logger.debug("Dropped "
						+ "the existing BCG_GetNextMsgInFull_DXP procedure");
			}
			stm.executeUpdate(strBCG_GetNextMsgInFull);
			logger.debug("Created procedure "
					+ "BCG_GetNextMsgInFull_DXP.");

			if (isObjExist(null, "BCG_MsgServiceId_DXP", false)) {
				stm.executeUpdate("drop procedure "
						+ "BCG_MsgServiceId_DXP");
				logger.debug("Dropped "
						+ "the existing BCG_MsgServiceId_DXP procedure");
			}
			stm.executeUpdate(strBCG_MsgServiceId);
			logger.debug("Created  procedure "
					 + "BCG_MsgServiceId_DXP.");

			if (isObjExist(null, "BCG_QueueMsg_DXP", false)) {
				stm.executeUpdate("drop procedure "
						+ "BCG_QueueMsg_DXP");
				logger.debug("Dropped the existing BCG_QueueMsg_DXP procedure");
			}
			stm.executeUpdate(strBCG_QueueMsg);
			logger.debug("Created  procedure BCG_QueueMsg_DXP.");

		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP procedure :"	+ e.getMessage());
			closeStatement(stm);
			throw new OperateException(e);
		}
		// Execute grants are attempted only after all routines exist. Failures are logged and not
		// thrown. The finally block is the only place the statement is closed on the success path.
		try {
			stm.executeUpdate("grant execute on "
					+ "BCG_AddMsgService_DXP to public");
			stm.executeUpdate("grant execute on "
					+ "BCG_AddMsgType_DXP to public");

			stm.executeUpdate("grant execute on "
					+ this.getSchemaInfo()
					+ ".BCG_SetMsgQueState to public");

			stm.executeUpdate("grant execute on "
					+ this.getSchemaInfo()
					+ ".BCG_GetNextMsgInFu to public");

			stm.executeUpdate("grant execute on "
					+ this.getSchemaInfo()
					+ ".BCG_GetNextQuedMsg to public");

			stm.executeUpdate("grant execute on "
					+ "BCG_MsgServiceId_DXP to public");
			stm.executeUpdate("grant execute on "
					+ "BCG_QueueMsg_DXP to public");
		} catch (SQLException e) {
			logger.error("Failed to grant execute on BCG_DXP procedure :"
					+ e.getMessage());
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to Clear after initalizeBCG");
			}
		}
		return true;
	}

	/**
	 * Registers the service under `getSchemaInfo() + "_" + servicename`, the same string the
	 * triggers pass to BCG_QueueMsg_DXP. Without this row, every firing trigger raises in that
	 * procedure.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		CallableStatement cstm = null;
		// Only the name and description are bound, so the procedure computes and returns the new
		// id.
		String stradd = "{call BCG_AddMsgService_DXP(?, ?)}";
		try {
			cstm = con.prepareCall(stradd);
			cstm.setString(1, this.getSchemaInfo() + "_" + servicename);
			cstm.setString(2, "");
			cstm.execute();
		} catch (SQLException e) {
			logger.error("Failed to Add MsgService " + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add MsgService " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Registers a message type under the exact name given, with no schema prefix, matching the
	 * first argument the triggers pass.
	 */
	@Override
	public boolean addType(String typename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		CallableStatement cstm = null;
		try {
			String stradd = "{call BCG_AddMsgType_DXP(?, ?, ?)}";
			cstm = con.prepareCall(stradd);
			cstm.setString(1, typename);
			cstm.setString(2, "");
			cstm.setString(3, "");
			cstm.execute();
		} catch (SQLException e) {
			logger.error("Failed to Add MsgType " + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add MsgType " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * 方法定义: 查询给定表有有没有指定触发器
	 * 
	 * @param tableName
	 *            数据库表名
	 * @param action
	 *            触发器类型
	 * @return Hashtable
	 *            触发器信息：trigName，trigNew，trigOld，trigKey ,trigBody
	 * @see 功能描述:
	 *          1.判断所给表是否有触发器; 2.取出需要拼接的触发器数据
	 * 
	 */
	protected Hashtable ifExitSameTriggerOnTable(String tableName,
			String action) {
		// Finds the first trigger on the table for the given event and returns its name,
		// correlation names, header and body. It returns null when none exists or when any
		// exception occurs, so callers cannot tell the two apart.
		Hashtable hash = new Hashtable();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// Any owner prefix is removed because systables stores bare names: "own.tab" becomes
			// "tab". Without a dot, indexOf returns -1 and substring(0) leaves the name unchanged.
			int temp = tableName.indexOf(".");
			tableName = tableName.substring(temp + 1);
			String act = "";
			// 获取触发器名和old new
			if (action.equalsIgnoreCase("insert")) {
				act = "I";
			} else if (action.equalsIgnoreCase("update")) {
				act = "U";

			} else {
				act = "D";
			}
			String sql = " select trig.trigname,trig.old,trig.new,body.data from "
					+ " systrigbody body,systriggers trig,systables tables "
					+ " where body.trigid = trig.trigid and trig.tabid = tables.tabid "
					+ " and tables.tabname = ?"
					+ " and trig.event = ?"
					+ " and datakey = 'D'";
			// 获取触发器体
			String sql2 = " select body.data from "
					+ " systrigbody body,systriggers trig,systables tables "
					+ " where body.trigid = trig.trigid and trig.tabid = tables.tabid "
					+ " and tables.tabname = ?"
					+ " and trig.event = ?"
					+ " and datakey = 'A'";
			stmt = con.prepareStatement(sql);
			stmt.setString(1, tableName);
			stmt.setString(2, act);
			rs = stmt.executeQuery();
			// Only the first header row is used. The correlation names are stored only when they
			// are non-null, so callers must allow for missing "trigNew" or "trigOld".
			if (rs.next()) {
				// 只查出一行，如果有就为同名的，返回。
				hash.put("trigName", rs.getString("trigname"));
				// 此处为触发器前半部分。
				hash.put("trigKey", rs.getString("data"));
				if (rs.getString("new") != null)
					hash.put("trigNew", rs.getString("new"));
				if (rs.getString("old") != null)
					hash.put("trigOld", rs.getString("old"));

				// 处理触发器体
				rs.close();
				stmt.close();
				stmt = con.prepareStatement(sql2);
				stmt.setString(1, tableName);
				stmt.setString(2, act);
				rs = stmt.executeQuery();
				String trigData = "";
				// The body may be split over several 'A' rows, which are concatenated in the order
				// the query returns them.
				while (rs.next()) {
					trigData += rs.getString("data");
					logger.info(rs.getString("data"));
				}
				hash.put("trigBody", trigData);
				
				return hash;
			}

			// 若没有则继续
			else {

				return null;
			}
		} catch (Exception ex) {
			logger.error("Failed to get trigger "+ex.getMessage());
			hash = null;
			return hash;
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception ex) {
				logger.error("failed to close resource");
			}
		}

	}

	/**
	 * 方法定义:判断生成的trigger会不会与数据库中已经存在的重名.
	 * 
	 * @param triggerName
	 *            触发器名
	 * @return True 数据库中同名 False不同名,或查询过程出错
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			// The match is on the exact name, without regard to owner or table.
			String sql = " select * from systriggers where trigname" + "=?";
			logger.info(sql);
			stm = con.prepareStatement(sql);
			stm.setString(1, triggerName);
			rs = stm.executeQuery();
			if (rs.next()) {// 如果有就为同名的
				return true;
			} else {// 若没有则继续
				return false;
			}
		} catch (Exception ex) {
			logger.error(" query triggerName error");

			// A query error reports "no clash", which ends the name-generation loops in both
			// `addTrigger` methods.
			return false;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("failed to close resource");
			}
		}

	}

	/**
	 * 方法定义:根据旧触发器体oldBody和新的触发器体newBody的内容组成新的触发器体.
	 * @param oldBody
	 * @param newBody
	 * @param serviceName
	 * @return 新的触发器体
	 */
	private String buildTrigBody(String oldBody, String newBody,
			String serviceName) {
		// Merges a new call into an existing body. Both texts are trimmed, and two characters are
		// cut from the end of each. The old body loses its last two characters, and the new body
		// loses its trailing ");", which leaves one ')' closing the call. The block is then
		// wrapped in marker lines and the text ends with ");".
		oldBody = oldBody.trim();
		newBody = newBody.trim();
		// 串起来
		String trigBody = oldBody.substring(0,oldBody.length() - 2)
				+ ",\n"
				+ BODY_BEGIN
				+ serviceName
				+ "\n"
				+ newBody.substring(0, newBody.length() - 2)
				+ "\n" + BODY_END + serviceName + "\n);";
		logger.info(trigBody);

		return trigBody;
	}
	
	
	
	/**
	 * For every BCG_Trigger_DXP record of the service, this method either removes the service's
	 * block from a shared whole-row trigger or drops a column trigger. A record with a missing
	 * table, name, header or body makes it return false at that point, and earlier records stay
	 * processed.
	 */
	@Override
	public boolean deleteTrigger(String serviceNameID) throws OperateException {
		if (!isValid())
			throw new OperateException("DB connection is not available");
		System.out.println("del serviceNameID");
		// 取得该系统下所有的触发器记录
		ArrayList allTriggerRecords = this.getTrigRecInfoByService(serviceNameID);
		// Records are matched on the value stored as ServiceNameID, which `addTriggerRecord` fills
		// from the servicename given to `addTrigger`. The same value must therefore be passed
		// here.
		int num = allTriggerRecords.size();

		for (int i = 0; i < num; i++) {
			Hashtable trigRecord = (Hashtable) allTriggerRecords.get(i);

			try {
				// 提取该触发器数据库中的详细信息
				Hashtable hash = getTriggerInfoByName((String) trigRecord
						.get("trigName"));
				// 用于删除整张表或触发器。
				String trigTable = (String) trigRecord.get("trigTable");
				if (trigTable == null)
					return false;

				String trigName = (String) trigRecord.get("trigName");
				if (trigName == null)
					return false;

				String trigKey = (String) hash.get("trigKey");
				if (trigKey == null)
					return false;
				// 触发器主体
				String trigData = (String) hash.get("trigBody");
				logger.info("Trig\u05b4\ufffd\ufffd\ufffd\ufffd---:"+trigData);
				if (trigData == null)
					return false;

				String mon_column = (String) trigRecord.get("mon_column");
				// An empty mon_column marks a whole-table trigger that other services may share,
				// and it goes through delTrig. A column trigger is dropped directly and the loop
				// goes on with later records.
				if (mon_column==null|| mon_column.equalsIgnoreCase("")) {
					// 整张表都记录了.则考虑将此系统的模块去掉,或删除触发器
					delTrig(trigTable, trigName, trigKey, trigData,
							serviceNameID);
				} else {
					// 是基于列的，则直接删除触发器
					refurbishTrigger(trigName, "");

				}
			} catch (Exception e) {
				logger.error("Failed to drop trigger :" + e.getMessage());
				throw new OperateException(e);
			}

		}// end for

		return true;
	}

	/**
	 * 方法定义: 按照触发器名去表systrigbody中取得体.
	 * 
	 * @param trigName
	 *            触发名称
	 * @return
	 */
	private Hashtable getTriggerInfoByName(String trigName) {
		// Reads a trigger's event code, header and concatenated body by trigger name. It returns
		// null when no header row exists. After an exception it returns whatever entries had been
		// collected by then, possibly none.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hash = new Hashtable();

		try {
			String sql = " SELECT trig.event,body.* FROM systrigbody body, systriggers trig "
					+ " WHERE body.trigid = trig.trigid" + " AND trig.trigname = ?"
					+ " AND datakey = 'D'";
			String sql2 = " SELECT body.data FROM systrigbody body, systriggers trig "
					+ " WHERE body.trigid = trig.trigid" + " AND trig.trigname = ?"
					+ " AND datakey = 'A'";
			// The first query's row supplies the header ('D'), and the body ('A') is collected
			// from separate rows exactly as in `ifExitSameTriggerOnTable`.
			stmt = con.prepareStatement(sql);
			stmt.setString(1, trigName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				hash.put("trigName", trigName);
				hash.put("action", rs.getString("event"));
				hash.put("trigKey", rs.getString("data"));
				rs.close();
				stmt.close();
				stmt = con.prepareStatement(sql2);
				stmt.setString(1, trigName);
				rs = stmt.executeQuery();
				String trigData = "";
				while (rs.next()) {
					trigData += rs.getString("data");
					logger.info("----"+rs.getString("data") );
				}

				hash.put("trigBody", trigData);
			} else {
				// 如果查询结果是空
				rs.close();
				return null;
			}

		} catch (Exception ex) {
			logger.error("Failed to get trigger " + ex.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				logger.error("failed to close resource");
			}
		}
		return hash;
	}

	/**
	 * 方法定义: 取得指定服务的所有触发器记录.
	 * @param serviceNameID
	 */
	private ArrayList getTrigRecInfoByService(String serviceNameID) {
		// Returns one map per BCG_Trigger_DXP row of the service, with keys trigName, mon_column
		// and trigTable. It returns null without a connection, and an empty list when the table is
		// absent or the query fails.
		if (!isValid()) {
			return null;
		}
		PreparedStatement stm = null;
		ResultSet rs = null;
		String selectsql = null;
		ArrayList triggerRecordList = new ArrayList();
		
		selectsql = "select * from BCG_Trigger_DXP where ServiceNameID  = ?";
		try {

			if (isObjExist(null, "BCG_Trigger_DXP", true)) {
				stm = con.prepareStatement(selectsql);
				stm.setString(1, serviceNameID);
				rs = stm.executeQuery();
				while (rs.next()) {
					Hashtable hash = new Hashtable();
					hash.put("trigName", rs.getString("TriggerName"));
					// A null mon_column becomes "" so that `deleteTrigger` can test whole-row
					// records with a single empty-string check.
					if (rs.getString("mon_column") == null) {
						hash.put("mon_column", "");
					} else {
						hash.put("mon_column", rs
							.getString("mon_column"));
					}
					hash.put("trigTable", rs.getString("tablename"));
					
					triggerRecordList.add(hash);
					
				}
				return triggerRecordList;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"
					+ e.getMessage());
		}
		finally {
			try {
				if (stm != null)
					stm.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			        logger.error("Failed to clear"+e.getMessage());
			}
			
		}
		return triggerRecordList;

	}

	/**
	 * Cuts the service's marked block out of a shared trigger body, then drops the trigger or
	 * recreates it from the header plus the remaining body.
	 */
	private boolean delTrig(String tableName, String trigName, String trigKey,
			String trigData, String serviceNameID) throws OperateException {
		trigKey = trigKey.trim();
		trigData = trigData.trim();

		// The start pattern includes the ",\n" that `buildTrigBody` put before the block, so the
		// separating comma is removed together with the block. Example: "(A,\n--begin s\nB\n--end
		// s\n);" becomes "(A\n);".
		String serStart = ",\n" + BODY_BEGIN + serviceNameID;
		String serEnd = BODY_END + serviceNameID;

		// An empty remainder, or no block of this service, drops the trigger. Otherwise it is
		// recreated from the header and the remaining body.
		String newBody = replace(trigData, serStart, serEnd, "");
		logger.info("\ufffd\ufffdtrig--Body----:"+newBody);

		// 判断剩下的是不是只有个空壳
		if (isBodyNull(newBody) || newBody.equals(trigData)) {
			// 剩下空壳了.
			return refurbishTrigger(trigName, "");
		} else {
			// `refurbishTrigger` drops the trigger and recreates it under the same name from the
			// header and the shortened body.
			return refurbishTrigger(trigName, trigKey + newBody);
		}
	}

	/**
	 * 字符串替换函数
	 * 将<code> src</code> 从<code>sstart<code>到<code>sEnd<code>位置的字符串，替换成<code>newStr<code>.
	 */
	private String replace(String src, String strStart, String strEnd,
			String newStr) {
		// Any null argument yields "", which `delTrig` treats as an empty body.
		if (src == null || strStart == null || strEnd == null || newStr == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		// Both markers are searched from the start of the text, so the first occurrence of each is
		// used. If either is missing, the text is returned unchanged.
		int indexStart = src.indexOf(strStart);
		int indexEnd = src.indexOf(strEnd);

		if (indexStart == -1 || indexEnd == -1) {
			// 找不到
			return src;
		}

		buffer.append(src.substring(0, indexStart));
		buffer.append(newStr);
		// 处理结尾
		int temp = indexEnd - indexStart;

		// If the end marker starts less than two characters after the start marker ends, or before
		// it, the tail is not copied and ");" is appended instead. Otherwise everything after the
		// end marker is kept. For example, "X,\n--begin s\nC\n--end s\n);" becomes "X\n);".
		if (temp < strStart.length() + 2) {

			buffer.append(");");
		} else {

			buffer.append(src.substring(indexEnd + strEnd.length()));
		}

		return buffer.toString();

	}

	/**
	 * 删除某个触发器，trigSql非空时再用它重新创建。
	 * @param trigName
	 * @param trigSql
	 * @return
	 */
	private boolean refurbishTrigger(String trigName, String trigSql)
			throws OperateException {
		// The trigger is always dropped. It is recreated only when `trigSql` is non-empty. A
		// failed drop throws before any create is tried, and a failed create leaves the trigger
		// dropped.
		Statement stm = null;
		try {
			stm = con.createStatement();
			stm.executeUpdate("drop trigger " + trigName);
			
			if(!trigSql.equalsIgnoreCase("")){
				stm.executeUpdate(trigSql);
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"
					+ e.getMessage());
			throw new OperateException(e);
		}
		finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
			        logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Writes one BCG_Trigger_DXP row. The first parameter, serviceName, goes into ServiceNameID,
	 * which is the key `getTrigRecInfoByService` later filters on.
	 */
	private boolean addTriggerRecord(String tableName, String actionType,
			String triggerName, String serviceName, String typeName,String mon_column)throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		PreparedStatement stm = null;
		String sql = null;
		// When mon_column is null, the column is left out of the insert so that it takes its
		// default, and the record is treated as whole-row on deletion.
		if(mon_column == null){
		sql="insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) "
			+"values (?,?,?,?,?)";
		}else{
			sql="insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName,mon_column) "
			+"values (?,?,?,?,?,?)";
		}
		logger.info(sql);
		try {
			stm = con.prepareStatement(sql);
			stm.setString(1, serviceName);
			stm.setString(2, actionType);
			stm.setString(3, tableName);
			stm.setString(4, typeName);
			stm.setString(5, triggerName);
			if (mon_column != null) {
				stm.setString(6, mon_column);
			}
			stm.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to add BCG_Trigger_DXP = :"
					+ e.getMessage());
			throw new OperateException(e);
		}
		finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
			        logger.error("Failed to clear"+e.getMessage());
			}
		}
		return true;
	}

	/**
	 * 判断触发器SQL是否是空壳.
	 * 
	 * @param trigBody
	 *            触发器体内容
	 */
	private boolean isBodyNull(String trigBody) {
		// Decides whether a trigger text has an empty action list. It lower-cases the text and,
		// after "for each row", takes everything from the next "(" up to the last ")". For "for
		// each row (\n)" that is "(", with length 1, so the text counts as empty.
		trigBody = trigBody.trim();

		trigBody = trigBody.toLowerCase();
		int index = trigBody.indexOf("for each row");
		if (index != -1) {
			int bodyStart = trigBody.indexOf("(", index);
			int bodyEnd = trigBody.lastIndexOf(")");
			String body = "";
			// Without an opening or closing parenthesis the text is not treated as empty. Text
			// without "for each row" is also never treated as empty.
			if (bodyStart == -1 || bodyEnd == -1)
				return false;
			body = trigBody.substring(bodyStart, bodyEnd);
			body = body.trim();
			// The cut text starts with the "(" itself, so anything shorter than five characters
			// after trimming counts as an empty shell.
			if (body.equalsIgnoreCase("") || body.length() < 5) {
				// 是一个空壳
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Drops six queue routines if they exist: BCG_GetNextQuedMsg, BCG_SetMsgQueState,
	 * BCG_GetNextMsgInFu, BCG_MsgServiceId_DXP, BCG_AddMsgService_DXP and BCG_AddMsgType_DXP. It
	 * then hands over to the parent class. The tables and BCG_QueueMsg_DXP are not dropped here.
	 */
	@Override
	protected boolean deleteBCGProc() throws OperateException
	{
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;

		try {
			stm = con.createStatement();

				// The schema-qualified routines are dropped with the `getSchemaInfo()` prefix,
				// matching how `initializeBCG` created them.
				if (isObjExist(null, "BCG_GetNextQuedMsg", true)) {
					stm.executeUpdate("drop procedure "
					+ this.getSchemaInfo()
					+ ".BCG_GetNextQuedMsg");
					logger.debug("Dropped the existing " +this.getSchemaInfo() + ".BCG_GetNextQuedMsg procedure");
				}

				if (isObjExist(null, "BCG_SetMsgQueState", false)) {
					stm.executeUpdate("drop procedure "
					+ this.getSchemaInfo()
					+ ".BCG_SetMsgQueState");
					logger.debug("Dropped the existing " +this.getSchemaInfo() + ".BCG_SetMsgQueState procedure");
				}

				if (isObjExist(null, "BCG_GetNextMsgInFu", false)) {
					stm.executeUpdate("drop function "
					+ this.getSchemaInfo()
					+ ".BCG_GetNextMsgInFu");
					logger.debug("Dropped the existing " +this.getSchemaInfo() + ".BCG_GetNextMsgInFu procedure");
				}

				if (isObjExist(null, "BCG_MsgServiceId_DXP", false)) {
					stm.executeUpdate("drop procedure "
					+ "BCG_MsgServiceId_DXP");
					logger.debug("Dropped the existing " + "BCG_MsgServiceId_DXP procedure");
				}

				if (isObjExist(null, "BCG_AddMsgService_DXP", false)) {
					stm.executeUpdate("drop procedure "
					+ "BCG_AddMsgService_DXP");
					logger.debug("Dropped the existing " + "BCG_AddMsgService_DXP procedure");
				}

				if (isObjExist(null, "BCG_AddMsgType_DXP", false)) {
					stm.executeUpdate("drop procedure "
					+ "BCG_AddMsgType_DXP");
					logger.debug("Dropped the existing " + "BCG_AddMsgType_DXP procedure");
				}

			}
			catch (SQLException e) {
				e.printStackTrace();
				logger.error("Failed to delete BCG_DXP procedures : " + e.getMessage());
				// Any drop failure stops the remaining drops and skips the parent-class call.
				throw new OperateException(e);
			}
			finally
			{
				try {
					if (stm != null)
						stm.close();
				} catch (SQLException e) {
				        logger.error("Failed to clear"+e.getMessage());
				}
			}
		
		// The parent's result becomes the result of the whole removal, and it runs only after this
		// statement has been closed.
		return super.deleteBCGProc();
	}
}
