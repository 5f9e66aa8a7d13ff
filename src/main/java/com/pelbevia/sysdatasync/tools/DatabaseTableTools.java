/*
 * JDBC helpers for the system database pool: they read column metadata, read rows as ordered maps
 * of column name to string value, run update statements, test whether a query returns rows, and
 * collect a parent table's rows together with rows from fixed child tables. Each public method
 * takes its own connection from SystemDbPool and closes its result sets, statements and connection
 * in finally. The child-table lookup borrows the caller's connection instead. Table names in the
 * main queries are quoted through DatabaseTools.getMetaNameByDBType, and where fragments are
 * appended as raw SQL text, so callers must supply syntactically complete fragments.
 */
package com.pelbevia.sysdatasync.tools;

import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.sysdatasync.TableRelation;
import com.pelbevia.sysdatasync.model.TableMetadata;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTableTools {

	private static final Logger log = LoggerFactory.getLogger(DatabaseTableTools.class);
	/**
	 * 根据表名获取表的字段
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public static List<TableMetadata> getTableColumns(String tableName) throws Exception{
		log.debug(new StringBuilder().append("Access to metadata of table by table_name '").append(tableName).append("'!").toString());
		List<TableMetadata> columns = new ArrayList<TableMetadata>();
		// "where 1=0" returns no rows but still exposes the column metadata, so the column list is
		// known without reading any data.
		String sql = new StringBuilder().append("select * from ").append(DatabaseTools.getMetaNameByDBType(tableName)).append(" where 1=0").toString();
		Connection connection = null;
		ResultSet result = null;
		Statement statement = null;
		ResultSet pkRSet = null;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if(connection!=null){
				statement = connection.createStatement();
				result = statement.executeQuery(sql);
				DatabaseMetaData metaData = connection.getMetaData();  
				// Primary keys are looked up with null catalog and schema under the table name in
				// the case the database stores (as given on MySQL, whose table names are case-sensitive).
				pkRSet = metaData.getPrimaryKeys(null, null, "mysql".equals(DatabaseTools.getDBType()) ? tableName
						: (metaData.storesLowerCaseIdentifiers() ? tableName.toLowerCase() : tableName.toUpperCase()));
				List<String> keyColumnNames = new ArrayList<String>();
				// Column 4 of the getPrimaryKeys result is COLUMN_NAME in JDBC.
				while (pkRSet.next()) {  
					keyColumnNames.add(pkRSet.getString(4));
				}  
				ResultSetMetaData rsMeta = result.getMetaData();
				// JDBC columns are 1-based, which is why each call uses i+1.
				for(int i = 0; i< rsMeta.getColumnCount(); i ++ ){
					String columnName = rsMeta.getColumnName(i+1);
					int dataType = rsMeta.getColumnType(i+1);
					// contains is case-sensitive, so a column is marked primary only when its name
					// matches the name the key metadata reports exactly.
					Boolean primary = keyColumnNames.contains(columnName);
					int size = rsMeta.getColumnDisplaySize(i+1);
					columns.add(new TableMetadata(columnName,dataType,primary,size));
				}
			}else{
				// A null pooled connection becomes a plain Exception. It is not caught by the
				// SQLException clause and goes straight to the caller.
				throw new Exception("Can't get db connection from SystemDbPool.");
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			try {
				if(pkRSet != null ){
					pkRSet.close();
				}if(result != null ){
					result.close();
				}if(statement != null ){
					statement.close();
				}if(connection != null ){
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug(new StringBuilder().append("Metadatas of table by table_name '").append(tableName).append("' is ").append(columns).append("!").toString());
		return columns;
	}
	
	/**
	 * 根据表名和条件SQL查找数据Map对象
	 * @param tableName 表名
	 * @param whereSql 条件SQL  可传null 或 ""
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String,String>> getMapTableDatas(String tableName,String whereSql) throws Exception{
		log.debug(new StringBuilder().append("Query datas from table_name '").append(tableName).append("' by sql[").append(whereSql).append("].").toString());
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
		try {
			// Metadata is read first, on its own pooled connection. Its column order fixes the key
			// order of every row map.
			List<TableMetadata> metaList = getTableColumns(tableName);
			
			// "where 1=1" lets whereSql begin with "and". For example, on MySQL the whereSql " and
			// status='1'" gives "select * from `t` where 1=1   and status='1'".
			String sql = new StringBuilder().append("select * from ").append(DatabaseTools.getMetaNameByDBType(tableName)).append(" where 1=1 ").toString();
			if(whereSql != null&&!whereSql.equals("")){
				sql = new StringBuilder().append(sql).append(" ").append(whereSql).toString();
			}
			
			connection = SystemDbPool.getInstance().getConnection();
			if(connection!=null){
				statement = connection.createStatement();
				result = statement.executeQuery(sql);
				while(result.next()){
					Map<String,String> data = new LinkedHashMap<String,String>();
					for(TableMetadata meta : metaList){
						// Values are read as strings by column name, so a SQL NULL becomes a null
						// map value.
						data.put(meta.getName(), result.getString(meta.getName()));
					}
					datas.add(data);
				}
			}else{
				throw new Exception("Can't get db connection from SystemDbPool.");
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			try {
				if(result != null ){
					result.close();
				}if(statement != null ){
					statement.close();
				}if(connection != null ){
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug(new StringBuilder().append("Query datas from table[").append(tableName).append("] is ").append(datas).append(".").toString());
		return datas;
	}
	
	/**
	 * 执行更新SQL
	 * @param sql
	 * @throws Exception
	 */
	public static void updateDatasBysql(String sql) throws Exception{
		Connection connection = null;
		Statement statement = null;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if(connection!=null){
				statement = connection.createStatement();
				// execute accepts any kind of statement. Its boolean result and any update count
				// are not used.
				statement.execute(sql);
			}else{
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			try {
				if(statement != null ){
					statement.close();
				}if(connection != null ){
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
	}
	/**
	 * 根据SQL查询表中是否存在数据
	 * @param sql sql
	 * @return true 存在 false 不存在
	 * @throws Exception 
	 */
	public static Boolean isExistDataBySql(String sql) throws Exception{
		log.info(new StringBuilder().append("Is exists the data of table by sql:").append(sql).append("?").toString());
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		Boolean flag = true;
		try {
			connection = SystemDbPool.getInstance().getConnection();
			if(connection!=null){
				statement = connection.createStatement();
				result = statement.executeQuery(sql);
				// The result is true when the query returns at least one row and false when it
				// returns none.
				if(result.next()){
					flag = true;
				}else{
					flag =false;
				}
			}else{
				log.error("Database connection is not open or closed!");
				throw new Exception("Database connection is not open or closed!");
			}
		} catch (Exception e) {
			throw e;
		} finally{
			try {
				if(result != null ){
					result.close();
				}if(statement != null ){
					statement.close();
				}if(connection != null ){
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.info(new StringBuilder().append("The data of table by sql:'").append(sql).append("' exists:").append(flag).toString());
		return flag;
	}
	
	/**
	 * mngNodeId is appended verbatim after "where 1=1" and ahead of whereSql, so it has to be a
	 * complete SQL fragment, typically one starting with "and". type picks which child relations
	 * apply and whether sync_src is overwritten with syncSrc.
	 */
	public static Map<String,List<Map<String,String>>> getMapTableDatas(String tableName,String whereSql,String mngNodeId, int type, String syncSrc) throws Exception{
		log.debug(new StringBuilder().append("Query datas from table_name '").append(tableName).append("' by sql[").append(whereSql).append("].").toString());
		Map<String,List<Map<String,String>>> map = new LinkedHashMap<String,List<Map<String,String>>>();
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
		try {
			String sql = new StringBuilder().append("select * from ").append(DatabaseTools.getMetaNameByDBType(tableName)).append(" where 1=1 ").toString();
			if(StringUtils.isNotBlank(mngNodeId)){
				sql = new StringBuilder().append(sql).append(" ").append(mngNodeId).toString();
			}
			if(whereSql != null&&!whereSql.equals("")){
				sql = new StringBuilder().append(sql).append(" ").append(whereSql).toString();
			}
			connection = SystemDbPool.getInstance().getConnection();
			if(connection!=null){
				statement = connection.createStatement();
				result = statement.executeQuery(sql);
				// The column metadata uses a second pooled connection while the main result set is
				// still open on this one.
				List<TableMetadata> metaList = getTableColumns(tableName);
				// New relation objects are built on each call. The matching child rows of every
				// parent row collect in each relation's datas list.
				List<TableRelation> list = getTableRelationMap(tableName, type);
				while(result.next()){
					Map<String,String> data = new LinkedHashMap<String,String>();
					for(TableMetadata meta : metaList){
						// With type 1, the sync_src value is replaced by syncSrc, which may be
						// null, instead of the stored value.
						if("sync_src".equals(meta.getName()) && type == 1){
							data.put(meta.getName(), syncSrc);
						}else{
							data.put(meta.getName(), result.getString(meta.getName()));
						}
					}
					
					for(TableRelation tableRelation : list){
						// Each parent row's value in the relation's key column selects its child
						// rows. The query runs on the same connection while the parent result set
						// is still being read.
						getChildTableDataMap(connection, tableRelation, result.getString(tableRelation.getKeyName()), type, syncSrc);
					}
					
					datas.add(data);
				}
				
				// The parent table is added only when it has rows, and child tables follow in
				// relation order. The LinkedHashMap keeps that order for the caller.
				if(datas.size()>0){
					map.put(tableName, datas);
				}
				
				for(TableRelation tableRelation : list){
					if(tableRelation.getDatas().size()>0){
						map.put(tableRelation.getChildTableName(), tableRelation.getDatas());
					}
				}
			}else{
				throw new Exception("Can't get db connection from SystemDbPool.");
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			try {
				if(result != null ){
					result.close();
				}if(statement != null ){
					statement.close();
				}if(connection != null ){
					connection.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		log.debug(new StringBuilder().append("Query datas from table[").append(tableName).append("] is ").append(map).append(".").toString());
		return map;
	}

	private static void getChildTableDataMap(Connection connection,TableRelation relation,String id, int type, String syncSrc) throws SQLException {
		// For example, for the relation ("server","id","server_ip","server_id") and a parent id of
		// 7, the query is "select * from server_ip where server_id='7'".
		String whereSql = new StringBuilder().append(" where ").append(relation.getForeignKeyName()).append("='").append(id).append("'").toString();
		log.debug(new StringBuilder().append("Query datas from table_name '").append(relation.getChildTableName()).append("' by sql[").append(whereSql).append("].").toString());
		Map<String,String> data = new LinkedHashMap<String,String>();
		Statement statement = null;
		ResultSet result = null;
		String sql = new StringBuilder().append("select * from ").append(relation.getChildTableName()).toString();
		sql = new StringBuilder().append(sql).append(whereSql).toString();
		try {
			statement = connection.createStatement();
			result = statement.executeQuery(sql);
			while(result.next()){
				data = new LinkedHashMap<String,String>();
				// Child values are keyed by the columns in the relation's child metadata list, not
				// by the columns of this result set.
				for(TableMetadata meta : relation.getChildMetaList()){
					if(meta.getName().equals("sync_src") && type == 1){
						data.put(meta.getName(), syncSrc);
					}else{
						data.put(meta.getName(), result.getString(meta.getName()));
					}
				}
				relation.getDatas().add(data);
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			// Only the statement and result set are closed here, because the connection belongs to
			// the caller.
			try {
				if(result != null ){
					result.close();
				}if(statement != null ){
					statement.close();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
	}
	
	/**
	 * 封装主子表关联的对象
	 * @param tableName 主表名
	 * @return List<TableRelation> 主子表List
	 */
	private static List<TableRelation> getTableRelationMap(String tableName,int type){
		List<TableRelation> list = new ArrayList<TableRelation>();
		// type 0 leaves out the domain_* link tables for server, logic_node and datasource. The
		// remaining relations apply for every type, and a table not named here gets an empty list,
		// so only its own rows are returned.
		if(tableName.equals("server")){
			// 采集服务信息表(server)--主表,服务信息及服务关联服务信息(server----server_ip)
			list.add(new TableRelation("server", "id", "server_ip","server_id"));
			if(type != 0){
				// 采集服务信息表(server)--主表,服务信息及服务关联节点域信息(server----domain_server)
				list.add(new TableRelation("server", "id", "domain_server","server_id"));
			}
		}else if(tableName.equals("logic_node")){
			if(type != 0){
				// 节点表(logic_node)--主表,节点信息及关联节点的域(logic_node----domain_node)
				list.add(new TableRelation("logic_node", "id", "domain_node","node_id"));
			}
		}else if(tableName.equals("datasource")){
			if(type != 0){
				// 数据源信息(datasource)--主表,数据源信息及关联数据源的域(datasource----domain_datasource)
				list.add(new TableRelation("datasource","id","domain_datasource","datasource_id"));
			}
		}else if(tableName.equals("res_task")){
			// 采集任务信息(res_task)--主表,采集任务信息及关联的数据源(res_task----t_dip_prop_destnode)
			list.add(new TableRelation("res_task", "taskId", "t_dip_prop_destnode","TASK_ID"));
		}else if(tableName.equals("sub_resource")){
			// 守护资源信息(sub_resource)--主表,守护资源信息及订阅资源关联(sub_resource----pub_sub_relation)
			list.add(new TableRelation("sub_resource", "id", "pub_sub_relation","sub_id"));
			// 守护资源信息(sub_resource)--主表,守护资源信息与守护资源备份关联(sub_resource----sub_db_resource)
			list.add(new TableRelation("sub_resource", "id", "sub_db_resource","sub_resource_id"));
		}else if(tableName.equals("pub_resource")){
			// 推送资源信息(pub_resource)--主表,推送资源信息及推送服务备份关联(pub_resource----pub_db_resource)
			list.add(new TableRelation("pub_resource", "id", "pub_db_resource","pub_resource_id"));
			// 推送资源信息(pub_resource)--主表,推送资源信息与推送范围关联(pub_resource----pub_scope)
			list.add(new TableRelation("pub_resource", "id", "pub_scope","pub_resource_id"));
		}else if(tableName.equals("domain")){
			// 节点域表(domain)--主表,节点关联逻辑域信息(domain----domain_node)
			list.add(new TableRelation("domain", "id", "domain_node","domain_id"));
			// 节点域表(domain)--主表,数据源信息关联逻辑域信息(domain----domain_datasource)
			list.add(new TableRelation("domain", "id", "domain_datasource","domain_id"));
			// 节点域表(domain)--主表,服务信息关联逻辑域信息(domain----domain_server)
			list.add(new TableRelation("domain", "id", "domain_server","domain_id"));
		}
		return list;
	}
}
