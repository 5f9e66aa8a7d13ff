/*
 * Static JDBC helpers that read table structure and rows through connections borrowed from
 * SystemDbPool, with each method taking its own connection and closing it before returning.
 * getTableColumns reads column metadata and primary keys, and getMapTableDatas calls it first to
 * learn the columns, then turns every row into a column-to-string map. Table names are quoted
 * through DatabaseTools.getMetaNameByDBType, while the SQL handed to updateDatasBysql and
 * isExistDataBySql, and the where text given to getMapTableDatas, runs as written.
 */
package com.pelbevia.datasync.tools;

import com.pelbevia.datasync.model.TableMetadata;
import com.pelbevia.dip.database.SystemDbPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTableTools {
	
	private static final Logger log = LoggerFactory.getLogger(DatabaseTableTools.class);

	/**
	 * 根据表名获取表属性
	 * 
	 * @param tableName
	 * 表名
	 * @return 表所有属性
	 * @throws Exception
	 */
	public static List<TableMetadata> getTableColumns(String tableName) throws Exception {

		log.debug("Access to metadata of table by table_name '" + tableName + "'!");
		
		List<TableMetadata> columns = new ArrayList<TableMetadata>();
		
		// The always-false condition returns no rows, so the query serves only to expose column
		// names, types and sizes through its result-set metadata.
		String sql = "select * from " + DatabaseTools.getMetaNameByDBType(tableName) + " where 1=0";
		Connection connection = null;
		ResultSet result = null;
		Statement statement = null;
		ResultSet pkRSet = null;

		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection == null) {
				throw new Exception("Can't get db connection from SystemDbPool.");
			}
			statement = connection.createStatement();
			result = statement.executeQuery(sql);

			// 取主键属性
			DatabaseMetaData metaData = connection.getMetaData();
			// getPrimaryKeys matches the name as the catalog stores it: MySQL gets it unchanged,
			// and other databases get it folded to the case the driver reports. Column 4 of each
			// key row is COLUMN_NAME.
			pkRSet = metaData.getPrimaryKeys(null, null, "mysql".equals(DatabaseTools.getDBType()) ? tableName
					: (metaData.storesLowerCaseIdentifiers() ? tableName.toLowerCase() : tableName.toUpperCase()));
			List<String> keyColumnNames = new ArrayList<String>();

			while (pkRSet.next()) {
				keyColumnNames.add(pkRSet.getString(4));
			}

			ResultSetMetaData rsMeta = result.getMetaData();

			// JDBC column indexes start at 1, hence i + 1, and a column is flagged as key only
			// when its name equals a primary-key name exactly.
			for (int i = 0; i < rsMeta.getColumnCount(); i++) {
				String columnName = rsMeta.getColumnName(i + 1);
				int dataType = rsMeta.getColumnType(i + 1);
				Boolean primary = keyColumnNames.contains(columnName);
				int size = rsMeta.getColumnDisplaySize(i + 1);
				columns.add(new TableMetadata(columnName, dataType, primary, size));
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			// An SQLException from any close is rethrown and replaces an exception already leaving
			// the try block.
			try {
				if (pkRSet != null)
					pkRSet.close();
				if (result != null)
					result.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug("Metadatas of table by table_name '" + tableName + "' is "+columns+"!");
		return columns;
	}
	
	/**
	 * 根据表名获取表数据
	 * 
	 * @param tableName
	 * 表名
	 * @param whereSql
	 * 筛选语
	 * @return 表所有数据
	 * @throws Exception
	 */
	public static List<Map<String,String>> getMapTableDatas(String tableName,String whereSql) throws Exception{
		log.debug("Query datas from table_name '"+ tableName+"' by sql["+whereSql+"].");
		Connection connection = null;
		Statement statement = null;
    	ResultSet result = null;
    	List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
    	try {
			// Columns are read first, on a separate pooled connection, and their order fixes the
			// key order of every row map.
			List<TableMetadata> metaList = getTableColumns(tableName);
			// Starting with 1=1 lets whereSql be appended verbatim, so it must begin with a
			// connector: whereSql "and id='5'" yields select * from <quoted table> where 1=1  and
			// id='5'. A null or empty whereSql selects every row.
			String sql = "select * from "+DatabaseTools.getMetaNameByDBType(tableName)+" where 1=1 ";
			if(whereSql!=null&&!whereSql.equals(""))
				sql += " "+whereSql;
			
			connection = SystemDbPool.getInstance().getConnection();
			if (connection == null) {
				throw new Exception("Can't get db connection from SystemDbPool.");
			}
			statement = connection.createStatement();
			result = statement.executeQuery(sql);
			while (result.next()) {
				// Values are read with getString, so every column type becomes text and SQL NULL
				// becomes a null map value.
				Map<String,String> data = new LinkedHashMap<String,String>();
				for (TableMetadata meta : metaList) 
					data.put(meta.getName(), result.getString(meta.getName()));
				datas.add(data);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if(result!=null)
					result.close();
				if(statement!=null)
					statement.close();
				if(connection!=null)
					connection.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug("Query datas from table["+tableName+"] is "+ datas+".");
    	return datas;
	}
	
	/**
	 * 执行更新sql
	 * 
	 * @param sql
	 * 更新sql
	 */
	public static void updateDatasBysql(String sql) throws Exception {
		
		Connection connection = null;
		Statement statement = null;
		
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection == null) {
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
			statement = connection.createStatement();
			// No commit is issued here, so whether the change lasts depends on the pooled
			// connection's auto-commit setting.
			statement.execute(sql);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * 根据sql判断数据是否存在
	 * 
	 * @param sql
	 * 数据筛选sql
	 * return 是否存在数据
	 */
	public static Boolean isExistDataBySql(String sql) throws Exception{
		log.info("Is exists the data of table by sql:"+sql+"?");
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		Boolean flag = true;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if (connection == null) {
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
			statement = connection.createStatement();
			result = statement.executeQuery(sql);
			// The result is true exactly when the query returns at least one row, and the initial
			// true of flag is always overwritten once the query runs.
			if(result.next())
				flag = true;
			else
				flag = false;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(result!=null)
					result.close();
				if(statement!=null)
					statement.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info("The data of table by sql:'"+sql+"' exists:"+flag);
		return flag;
	}
}
