/*
 * Creates and removes a set of BCG_*_DXP bookkeeping tables, registers service and message-type
 * names in them, and keeps row-level AFTER triggers on user tables that insert one BCG_MSG_DXP row
 * per captured change. All services share one trigger per table and event: each service adds its
 * own block to the trigger body, wrapped between two identical "set ti_serviceid='<id>';" markers.
 * addTrigger reads the current body from information_schema.TRIGGERS, appends a block, drops the
 * old trigger and creates the merged one. deleteTrigger cuts a block out by its markers and
 * recreates or drops the trigger. BCG_Trigger_DXP rows link each service ID to its table, action
 * and trigger name so that deleteTrigger can find them; the inserts here expect the tables built
 * by initializeBCG to exist.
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

public class Gbase8sDBOperate extends DBOperate {

	private static final Logger logger = LoggerFactory.getLogger(Gbase8sDBOperate.class);

	/**
	 * Per-instance lock, so it only orders threads sharing this object; only the six-argument
	 * addTrigger takes it, while the seven-argument overload builds its text without it.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/*
	 * 添加服务 (non-Javadoc)
	 * 
	 * @see
	 * com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate
	 * #addService(java.lang.String)
	 * 
	 * @param servicename 服务名.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		PreparedStatement stm = null;
		String insertsql = null;
		// Stored names carry the schema prefix, e.g. schema "S1" and service "orders" give
		// "S1_orders"; addTrigger builds the same string for its MsgServiceId lookup, so both must
		// stay in step.
		String msgServiceName = getSchemaInfo() + "_" + servicename;
		// Positional values follow the column order MsgServiceId, MsgServiceName, MsgServiceDesc
		// from initializeBCG; the first null goes to the auto_increment id column.
		insertsql = "insert into  BCG_MsgService_DXP values (null,?,null )";
		logger.info(insertsql + " : " + msgServiceName);

		try {
			stm = con.prepareStatement(insertsql);
			stm.setString(1, msgServiceName);
			// A second call with the same name breaks the unique index on MsgServiceName and
			// surfaces as OperateException.
			stm.executeUpdate();
		} catch (SQLException e) {
			logger.error("Failed to add MsgServiceName = " + servicename + ":" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		// Success always yields true; every failure is thrown rather than returned as false.
		return true;
	}

	/*
	 * 添加报文类型 (non-Javadoc)
	 * 
	 * @see
	 * com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate
	 * #addType(java.lang.String)
	 */
	@Override
	public boolean addType(String typename) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		PreparedStatement stm = null;
		String insertsql = null;
		// Four positional columns: MsgTypeId, MsgTypeName, MsgTypeDesc, MsgSprocName; unlike
		// services, the type name is stored without a schema prefix, and addTrigger looks it up by
		// exactly this text.
		insertsql = "insert into BCG_MsgType_DXP values (null,?,null ,null)";

		try {
			stm = con.prepareStatement(insertsql);
			stm.setString(1, typename);
			stm.executeUpdate();
		} catch (SQLException e) {
			logger.error("Failed to add MsgTypeName = " + typename + ":" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}

		return true;
	}

	/*
	 * 初始化报文相关的表 (non-Javadoc)
	 * 
	 * @see
	 * com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate
	 * #initializeBCG()
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		// flag is never changed, so the method returns true or throws.
		boolean flag = true;
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		Statement stm = null;
		// The ten MsgParam columns limit addTrigger to at most ten name/type pairs in its al list,
		// since it writes MsgParam1 through MsgParamN.
		String strBCG_Msg = " create table BCG_MSG_DXP ( MsgServiceId \tinteger, MsgTypeId integer, MsgQueuedAt \tdatetime, "
				+ "MsgQueuedAtSeqNo \tinteger, MsgStatus \tvarchar(10), MsgDeliveredAt \tdate NULL, MsgFailedText \tvarchar(255), "
				+ "OperationType \tvarchar(10), MsgParam1 \tvarchar(180), MsgParam2 \tvarchar(180), MsgParam3   varchar(180), "
				+ "MsgParam4 \tvarchar(180), MsgParam5  \tvarchar(180), MsgParam6 \tvarchar(180), MsgParam7 \tvarchar(180), "
				+ "MsgParam8   varchar(180), MsgParam9 \tvarchar(180), MsgParam10 \tvarchar(180), "
				+ "MsgId\t\tint NOT NULL auto_increment ,PRIMARY KEY  (`MsgId`))";

		String strBCG_Msg_Index1 = "create unique index BCG_Msg_idx0_" + getSchemaInfo() + " on BCG_MSG_DXP ( MsgId )";

		String strBCG_MsgType = "create table BCG_MsgType_DXP ( MsgTypeId    \tint NOT NULL auto_increment," + "MsgTypeName     varchar(180)," + "MsgTypeDesc     varchar(255),"
				+ "MsgSprocName    varchar(92)," + "PRIMARY KEY  (`MsgTypeId`))";

		String strBCG_MsgType_Index1 = "create unique index BCG_MsgType_idx0_" + getSchemaInfo() + " on BCG_MsgType_DXP ( MsgTypeId )";
		String strBCG_MsgType_Index2 = "create unique index BCG_MsgType_idx1_" + getSchemaInfo() + " on BCG_MsgType_DXP  ( MsgTypeName)";

		String strBCG_MsgType_Index3 = "create unique index BCG_MsgType_idx2_" + getSchemaInfo() + " on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";

		String strBCG_MsgService = " create table BCG_MsgService_DXP (" + "MsgServiceId    int NOT NULL auto_increment," + "MsgServiceName  varchar(180),"
				+ "MsgServiceDesc  varchar(255)," + "PRIMARY KEY  (`MsgServiceId`))";

		String strBCG_MsgService_Index1 = "create unique index BCG_MsgService_idx0_" + getSchemaInfo() + " on BCG_MsgService_DXP ( MsgServiceId )";
		String strBCG_MsgService_Index2 = "create unique index BCG_MsgService_idx1_" + getSchemaInfo() + " on BCG_MsgService_DXP  ( MsgServiceName)";

		String strBCG_MsgService_Index3 = "create unique index BCG_MsgService_idx2_" + getSchemaInfo() + " on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";

		String strBCG_Trigger = "create table BCG_Trigger_DXP (ServiceNameID    varchar(100)," + "TableName\t\t  varchar(255)," + "TypeName         varchar(255),"
				+ "TriggerName      varchar(255)," + "ActionType       varchar(60))";

		try {

			stm = con.createStatement();
			// Each table is dropped if present and then recreated, so running this wipes all
			// queued messages, registered services, types and trigger records.
			if (isObjExist(dbname, "BCG_MSG_DXP", true)) {
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP table");
			}

			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			logger.debug("Created  table BCG_MSG_DXP.");

			if (isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("drop BCG_MsgType_DXP");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the existing BCG_MsgType_DXP table");
			}

			logger.info("create BCG_MsgType_DXP");
			logger.info("BCG_MSG_DXP = " + strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			logger.debug("Created  table BCG_MsgType_DXP.");

			if (isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("drop table BCG_MsgService_DXP");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP table");
			}
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);

			if (isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("drop table BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}
			stm.executeUpdate(strBCG_Trigger);
			logger.debug("Created  table BCG_Trigger_DXP.");

		} catch (SQLException e) {
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			closeStatement(stm);
			throw new OperateException(e);
		}

		// Grant failures are only logged and the method still returns true; BCG_Trigger_DXP gets
		// no grant.
		try {
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
		} catch (SQLException e) {
			logger.error("Failed to grant select on BCG_DXP tables :" + e.getMessage());
		} finally {
			try {
				// stm is non-null here, since a failed createStatement would have thrown from the
				// catch above.
				stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after initialize BCG_DXP");
			}
		}

		return flag;
	}

	/*
	 * 删除BCG表.
	 * 
	 * 
	 * @return 成功返回true.
	 * @throws OperateException 失败则抛出异常.
	 */
	@Override
	protected boolean deleteBCGTable() throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available");
		}

		Statement stm = null;

		try {
			stm = con.createStatement();
			// Same drop order as initializeBCG, but with null as the first isObjExist argument;
			// absent tables are skipped.
			if (isObjExist(null, "BCG_MSG_DXP", true)) {
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.debug("Dropped the existing BCG_MSG_DXP tables");
			}

			if (isObjExist(null, "BCG_MsgType_DXP", false)) {
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.debug("Dropped the existing BCG_MsgType_DXP tables");
			}

			if (isObjExist(null, "BCG_MsgService_DXP", false)) {
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.debug("Dropped the existing BCG_MsgService_DXP tables");
			}

			if (isObjExist(null, "BCG_Trigger_DXP", false)) {
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.debug("Dropped the existing BCG_Trigger_DXP tables");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to drop tables :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear " + e.getMessage());
			}
		}

		return true;
	}

	/*
	 * 删除BCG过程. (non-Javadoc)
	 * 
	 * @see
	 * com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate
	 * #deleteBCGProc()
	 */
	@Override
	protected boolean deleteBCGProc() throws OperateException {
		// 目前没有过程
		return true;
	}

	/**
	 * For each BCG_Trigger_DXP row of the service, finds the live AFTER trigger for that table and
	 * action, removes this service's marker block and either recreates the trigger with the
	 * remaining blocks or just drops it. If BCG_Trigger_DXP is absent nothing happens and true is
	 * returned; the bookkeeping rows themselves are left in place.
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
			// Nothing runs unless BCG_Trigger_DXP exists; in that case the method still reports
			// true.
			if (isObjExist(null, "BCG_Trigger_DXP", true)) {
				stm = con.prepareStatement(sqlstr);
				stm.setString(1, serviceNameID);
				rs = stm.executeQuery();
				stm2 = con.createStatement();
				while (rs.next()) {
					tablename = rs.getString(1);
					actiontype = rs.getString(2);
					trigname = rs.getString(3);
					// The stored TableName is the backtick-quoted form written by addTrigger, e.g.
					// "`db`.`orders`"; isExistSameTrig strips the backticks before querying.
					Hashtable ht = isExistSameTrig(tablename, actiontype, "AFTER");
					if (ht == null) {
						// OperateException is not an SQLException, so it passes the catch below,
						// and the finally block still closes the statements.
						throw new OperateException("Can not find the trigger " + trigname + "in BCG_Trigger_DXP.");
					}
					// null means no other service's block remains in the trigger body.
					String trig = delContext(ht, serviceNameID);
					if (trig != null) {
						// The old trigger must go before the merged text is created under the same
						// name; trigname is stored already wrapped in backticks.
						stm2.executeUpdate("drop trigger " + trigname);
						stm2.executeUpdate(trig);
					} else {
						stm2.executeUpdate("drop trigger " + trigname);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to delete triggers ." + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
				if (null != stm2)
					stm2.close();
				if (null != rs)
					rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}

		return true;
	}

	/*
	 * 删除触发器中的一条记录，如果该记录对应的触发器只有该记录，则返回null.
	 * 
	 * @param ht 包含触发器内容的hashtable.
	 * 
	 * @param serviceNameID 服务ID.
	 * 
	 * @return 如果触发器有多条记录，则返回新的触发器语句.
	 */
	private String delContext(Hashtable ht, String serviceNameID) {
		// Rebuilds a CREATE TRIGGER from the information_schema fields gathered by
		// isExistSameTrig, with schema and table quoted in backticks.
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

		// The content keeps the BEGIN and END of ACTION_STATEMENT, because deleteServiceContent
		// only cuts the span between a pair of markers.
		String newcontent = deleteServiceContent(Action_Statement, serviceNameID);

		if (newcontent != null) {
			return "Create trigger `" + Trigger_Name + "` " + Action_Timing + " " + (String) ht.get("Event_Manipulation") + " ON " + "`" + Event_Object_Schema + "`." + "`" + Event_Object_Table + "`" + " FOR EACH ROW  "
					+ newcontent;
		} else {
			return null;
		}
	}

	/*
	 * 创建触发器.
	 * 
	 * @see
	 * com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate
	 * #addTrigger(java.lang.String, java.util.ArrayList, java.lang.String,
	 * java.lang.String, java.lang.String, java.util.ArrayList,
	 * java.lang.String)
	 * 
	 * @param tablename 触发器相关的表.
	 * 
	 * @param colname 触发器影响到的字段.
	 * 
	 * @param actiontype 触发类型(insert,delete,update).
	 * 
	 * @param servicename 服务名称.
	 * 
	 * @param typename 类型名称.
	 * 
	 * @param al 包含报文字段相关信息的列表.
	 * 
	 * @param serviceNameID 服务ID.
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList colname, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		// serviceNameID and colname are not checked here; a null serviceNameID still reaches the
		// marker text and becomes 'null' through string concatenation.
		if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		// Lowercase text goes into the trigger body and the bookkeeping row, while the
		// information_schema lookup below uses uppercase to match EVENT_MANIPULATION values such
		// as INSERT.
		actiontype = actiontype.toLowerCase();
		// 1.检查是否已经存在indentify相同、名称相同的触发器，如果有，则删除该触发器
		String triggername = null;
		String schemaname = null;
		Hashtable content_ht = isExistSameTrig(tablename, actiontype.toUpperCase(), "AFTER");
		if (content_ht == null) {
			// Generates names until ifExitSameTriggerName reports no match; that check also
			// reports no match on an invalid connection or a query error.
			triggername = generateTriggerName(tablename, actiontype);
			while (ifExitSameTriggerName(triggername))
				triggername = generateTriggerName(tablename, actiontype);
		} else {
			triggername = (String) content_ht.get("Trigger_Name");
			// An existing trigger is reused, so all services share one AFTER trigger per table and
			// event; its schema is needed for the drop further down.
			schemaname = (String) content_ht.get("Trigger_Schema");
		}
		triggername = "`" + triggername + "`";

		// 2.组织触发器内容

		String isNew = null;
		// Any action other than insert, update or delete gives false here before anything touches
		// the database, the only false result of this method.
		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
			isNew = "NEW";
		else if (actiontype.equalsIgnoreCase("delete"))
			isNew = "OLD";
		else
			return false;
		// al is a flat list of name/type pairs, e.g. ["ID","int","CREATED","datetime"] gives num
		// 2; an odd trailing entry is ignored and a single entry gives 0 and throws.
		int num = al.size() / 2;
		if (num == 0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");

		// Splits at the last dot, so "db.orders" becomes "`db`.`orders`" and "a.b.c" becomes
		// "`a.b`.`c`"; a name without a dot is left unquoted.
		int schemaIndex = tablename.lastIndexOf(".");
		if (schemaIndex >= 0) {
			tablename = "`" + tablename.substring(0, schemaIndex) + "`.`" + tablename.substring(schemaIndex + 1) + "`";
		}

		String str1 = "CREATE TRIGGER " + triggername;
		String str2 = " after " + actiontype + " ON " + tablename + " ";
		String str3 = " FOR EACH ROW  BEGIN ";
		String varMSId = "ti_serviceid";
		String varMTId = "ti_typeid";
		String oldcontent = null;
		if (content_ht != null) {
			// getMainContent strips the old body's outer BEGIN and END, and addDeclare puts the
			// two declare lines in front only if they are missing, so the merged body declares the
			// variables once.
			oldcontent = addDeclare(getMainContent((String) content_ht.get("Action_Statement")));
		} else {
			oldcontent = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		}
		// This exact text both opens and closes the new block; deleteServiceContent later finds
		// the block by this pair. For ID "S7" it reads set ti_serviceid='S7';.
		String flagstr = "set " + varMSId + "='" + escapeLiteral(serviceNameID) + "';";

		// str4以下为新的内容
		String str4 = "IF ( ";
		// For update each monitored column adds "NEW.c<>OLD.c || ", otherwise "1=1 || "; colname
		// [A,B] on update yields "IF ( NEW.A<>OLD.A || NEW.B<>OLD.B ) THEN ".
		for (int i = 0; i < colname.size(); i++) {
			String monCol = (String) colname.get(i);
			if (actiontype.equalsIgnoreCase("update"))
				str4 += "NEW." + monCol + "<>" + "OLD." + monCol + " || ";
			else
				str4 += "1=1 || ";
		}

		// Removes the trailing "|| ", which assumes colname has at least one entry.
		str4 = str4.substring(0, str4.length() - (new String("|| ")).length());
		str4 += ") THEN ";
		// The IDs are looked up by name when the trigger fires, and ti_serviceid is reused to hold
		// MsgServiceId over the marker value.
		str4 += "select MsgTypeId into " + varMTId + " from BCG_MsgType_DXP where MsgTypeName = '" + escapeLiteral(typename) + "';";
		str4 += "select MsgServiceId into " + varMSId + " from BCG_MsgService_DXP where MsgServiceName = '" + escapeLiteral(getSchemaInfo() + "_" + servicename) + "';";
		str4 += "insert BCG_MSG_DXP " + "(MsgServiceId, MsgTypeId," + "MsgQueuedAt, MsgStatus," + "MsgDeliveredAt, MsgFailedText," + "OperationType";
		for (int i = 0; i < num; i++) {
			str4 += ", MsgParam" + (i + 1);
		}

		// Each captured row is queued with status 'NEW', null delivery time and failure text, and
		// the lowercase action as OperationType.
		str4 += ")" + "values (" + varMSId + ", " + varMTId + ", CURRENT_TIMESTAMP, 'NEW', NULL, NULL,'" + actiontype + "'";

		for (int i = 0; i < num; i++) {
			// Date-like columns are written as text with microseconds via DATE_FORMAT; all other
			// columns are copied as they are from the NEW or OLD row.
			String coltype = ((String) al.get(2 * i + 1)).toLowerCase();
			String paramCol = (String) al.get(2 * i);
			if (coltype.equalsIgnoreCase("timestamp") || coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime"))
				str4 += "," + "DATE_FORMAT(" + isNew + "." + paramCol + ",'%Y-%m-%d %H:%i:%s.%f')";
			else
				str4 += "," + isNew + "." + paramCol;
		}
		str4 = str4 + ");" + "END IF;";

		String str7 = "end";

		// Order: header, earlier service blocks, opening marker, new block, closing marker, end;
		// for a new trigger the earlier part is just the two declare lines.
		String strtriger = str1 + str2 + str3 + oldcontent + flagstr + str4 + flagstr + str7;
		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}
		Statement stm = null;
		try {
			if (content_ht != null)
				this.droptrigger("`" + schemaname + "`", triggername);
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			// Records the quoted table and trigger names, which deleteTrigger later uses directly.
			this.addTriggerRecord(tablename, actiontype, triggername, serviceNameID, typename);
		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add triggers.");
			}
		}
		return true;
	}

	/**
	 * Same flow as the seven-argument overload but with no IF guard, so every row event on the
	 * table queues a message.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		actiontype = actiontype.toLowerCase();
		// 1.检查是否已经存在indentify相同、名称相同的触发器，如果有，则删除该触发器
		String triggername = null;
		String schemaname = null;
		Hashtable content_ht = isExistSameTrig(tablename, actiontype.toUpperCase(), "AFTER");
		if (content_ht == null) {
			triggername = generateTriggerName(tablename, actiontype);
			while (ifExitSameTriggerName(triggername))
				triggername = generateTriggerName(tablename, actiontype);
		} else {
			triggername = (String) content_ht.get("Trigger_Name");
			schemaname = (String) content_ht.get("Trigger_Schema");
		}
		triggername = "`" + triggername + "`";
		// 2.组织触发器内容
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
			isNew = "NEW";
		else if (actiontype.equalsIgnoreCase("delete"))
			isNew = "OLD";
		else
			return false;
		int num = al.size() / 2;
		if (num == 0)
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");

		int schemaIndex = tablename.lastIndexOf(".");
		if (schemaIndex >= 0) {
			tablename = "`" + tablename.substring(0, schemaIndex) + "`.`" + tablename.substring(schemaIndex + 1) + "`";
		}
		String strtriger = null;
		// The lock is held only while the statement text is built. The drop and the create
		// below run outside it.
		lock.lock();
		try {
			String str1 = "CREATE TRIGGER " + triggername;
			String str2 = " after " + actiontype + " ON " + tablename + " ";
			String str3 = " FOR EACH ROW  BEGIN ";
			String varMSId = "ti_serviceid";
			String varMTId = "ti_typeid";
			String oldcontent = null;
			if (content_ht != null) {
				oldcontent = addDeclare(getMainContent((String) content_ht.get("Action_Statement")));
			} else {
				oldcontent = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
			}
			String flagstr = "set " + varMSId + "='" + escapeLiteral(serviceNameID) + "';";

			// str4以下为新的内容
			String str4 = "select MsgTypeId into " + varMTId + " from BCG_MsgType_DXP where MsgTypeName = '" + escapeLiteral(typename) + "';";
			str4 += "select MsgServiceId into " + varMSId + " from BCG_MsgService_DXP where MsgServiceName = '" + escapeLiteral(getSchemaInfo() + "_" + servicename) + "';";
			str4 += "insert BCG_MSG_DXP " + "(MsgServiceId, MsgTypeId," + "MsgQueuedAt, MsgStatus," + "MsgDeliveredAt, MsgFailedText," + "OperationType";
			for (int i = 0; i < num; i++) {
				str4 += ", MsgParam" + (i + 1);
			}

			str4 += ")" + "values (" + varMSId + ", " + varMTId + ", CURRENT_TIMESTAMP, 'NEW', NULL, NULL,'" + actiontype + "'";

			for (int i = 0; i < num; i++) {
				String coltype = ((String) al.get(2 * i + 1)).toLowerCase();
				String paramCol = (String) al.get(2 * i);
				if (coltype.equalsIgnoreCase("timestamp") || coltype.equalsIgnoreCase("date") || coltype.equalsIgnoreCase("datetime"))
					str4 += "," + "DATE_FORMAT(" + isNew + "." + paramCol + ",'%Y-%m-%d %H:%i:%s.%f')";
				else
					str4 += "," + isNew + "." + paramCol;
			}
			str4 = str4 + ");";
			String str7 = "end";
			strtriger = str1 + str2 + str3 + oldcontent + flagstr + str4 + flagstr + str7;
			if (logger.isDebugEnabled()) {
				logger.debug("add trigger : " + strtriger);
			}
		} catch (Exception e) {
			logger.error("Failed to build triger on " + tablename + " :" + e.getMessage());
			throw new OperateException("Failed to build triger on " + tablename + " :" + e.getMessage());
		} finally {
			lock.unlock();
		}

		Statement stm = null;
		try {
			if (content_ht != null)
				this.droptrigger("`" + schemaname + "`", triggername);
			stm = con.createStatement();
			stm.executeUpdate(strtriger);
			this.addTriggerRecord(tablename, actiontype, triggername, serviceNameID, typename);
		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (null != stm)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add triggers.");
			}
		}
		return true;
	}

	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		if (!isValid())
			return false;
		PreparedStatement stm = null;
		ResultSet rs = null;
		String selectsql = null;
		boolean rsFlag = false;
		// An empty name makes substring throw, so callers must pass at least one character.
		String firstC = triggerName.substring(0, 1);
		String lastC = triggerName.substring(triggerName.length() - 1);
		if (firstC.equals("`") && lastC.equals("`")) {
			triggerName = triggerName.substring(1, triggerName.length() - 1);
		}
		// Matches the name in any schema, not only the target table's schema.
		selectsql = "SELECT * FROM information_schema.TRIGGERS where TRIGGER_NAME  = ?";
		try {
			stm = con.prepareStatement(selectsql);
			stm.setString(1, triggerName);
			rs = stm.executeQuery();
			if (rs.next())
				rsFlag = true;
		} catch (SQLException e) {
			logger.error("Failed to get triggers info :" + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return rsFlag;
	}

	/**
	 * Always reports false.
	 */
	protected boolean isExistSameTypeTrig() {
		return false;
	}

	/*
	 * 判断是否存在相同的触发器.
	 * 
	 * @param tablename 触发器作用的表,包含schema和表名.
	 * 
	 * @param actiontype 触发器动作 "update" or"delete" or"insert".
	 * 
	 * @param timing 触发时机.
	 * 
	 * @return 返回一个包含触发器内容的hashtable.
	 * 
	 * @throws OperateException 失败则抛出异常.
	 */
	private Hashtable isExistSameTrig(String tablename, String actiontype, String timing) throws OperateException {
		// Returns only the first matching row as a map keyed by the names below, or null when none
		// matches.
		if (!isValid()) {
			throw new OperateException("DB connection is not available.");
		}

		String table = getTableNameInfo(tablename, "tablename");
		// schema is null when tablename has no dot, and charAt then throws NullPointerException,
		// so callers must pass a schema-qualified name.
		String schema = getTableNameInfo(tablename, "schema");
		// Accepts both "db.orders" and the stored "`db`.`orders`" by stripping one pair of
		// backticks from each part.
		if (schema.charAt(0) == '`' && schema.charAt(schema.length() - 1) == '`') {
			schema = schema.substring(1, schema.length() - 1);
		}
		if (table.charAt(0) == '`' && table.charAt(table.length() - 1) == '`') {
			table = table.substring(1, table.length() - 1);
		}
		String sqlstr = "SELECT TRIGGER_SCHEMA,TRIGGER_NAME, EVENT_MANIPULATION, " + "EVENT_OBJECT_SCHEMA,EVENT_OBJECT_TABLE, " + "ACTION_STATEMENT, ACTION_TIMING "
				+ "FROM information_schema.TRIGGERS " + "WHERE EVENT_OBJECT_TABLE=? and " + "EVENT_MANIPULATION=? and " + "ACTION_TIMING =? and " + "EVENT_OBJECT_SCHEMA = ?";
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
			logger.error("Failed to get triggers info." + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null)
					stm.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				logger.warn("Failed to clear.");
			}
		}
		// Action_Statement is not checked, and Hashtable.put throws NullPointerException on a null
		// value.
		if (Trigger_Schema != null && Event_Object_Table != null && Event_Manipulation != null && Trigger_Name != null && Event_Object_Schema != null && Action_Timing != null) {
			Hashtable ht = new Hashtable();
			ht.put("Trigger_Schema", Trigger_Schema);
			ht.put("Event_Manipulation", Event_Manipulation);
			ht.put("Event_Object_Table", Event_Object_Table);
			ht.put("Action_Timing", Action_Timing);
			ht.put("Trigger_Name", Trigger_Name);
			ht.put("Event_Object_Schema", Event_Object_Schema);
			ht.put("Action_Statement", Action_Statement);

			return ht;
		} else {
			return null;
		}
	}

	/*
	 * 获得表信息.
	 * 
	 * @param name 表名，包括schema和表名.
	 * 
	 * @param part 需要获取的部分，schema 或 tablename.
	 * 
	 * @return 需要获得的部分.
	 */
	private String getTableNameInfo(String name, String part) {
		// Splits at the first dot with limit 2, so "a.b.c" gives schema "a" and table "b.c",
		// unlike the lastIndexOf split in addTrigger.
		String[] tmpstr = name.split("\\.", 2);
		if (tmpstr.length != 2) {
			if (part.equalsIgnoreCase("schema"))
				return null;
			else
				return tmpstr[0];
		}
		if (part.equalsIgnoreCase("schema"))
			return tmpstr[0];
		else
			return tmpstr[1];
	}

	/*
	 * 删除触发器.
	 * 
	 * @param schemaname 包含触发器的schema.
	 * 
	 * @param triggername 触发器名称.
	 */
	private void droptrigger(String schemaname, String triggername) {
		Statement stm = null;
		try {
			stm = con.createStatement();
			// Errors are only logged and never reach the caller.
			stm.executeUpdate("drop trigger " + schemaname + "." + triggername);
		} catch (SQLException e) {
			logger.warn("Failed to delete trigger " + schemaname + "." + triggername + ".");
		} finally {
			try {
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
			}
		}
	}

	/*
	 * 截取内容.
	 * 
	 * @param statement 原始内容.
	 * 
	 * @return 截取后的内容.
	 */
	private static String getMainContent(String statement) {
		Pattern pa = null;
		String regex = null;

		// 1.去除前面begin
		int begin_endpos = 0;
		// The pattern is anchored to the start and has no MULTILINE flag, so only a leading BEGIN
		// matches.
		regex = "^(\\s)*begin((\\s)*)";
		pa = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher ma = pa.matcher(statement);
		// 从前面，寻找满足正则表达式的字符串，如果找到，则返回位置信息
		while (ma.find())
			begin_endpos = ma.end();
		// 2.去除末尾的end
		int end_beginpos = statement.length();
		// For "BEGIN x; END" this yields start offset 6 and end offset at " END", returning "x;".
		regex = "((\\s)*end(\\s)*)$";
		pa = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		ma = pa.matcher(statement);

		// 从后面，寻找满足正则表达式的字符串，如果找到，则返回位置信息
		while (ma.find())
			end_beginpos = ma.start();

		return statement.substring(begin_endpos, end_beginpos);
	}

	/*
	 * 添加声明语句.
	 * 
	 * @param statement 待修正的触发器语句.
	 * 
	 * @return 包含声明的触发器语句.
	 */
	private static String addDeclare(String statement) {
		String declare = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		// Exact substring test, so a declare written with different spacing or case gets a second
		// copy added.
		if (statement.indexOf(declare) < 0) {
			return declare + statement;
		}
		return statement;
	}

	/*
	 * 转义字符串常量内容.
	 * 
	 * @param value 原始内容.
	 * 
	 * @return 可放入单引号常量中的内容.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Doubles backslashes and single quotes, so a'b\c becomes a''b\\c; null stays null.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/*
	 * 在触发器语句中删除该服务的相关内容.
	 * 
	 * @param statement 原始触发器语句.
	 * 
	 * @param serviceid 界面配置的服务ID.
	 * 
	 * @return 新的触发器语句,如果没有剩余的触发内容，则返回null.
	 */
	private static String deleteServiceContent(String statement, String serviceid) {
		String varMSId = "ti_serviceid";
		// Must stay identical to the marker text built in addTrigger, or no block is found.
		String flagstr = "set " + varMSId + "='" + escapeLiteral(serviceid) + "';";
		String declare = "declare ti_serviceid varchar(100);declare ti_typeid varchar(100);";
		int beginpos = 0;
		int endpos = 0;
		String newcontent = statement;
		// Each pass cuts from the first marker through the end of the next one, and repeats until
		// no pair is left or the loop breaks on an empty body.
		while (beginpos >= 0 && endpos >= 0) {
			beginpos = newcontent.indexOf(flagstr);
			endpos = newcontent.indexOf(flagstr, beginpos + flagstr.length());
			if (beginpos >= 0 && endpos >= 0 && beginpos < endpos) {
				// Example: "BEGIN <declares>set…'S7';A;set…'S7';set…'S9';B;set…'S9'; END" minus S7
				// leaves the declares and the S9 block.
				newcontent = newcontent.substring(0, beginpos) + newcontent.substring(endpos + flagstr.length(), newcontent.length());
				String maincontent = getMainContent(newcontent).trim();
				// The body still holds BEGIN and END, so the emptiness test uses the stripped main
				// content; if only the declare line remains, null tells delContext to drop the
				// trigger instead.
				if (newcontent.trim().length() == 0 || maincontent.length() == 0 || maincontent.equalsIgnoreCase(declare)) {
					newcontent = null;
					break;
				}
			}
		}

		// Without any marker pair the statement comes back unchanged and non-null.
		return newcontent;
	}

	/*
	 * 在BCG_Trigger表中添加触发器配置信息记录.
	 * 
	 * 
	 * @param tableName 触发器相关表.
	 * 
	 * @param actionType 触发动作.
	 * 
	 * @param triggerName 触发器名字.
	 * 
	 * @param serviceNameID 该服务的ServiceNameID.
	 * 
	 * @param typeName MessageType名字.
	 * 
	 * @throws OperateException 失败则抛出异常.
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
		sql = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values " + "(?,?,?,?,? )";
		ResultSet rs = null;
		try {
			stm = con.prepareStatement(selectsql);
			stm.setString(1, serviceNameID);
			stm.setString(2, actionType);
			stm.setString(3, tableName);
			stm.setString(4, triggerName);
			rs = stm.executeQuery();
			// A row is inserted only when no row with the same service, action, table and trigger
			// exists, so repeated addTrigger calls leave one record; TypeName is not part of this
			// check.
			if (!rs.next()) {
				insertStm = con.prepareStatement(sql);
				insertStm.setString(1, serviceNameID);
				insertStm.setString(2, actionType);
				insertStm.setString(3, tableName);
				insertStm.setString(4, typeName);
				insertStm.setString(5, triggerName);
				insertStm.executeUpdate();
			}
		} catch (SQLException e) {
			logger.error("Failed to add a BCG_Trigger_DXP record = :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (insertStm != null)
					insertStm.close();
				if (stm != null)
					stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear " + e.getMessage());
			}
		}

		return true;
	}

}
