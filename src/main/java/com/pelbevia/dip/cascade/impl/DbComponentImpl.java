/*
 * Wraps one JDBC Connection, taken from a DataSource, from DriverManager credentials or passed in
 * directly, and runs raw SQL strings or builds parameterized insert and update statements from
 * column-to-value maps. Write methods open and close their own statement on each call and report
 * success as a boolean, logging any SQLException instead of throwing it. The two selectRecord
 * methods instead keep their statement in a field so the ResultSet they return stays readable.
 * Callers read the rows, then call closeStatement or closeConnection, which close those kept
 * statements before the connection. The main method shows this order: insert, query, update per
 * row, then close.
 */
package com.pelbevia.dip.cascade.impl;

import com.pelbevia.dip.cascade.DbComponent;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *连接池访问数据库的基本操作
 */
public class DbComponentImpl implements DbComponent{
	
	private Logger logger = LoggerFactory.getLogger(DbComponentImpl.class);
	
	/**
	 * Kept by selectRecord(String) and left open after it returns, because closing it would also
	 * close the ResultSet handed back; closeStatement or closeConnection closes it later.
	 */
	private Statement statement = null;
	
	/**
	 * Kept by selectRecord(String, Timestamp); each new call closes the previous one first, and
	 * closeConnection closes the last one.
	 */
	private PreparedStatement preStatement = null;
	
	/**
	 * The single connection used by every method; it stays null if a constructor's lookup throws,
	 * and closeConnection sets it back to null.
	 */
	private Connection conn = null;
	
	/**
	 * 初始化时提供DataSource
	 * @param dataSource
	 */
	public DbComponentImpl(DataSource dataSource){
		try {
			// On SQLException the error is only logged and conn stays null, so construction still
			// completes.
			conn = dataSource.getConnection();
		} catch (SQLException e) {
			logger.error("DbComponentImpl(DataSource dataSource) getconnection error![{}]",e.toString());
		}
	}	
	
	/**
	 * 初始化时提供url, username, passwd
	 * @param user
	 * @param passwd
	 * @param url
	 */
	public DbComponentImpl(String user, String passwd, String url){		
	    // The private overload both stores the new connection in conn and returns it, so the
	    // assignment here writes the same value again.
	    conn = getConnection(user, passwd, url);
	}
	
	/**
	 * 初始化时提供jdbc Connection
	 * @param conn
	 */
	public DbComponentImpl(Connection conn){
		this.conn = conn;
	}

	/**
	 * 获取数据库连接
	 */
	@Override
	public Connection getConnection() {
		logger.debug("获取数据库连接");
		return conn;
	}

	/**
	 * 关闭statement
	 */
	public void closeStatement() {
		logger.debug("close statement");
		if(statement != null)
			try {
				statement.close();
				// Setting the field to null lets a later closeStatement or closeConnection skip
				// the statement that is already closed.
				statement = null;
			}  catch (SQLException e) {
				logger.error(e.toString());
			}
	}

	/**
	 * 通过DataSource获取数据库连接
	 */
	private Connection getConnection(DataSource dataSource) {			
		// With a non-null DataSource this replaces conn with a fresh connection; with null, or
		// when getConnection throws, the current conn is returned unchanged.
		logger.debug("getConnection {}",dataSource);
		if(dataSource != null){
			try {
				conn = dataSource.getConnection();
			} catch (SQLException e) {
				logger.error(e.toString());
			}
		}
		return conn;
	}

	/**
	 * 直接通过用户名、密码和url获取连接
	 */
	private Connection getConnection(String user, String passwd, String url) {
		logger.debug("getConnection user[{}] url[{}]",user,url);
		try {
			// DriverManager takes url first, then user and password, so the arguments are
			// reordered from this method's own parameter order.
			conn = DriverManager.getConnection(url, user, passwd);
		} catch (SQLException e) {
			logger.error("获取连接失败[{}]",e.toString());
		}
		return conn;
	}

	/**
	 * 关闭数据库连接
	 */
	@Override
	public void closeConnection() {
		logger.debug("close Connection [{}]", conn);
		if(conn != null){
			try {
				// Kept statements are closed before the connection; if any close throws, the
				// remaining steps are skipped and only the error is logged.
				if(statement != null){
					statement.close();
					statement = null;
				}
				if(preStatement != null){
					preStatement.close();
					preStatement = null;
				}
				conn.close();
				conn = null;
			} catch (SQLException e) {
				logger.error("close连接失败[{}]",e.toString());
			}
		}
	}

	/**
	 * sql语句执行
	 * @param sql
	 * @return	执行成功：true, 执行失败：false
	 */
	private boolean execute(String sql){
		// Each call uses its own Statement, closed in the finally block, so nothing carries over
		// between calls; true means the SQL ran without an SQLException, not that any row changed.
		logger.debug(sql);
		Statement st = null;
		boolean	bRtn = false;
		try{
            st = conn.createStatement();
            if(st != null){
            	st.execute(sql);  	
            	bRtn = true;
            }
		}  catch (SQLException e) {
			logger.error("sql execute失败[{}]",e.toString());
		}
		finally{
			try {
				if(st != null){
					st.close();
					st = null;
				}
			}  catch (SQLException e) {
				logger.error("close statement失败[{}]",e.toString());
			}			
		}
		return bRtn;
	}
	
	/**
	 * 更新数据库记录
	 */
	@Override
	public boolean updateRecord(String sql) {		
		// The single-string updateRecord, deleteRecord and insertRecord all pass straight to
		// execute, so the method name does not limit which kind of statement runs.
		return execute(sql);
	}

	/**
	 * 根据sql删除数据库记录
	 */
	@Override
	public boolean deleteRecord(String sql) {
		return execute(sql);
	}

	/**
	 * 向数据库插入一条新纪录
	 */
	@Override
	public boolean insertRecord(String sql) {			
		return execute(sql);
	}
	
	/**
	 * Builds a parameterized insert from the map's keys: keys id and ddd on table testdatetime
	 * give insert into testdatetime(id, ddd) values(?, ?). The keys are copied into a list first
	 * so the SQL-building loop and the binding loop use the same order.
	 */
	@Override
	public boolean insertRecord(String tableName, HashMap<String,Object> record){
		boolean	bRtn = false;			
		int size = record.size();
		List<String> list = new ArrayList<String>();
    	for (String key :record.keySet()) {
    		list.add(key);
    	}
    	String fieldName = "(";
    	String para = "(";
    	// Every key except the last gets a trailing comma; the last is appended after the loop
    	// together with the closing parenthesis.
    	for(int i=0; i < size-1; i++){
    		fieldName = fieldName + list.get(i) + ", ";
    		para = para + "?, ";
    	}
    	fieldName = fieldName + list.get(size-1)+")";
    	para = para+"?)";
    	String sql = "insert into "+tableName+fieldName+" "+"values"+para;		
		logger.debug(sql);		
        PreparedStatement pst = null;		
		try{
			pst = conn.prepareStatement(sql);	
		    for(int i=0; i < size; i++){
		    	pst.setObject(i+1, record.get(list.get(i)));
		    } 
			pst.executeUpdate();	//没有提交需要autocommit mode!
			bRtn = true;	
		} catch (SQLException e) {
			logger.error("数据库插入失败[{}] sql[{}]",e.toString(),sql);
		} finally {
			if(pst != null){
                try {
                	pst.close();
                	pst = null;             	
                }catch (SQLException e) {
                	logger.error("pst close error![{}",e.toString());
                }
                
            }
		}
		
		return bRtn;	
	}
	
	/**
	 * 查询, 同一时间戳绑定到sql的前三个参数
	 */
	public ResultSet selectRecord(String sql, Timestamp timestamp) {
		// One timestamp fills placeholders 1 to 3; if the SQL has fewer, binding throws, the error
		// is logged and null is returned.
		ResultSet rs = null;
		try {
			// Closing the previous prepared statement also closes any ResultSet it produced, so
			// earlier results must be read before calling again.
			if(preStatement != null)
				preStatement.close();
			preStatement = conn.prepareStatement(sql);
			if(preStatement != null) {
				preStatement.setObject(1, timestamp);
				preStatement.setObject(2, timestamp);
				preStatement.setObject(3, timestamp);
				rs = preStatement.executeQuery();
			}
		}  catch (SQLException e) {
			logger.error("查询数据库失败[{}], sql[{}]",e.toString(),sql);
		}    
		return rs;
	}
	
	@Override
	public ResultSet selectRecord(String sql) {					
		ResultSet rs = null;
	    try {
		    // Kept in the statement field so the returned ResultSet stays open until
		    // closeStatement or closeConnection; null comes back if creation or the query throws.
		    statement = conn.createStatement();			
		    if(statement != null)
			    rs = statement.executeQuery(sql);  	
		}  catch (SQLException e) {
			logger.error("查询数据库失败[{}], sql[{}]",e.toString(),sql);
		}
		return rs;  
	}
	
	/**
	 * Builds update table set col=?, ... where key=? and ..., binding recordMap values first and
	 * keyMap values after them. With values b, c and keys id, a, the values b and c take
	 * placeholders 1 and 2, and id and a take 3 and 4, each in its map's iteration order.
	 */
	@Override
	public boolean updateRecord(String tableName, HashMap<String,Object> keyMap, HashMap<String,Object> recordMap){
		boolean	bRtn = false;
		
		// A null keyMap is allowed and produces an update with no where clause, which applies to
		// every row of the table.
		if(tableName == null || recordMap == null){
			logger.warn("Update failed! table[{}]  recordMap[{}]", tableName, recordMap);
			return bRtn;
		}
			
		int size = recordMap.size();
		List<String> listR = new ArrayList<String>();
    	for (String key :recordMap.keySet()) {
    		listR.add(key);
    	}
    	String fieldName = "";
    	for(int i=0; i < size-1; i++){
    		fieldName = fieldName + listR.get(i) + "=?, ";
    	}
    	fieldName = fieldName+listR.get(size-1)+"=?";
    	
    	String kfieldName = "";
    	// Stays 0 when keyMap is null, so the key-binding loop below does not run.
    	int sizeK = 0;
    	List<String> listK = new ArrayList<String>();
    	if(keyMap != null){
    		sizeK = keyMap.size();   		
        	for (String key :keyMap.keySet()) {
        		listK.add(key);
        	}
        	for(int i=0; i < sizeK-1; i++){
        		kfieldName = kfieldName + listK.get(i) + "=? and ";
        	}
        	kfieldName = kfieldName+listK.get(sizeK-1)+"=?";
    	}

    	String sql =  "";
   	    if(keyMap != null)
		    sql = "update "+tableName+" set "+fieldName+" "+"where "+kfieldName;
   	    else
   		    sql = "update "+tableName+" set "+fieldName;
		logger.debug(sql);		
        PreparedStatement pst = null;		
		try{
			pst = conn.prepareStatement(sql);	
		    for(int i=0; i < size; i++){
		    	pst.setObject(i+1, recordMap.get(listR.get(i)));
		    } 
		    // Starting at size puts the key values on the placeholders right after the set values;
		    // i-size gives the matching position in the key list.
		    for(int i=size; i < sizeK+size; i++){
		    	pst.setObject(i+1, keyMap.get(listK.get(i-size)));
		    } 
		    pst.executeUpdate();
			bRtn = true;	
		} catch (SQLException e) {
			logger.error("数据库更新失败[{}] sql[{}]",e.toString(),sql);
		} finally {
			if(pst != null){
                try {
                	pst.close();
                	pst = null;             	
                }catch (SQLException e) {
                	logger.error("close pst error![{}]",e.toString());
                }
            }
		}
		
		return bRtn;	
	}
	
	/**
	 * Sample run against a local MySQL database: loads the driver, inserts one row holding the
	 * current date, then copies b and c from each updateSource row into the updateDest rows
	 * matched on id and a.
	 */
	public static void main(String[] args) {
	       try{
	    	   Class.forName("com.mysql.jdbc.Driver");
	       } catch (ClassNotFoundException e1) {
	   	     e1.printStackTrace();
	       }
	       DbComponentImpl dbComponentImpl = new DbComponentImpl("platform","<db-password>","jdbc:mysql://localhost:3306/dwxtest?characterEncoding=utf-8");
	       
	       Date dt = new Date(Calendar.getInstance().getTime().getTime());
	       HashMap<String,Object> testdt = new HashMap<String, Object>();
	       testdt.put("id", "11111");
	       testdt.put("ddd", dt);	    	   
	       dbComponentImpl.insertRecord("testdatetime", testdt);
	       ResultSet rs = dbComponentImpl.selectRecord("select id, a, b, c from updateSource");
	       HashMap<String,Object> list = new HashMap<String, Object>();
	       HashMap<String,Object> listK = new HashMap<String, Object>();
	       try {
	    	   // updateRecord can run inside this loop because it prepares and closes its own
	    	   // statement, leaving the statement behind rs open.
	    	   while (rs.next()) {
	    		   list.put("b", rs.getObject("b"));
	    		   list.put("c", rs.getObject("c"));
	    		   listK.put("id", rs.getObject("id"));
	    		   listK.put("a", rs.getObject("a"));
	    		   dbComponentImpl.updateRecord("updateDest", listK, list);
	    	   }
	       } catch (SQLException e) {
	    	   e.printStackTrace();
	       } finally{
	    	  if(rs != null){
	    		try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
	    	  }
	    	  // Closes the statement kept by selectRecord(String) once its rows have been read.
	    	  dbComponentImpl.closeStatement();  
	       }
	       dbComponentImpl.closeConnection();
	}

}
