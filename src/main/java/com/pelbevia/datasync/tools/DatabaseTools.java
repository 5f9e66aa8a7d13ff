/*
 * Derives a short database type from the configured JDBC driver class, quotes table names to match
 * it, and can open a direct DriverManager connection outside the pool. Connection settings are
 * read once at class load through PropertiesTool, with the password passed through
 * PlatFormAES.getDecryptResultStr.
 */
package com.pelbevia.datasync.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTools {
	private static Logger log = LoggerFactory.getLogger(DatabaseTools.class);
	
	private static String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
	private static String DRIVER_ORACLE1 = "oracle.jdbc.driver.OracleDriver";
	private static String DRIVER_EDB = "org.postgresql.Driver";
	private static String DRIVER_DB2 = "com.ibm.db2.jcc.DB2Driver";
	private static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	private static String DRIVER_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	private static final String url = PropertiesTool.readValue("./conf/sysdbpool.properties","url");
    private static final String className = PropertiesTool.readValue("./conf/sysdbpool.properties","driverClassName");
    private static final String user = PropertiesTool.readValue("./conf/sysdbpool.properties","username");
    private static final String password = com.pelbevia.dip.util.PlatFormAES.getDecryptResultStr(PropertiesTool.readValue("./conf/sysdbpool.properties","password"));
 
    
	public static Connection getConnectionDataBase() {
		log.info("Access to the database connection from properties file!");
		Connection connection = null;
		try {
			// Any failure, including an unknown driver class, is only logged and null is returned,
			// so callers must check for null.
			Class.forName(className);
			connection = DriverManager.getConnection(url,user,password);
		}catch(Exception e){
			log.error("error:", e);
		}
		log.info("database connection is "+connection+"!");
		return connection;
	}
	
	public static String getDBType()
	{
		String type = "";
		// Reads driverClassName again on every call. An unrecognised driver yields the empty
		// string, and a missing key leaves driverName null so that equals throws
		// NullPointerException.
		String driverName = PropertiesTool.readValue("./conf/sysdbpool.properties","driverClassName");
		if(driverName.equals(DRIVER_DB2))
			type = "db2";
		else if(driverName.equals(DRIVER_ORACLE)||driverName.equals(DRIVER_ORACLE1))
			type = "oracle";
		else if(driverName.equals(DRIVER_EDB))
			type = "edb";
		else if(driverName.equals(DRIVER_MYSQL))
			type = "mysql";
		else if(driverName.equals(DRIVER_SQLSERVER))
			type = "sqlServer";
		return type;
	}
	
   /**
    * 根据数据库的类型，获取不同的对应的的主键和表名
    * @param name
    * @return
    */
	public static String getMetaNameByDBType(String name)
	{
		String conversionName = name;
		String type = getDBType();
		// Embedded delimiters are doubled before wrapping: MySQL a`b becomes `a``b`, SQL Server
		// x]y becomes [x]]y] and Oracle user_info becomes "USER_INFO". db2 and unknown types
		// return the name unchanged.
		if(type.equals("db2"))
			conversionName = name;
		else if(type.equals("oracle"))
			conversionName = "\""+name.toUpperCase().replace("\"", "\"\"")+"\"";
		else if(type.equals("edb"))
			conversionName = "\""+name.replace("\"", "\"\"")+"\"";
		else if(type.equals("mysql"))
			conversionName = "`"+name.replace("`", "``")+"`";
		else if(type.equals("sqlServer"))
			conversionName = "["+name.replace("]", "]]")+"]";
		return conversionName;
	}
	

}
