/*
 * Sets up and maintains three MySQL tables over the inherited connection: a message log, a
 * message-type catalogue and a service catalogue. initializeBCG drops any existing copy of each
 * table, recreates it with its unique indexes and then grants public read access. deleteBCGTable
 * drops the same three tables. addType and addService each insert one catalogue row through a
 * prepared statement and let auto_increment assign the id. Each method that runs SQL first checks
 * isValid() and rethrows SQL failures in its main work as OperateException, except that failed
 * grants are only logged; the trigger and procedure hooks issue no SQL and return a fixed result.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB operation for MySql
 * 
 */

public class MySqlDBOperate extends
      DBOperate
{

   private static final Logger logger = LoggerFactory.getLogger(MySqlDBOperate.class);

   /**
    * Reports success without issuing any SQL.
    */
   @Override
   protected boolean deleteBCGProc ()
         throws OperateException
   {
      //No stored procedures to delete for MySql
      return true;
   }

   @Override
   protected boolean deleteBCGTable ()
         throws OperateException
   {
      // Fails fast before any Statement is created, so nothing needs closing on this path.
      if (!isValid())
      {
         throw new OperateException("DB connection is not available");
      }
      Statement stm = null;

      try
      {
         // One Statement serves all three drops. Each drop runs only when isObjExist finds the
         // table, so an empty schema still ends in success. The first lookup passes true as the
         // third argument and the other two pass false, as initializeBCG does.
         stm = con.createStatement();

         //If table BCG_MSG_DXP exists
         //Remove table BCG_MSG_DXP
         if (isObjExist(null, "BCG_MSG_DXP", true))
         {
            stm.executeUpdate("drop table BCG_MSG_DXP");
            logger.debug("Dropped the existing BCG_MSG_DXP tables");
         }

         //If table BCG_MsgType_DXP exists
         //Remove table BCG_MsgType_DXP
         if (isObjExist(null, "BCG_MsgType_DXP", false))
         {
            stm.executeUpdate("drop table BCG_MsgType_DXP");
            logger.debug("Dropped the existing BCG_MsgType_DXP tables");
         }

         //If table BCG_MsgService_DXP exists
         //Remove table BCG_MsgService_DXP
         if (isObjExist(null, "BCG_MsgService_DXP", false))
         {
            stm.executeUpdate("drop table BCG_MsgService_DXP");
            logger.debug("Dropped the existing BCG_MsgService_DXP tables");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         logger.error("Failed to drop tables :" + e.getMessage());
         // The first failing drop aborts the rest, so tables already dropped stay dropped and
         // later ones remain; the finally block still closes the statement.
         throw new OperateException(e);
      }
      finally
      {
         try
         {
            if (stm != null)
            {
               stm.close();
            }
         }
         catch (SQLException e)
         {
            // A close failure is only logged, so it never masks the original exception or turns a
            // success into a failure.
            logger.error("Failed to clear " + e.getMessage());
         }
      }
      return true;
   }

   @Override
   public boolean initializeBCG ()
         throws OperateException
   {
      if (!isValid())
      {
         throw new OperateException("DB connection is not available.");
      }

      // All DDL is built up front. Each index name ends with getSchemaInfo(), so a schema info of
      // "S1" yields BCG_Msg_idx0_S1, and index names differ between schema infos.
      Statement stm = null;
      // MsgId is the auto_increment primary key and is declared last, so a positional insert into
      // this table must supply it as the final value.
      String strBCG_Msg = " create table BCG_MSG_DXP"
            + " ( MsgServiceId \tinteger, "
            + "MsgTypeId "
            + "integer, MsgQueuedAt \tdatetime, "
            + "MsgQueuedAtSeqNo \tinteger, "
            + "MsgStatus \tvarchar(10), "
            + "MsgDeliveredAt \tdate NULL, "
            + "MsgFailedText \tvarchar(255), "
            + "OperationType \tvarchar(10), "
            + "MsgParam1 \tvarchar(180), "
            + "MsgParam2 \tvarchar(180), "
            + "MsgParam3   varchar(180), "
            + "MsgParam4 \tvarchar(180), "
            + "MsgParam5  \tvarchar(180), "
            + "MsgParam6 \tvarchar(180), "
            + "MsgParam7 \tvarchar(180), "
            + "MsgParam8   varchar(180), "
            + "MsgParam9 \tvarchar(180), "
            + "MsgParam10 \tvarchar(180), "
            + "MsgId\t\tint NOT NULL auto_increment ,"
            + "PRIMARY KEY  (`MsgId`))";
      
      String strBCG_Msg_Index1 = "create unique index BCG_Msg_idx0_"
            + getSchemaInfo() + " on BCG_MSG_DXP ( MsgId )";
      
      // This column order fixes the four positional values that addType inserts: id, name,
      // description and procedure name.
      String strBCG_MsgType="create table BCG_MsgType_DXP ( "
+ "MsgTypeId    \tint NOT NULL auto_increment,"
+ "MsgTypeName     varchar(180),"
+ "MsgTypeDesc     varchar(255),"
+ "MsgSprocName    varchar(92),"
+ "PRIMARY KEY  (`MsgTypeId`))";
      
      String strBCG_MsgType_Index1 = "create unique index BCG_MsgType_idx0_"
            + getSchemaInfo() + " on BCG_MsgType_DXP ( MsgTypeId )";
    
      // The unique index on MsgTypeName makes a second addType with the same name fail with a
      // SQLException.
      String strBCG_MsgType_Index2 = "create unique index BCG_MsgType_idx1_"
            + getSchemaInfo() + " on BCG_MsgType_DXP  ( MsgTypeName)";
      String strBCG_MsgType_Index3 = "create unique index BCG_MsgType_idx2_"
            + getSchemaInfo() + " on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";
      
      // The three columns here, id, name and description, match the three values inserted by
      // addService.
      String strBCG_MsgService=" create table BCG_MsgService_DXP ("
                            + "MsgServiceId    int NOT NULL auto_increment,"
                      + "MsgServiceName  varchar(180),"
                      + "MsgServiceDesc  varchar(255),"
                      + "PRIMARY KEY  (`MsgServiceId`))";
      
      String strBCG_MsgService_Index1 = "create unique index BCG_MsgService_idx0_"
            + getSchemaInfo() + " on BCG_MsgService_DXP ( MsgServiceId )";
      
      // Because MsgServiceName is unique, adding the same prefixed service name twice fails.
      String strBCG_MsgService_Index2 = "create unique index BCG_MsgService_idx1_"
            + getSchemaInfo() + " on BCG_MsgService_DXP  ( MsgServiceName)";
      
      String strBCG_MsgService_Index3 = "create unique index BCG_MsgService_idx2_"
            + getSchemaInfo() + " on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";
      try
      {
         stm = con.createStatement();
         // Unlike deleteBCGTable, these lookups pass dbname as the first argument. Each table is
         // dropped if present and then recreated. Its indexes are created only after the table
         // exists; in the other order the index statements would fail.
         if (isObjExist(dbname, "BCG_MSG_DXP", true))
         {
           logger.info("drop BCG_MSG_DXP");
            stm.executeUpdate("drop table BCG_MSG_DXP");
            logger.debug("Dropped the existing BCG_MSG_DXP table");
         }
        
        logger.info("create BCG_MSG_DXP");
         stm.executeUpdate(strBCG_Msg);
         stm.executeUpdate(strBCG_Msg_Index1);

         logger.debug("Created  table BCG_MSG_DXP.");

         // BCG_MsgType_DXP

         if (isObjExist(dbname, "BCG_MsgType_DXP", false))
         {
        logger.info("drop BCG_MsgType_DXP");
            stm.executeUpdate("drop table BCG_MsgType_DXP");
            logger.debug("Dropped the existing BCG_MsgType_DXP table");
         }
        
        logger.info("create BCG_MsgType_DXP");
          logger.info("BCG_MSG_DXP = "+strBCG_MsgType);
         stm.executeUpdate(strBCG_MsgType);
         stm.executeUpdate(strBCG_MsgType_Index1);
         stm.executeUpdate(strBCG_MsgType_Index2);
         stm.executeUpdate(strBCG_MsgType_Index3);
         logger.debug("Created  table BCG_MsgType_DXP.");

         // BCG_MsgService_DXP

        
         if (isObjExist(dbname, "BCG_MsgService_DXP", false))
         {
            logger.info("drop table BCG_MsgService_DXP");
            stm.executeUpdate("drop table BCG_MsgService_DXP");
            logger.debug("Dropped the existing BCG_MsgService_DXP table");
         }


         stm.executeUpdate(strBCG_MsgService);
         stm.executeUpdate(strBCG_MsgService_Index1);
         stm.executeUpdate(strBCG_MsgService_Index2);
         stm.executeUpdate(strBCG_MsgService_Index3);

         logger.debug("Created  table BCG_MsgService_DXP.");
      
      }
      catch (SQLException e)
      {
         // Tables created before the failing statement remain in place. The statement is closed
         // here because throwing skips the finally block below.
         logger.error("Failed to create BCG_DXP tables :"
               + e.getMessage());
         closeStatement(stm);
         throw new OperateException(e);
      }

      try
      {
         // Grants run only after all three tables exist. A failed grant is logged and not
         // rethrown, so the method still returns true.
         stm.executeUpdate("grant select on BCG_MSG_DXP to public");
         stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
         stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
      
      }
      catch (SQLException e)
      {
         logger.error("Failed to grant select on BCG_DXP tables :"
               + e.getMessage());
         
      }
      finally
      {
         try
         {
            // stm is non-null here, because any failure to create it leaves through the first
            // catch, which throws.
            stm.close();
         }
         catch (SQLException e)
         {
            logger.error("Failed to clear after initialize BCG_DXP");
         }
      }
      
      
    return true;
   }



   @Override
   public boolean addType (String typename)throws OperateException
   {
      if (!isValid())
      {
         throw new OperateException("DB connection is not available.");
      }

      PreparedStatement stm = null;

      String insertsql = null;
      // The leading null lets auto_increment assign MsgTypeId. Only MsgTypeName is bound; the
      // description and procedure-name columns stay null. For example, addType("ORDER") stores
      // (next id, 'ORDER', null, null).
      insertsql = "insert into BCG_MsgType_DXP values (null,?,null ,null)";


      try
      {
         stm = con.prepareStatement(insertsql);
         stm.setString(1, typename);
         stm.executeUpdate();

      }
      catch (SQLException e)
      {
         logger.error("Failed to add MsgTypeName = " + typename + ":"
               + e.getMessage());
         // Duplicate names rejected by the unique index on MsgTypeName arrive here and are
         // rethrown as OperateException.
         throw new OperateException(e);
      }
      finally
      {
         try
         {
            if (stm != null)
            {
               stm.close();
            }
         }
         catch (SQLException e)
         {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   @Override
   public boolean addService (String servicename)throws OperateException
   {
      if (!isValid())
      {
         throw new OperateException("DB connection is not available.");
      }
      PreparedStatement stm = null;

      String insertsql = null;

      // The stored service name is prefixed with the schema info
      String fullServiceName = getSchemaInfo() + "_" + servicename;
      // Only the prefixed name is bound. With schema info "S1" and servicename "orders" the row
      // holds 'S1_orders', while the error log below reports the bare "orders". MsgServiceId comes
      // from auto_increment and MsgServiceDesc stays null.
      insertsql = "insert into BCG_MsgService_DXP values (null,?,null )";

      logger.info(insertsql);

      try
      {
         stm = con.prepareStatement(insertsql);
         stm.setString(1, fullServiceName);
         stm.executeUpdate();

      }
      catch (SQLException e)
      {
         logger.error("Failed to add MsgServiceName = " + servicename + ":"
               + e.getMessage());
         throw new OperateException(e);
      }
      finally
      {
         try
         {
            if (stm != null)
            {
               stm.close();
            }
         }
         catch (SQLException e)
         {
            logger.error("Failed to clear" + e.getMessage());
         }
      }
      return true;
   }

   /**
    * Accepts every argument but creates nothing and returns false, so the caller is told the
    * trigger was not added.
    */
   @Override
   public boolean addTrigger (String tablename, ArrayList colname,
         String actiontype, String servicename, String typename, ArrayList al,
         String serviceNameID)
   {
      // Triggers are not created for MySql
      return false;
   }

   /**
    * Like the other overload, this runs no SQL and returns false whatever the arguments are.
    */
   @Override
   public boolean addTrigger (String tablename, String actiontype,
         String servicename, String typename, ArrayList al, String serviceNameID)
   {
      // Triggers are not created for MySql
      return false;
   }

   @Override
   protected boolean deleteAllTriggers () throws OperateException
   {
      //No triggers to delete for MySql
      return true;
   }

   /**
    * This delete hook and the two around it run no SQL and return true for any serviceNameID, null
    * included.
    */
   @Override
   public boolean deleteTrigger (String serviceNameID)
         throws OperateException
   {
      //No triggers to delete for MySql
      return true;
   }

   @Override
   public boolean deleteTriggerRecord (String serviceNameID)
         throws OperateException
   {
      //No trigger records to delete for MySql
      return true;
   }



}
