/*
 * Implements the DB2 side of DBOperate by setting up a change-capture store and the row triggers
 * that feed it. initializeBCG drops and recreates four BCG_*_DXP tables. addType and addService
 * register the names that trigger bodies later look up. Either addTrigger overload builds a CREATE
 * TRIGGER statement whose body resolves the type id and the service id by name and queues one
 * 'NEW' row in BCG_MSG_DXP holding up to ten column values as text. It then records the trigger
 * through addTriggerRecord. The inherited connection con and the objal name cache filled by
 * isObjExist are shared between calls, and getTriggerName checks candidate names against
 * sysibm.systriggers.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All SQL here is built for DB2: identity columns, MODE DB2SQL triggers and the sysibm catalog.
 */
public class Db2DBOperate extends DBOperate {
	private static final Logger logger = LoggerFactory
			.getLogger(Db2DBOperate.class);

	/**
	 * create MsgService in MsgService table , if error return false
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		// An unusable connection is reported by throwing, while an SQL failure further down only
		// makes this method return false.
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		CallableStatement cstm = null;
		String stradd = "INSERT INTO BCG_MsgService_DXP( msgservicename,msgservicedesc) values (?,?)";
		try {
			cstm = con.prepareCall(stradd);
			// The stored name is prefixed with getSchemaInfo() and an underscore, and the trigger
			// bodies build the same string for their lookup; with schema info "APP" and service
			// "orders" both sides use "APP_orders".
			cstm.setString(1, getSchemaInfo() + "_" + servicename);
			cstm.setString(2, null);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Add MsgService error:" + e.getMessage());
			// Failure is signalled by the return value rather than an exception, unlike addType
			// and addTrigger, so callers must check it.
			return false;
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
			} catch (SQLException e) {
				logger.error("colse CallableStatement error:" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * add trigger on servicename in service table , add trigger which consists
	 * update every column parma1...parma10 is table on the db server
	 * 
	 * @param tablename
	 *            schema+"."+tablename
	 * @param ccolname
	 *            target column
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList ccolname,
			String actiontype, String servicename, String typename,
			ArrayList al, String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || servicename == null || typename == null
				|| al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}
		// Whatever action type is passed in is replaced here, so this overload always yields an
		// AFTER UPDATE OF trigger that reads the new row image.
		actiontype = "update";
		// The name is derived from the unquoted schema.table string, before the quoting applied
		// further down.
		String trigername = getTriggerName(tablename, actiontype);

		String isNew = null;
		String ref = null;
		// Insert and update triggers read the row after the change through NEWO, and delete
		// triggers read the removed row through OLDO; that alias is used as the prefix for every
		// value in the INSERT.
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEWO";
			ref = " NEW as NEWO ";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLDO";
			ref = " OLD as OLDO ";
		} else {
			throw new OperateException(
					"The action type of trigger is unknown");
		}
		// The list holds name and type pairs, so a trailing unpaired entry is ignored; with five
		// entries num is 2, and only the first ten pairs fit the ten parameter slots.
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}

		if (ccolname.size() == 0) {
			throw new OperateException(
					"The length of Parameter column to be monitored is equal to zero.");
		}
		// The table name must contain a dot, because with none lastIndexOf returns -1 and
		// substring(0, -1) throws; "APP.ORDERS" becomes "APP"."ORDERS", which keeps the case
		// exactly as given.
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + tablename.substring(0, schemaIndex) + "\".\""
				+ tablename.substring(schemaIndex + 1) + "\"";
		trigername = "\"" + trigername + "\"";
		String str1 = "CREATE TRIGGER " + trigername;
		String str2 = new StringBuilder().append(" after ").append(actiontype)
				.append(" of ").toString();
		// Builds the quoted, comma-separated column list after OF, so the trigger fires only when
		// one of these columns is updated; with columns A and B the list is "A","B".
		for (int i = 0; i < ccolname.size(); i++) {
			str2 += "\"" + (String) ccolname.get(i) + "\"";
			if (i + 1 < ccolname.size()) {
				str2 += ",";
			}
		}

		str2 += " ON " + tablename + " ";
		str2 += "REFERENCING  " + ref;
		StringBuilder str3 = new StringBuilder();
		// The body is one atomic block whose timestamp is set once, so every message row queued by
		// a single firing carries the same queued time.
		str3.append(" FOR EACH ROW MODE DB2SQL BEGIN ATOMIC ");
		str3.append("DECLARE v_MsgTypeId integer; ");
		str3.append("DECLARE v_MsgServiceId integer; ");
		str3.append(" DECLARE v_QueuedAt  timestamp; ");
		str3.append(" set v_QueuedAt = current timestamp; ");
		// quotes in the literal values are doubled so they stay inside the SQL string
		str3.append(" SET v_MsgTypeId = (SELECT MsgTypeId FROM BCG_MsgType_DXP where MsgTypeName = '"
				+ typename.replace("'", "''") + "')" + ";");
		// This scalar subselect yields null if no service row has this exact name, so the service
		// must be registered under the same prefixed name before the trigger fires.
		str3.append("SET v_MsgServiceId = (SELECT MsgServiceId FROM BCG_MsgService_DXP where MsgServiceName = '"
				+ (this.getSchemaInfo()
				+ "_"
				+ servicename).replace("'", "''")
				+ "')"
				+ ";");

		// The fixed columns get a null sequence number, status 'NEW', a null delivery time, an
		// empty failure text and the action type as the operation.
		String str4 = " INSERT INTO BCG_MSG_DXP ( MsgServiceId, MsgTypeId, MsgQueuedAt, MsgQueuedAtSeqNo, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType,MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5,MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10) VALUES (v_MsgServiceId, v_MsgTypeId,v_QueuedAt, null, 'NEW',null,'','"
				+ actiontype + "'" + "," + ""; // begin values

		// Ten parameter values are always emitted to match the ten MsgParam columns; with num 2,
		// MsgParam1 and MsgParam2 come from the first two pairs and MsgParam3 to MsgParam10
		// receive ''.
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + colname + "\"";
				String coltype = ((String) al.get((i - 1) * 2 + 1)).toLowerCase();
				// A date column becomes ISO text, yyyy-mm-dd.
				if (coltype.equalsIgnoreCase("date")) {
					str4 += "char(date(" + isNew + "." + colname + "),ISO)";
				} else if (coltype.equalsIgnoreCase("timestamp")) {
					// A timestamp is rebuilt as ISO date, a space, JIS time, a dot and the
					// six-digit microsecond count, so the text takes the form yyyy-mm-dd hh:mm:ss.nnnnnn.
					str4 += "char(date(" + isNew + "." + colname
							+ "),ISO)||' '|| " + "char(time(" + isNew + "."
							+ colname + "),JIS)||'.'||"
							+ "right(digits(MICROSECOND(" + isNew + "." + colname
							+ ")),6)";
				} else if (coltype.equalsIgnoreCase("time")) {
					// A time column becomes JIS text, hh:mm:ss.
					str4 += "char(time(" + isNew + "." + colname + "),JIS)";
				} else {
					// Any other type is passed through char() in DB2's default text form; the
					// target columns are varchar(255).
					str4 += "char(" + isNew + "." + colname + ")";
				}
			} else {
				str4 += "''";
			}

			if (i != 10) {
				str4 += ",";
			}
		}

		// The closing parenthesis ends VALUES and "end" closes the BEGIN ATOMIC block.
		str4 += ");end";

		String strtriger = str1 + str2 + str3 + str4;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger:" + strtriger);
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			// The trigger record is written only after the DDL succeeds, and it receives the
			// quoted forms of the table and trigger names.
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID,
					typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("create triger on " + tablename + " error:"
					+ e.getMessage());
			// The SQLException is wrapped and rethrown, so a trigger that fails to create is never
			// recorded.
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("close CallableStatement:", e);
			}
		}
		return true;
	}

	/**
	 * add trigger on servicename in service table , add trigger which consists
	 * update every column parma1... parma10 is table on the db server
	 * 
	 * @param actiontype
	 *            "insert","delete","update"
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype,
			String servicename, String typename, ArrayList al,
			String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException(
					"Parameters for adding triggers are invalid.");
		}
		// Lowercasing accepts "INSERT" or "Delete" and makes the OperationType value stored in
		// each message lowercase.
		actiontype = actiontype.toLowerCase();
		String trigername = getTriggerName(tablename, actiontype);

		String isNew = null;
		String ref = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEWO";
			ref = " NEW as NEWO ";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLDO";
			ref = " OLD as OLDO ";
		} else {
			throw new OperateException(
					"The action type of trigger is unknown");
		}
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException(
					"The length of Parameter column to make certain one record is invalid.");
		}
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = "\"" + tablename.substring(0, schemaIndex) + "\".\""
				+ tablename.substring(schemaIndex + 1) + "\"";
		trigername = "\"" + trigername + "\"";
		String str1 = "CREATE TRIGGER " + trigername;
		// With no OF column list, an update trigger from this overload fires on a change to any
		// column.
		String str2 = new StringBuilder().append(" after ").append(actiontype)
				.append(" ON ").append(tablename).append(" ").toString();
		str2 += "REFERENCING  " + ref;

		StringBuilder str3 = new StringBuilder();
		str3.append(" FOR EACH ROW MODE DB2SQL BEGIN ATOMIC ");
		str3.append("DECLARE v_MsgTypeId integer; ");
		str3.append("DECLARE v_MsgServiceId integer; ");
		str3.append(" DECLARE v_QueuedAt  timestamp; ");
		str3.append(" set v_QueuedAt = current timestamp; ");
		// quotes in the literal values are doubled so they stay inside the SQL string
		str3.append(" SET v_MsgTypeId = (SELECT MsgTypeId FROM BCG_MsgType_DXP where MsgTypeName = '"
				+ typename.replace("'", "''") + "')" + ";");
		str3.append("SET v_MsgServiceId = (SELECT MsgServiceId FROM BCG_MsgService_DXP where MsgServiceName = '"
				+ (this.getSchemaInfo()
				+ "_"
				+ servicename).replace("'", "''")
				+ "')"
				+ ";");

		String str4 = " INSERT INTO BCG_MSG_DXP ( MsgServiceId, MsgTypeId, MsgQueuedAt, MsgQueuedAtSeqNo, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType,MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5,MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10) VALUES (v_MsgServiceId, v_MsgTypeId,v_QueuedAt, null, 'NEW',null,'','"
				+ actiontype + "'" + "," + ""; // begin values

		// The value list is built exactly as in the column-list overload: ten slots, with '' for
		// any slot past the supplied pairs.
		for (int i = 1; i < 11; i++) {
			if (i - 1 < num) {
				String colname = (String) al.get((i - 1) * 2);
				colname = "\"" + colname + "\"";
				String coltype = ((String) al.get((i - 1) * 2 + 1)).toLowerCase();
				if (coltype.equalsIgnoreCase("date")) {
					str4 += "char(date(" + isNew + "." + colname + "),ISO)";
				} else if (coltype.equalsIgnoreCase("timestamp")) {
					str4 += "char(date(" + isNew + "." + colname
							+ "),ISO)||' '|| " + "char(time(" + isNew + "."
							+ colname + "),JIS)||'.'||"
							+ "right(digits(MICROSECOND(" + isNew + "." + colname
							+ ")),6)";
				} else if (coltype.equalsIgnoreCase("time")) {
					str4 += "char(time(" + isNew + "." + colname + "),JIS)";
				} else {
					str4 += "char(" + isNew + "." + colname + ")";
				}
			} else {
				str4 += "''";
			}
			if (i != 10) {
				str4 += ",";
			}
		}
		str4 += ");end";
		String strtriger = str1 + str2 + str3 + str4;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger:" + strtriger);
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			// record trigger info
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID,
					typename);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("create triger on " + tablename + " error:"
					+ e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("colse CallableStatement error:", e);
			}
		}
		return true;
	}

	/**
	 * add data item type to table BCG_MsgType_DXP
	 */
	@Override
	public boolean addType(String typename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		CallableStatement cstm = null;
		try {
			// The description and stored-procedure name columns are left null.
			String stradd = "INSERT INTO BCG_MsgType_DXP ( msgtypename, msgtypedesc, msgsprocname) values ( ?,?,?)";
			cstm = con.prepareCall(stradd);
			cstm.setString(1, typename);
			cstm.setString(2, null);
			cstm.setString(3, null);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Add MsgType error:" + e.getMessage());
			// Here a failure, for example a duplicate name rejected by the unique index on
			// MsgTypeName, is thrown rather than returned as false.
			throw new OperateException(e);
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
			} catch (SQLException e) {
				logger.error("colse CallableStatement error:", e);
			}
		}
		return true;
	}

	/**
	 * (re)create the tables BCG_MSG_DXP, BCG_MsgType_DXP, BCG_MsgService_DXP
	 * and BCG_Trigger_DXP with their indexes
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;
		// MsgId is generated by DB2 and covered by a unique index, so insert statements must never
		// supply it.
		String strBCG_Msg = " create table BCG_MSG_DXP ( MsgServiceId \tinteger, MsgTypeId integer, MsgQueuedAt \ttimestamp, MsgQueuedAtSeqNo \tinteger, MsgStatus \tvarchar(10), MsgDeliveredAt \ttimestamp, MsgFailedText \tvarchar(255), OperationType \tvarchar(10), MsgParam1 \tvarchar(255), MsgParam2 \tvarchar(255), MsgParam3   varchar(255), MsgParam4 \tvarchar(255), MsgParam5  \tvarchar(255), MsgParam6 \tvarchar(255), MsgParam7 \tvarchar(255), MsgParam8   varchar(255), MsgParam9 \tvarchar(255), MsgParam10 \tvarchar(255), MsgId\t\tinteger not null generated always as identity (START WITH 1,INCREMENT BY 1,NO CACHE) )";

		String strBCG_Msg_Index1 = "create unique index idx_Msg on BCG_MSG_DXP ( MsgId )";

		String strBCG_MsgType = "create table BCG_MsgType_DXP ( MsgTypeId    \tinteger not null generated always as identity (START WITH 1,INCREMENT BY 1,NO CACHE),MsgTypeName     varchar(255),MsgTypeDesc     varchar(255),MsgSprocName    varchar(92))";

		String strBCG_MsgType_Index1 = "create unique index idx0_MsgType on BCG_MsgType_DXP ( MsgTypeId )";

		String strBCG_MsgType_Index2 = "create unique index idx1_MsgType on BCG_MsgType_DXP ( MsgTypeName )";

		String strBCG_MsgService = " create table BCG_MsgService_DXP (MsgServiceId    integer not null generated always as identity (START WITH 1,INCREMENT BY 1,NO CACHE),MsgServiceName  varchar(255),MsgServiceDesc  varchar(255))";

		String strBCG_MsgService_Index1 = "create unique index idx0_MsgService on BCG_MsgService_DXP ( MsgServiceId )";
		String strBCG_MsgService_Index2 = "create unique index idx1_MsgService on BCG_MsgService_DXP ( MsgServiceName )";

		String strBCG_Trigger = "create table BCG_Trigger_DXP (ServiceNameID    varchar(100),TableName\t  varchar(255),TypeName         varchar(255),TriggerName      varchar(255),ActionType       varchar(60))";

		// On success the statement is kept open so the grants below can reuse it; the finally
		// block closes it only when creation failed.
		boolean created = false;
		try {
			stm = con.createStatement();
			// create BCG_MSG_DXP
			if (isObjExist(dbname, "BCG_MSG_DXP", true)) {
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				if (logger.isDebugEnabled()) {
					logger.debug("Dropped the existing BCG_MSG_DXP table");
				}
			}
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			if (logger.isDebugEnabled()) {
				logger.debug("create table BCG_MSG_DXP:" + strBCG_Msg);
				logger.debug("create BCG_MSG_Index:" + strBCG_Msg_Index1);
			}

			if (isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.info("Dropped the existing BCG_MsgType_DXP table");
			}
			logger.info("create BCG_MsgType_DXP");
			stm.executeUpdate(strBCG_MsgType);

			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);

			if (logger.isDebugEnabled()) {
				logger.debug("BCG_MSG_DXP = " + strBCG_MsgType);
			}
			logger.info("Created  table BCG_MsgType_DXP.");

			// create msg_service table
			if (isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("drop table BCG_MsgService_DXP");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.info("Dropped the existing BCG_MsgService_DXP table");
			}

			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);

			if (logger.isDebugEnabled()) {
				logger.debug("Created  table BCG_MsgService_DXP.");
			}

			// create BCG_trigger
			if (isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}
			logger.info("create BCG_Trigger_DXP");
			stm.executeUpdate(strBCG_Trigger);
			created = true;
		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			if (!created) {
				closeStatement(stm);
			}
		}

		// Grant failures are only logged, and the method still returns true.
		try {
			// grant select
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
		} catch (SQLException e) {
			logger.error("Failed to grant select on BCG_DXP tables :"
					+ e.getMessage());
		} finally {
			closeStatement(stm);
		}
		return true;
	}

	/**
	 * judge object exist or not
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname,
			boolean refreshing) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		// The cache is rebuilt when it has never been filled or when the caller asks for a
		// refresh; otherwise the lookup below uses names read earlier.
		if (objal == null || refreshing) {
			objal = new ArrayList();
			logger.debug("Reshing objal context");
			DatabaseMetaData gmd = null;
			ResultSet rsp = null;
			ResultSet rst = null;
			String strobj = null;
			if (objal != null) {
				objal.clear();
			}
			try {
				gmd = con.getMetaData();
				// The upper-cased user name is used as the schema pattern.
				String usrname = gmd.getUserName().toUpperCase();
				// Only tables and procedures whose names match BCG_%_DXP in the schema named after
				// the upper-cased user are listed. Names are stored in lowercase, so the lookup
				// below ignores case.
				rst = gmd.getTables(null, usrname, "BCG_%_DXP", null);
				rsp = gmd.getProcedures(null, usrname, "BCG_%_DXP");
				while (rst.next()) {
					// Column 3 of the getTables and getProcedures results is the object name.
					strobj = rst.getString(3);
					objal.add(strobj.toLowerCase());
				}
				while (rsp.next()) {
					strobj = rsp.getString(3);
					objal.add(strobj.toLowerCase());
				}
			} catch (SQLException e) {
				logger.error("Failed to get db table and procedure context :"
						+ e.getMessage());
				// A metadata failure leaves the cache as the new list with whatever names were
				// read so far, and the next call without refreshing uses it.
				throw new OperateException(e);
			} finally {
				try {
					if (rst != null) {
						rst.close();
					}
					if (rsp != null) {
						rsp.close();
					}
				} catch (SQLException e) {
					logger.error("Failed to clear " + e.getMessage());
				}
			}
		}
		logger.info(objname);
		if (objal == null) {
			return false;
		} else if (-1 == objal.indexOf(objname.toLowerCase())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns true only when sysibm.systriggers holds a trigger with the given name; surrounding
	 * double quotes are removed first so quoted and bare names match.
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		try {
			// An empty name makes substring throw, and like any other error here it is caught and
			// reported as no existing trigger.
			String firstC = triggerName.substring(0, 1);
			String lastC = triggerName.substring(triggerName.length() - 1);
			if (firstC.equals("\"") && lastC.equals("\"")) {
				triggerName = triggerName.substring(1,
						triggerName.length() - 1);
			}

			String sql = " select * from sysibm.systriggers where name = ?";
			PreparedStatement stm = con.prepareStatement(sql);
			try {
				stm.setString(1, triggerName);
				ResultSet rs = stm.executeQuery();
				boolean isExist = false;
				if (rs.next()) {
					isExist = true;
				}
				// Only whether a first row exists matters, so the result set is closed after one
				// next().
				rs.close();
				return isExist;
			} finally {
				closeStatement(stm);
			}
		} catch (Exception ex) {
			logger.error(" query triggerName error");
		}
		return false;

	}

	/**
	 * build a trigger name for the table that is at most 18 characters long
	 * and not used by an existing trigger
	 */
	private String getTriggerName(String tablename, String actiontype) {
		// delete schema name
		String trigTabName = "";
		// Everything after the last dot is taken as the table part, and a name without a dot is
		// used whole.
		int index = tablename.lastIndexOf(".");
		if (index < 0) {
			index = 0;
		} else {
			index++;
		}
		trigTabName = tablename.substring(index, tablename.length());
		// The table part is cut to at most 12 characters; its length is only used to decide how
		// much to remove from a long generated name.
		if (trigTabName.length() > 12) {
			trigTabName = trigTabName.substring(0, 12);
		}
		String trigername = generateTriggerName(tablename, actiontype);
		// A generated name longer than 18 characters loses a prefix as long as the truncated table
		// part plus one; with a 12-character table part, 13 characters are removed.
		if (trigername.length() > 18) {
			trigername = trigername.substring(trigTabName.length() + 1);
		}
		// Leading underscores are stripped, but only from this first name; names produced by the
		// retry loop below are shortened but not stripped.
		while (trigername.indexOf("_") == 0) {
			trigername = trigername.substring(1);
		}
		// The loop keeps generating names until the catalog reports no clash, so it ends only when
		// generateTriggerName returns a name not already in use.
		while (ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			if (trigername.length() > 18) {
				trigername = trigername.substring(trigTabName.length() + 1);
			}
		}
		return trigername;
	}

}
