/*
 * Builds and manages an Informix-side message queue: initializeBCG creates the queue tables and
 * the stored routines, addService and addType register the names that the routines look up, and
 * the addTrigger overloads create row triggers that call BCG_QueueMsg_DXP, so each insert, update
 * or delete on a watched table queues a NEW row in BCG_MSG_DXP. Every trigger that gets created is
 * also recorded in BCG_Trigger_DXP. deleteTrigger reads those records back to find the triggers to
 * drop. All work goes through the inherited connection con, which open sets and isValid guards.
 * Calls should come in this order: open, initializeBCG, addService and addType, then addTrigger.
 * The queueing procedure raises an error at fire time if the type or service name was never
 * registered.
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
 * Informix implementation of DBOperate; it uses the inherited con, dbname, isValid, isObjExist,
 * getSchemaInfo and generateTriggerName, and reads trigger definitions straight from the
 * systriggers, systrigbody and systables catalog tables.
 */
public class InformixDBOperate extends DBOperate {
    /**
     * Marker placed before each service's section when several services share one trigger body;
     * because it starts with "--" it is an SQL line comment, so it does not change what the
     * trigger runs, and the newline written after it ends the comment.
     */
    private static String             BODY_BEGIN = "--begin";

    /**
     * Closing counterpart of BODY_BEGIN; delTrig and replace look for the pair BODY_BEGIN+id and
     * BODY_END+id to find one service's section in a stored body.
     */
    private static String             BODY_END   = "--end";

    private static Logger             logger     = LoggerFactory.getLogger(InformixDBOperate.class);

    /**
     * Loads the JDBC driver class by name so DriverManager can find it, then stores the new
     * connection in the inherited con field; a missing driver class or a failed connect is
     * rethrown as OperateException, so the method never returns false.
     */
    @Override
    public boolean open(String url, String driver, String usrname, String usrpwd) throws OperateException {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new OperateException(e);
        }

        try {
            con = DriverManager.getConnection(url, usrname, usrpwd);
            return true;
        } catch (SQLException e) {
            throw new OperateException(e);
        }
    }

    /**
     * Errors raised while closing are swallowed, and con keeps its reference afterwards, so
     * isValid is what decides whether later calls may use it.
     */
    @Override
    public void close() {
        try {
            if (con != null) con.close();
        } catch (SQLException e) {
        }
    }

    /**
     * Column-level variant: creates a new "update of col1,col2" trigger and never merges into an
     * existing one. ccolname lists the watched columns, and al holds alternating column name and
     * column type entries for the values to queue.
     */
    @Override
    public boolean addTrigger(String tablename, ArrayList ccolname, String actiontype, String servicename,
                              String typename, ArrayList al, String serviceNameID) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }

        if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) { throw new OperateException(
                                                                                                                                           "Parameters for adding triggers are invalid."); }

        // The action type is forced to update whatever the caller passed; the null check above
        // only rejects a null argument.
        actiontype = "update";
        String isNew = null;
        String ref = null;
        // An empty column list returns false before any SQL is run, so no trigger and no record
        // are created.
        if (ccolname.size() == 0) {
            return false;
        } else {
            isNew = "NEWO";
            ref = " new as NEWO ";
        }

        // Any existing update trigger on the table makes this method fail, where the other
        // overload would merge into it. A catalog query error also yields null here, so in that
        // case creation goes ahead.
        Hashtable hashTrig = ifExitSameTriggerOnTable(tablename, actiontype);
        String trigername = "";

        if (hashTrig != null) { throw new OperateException("Already exists a update trigger on " + tablename); }

        // Keeps asking for new names until ifExitSameTriggerName reports false; that method also
        // reports false on a query error, which ends the loop.
        trigername = generateTriggerName(tablename, actiontype);
        while (ifExitSameTriggerName(trigername)) {
            trigername = generateTriggerName(tablename, actiontype);
        }

        // al is read as name/type pairs, so an odd trailing entry is ignored; e.g. five entries
        // give num = 2.
        int num = al.size() / 2;

        String str1 = "CREATE TRIGGER " + trigername;
        String str2 = " " + actiontype + " of ";
        // Builds the column list without a trailing comma, e.g. ccolname [a, b] gives " update of
        // a,b ON tab ".
        for (int i = 0; i < ccolname.size(); i++) {
            str2 = str2 + (String) ccolname.get(i);
            if (i + 1 < ccolname.size()) str2 = str2 + ",";
        }
        str2 = str2 + " ON " + tablename + " ";
        // NEWO is the correlation name for the new row image; the value expressions below refer to
        // it, e.g. NEWO.id.
        String str3 = "REFERENCING " + ref + "FOR EACH ROW " + "( ";
        // Type and service are written as double-quoted literals, with quoteLiteral doubling
        // embedded quotes. The service argument is schema + "_" + servicename, the same form
        // addService registers, so BCG_QueueMsg_DXP can find the service id when the trigger
        // fires.
        String str4 = " execute procedure BCG_QueueMsg_DXP " + "( " + "\"" + quoteLiteral(typename) + "\"," + "\"" + quoteLiteral(getSchemaInfo() + "_"   + servicename) + "\","
                        + "\"" + actiontype + "\", ";
        String str5 = "";
        // Always produces exactly ten arguments, matching the ten MsgParam parameters of
        // BCG_QueueMsg_DXP; pairs beyond the tenth are ignored, and unused slots get an empty
        // literal. Example: al [id, integer, created, date] gives NEWO.id,
        // to_char(NEWO.created,...), then eight "" slots.
        for (int i = 1; i < 11; i++) {
            if ((i - 1) < num) {
                String colname = (String) al.get((i - 1) * 2);
                String coltype = ((String) al.get((i - 1) * 2 + 1)).toLowerCase();
                // date and datetime columns are converted to text with to_char so they fit the
                // varchar message parameters; every other type is passed as the bare column
                // reference.
                if (coltype.equalsIgnoreCase("date")) {
                    str5 = str5 + "to_char(" + isNew + "." + colname + ",'%Y-%m-%d %H:%M:%S.%F50')";
                } else if (coltype.equalsIgnoreCase("datetime")) {
                    str5 = str5 + "to_char(" + isNew + "." + colname + ",'%Y-%m-%d %H:%M:%S%F50')";
                } else {
                    str5 = str5 + isNew + "." + colname;
                }
            } else {
                str5 = str5 + "\"\"";
            }
            // Adds a comma after slots 1 to 9 only, so the argument list has no trailing comma.
            if (i != 10) str5 = str5 + ",";
        }
        // The first ")" closes the procedure call and the second closes the FOR EACH ROW action
        // list opened in str3.
        String str6 = "));";
        String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
        if (logger.isDebugEnabled()) logger.debug("add trigger : " + strtriger);
        Statement stm = null;
        try {
            stm = con.createStatement();
            stm.executeUpdate(strtriger);

            // The record is written only after CREATE TRIGGER succeeded. Its mon_column value
            // "existColumn" is what later makes deleteTrigger treat this trigger as column-level
            // and drop it outright.
            addTriggerRecord(tablename, actiontype, trigername, servicename, typename, "existColumn");

        } catch (SQLException e) {
            logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
            throw new OperateException(e);
        } finally {
            // Closes the statement on both the success and failure paths; a close error is only
            // logged, so it cannot hide the result or the earlier exception.
            try {
                if (stm != null) stm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear after add trigger");
            }
        }
        return true;
    }

    /**
     * Table-level variant for insert, update or delete. If the table has no trigger for the event,
     * it creates one. If it has one, it rebuilds that trigger so its action list keeps the old
     * body and adds a call for this service.
     */
    @Override
    public boolean addTrigger(String tablename, String actiontype, String servicename, String typename, ArrayList al,
                              String serviceNameID) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }

        if (tablename == null || actiontype == null || servicename == null || typename == null || al == null) { throw new OperateException(
                                                                                                                                           "Parameters for adding triggers are invalid."); }
        String isNew = null;
        String ref = null;
        // insert and update read the new row image (NEWO) and delete reads the old one (OLDO). Any
        // other action type is rejected before the database is touched.
        if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update")) {
            isNew = "NEWO";
            ref = " new as NEWO ";
        } else if (actiontype.equalsIgnoreCase("delete")) {
            isNew = "OLDO";
            ref = " old as OLDO ";
        } else {
            throw new OperateException("The action type of trigger is unknown");
        }
        // Lowercased only after validation, so the generated SQL, the procedure's operation type
        // and the stored record all use lowercase, e.g. "Insert" becomes "insert".
        actiontype = actiontype.toLowerCase();
        String trigername = "";
        String trigKeyStr = "";
        String oldTrigBody = "";
        boolean isReBuild = false;
        // Looks up an existing trigger for this table and event; the result decides between
        // creating a new trigger and rebuilding an existing one.
        Hashtable hashTrig = ifExitSameTriggerOnTable(tablename, actiontype);

        if (hashTrig == null) {
            trigername = generateTriggerName(tablename, actiontype);
            while (ifExitSameTriggerName(trigername)) {
                trigername = generateTriggerName(tablename, actiontype);
            }
        } else {
            // Rebuild keeps the existing trigger name and reuses the correlation name the catalog
            // reports for the old trigger, so the appended call refers to rows the same way the
            // existing header does. If the catalog gives no name, the defaults set above remain.
            isReBuild = true;
            trigername = (String) hashTrig.get("trigName");
            if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update")) {
                isNew = (String) hashTrig.get("trigNew");
                if (isNew != null) {
                    ref = " new as " + isNew;
                }
            } else if (actiontype.equalsIgnoreCase("delete")) {
                isNew = (String) hashTrig.get("trigOld");
                if (isNew != null) {
                    ref = " old as " + isNew;
                }
            }

            trigKeyStr = (String) hashTrig.get("trigKey");
            oldTrigBody = (String) hashTrig.get("trigBody");
            // An update trigger whose header contains " of " is column-level, as created by the
            // other overload, and is not merged into; the check is case-insensitive on the header
            // text.
            if (actiontype.equalsIgnoreCase("update")) {
                String temp = trigKeyStr.toLowerCase();
                if (temp.indexOf(" of ") != -1) { throw new OperateException("Already exists a column update trigger on " + tablename); }
            }

        }

        // Argument building below mirrors the column-level overload: name/type pairs in al fill
        // ten slots, with dates converted by to_char.
        int num = al.size() / 2;

        String str1 = "CREATE TRIGGER " + trigername;
        String str2 = " " + actiontype + " ON " + tablename + " ";
        String str3 = "REFERENCING " + ref + "FOR EACH ROW " + "( ";
        String str4 = " execute procedure BCG_QueueMsg_DXP " + "( " + "\"" + quoteLiteral(typename) + "\"," + "\"" + quoteLiteral(getSchemaInfo() + "_"   + servicename) + "\","
                        + "\"" + actiontype + "\", ";
        String str5 = "";
        for (int i = 1; i < 11; i++) {
            if ((i - 1) < num) {
                String colname = (String) al.get((i - 1) * 2);
                String coltype = ((String) al.get((i - 1) * 2 + 1)).toLowerCase();
                if (coltype.equalsIgnoreCase("date")) {
                    str5 = str5 + "to_char(" + isNew + "." + colname + ",'%Y-%m-%d %H:%M:%S.%F50')";
                } else if (coltype.equalsIgnoreCase("datetime")) {
                    str5 = str5 + "to_char(" + isNew + "." + colname + ",'%Y-%m-%d %H:%M:%S%F50')";
                } else {
                    str5 = str5 + isNew + "." + colname;
                }
            } else {
                str5 = str5 + "\"\"";
            }
            if (i != 10) str5 = str5 + ",";
        }
        String str6 = "));";

        String strtriger = "";

        Statement stm = null;
        try {
            stm = con.createStatement();
            // When rebuilding, the statement is the stored header text (trigKeyStr) followed by
            // the merged body from buildTrigBody. The old trigger is dropped first because the
            // rebuilt one reuses its name.
            if (isReBuild) {
                strtriger = trigKeyStr + buildTrigBody(oldTrigBody, str4 + str5 + str6, servicename);
                stm.executeUpdate("drop trigger " + trigername);
            } else {
                // New trigger: header, event and table, REFERENCING clause, then the single
                // procedure call.
                strtriger = str1 + str2 + str3 + str4 + str5 + str6;
            }
            if (logger.isDebugEnabled()) logger.debug("add trigger : " + strtriger);
            stm.executeUpdate(strtriger);

            // The null mon_column makes addTriggerRecord leave MON_COLUMN unset, and
            // getTrigRecInfoByService later reads that as "", so deleteTrigger takes the
            // section-removal path for these records.
            addTriggerRecord(tablename, actiontype, trigername, servicename, typename, null);

        } catch (SQLException e) {
            logger.error("Failed to create triger on " + tablename + " :" + e.getMessage());
            throw new OperateException(e);
        } finally {
            try {
                if (stm != null) stm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear after add trigger");
            }
        }
        return true;
    }

    /**
     * Recreates the queue schema from scratch. It drops and recreates four tables, grants select
     * on three of them, then drops and recreates seven stored routines and grants execute on them.
     * Any existing queue data and trigger records are lost. Create failures throw, while grant
     * failures are only logged.
     */
    @Override
    public boolean initializeBCG() throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }

        Statement stm = null;

        // Queue table: one row per queued event. The ten MsgParam columns receive the ten trigger
        // arguments, MsgId is a serial used to order and address messages, and MsgStatus starts as
        // NEW.
        String strBCG_Msg = "create table BCG_MSG_DXP " + "(" + "MsgServiceId    integer not null," + "MsgTypeId       integer not null,"
                        + "MsgQueuedAt     datetime Year to Fraction(3) not null," + "MsgStatus       varchar(10) not null,"
                        + "MsgDeliveredAt  datetime Year to Second default null," + "MsgFailedText   varchar(255) default null,"
                        + "OperationType   varchar(10) not null," + "MsgParam1       varchar(180) default null,"
                        + "MsgParam2       varchar(180) default null," + "MsgParam3       varchar(180) default null,"
                        + "MsgParam4       varchar(180) default null," + "MsgParam5       varchar(180) default null,"
                        + "MsgParam6       varchar(180) default null," + "MsgParam7       varchar(180) default null,"
                        + "MsgParam8       varchar(180) default null," + "MsgParam9       varchar(180) default null,"
                        + "MsgParam10      varchar(180) default null," + "MsgId           serial,"
                        + "MsgSpid         integer default null," + "primary key(MsgId, MsgServiceId, MsgTypeId, MsgQueuedAt, MsgStatus)" + ");";

        String strBCG_Msg_Index1 = "create index idxBCG_Msg_idx0 on BCG_MSG_DXP ( MsgId )";

        // Maps type names to ids; the two unique indexes keep both the id and the name unique.
        String strBCG_MsgType = "create table BCG_MsgType_DXP " + "(" + "MsgTypeId      int," + "MsgTypeName    varchar(180),"
                        + "MsgTypeDesc    varchar(255)," + "MsgSprocName   varchar(92)," + "primary key(MsgTypeId, MsgTypeName)" + ");";

        String strBCG_MsgType_Index1 = "create unique index idxBCG_MsgType_idx0 on " + "BCG_MsgType_DXP ( MsgTypeId )";
        String strBCG_MsgType_Index2 = "create unique index idxBCG_MsgType_idx1 on "
                        + "BCG_MsgType_DXP  ( MsgTypeName)";

        // Maps service names (schema_service) to ids; unique on id and on name.
        String strBCG_MsgService = " create table BCG_MsgService_DXP " + "(" + "MsgServiceId    int,"
                        + "MsgServiceName  varchar(180)," + "MsgServiceDesc  varchar(255)," + "primary key(MsgServiceId, MsgServiceName)"
                        + ")";
        String strBCG_MsgService_Index1 = "create unique index idxBCG_MsgService_idx0 on " + "BCG_MsgService_DXP ( MsgServiceId )";
        String strBCG_MsgService_Index2 = "create unique index idxBCG_MsgService_idx1 on "
                        + "BCG_MsgService_DXP  ( MsgServiceName)";

        // Holds one record per trigger created by addTrigger. getTrigRecInfoByService queries it
        // by ServiceNameID, and MON_COLUMN marks column-level triggers.
        String strBCG_Trigger = "create table BCG_Trigger_DXP " + "(" + "ServiceNameID    varchar(100),"
                        + "TableName\t  varchar(255)," + "TypeName         varchar(180)," + "TriggerName      varchar(255),"
                        + "ActionType       varchar(60)," + "MON_COLUMN       varchar(100)" + ")";

        // Each table is dropped only if isObjExist reports it, then created together with its
        // indexes; the first failing statement stops the sequence and throws.
        try {
            stm = con.createStatement();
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
            logger.debug("Created  table BCG_MsgType_DXP.");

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
                logger.info("drop BCG_Trigger_DXP");
                stm.executeUpdate("drop table BCG_Trigger_DXP");
                logger.debug("Dropped the existing BCG_Trigger_DXP table");
            }
            logger.info("create BCG_Trigger_DXP");
            stm.executeUpdate(strBCG_Trigger);

        } catch (SQLException e) {
            logger.error("Failed to create BCG_DXP tables :" + e.getMessage());
            throw new OperateException(e);
        }

        // Grants run in their own try, so a failed grant is logged and initialization carries on
        // to the procedures; stm remains open for the next phase.
        try {
            stm.executeUpdate("grant select on BCG_MSG_DXP to public");
            stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
            stm.executeUpdate("grant select on BCG_MsgService_DXP to public");

        } catch (SQLException e) {
            logger.error("Failed to grant select on BCG_DXP tables :" + e.getMessage());
        }

        // Registers a service: the new id is max(MsgServiceId)+1, or 1 on an empty table. A null
        // description is replaced by the name plus a fixed suffix, and the procedure raises error
        // -746 unless exactly one row was inserted.
        String strBCG_AddMsgService = "create procedure BCG_AddMsgService_DXP "
                        + "(_MsgServiceName varchar(180),_MsgServiceDesc varchar(255) default null) returning integer; "
                        + "begin define MsgServiceId_ integer; define NumRows_ integer; "
                        + "if _MsgServiceDesc is null then let _MsgServiceDesc = _MsgServiceName || \" - description not supplied\"; "
                        + "end if; " + "let MsgServiceId_ = (select max(MsgServiceId) from BCG_MsgService_DXP); "
                        + "if MsgServiceId_ is null then let MsgServiceId_ = 1; " + "else let MsgServiceId_ = MsgServiceId_ + 1; "
                        + "end if; "
                        + "insert into BCG_MsgService_DXP (MsgServiceId, MsgServiceName, MsgServiceDesc) values (MsgServiceId_, _MsgServiceName, _MsgServiceDesc); "
                        + "let NumRows_ = DBINFO('sqlca.sqlerrd2'); "
                        + "if NumRows_ != 1 then RAISE EXCEPTION -746, 0, \"ERROR: BCG_AddMsgService_DXP ServiceName \" "
                        + "|| _MsgServiceName || \" ServiceDesc \" || _MsgServiceDesc || \" inserted \" || NumRows_ || \" rows\"; "
                        + "end if; return MsgServiceId_; " + "end; " + "end procedure;";

        // Registers a message type the same way: next id is max+1 or 1, and the procedure raises
        // -746 unless the insert affected exactly one row.
        String strBCG_AddMsgType = "create procedure BCG_AddMsgType_DXP " + "( " + "_MsgTypeName  varchar(180), "
                        + "_MsgTypeDesc  varchar(255) default null, " + "_MsgSprocName varchar(92)  default \"\" " + " ) " + " "
                        + "returning integer; " + " begin " + " define MsgTypeId_ integer; " + " define NumRows_ integer; " + " "
                        + "let MsgTypeId_ = (select max(MsgTypeId) from BCG_MsgType_DXP); " + " " + "if MsgTypeId_ is null " + " then "
                        + " let MsgTypeId_ = 1; " + " else " + " let MsgTypeId_ = MsgTypeId_ + 1; " + " end if; " + " "
                        + "insert into BCG_MsgType_DXP (MsgTypeId, MsgTypeName, MsgTypeDesc, MsgSprocName) " + " "
                        + "values (MsgTypeId_, _MsgTypeName, _MsgTypeDesc, _MsgSprocName); " + " "
                        + "let NumRows_ = DBINFO('sqlca.sqlerrd2'); " + " " + "if NumRows_ != 1 " + " then " + " "
                        + "RAISE EXCEPTION -746, 0, \"ERROR: BCG_AddMsgType_DXP TypeName \" || _MsgTypeName "
                        + " || \" TypeDesc \" || _MsgTypeDesc || \" SprocName \" || _MsgSprocName "
                        + " || \" inserted \" || NumRows_ || \" rows\"; " + " " + "end if; " + " " + "return MsgTypeId_; " + " " + "end; "
                        + " " + "end procedure;";

        // Returns the type id and message id of the oldest NEW message for a service, or nulls if
        // none. When the plain select at the earliest MsgQueuedAt fails with error 284, the
        // handler re-selects with min(MsgId) among rows with that timestamp, returns that pair and
        // resumes.
        String strBCG_GetNextQueuedMsg = "create procedure " + getSchemaInfo()
                        + ".BCG_GetNextQuedMsg (_MsgServiceId int)" + " returning integer, integer;" + " begin"
                        + " define MsgQueuedAt_ datetime year to fraction(3);" + " define NumRows_ integer;"
                        + " define MsgTypeId_ integer;" + " define MsgId_ integer;" + " on exception in (284, -284)" + " begin"
                        + " select MsgTypeId, MsgId into MsgTypeId_, MsgId_" + " from BCG_MSG_DXP"
                        + " where MsgServiceId = _MsgServiceId" + " and MsgStatus = 'NEW'"
                        + " and MsgQueuedAt = MsgQueuedAt_" + " and MsgId = (select min(MsgId)" + " from BCG_MSG_DXP"
                        + " where MsgServiceId = _MsgServiceId" + " and MsgStatus = 'NEW'" + " and MsgQueuedAt = MsgQueuedAt_); "
                        + " let NumRows_ = DBINFO('sqlca.sqlerrd2');" + " if NumRows_ = 0" + " then" + " let MsgTypeId_ = null;"
                        + " let MsgId_ = null;" + " end if;" + " return MsgTypeId_, MsgId_;" + " end;" + " end exception with resume;"
                        + " let MsgQueuedAt_ = (select min(MsgQueuedAt)" + " from BCG_MSG_DXP" + " where MsgServiceId = _MsgServiceId"
                        + " and MsgStatus = 'NEW');" + " if MsgQueuedAt_ is null" + " then" + " return null, null;" + " end if;  "
                        + " select MsgTypeId, MsgId into MsgTypeId_, MsgId_" + " from BCG_MSG_DXP"
                        + " where MsgServiceId = _MsgServiceId" + " and MsgStatus = 'NEW'" + " and MsgQueuedAt = MsgQueuedAt_;"
                        + " return MsgTypeId_, MsgId_;" + " end;" + " end procedure;";

        // Sets a message's status, delivery time and failure text, then commits. If the update did
        // not touch exactly one row, it re-reads the row to choose an error message, rolls back
        // and raises -746; any other exception also rolls back and raises.
        String strBCG_SetMsgQueueStatus = "create procedure " + getSchemaInfo() + ".BCG_SetMsgQueState (" + " _MsgId integer,"
                        + " _MsgStatus varchar(10)," + " _MsgFailedText varchar(255)" + " )" + " begin" + " define NumRows_ integer;"
                        + " define MsgTypeId_ integer;" + " define UpdatedStatus_ varchar(10);"
                        + " define UpdDeliveredAt_ datetime year to second;" + " define CurrentTime_ datetime year to second;"
                        + " on exception" + " begin" + " ROLLBACK WORK;" + " RAISE EXCEPTION -746, 0, \"ERROR: " + getSchemaInfo()
                        + ".BCG_SetMsgQueState, MsgId \"" + " || _MsgId || \" Status \" || _MsgStatus;" + " end;" + " end exception;"
                        + " select MsgTypeId into MsgTypeId_" + " from BCG_MSG_DXP" + " where MsgId = _MsgId;"
                        + " let CurrentTime_ = CURRENT year to second;" + " update BCG_MSG_DXP" + " set MsgStatus = _MsgStatus,"
                        + " MsgDeliveredAt = CurrentTime_," + " MsgFailedText = _MsgFailedText" + " where MsgId = _MsgId;"
                        + " let NumRows_ = DBINFO('sqlca.sqlerrd2');" + " if NumRows_ != 1" + " then"
                        + " select MsgStatus, MsgDeliveredAt into UpdatedStatus_, UpdDeliveredAt_" + " from BCG_MSG_DXP"
                        + " where MsgId = _MsgId;" + " if UpdatedStatus_ is null" + " then"
                        + " let UpdatedStatus_ = \"not SET\";" + " end if;" + " if UpdDeliveredAt_ is null" + " then"
                        + " let UpdDeliveredAt_ = \"1970-01-01 00:00:00\";" + " end if;"
                        + " if (UpdatedStatus_ = _MsgStatus) and (UpdDeliveredAt_ = CurrentTime_)" + " then" + " ROLLBACK WORK;"
                        + " RAISE EXCEPTION -746, 0, \"ERROR: " + getSchemaInfo()
                        + ".BCG_SetMsgQueState, it DID update but rowcount was zero\";" + " else" + " ROLLBACK WORK;"
                        + " RAISE EXCEPTION -746, 0, \"ERROR: " + getSchemaInfo() + ".BCG_SetMsgQueState, MsgId \" || _MsgId ||\" Status \""
                        + " || _MsgStatus || \" updated \" || NumRows_ || \" rows.\";" + " end if;" + " end if;" + " COMMIT WORK;"
                        + " end;" + " end procedure;";

        // Fetches the next NEW message for a service in one call via BCG_GetNextQuedMsg. It
        // returns nothing when there is none, marks the message PENDING when the second argument
        // is 'Y', and otherwise returns type id, type name, procedure name, message id and the ten
        // parameters.
        String strBCG_GetNextMsgInFull = "create function " + getSchemaInfo() + ".BCG_GetNextMsgInFu (" + " _MsgServiceId integer,"
                        + " _SetStateToPending varchar(1) default 'N'" + " )" + " returning" + " integer," + " char(180)," + " char(255),"
                        + " integer," + " char(180)," + " char(180)," + " char(180)," + " char(180)," + " char(180)," + " char(180),"
                        + " char(180)," + " char(180)," + " char(180)," + " char(180)" + " ;" + " begin"
                        + " define MsgTypeId_ integer;" + " define MsgId_ integer;" + " define SprocName_ varchar(255);"
                        + " define MsgParam1_ varchar(180);" + " define MsgParam2_ varchar(180);" + " define MsgParam3_ varchar(180);"
                        + " define MsgParam4_ varchar(180);" + " define MsgParam5_ varchar(180);" + " define MsgParam6_ varchar(180);"
                        + " define MsgParam7_ varchar(180);" + " define MsgParam8_ varchar(180);" + " define MsgParam9_ varchar(180);"
                        + " define MsgParam10_ varchar(180);" + " define MsgTypeName_ varchar(180);" + " define MsgInfo_ varchar(255);"
                        + " let MsgTypeId_, MsgId_ = " + getSchemaInfo() + ".BCG_GetNextQuedMsg(_MsgServiceId);" + " if MsgId_ is null"
                        + " then" + " return;" + " end if;" + " if _SetStateToPending = 'Y'" + " then" + " execute procedure "
                        + getSchemaInfo() + ".BCG_SetMsgQueState(MsgId_, 'PENDING', null);" + " end if;"
                        + " select MsgSprocName, MsgTypeName into SprocName_, MsgTypeName_" + " from BCG_MsgType_DXP"
                        + " where MsgTypeId = MsgTypeId_;"
                        + " select MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5," + " MsgParam6, MsgParam7, MsgParam8,"
                        + " MsgParam9, MsgParam10" + " into MsgParam1_, MsgParam2_, MsgParam3_, MsgParam4_, MsgParam5_,"
                        + " MsgParam6_, MsgParam7_, MsgParam8_, MsgParam9_, MsgParam10_" + " from BCG_MSG_DXP"
                        + " where MsgId = MsgId_;" + " return MsgTypeId_, MsgTypeName_, SprocName_, MsgId_, MsgParam1_,"
                        + " MsgParam2_, MsgParam3_, MsgParam4_, MsgParam5_, MsgParam6_," + " MsgParam7_, MsgParam8_, MsgParam9_,"
                        + " MsgParam10_;" + " end;" + " end function;";

        // Looks up a service id by name; it returns null when the name is unknown, since no
        // row-count check is made.
        String strBCG_MsgServiceId = "create procedure BCG_MsgServiceId_DXP " + "( _MsgServiceName varchar(180) )" + " "
                        + "returning integer; " + "begin " + "define MsgServiceId_ integer; "
                        + "select MsgServiceId into MsgServiceId_ " + "from BCG_MsgService_DXP "
                        + "where MsgServiceName = _MsgServiceName; " + "return MsgServiceId_; " + "end; "
                        + "end procedure;";

        // The procedure every generated trigger calls. It resolves type and service names to ids
        // and raises -746 if either is missing, which makes the triggering statement fail.
        // Otherwise it inserts a NEW row stamped with the current time, together with the
        // operation type and the ten parameters.
        String strBCG_QueueMsg = "create procedure BCG_QueueMsg_DXP " + "( " + "_MsgTypeName varchar(180), "
                        + "_MsgServiceName varchar(180), " + "_operationtype  varchar(10), " + "_MsgParam1 varchar(180) default null, "
                        + "_MsgParam2 varchar(180) default null, " + "_MsgParam3 varchar(180) default null, "
                        + "_MsgParam4 varchar(180) default null, " + "_MsgParam5 varchar(180) default null, "
                        + "_MsgParam6 varchar(180) default null, " + "_MsgParam7 varchar(180) default null, "
                        + "_MsgParam8 varchar(180) default null, " + "_MsgParam9 varchar(180) default null, "
                        + "_MsgParam10 varchar(180) default null " + ") " + "begin " + "define MsgTypeId_ integer; "
                        + "define MsgServiceId_ integer; " + "define NumRows_ integer; "
                        + "select MsgTypeId into MsgTypeId_ " + "from BCG_MsgType_DXP " + "where MsgTypeName = _MsgTypeName; "
                        + "let NumRows_ = DBINFO('sqlca.sqlerrd2'); " + "if NumRows_ = 0 " + "then "
                        + "RAISE EXCEPTION -746, 0, \"WARNING: TypeName \" || _MsgTypeName || " + "\" does not exist - not queueing message, returning fail\"; "
                        + "end if; " + "select MsgServiceId into MsgServiceId_ " + "from BCG_MsgService_DXP "
                        + "where MsgServiceName = _MsgServiceName; " + "let NumRows_ = DBINFO('sqlca.sqlerrd2'); " + "if NumRows_ = 0 "
                        + "then " + "RAISE EXCEPTION -746, 0, \"WARNING: ServiceName \" || _MsgServiceName || "
                        + "\" doesn't have a service defined - returning fail\"; " + "end if; " + "insert into BCG_MSG_DXP "
                        + "( " + "MsgServiceId, MsgTypeId, operationtype, MsgQueuedAt, MsgStatus, MsgDeliveredAt, " + "MsgFailedText, "
                        + "MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, " + "MsgParam6, MsgParam7, MsgParam8, "
                        + "MsgParam9, MsgParam10 " + ") values( MsgServiceId_, MsgTypeId_,_operationtype, CURRENT year to fraction, " + "\"NEW\", null, null, "
                        + "_MsgParam1, _MsgParam2, _MsgParam3, _MsgParam4, _MsgParam5, " + "_MsgParam6, _MsgParam7, _MsgParam8, "
                        + "_MsgParam9, _MsgParam10 " + "); " + "end; " + "end procedure;";

        logger.info("creat procedure");
        // Each routine is dropped if present, then created. BCG_GetNextMsgInFu is created after
        // BCG_GetNextQuedMsg and BCG_SetMsgQueState, the two routines it calls.
        try {

            if (isObjExist(null, "BCG_AddMsgService_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
                logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");
            }
            logger.info("strBCG_AddMsgService = " + strBCG_AddMsgService);
            stm.executeUpdate(strBCG_AddMsgService);
            logger.debug("Created  procedure " + getSchemaInfo() + "." + getSchemaInfo() + ".BCG_AdMsgService.");

            if (isObjExist(null, "BCG_AddMsgType_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
                logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");
            }
            stm.executeUpdate(strBCG_AddMsgType);
            logger.debug("Created  procedure BCG_AddMsgType_DXP.");

            // Three routines are created under the getSchemaInfo() owner prefix, so their drops
            // and grants must use the same qualified name.
            if (isObjExist(null, "BCG_GetNextQuedMsg", false)) {
                stm.executeUpdate("drop procedure " + getSchemaInfo() + ".BCG_GetNextQuedMsg");
                logger.debug("Dropped the existing BCG_GetNextQueuedMsg_DXP procedure");
            }
            stm.executeUpdate(strBCG_GetNextQueuedMsg);
            logger.debug("Created  procedure BCG_GetNextQueuedMsg_DXP.");

            if (isObjExist(null, "BCG_SetMsgQueState", false)) {
                stm.executeUpdate("drop procedure " + getSchemaInfo() + ".BCG_SetMsgQueState");
                logger.debug("Dropped the existing BCG_SetMsgQueueStatus_DXP procedure");
            }
            stm.executeUpdate(strBCG_SetMsgQueueStatus);
            logger.debug("Created  procedure BCG_SetMsgQueueStatus_DXP.");

            if (isObjExist(null, "BCG_GetNextMsgInFu", false)) {
                stm.executeUpdate("drop function " + getSchemaInfo() + ".BCG_GetNextMsgInFu");
                logger.debug("Dropped the existing BCG_GetNextMsgInFull_DXP procedure");
            }
            stm.executeUpdate(strBCG_GetNextMsgInFull);
            logger.debug("Created procedure BCG_GetNextMsgInFull_DXP.");

            if (isObjExist(null, "BCG_MsgServiceId_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
                logger.debug("Dropped the existing BCG_MsgServiceId_DXP procedure");
            }
            stm.executeUpdate(strBCG_MsgServiceId);
            logger.debug("Created  procedure BCG_MsgServiceId_DXP.");

            if (isObjExist(null, "BCG_QueueMsg_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
                logger.debug("Dropped the existing BCG_QueueMsg_DXP procedure");
            }
            stm.executeUpdate(strBCG_QueueMsg);
            logger.debug("Created  procedure BCG_QueueMsg_DXP.");
        } catch (SQLException e) {
            logger.error("Failed to create BCG_DXP procedure :" + e.getMessage());
            throw new OperateException(e);
        }

        // Grant failures are logged, not thrown. The finally closes stm, the statement shared by
        // all three phases, on this path only: earlier throws leave it open.
        try {
            stm.executeUpdate("grant execute on BCG_AddMsgService_DXP to public");
            stm.executeUpdate("grant execute on BCG_AddMsgType_DXP to public");
            stm.executeUpdate("grant execute on " + getSchemaInfo() + ".BCG_SetMsgQueState to public");
            stm.executeUpdate("grant execute on " + getSchemaInfo() + ".BCG_GetNextMsgInFu to public");
            stm.executeUpdate("grant execute on " + getSchemaInfo() + ".BCG_GetNextQuedMsg to public");
            stm.executeUpdate("grant execute on BCG_MsgServiceId_DXP to public");
            stm.executeUpdate("grant execute on BCG_QueueMsg_DXP to public");
        } catch (SQLException e) {
            logger.error("Failed to grant execute on BCG_DXP procedure :" + e.getMessage());
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
                logger.error("Failed to Clear after initalizeBCG");
            }
        }
        return true;
    }

    /**
     * Registers the service under schema + "_" + servicename, the exact string that generated
     * triggers pass to BCG_QueueMsg_DXP; e.g. schema "app" and service "orders" give "app_orders".
     */
    @Override
    public boolean addService(String servicename) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }

        CallableStatement cstm = null;
        String stradd = "{call BCG_AddMsgService_DXP" + "(?,?)}";
        try {
            cstm = con.prepareCall(stradd);
            cstm.setString(1, getSchemaInfo() + "_" + servicename);
            cstm.setString(2, "");
            cstm.execute();
        } catch (SQLException e) {
            logger.error("Failed to Add MsgService " + e.getMessage());
            throw new OperateException(e);
        } finally {
            try {
                if (cstm != null) cstm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear after add MsgService " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Registers a message type under the plain typename, which triggers pass as their first
     * argument; description and procedure name are sent as empty strings.
     */
    @Override
    public boolean addType(String typename) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }
        CallableStatement cstm = null;
        try {
            String stradd = "{call BCG_AddMsgType_DXP" + "(?, ?, ?)}";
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
                if (cstm != null) cstm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear after add MsgType " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Reads the catalog definition of the trigger on a table for one event. It returns trigName,
     * trigKey (header text), trigNew or trigOld (correlation names) and trigBody (action text), or
     * null when there is no such trigger or any error occurs.
     */
    protected Hashtable ifExitSameTriggerOnTable(String tableName, String action) {
        Hashtable hash = new Hashtable();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Drops an owner prefix, since systables.tabname holds the bare name: "own.orders"
            // gives "orders", and a name without a dot is kept whole because indexOf returns -1.
            int temp = tableName.indexOf(".");
            tableName = tableName.substring(temp + 1);
            String act = "";
            // Maps the action to the single-letter systriggers.event code; any value other than
            // insert or update is treated as delete.
            if (action.equalsIgnoreCase("insert")) act = "I";
            else if (action.equalsIgnoreCase("update")) act = "U";
            else act = "D";

            // datakey 'D' rows hold the trigger header text; only the first matching header is
            // used.
            String sql = " select trig.trigname,trig.old,trig.new,body.data from "
                            + " systrigbody body,systriggers trig,systables tables " + " where body.trigid = trig.trigid and "
                            + "trig.tabid = tables.tabid " + " and tables.tabname = ? and trig.event = ?"
                            + " and datakey = 'D'";
            // datakey 'A' rows hold the action body, possibly split across several rows that are
            // joined below in the order the query returns them.
            String sql2 = " select body.data from " + " systrigbody body,systriggers trig,systables tables " + " where body.trigid = trig.trigid and "
                            + "trig.tabid = tables.tabid " + " and tables.tabname = ? and trig.event = ?"
                            + " and datakey = 'A'";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, tableName);
            stmt.setString(2, act);
            rs = stmt.executeQuery();
            if (rs.next()) {
                hash.put("trigName", rs.getString("trigname"));
                hash.put("trigKey", rs.getString("data"));
                if (rs.getString("new") != null) hash.put("trigNew", rs.getString("new"));
                if (rs.getString("old") != null) hash.put("trigOld", rs.getString("old"));
            } else {
                // Returning here still runs the finally block, which closes the result set and
                // statement.
                return null;
            }
            rs.close();
            stmt.close();
            stmt = con.prepareStatement(sql2);
            stmt.setString(1, tableName);
            stmt.setString(2, act);
            rs = stmt.executeQuery();
            String trigData = "";
            while (rs.next()) {
                trigData += rs.getString("data");
                logger.info(rs.getString("data"));
            }
            // trigBody is the concatenation of every 'A' fragment, "" if there were none;
            // buildTrigBody and isBodyNull work on this combined text.
            hash.put("trigBody", trigData);
        } catch (Exception ex) {
            logger.error("Failed to get trigger " + ex.getMessage());
            hash = null;
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex) {
                logger.error("failed to close resource");
            }
        }
        return hash;
    }

    /**
     * True only if systriggers already holds a trigger with exactly this name; a query error is
     * reported as false.
     */
    @Override
    protected boolean ifExitSameTriggerName(String triggerName) {
        boolean isExit = false;
        PreparedStatement stm = null;
        try {
            String sql = " select * from systriggers where trigname=?";
            stm = con.prepareStatement(sql);
            stm.setString(1, triggerName);
            logger.info(sql);
            ResultSet rs = stm.executeQuery();
            if (rs.next())
                isExit = true;
            else
                isExit = false;
        } catch (Exception ex) {
            logger.error(" query triggerName error");
            isExit = false;
        }
        return isExit;
    }

    /**
     * Doubles embedded double quotes so the value can sit inside a double-quoted SQL literal, e.g.
     * ab"c becomes ab""c; null passes through as null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    // Drops the trailing ");" of the existing body and appends the new call wrapped in service markers.
    private String buildTrigBody(String oldBody, String newBody, String serviceName) {
        // Both inputs are trimmed first so the last two characters really are the terminators.
        // Example: new body "execute procedure X(...));" loses ");" and keeps "execute procedure
        // X(...)", and the appended "\n);" after the end marker then closes the action list.
        oldBody = oldBody.trim();
        newBody = newBody.trim();

        String trigBody = oldBody.substring(0, oldBody.length() - 2);
        // The comma separates the kept actions from the new call, and the marker line records
        // which service the following call belongs to.
        trigBody += ",\n" + BODY_BEGIN + serviceName + "\n";
        trigBody += newBody.substring(0, newBody.length() - 2);
        trigBody += "\n" + BODY_END + serviceName + "\n);";
        logger.info(trigBody);
        return trigBody;

    }

    /**
     * Removes the triggers recorded for a service. For each BCG_Trigger_DXP record it loads the
     * catalog definition, returns false if table, name, header or body is null, and otherwise
     * drops the trigger. Any exception inside the loop is rethrown as OperateException.
     */
    @Override
    public boolean deleteTrigger(String serviceNameID) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available"); }
        System.out.println("del serviceNameID");
        // serviceNameID is matched against the ServiceNameID column, which addTriggerRecord filled
        // from the servicename argument of addTrigger.
        ArrayList allTriggerRecords = getTrigRecInfoByService(serviceNameID);

        int num = allTriggerRecords.size();
        for (int i = 0; i < num; i++) {
            Hashtable trigRecord = (Hashtable) allTriggerRecords.get(i);
            try {
                // Uses the name from the record, not the table, so a trigger is found even if it
                // has been attached to another table.
                Hashtable hash = getTriggerInfoByName((String) trigRecord.get("trigName"));
                String trigTable = (String) trigRecord.get("trigTable");
                if (trigTable == null) return false;

                String trigName = (String) trigRecord.get("trigName");
                if (trigName == null) return false;

                String trigKey = (String) hash.get("trigKey");
                if (trigKey == null) return false;

                String trigData = (String) hash.get("trigBody");
                logger.info("Trig\u05b4\ufffd\ufffd\ufffd\ufffd---:" + trigData);
                if (trigData == null) return false;

                String mon_column = (String) trigRecord.get("mon_column");
                // A record with a monitored column (set by the column-level addTrigger) makes the
                // method drop that trigger and return immediately, so later records in the list
                // are not processed in this call.
                if (mon_column != null && !mon_column.equalsIgnoreCase("")) { return refurbishTrigger(trigName, ""); }
                // The delTrig result is not checked; the loop moves on to the next record.
                delTrig(trigTable, trigName, trigKey, trigData, serviceNameID);

            } catch (Exception e) {
                logger.error("Failed to drop trigger :" + e.getMessage());
                throw new OperateException(e);
            }
        }
        return true;
    }

    /**
     * Looks a trigger up by name and returns trigName, action (the event code), trigKey (header)
     * and trigBody (joined action fragments). It returns null if no header row exists; on an
     * exception it returns whatever had been filled in so far rather than null.
     */
    private Hashtable getTriggerInfoByName(String trigName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Hashtable hash = new Hashtable();

        try {
            sql = " SELECT trig.event,body.* FROM systrigbody body, systriggers trig "
                            + " WHERE body.trigid = trig.trigid AND trig.trigname = ? AND datakey = 'D'";
            String sql2 = " SELECT body.data FROM systrigbody body, systriggers trig "
                            + " WHERE body.trigid = trig.trigid AND trig.trigname = ? AND datakey = 'A'";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, trigName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                hash.put("trigName", trigName);
                hash.put("action", rs.getString("event"));
                hash.put("trigKey", rs.getString("data"));
                rs.close();
            } else {
                rs.close();
                return null;
            }

            stmt.close();
            stmt = con.prepareStatement(sql2);
            stmt.setString(1, trigName);
            rs = stmt.executeQuery();
            String trigData = "";
            while (rs.next()) {
                trigData += rs.getString("data");
                logger.info("----" + rs.getString("data"));
            }
            hash.put("trigBody", trigData);
        } catch (Exception ex) {
            logger.error("Failed to get trigger " + ex.getMessage());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception ex) {
                logger.error("failed to close resource");
            }
        }
        return hash;
    }

    /**
     * Returns one map per BCG_Trigger_DXP record for the service, with trigName, trigTable and
     * mon_column (null turned into ""). It returns null only when the connection is invalid, and
     * an empty list when the table is missing or the query fails.
     */
    private ArrayList getTrigRecInfoByService(String serviceNameID) {
        if (!isValid()) { return null; }
        PreparedStatement stm = null;
        ResultSet rs = null;
        String selectsql = null;
        ArrayList triggerRecordList = new ArrayList();

        selectsql = "select * from BCG_Trigger_DXP where ServiceNameID  = ?";
        try {
            // Checking for the table first means a schema that was never initialized gives an
            // empty list instead of a query error.
            if (isObjExist(null, "BCG_Trigger_DXP", true)) {
                stm = con.prepareStatement(selectsql);
                stm.setString(1, serviceNameID);
                rs = stm.executeQuery();
                while (rs.next()) {
                    Hashtable hash = new Hashtable();
                    hash.put("trigName", rs.getString("TriggerName"));
                    if (rs.getString("mon_column") == null) {
                        hash.put("mon_column", "");
                    } else {
                        hash.put("mon_column", rs.getString("mon_column"));
                    }
                    hash.put("trigTable", rs.getString("tablename"));
                    triggerRecordList.add(hash);
                }
                return triggerRecordList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :" + e.getMessage());
            return triggerRecordList;
        } finally {
            try {
                if (stm != null) stm.close();
                if (rs != null) rs.close();
            } catch (SQLException e) {
                logger.error("Failed to clear" + e.getMessage());
            }
        }
        return triggerRecordList;
    }

    /**
     * Computes the body with this service's marked section removed and logs it. Both outcomes of
     * isBodyNull then call refurbishTrigger with an empty statement, which only drops the trigger.
     */
    private boolean delTrig(String tableName, String trigName, String trigKey, String trigData, String serviceNameID) throws OperateException {
        trigKey = trigKey.trim();
        trigData = trigData.trim();
        String serStart = BODY_BEGIN + serviceNameID;
        String serEnd = BODY_END + serviceNameID;
        String newBody = "";

        // Uses BODY_BEGIN/BODY_END plus serviceNameID as the section markers, the same pattern
        // buildTrigBody writes with the service name it was given.
        newBody = replace(trigData, serStart, serEnd, "");
        logger.info("\ufffd\ufffdtrig--Body----:" + newBody);
        if (isBodyNull(newBody)) return refurbishTrigger(trigName, "");
        else return refurbishTrigger(trigName, "");

    }

    // Replaces the section from strStart to strEnd with newStr; an empty section leaves just ");".
    private String replace(String src, String strStart, String strEnd, String newStr) {
        // Any null argument yields "", and a source lacking either marker is returned unchanged;
        // indexOf finds the first occurrence of each marker.
        if (src == null || strStart == null || strEnd == null || newStr == null) return "";

        StringBuffer buffer = new StringBuffer();
        int indexStart = src.indexOf(strStart);
        int indexEnd = src.indexOf(strEnd);
        if (indexStart == -1 || indexEnd == -1) return src;

        buffer.append(src.substring(0, indexStart));
        buffer.append(newStr);
        // The span between the markers counts as empty when it is shorter than the start marker
        // plus two characters. Example: "abc--beginS--endS);" has start 3 and end 11; 8 is less
        // than 10, so the result is "abc);". Otherwise the text after the end marker is kept.
        if (indexEnd - indexStart < strStart.length() + 2) {
            buffer.append(");");
        } else buffer.append(src.substring(indexEnd + strEnd.length()));

        return buffer.toString();
    }

    /**
     * Drops the named trigger and, if trigSql is not empty, runs it as a replacement. An empty
     * trigSql returns true straight after the drop, with finally still closing the statement; any
     * SQL failure becomes OperateException.
     */
    private boolean refurbishTrigger(String trigName, String trigSql) throws OperateException {
        Statement stm = null;
        try {

            stm = con.createStatement();
            stm.executeUpdate("drop trigger " + trigName);
            if (trigSql.equalsIgnoreCase("")) return true;
            else stm.executeUpdate(trigSql);
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :" + e.getMessage());
            throw new OperateException(e);
        } finally {
            try {
                if (stm != null) stm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Inserts one BCG_Trigger_DXP row for a created trigger. The serviceName argument goes into
     * ServiceNameID, the column deleteTrigger later filters on.
     */
    private boolean addTriggerRecord(String tableName, String actionType, String triggerName, String serviceName, String typeName,
                                     String mon_column) throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available."); }
        PreparedStatement stm = null;
        String sql = null;
        // A null mon_column omits the column from the insert, so it stays null and is later read
        // back as ""; the placeholder count (5 or 6) must match the setString calls below.
        if (mon_column == null) {
            sql = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values (?,?,?,?,?)";
        } else {
            sql = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName,mon_column) values (?,?,?,?,?,? )";
        }
        logger.info(sql);

        try {
            stm = con.prepareStatement(sql);
            stm.setString(1, serviceName);
            stm.setString(2, actionType);
            stm.setString(3, tableName);
            stm.setString(4, typeName);
            stm.setString(5, triggerName);
            if (mon_column != null) stm.setString(6, mon_column);
            stm.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Failed to add BCG_Trigger_DXP = :" + e.getMessage());
            throw new OperateException(e);
        } finally {
            try {
                if (stm != null) stm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Reports whether the action list after "for each row" is effectively empty. It works on
     * lowercased text and takes the span from the first "(" after that phrase up to the last ")";
     * text without the phrase or without both parentheses returns false.
     */
    private boolean isBodyNull(String trigBody) {
        trigBody = trigBody.trim();
        trigBody = trigBody.toLowerCase();
        int index = trigBody.indexOf("for each row");
        if (index != -1) {
            int bodyStart = trigBody.indexOf("(", index);
            int bodyEnd = trigBody.lastIndexOf(")");
            String body = "";
            if (bodyStart != -1 && bodyEnd != -1) {
                // The span includes the opening parenthesis itself, e.g. "for each row ( );" gives
                // "(", length 1, so any span under 5 characters counts as empty.
                body = trigBody.substring(bodyStart, bodyEnd);
                body = body.trim();
            } else return false;

            if (body.equalsIgnoreCase("") || body.length() < 5) return true;
            else return false;
        }
        return false;
    }

    /**
     * Drops the six routines below when isObjExist reports them, using the schema-qualified names
     * for the three created with a prefix, then hands over to the superclass for its own cleanup.
     * A failed drop throws before the superclass step runs.
     */
    @Override
    protected boolean deleteBCGProc() throws OperateException {
        if (!isValid()) { throw new OperateException("DB connection is not available");

        }
        Statement stm = null;
        try {
            stm = con.createStatement();

            if (isObjExist(null, "BCG_GetNextQuedMsg", true)) {
                stm.executeUpdate("drop procedure " + getSchemaInfo() + ".BCG_GetNextQuedMsg");
                logger.debug("Dropped the existing " + getSchemaInfo() + ".BCG_GetNextQuedMsg procedure");
            }

            if (isObjExist(null, "BCG_SetMsgQueState", false)) {
                stm.executeUpdate("drop procedure " + getSchemaInfo() + ".BCG_SetMsgQueState");
                logger.debug("Dropped the existing " + getSchemaInfo() + ".BCG_SetMsgQueState procedure");
            }
            if (isObjExist(null, "BCG_GetNextMsgInFu", false)) {
                stm.executeUpdate("drop function " + getSchemaInfo() + ".BCG_GetNextMsgInFu");
                logger.debug("Dropped the existing " + getSchemaInfo() + ".BCG_GetNextMsgInFu procedure");
            }
            if (isObjExist(null, "BCG_MsgServiceId_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
                logger.debug("Dropped the existing BCG_MsgServiceId_DXP procedure");
            }
            if (isObjExist(null, "BCG_AddMsgService_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
                logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");
            }
            if (isObjExist(null, "BCG_AddMsgType_DXP", false)) {
                stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
                logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Failed to delete BCG_DXP procedures : " + e.getMessage());
            throw new OperateException(e);
        }

        finally {
            try {
                if (stm != null) stm.close();
            } catch (SQLException e) {
                logger.error("Failed to clear" + e.getMessage());
            }
        }

        // Runs only after every drop above succeeded, and its result becomes this method's result.
        return super.deleteBCGProc();
    }

}
