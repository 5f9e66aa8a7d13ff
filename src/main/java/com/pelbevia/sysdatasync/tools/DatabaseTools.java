/*
 * Opens direct JDBC connections and adapts SQL identifiers to the configured database. Driver
 * class, URL, user and password are read from sysdbpool.properties through PropertiesTool when the
 * class loads, and the password is decrypted with PlatFormAES before use. getDBType maps the
 * configured driver class to a type tag, and getMetaNameByDBType uses that tag to quote a table or
 * column name the way the database expects.
 */
package com.pelbevia.sysdatasync.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTools {

	/**
	 * 日志
	 */
	private static Logger log = LoggerFactory.getLogger(DatabaseTools.class);
	
	
	private static String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
	
	private static String DRIVER_ORACLE1 = "oracle.jdbc.driver.OracleDriver";
	
	private static String DRIVER_EDB = "org.postgresql.Driver";
	
	private static String DRIVER_DB2 = "com.ibm.db2.jcc.DB2Driver";
	
	private static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	
	private static String DRIVER_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	
	/**
	 * These settings are read once at class initialisation and stay fixed for the life of the
	 * class.
	 */
	private static final String url = PropertiesTool.readValue("./conf/sysdbpool.properties","url");
	
	private static final String className = PropertiesTool.readValue("./conf/sysdbpool.properties","driverClassName");
	
	private static final String user = PropertiesTool.readValue("./conf/sysdbpool.properties", "username");
	
	private static final String password = com.pelbevia.dip.util.PlatFormAES.getDecryptResultStr(PropertiesTool.readValue("./conf/sysdbpool.properties","password"));
	
	
	
	/**
	 * Errors are logged, not thrown. The returned value is null if this call has not succeeded.
	 */
	public static Connection getConnectionDataBase(){
		log.info("Access to the database connection from properties file!");
		Connection connection = null;
		try {
			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName(className);
			connection = DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			log.error("error:",e);
		}
		log.info(new StringBuilder().append("database connection is ").append(connection).append("!").toString());
		return connection;
	}
	
	/**
	 * 获取数据库类型
	 * @return
	 */
	public static String getDBType(){
		// An unrecognised driver gives "", and getMetaNameByDBType then returns the name unchanged.
		String type = "";
		// The driver name is looked up again on every call, through PropertiesTool's cached
		// properties.
		String driverName = PropertiesTool.readValue("./conf/sysdbpool.properties","driverClassName");
		if(driverName.equals(DRIVER_DB2)){
			type = "db2";
		}else if(driverName.equals(DRIVER_ORACLE) || driverName.equals(DRIVER_ORACLE1)){
			type = "oracle";
		}else if(driverName.equals(DRIVER_EDB)){
			type = "edb";
		}else if(driverName.equals(DRIVER_MYSQL)){
			type = "mysql";
		}else if(driverName.equals(DRIVER_SQLSERVER)){
			type = "sqlServer";
		}
		return type;
	}
	/**
	 * 根据数据库类型转换表明或者字段
	 * @param name
	 * @return
	 */
	public static String getMetaNameByDBType(String name){
		String conversionName = name;
		String type = getDBType();
		if(type.equals("db2")){
			conversionName = name;
		}else if(type.equals("oracle")){
			// Oracle upper-cases the name and wraps it in double quotes, so server becomes
			// "SERVER". EDB keeps the case and only adds quotes.
			conversionName = new StringBuilder().append("\"").append(name.toUpperCase()).append("\"").toString();
		}else if(type.equals("edb")){
			conversionName = new StringBuilder().append("\"").append(name).append("\"").toString();
		}else if(type.equals("mysql")){
			// MySQL wraps the name in backticks and SQL Server in square brackets. DB2 and unknown
			// types return the name unchanged.
			conversionName = new StringBuilder().append("`").append(name).append("`").toString();
		}else if(type.equals("sqlServer")){
			conversionName = new StringBuilder().append("[").append(name).append("]").toString();
		}
		return conversionName;
	}
	
}
