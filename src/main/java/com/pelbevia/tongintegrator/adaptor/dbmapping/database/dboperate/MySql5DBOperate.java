/*
 * Keeps a MySQL change-capture setup through the inherited connection `con`. It creates four
 * bookkeeping tables: a message queue, a type table, a service table and a trigger registry. It
 * registers services and types, and installs AFTER row triggers that queue one BCG_MSG_DXP row for
 * each changed row. All services watching the same table and event share a single trigger. Each
 * service's block inside it is wrapped between two identical "set ti_serviceid='<id>';" markers.
 * addTrigger reads any existing body from information_schema.TRIGGERS, strips it with
 * getMainContent and appends a new block, while deleteTrigger cuts one block out with
 * deleteServiceContent and then recreates or drops the trigger. BCG_Trigger_DXP links each service
 * to the triggers it uses: addTriggerRecord writes it and deleteTrigger reads it.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL implementation of DBOperate; every public operation first checks isValid() and reports
 * failures as OperateException, except the trigger-name probe, which returns false instead.
 */
public class MySql5DBOperate extends DBOperate {
	private static final Logger logger = LoggerFactory.getLogger(MySql5DBOperate.class);
    /**
     * Per-instance lock, held only by the column-less addTrigger while it builds its trigger text;
     * the statement runs after the lock is released.
     */
    private ReentrantLock lock = new  ReentrantLock();
	/**
	 * Registers a message service; a duplicate name breaks the unique index on MsgServiceName and
	 * surfaces as OperateException after the statement is closed.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		PreparedStatement stm = null;
		String insertsql = null;
		// Column order is MsgServiceId, MsgServiceName, MsgServiceDesc; the null id lets
		// auto_increment assign it and the description stays null.
		insertsql = "insert into  BCG_MsgService_DXP values (null,?,null )";
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("insert sql:").append(insertsql)
					.toString());
		}

		try {
			stm = con.prepareStatement(insertsql);
			// The stored name is prefixed with the schema info and "_", e.g. schema info "S1" and
			// service "orders" give "S1_orders"; the triggers built by addTrigger look the service
			// up with the same prefix, so both must stay in step.
			stm.setString(1, getSchemaInfo() + "_" + servicename);
			stm.executeUpdate();
		} catch (SQLException e) {

			logger.error(new StringBuilder(
					"Failed to add MsgServiceName = ").append(servicename)
					.append(":").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {

				logger.error(new StringBuilder("close error:").append(
						e.getMessage()).toString());
			}
		}

		return true;

	}

	/**
	 * Registers a message type under its plain name, with no schema prefix, unlike addService; a
	 * duplicate hits the unique index on MsgTypeName and becomes OperateException.
	 */
	@Override
	public boolean addType(String typename) throws OperateException {

		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		PreparedStatement stm = null;

		String insertsql = null;

		// Columns are MsgTypeId (auto_increment), MsgTypeName, MsgTypeDesc and MsgSprocName; only
		// the name is filled.
		insertsql = "insert into BCG_MsgType_DXP values (null,?,null ,null)";

	
			try {
				stm = con.prepareStatement(insertsql);
				stm.setString(1, typename);
				stm.executeUpdate();
			} catch (SQLException e) {

				logger
						.error(new StringBuilder(
								"Failed to add MsgTypeName = ").append(typename)
								.append(":").append(e.getMessage()).toString());
				throw new OperateException(e);

			} finally {

				try {
					if (stm != null) {
						stm.close();
					}
				} catch (SQLException e) {

					logger.error(new StringBuilder("Failed to clear")
							.append(e.getMessage()).toString());
				}

			}

			return true;
	}

	/**
	 * Drops and recreates all four bookkeeping tables, so any queued messages, types, services and
	 * trigger records are lost on each call. A failure while creating throws; a failure while
	 * granting is only logged, and the method still returns true.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {

		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;

		// Queue table: MsgParam1 to MsgParam10 are the only parameter columns, so a trigger can
		// carry at most ten column pairs; MsgId is the auto_increment key.
		String strBCG_Msg = " create table "
				+ "BCG_MSG_DXP"
				+ " ( MsgServiceId \t"
				+ "integer"
				+ ", MsgTypeId integer"
				+ ", MsgQueuedAt \t"
				+ "datetime"
				+ ", MsgQueuedAtSeqNo \tinteger"
				+ ", MsgStatus \tvarchar(10)"
				+ ", MsgDeliveredAt \tdate NULL"
				+ ", MsgFailedText \tvarchar(255)"
				+ ", OperationType \tvarchar(10)"
				+ ", MsgParam1 \tvarchar(180)"
				+ ", MsgParam2 \t"
				+ "varchar(180)"
				+ ", MsgParam3   varchar(180)"
				+ ", MsgParam4 \t"
				+ "varchar(180)"
				+ ", MsgParam5  \t"
				+ "varchar(180)"
				+ ", MsgParam6 \t"
				+ "varchar(180)"
				+ ", MsgParam7 \t"
				+ "varchar(180)"
				+ ", MsgParam8   varchar(180)"
				+ ", MsgParam9 \t"
				+ "varchar(180)"
				+ ", MsgParam10 \t"
				+ "varchar(180)"
				+ ", MsgId\t\tint NOT NULL auto_increment "
				+ ",PRIMARY KEY  (`MsgId`))";

		String strBCG_Msg_Index1 = new StringBuilder("create unique index ").append("BCG_Msg").append("_idx0_").append("").append(getSchemaInfo()).append(" on ").append("BCG_MSG_DXP").append(" ( ").append("MsgId").append(" )").toString();
		String strBCG_MsgType = "create table "
				+ "BCG_MsgType_DXP"
				+ " ( "
				+ "MsgTypeId "
				+ "   \t"
				+ "int NOT NULL auto_increment"
				+ ","
				+ "MsgTypeName    "
				+ " "
				+ "varchar(180)" + "," + "MsgTypeDesc    " + " "
				+ "varchar(255)" + "," + "MsgSprocName   " + " "
				+ "varchar(92)" + "," + "PRIMARY KEY  (`MsgTypeId`)" + ")";

		String strBCG_MsgType_Index1 = new StringBuilder("create unique index ").append("BCG_MsgType").append("_idx0_").append(getSchemaInfo()).append(" on ").append("BCG_MsgType_DXP").append(" ( ").append("MsgTypeId").append(" )").toString();
		String strBCG_MsgType_Index2 = new StringBuilder("create unique index ").append("BCG_MsgType").append("_idx1_").append(getSchemaInfo()).append(" on ").append("BCG_MsgType_DXP").append(" ").append(" ( ").append("MsgTypeName").append(")").toString();
		String strBCG_MsgType_Index3 = new StringBuilder("create unique index ").append("BCG_MsgType").append("_idx2_").append(getSchemaInfo()).append(" on ").append("BCG_MsgType_DXP").append(" ").append(" ( ").append("MsgTypeId").append(", ").append("MsgTypeName").append(" )").toString();

		String strBCG_MsgService = " create table "
				+ "BCG_MsgService_DXP"
				+ " ("
				+ "MsgServiceId"
				+ "    "
				+ "int NOT NULL auto_increment"
				+ ","
				+ "MsgServiceName  "
				+ "varchar(180)"
				+ ","
				+ "MsgServiceDesc  " 
				+ "varchar(255)"
				+ "," 
				+ "PRIMARY KEY  (`MsgServiceId`)" 
				+ ")";
		String strBCG_MsgService_Index1 = new StringBuilder("create unique index ").append("BCG_MsgService").append("_idx0_").append(getSchemaInfo()).append(" on ").append("BCG_MsgService_DXP").append(" ( ").append("MsgServiceId").append(" )").toString();
		String strBCG_MsgService_Index2 = new StringBuilder("create unique index ").append("BCG_MsgService").append("_idx1_").append(getSchemaInfo()).append(" on ").append("BCG_MsgService_DXP").append(" ").append(" ( ").append("MsgServiceName").append(")").toString();
		String strBCG_MsgService_Index3 = new StringBuilder("create unique index ").append("BCG_MsgService").append("_idx2_").append(getSchemaInfo()).append(" on ").append("BCG_MsgService_DXP").append(" ").append(" ( ").append("MsgServiceId").append(", ").append("MsgServiceName").append(" )").toString();

		// Registry of installed triggers, one row per service, table, event and trigger name; it
		// has no key or index.
		String strBCG_Trigger = "create table "
				+ "BCG_Trigger_DXP"
				+ " ("
				+ "ServiceNameID"
				+ "    " 
				+ "varchar(100)"
				+ ","
				+ "TableName\t\t  " 
				+ "varchar(255)" 
				+ ","
				+ "TypeName" 
				+ "         "+ "varchar(255)" 
				+ "," 
				+ "TriggerName"
				+ "      " 
				+ "varchar(255)" 
				+ ","
				+ "ActionType" 
				+ "       " 
				+ "varchar(60)" 
				+ ")"; 

		try {
			stm = con.createStatement();

			// Each table is dropped before its CREATE, because CREATE TABLE fails if the table
			// already exists.
			if (isObjExist(dbname, "BCG_MSG_DXP", true)) {
				logger.info("BCG_MSG_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MSG_DXP");
			}
	
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("create BCG_MSG_DXP sql:").append(
						strBCG_Msg).toString());
			}

			if (isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("BCG_MsgType_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
			}

			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("create BCG_MsgType_DXP sql:")
						.append(strBCG_MsgType).toString());
			}

			if (isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("BCG_MsgService_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
			}

			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);

			
			if (isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("BCG_Trigger_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
			}

			stm.executeUpdate(strBCG_Trigger);
			
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("create BCG_Trigger_DXP sql:")
						.append(strBCG_Trigger).toString());
			}

		} catch (SQLException e) {
			// The statement is closed here, because the throw skips the grant block whose finally
			// would otherwise close it.
			logger
					.error(new StringBuilder(
							"Failed to create BCG_DXP tables :").append(
							e.getMessage()).toString());
			closeStatement(stm);
			throw new OperateException(e);
		}

		// Grants cover the queue, type and service tables but not BCG_Trigger_DXP; their failure
		// does not stop initialization.
		try {
		
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
			
		} catch (SQLException e) {
			logger.error(new StringBuilder(
					"Failed to grant select on BCG_DXP tables :").append(
					e.getMessage()).toString());
		} finally {
			try {
				stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after initialize BCG_DXP");
			}
		}

		return true;
	}

	/**
	 * Drops whichever of the four bookkeeping tables exist, passing null rather than dbname to
	 * isObjExist; the first SQL error stops the remaining drops and is rethrown.
	 */
	@Override
	protected boolean deleteBCGTable() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;
		try {
			stm = con.createStatement();

			if (isObjExist(null, "BCG_MSG_DXP", true)) {
				logger.info("BCG_MSG_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MSG_DXP");
			}

			if (isObjExist(null, "BCG_MsgType_DXP", false)) {
				logger.info("BCG_MsgType_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
			}

			if (isObjExist(null, "BCG_MsgService_DXP", false)) {
				logger.info("BCG_MsgService_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
			}
			
			if (isObjExist(null, "BCG_Trigger_DXP", false)) {
				logger.info("BCG_Trigger_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			logger
					.error(new StringBuilder("Failed to drop tables :").append(
							e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error(new StringBuilder("Failed to clear ").append(e
						.getMessage()).toString());
			}
		}

		return true;
	}

	/**
	 * Nothing to drop for this database; it always reports success.
	 */
	@Override
	protected boolean deleteBCGProc() throws OperateException {
		return true;
	}

	/**
	 * Removes one service from every trigger recorded for it in BCG_Trigger_DXP. Each trigger is
	 * either rebuilt without that service's block or dropped when no other content remains. It
	 * returns true without doing anything when the registry table is absent.
	 */
	@Override
	public boolean deleteTrigger(String serviceNameID) throws OperateException {

		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		String sqlstr = "select TableName, ActionType, TriggerName from BCG_Trigger_DXP where ServiceNameID=?";
		String tablename = null;
		String actiontype = null;
		String trigname = null;
		PreparedStatement stm = null;
		Statement stm2 = null;
		ResultSet rs = null;

		try {
			// The registry stores the backquoted names written by addTrigger, e.g. table
			// "`db`.`orders`", which isExistSameTrig unquotes before querying.
			if (isObjExist(null, "BCG_Trigger_DXP", true)) {
	
				stm = con.prepareStatement(sqlstr);
				stm.setString(1, serviceNameID);
				rs = stm.executeQuery();

				stm2 = con.createStatement();

				while (rs.next()) {
					tablename = rs.getString(1);
					actiontype = rs.getString(2);
					trigname = rs.getString(3);
					// Only AFTER triggers are looked up, matching what addTrigger creates; the
					// registry's actiontype is passed as stored.
					Hashtable ht = isExistSameTrig(tablename, actiontype, "AFTER");
					if (ht == null) {
						throw new OperateException(new StringBuilder("Can not find the trigger ").append(trigname).append("in BCG_Trigger_DXP.").toString());
					}

					// A non-null result is a complete CREATE TRIGGER text holding the other
					// services' blocks; null means only declarations would be left.
					String trig = delContext(ht, serviceNameID);

					if (trig != null) {
	
						// The live trigger must be dropped first, since a CREATE TRIGGER with an
						// existing name fails.
						droptrigger("`" + ht.get("Trigger_Schema") + "`", "`" + ht.get("Trigger_Name") + "`");
						stm2.executeUpdate(trig);
					} else {
						// The registry name is already backquoted and carries no schema, so the
						// drop resolves against the connection's default schema.
						stm2.executeUpdate(new StringBuilder("drop trigger ").append(trigname).toString());
					}

				}

				return true;
			}

		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to delete triggers .").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
				if (stm2 != null) {
					stm2.close();
				}
				if (rs != null) {
					rs.close();
				}

			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}

		}

		return true;
	}

	/**
	 * Rebuilds a CREATE TRIGGER statement from the information_schema row in ht, with the given
	 * service's marked block cut from its body. For example, it yields "Create trigger `t1` AFTER
	 * INSERT ON `db`.`orders` FOR EACH ROW  BEGIN ... end". The body keeps its own BEGIN and end,
	 * because deleteServiceContent works on the full Action_Statement.
	 */
	private String delContext(Hashtable ht, String serviceNameID) {

		String Trigger_Name = null;
		String Event_Object_Table = null;
		String Action_Timing = null;
		String Event_Object_Schema = null;
		String Action_Statement = null;

		Event_Object_Table = (String) ht.get("Event_Object_Table");
		Action_Timing = (String) ht.get("Action_Timing");
		Trigger_Name = (String) ht.get("Trigger_Name");
		Event_Object_Schema = (String) ht.get("Event_Object_Schema");
		Action_Statement = (String) ht.get("Action_Statement");

		String newcontent = deleteServiceContent(Action_Statement, serviceNameID);

		if (newcontent != null) {
			return new StringBuilder("Create trigger `").append(Trigger_Name).append("` ").append(Action_Timing).append(" ").append(ht.get("Event_Manipulation")).append(" ON ").append("`").append(Event_Object_Schema).append("`").append(".").append("`").append(Event_Object_Table).append("`").append(" FOR EACH ROW  ").append(newcontent).toString();
		}

		return null;

	}

	/**
	 * Adds a watch on one table and event that queues a message only when one of the colname
	 * columns changed (NULL-safe <=>). al holds alternating column names and types, e.g. [id, int,
	 * created, datetime], which fill MsgParam1 and MsgParam2. tablename must contain a schema,
	 * because isExistSameTrig dereferences the schema part.
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList colname,
			String actiontype, String servicename, String typename, ArrayList al,
			String serviceNameID) throws OperateException {

		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null
				|| typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		
		actiontype = actiontype.toLowerCase();
		String oldcontent = null;

		String triggername = null;
		String schemaname = null;
		
		// If an AFTER trigger already exists for this table and event, its name is reused, the
		// trigger is dropped and its body is kept as oldcontent; otherwise a fresh name is drawn
		// until no trigger of that name exists in any schema.
		Hashtable content_ht = isExistSameTrig(tablename, actiontype.toUpperCase(), "AFTER");
		
		if (content_ht == null) {
			
			triggername = generateTriggerName(tablename, actiontype);
		
			while (ifExitSameTriggerName(triggername)) {
				triggername = generateTriggerName(tablename, actiontype); 
			}
			
		} else {
			triggername = (String) content_ht.get("Trigger_Name");
			schemaname = (String) content_ht.get("Trigger_Schema");
			
			droptrigger("`" + schemaname + "`", "`" + triggername + "`");
		}

		// The backquoted form is both the name in CREATE TRIGGER and the name stored in
		// BCG_Trigger_DXP.
		triggername = "`" + triggername + "`";

		String isNew = null;
		// DELETE triggers read the removed row through OLD, because NEW does not exist for
		// deletes; insert and update read NEW.
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return false;
		}

		// An odd trailing element of al is ignored, e.g. size 5 gives num 2; an empty or
		// one-element list is rejected.
		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		}
		
		// lastIndexOf splits at the final dot, so "db.orders" becomes "`db`.`orders`" and "a.b.c"
		// becomes "`a.b`.`c`"; a name without a dot is left unquoted.
		int schemaIndex = tablename.lastIndexOf(".");
        if (schemaIndex >= 0) {
            tablename = "`" + tablename.substring(0, schemaIndex) + "`" + ".`" + tablename.substring(schemaIndex + 1) + "`";
        }


		
		String str1 = new StringBuilder("CREATE TRIGGER ").append(triggername).toString();
		String str2 = new StringBuilder(" after ").append(actiontype).append(" ON ").append(tablename).append(" ").toString();
		String str3 = " FOR EACH ROW  BEGIN ";

		String varMSId = "ti_serviceid";
		String varMTId = "ti_typeid";
		
		if (content_ht != null) {
			// DECLAREs must open the BEGIN block, so the reused body is stripped of BEGIN/end and
			// receives the single declaration pair at its front only if that exact text is not
			// already present.
			oldcontent = addDeclare(getMainContent((String)content_ht.get("Action_Statement")));
		} else {
			oldcontent = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		}

		// Marker placed before and after this service's block, e.g. serviceNameID "svc1" gives
		// "set ti_serviceid='svc1';"; deleteServiceContent cuts everything between the two copies,
		// so this text must stay identical in both places.
		String flagstr = new StringBuilder("set ").append(varMSId).append("='").append(quoteLiteral(serviceNameID)).append("';").toString();
		String str4 = "IF ( ";
		
		// colname must hold at least one column, because the substring below assumes at least one
		// " || " was appended. Example: columns a, b give "IF ( NOT (NEW.a<=>OLD.a) || NOT
		// (NEW.b<=>OLD.b) ) THEN ". Here || is MySQL's logical OR, which holds unless sql_mode has
		// PIPES_AS_CONCAT.
		for (int i = 0; i < colname.size(); i++) {
			String monCol = (String) colname.get(i);
			str4 = new StringBuilder(str4).append("NOT (NEW.").append(monCol).append("<=>OLD.").append(monCol).append(") || ").toString();
		}
		
		str4 = str4.substring(0, str4.length() - "|| ".length());
		str4 = str4 + ") THEN ";
		// The type is found by its plain name and the service by the schema-prefixed name written
		// by addService; a missing row leaves the variable unset or as set by the marker.
		str4 = new StringBuilder(str4).append("select MsgTypeId into ").append(varMTId).append(" from BCG_MsgType_DXP where MsgTypeName = '").append(quoteLiteral(typename)).append("';").toString();
		str4 = new StringBuilder(str4).append("select MsgServiceId into ").append(varMSId).append(" from BCG_MsgService_DXP where MsgServiceName = '").append(quoteLiteral(getSchemaInfo() + "_" + servicename)).append("';").toString();
		str4 = new StringBuilder(str4).append("insert BCG_MSG_DXP (MsgServiceId, MsgTypeId,MsgQueuedAt, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType").toString();
		
		for (int i = 0; i < num; i++) {
			str4 = new StringBuilder(str4).append(", MsgParam").append(i + 1).toString();
		}

		// Each queued row starts with status 'NEW', null delivery time and failure text, and the
		// lowercase action as OperationType; MsgQueuedAtSeqNo is not set.
		str4 = new StringBuilder(str4).append(")values (").append(varMSId).append(", ").append(varMTId).append(", CURRENT_TIMESTAMP, 'NEW', NULL, NULL,'").append(actiontype).append("'").toString();

		for (int i = 0; i < num; i++) {
			// Date, datetime and timestamp values are stored as DATE_FORMAT text with
			// microseconds; every other type is copied as is into the varchar parameter column.
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			String paramCol = (String) al.get(i * 2);
			if (coltype.equalsIgnoreCase("timestamp")
					|| coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime")) {
				str4 = new StringBuilder(str4).append(",").append("DATE_FORMAT(").append(isNew).append(".").append(paramCol).append(",'%Y-%m-%d %H:%i:%s.%f')").toString();
			} else {
				str4 = new StringBuilder(str4).append(",").append(isNew).append(".").append(paramCol).toString();
			}
		}

		str4 = new StringBuilder(str4).append(");END IF;").toString();
		
		String str7 = "end";
		// Final layout: CREATE TRIGGER name, "after <action> ON <table>", then FOR EACH ROW BEGIN,
		// declarations and earlier blocks, marker, IF ... END IF, marker, end.
		String strtriger = new StringBuilder(str1).append(str2).append(str3).append(oldcontent).append(flagstr).append(str4).append(flagstr).append(str7).toString();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("add trigger : ").append(strtriger).toString());
		}

		Statement stm = null;
		try {
			
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			// The record is written only after CREATE succeeds; a failure in either step becomes
			// OperateException.
			addTriggerRecord(tablename, actiontype, triggername, serviceNameID, typename);
		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {

				logger.error("Failed to clear after add triggers.");
			}
		}

		return true;
	}
	
	/**
	 * Same as the column-list overload except that the queued insert is not wrapped in an IF, so
	 * every inserted, updated or deleted row is queued. The same schema-qualified tablename and al
	 * pair rules apply.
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
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		
		actiontype = actiontype.toLowerCase();
		String oldcontent = null;

		String triggername = null;
		String schemaname = null;
		
		Hashtable content_ht = isExistSameTrig(tablename, actiontype.toUpperCase(), "AFTER");
		
		if (content_ht == null) {
			
			triggername = generateTriggerName(tablename, actiontype);
		
			while (ifExitSameTriggerName(triggername)) {
				triggername = generateTriggerName(tablename, actiontype); 
			}
			
		} else {
			triggername = (String) content_ht.get("Trigger_Name");
			schemaname = (String) content_ht.get("Trigger_Schema");
			
			droptrigger("`" + schemaname + "`", "`" + triggername + "`");
		}

		triggername = "`" + triggername + "`";

		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert")
				|| actiontype.equalsIgnoreCase("update")) {
			isNew = "NEW";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			isNew = "OLD";
		} else {
			return false;
		}

		int num = al.size() / 2;
		if (num == 0) {
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		}
		
		int schemaIndex = tablename.lastIndexOf(".");
        if (schemaIndex >= 0) {
            tablename = "`" + tablename.substring(0, schemaIndex) + "`" + ".`" + tablename.substring(schemaIndex + 1) + "`";
        }

    	String strtriger = null;
    	 // Only the text building runs under the lock; an exception there is logged and not
    	 // rethrown.
    	 try {
    		 
    		 lock.lock();
    		 
    	String str1 = new StringBuilder("CREATE TRIGGER ").append(triggername).toString();
    	String str2 = new StringBuilder(" after ").append(actiontype).append(" ON ").append(tablename).append(" ").toString();
		String str3 = " FOR EACH ROW  BEGIN ";

		String varMSId = "ti_serviceid";
		String varMTId = "ti_typeid";
		
		if (content_ht != null) {
			oldcontent = addDeclare(getMainContent((String)content_ht.get("Action_Statement")));
		} else {
			oldcontent = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		}

		String flagstr = new StringBuilder("set ").append(varMSId).append("='").append(quoteLiteral(serviceNameID)).append("';").toString();

		// Without a column filter, the block is the two lookups plus the insert, closed by ");"
		// instead of ");END IF;".
		String str4 = new StringBuilder("select MsgTypeId into ").append(varMTId).append(" from BCG_MsgType_DXP where MsgTypeName = '").append(quoteLiteral(typename)).append("';").toString();
		str4 = new StringBuilder(str4).append("select MsgServiceId into ").append(varMSId).append(" from BCG_MsgService_DXP where MsgServiceName = '").append(quoteLiteral(getSchemaInfo() + "_" + servicename)).append("';").toString();
		str4 = new StringBuilder(str4).append("insert BCG_MSG_DXP (MsgServiceId, MsgTypeId,MsgQueuedAt, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType").toString();
		
		for (int i = 0; i < num; i++) {
			str4 = new StringBuilder(str4).append(", MsgParam").append(i + 1).toString();
		}

		str4 = new StringBuilder(str4).append(")values (").append(varMSId).append(", ").append(varMTId).append(", CURRENT_TIMESTAMP, 'NEW', NULL, NULL,'").append(actiontype).append("'").toString();

		for (int i = 0; i < num; i++) {
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			String paramCol = (String) al.get(i * 2);
			if (coltype.equalsIgnoreCase("timestamp")
					|| coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime")) {
				str4 = new StringBuilder(str4).append(",").append("DATE_FORMAT(").append(isNew).append(".").append(paramCol).append(",'%Y-%m-%d %H:%i:%s.%f')").toString();
			} else {
				str4 = new StringBuilder(str4).append(",").append(isNew).append(".").append(paramCol).toString();
			}
		}

		str4 = new StringBuilder(str4).append(");").toString();
		
		String str7 = "end";
		strtriger = new StringBuilder(str1).append(str2).append(str3).append(oldcontent).append(flagstr).append(str4).append(flagstr).append(str7).toString();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("add trigger : ").append(strtriger).toString());
		}
    	 }catch (Exception e){
    		 logger.error("error:",e);
    	 }finally{
    		 lock.unlock();
    		 
    	 }
		Statement stm = null;
		try {
			
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename, actiontype, triggername, serviceNameID, typename);
		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {

				logger.error("Failed to clear after add triggers.");
			}
		}

		return true;
	}

	/**
	 * Checks information_schema.TRIGGERS for the name in any schema, after stripping surrounding
	 * backquotes. It returns false on an invalid connection or a query error, which also ends the
	 * name-drawing loop in addTrigger.
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		if (!isValid()) {
			return false;
		}
	
		PreparedStatement stm = null;
		ResultSet rs = null;
		String selectsql = null;
		boolean rsFlag = false;
		
		String firstC = triggerName.substring(0, 1);
		String lastC = triggerName.substring(triggerName.length() - 1);
	
		if (firstC.equals("`") && lastC.equals("`")) {
			triggerName = triggerName.substring(1, triggerName.length() - 1);
		}
	
		selectsql = new StringBuilder("SELECT * FROM ").append("information_schema.TRIGGERS").append(" where ").append("TRIGGER_NAME").append("  = ?").toString();
		
		    
			try {
				stm = con.prepareStatement(selectsql);
				stm.setString(1, triggerName);
			
				rs = stm.executeQuery();
		
				if(rs.next()){
					rsFlag = true;
				}
				
			} catch (SQLException e) {
				logger.error(new StringBuilder("Failed to get triggers info :").append(e.getMessage()).toString());
		          
		
			} finally {
				try {
					if (rs != null) {rs.close();}
					if (stm != null) {stm.close();}
					
				} catch (SQLException e) {
					logger.error(new StringBuilder("Failed to clear").append(e.getMessage()).toString());
				}
			}

		return rsFlag;
	}

	/**
	 * Always reports no same-type trigger.
	 */
	protected boolean isExistSameTypeTrig() {
		return false;
	}
	
	/**
	 * Returns the first AFTER-style trigger row matching table, event, timing and schema as a
	 * Hashtable with keys such as "Trigger_Name" and "Action_Statement", or null when none
	 * matches. Quoted input like "`db`.`orders`" is reduced to "db" and "orders" before the query.
	 */
	private Hashtable isExistSameTrig(String tablename, String actiontype,
			String timing) throws OperateException {

		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		String table = getTableNameInfo(tablename, "tablename");
		String schema = getTableNameInfo(tablename, "schema");

		if ((schema.charAt(0) == '`')
				&& (schema.charAt(schema.length() - 1) == '`')) {
			schema = schema.substring(1, schema.length() - 1);
		}

		if ((table.charAt(0) == '`')
				&& (table.charAt(table.length() - 1) == '`')) {
			table = table.substring(1, table.length() - 1);
		}
		String sqlstr = new StringBuilder("SELECT TRIGGER_SCHEMA,TRIGGER_NAME, EVENT_MANIPULATION, EVENT_OBJECT_SCHEMA,EVENT_OBJECT_TABLE, ACTION_STATEMENT, ACTION_TIMING FROM ").append("information_schema.TRIGGERS").append(" WHERE ").append("EVENT_OBJECT_TABLE").append("=? and ").append("EVENT_MANIPULATION").append("=? and ").append("ACTION_TIMING =? and ").append("EVENT_OBJECT_SCHEMA = ?").toString();
		
		String Trigger_Name = null;
		String Event_Manipulation = null;
		String Event_Object_Table = null;
		String Action_Timing = null;
		String Trigger_Schema = null;
		String Event_Object_Schema = null;
		String Action_Statement = null;

		PreparedStatement stm = null;
		ResultSet rs = null;

		try {
			stm = con.prepareStatement(sqlstr);
			stm.setString(1, table);
			stm.setString(2, actiontype);
			stm.setString(3, timing);
			stm.setString(4, schema);
			rs = stm.executeQuery();

			if (rs.next()) {
				Trigger_Schema = rs.getString("TRIGGER_SCHEMA");
				Trigger_Name = rs.getString("TRIGGER_NAME");
				Event_Manipulation = rs.getString("EVENT_MANIPULATION");
				Event_Object_Table = rs.getString("EVENT_OBJECT_TABLE");
				Event_Object_Schema = rs.getString("EVENT_OBJECT_SCHEMA");
				Action_Statement = rs.getString("ACTION_STATEMENT");
				Action_Timing = rs.getString("ACTION_TIMING");

			}
		} catch (SQLException e) {

			logger.error(new StringBuilder("Failed to get triggers info.").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				logger.warn("Failed to clear.");
			}
		}

		if (Trigger_Schema != null && Event_Object_Table != null
				&& Event_Manipulation != null && Trigger_Name != null && Event_Object_Schema != null && Action_Timing != null) {
			Hashtable ht = new Hashtable();
			ht.put("Trigger_Schema", Trigger_Schema);
			ht.put("Event_Manipulation", Event_Manipulation);
			ht.put("Event_Object_Table", Event_Object_Table);
			ht.put("Action_Timing", Action_Timing);
			ht.put("Trigger_Name", Trigger_Name);
			ht.put("Event_Object_Schema", Event_Object_Schema);
			ht.put("Action_Statement", Action_Statement);

			return ht;
		}
		return null;
	}

	/**
	 * Splits at the first dot only: "db.orders" gives schema "db" and table "orders", "orders"
	 * gives schema null and table "orders", and "a.b.c" gives "a" and "b.c".
	 */
	private String getTableNameInfo(String name, String part) {

		String[] tmpstr = name.split("\\.", 2);
		if (tmpstr.length != 2) {
			if (part.equalsIgnoreCase("schema")) {
				return null;
			}
			return tmpstr[0];
		}

		if (part.equalsIgnoreCase("schema")) {
			return tmpstr[0];
		}
		return tmpstr[1];
	}

	/**
	 * Expects already backquoted parts and only logs a failed drop, so callers go on to CREATE,
	 * which then fails if the trigger still exists.
	 */
	private void droptrigger(String schema, String triggername) {
		Statement stm = null;
		try {
			stm = con.createStatement();
			stm.executeUpdate(new StringBuilder("drop trigger ").append(schema)
					.append(".").append(triggername).toString());
		} catch (SQLException e) {
			logger.warn(new StringBuilder("Failed to delete trigger ").append(
					schema).append(".").append(triggername).append(".")
					.toString());
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {

			}
		}
	}

	/**
	 * Returns the body between a leading "begin" and a trailing "end", ignoring case and
	 * surrounding whitespace; e.g. "BEGIN x; end" gives "x; ". A missing keyword leaves that side
	 * untouched, and both regexes are anchored, so each loop finds at most one match.
	 */
	private static String getMainContent(String statement) {
		Pattern pa = null;
		String regex = null;
		int begin_endpos = 0;
		regex = "^(\\s)*begin((\\s)*)";
		pa = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		Matcher ma = pa.matcher(statement);

		while (ma.find()) {
			begin_endpos = ma.end();
		}

		int end_beginpos = statement.length();
		regex = "((\\s)*end(\\s)*)$";
		pa = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		ma = pa.matcher(statement);

		while (ma.find()) {
			end_beginpos = ma.start();
		}

		return statement.substring(begin_endpos, end_beginpos);

	}
	
	/**
	 * Doubles backslashes and single quotes so the value stays inside a single-quoted SQL literal,
	 * e.g. "a'b" becomes "a''b"; null stays null and is appended as the text "null".
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Only an exact match of the declaration text counts, so a body with differently spaced
	 * declarations gets a second pair.
	 */
	private static String addDeclare(String statement) {
		String declare = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";

		if (statement.indexOf(declare) < 0) {
			return declare + statement;
		}
		return statement;
	}
	
	/**
	 * Repeatedly cuts out the text from one copy of the service's marker through the next copy, so
	 * every block of that service is removed. For example, "...;set ti_serviceid='a';X;set
	 * ti_serviceid='a';set ti_serviceid='b';Y;..." with "a" leaves the b block. It returns null
	 * once the body is empty or only the declarations are left, and the text unchanged when the
	 * service has no block.
	 */
	private static String deleteServiceContent(String statement, String serviceid) {
		String varMSId = "ti_serviceid";
		String flagstr = new StringBuilder("set ").append(varMSId).append("='")
				.append(quoteLiteral(serviceid)).append("';").toString();

		String declare = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		int beginpos = 0;
		int endpos = 0;

		String newcontent = statement;

		// The loop stops as soon as fewer than two markers remain; endpos is searched only after
		// beginpos, so a found pair is always ordered.
		while (beginpos >= 0 && endpos >= 0) {
			beginpos = newcontent.indexOf(flagstr);
			endpos = newcontent.indexOf(flagstr, beginpos + flagstr.length());
			if (beginpos >= 0 && endpos >= 0 && beginpos < endpos) {
				newcontent = newcontent.substring(0, beginpos)
						+ newcontent.substring(endpos + flagstr.length(),
								newcontent.length());

				String maincontent = getMainContent(newcontent).trim();

				if (newcontent.trim().length() == 0
						|| maincontent.length() == 0
						|| maincontent.equalsIgnoreCase(declare)) {
					return null;
				}
			}
		}

		return newcontent;
	}

	/**
	 * Inserts a registry row unless one with the same service, action, table and trigger name
	 * exists, so re-adding a watch adds no duplicate; TypeName is not part of that check.
	 */
	@Override
	protected boolean addTriggerRecord(String tableName, String actionType, String triggerName, String serviceNameID, String typeName) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		PreparedStatement stm = null;
		PreparedStatement insertStm = null;

		String sql = null;
		String selectsql = null;
		

		selectsql = "select TriggerName from BCG_Trigger_DXP where ServiceNameID = ? and ActionType =? and TableName =? and TriggerName=?";
		sql = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values (?,?,?,?,? )";
		

		ResultSet rs = null;
		try {
			stm = con.prepareStatement(selectsql);
			stm.setString(1, serviceNameID);
			stm.setString(2, actionType);
			stm.setString(3, tableName);
			stm.setString(4, triggerName);

			rs = stm.executeQuery();
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("selectsql : ").append(selectsql).toString());
			}
			if (!rs.next()) {
				
				insertStm = con.prepareStatement(sql);
				insertStm.setString(1, serviceNameID);
				insertStm.setString(2, actionType);
				insertStm.setString(3, tableName);
				insertStm.setString(4, typeName);
				insertStm.setString(5, triggerName);
				insertStm.executeUpdate();
				if(logger.isDebugEnabled()){
					logger.debug(new StringBuilder("insertsql : ").append(sql).toString());
				}
			}

		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to add a BCG_Trigger_DXP record = :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
				if (insertStm != null) {
					insertStm.close();
				}

			} catch (SQLException e) {
				logger.error(new StringBuilder("Failed to clear ").append(e.getMessage()).toString());
			}
		}

		return true;
	}

}
