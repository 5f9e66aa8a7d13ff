/*
 * Wraps one configured business database as a connection pool plus a set of data operations on it.
 * Subclasses supply the pooling through initDataSource, getPoolConnection, getPoolSource and
 * close, while this class holds the connection settings and passes the SQL work to the
 * BusinDataBase in dataBase. dataBase must be set before any operation method is called. Most
 * operation methods borrow a pooled connection, hand it to dataBase, and release it in finally
 * through releaseConnection. On failure they log the Throwable and return -1, 0 or null instead of
 * throwing. Methods that take a caller's PreparedStatement or Connection neither borrow nor
 * release anything.
 */
package com.pelbevia.dip.database;

import com.pelbevia.dip.database.meta.IDataBaseMeta;
import com.pelbevia.dip.database.operator.BusinDataBase;
import com.pelbevia.dip.database.select.ExtractCallBack;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.MngAgentUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BusinessDbPool 
{
	private static Logger logger = LoggerFactory.getLogger(BusinessDbPool.class);
	/**数据库类型*/
	private String dbType;
	
	/**数据源id*/
	private String dbId;
	
	/**驱动*/
	private String driver;
	
	/**数据源url*/
	private String url;
	
	/**用户*/
	private String userName;
	
	/**密码*/
	private String passWord;
	
	/**模式名*/
	private String schemaName;
	
	/**有效连接测试sql*/
	private String validConnSql;
	
	/**最小连接数*/
	private int minPoolSize;
	
	/**最大连接数*/
	private int maxPoolSize;
	
	/**数据库操作类*/
	private BusinDataBase dataBase;
	
	/**数据库元数据信息*/
	private IDataBaseMeta baseMeta;
	
	/**连接池数据源*/
	private DataSource source;
	
	/**
	 * Leaves every setting null or zero, so the setters must fill in at least driver, url,
	 * credentials and dataBase before use.
	 */
	public BusinessDbPool()
	{
		
	}
	
	/**
	 * Sets only the connection and sizing settings; schemaName, dataBase, baseMeta and source stay
	 * null until their setters run, and initDataSource is not called here.
	 */
	public BusinessDbPool(String dbId,String driver,String user,String pwd,String url,String dbType,String validConnSql,int minPoolSize,int maxPoolSize)
	{
		this.dbId = dbId;
		this.driver = driver;
		this.userName = user;
		this.passWord = pwd;
		this.url = url;
		this.dbType = dbType;
		this.validConnSql = validConnSql;
		this.minPoolSize = minPoolSize;
		this.maxPoolSize = maxPoolSize;
	}
	
	/**
	 * 初始化连接池
	 */
	public abstract void initDataSource(); 
	
	/**
	 * 从连接池中获取一个连接
	 * @return
	 * @throws Exception
	 */
	public abstract  Connection getPoolConnection() throws Exception;
	
	/**
	 * 获取连接池
	 * @return
	 */
	public abstract DataSource getPoolSource();
	
	/**
	 * 关闭连接池
	 */
	public abstract void close();
	
	/**
	 * 获取一个无连接池的数据库连接
	 * @return
	 * @throws Exception
	 */
	public synchronized Connection getDbConnection() throws Exception
	{
		  // Loading the driver class by name lets DriverManager find it; the returned connection
		  // bypasses the pool entirely, so the caller must close it.
		  Class.forName(getDriver()); 
		  return DriverManager.getConnection(getUrl(), getUserName(), getPassWord());
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	/**
	 * 执行select 语句
	 * @param sql
	 * @param queryParmas
	 * @param callBack
	 * @throws Exception
	 */
	public void doExtract(String sql, Object[] queryParmas,ExtractCallBack callBack) throws Exception 
	{
		Connection conn = null;
		try
		{
			 // Unlike the other pooled operations, a failure here is logged with the SQL and
			 // rethrown wrapped in a plain Exception, so callers see extraction errors.
			 conn = getPoolConnection();
			 dataBase.doExtract(sql, queryParmas, callBack, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("do select error when execute sql:[").append(sql).append("] ").toString(),e);
			throw new Exception(e);
		}
		finally
		{
			callBack = null;
			// releaseConnection skips a null connection, so this finally block also works when
			// getPoolConnection itself threw.
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 获取当前时间sql
	 * @param dbType
	 * @return
	 */
	public static String getTimeStampSqlByDbType(String dbType){
		//读取数据库时间语句
		String sql =MngAgent.getSysConfiger().getCurrentTimeSql(dbType.toLowerCase());
		//检查sql是否是删除或截断数据语句，是则返回默认的当前时间语句
		if(sql.toLowerCase().contains("delete")||sql.toLowerCase().contains("truncate")){
			
			// The check is a case-insensitive substring match on the configured text, so any
			// statement containing "delete" or "truncate" anywhere is replaced, not just ones that
			// start with those words.
			logger.warn("The sql:[{}] is dangerous,please check now!",sql);
			
			// Returns whatever getCurrentTimeSql gives for an empty type key instead of the
			// type-specific statement.
			return MngAgent.getSysConfiger().getCurrentTimeSql("");
		}
		
		return sql;
	}
	
	/**
	 * 获取当前数据库时间的时间戳
	 * @return Timestamp
	 */
	public Timestamp getMaxTimeStampByDbType() 
	{
		// Returns null when the query fails or yields no row; errors are logged, not thrown.
		Connection conn =null;
		Timestamp t = null;
		PreparedStatement pst =null;
		ResultSet rs = null;
		String sql = "";
		try 
		{
			conn = getPoolConnection();
			sql = getTimeStampSqlByDbType(dbType);
			pst=conn.prepareStatement(sql);
			rs= pst.executeQuery();
			if(rs.next()){
				ResultSetMetaData meta = rs.getMetaData();
				logger.debug("column[{}],Type[{}],TypeName[{}],val[{}];\n",meta.getColumnName(1),meta.getColumnType(1),meta.getColumnTypeName(1),rs.getObject(1).toString());
				
				// The database time is shifted by the configured offset in milliseconds; e.g. a
				// value of 12:00:00.000 with getOffSetTime() of 3600000 becomes 11:00:00.000.
				t=rs.getTimestamp(1);
				//当前数据库时间=当前数据库时间-数据库时间与App所在同一个时区时间偏移量
				Long tm = t.getTime()-MngAgent.getSysConfiger().getOffSetTime();
				t=new Timestamp(tm);
			}
		}
		catch (Exception e) 
		{
			logger.error(new StringBuilder("get DB current time error:").toString(),e);
		} finally
		{
			// Closes the result set, then the statement, then the connection, in that order.
			releaseConnection(conn,rs,pst);
			conn = null;
			pst = null;
			rs = null;
			sql = null;
		}
		return t;
	}
	
	/**
	 * 获取sql中最大的时间戳
	 * @param sql
	 * @param parmas
	 * @return
	 */
	public Timestamp getTimeStamp(String sql,Object[] parmas)
	{
		// Returns the value dataBase.getMaxTimeStamp computes, or null after logging when
		// borrowing the connection or the query fails.
		Connection conn = null;
		try
		{
			conn = getPoolConnection();
			return dataBase.getMaxTimeStamp(sql, parmas, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("get max time error when execute sql:[").append(sql).append("] ").toString(),e);
			return null;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 获取表的数量
	 * @param sql
	 * @param parmas
	 * @return
	 */
	public Long getCount(String sql,Object[] parmas)
	{
		// Returns 0 after logging when the connection or the count query fails.
		Connection conn = null;
		try
		{
			if(logger.isDebugEnabled())
				logger.debug("get count sql :[{}] ",sql);
			
			conn = getPoolConnection();
			return dataBase.getCount(sql, parmas, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("get count error when execute sql:[").append(sql).append("] ").toString(),e);
			return 0l;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 获取表的数量，出错时发送监控信息
	 * @param sql
	 * @param parmas
	 * @param einfo
	 * @return
	 */
	public Long getCount(String sql,Object[] parmas, Map<String,String> einfo)
	{
		// Same as getCount(sql, parmas), but on failure it also sends a monitor message built from
		// the einfo keys tableName, propId, flowType and mngNodeId. einfo is only read on that
		// path, and there it must be non-null.
		Connection conn = null;
		try
		{
			if(logger.isDebugEnabled())
				logger.debug("get count sql :[{}] ",sql);
			
			conn = getPoolConnection();
			return dataBase.getCount(sql, parmas, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("get count error when execute sql:[").append(sql).append("] ").toString(),e);
			
			String msg = new StringBuilder("count查询错误").toString();
  			String context = ExceptionUtil.getStackTraceStr(e);
			// The full stack trace goes out as the message context, with "count" as the operation
			// label.
			MngAgentUtils.flowExreactAndSendMonitor(einfo.get("tableName"),"count",msg,context,null,einfo.get("propId"),einfo.get("flowType"),einfo.get("mngNodeId"));
			
			return 0l;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 恢复原状态
	 * @param rm
	 * @return
	 */
	public int updateRecover(RowMetaData rm)
	{
		// Returns whatever dataBase.updateRecorver reports, or -1 after logging any failure.
		Connection conn = null;
		try
		{
			conn = getPoolConnection();
			return dataBase.updateRecorver(rm, conn);
		}
		catch(Throwable e)
		{
			logger.error("update error : ",e);
			return -1;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 同步更新
	 * @param rm
	 * @param pst
	 * @param pkinfo
	 * @return
	 * @throws Exception
	 */
	public int update(RowMetaData rm,PreparedStatement pst,Map<String,Object> pkinfo) throws Exception
	{
		// No connection is borrowed or released and exceptions propagate; the statement belongs to
		// the caller, as for the insert and delete overloads below.
		return dataBase.update(rm, pst, pkinfo);
	}
	
	/**
	 * 同步插入
	 * @param rm
	 * @param pst
	 * @param pkinfo
	 * @return
	 * @throws Exception
	 */
	public int insert(RowMetaData rm,PreparedStatement pst,Map<String,Object> pkinfo) throws Exception
	{
		return dataBase.insert(rm, pst, pkinfo);
	}
	
	/**
	 * 同步删除
	 * @param rm
	 * @param pst
	 * @param pkinfo
	 * @return
	 * @throws SQLException
	 */
	public int delete(RowMetaData rm,PreparedStatement pst,Map<String,Object> pkinfo) throws SQLException
	{
		return dataBase.delete(rm, pst, pkinfo);
	}
	
	/**
	 * 执行删除主键为null的更新操作
	 * @param rm
	 * @param conn
	 * @param delete
	 * @return
	 * @throws Exception
	 */
	public int deletePkNull(RowMetaData rm,Connection conn,StringBuilder delete) throws Exception
	{
		// Runs on the caller's connection, which this method does not close; the same holds for
		// updatePkNull.
		return  dataBase.deletePkIsNull(rm, conn, delete);
	}
	
	/**
	 * 执行主键为null的更新操作
	 * @param rm
	 * @param conn
	 * @param update
	 * @return
	 * @throws Exception
	 */
	public int updatePkNull(RowMetaData rm,Connection conn,StringBuilder update) throws Exception
	{
		return  dataBase.updatePkIsNull(rm, conn, update);
	}
	
	/**
	 * 执行更新操作
	 * @param rm
	 * @return
	 */
	public int update(RowMetaData rm)
	{
		Connection conn = null;
		// r starts at -1, so a failure before or inside dataBase.update returns -1.
		int r = -1;
		try
		{
			conn = getPoolConnection();
			// Passes the configured schema name, which stays null unless setSchemaName was called.
			r = dataBase.update(rm, conn,getSchemaName());
			return r;
		}
		catch(Throwable e)
		{
			logger.error("update error : ",e);
			return r;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 执行插入
	 * @param rm
	 * @return
	 */
	public int insert(RowMetaData rm)
	{
		Connection conn = null;
		// Returns -1 on any failure, otherwise the result of dataBase.insert for the configured
		// schema.
		int r = -1;
		try
		{
			conn = getPoolConnection();
			r = dataBase.insert(rm, conn,schemaName);
			return r;
		}
		catch(Throwable e)
		{
			logger.error("insert error : ",e);
			return r;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 执行删除
	 * @param rm
	 * @return
	 */
	public int delete(RowMetaData rm)
	{
		Connection conn = null;
		// Returns -1 on any failure, otherwise the result of dataBase.delete for the configured
		// schema.
		int r = -1;
		try
		{
			conn = getPoolConnection();
			r = dataBase.delete(rm, conn,schemaName);
			return r;
		}
		catch(Throwable e)
		{
			logger.error("delete error : ",e);
			return r;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 执行普通sql
	 * @param sql
	 * @param parmas
	 * @return
	 */
	public int executeUpdate(String sql,Object[] parmas)
	{
		// Returns -1 after logging when the connection or the statement fails.
		Connection conn = null;
		try
		{
			conn = getPoolConnection();
			
			if(logger.isDebugEnabled())
				logger.debug("execute sql :[{}]",sql);
			
			return dataBase.executeUpdate(sql, parmas, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("execute update error when execute sql:[").append(sql).append("] ").toString(),e);
			return -1;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 批量改变表数据
	 * @param sql
	 * @param listParmar
	 * @return
	 */
	public int[] executeBatch(String sql, List<? extends Object[]> listParmar) 
	{
		// Returns null after logging on any failure, otherwise the array dataBase.executeBatch
		// produces for the parameter rows.
		Connection conn = null;
		try
		{
			conn = getPoolConnection();
			return dataBase.executeBatch(sql, listParmar, conn);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder("execute update error when execute sql:[").append(sql).append("] ").toString(),e);
			return null;
		}
		finally
		{
			releaseConnection(conn,null,null);
			conn = null;
		}
	}
	
	/**
	 * 释放连接到连接池
	 * @param conn
	 * @param rs
	 * @param st
	 */
	public void releaseConnection(Connection conn,ResultSet rs,Statement st)
	{
		// Closes in the order result set, statement, connection, skipping nulls; any exception is
		// logged rather than thrown, so callers in finally blocks never see it.
		try
		{
			if (rs != null) 
			{
				rs.close();
				rs = null;
			}
	
			if (st != null) 
			{
				st.close();
				st = null;
			}
	
			if (conn != null) 
				conn.close();
			
	
		} catch (Exception e) 
		{
			logger.error("releaseConnection occur error : ",e);
		}
	}
	
	/**
	 * 将rowdata打包成批量操作操作
	 * @param rm
	 * @param pst 带主键操作
	 * @param ipst 不带主键操作
	 * @param opType
	 * @throws Exception 
	 */
	public void opBatch(RowMetaData rm,PreparedStatement pst,PreparedStatement ipst,String opType) throws Exception
	{
		// Only delegates to dataBase; both statements stay owned by the caller, and nothing is
		// closed here. The same holds for the three op*Batch methods below.
		dataBase.opBatch(rm, pst, ipst, opType);
	}
	
	/**
	 * 将RowData 打包成insert类型
	 * @param rm
	 * @param pst
	 * @throws Exception
	 */
	public void opInsertBatch(RowMetaData rm,PreparedStatement pst)throws Exception
	{
		dataBase.opInsert(rm, pst);
	}
	
	/**
	 * 将RowData 打包成update类型
	 * @param rm
	 * @param pst
	 * @throws Exception
	 */
	public void opUpdateBatch(RowMetaData rm,PreparedStatement pst)throws Exception
	{
		dataBase.opUpdate(rm, pst);
	}
	
	/**
	 * 将RowData 打包成delete类型
	 * @param rm
	 * @param pst
	 * @throws Exception
	 */
	public void opDeleteBatch(RowMetaData rm,PreparedStatement pst)throws Exception
	{
		dataBase.opDelete(rm, pst);
	}
	
	/**
	 * 获取空值
	 * @return
	 */
	public Object getNullvalue()
	{
		// The value comes from dataBase, so it depends on which BusinDataBase implementation was
		// set for this pool's type.
		return dataBase.getNullvalue();
	}

	/**
	 * 删除接收或发布触发器
	 * @param taskId
	 * @param propId
	 * @param pubId
	 * @throws Exception 
	 */
	public void operaterTrigger(String taskId,String propId,String pubId) throws Exception
	{
		// Does nothing when all three ids are null or empty. Otherwise this pool itself is handed
		// to dataBase along with the ids.
		if(StringUtils.isNotEmpty(taskId)||StringUtils.isNotEmpty(propId)||StringUtils.isNotEmpty(pubId)){
			dataBase.operaterTrigger(taskId,propId,pubId,this);	
		}
	}

	/**
	 * 删除EDC插件中的JAR包以及释放Java函数，删除JOB以及解绑定TASK
	 * @param taskID
	 * @param propID
	 * @param pubID
	 * @throws Exception 
	 */
	public void operaterCDCSubInfo(String taskID,String propID,String pubID) throws Exception
	{
		// Same guard as operaterTrigger: only when at least one id is non-empty is the work passed
		// to dataBase together with this pool.
		if(StringUtils.isNotEmpty(taskID)||StringUtils.isNotEmpty(propID)||StringUtils.isNotEmpty(pubID)){
			dataBase.operaterCDCSubInfo(taskID,propID,pubID,this);	
		}
	}
	
	/**
	 * 获取datasource数据库当前的数据库操作类型实例
	 * @return
	 */
	public BusinDataBase getDataBase() {
		return dataBase;
	}
	
	/**
	 * 设置datasource数据库当前的数据库操作类型实例
	 * @param dataBase
	 */
	public void setDataBase(BusinDataBase dataBase) {
		// DataBasePoolFactory.initPool sets this right after initDataSource; the pooled operations
		// above dereference it without a null check.
		this.dataBase = dataBase;
	}

	/**
	 * 获取当前datasource数据库类型的元数据动态接口
	 * @return
	 */
	public IDataBaseMeta getBaseMeta() {
		return baseMeta;
	}
	
	/**
	 * 设置当前datasource数据库类型的元数据动态接口
	 * @param baseMeta
	 */
	public void setBaseMeta(IDataBaseMeta baseMeta) {
		this.baseMeta = baseMeta;
	}

	/**
	 * 获取数据库连接池操作类对象
	 * @return
	 */
	public DataSource getSource() {
		return source;
	}

	/**
	 * 设置数据库连接池
	 * @param source
	 */
	public void setSource(DataSource source) {
		this.source = source;
	}
	
	/**
	 * 获取数据库中的模式
	 * @return
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * 设置数据库中的模式
	 * @param schemaName
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * 获取有效连接执行语句
	 * @return
	 */
	public String getValidConnSql() {
		return validConnSql;
	}

	/**
	 * 设置有效连接执行语句
	 * @param validConnSql
	 */
	public void setValidConnSql(String validConnSql) {
		this.validConnSql = validConnSql;
	}

	/**
	 * 获取最小连接数
	 * @return
	 */
	public int getMinPoolSize() {
		return minPoolSize;
	}
	
	/**
	 * 设置最小连接数
	 * @param minPoolSize
	 */
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	
	/**
	 * 获取最大连接数
	 * @return
	 */
	public int getMaxPoolSize() {
		return maxPoolSize;
	}
	
	/**
	 * 设置最大连接数
	 * @param maxPoolSize
	 */
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
}
