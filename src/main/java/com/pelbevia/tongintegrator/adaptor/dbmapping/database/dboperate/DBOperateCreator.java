/*
 * Maps a database type name, compared ignoring case, to a new DBOperate subclass that has no
 * connection yet and needs open before use. An unrecognized name returns null, and a null name
 * throws NullPointerException, so callers must check the result.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

public class DBOperateCreator {
   public static DBOperate getInstance (String dbtype) {
      if (dbtype.equalsIgnoreCase ("oracle")) {
         return new OracleDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("db2")) {
         return new Db2DBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("sqlserver")) {
         return new SqlServerDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("sybase")) {
         return new SybaseDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("informix")) {
         return new InformixDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("mysql")) {
         return new MySqlDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("maxdb")) {
         return new MaxDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("openbase")) {
         return new OpenBaseDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("postgresql")) {
         return new PostgreSqlDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("sr")) {
         return new SRDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("KingBase")) {
         return new KingBaseDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("DM")) {
         return new DMDBOperator();
      }
      else if (dbtype.equalsIgnoreCase ("sqlserver2005")) {
         return new SqlServerDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase ("mysql5")) {
         return new MySql5DBOperate ();
      }
      else if (dbtype.equalsIgnoreCase("xugu")) {
          return new XuguDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase("gbase8t")) {
           return new Gbase8tDBOperate ();
      }
      else if (dbtype.equalsIgnoreCase("gbase8s")) {
           return new Gbase8sDBOperate ();
      }
      else {
         // Any name not matched above falls through to null.
         return null;
      }
   }
}
