/*
 * Keeps one JDBC connection and provides the operations, shared by database-specific subclasses,
 * that manage a set of BCG_*_DXP bookkeeping tables and procedures and the triggers recorded in
 * BCG_Trigger_DXP. A connection must be set with one of the open methods before anything else,
 * because every query method first calls isValid() and throws OperateException when con is null or
 * closed. close() commits any pending work. isObjExist caches the lowercased names of the schema's
 * tables and BCG procedures in objal, so a run of existence checks passes refreshing true on the
 * first call and false on the rest to reuse one metadata read. Subclasses supply addTrigger and
 * initializeBCG, and deleteBCGSys tears everything down in the order triggers, procedures, tables.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come from DBOperateCreator.getInstance, which picks the subclass by database type
 * name; an instance holds no connection until open is called.
 */
public abstract class DBOperate {
   private static final Logger logger = LoggerFactory.getLogger(DBOperate.class);
   /**
    * The single connection every method uses; it is null until open is called, and it stays set,
    * though closed, after close().
    */
   protected Connection con = null;
   /**
    * Cache of lowercased table names and BCG-prefixed procedure names, filled by isObjExist; null
    * means it has not been read yet.
    */
   protected ArrayList objal = null;
   protected String dbname = "";//name of database
   protected String _url = "";//url of database
   protected  String _driver = "";//driver name of database
   protected String _usrname = "";// username
   protected String _usrpwd = "";//password

   /**
    * Passed as the schema pattern to getTables and getProcedures in isObjExist, so it decides
    * which schema's objects the existence checks can see.
    */
   protected String schemaInfo = "";//schema info of the tables

   /**
    * <p/>get user name</p>
    *
    * @return user name
    */
   public String getUserName() {
      return _usrname;
   }

   /**
    * <p/>get schema</p>
    *
    * @return schema
    */
   public String getSchemaInfo() {
      return schemaInfo;
   }

   /**
    * <p/>set schema</p>
    *
    * @param schemaInfo schema
    */
   public void setSchemaInfo(String schemaInfo) {
      this.schemaInfo = schemaInfo;
   }

   /**
    * Stores the connection settings, loads the driver and opens a connection with auto-commit off,
    * so nothing is committed until close() or an explicit commit. A missing driver or a connection
    * failure is logged and thrown as an OperateException.
    */
   public boolean open(String url, String driver, String usrname, String usrpwd) throws OperateException {
      _url = url;
      _driver = driver;
      _usrname = usrname;
      _usrpwd = usrpwd;

      try {
         // Loading the driver class registers it with DriverManager before the connection is
         // requested.
         Class.forName(driver);
         con = DriverManager.getConnection(url, usrname, usrpwd);
         con.setAutoCommit(false);
      }
      catch (ClassNotFoundException e) {
         logger.error("db driver not found.", e);
         throw new OperateException(e);
      }
      catch (SQLException e) {
         logger.error("conn db error.", e);
         throw new OperateException(e);
      }
      return true;
   }

   /**
    * Uses the given connection as is. Its auto-commit mode is not changed, and close() will commit
    * it if auto-commit is off, and close it.
    */
   public void open(Connection conn) {
      con = conn;
   }

   /**
    * Commits pending work and restores auto-commit when auto-commit is off, then closes the
    * connection. Failures are only logged. con is not reset, so isValid() reports false
    * afterwards because the connection is closed.
    */
   public void close() {
      if (con != null) {
         try {
            // The commit only runs when auto-commit is off; with auto-commit on, as after
            // deleteBCGTable, each statement was already committed.
            if (!con.getAutoCommit()) {
               con.commit();
               con.setAutoCommit(true);
            }
            con.close();
         }
         catch (SQLException e) {
            logger.error("close db conn error.", e);
         }
      }
   }

   /**
    * Closes a statement if there is one. A failure to close is only logged.
    */
   protected void closeStatement(Statement stm) {
      if (stm != null) {
         try {
            stm.close();
         }
         catch (SQLException e) {
            logger.error("close Statement error:", e);
         }
      }
   }

   public boolean addService(String servicename) throws OperateException {
      return false;
   }

   public boolean addType(String typename) throws OperateException {
      return false;
   }

   /**
    * Returns true when at least one row of BCG_MsgService_DXP has MsgServiceName equal to the
    * argument, and false when none does; a query error is logged and rethrown as OperateException.
    */
   public boolean isServiceExist(String servicenameId) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available.");
      }

      PreparedStatement stm = null;
      ResultSet rs = null;
      String sql = "select * from BCG_MsgService_DXP where MsgServiceName = ?";
      try {
         stm = con.prepareStatement(sql);
         stm.setString(1, servicenameId);
         rs = stm.executeQuery();
         // The early return still runs the finally block, so the result set and statement are
         // closed on both outcomes.
         if (!rs.next()) {
            return false;
         }
      }
      catch (SQLException e) {
         logger.error("select servicename error:" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (rs != null)
               rs.close();
            if (stm != null)
               stm.close();
         }
         catch (SQLException e) {
            logger.error("Failed to clear " + e.getMessage());
         }
      }

      return true;
   }

   /**
    * Same lookup as isServiceExist, made against MsgTypeName in BCG_MsgType_DXP.
    */
   public boolean isTypeNameExist(String typeName) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available.");
      }

      PreparedStatement stm = null;
      ResultSet rs = null;
      String sql = null;
      sql = "select * from BCG_MsgType_DXP where MsgTypeName = ?";
      try {
         stm = con.prepareStatement(sql);
         stm.setString(1, typeName);
         rs = stm.executeQuery();
         if (!rs.next()) {
            return false;
         }
      }
      catch (SQLException e) {
         e.printStackTrace();
         logger.error("Failed to select typename :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (rs != null)
               rs.close();
            if (stm != null)
               stm.close();
         }
         catch (SQLException e) {
            logger.error("Failed to clear " + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Returns true as soon as any of the four tables is found. Only the first check refreshes the
    * objal cache; the other three reuse that single metadata read.
    */
   public boolean isBcgExist() throws OperateException {
      if (this.isObjExist(null, "BCG_MSG_DXP", true)) {
         return true;
      }
      if (this.isObjExist(null, "BCG_MsgService_DXP", false)) {
         return true;
      }
      if (this.isObjExist(null, "BCG_MsgType_DXP", false)) {
         return true;
      }
      if (this.isObjExist(null, "BCG_Trigger_DXP", false)) {
         return true;
      }
      return false;
   }

   /**
    * <p/>Whether the connection is valid</p>
    *
    * @return true: valid; false: invalid.
    */
   public boolean isValid() {
      try {
         if (null == con || con.isClosed()) {
            logger.info("DB connection is not available.");
            return false;
         }
         else {
            return true;
         }
      }
      catch (Throwable e) {
         return false;
      }
   }

   /**
    * Hands out the shared connection itself, so work a caller does on it joins the same
    * transaction that close() commits.
    */
   public Connection getConnection() throws OperateException {
      if (isValid()) {
         return con;
      }
      else {
         throw new OperateException("DB connection is not available.");
      }
   }

   /**
    * Looks up objname, ignoring case, among the tables and BCG procedures of the schema in
    * schemaInfo. The cache is rebuilt when it was never filled or when refreshing is true;
    * otherwise the earlier list is reused, so objects created or dropped since then are not seen
    * until a refreshing call.
    */
   public boolean isObjExist(String cdbname, String objname, boolean refreshing) throws OperateException {

      if (!isValid()) {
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
            gmd = con.getMetaData();
            String schemaName = getSchemaInfo();
            //table
            rst = gmd.getTables(null, schemaName, "%", null);
            //procedure
            rsp = gmd.getProcedures(null, schemaName, "BCG%");
            // Column 3 is TABLE_NAME in getTables and PROCEDURE_NAME in getProcedures; lowercasing
            // lets "BCG_MsgType_DXP" match a name the database reports as "BCG_MSGTYPE_DXP".
            while (rst.next()) {
               strobj = rst.getString(3);
               objal.add(strobj.toLowerCase());
            }
            while (rsp.next()) {
               strobj = rsp.getString(3);
               objal.add(strobj.toLowerCase());
            }
         }
         catch (SQLException e) {
            logger.error("Failed to get db table and procedure context :" + e.getMessage());
            throw new OperateException(e);
         }
         finally {
            try {
               if (rsp != null) {
                  rsp.close();
               }
               if (rst != null) {
                  rst.close();
               }
            }
            catch (SQLException e) {
               logger.error("Failed to clear after getting db table and procedure context :" + e.getMessage());
            }
         }
      }

      logger.info(objname);
      if (objal == null) {
         return false;
      }
      // A null objname throws NullPointerException here.
      if (-1 == objal.indexOf(objname.toLowerCase())) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Generate a trigger name:
    * 'DXP', the table name without schema (first 12 letters if it has 14 or more), '_',
    * the upper-cased first letter of the action type, '_' and a random value.
    * Names longer than 30 characters are cut to 29.
    *
    * @param tablename
    * @param actiontype
    * @return String
    */
   protected String generateTriggerName(String tablename, String actiontype) {
      Random rm = new Random(System.currentTimeMillis());
      // Example: for "HR.EMPLOYEE_HISTORY" with action "insert", the last dot is at position 2, so
      // the name becomes "EMPLOYEE_HISTORY". Its 16 letters are cut to "EMPLOYEE_HIS", giving
      // "DXPEMPLOYEE_HIS_I_" plus the random number. Without a dot, index becomes 0 and the whole
      // name is kept.
      int index = tablename.lastIndexOf(".");
      if (index < 0)
         index = 0;
      else
         index++;
      tablename = tablename.substring(index, tablename.length());
      if (tablename.length() < 14)
         tablename = tablename.substring(0, tablename.length());
      else
         tablename = tablename.substring(0, 12);

      // An empty actiontype makes substring(0, 1) throw StringIndexOutOfBoundsException.
      String trigName = "DXP" + tablename + "_" + actiontype.substring(0, 1).toUpperCase() + "_" + rm
            .nextInt(Integer.MAX_VALUE);
      //if triggerName's length > body's char size, substr triggerName
      if (trigName.length() > 30) {
         return trigName.substring(0, 29);
      }
      else
         return trigName;
   }

   /**
    * <p/>Whether the same trigger exists on the table</p>
    *
    * @param tableName
    * @return true:exits  false: not exists
    */
   protected boolean ifExitSameTriggerOnTable(String tableName) {
      // In this class it always reports true.
      return true;
   }

   /**
    * <p/>Whether the same name trigger exists</p>
    *
    * @param triggerName
    * @return true:exits  false: not exists
    */
   protected boolean ifExitSameTriggerName(String triggerName) {
      // In this class it always reports true, so deleteTrigger drops every recorded trigger unless
      // a subclass overrides this method.
      return true;
   }

   /**
    * <p/>get trigger content</p>
    *
    * @param triggerName
    * @return trigger content
    */
   protected String getTriggerContent(String triggerName) {
      return null;
   }

   /**
    * create trigger
    *
    * @param tablename
    * @param actiontype
    * @param servicename
    * @param typename
    * @param al  include ArrayList list (String colname; String coltype)
    * @param serviceNameID
    * @return true: succ;
    * @throws OperateException
    */
   public abstract boolean addTrigger(String tablename, String actiontype, String servicename,
         String typename, ArrayList al, String serviceNameID) throws OperateException;

   /**
    * Variant that also takes a ccolname list; like the one above, each database subclass
    * implements it.
    */
   public abstract boolean addTrigger(String tablename, ArrayList ccolname, String actiontype, String servicename,
         String typename, ArrayList al, String serviceNameID) throws OperateException;

   /**
    * create cycle trigger
    *
    * @param tablename
    * @param actiontype
    * @param servicename
    * @param typename
    * @param al  include ArrayList list (String colname; String coltype)
    * @param serviceNameID
    * @return
    * @throws OperateException
    */
   public boolean addCycleTrigger(String tablename, String actiontype, String servicename,
         String typename, ArrayList al, String serviceNameID) throws OperateException {
      return false;
   }

   /**
    * create cycle trigger
    *
    * @param tablename
    * @param ccolname
    * @param actiontype
    * @param servicename
    * @param typename
    * @param al  include ArrayList list (String colname; String coltype)
    * @param serviceNameID
    * @return
    * @throws OperateException
    */
   public boolean addCycleTrigger(String tablename, ArrayList ccolname, String actiontype, String servicename,
         String typename, ArrayList al, String serviceNameID) throws OperateException {
      return false;
   }

   /**<p>Add a trigger record to table BCG_Trigger_DXP.</p>
    *
    *@param tableName
    *@param actionType
    *@param triggerName
    *@param serviceNameID
    *@param typeName
    *@return
    */
   protected boolean addTriggerRecord(String tableName, String actionType, String triggerName, String serviceNameID,
         String typeName) throws OperateException {

      // When auto-commit is off, as after open(url, ...), the inserted row is committed only by
      // close() or by a commit from the caller.
      if (!isValid()) {
         throw new OperateException("DB connection is not available.");
      }

      PreparedStatement stm = null;
      String sql = null;

      //insert into DB
      sql = "insert into BCG_Trigger_DXP(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values (?,?,?,?,? )";
      try {
         stm = con.prepareStatement(sql);
         stm.setString(1, serviceNameID);
         stm.setString(2, actionType);
         stm.setString(3, tableName);
         stm.setString(4, typeName);
         stm.setString(5, triggerName);
         stm.executeUpdate();
      }
      catch (SQLException e) {
         logger.error("Failed to add a BCG_Trigger_DXP record = :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear " + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Delete the records of the service from BCG_Trigger_DXP
    *
    * @param serviceNameID
    * @return
    */
   public boolean deleteTriggerRecord(String serviceNameID) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }

      PreparedStatement stm = null;
      String deletesql = null;

      // Removes every row for the service. Matching no row is not an error and still returns true.
      // The triggers themselves are dropped by deleteTrigger, not here.
      deletesql = "delete from BCG_Trigger_DXP where ServiceNameID  = ?";
      try {
         stm = con.prepareStatement(deletesql);
         stm.setString(1, serviceNameID);
         stm.executeUpdate();
      }
      catch (SQLException e) {
         e.printStackTrace();
         logger.error("Failed to delete BCG_Trigger_DXP = :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Update serviceType in the table of BCG_MsgType_DXP
    *
    * @param oldTypeName
    * @param newTypeName
    * @return
    */
   public boolean updateServiceType(String oldTypeName, String newTypeName) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }

      PreparedStatement stm = null;
      // Renames every BCG_MsgType_DXP row carrying oldTypeName, and returns true whether or not
      // any row matched.
      String sql = "update  BCG_MsgType_DXP set MsgTypeName = ? where MsgTypeName = ?";
      try {
         stm = con.prepareStatement(sql);
         stm.setString(1, newTypeName);
         stm.setString(2, oldTypeName);
         stm.executeUpdate();
      }
      catch (SQLException e) {
         e.printStackTrace();
         logger.error("Failed to delete BCG_Trigger_DXP = :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Get the specified trigger name from the BCG_Trigger_DXP table via the service Name Id
    *
    * @param serviceNameID
    * @param tableName
    * @param actionType
    * @param typeName
    * @return
    */
   public String getTriggerNameByService(String serviceNameID, String tableName, String actionType, String typeName)
         throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available.");
      }

      PreparedStatement stm = null;
      ResultSet rs = null;
      String selectsql = null;
      String triggerName = null;
      // Only the first matching row is read; when nothing matches, triggerName stays null and null
      // is returned.
      selectsql = "select TriggerName from BCG_Trigger_DXP where ServiceNameID  = ?"
            + " and TableName = ? and TypeName = ?"
            + " and ActionType = ?";
      try {
         stm = con.prepareStatement(selectsql);
         stm.setString(1, serviceNameID);
         stm.setString(2, tableName);
         // The placeholders follow the column order in the SQL, so typeName binds third and
         // actionType fourth, unlike the order of the parameters.
         stm.setString(3, typeName);
         stm.setString(4, actionType);
         rs = stm.executeQuery();
         if (rs.next()) {
            triggerName = rs.getString("TriggerName");
         }
      }
      catch (SQLException e) {
         e.printStackTrace();
         logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (rs != null) {
               rs.close();
            }
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return triggerName;
   }

   /**
    * Get all trigger names under the service, prefixed with the schema of their table if it has one
    *
    * @param serviceNameID
    * @return ArrayList
    */
   protected ArrayList getAllTriggerNameByService(String serviceNameID) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }

      PreparedStatement stm = null;
      ResultSet rs = null;
      String selectsql = null;
      String schemaName = null;
      String triggerName = null;
      ArrayList triggerNameList = new ArrayList();
      selectsql =
            "select TableName,TriggerName from BCG_Trigger_DXP where ServiceNameID  = ?";
      try {
         stm = con.prepareStatement(selectsql);
         stm.setString(1, serviceNameID);
         rs = stm.executeQuery();
         while (rs.next()) {
            schemaName = rs.getString(1);
            // Example: TableName "HR.ORDERS" with TriggerName "DXPORDERS_I_42" gives
            // "HR.DXPORDERS_I_42". "ORDERS", or a name whose only dot is at position 0, gives
            // plain "DXPORDERS_I_42". Only the text before the first dot is taken as the schema.
            int index = schemaName.indexOf(".");
            if (index > 0) {
               schemaName = schemaName.substring(0, index);
               triggerName = schemaName + "." + rs.getString(2);
            }
            else {
               schemaName = null;
               triggerName = rs.getString(2);
            }
            triggerNameList.add(triggerName);
         }
      }
      catch (SQLException e) {
         e.printStackTrace();
         logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
            if (rs != null) {
               rs.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return triggerNameList;
   }

   /**
    * Drop all triggers under the Service
    *
    * @param serviceNameID
    * @return
    */
   public boolean deleteTrigger(String serviceNameID) throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }
      Statement stm = null;
      String deletesql = null;
      // Names come back schema-qualified. The existence check below uses the bare trigger name,
      // while the drop statement uses the qualified one. Rows in BCG_Trigger_DXP are left for
      // deleteTriggerRecord.
      ArrayList allTriggerName = getAllTriggerNameByService(serviceNameID);
      int num = allTriggerName.size();
      // Each trigger gets its own Statement, which is closed in finally. The first failed drop
      // throws and stops the loop, so later triggers are not dropped.
      for (int i = 0; i < num; i++) {
         String tempTrigg = (String) allTriggerName.get(i);
         int index = tempTrigg.indexOf(".");
         if (index > 0)
            tempTrigg = tempTrigg.substring(index + 1);
         if (ifExitSameTriggerName(tempTrigg)) {
            deletesql = "drop trigger " + (String) allTriggerName.get(i);
            try {
               stm = con.createStatement();
               stm.executeUpdate(deletesql);
            }
            catch (SQLException e) {
               e.printStackTrace();
               logger.error("Failed to drop trigger :" + e.getMessage());
               throw new OperateException(e);
            }
            finally {
               try {
                  if (stm != null) {
                     stm.close();
                  }
               }
               catch (SQLException e) {
                  logger.error("Failed to clear" + e.getMessage());
               }
            }
         }
      }
      return true;
   }

   public abstract boolean initializeBCG() throws OperateException;

   public boolean repairBCG() throws OperateException {
      return true;
   }

   protected boolean deleteBCGTable() throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available.");
      }

      Statement stm = null;
      try {
         stm = con.createStatement();
         // Switching to auto-commit makes each drop take effect at once and leaves the connection
         // in auto-commit, so a later close() skips its commit.
         con.setAutoCommit(true);

         // Only the first check refreshes the cache. The later checks reuse it, which holds
         // because a dropped table is not checked again.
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
            logger.debug("Dropped the existing BCG_MsgTrigger tables");
         }
         if (isObjExist(null, "BCG_Data_DXP", false)) {
            stm.executeUpdate("drop table BCG_Data_DXP");
            logger.debug("Dropped the existing BCG_Data_DXP table");
         }
      }
      catch (SQLException e) {
         logger.error("Failed to delete BCG_DXP tables:" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   protected boolean deleteBCGProc() throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }
      Statement stm = null;
      try {
         stm = con.createStatement();
         // The refresh picks up the procedures, which are listed only because their names start
         // with BCG. Unlike deleteBCGTable, this method leaves auto-commit as it is.
         if (isObjExist(null, "BCG_AddMsgService_DXP", true)) {
            stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
            logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");
         }
         if (isObjExist(null, "BCG_AddMsgType_DXP", false)) {
            stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
            logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");
         }
         if (isObjExist(null, "BCG_QueueMsg_DXP", false)) {
            stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
            logger.debug("Dropped the existing " + getSchemaInfo() + ".BCG_Queue procedure");
         }
      }
      catch (SQLException e) {
         logger.error("Failed to delete BCG_DXP procedures :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Get all the serviceNameId's in BCG_Trigger_DXP
    *
    * @return ArrayList
    */
   protected ArrayList getAllService() throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }

      Statement stm = null;
      ResultSet rs = null;
      String selectsql = null;
      String serviceNameID = null;
      ArrayList serviceNameList = new ArrayList();
      selectsql = "select distinct ServiceNameID from BCG_Trigger_DXP";
      try {
         stm = con.createStatement();
         // When BCG_Trigger_DXP does not exist, the query is skipped and an empty list is returned
         // instead of an SQL error. The refresh also replaces the cache that later checks rely on.
         if (this.isObjExist(null, "BCG_Trigger_DXP", true)) {
            rs = stm.executeQuery(selectsql);
            while (rs.next()) {
               serviceNameID = rs.getString("ServiceNameID");
               serviceNameList.add(serviceNameID);
            }
         }
         logger.debug("Getted all distinct ServiceNameID.");
      }
      catch (SQLException e) {
         logger.error("Failed to selete distinct ServiceNameID from BCG_Trigger_DXP :" + e.getMessage());
         throw new OperateException(e);
      }
      finally {
         try {
            if (rs != null) {
               rs.close();
            }
            if (stm != null) {
               stm.close();
            }
         }
         catch (SQLException e) {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return serviceNameList;
   }

   /**
    * Delete all triggers names under the all services with BCG_Trigger_DXP
    *
    * @return boolean
    */
   protected boolean deleteAllTriggers() throws OperateException {
      if (!isValid()) {
         throw new OperateException("DB connection is not available");
      }
      String servicenameid = null;
      // Drops the triggers of each distinct service. The first failure in deleteTrigger propagates
      // and ends the loop.
      ArrayList al = getAllService();
      Iterator iter = al.iterator();
      while (iter.hasNext()) {
         servicenameid = (String) iter.next();
         this.deleteTrigger(servicenameid);
         logger.debug("deleted triggers under " + servicenameid + ".");
      }
      return true;
   }

   /**
    * delete BCG_DXP system
    *
    * @return boolean
    */
   public boolean deleteBCGSys() throws OperateException {
      System.out.println("begin delete BCG_DXP system");
      // Triggers go first because their names are read from BCG_Trigger_DXP, which deleteBCGTable
      // drops last. In this class each step returns true or throws OperateException, so an error
      // surfaces as an exception.
      if (!deleteAllTriggers()) {
         logger.error("delete triggers error");
         return false;
      }
      if (!deleteBCGProc()) {
         logger.error("delete procedures error");
         return false;
      }
      if (!deleteBCGTable()) {
         logger.error("delete tables error");
         return false;
      }

      return true;
   }

   /**
    *<p/> sub the string by index</p>
    *
    *@param indexName
    *@param len
    *<p/>
    */
   public static String subStringStr(String indexName, int len) {
      // Example: ("TRIGGER_NAME", 7) gives "TRIGGER"; a string no longer than len is returned
      // unchanged.
      if (indexName.length() > len) {
         indexName = indexName.substring(0, len);
      }
      return indexName;
   }
}
