/*
 * Builds and removes, on a KingBase database, a change-capture setup: registry tables for
 * services, types and triggers, a message queue table, and three sequences, plus row triggers that
 * copy changed column values into that queue. initializeBCG must run first, because addService,
 * addType and the generated triggers draw ids from the sequences it creates and write into its
 * tables. Each generated trigger body looks up the service id by getSchemaInfo() + "_" +
 * servicename, the same form addService stores, then inserts one queue row holding up to ten
 * column values. deleteBCGSys undoes the setup in reverse order. All methods share the inherited
 * connection con, dbname and the schema returned by getSchemaInfo().
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the inherited connection fields, and in deleteTrigger also the stored _url, _driver,
 * _usrname and _usrpwd values to reopen a failed connection.
 */
public class KingBaseDBOperate extends DBOperate {
	private static final Logger logger = LoggerFactory
			.getLogger(KingBaseDBOperate.class);

	/**
	 * Initialize databases
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		// Every public operation here starts with this check and throws rather than working on a
		// connection that isValid rejects.
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;

		// The ten MsgParam columns receive the captured row values from a trigger, and MsgId is
		// filled from BCG_DXP_sequence by the trigger insert.
		String strBCG_Msg = "create table BCG_MSG_DXP ("
				+ "MsgServiceId                      int NOT NULL,"
				+ "MsgTypeId                         int NOT NULL,"
				+ "MsgQueuedAt                       timestamp NOT NULL,"
				+ "MsgStatus                         varchar( 10 ) NOT NULL,"
				+ "MsgDeliveredAt                    timestamp NULL,"
				+ "MsgFailedText                     varchar( 255 ) NULL,"
				+ "OperationType                      varchar( 10 ) NULL,"
				+ "MsgParam1                         varchar( 255 ) NULL,"
				+ "MsgParam2                         varchar( 255 ) NULL,"
				+ "MsgParam3                         varchar( 255 ) NULL,"
				+ "MsgParam4                         varchar( 255 ) NULL,"
				+ "MsgParam5                         varchar( 255 ) NULL,"
				+ "MsgParam6                         varchar( 255 ) NULL,"
				+ "MsgParam7                         varchar( 255 ) NULL,"
				+ "MsgParam8                         varchar( 255 ) NULL,"
				+ "MsgParam9                         varchar( 255 ) NULL,"
				+ "MsgParam10                        varchar( 255 ) NULL,"
				+ "MsgId                             numeric(28) ,"
				+ "MsgSpid\t\t\t\t    int NULL)";

		// A unique index on MsgId makes any insert that reuses an id fail.
		String strBCG_Msg_Index1 = "create unique index msg_dxp_idx0 on BCG_MSG_DXP ( MsgId )";

		String strBCG_MsgType = "create table BCG_MsgType_DXP ("
				+ "MsgTypeId      int,MsgTypeName    varchar(255),"
				+ "MsgTypeDesc    varchar(255)," + "MsgSprocName   varchar(92))";

		// The unique indexes on id and on name make a second addType with the same name throw.
		String strBCG_MsgType_Index1 = "create unique index type_dxp_idx0 on BCG_MsgType_DXP(MsgTypeId)";
		String strBCG_MsgType_Index2 = "create unique index type_dxp_idx1 on BCG_MsgType_DXP(MsgTypeName)";
		String strBCG_MsgType_Index3 = "create unique index type_dxp_idx2 on BCG_MsgType_DXP(MsgTypeId, MsgTypeName)";

		String strBCG_MsgService = " create table BCG_MsgService_DXP ("
				+ "MsgServiceId    int," + "MsgServiceName  varchar(255),"
				+ "MsgServiceDesc  varchar(255))";
		// As with types, a service name can be registered only once, because the name index is
		// unique.
		String strBCG_MsgService_Index1 = "create unique index service_dxp_idx0 on BCG_MsgService_DXP (MsgServiceId)";
		String strBCG_MsgService_Index2 = "create unique index service_dxp_idx1 on BCG_MsgService_DXP (MsgServiceName)";
		String strBCG_MsgService_Index3 = "create unique index service_dxp_idx2 on BCG_MsgService_DXP (MsgServiceId, MsgServiceName)";

		// Rows here let deleteTrigger find the trigger names and tables belonging to a
		// ServiceNameID.
		String strBCG_Trigger = "create table BCG_Trigger_DXP ("
				+ "ServiceNameID    varchar(100)," + "TableName\t\t  varchar(255),"
				+ "TypeName         varchar(255)," + "TriggerName      varchar(255),"
				+ "ActionType       varchar(60))";

		// Each sequence starts at 1, so ids restart after every initialization.
		String msg_dxp_sequence = " CREATE SEQUENCE BCG_DXP_sequence START WITH 1 ";
		String msgService_dxp_sequence = " CREATE SEQUENCE bcgservice_dxp_squence START WITH 1 ";
		String msgType_dxp_sequence = " CREATE SEQUENCE bcgtype_dxp_squence START WITH 1 ";

		try {
			stm = con.createStatement();
			// With autocommit on, each DDL statement takes effect by itself, so a failure partway
			// leaves the earlier tables created.
			con.setAutoCommit(true);
			// The use statement is sent only when dbname is non-empty.
			if (!dbname.equalsIgnoreCase("")) {
				stm.executeUpdate("use " + dbname);
			}
			// An existing table is dropped and recreated, so rerunning initialization discards all
			// queued messages and registrations.
			if (isObjExist(dbname, "BCG_MSG_DXP", true)) {

				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP table");
			}
			// create table
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);

			logger.debug("Created  table BCG_MSG_DXP.");

			if (isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the existing BCG_MsgType_DXP table");
			}
			// create table
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			logger.debug("Created  table BCG_MsgType_DXP.");
			if (isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP table");
			}
			// create table
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);
			logger.debug("Created  table BCG_MsgService_DXP.");

			if (isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}

			stm.executeUpdate(strBCG_Trigger);
			// create sequence
			delSequence();
			stm.executeUpdate(msg_dxp_sequence);
			stm.executeUpdate(msgService_dxp_sequence);
			stm.executeUpdate(msgType_dxp_sequence);

		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP tables :"
					+ e.getMessage());
			// The SQLException is wrapped, and the remaining creation steps are skipped.
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException sqle) {
				logger.error("Failed to Clear after initalizeBCG");
			}
		}
		// Reached only when every statement ran, because any SQL failure throws above.
		return true;
	}

	/**
	 * al holds pairs laid out as [column, type, column, type, ...]; num = al.size() / 2 drops an
	 * odd trailing element, and only the first ten pairs are used.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean addTrigger(String tablename, String actiontype,
			String servicename, String typename, ArrayList al,
			String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (null == tablename || null == actiontype || null == servicename
				|| null == typename || null == al) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		// key value
		actiontype = actiontype.toLowerCase();
		// The loop asks generateTriggerName for another name while ifExitSameTriggerName reports a
		// clash in sys_trigger. It ends only once an unused name comes back or the lookup fails.
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		while (ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}
		String isNew = null;
		// Insert and update triggers read the row as NEW, while delete triggers must read the
		// removed row as OLD. Any other action returns false without creating anything.
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return false;
		}

		int num = al.size() / 2;

		// num is zero when al holds fewer than two elements, so no row value could be captured.
		if (num == 0)
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");

		// Get table name and schema
		int schemaIndex = tablename.lastIndexOf(".");
		// tablename must be schema-qualified: "sales.orders" becomes "\"sales\".\"orders\"". It is
		// split at the last dot, so with no dot substring(0, -1) throws.
		tablename = "\"" + tablename.substring(0, schemaIndex) + "\".\""
				+ tablename.substring(schemaIndex + 1) + "\"";

		// Registry tables are qualified with the schema only when BCG_MSG_DXP can be read under
		// that prefix; otherwise the bare names are resolved by the session's search path.
		String _schemaName = getSchemaInfo() + ".";
		// "" for _schemaName simply indicating not need it.
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MSG_DXP", true)) {
			_schemaName = "";
		}

		String str1 = "CREATE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON " + tablename + " ";
		String str3 = "FOR EACH ROW AS " + " DECLARE  serviceid \tINT;   typeid    INT; BEGIN ";
		// The service is looked up by schema + "_" + servicename, the exact name addService
		// inserted. escapeLiteral doubles quotes so the name stays one literal.
		String str4 = " select MSGSERVICEID into serviceid from "
				+ _schemaName + "BCG_MsgService_DXP where MSGSERVICENAME = '"
				+ escapeLiteral(getSchemaInfo() + "_" + servicename) + "'; ";
		String str5 = " select MSGTYPEID "
				+ " into typeid from "
				+ _schemaName + "BCG_MsgType_DXP where MSGTYPENAME ='" + escapeLiteral(typename)
				+ "';";
		// Each queued row gets its id from BCG_DXP_sequence, status 'NEW', now() for both queued
		// and delivered times, and the lower-cased action as OperationType.
		String str6 = " insert into "
				+ _schemaName
				+ "BCG_MSG_DXP "
				+ "(MSGID,MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values"
				+ " (NEXTVAL('" + _schemaName
				+ "BCG_DXP_sequence'),serviceid,typeid,now(),'NEW',now(),null,'" + actiontype + "',";

		// set value to trigger keys
		String str8 = "";
		// Exactly ten values are emitted to match MSGPARAM1 to MSGPARAM10. For example, al =
		// ["id","int","created","date"] yields NEW."id", then to_char(NEW."created",...) ||
		// '.000000', then eight '' values.
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + colname + "\"";
				String coltype = ((String) (al.get((i - 1) * 2 + 1))).toLowerCase();
				// A date is formatted to seconds with a fixed ".000000" appended, so its text has
				// the same six fractional digits that timestamp columns get from ff6. The
				// timestamp match is by substring, so any type name containing "timestamp"
				// qualifies.
				if (coltype.equalsIgnoreCase("date")) {
					str8 += " to_char(" + isNew + "." + colname +",\'yyyy-mm-dd hh24:mi:ss\') || \'.000000\'";
				} else if (coltype.indexOf("timestamp") > -1) {
					str8 += "to_char(" + isNew + "." + colname +",\'yyyy-mm-dd hh24:mi:ssxff6\')";
				} else {
					str8 += isNew + "." + colname;
				}
			} else {
				str8 += "''";
			}
			// Commas separate the ten values, with none after the tenth, so the closing ");"
			// follows directly.
			if (i != 10)
				str8 += ",";
		}
		String str9 = "); end;";

		String strtriger = str1 + str2 + str3 + str4 + str5 + str6 + str8
				+ str9;

		logger.info("add trigger : " + strtriger);
		System.out.println("add trigger : " + strtriger);
		Statement stm = null;
		try {
			stm = con.createStatement();
			con.setAutoCommit(true);
			// The trigger is recorded only after CREATE TRIGGER succeeds. The stored table name is
			// the quoted form, which deleteTrigger later pastes into DROP TRIGGER.
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID,
					typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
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
	 * Variant of addTrigger whose body acts only when at least one column in monColname changed
	 * between OLD and NEW. It reads values from NEW only, and actiontype is not checked against a
	 * list.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean addTrigger(String tablename, ArrayList monColname, String actiontype,
			String servicename, String typename, ArrayList al,
			String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (null == tablename || null == actiontype || null == servicename
				|| null == typename || null == al) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}

		// key value
		actiontype = actiontype.toLowerCase();
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		while (ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = "\"" + trigername + "\"";
		}
		String isNew = null;
		// The OLD side is used only in the change test below, so captured values always come from
		// NEW.
		isNew = "NEW";

		int num = al.size() / 2;

		if (num == 0)
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");

		// Get table name and schema
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + tablename.substring(0, schemaIndex) + "\".\""
				+ tablename.substring(schemaIndex + 1) + "\"";

		String _schemaName = getSchemaInfo() + ".";
		// "" for _schemaName simply indicating not need it.
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MSG_DXP", true)) {
			_schemaName = "";
		}

		String str1 = "CREATE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON " + tablename + " ";
		String str3 = "FOR EACH ROW AS " + " DECLARE  serviceid \tINT;   typeid    INT; BEGIN ";
		
		String strcol = "if ( ";
		//添加指定监控的字段比较
		for(int i=0; i<monColname.size(); i++){
			String monCol = (String)monColname.get(i);
			strcol = strcol+"NEW."+monCol+" IS DISTINCT FROM "+"OLD."+monCol+" or ";
		}
		strcol = strcol.substring(0, strcol.length()-"or ".length());
		strcol += ") THEN ";
		
		String str4 = " select MSGSERVICEID into serviceid from "
				+ _schemaName + "BCG_MsgService_DXP where MSGSERVICENAME = '"
				+ escapeLiteral(getSchemaInfo() + "_" + servicename) + "'; ";
		String str5 = " select MSGTYPEID "
				+ " into typeid from "
				+ _schemaName + "BCG_MsgType_DXP where MSGTYPENAME ='" + escapeLiteral(typename)
				+ "';";
		String str6 = " insert into "
				+ _schemaName
				+ "BCG_MSG_DXP "
				+ "(MSGID,MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values"
				+ " (NEXTVAL('" + _schemaName
				+ "BCG_DXP_sequence'),serviceid,typeid,now(),'NEW',now(),null,'" + actiontype + "',";


		// set value to trigger keys
		String str8 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + colname + "\"";
				String coltype = ((String) (al.get((i - 1) * 2 + 1))).toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					// Produces the same seconds-plus-".000000" text as the other variant, but uses
					// concat instead of ||.
					str8 += "concat(to_char(" + isNew + "." + colname +",\'yyyy-mm-dd hh24:mi:ss\'),\'.000000\')";
				} else if (coltype.indexOf("timestamp") > -1) {
					str8 += "to_char(" + isNew + "." + colname +",\'yyyy-mm-dd hh24:mi:ssxff6\')";
				} else {
					str8 += isNew + "." + colname;
				}
			} else {
				str8 += "''";
			}
			if (i != 10)
				str8 += ",";
		}
		// Closes the IF block opened by strcol and then the trigger body.
		String str9 = "); end if; end;";

		String strtriger = str1 + str2 + str3 + strcol + str4 + str5 + str6 + str8
				+ str9;
		logger.info("add trigger : " + strtriger);
		System.out.println("add trigger : " + strtriger);
		Statement stm = null;
		try {
			stm = con.createStatement();
			con.setAutoCommit(true);
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID,
					typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to create triger on " + tablename + " :"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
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
	 * Tears down in order (triggers, tables, sequences) and stops at the first step that returns
	 * false, leaving later objects in place.
	 */
	@Override
	public boolean deleteBCGSys() throws OperateException {
		System.out.println("begin delete BCG_DXP system");
		if (!deleteAllTriggers()) {
			logger.error("delete triggers error");
			return false;
		}
		if (!deleteBCGTable()) {
			logger.error("delete tables error");
			return false;
		}
		if (!delSequence()) {
			logger.error("delete tables error");
			return false;
		}
		return true;
	}

	/**
	 * Existence is judged only by whether "select * from objname" runs. Any SQLException, whether
	 * from a missing object or a lack of privilege, yields false and is logged rather than thrown.
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname, boolean refreshing)
			throws OperateException {
		boolean rsFlag = false;
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		logger.info("Reshing objal context and current schema info is :[{}]",
				getSchemaInfo());
		Statement stm = null;
		ResultSet rs = null;
		try {
			stm = con.createStatement();
			rs = stm.executeQuery("select * from " + objname);
			rsFlag = true;
		} catch (SQLException e) {
			logger.error("Failed to get db table and procedure context :"
					+ e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after getting db table and procedure context :"
						+ e.getMessage());
			}
		}

		return rsFlag;
	}

	/**
	 * deleting all DXP Triggers
	 * 
	 * @return boolean
	 */
	@Override
	protected boolean deleteAllTriggers() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		ArrayList al = getAllService();
		Iterator iter = al.iterator();
		while (iter.hasNext()) {
			String servicenameid = (String) iter.next();
			if (!deleteTrigger(servicenameid)) {
				return false;
			}
			logger.debug("deleted triggers under " + servicenameid + ".");

		}
		return true;
	}

	/**
	 * All trigger rows for the service are read into a list before any DROP runs, so the drops
	 * never run while the result set is being read. Statements are built as "drop trigger NAME on
	 * TABLE" from the stored values.
	 */
	@Override
	public boolean deleteTrigger(String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		PreparedStatement stm = null;
		Statement stmDel = null;
		ResultSet rs = null;
		String selectsql = "select * from BCG_Trigger_DXP where ServiceNameID  = ?";
		String deletesql = null;
		try {
			stmDel = con.createStatement();
			stm = con.prepareStatement(selectsql);
			stm.setString(1, serviceNameID);
			rs = stm.executeQuery();
			List triggList = new ArrayList();
			while (rs.next()) {
				String[] triggInfo = new String[2];
				triggInfo[0] = rs.getString("TriggerName");
				triggInfo[1] = rs.getString("TableName");
				triggList.add(triggInfo);
			}
			for (int i = 0; i < triggList.size(); i++) {
				String[] triggerInfo = (String[]) triggList.get(i);
				String triggerName = triggerInfo[0];
				String tableName = triggerInfo[1];
				deletesql = "drop trigger " + triggerName + " on " + tableName;
				try {
					stmDel.executeUpdate(deletesql);
					con.commit();
				} catch (SQLException e) {
					// on failure, reopen the connection and go on with the next trigger
					try {
						if (stmDel != null) {
							stmDel.close();
						}
					} catch (Exception ignore) {
					}
					open(_url, _driver, _usrname, _usrpwd);
					stmDel = con.createStatement();
					logger.debug("Failed to drop trigger :" + e.getMessage());
				}
			}
		} catch (Exception ex) {
			// Errors are logged, and the method returns false.
			logger.error("Failed to clear" + ex.getMessage());
			return false;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
				if (stmDel != null)
					stmDel.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}

		return true;
	}

	/**
	 * The stored name is getSchemaInfo() + "_" + servicename and is bound as a parameter. The id
	 * comes from bcgservice_dxp_squence, and a name registered twice fails on the unique index and
	 * throws.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		String _schemaName = getSchemaInfo() + ".";
		// "" for _schemaName simply indicating not need to it.
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MsgService_DXP", true)) {
			_schemaName = "";
		}
		PreparedStatement stm = null;
		String insertsql = " insert into "
				+ _schemaName
				+ "BCG_MsgService_DXP(MsgServiceId,MsgServiceName,MsgServiceDesc) values "
				+ " ( NEXTVAL('" + _schemaName + "bcgservice_dxp_squence'),?,'')";
		try {
			stm = con.prepareStatement(insertsql);
			stm.setString(1, getSchemaInfo() + "_" + servicename);
			stm.executeUpdate();
			con.commit();
		} catch (Exception ex) {
			throw new OperateException(" \ufffd\ufffd\ufffd msg_service \ufffd\ufffd\ufffd\ufffd " + ex.getMessage());
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Stores typename as given, with no schema prefix, which is what the trigger lookup on
	 * MSGTYPENAME expects. The id comes from bcgtype_dxp_squence.
	 */
	@Override
	public boolean addType(String typename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		String _schemaName = getSchemaInfo() + ".";
		// "" for _schemaName simply indicating not need to it.
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MsgType_DXP", true)) {
			_schemaName = "";
		}
		PreparedStatement stm = null;
		String insertsql = " insert into "
				+ _schemaName
				+ "BCG_MsgType_DXP(MsgTypeId,MsgTypeName,MsgTypeDesc,MsgSprocName) values "
				+ "( NEXTVAL('" + _schemaName + "bcgtype_dxp_squence'),?,'','')";
		try {
			stm = con.prepareStatement(insertsql);
			stm.setString(1, typename);
			stm.executeUpdate();
			con.commit();
		} catch (Exception ex) {
			throw new OperateException(" \ufffd\ufffd\ufffd msg_type \ufffd\ufffd\ufffd\ufffd " + ex.getMessage());
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return true;
	}

	// drop the DXP sequences
	private boolean delSequence() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;
		try {
			stm = con.createStatement();

			String msg_dxp_sequence = " DROP SEQUENCE BCG_DXP_sequence ";
			String msgService_dxp_sequence = " DROP SEQUENCE bcgservice_dxp_squence ";
			String msgType_dxp_sequence = " DROP SEQUENCE bcgtype_dxp_squence ";

			try {
				stm.executeUpdate(msg_dxp_sequence);
				logger.debug("Dropped the existing BCG_DXP_sequence");
			} catch (SQLException e) {
			}
			try {
				stm.executeUpdate(msgService_dxp_sequence);
				logger.debug("Dropped the existing bcgservice_dxp_squence");
			} catch (SQLException e) {
			}
			try {
				stm.executeUpdate(msgType_dxp_sequence);
				logger.debug("Dropped the existing bcgtype_dxp_squence");
			} catch (SQLException e) {
			}

			con.commit();
		} catch (Exception ex) {
			logger.debug(" drop sequence error: " + ex.getMessage());
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * judging whether exit the trigger with the same name or not
	 * 
	 * @param triggerName
	 * @return
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		// Surrounding double quotes are stripped because tgname in sys_trigger is compared without
		// them. Any failure, including an empty name that makes substring throw, returns false and
		// so counts as no clash.
		try {
			String firstC = triggerName.substring(0, 1);
			String lastC = triggerName.substring(triggerName.length() - 1);
			if (firstC.equals("\"") && lastC.equals("\"")) {
				triggerName = triggerName.substring(1, triggerName.length() - 1);
			}
			String sql = " select tgname from sys_trigger where tgname = ?";
			logger.info(sql);
			PreparedStatement stm = con.prepareStatement(sql);
			ResultSet rs = null;
			try {
				stm.setString(1, triggerName);
				rs = stm.executeQuery();
				// if choose a exit triggerName, then return true
				if (!rs.next())
					return false;
				else
					return true;
			} finally {
				try {
					if (rs != null)
						rs.close();
					stm.close();
				} catch (SQLException e) {
					logger.error("Failed to clear" + e.getMessage());
				}
			}

		} catch (Exception ex) {
			logger.error(" query triggerName error");
			// a failed query counts as no existing trigger
			return false;
		}
	}

	/**
	 * Returns, without executing anything, one service insert followed by one type insert per
	 * TriggerAtt. Values are written inline through escapeLiteral, and each statement ends in ";"
	 * for use as a script.
	 */
	public List buildExportSqlScript(String databaseName, String databaseURL,
			String jdbcDriverName, String userName, String password, ArrayList triggerAtt, String serviceName,
			String serviceNameID) throws OperateException {

		List lSql = new ArrayList();
		String _schemaName = getSchemaInfo() + ".";
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MsgService_DXP", true)) {
			_schemaName = "";
		}
		String serviceSql = " insert into "	+ _schemaName + "BCG_MsgService_DXP(MsgServiceId,MsgServiceName,MsgServiceDesc) values "
				+ " ( NEXTVAL('" + _schemaName + "bcgservice_dxp_squence'),'" + escapeLiteral(getSchemaInfo() + "_" + 
				serviceName) + "','');";
		lSql.add(serviceSql);
		
		int num = triggerAtt.size();
		for (int i=0; i<num; i++) {
			TriggerAtt triggerAttTemp = (TriggerAtt)triggerAtt.get(i);
			String typeSql = " insert into " + _schemaName + "BCG_MsgType_DXP(MsgTypeId,MsgTypeName,MsgTypeDesc,MsgSprocName) values "
				+ "( NEXTVAL('" + _schemaName + "bcgtype_dxp_squence'),'" + escapeLiteral(triggerAttTemp.typeName)
				+ "','','');";
			lSql.add(typeSql);
		}
		return lSql;
	}

	/**
	 * Builds the same trigger text as the first addTrigger, but does not check for name clashes,
	 * execute the SQL or record the trigger. It appends the text to lSql and returns the quoted
	 * trigger name, or null instead of throwing on bad input.
	 */
	public String buildTriggerSQL(String tablename, String actiontype,
			String servicename, String typename, ArrayList al,
			String serviceNameID, List lSql) throws OperateException {
		if (null == tablename || null == actiontype || null == servicename
				|| null == typename || null == al) {
			return null;
		}

		// key value
		actiontype = actiontype.toLowerCase();
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = "\"" + trigername + "\"";
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return null;
		}

		int num = al.size() / 2;

		if (num == 0)
			return null;

		// Get table name and schema
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + tablename.substring(0, schemaIndex) + "\".\""
				+ tablename.substring(schemaIndex + 1) + "\"";
		String _schemaName = getSchemaInfo() + ".";

		// "" for _schemaName simply indicating not need to it.
		if (!isObjExist(dbname, getSchemaInfo() + ".BCG_MSG_DXP", true)) {
			_schemaName = "";
		}

		String str1 = "CREATE TRIGGER " + trigername;
		String str2 = " after " + actiontype + " ON " + tablename + " ";
		String str3 = "FOR EACH ROW AS " + " DECLARE  serviceid \tINT;   typeid    INT; BEGIN ";
		String str4 = " select MSGSERVICEID into serviceid from "
				+ _schemaName + "BCG_MsgService_DXP where MSGSERVICENAME = '"
				+ escapeLiteral(getSchemaInfo() + "_" + servicename) + "'; ";
		String str5 = " select MSGTYPEID " + " into typeid from "
				+ _schemaName + "BCG_MsgType_DXP where MSGTYPENAME ='" + escapeLiteral(typename)	+ "';";
		String str6 = " insert into "
				+ _schemaName
				+ "BCG_MSG_DXP "
				+ "(MSGID,MSGSERVICEID,MSGTYPEID,MSGQUEUEDAT,MSGSTATUS,MSGDELIVEREDAT,MSGFAILEDTEXT,OPERATIONTYPE,MSGPARAM1,MSGPARAM2,MSGPARAM3,MSGPARAM4,MSGPARAM5,MSGPARAM6,MSGPARAM7,MSGPARAM8,MSGPARAM9,MSGPARAM10) values"
				+ " (NEXTVAL('" + _schemaName
				+ "BCG_DXP_sequence'),serviceid,typeid,now(),'NEW',now(),null,'" + actiontype + "',";
		// set value to trigger keys
		String str8 = "";
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + colname + "\"";
				String coltype = ((String) (al.get((i - 1) * 2 + 1)))
						.toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str8 += " to_char(" + isNew + "." + colname
							+ ",\'yyyy-mm-dd hh24:mi:ss\') || \'.000000\'";
				} else if (coltype.indexOf("timestamp") > -1) {
					str8 += "to_char(" + isNew + "." + colname
							+ ",\'yyyy-mm-dd hh24:mi:ssxff6\')";
				} else {
					str8 += isNew + "." + colname;
				}
			} else {
				str8 += "''";
			}
			if (i != 10)
				str8 += ",";
		}
		String str9 = "); end;";

		String strtriger = str1 + str2 + str3 + str4 + str5 + str6 + str8
				+ str9;
		lSql.add(strtriger);

		return trigername;
	}

	/**
	 * Doubles each single quote so the value stays one SQL literal: "it's" becomes "it''s". Null
	 * passes through as null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
