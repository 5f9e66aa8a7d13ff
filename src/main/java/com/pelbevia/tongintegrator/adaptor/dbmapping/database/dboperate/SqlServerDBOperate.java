/*
 * Installs a change-capture message queue in SQL Server and adds triggers that feed it.
 * initializeBCG drops and recreates the BCG tables and stored procedures. Each addTrigger or
 * addCycleTrigger call then builds a CREATE TRIGGER whose cursor passes every changed row's
 * columns, as text, to BCG_QueueMsg_DXP, which inserts a NEW row into BCG_MSG_DXP. That procedure
 * finds the service and type by name, so addService (schema-prefixed name) and addType must run
 * before the trigger fires, or nothing is queued. The cycle variants first check BCG_Data_DXP,
 * skipping and removing matching rows instead of queuing them.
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
 * SqlServerDB operation class
 */
public class SqlServerDBOperate extends DBOperate {
	/**
	 * One logger shared by all instances; at debug level it receives the full text of every
	 * generated trigger and table or procedure statement.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SqlServerDBOperate.class);

	/**
	 * Creates a trigger on the table and records it in the BCG_Trigger_DXP table.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype, String servicename, String typename,
			ArrayList al, String serviceNameID) throws OperateException {
		// Assembles the whole trigger as one string in six parts (header, variable declarations,
		// cursor and first fetch, loop body with the exec, next fetch, cleanup) and runs it as a
		// single statement. Example: table dbo.orders, action insert, al = [id, int, created,
		// datetime] gives a trigger that declares @std1 and @std2, opens a cursor over inserted,
		// and calls BCG_QueueMsg_DXP once per inserted row with @MsgParam1 = @std1 and @MsgParam2
		// = @std2.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		// The lowercased value is what ends up in both the FOR clause and the @OperationType
		// literal, so "INSERT" is stored as "insert" in queued messages and in the trigger record.
		actiontype = actiontype.toLowerCase();
		String trigeraction = null;
		// The name is quoted before the existence check because ifExitSameTriggerName strips one
		// level of surrounding quotes and undoubles inner quotes before looking the name up. If
		// the check keeps finding a clash, the loop only ends once generateTriggerName yields an
		// unused name.
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = quoteIdentifier(trigername);
		// check if there is trigger with the same name, if there is, regenerate
		// the trigger name
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = quoteIdentifier(trigername);
		}

		// Chooses the pseudo-table the cursor reads: insert and update read the new row images
		// from inserted, delete reads the removed images from deleted. Any other action fails
		// here, after a name has been chosen but before anything is written.
		if (actiontype.equalsIgnoreCase("insert") 
				|| actiontype.equalsIgnoreCase("update")) {
			trigeraction = "inserted";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			trigeraction = "deleted";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}

		// al holds pairs of column name and column type
		int num = al.size() / 2;

		// Splits at the last dot, so "dbo.orders" becomes "dbo"."orders" and "db.dbo.orders"
		// becomes "db.dbo"."orders" (the part before the last dot is quoted as one identifier). A
		// name with no dot gives lastIndexOf -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException. The quoted form is also what addTriggerRecord and the
		// log message receive.
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = quoteIdentifier(tablename.substring(0, schemaIndex))
				+ "." + quoteIdentifier(tablename.substring(schemaIndex + 1));
		// start to assemble trigger
		String str1 = "CREATE TRIGGER " + trigername + " ON " + tablename + " FOR " + actiontype + " AS " + " BEGIN ";
		// One varchar(200) variable per column pair, comma-separated except after the last; for
		// num = 2 this yields " declare  @std1 varchar(200), @std2 varchar(200)". Values longer
		// than 200 characters are cut to 200 when fetched into them.
		String str2 = " declare ";
		for (int i = 0; i < num; i++) {
			str2 = str2 + " @std" + (i + 1) + " varchar(200)";
			if ((i + 1) != num) {
				str2 = str2 + ",";
			}
		}
		// datetime and smalldatetime columns are converted to text with style 121
		String str3 = " declare " + " cursor_insert cursor for select";
		// Even indexes of al hold column names and odd indexes their types, so pair i is al[2i]
		// and al[2i+1]; an odd trailing element is ignored because num is al.size() / 2. Style 121
		// renders the date as yyyy-mm-dd hh:mi:ss.mmm, a fixed text form that fits in varchar(30).
		for (int i = 0; i < num; i++) {
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			if (coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("smalldatetime")) {
				str3 = str3 + " convert(varchar(30)," + quoteIdentifier((String) al.get(i * 2)) + ", 121) ";
			}else{   // column names are double-quoted
				str3 = str3 + " " + quoteIdentifier((String) al.get(i * 2));
			}
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		// The first fetch comes before the loop so @@fetch_status already reflects whether any row
		// exists when the while test runs; with zero affected rows the loop body never executes.
		str3 = str3 + " from " + trigeraction + " open cursor_insert " + "fetch cursor_insert into";
		for (int i = 0; i < num; i++) {
			str3 = str3 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		// The service name passed here is getSchemaInfo() + "_" + servicename, the same form
		// addService registers, so BCG_QueueMsg_DXP can find the service row. Type and service
		// names go through escapeLiteral because they sit inside single-quoted literals.
		String str4 = " while @@fetch_status=0  begin ";
		str4 = str4 + " exec BCG_QueueMsg_DXP @MsgTypeName = '" + escapeLiteral(typename) + "', @MsgServiceName ='" + escapeLiteral(getSchemaInfo()+"_" + servicename)
				+ "' , @OperationType ='" + actiontype + "' ";

		// Column values are bound by position: the column at pair i becomes @MsgParam(i+1).
		// BCG_QueueMsg_DXP declares only @MsgParam1 to @MsgParam10, so al should hold at most ten
		// pairs.
		for (int i = 0; i < num; i++) {
			str4 = str4 + ", @MsgParam" + (i + 1) + "= @std" + (i + 1);
		}

		// This fetch closes each loop pass; without it @@fetch_status would stay 0 and the while
		// loop would keep queuing the same row.
		String str5 = " fetch cursor_insert into ";
		for (int i = 0; i < num; i++) {
			str5 = str5 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str5 = str5 + ",";
			}
		}
		// The first END closes the while block and the last closes the trigger's BEGIN. Closing
		// and deallocating cursor_insert frees the cursor name so a later firing can declare it
		// again.
		String str6 = " end  close cursor_insert  deallocate cursor_insert  END ";
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;

		// The trigger text is already built; the guard only avoids the extra concatenation of the
		// log message when debug is off.
		if(logger.isDebugEnabled()){
			logger.debug("add trigger : " + strtriger);
		}
		Statement stm = null;
		try {
			// The use statement changes the database of the connection's session, so CREATE
			// TRIGGER runs in dbname; an empty dbname leaves the current database as it is.
			stm = con.createStatement();
			// switch to the configured database first
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}
			// add the new trigger record
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);

			// create the trigger
			stm.executeUpdate(strtriger);
		} catch (SQLException e) {
			// Any SQLException, from the database switch, addTriggerRecord or the trigger
			// creation, is logged with the quoted table name and rethrown wrapped in
			// OperateException.
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			// Closing runs whether or not creation succeeded; a failure to close is only logged
			// and does not change the outcome.
			try {
				if (stm != null) {
					stm.close();
				}

			} catch (SQLException e) {
				logger.error("Failed to clear after add col trigger");
			}
		}
		// Every path that does not throw returns true; failures are reported only through
		// OperateException.
		return true;
	}

	
	/**
	 * Creates an update trigger fired by the given columns and records it in the BCG_Trigger_DXP table.
	 */
	@Override
	public boolean addTrigger(String tablename, ArrayList colname, String actiontype, String servicename,
			String typename, ArrayList al, String serviceNameID) throws OperateException {

		// Column-restricted update trigger: the queue call runs only when one of the columns in
		// colname appears in the UPDATE. Unlike the first addTrigger, null arguments return false
		// instead of throwing, and colname is not null-checked, so a null colname fails when its
		// size is read.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || servicename == null || typename == null || al == null) {
			return false;
		}
		// The caller's actiontype is replaced, so this method always builds a FOR update trigger
		// and always records "update", whatever value was passed in.
		actiontype = "update";
		String trigeraction = null;
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = quoteIdentifier(trigername);
		// check if there is trigger with the same name, if there is, regenerate
		// the trigger name
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = quoteIdentifier(trigername);
		}
		// With actiontype fixed to "update", the first branch is always taken and the cursor
		// always reads inserted; the other branches cannot be reached here.
		if (actiontype.equalsIgnoreCase("insert") 
				|| actiontype.equalsIgnoreCase("update")) {
			trigeraction = "inserted";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			trigeraction = "deleted";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}
		// al holds pairs of column name and column type
		int num = al.size() / 2;

		int schemaIndex = tablename.lastIndexOf(".");
		tablename = quoteIdentifier(tablename.substring(0, schemaIndex))
				+ "." + quoteIdentifier(tablename.substring(schemaIndex + 1));
		// start to assemble trigger
		String str1 = "CREATE TRIGGER " + trigername + " ON " + tablename + " FOR " + actiontype + " AS " + " BEGIN ";
		String str2 = " declare ";
		for (int i = 0; i < num; i++) {
			// Each variable here is varchar(30), so fetched values longer than 30 characters are
			// cut to 30 before being queued.
			str2 = str2 + " @std" + (i + 1) + " varchar(30)";
			if ((i + 1) != num) {
				str2 = str2 + ",";
			}
		}
		// datetime and smalldatetime columns are converted to text with style 121
		String str3 = " declare " + " cursor_insert cursor for select";
		for (int i = 0; i < num; i++) {
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			if (coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("smalldatetime")) {
				str3 = str3 + " convert(varchar(30)," + quoteIdentifier((String) al.get(i * 2)) + ", 121) ";
			}else{  // column names are double-quoted
				str3 = str3 + " " + quoteIdentifier((String) al.get(i * 2));
			}
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		str3 = str3 + " from " + trigeraction + " open cursor_insert " + "fetch cursor_insert into";
		for (int i = 0; i < num; i++) {
			str3 = str3 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		String str4 = " if ";
		// Builds the condition from the last column back to the first; for colname = [price, qty]
		// it yields " if  update ("qty") or update ("price")". The test is evaluated once per
		// firing, after the cursor is open and the first row fetched.
		for (int i = colname.size(); i > 0; i--) {
			if (i == colname.size()) {
				str4 += " update (" + quoteIdentifier((String) colname.get(i - 1)) + ")";
			} else {
				str4 += " or update (" + quoteIdentifier((String) colname.get(i - 1)) + ")";
			}
		}
		// The extra begin opens the if block around the whole while loop, which is why str6 below
		// ends with two ends before closing the cursor.
		str4 += " begin while @@fetch_status=0 " + " begin ";
		str4 = str4 + " exec BCG_QueueMsg_DXP @MsgTypeName = '" + escapeLiteral(typename) + "', @MsgServiceName ='" + escapeLiteral(getSchemaInfo()+"_" + servicename)
				+ "' , @OperationType ='" + actiontype + "' ";

		for (int i = 0; i < num; i++) {
			str4 = str4 + ", @MsgParam" + (i + 1) + "= @std" + (i + 1);
		}

		String str5 = " fetch cursor_insert into ";
		for (int i = 0; i < num; i++) {
			str5 = str5 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str5 = str5 + ",";
			}
		}
		// The first end closes the while, the second the if block, and the final END the trigger
		// body. The cursor is closed and deallocated outside the if, so this runs even when no
		// listed column was updated.
		String str6 = " end end  close cursor_insert  deallocate cursor_insert  END ";
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;

		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			
			// switch to the configured database first
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}
			
			// add trigger information
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);

			// create the trigger
			stm.executeUpdate(strtriger);
		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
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
	 * Initialize the bcg table and store procedure.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {
		// Builds the queue schema in two phases on one connection. First, each BCG table is
		// dropped if isObjExist reports it, then recreated with its indexes. Second, each
		// procedure is dropped, ignoring a failed drop, and recreated. A failure in either phase
		// throws OperateException; failed grants afterwards are only logged.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;
		// Queue table: one row per captured change. MsgId is an identity column that gives each
		// row an increasing id, and BCG_GetNextQueuedMsg_DXP uses it to break ties between rows
		// queued at the same time. MsgParam1 to MsgParam10 receive the trigger's column values.
		String strBCG_Msg = "create table BCG_MSG_DXP ("
				+ "MsgServiceId                      int NOT NULL,"
				+ "MsgTypeId                         int NOT NULL,"
				+ "MsgQueuedAt                       datetime NOT NULL,"
				+ "MsgStatus                         varchar( 10 ) NOT NULL,"
				+ "MsgDeliveredAt                    datetime NULL,"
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
				+ "MsgId                             numeric(28) Identity,"
				+ "MsgSpid\t\t\t\t    int NULL"
				+ ")";
		// The same index name idx0 is used on several tables; this works because SQL Server index
		// names only need to be unique within their own table.
		String strBCG_Msg_Index1 = "create unique nonclustered index idx0 on BCG_MSG_DXP ( MsgId )";
		// Message types, keyed by a MsgTypeId that BCG_AddMsgType_DXP assigns as max + 1.
		// MsgSprocName names the procedure BCG_GetNextMsgInFull_DXP executes for messages of that
		// type.
		String strBCG_MsgType = "create table BCG_MsgType_DXP ("
				+ "MsgTypeId      int,"
				+ "MsgTypeName    varchar(255),"
				+ "MsgTypeDesc    varchar(255),"
				+ "MsgSprocName   varchar(92)"
				+ ")";
		// The unique index on MsgTypeName makes a second insert of the same type name fail, so
		// BCG_AddMsgType_DXP cannot create duplicate type names.
		String strBCG_MsgType_Index1 = "create unique clustered index idx0 on BCG_MsgType_DXP(MsgTypeId)";
		String strBCG_MsgType_Index2 = "create unique index idx1 on BCG_MsgType_DXP(MsgTypeName)";
		String strBCG_MsgType_Index3 = "create unique index idx2 on BCG_MsgType_DXP(MsgTypeId, MsgTypeName)";
		// Services, keyed by a MsgServiceId that BCG_AddMsgService_DXP assigns as max + 1. The
		// names stored here carry the schema prefix that addService adds.
		String strBCG_MsgService = " create table BCG_MsgService_DXP ("
				+ "MsgServiceId    int,"
				+ "MsgServiceName  varchar(255),"
				+ "MsgServiceDesc  varchar(255)"
				+ ")";
		String strBCG_MsgService_Index1 = "create unique clustered index idx0 on BCG_MsgService_DXP (MsgServiceId)";
		// The unique name index makes adding an existing service name fail, so calling addService
		// twice with the same name raises an error on the second call.
		String strBCG_MsgService_Index2 = "create unique index idx1 on BCG_MsgService_DXP (MsgServiceName)";
		String strBCG_MsgService_Index3 = "create unique index idx2 on BCG_MsgService_DXP (MsgServiceId, MsgServiceName)";
		// BCG_Trigger_DXP records the created triggers
		String strBCG_Trigger = "create table BCG_Trigger_DXP ("
				+ "ServiceNameID    varchar(100),"
				+ "TableName\t\t  varchar(255),"
				+ "TypeName         varchar(255),"
				+ "TriggerName      varchar(255),"
				+ "ActionType       varchar(60)"
				+ ")";
		// Lookup table for the cycle triggers: a row whose TABLENAME and MsgParam columns match a
		// changed row stops that row from being queued, and the trigger then deletes the matching
		// row. It has twenty parameter columns, while the triggers compare only as many as the
		// table has column pairs.
		String strBCG_Data = "Create table BCG_Data_DXP ("
				+ "TABLENAME          varchar(255)  NULL,"
				+ "MsgParam1       \tvarchar(255)  NULL,"
				+ "MsgParam2       \tvarchar(255)  NULL,"
				+ "MsgParam3       \tvarchar(255)  NULL,"
				+ "MsgParam4       \tvarchar(255)  NULL,"
				+ "MsgParam5       \tvarchar(255)  NULL,"
				+ "MsgParam6       \tvarchar(255)  NULL,"
				+ "MsgParam7       \tvarchar(255)  NULL,"
				+ "MsgParam8       \tvarchar(255)  NULL,"
				+ "MsgParam9       \tvarchar(255)  NULL,"
				+ "MsgParam10      \tvarchar(255)  NULL,"
				+ "MsgParam11       \tvarchar(255)  NULL,"
				+ "MsgParam12       \tvarchar(255)  NULL,"
				+ "MsgParam13       \tvarchar(255)  NULL,"
				+ "MsgParam14       \tvarchar(255)  NULL,"
				+ "MsgParam15       \tvarchar(255)  NULL,"
				+ "MsgParam16       \tvarchar(255)  NULL,"
				+ "MsgParam17       \tvarchar(255)  NULL,"
				+ "MsgParam18       \tvarchar(255)  NULL,"
				+ "MsgParam19       \tvarchar(255)  NULL,"
				+ "MsgParam20      \tvarchar(255)  NULL"
				+ ")";

		try {
			stm = con.createStatement();
			// Switches the session to dbname before any drop or create, so every object in both
			// phases is created in that database.
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}

			// Existing tables are dropped outright, so re-running initialization discards every
			// queued message, type, service, trigger record and BCG_Data_DXP row.
			if (this.isObjExist(null, "BCG_MSG_DXP", true)) {
				logger.info("BCG_MSG_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MSG_DXP");
			}
			// Each table is created before its indexes, because the index statements need the
			// table to exist.
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_MSG_DXP sql:" + strBCG_Msg);
				logger.debug("BCG_MSG_DXP_Index sql:" + strBCG_Msg_Index1);
			}
			
			if (this.isObjExist(dbname, "BCG_MsgType_DXP", false)) {
				logger.info("BCG_MsgType_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgType_DXP");
			}
			stm.executeUpdate(strBCG_MsgType);
			stm.executeUpdate(strBCG_MsgType_Index1);
			stm.executeUpdate(strBCG_MsgType_Index2);
			stm.executeUpdate(strBCG_MsgType_Index3);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_MsgType_DXP sql:" + strBCG_MsgType);
				logger.debug("BCG_MsgType_DXP_Index1 sql:" + strBCG_MsgType_Index1);
				logger.debug("BCG_MsgType_DXP_Index2 sql:" + strBCG_MsgType_Index2);
				logger.debug("BCG_MsgType_DXP_Index3 sql:" + strBCG_MsgType_Index3);
			}

			if (this.isObjExist(dbname, "BCG_MsgService_DXP", false)) {
				logger.info("BCG_MsgService_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_MsgService_DXP");
			}
			stm.executeUpdate(strBCG_MsgService);
			stm.executeUpdate(strBCG_MsgService_Index1);
			stm.executeUpdate(strBCG_MsgService_Index2);
			stm.executeUpdate(strBCG_MsgService_Index3);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_MsgService_DXP sql:" + strBCG_MsgService);
				logger.debug("BCG_MsgService_DXP_Index1 sql:" + strBCG_MsgService_Index1);
				logger.debug("BCG_MsgService_DXP_Index2 sql:" + strBCG_MsgService_Index2);
				logger.debug("BCG_MsgService_DXP_Index3 sql:" + strBCG_MsgService_Index3);
			}
			// BCG_Trigger_DXP records the trigger information
			if (this.isObjExist(dbname, "BCG_Trigger_DXP", false)) {
				logger.info("BCG_Trigger_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_Trigger_DXP");
			}
			stm.executeUpdate(strBCG_Trigger);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_Trigger_DXP sql:" + strBCG_Trigger);
			}

			if (this.isObjExist(dbname, "BCG_Data_DXP", false)) {
				logger.info("BCG_Data_DXP exist now to drop.");
				stm.executeUpdate("drop table BCG_Data_DXP");
			}
			stm.executeUpdate(strBCG_Data);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_Data_DXP sql:" + strBCG_Data);
			}
		} catch (SQLException e) {
			// A failure in the table phase stops initialization before any procedure is created.
			logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to Clear after initalizeBCG");
			}
		}
		// Computes the next id as isnull(max(MsgServiceId), 0) + 1, so the first service gets 1,
		// then inserts the row. It returns 1 if the insert affected other than one row or raised
		// an error, and otherwise returns @@error, which is 0.
		String strBCG_AddMsgService = "create proc BCG_AddMsgService_DXP @MsgServiceId int = NULL output, @MsgServiceName varchar(255), @MsgServiceDesc varchar(255) = NULL as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int "
				+ "select @MsgServiceId = (isnull (max (MsgServiceId), 0)) + 1 "
				+ "from BCG_MsgService_DXP "
				+ "insert BCG_MsgService_DXP (MsgServiceId, MsgServiceName, MsgServiceDesc) values (@MsgServiceId, @MsgServiceName, @MsgServiceDesc) "
				+ "select @ErrorCode = @@error, @NumRows = @@rowcount "
				+ "if ( (@NumRows != 1) or (@ErrorCode != 0 ) ) "
				+ "BEGIN "
				+ "return 1 "
				+ "END "
				+ "return @ErrorCode "
				+ "END";
		// Same max + 1 scheme for types. Here only a row count other than one returns 1; otherwise
		// the procedure returns the captured @@error.
		String strBCG_AddMsgType = "create proc  BCG_AddMsgType_DXP @MsgTypeId int = NULL output, @MsgTypeName varchar(255), @MsgTypeDesc varchar(255) = NULL, @MsgSprocName varchar(92) = NULL as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int "
				+ "select @MsgTypeId = (isnull (max (MsgTypeId), 0)) + 1 "
				+ "from BCG_MsgType_DXP "
				+ "insert BCG_MsgType_DXP (MsgTypeId, MsgTypeName, MsgTypeDesc, MsgSprocName) values (@MsgTypeId, @MsgTypeName, @MsgTypeDesc, @MsgSprocName) "
				+ "select @ErrorCode = @@error, @NumRows = @@rowcount "
				+ "if (@NumRows != 1) "
				+ "BEGIN "
				+ "return 1  "
				+ "END "
				+ "return @ErrorCode  "
				+ "END ";
		// Finds the earliest MsgQueuedAt among NEW rows of the service and returns 0 with null
		// outputs when there is none. If several rows share that time, it picks the one with the
		// smallest MsgId. With @WrappedUp = 'N' it also selects that message joined to its type
		// row as a result set.
		String strBCG_GetNextQueuedMsg = "create proc BCG_GetNextQueuedMsg_DXP @MsgServiceId int, @MsgTypeId    int = NULL output, @MsgId        numeric(28) = NULL output, @WrappedUp    char(1) = 'N'"
				+ "as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int " 
				+ "declare @MsgQueuedAt datetime "
				+ "select @MsgQueuedAt = min (MsgQueuedAt) "
				+ "from BCG_MSG_DXP "
				+ "where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' "
				+ "if (@MsgQueuedAt is NULL) return 0 "
				+ "select @MsgTypeId = MsgTypeId, @MsgId = MsgId "
				+ "from BCG_MSG_DXP "
				+ "where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt "
				+ "if @@rowcount > 1 "
				+ "BEGIN "
				+ "select @MsgTypeId = MsgTypeId, @MsgId = MsgId "
				+ "from BCG_MSG_DXP "
				+ "where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt "
				+ "and MsgId = (select min (MsgId) from BCG_MSG_DXP where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt) " 
				+ "if @@rowcount = 0 select @MsgTypeId = NULL, @MsgId = NULL "
				+ "END "
				+ "if @WrappedUp = 'N' "
				+ "BEGIN "
				+ "select a.MsgServiceId, a.MsgTypeId, b.MsgTypeName, b.MsgSprocName, a.MsgId, MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10 "
				+ "from BCG_MSG_DXP a, BCG_MsgType_DXP b "
				+ "where a.MsgServiceId = @MsgServiceId "
				+ " and a.MsgStatus = 'NEW' "
				+ "and a.MsgQueuedAt = @MsgQueuedAt "
				+ "and a.MsgId = @MsgId "
				+ "and b.MsgTypeId = a.MsgTypeId "
				+ "if @@rowcount = 0 select @MsgTypeId = NULL, @MsgId = NULL "
				+ "END "
				+ "  END";

		// Sets status, delivery time and failure text for one MsgId inside a savepoint named
		// StatusUpdate. An update error rolls back to the savepoint and returns the error. If a
		// row count other than one is seen, it sets the code to 9, or to 8 when the stored status
		// and time already equal the new values, rolls back to the savepoint and returns that
		// code.
		String strBCG_SetMsgQueueStatus = "create proc BCG_SetMsgQueueStatus_DXP @MsgId numeric(28), @MsgStatus varchar(10), @MsgFailedText varchar(255) "
				+ "as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int "
				+ "declare @RightNow datetime "
				+ "declare @MsgTypeId int "
				+ "declare @IntMsgId int select @IntMsgId = convert(int, @MsgId) " 
				+ "select @MsgTypeId = MsgTypeId from BCG_MSG_DXP where MsgId = @MsgId "
				+ "BEGIN TRAN SAVE TRAN StatusUpdate "
				+ "select @RightNow = getdate() "
				+ "update BCG_MSG_DXP "
				+ "set MsgStatus = @MsgStatus, MsgDeliveredAt = @RightNow, MsgFailedText= @MsgFailedText "
				+ "where MsgId = @MsgId "
				+ "select @ErrorCode = @@error, @NumRows = @@rowcount "
				+ "if (@ErrorCode != 0) "
				+ "BEGIN ROLLBACK TRAN StatusUpdate COMMIT TRAN return @ErrorCode "
				+ "END  "
				+ "if (@NumRows != 1) "
				+ "BEGIN "
				+ "select @ErrorCode = 9 "
				+ "declare @UpdatedStatus varchar(10), @UpdatedDeliveredAt datetime "
				+ "select @UpdatedStatus = MsgStatus, @UpdatedDeliveredAt = MsgDeliveredAt "
				+ "from BCG_MSG_DXP "
				+ "where MsgId = @MsgId "
				+ "if (isnull (@UpdatedStatus, 'NOT SET') = @MsgStatus and isnull (@UpdatedDeliveredAt, 'Jan 1 1970') = @RightNow) BEGIN select @ErrorCode = 8 END "
				+ "ROLLBACK TRAN StatusUpdate "
				+ "COMMIT TRAN "
				+ "return @ErrorCode "
				+ "END "
				+ "COMMIT TRAN StatusUpdate "
				+ "return @ErrorCode "
				+ "END ";

		// Fetches the next queued message for a service, optionally marks it PENDING, then reads
		// the type's procedure name and the message's ten parameters and executes that procedure,
		// returning its result. It returns 0 without executing anything when no NEW message
		// exists.
		String strBCG_GetNextMsgInFull = "create proc BCG_GetNextMsgInFull_DXP @MsgServiceId int, @SetStatusToPending char(1)='N' "
				+ "as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int "
				+ "declare @MsgTypeId int, @MsgId numeric(28) "
				+ "exec @ErrorCode = BCG_GetNextQueuedMsg_DXP "
				+ "@MsgServiceId = @MsgServiceId, @MsgTypeId = @MsgTypeId output, @MsgId = @MsgId output, @WrappedUp = \"N\" " 
				+ "if (@ErrorCode != 0) return @ErrorCode "
				+ "if (@MsgId is NULL) return 0 "
				+ "if (@SetStatusToPending = 'Y') "
				+ "BEGIN "
				+ "exec @ErrorCode = BCG_SetMsgQueueStatus_DXP @MsgId = @MsgId, @MsgStatus = 'PENDING', @MsgFailedText = NULL "
				+ "if (@ErrorCode != 0) return @ErrorCode "
				+ "END "
				+ "declare @SprocName varchar(255), @MsgParam1 varchar(255), @MsgParam2 varchar(255), @MsgParam3 varchar(255), @MsgParam4 varchar(255), @MsgParam5 varchar(255), @MsgParam6 varchar(255), @MsgParam7 varchar(255), @MsgParam8 varchar(255), @MsgParam9 varchar(255), @MsgParam10 varchar(255) "
				+ "select @SprocName = MsgSprocName from BCG_MsgType_DXP "
				+ "where MsgTypeId = @MsgTypeId "
				+ "select @MsgParam1\t= MsgParam1, "
				+ "@MsgParam2\t= MsgParam2, "
				+ "@MsgParam3\t= MsgParam3, "
				+ "@MsgParam4\t= MsgParam4, "
				+ "@MsgParam5\t= MsgParam5, "
				+ "@MsgParam6\t= MsgParam6, "
				+ "@MsgParam7\t= MsgParam7, "
				+ "@MsgParam8\t= MsgParam8, "
				+ "@MsgParam9\t= MsgParam9, "
				+ "@MsgParam10\t= MsgParam10 "
				+ "from BCG_MSG_DXP where MsgId = @MsgId "
				+ "exec @ErrorCode = @SprocName "
				+ "@MsgParam1 = @MsgParam1, "
				+ "@MsgParam2 = @MsgParam2, "
				+ "@MsgParam3 = @MsgParam3, "
				+ "@MsgParam4 = @MsgParam4, "
				+ "@MsgParam5 = @MsgParam5, "
				+ "@MsgParam6 = @MsgParam6, "
				+ "@MsgParam7 = @MsgParam7, "
				+ "@MsgParam8 = @MsgParam8, "
				+ "@MsgParam9 = @MsgParam9, "
				+ "@MsgParam10 = @MsgParam10 "
				+ "return @ErrorCode "
				+ "END ";

		// Returns, as a result set, the id of the service whose stored name equals the argument;
		// the argument must include the same schema prefix that addService added.
		String strBCG_MsgServiceId = "create proc BCG_MsgServiceId_DXP @MsgServiceName\t\tvarchar(255)"
				+ "as "
				+ "BEGIN SELECT MsgServiceId from BCG_MsgService_DXP where MsgServiceName = @MsgServiceName "
				+ "END ";

		// Entry point for every generated trigger. It looks up the type id and service id by name,
		// returns 1 if either is missing, and otherwise inserts a NEW row stamped with getdate().
		// It returns @@error from the insert, which is 0 on success.
		String strBCG_QueueMsg = "create proc BCG_QueueMsg_DXP @MsgTypeName    varchar(255), @MsgServiceName varchar(255), @OperationType   varchar(10), "
				+ "@MsgParam1      varchar(255)  = NULL, @MsgParam2      varchar(255)  = NULL, @MsgParam3      varchar(255)  = NULL, @MsgParam4      varchar(255)  = NULL, @MsgParam5      varchar(255)  = NULL, @MsgParam6      varchar(255)  = NULL, @MsgParam7      varchar(255)  = NULL, @MsgParam8      varchar(255)  = NULL, @MsgParam9      varchar(255)  = NULL, @MsgParam10     varchar(255)  = NULL "
				+ "as "
				+ "BEGIN "
				+ "declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int "
				+ "declare @MsgServiceId int, @MsgTypeId int "
				+ "select @ErrorCode = 0 "
				+ "select @MsgTypeId = MsgTypeId from BCG_MsgType_DXP where MsgTypeName = @MsgTypeName "
				+ "if (@@rowcount = 0) "
				+ "BEGIN "
				+ "return 1 "
				+ "END "
				+ "select @MsgServiceId = MsgServiceId from BCG_MsgService_DXP where MsgServiceName = @MsgServiceName "
				+ "if (@@rowcount = 0) "
				+ "BEGIN "
				+ "return 1 "
				+ "END "
				+ "insert BCG_MSG_DXP ( "
				+ "MsgServiceId, MsgTypeId, MsgQueuedAt, MsgStatus, MsgDeliveredAt, MsgFailedText,OperationType, "
				+ "MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10 "
				+ ") "
				+ "select @MsgServiceId, @MsgTypeId, getdate(), 'NEW', NULL, NULL,@OperationType, "
				+ "@MsgParam1, @MsgParam2, @MsgParam3, @MsgParam4, @MsgParam5, @MsgParam6, @MsgParam7, @MsgParam8, @MsgParam9, @MsgParam10 "
				+ "select @ErrorCode = @@error, @NumRows = @@rowcount "
				+ "return @ErrorCode "
				+ "END ";
		logger.info("creat mysql procedure");
		try {
			// The statement from the table phase was closed in its finally block, so a fresh one
			// is created. No use statement is repeated; the session's database set earlier still
			// applies on this connection.
			stm = con.createStatement();
			// A failed drop, normally because the procedure does not exist yet, is only logged, so
			// a first-time install and a re-install follow the same path.
			try {
				stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
				logger.info("drop BCG_AddMsgService_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_AddMsgService_DXP is not exists,begin create proc BCG_AddMsgService_DXP.");
			}
			stm.executeUpdate(strBCG_AddMsgService);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_AdMsgService procedure sql:" + strBCG_AddMsgService);
			}
			
			try {
				stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
				logger.info("drop BCG_AddMsgType_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_AddMsgType_DXP is not exists,begin create proc BCG_AddMsgType_DXP.");
			}
			stm.executeUpdate(strBCG_AddMsgType);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_AddMsgType_DXP procedure sql:" + strBCG_AddMsgType);
			}

			// BCG_GetNextQueuedMsg_DXP and BCG_SetMsgQueueStatus_DXP are created before
			// BCG_GetNextMsgInFull_DXP, which calls both.
			try {
				stm.executeUpdate("drop procedure BCG_GetNextQueuedMsg_DXP");
				logger.info("drop BCG_GetNextQueuedMsg_DXP procedure");
			} catch (Exception e) {
				logger.warn("BCG_GetNextQueuedMsg_DXP is not exists,begin create proc BCG_GetNextQueuedMsg_DXP.");
			}
			stm.executeUpdate(strBCG_GetNextQueuedMsg);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_GetNextQueuedMsg_DXP procedure sql:" + strBCG_GetNextQueuedMsg);
			}

			try {
				stm.executeUpdate("drop procedure BCG_SetMsgQueueStatus_DXP");
				logger.info("drop BCG_SetMsgQueueStatus_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_SetMsgQueueStatus_DXP is not exists,begin create proc BCG_SetMsgQueueStatus_DXP.");
			}
			stm.executeUpdate(strBCG_SetMsgQueueStatus);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_SetMsgQueueStatus_DXP procedure sql:" + strBCG_SetMsgQueueStatus);
			}


			try {
				stm.executeUpdate("drop procedure BCG_GetNextMsgInFull_DXP");
				logger.info("drop BCG_GetNextMsgInFull_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_GetNextMsgInFull_DXP is not exists,begin create proc BCG_GetNextMsgInFull_DXP.");
			}
			stm.executeUpdate(strBCG_GetNextMsgInFull);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_GetNextMsgInFull_DXP procedure sql:" + strBCG_GetNextMsgInFull);
			}

			try {
				stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
				logger.info("drop BCG_MsgServiceId_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_MsgServiceId_DXP is not exists,begin create proc BCG_MsgServiceId_DXP");
			}
			stm.executeUpdate(strBCG_MsgServiceId);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_MsgServiceId_DXP procedure sql:" + strBCG_MsgServiceId);
			}

			try {
				stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
				logger.info("drop BCG_QueueMsg_DXP procedure.");
			} catch (Exception e) {
				logger.warn("BCG_QueueMsg_DXP is not exists,begin create proc BCG_QueueMsg_DXP.");
			}
			stm.executeUpdate(strBCG_QueueMsg);
			if(logger.isDebugEnabled()){
				logger.debug("BCG_QueueMsg_DXP procedure sql:" + strBCG_QueueMsg);
			}
			
		} catch (SQLException e) {
			// A failure to create any procedure stops the remaining creations and is rethrown;
			// procedures already created stay in place.
			e.printStackTrace();
			logger.error("Failed to create BCG_DXP procedure :" + e.getMessage());
			throw new OperateException(e);
		}
		logger.info("create BCG_DXP table and procedure sucessfully.");

		// The grants let any database user read the queue tables and run the procedures. The first
		// grant failure skips the remaining grants and is only logged, so initialization still
		// returns true.
		try {
			try{
			stm.executeUpdate("grant select on BCG_MSG_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
			stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
			stm.executeUpdate("grant execute on BCG_AddMsgService_DXP to public ");
			stm.executeUpdate("grant execute on BCG_AddMsgType_DXP to public");
			stm.executeUpdate("grant execute on BCG_GetNextQueuedMsg_DXP to public ");
			stm.executeUpdate("grant execute on BCG_SetMsgQueueStatus_DXP to public");

			stm.executeUpdate("grant execute on BCG_GetNextMsgInFull_DXP to public ");
			stm.executeUpdate("grant execute on BCG_MsgServiceId_DXP to public");
			stm.executeUpdate("grant execute on BCG_QueueMsg_DXP to public");
			}catch(SQLException e){
				logger.error("Failed to grant select and execute on BCG_DXP :" + e.getMessage());
			}
			
		} finally {
			try {
				// stm here is the statement created for the procedure phase; reaching this point
				// means that creation succeeded.
				stm.close();
			} catch (SQLException e) {
				logger.error("Failed to Clear after initalizeBCG");
			}
		}
		return true;
	}

	@Override
	public boolean addService(String servicename) throws OperateException {
		// Registers a service by calling BCG_AddMsgService_DXP, which assigns the next id. The
		// name is getSchemaInfo() + "_" + servicename, the same string the triggers pass as
		// @MsgServiceName, so both must use the same schema info for queued messages to find the
		// service.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		PreparedStatement stm = null;
		try {
			// JDBC escape call syntax: the first and third arguments are fixed empty-string
			// literals, and only the service name is bound as parameter 1.
			String stradd = "{call BCG_AddMsgService_DXP('',?, '')}";
			stm = con.prepareCall(stradd);
			stm.setString(1, getSchemaInfo() + "_" + servicename);
			stm.executeUpdate();

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to Add MsgService " + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after Adding MsgService " + e.getMessage());
			}
		}
		return true;
	}

	@Override
	public boolean addType(String typename) throws OperateException {
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		PreparedStatement stm = null;
		try {
			// Registers a type under the plain type name, without the schema prefix, matching the
			// @MsgTypeName the triggers pass. Only the name is bound; the other three arguments
			// are empty-string literals.
			stm = con.prepareCall("{call BCG_AddMsgType_DXP('',?, '','')}");
			stm.setString(1, typename);
			stm.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to Add MsgType " + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear after Adding MsgService " + e.getMessage());
			}
		}
		return true;
	}

	@Override
	protected boolean ifExitSameTriggerName(String triggerName) {
		// Returns false when the connection is invalid, which also ends the name-regeneration
		// loops in the trigger builders on the first try.
		if (!this.isValid()) {
			return false;
		}
		PreparedStatement stm = null;
		ResultSet rs = null;
		String selectsql = null;
		boolean rsFlag = false;

		// Undoes quoteIdentifier: a name wrapped in double quotes loses them and has each doubled
		// inner quote turned back into one, so "\"tr\"\"x\"" is looked up as tr"x. An empty string
		// would make substring throw, but names coming from quoteIdentifier always have at least
		// two characters.
		String firstC = triggerName.substring(0, 1);
		String lastC = triggerName.substring(triggerName.length() - 1);
		if (firstC.equals("\"") && lastC.equals("\"")) {
			triggerName = triggerName.substring(1, triggerName.length() - 1).replace("\"\"", "\"");
		}
		// sysobjects covers every object kind in the current database, so a table or procedure
		// with the same name also counts as a clash, not only a trigger.
		selectsql = "select name from sysobjects where name  = ?";

		try {
			stm = con.prepareStatement(selectsql);
			stm.setString(1, triggerName);
			rs = stm.executeQuery();
			if (rs.next()) {
				rsFlag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to delete BCG_Trigger_DXP = :" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e1) {
				logger.error("Failed to clear" + e1.getMessage());
			}
		}
		return rsFlag;
	}

	@Override
	protected boolean deleteBCGProc() throws OperateException {
		// Drops the seven BCG procedures in a fixed order and always returns true unless the
		// connection is invalid or no statement can be created.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			// The drops share one try block, so the first one that fails stops all the drops after
			// it. That error is only printed, not logged or rethrown, and the caller still gets
			// true.
			try{
				stm.executeUpdate("drop procedure BCG_GetNextQueuedMsg_DXP");
				logger.info("Dropped the existing BCG_GetNextQueuedMsg_DXP procedure");
				stm.executeUpdate("drop procedure BCG_SetMsgQueueStatus_DXP");
				logger.info("Dropped the existing BCG_SetMsgQueueStatus_DXP procedure");
				stm.executeUpdate("drop procedure BCG_GetNextMsgInFull_DXP");
				logger.info("Dropped the existing BCG_GetNextMsgInFull_DXP procedure");
				stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
				logger.info("Dropped the existing BCG_MsgServiceId_DXP procedure");
				stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
				logger.info("Dropped the existing BCG_AddMsgService_DXP procedure");
				stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
				logger.info("Dropped the existing BCG_AddMsgType_DXP procedure");
				stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
				logger.info("Dropped the existing BCG_QueueMsg_DXP procedure");
			} catch (SQLException e) {
				// a failed drop stops the remaining drops without failing the call
				e.printStackTrace();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to delete BCG_DXP procedures : " + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return true;
	}

	@Override
	protected boolean deleteBCGTable() throws OperateException {
		// Drops each BCG table that isObjExist reports as present, so missing tables are skipped.
		// A failed drop throws OperateException, and the tables later in the sequence stay in
		// place.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			
			if (this.isObjExist(null, "BCG_MSG_DXP", true)) {
				stm.executeUpdate("drop table BCG_MSG_DXP");
				logger.info("drop the existing BCG_MSG_DXP tables");
			}
			if (this.isObjExist(null, "BCG_MsgType_DXP", true)) {
				stm.executeUpdate("drop table BCG_MsgType_DXP");
				logger.info("drop the existing BCG_MsgType_DXP tables");
			}
			if (this.isObjExist(null, "BCG_MsgService_DXP", true)) {
				stm.executeUpdate("drop table BCG_MsgService_DXP");
				logger.info("drop the existing BCG_MsgService_DXP tables");
			}
			if (this.isObjExist(null, "BCG_Trigger_DXP", true)) {
				stm.executeUpdate("drop table BCG_Trigger_DXP");
				logger.info("drop the existing BCG_MsgTrigger tables");
			}
			if (this.isObjExist(null, "BCG_Data_DXP", true)) {
				stm.executeUpdate("drop table BCG_Data_DXP");
				logger.info("drop the existing BCG_Data_DXP table");
			}
		} catch (SQLException e) {
			logger.error("Failed to delete BCG_DXP tables:" + e.getMessage());
			throw new OperateException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error("Failed to clear" + e.getMessage());
			}
		}
		return true;
	}

	@Override
	public boolean addCycleTrigger(String tablename, ArrayList colname, String actiontype, String servicename,
			String typename, ArrayList al, String serviceNameID) throws OperateException {
		// Column-restricted update trigger with the BCG_Data_DXP check inside the loop. For each
		// fetched row it counts matching BCG_Data_DXP rows: with zero it queues the row, otherwise
		// it deletes the matching rows. As in the second addTrigger, null arguments return false
		// and actiontype is forced to update.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || servicename == null || typename == null || al == null) {
			return false;
		}
		actiontype = "update";
		String trigeraction = null;
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = quoteIdentifier(trigername);
		// check if there is a trigger with the same name, if there is, regenerate a trigger name
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = quoteIdentifier(trigername);
		}
		if (actiontype.equalsIgnoreCase("insert") 
				|| actiontype.equalsIgnoreCase("update")) {
			trigeraction = "inserted";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			trigeraction = "deleted";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}

		// al holds pairs of column name and column type
		int num = al.size() / 2;

		int schemaIndex = tablename.lastIndexOf(".");
		tablename = quoteIdentifier(tablename.substring(0, schemaIndex))
				+ "." + quoteIdentifier(tablename.substring(schemaIndex + 1));
		// generate the first line of trigger
		String str1 = "CREATE TRIGGER " + trigername + " ON " + tablename + " FOR " + actiontype + " AS " + " BEGIN ";
		// @v_Counter holds, for the current cursor row, the number of BCG_Data_DXP rows that match
		// it; it is set again on every loop pass.
		String str2 = " declare @v_Counter int ";
		str2 = str2 + " declare ";
		for (int i = 0; i < num; i++) {
			str2 = str2 + " @std" + (i + 1) + " varchar(30)";
			if ((i + 1) != num) {
				str2 = str2 + ",";
			}
		}


		String str3 = " declare " + " cursor_insert cursor for select";
		String cyclestr1 = null;
		for (int i = 0; i < num; i++) {
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			if ((coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("smalldatetime"))) {
				str3 = str3 + " convert(varchar(30)," + quoteIdentifier((String) al.get(i * 2)) + ", 121) ";
			}else{  // column names are double-quoted
				str3 = str3 + " " + quoteIdentifier((String) al.get(i * 2));
			}
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}
		str3 = str3 + " from " + trigeraction + " open cursor_insert " + "fetch cursor_insert into";
		for (int i = 0; i < num; i++) {
			str3 = str3 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		// Same reversed update() condition as in the second addTrigger; for colname = [a, b] it
		// yields " if  update ("b") or update ("a")". The BCG_Data_DXP check and the queue call
		// run only inside this if.
		String str4 = " if ";
		for (int i = colname.size(); i > 0; i--) {
			if (i == colname.size()) {
				str4 += " update (" + quoteIdentifier((String) colname.get(i - 1)) + ")";
			} else {
				str4 += " or update (" + quoteIdentifier((String) colname.get(i - 1)) + ")";
			}
		}
		str4 += " begin while @@fetch_status=0 " + " begin ";
		
		// rows already recorded in BCG_Data_DXP are not queued but removed from it
		cyclestr1 = " select @v_Counter = count(*) from BCG_Data_DXP where  TABLENAME =" + "'" + escapeLiteral(tablename) + "'";
		StringBuffer cyclestr2 = new StringBuffer(); 
		// Builds the match conditions that are appended to the TABLENAME test, e.g. " and
		// MsgParam1= @std1 and MsgParam2= @std2". Date and timestamp types get a convert wrapper
		// instead. The same buffer is used twice: once after the count query and once after the
		// delete, so both select exactly the same rows.
		for(int i=1; i <= num ; i++){
			cyclestr2.append(" and ");
			String name = (String) al.get((i-1)*2);
			name = "\"" + name + "\"";
			String coltype =((String) al.get((i-1)*2+1)).toLowerCase();
			if(coltype.equalsIgnoreCase("date")||coltype.toLowerCase().indexOf("timestamp")>-1){
				cyclestr2.append("MsgParam"+i+"=").append("convert(varchar(30),\""+(" @std"+i)+"\", 121) ");
			}else{
				cyclestr2.append("MsgParam"+i+"=").append(" @std"+i);
			}
			
		}
		cyclestr2.append("\n");
		
		// If no BCG_Data_DXP row matches, the row is queued; otherwise the else branch deletes the
		// matching BCG_Data_DXP rows and nothing is queued for this row.
		StringBuffer cyclestr3 = new StringBuffer("if @v_Counter=0 ");
		String cyclestr5 = " exec BCG_QueueMsg_DXP @MsgTypeName = '" + escapeLiteral(typename) + "', @MsgServiceName ='" + escapeLiteral(getSchemaInfo()+"_" + servicename)
				+ "' , @OperationType ='" + actiontype + "' ";
		for (int i = 0; i < num; i++) {
			cyclestr5 = cyclestr5 + ", @MsgParam" + (i + 1) + "= @std" + (i + 1);
		}
		// TABLENAME is compared with the quoted table name built above, e.g. '"dbo"."orders"', so
		// BCG_Data_DXP rows must store the name in that quoted form to match.
		String cyclestr4 = " else \n delete from BCG_Data_DXP where TABLENAME = '"+escapeLiteral(tablename)+"'";

		String str5 = " fetch cursor_insert into ";
		for (int i = 0; i < num; i++) {
			str5 = str5 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str5 = str5 + ",";
			}
		}
		String str6 = " end end  close cursor_insert  deallocate cursor_insert  END ";
		// Final order: header, declarations, cursor and first fetch, the update() test, the count
		// with its conditions, if-queue, else-delete with the same conditions, next fetch, and the
		// closing ends. Because cyclestr2 ends with a newline, each condition list is on its own
		// line in the generated text.
		String strtriger = str1 + str2 + str3 + str4 + cyclestr1 + cyclestr2+ cyclestr3 + cyclestr5 + cyclestr4 + cyclestr2 + str5 + str6;

		if (logger.isDebugEnabled())
			logger.debug("add trigger : " + strtriger);
		Statement stm = null;
		try {
			stm = con.createStatement();
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}
			// add the new trigger information
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);

			stm.executeUpdate(strtriger);

		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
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

	@Override
	public boolean addCycleTrigger(String tablename, String actiontype, String servicename, String typename,
			ArrayList al, String serviceNameID) throws OperateException {
		// All-columns cycle trigger for the given action: the same count, queue or delete logic as
		// the column-restricted version, without the update() test. Because of that, str6 needs
		// only one end before closing the cursor. Null arguments throw instead of returning false.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		actiontype = actiontype.toLowerCase();
		String trigeraction = null;
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = quoteIdentifier(trigername);
		// check if there is a trigger with the same name, if there is, regenerate a trigger name
		while (this.ifExitSameTriggerName(trigername)) {
			trigername = generateTriggerName(tablename, actiontype);
			trigername = quoteIdentifier(trigername);
		}
		if (actiontype.equalsIgnoreCase("insert") 
				|| actiontype.equalsIgnoreCase("update")) {
			trigeraction = "inserted";
		} else if (actiontype.equalsIgnoreCase("delete")) {
			trigeraction = "deleted";
		} else {
			throw new OperateException("The action type of trigger is unknown");
		}
		// al holds pairs of column name and column type
		int num = al.size() / 2;
		
		int schemaIndex = tablename.lastIndexOf(".");
		tablename = quoteIdentifier(tablename.substring(0, schemaIndex))
				+ "." + quoteIdentifier(tablename.substring(schemaIndex + 1));
		// generate the first line of the trigger.
		String str1 = "CREATE TRIGGER " + trigername + " ON " + tablename + " FOR " + actiontype + " AS " + " BEGIN ";
		// Fetch variables here are varchar(200), as in the first addTrigger. The counter is
		// declared separately because it is an int.
		String str2 = " declare @v_Counter int ";
		str2 = str2 + " declare ";
		for (int i = 0; i < num; i++) {
			str2 = str2 + " @std" + (i + 1) + " varchar(200)";
			if ((i + 1) != num) {
				str2 = str2 + ",";
			}
		}
		// datetime and smalldatetime columns are converted to text with style 121
		String str3 = " declare " + " cursor_insert cursor for select";
		for (int i = 0; i < num; i++) {
			String coltype = ((String) al.get(i * 2 + 1)).toLowerCase();
			if (coltype.equalsIgnoreCase("datetime") || coltype.equalsIgnoreCase("smalldatetime")) {
				str3 = str3 + " convert(varchar(30)," + quoteIdentifier((String) al.get(i * 2)) + ", 121) ";
			}else{    // column names are double-quoted
				str3 = str3 + " " + quoteIdentifier((String) al.get(i * 2));
			}
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}
		str3 = str3 + " from " + trigeraction + " open cursor_insert " + "fetch cursor_insert into";
		for (int i = 0; i < num; i++) {
			str3 = str3 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str3 = str3 + ",";
			}
		}

		// The loop starts directly with no update() test, so every affected row goes through the
		// BCG_Data_DXP check.
		String str4 = " while @@fetch_status=0  begin ";
		
		// rows already recorded in BCG_Data_DXP are not queued but removed from it
		String cyclestr1 = " select @v_Counter = count(*) from BCG_Data_DXP where  TABLENAME =" + "'"+escapeLiteral(tablename)+"'";
		// Each pair contributes one MsgParam condition in column order. For a pair whose type is
		// date or contains timestamp, the fetched value is compared through a convert wrapper;
		// other types compare the variable directly.
		StringBuffer cyclestr2 = new StringBuffer(); 
		for(int i=1; i <= num ; i++){
			cyclestr2.append(" and ");
			String colname = (String) al.get((i-1)*2);
			colname = "\"" + colname + "\"";
			String coltype =((String) al.get((i-1)*2+1)).toLowerCase();
			if(coltype.equalsIgnoreCase("date")||coltype.toLowerCase().indexOf("timestamp")>-1){
				cyclestr2.append("MsgParam"+i+"=").append("convert(varchar(30),\""+(" @std"+i)+"\", 121) ");
			}else{
				cyclestr2.append("MsgParam"+i+"=").append(" @std"+i);
			}
		}
		cyclestr2.append("\n");
		
		StringBuffer cyclestr3 = new StringBuffer("if @v_Counter=0 ");
		String cyclestr5 = " exec BCG_QueueMsg_DXP @MsgTypeName = '" + escapeLiteral(typename) + "', @MsgServiceName ='" + escapeLiteral(getSchemaInfo()+"_" + servicename)
				+ "' , @OperationType ='" + actiontype + "' ";
		for (int i = 0; i < num; i++) {
			cyclestr5 = cyclestr5 + ", @MsgParam" + (i + 1) + "= @std" + (i + 1);
		}
		// The delete reuses the table-name literal from the count query and, through cyclestr2
		// appended afterwards, the same column conditions, so it removes exactly the rows the
		// count found.
		String cyclestr4 = " else \n delete from BCG_Data_DXP where TABLENAME = '"+escapeLiteral(tablename)+"'";

		String str5 = " fetch cursor_insert into ";
		for (int i = 0; i < num; i++) {
			str5 = str5 + " @std" + (i + 1);
			if ((i + 1) != num) {
				str5 = str5 + ",";
			}
		}
		String str6 = " end  close cursor_insert  deallocate cursor_insert  END ";
		// Same assembly order as the column-restricted cycle trigger minus the update() test, so a
		// single end closes the while before the cursor cleanup.
		String strtriger = str1 + str2 + str3 + str4 + cyclestr1 + cyclestr2+ cyclestr3 + cyclestr5 + cyclestr4 + cyclestr2 + str5 + str6;

		if (logger.isDebugEnabled()) {
			logger.debug("add trigger : " + strtriger);
		}
		Statement stm = null;
		try {
			stm = con.createStatement();
			// switch to the configured database
			if(!dbname.equalsIgnoreCase("")){
				stm.executeUpdate("use "+dbname);
			}
			// add the new trigger information
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
			// create a trigger
			stm.executeUpdate(strtriger);

		} catch (SQLException e) {
			logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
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
	 * Wraps a name in double quotes, doubling any embedded double quote.
	 */
	private static String quoteIdentifier(String name) {
		// Example: a"b becomes "a""b". Doubling the inner quote keeps the identifier as one name
		// when SQL Server reads it with quoted identifiers.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Doubles single quotes so the value can be placed inside a string literal.
	 */
	private static String escapeLiteral(String value) {
		// Example: O'Neil becomes O''Neil, which reads back as O'Neil inside '...'. A null value
		// throws NullPointerException from replace.
		return value.replace("'", "''");
	}

	/**
	 * Checks whether the object exists by selecting from it.
	 */
	@Override
	public boolean isObjExist(String cdbname, String objname, boolean refreshing) throws OperateException {
		// Only the object name decides the result: existence means that "select * from objname"
		// runs without SQLException. Any failure, including a missing object or missing
		// permission, is logged and returns false.
		if (!this.isValid()) {
			throw new OperateException("DB connection is not available");
		}

		logger.info("Reshing objal context and current schema info is :[{}]", getSchemaInfo());
		Statement stm = null;
		ResultSet rs = null;
		boolean rsFlag = false;

		try {
			stm = con.createStatement();
			// The result rows are never read; only whether the query succeeds matters, and the
			// result set is closed in the finally block.
			rs = stm.executeQuery("select * from " + objname);
			rsFlag = true;

		} catch (SQLException e) {
			logger.error("Failed to get db table and procedure context :" + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e1) {
				logger.error("Failed to clear after getting db table and procedure context :" + e1.getMessage());
			}
		}
		return rsFlag;
	}

}
