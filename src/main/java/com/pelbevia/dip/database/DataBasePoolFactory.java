/*
 * Keeps one BusinessDbPool per data-source id in a static map, creating each on first request from
 * that id's row in the system datasource table. getDBPool does its lookup and insertion under the
 * shared lock, so concurrent first calls for one id build a single pool. A background checker,
 * started by init, periodically re-reads the rows of all cached ids. It closes and removes any
 * pool whose row is gone, has record_state 0, or differs in any setting, so the next getDBPool
 * rebuilds it. dispose stops the checker, shuts down poolHelper and closes every pool.
 */
package com.pelbevia.dip.database;

import com.pelbevia.dip.util.PlatFormAES;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接池工厂类
 */
public class DataBasePoolFactory 
{
	/**数据库连接池维护MAP*/
	private static final Map<String,BusinessDbPool> dxpDbpool = new ConcurrentHashMap<String,BusinessDbPool>();
	
	/**获取连接池时使用的锁*/
	private static final ReentrantLock lock = new ReentrantLock();
	
	private static final Logger logger = LoggerFactory.getLogger(DataBasePoolFactory.class);
	
	/**数据库连接池最小连接数*/
	public static int minSize = 5;
	
	/**数据库连接池最大连接数*/
	public static int maxSize = 25;
	
	/**连接池辅助线程池*/
	public static final ExecutorService poolHelper = Executors.newSingleThreadScheduledExecutor();
	
	/**数据库连接池实例*/
	private static DataBasePoolFactory instance = null;
	
	//连接失败重试次数
	public static  int retryTime = 100;
	//重试间隔时间，单位为ms
	public static  int retryDelay = 20000;
	//为true时检测线程未运行或应停止
	private static boolean _checkStopped = true;
	/**
	 * Pause in milliseconds between checker rounds; 60000 means one pass per minute.
	 */
	private static long checkedTimeout =60000;
	
	private DataBasePoolFactory(){}
	
	/**
	 * 获取此类的单例
	 * @return
	 */
	public static DataBasePoolFactory getInstance(){
		if(instance == null ){
			instance = new DataBasePoolFactory();
		}
		return instance;
	}
	
	public void init(){
		// Starts a checker only while the flag says none is running, so repeated calls after a
		// start do nothing.
		if(_checkStopped){
			_checkStopped=false;
			CheckedDbPoolThread  cdt = new CheckedDbPoolThread();
			cdt.setName("dxp_Db_pool_check");
			cdt.start();
		}
	}
	
	/**
	 * set minsize
	 * @param minSize
	 */
	public void setMinSize(int minSize)
	{
		DataBasePoolFactory.minSize = minSize;
	}
	/**
	 * set maxSize
	 * @param maxSize
	 */
	public void setMaxSize(int maxSize)
	{
		DataBasePoolFactory.maxSize = maxSize;
	}
	
	/**
	 * @param retryTime the retryTime to set
	 */
	public void setRetryTime(int retryTime) {
		DataBasePoolFactory.retryTime = retryTime;
	}
	/**
	 * @param retryDelay the retryDelay to set
	 */
	public void setRetryDelay(int retryDelay) {
		DataBasePoolFactory.retryDelay = retryDelay;
	}
	
	/**
	 * Passing true makes a running checker leave its loop once its current sleep ends.
	 */
	public static void setCheckPool(boolean _checkStopped) {
		DataBasePoolFactory._checkStopped = _checkStopped;
	}
	public static void setCheckedTimeout(long checkedTimeout) {
		DataBasePoolFactory.checkedTimeout = checkedTimeout;
	}

	/**
	 * 获取指定源的数据源连接池
	 * @param dataSourceId
	 * @return
	 */
	public static BusinessDbPool getDBPool(String dataSourceId)
	{
		BusinessDbPool pool = null ;
		try
		{
			lock.lock();
			pool = dxpDbpool.get(dataSourceId);
			if(pool == null )
			{
				// Pool creation runs while the lock is held, so other callers of getDBPool wait
				// until this data source has been initialized or has failed.
				pool = initPool(dataSourceId);
				dxpDbpool.put(dataSourceId, pool);
			} 
			return pool;
		}
		catch(Throwable e)
		{
			// On any failure the error is logged, any pool is closed, the id's entry is removed,
			// and null is returned instead of throwing.
			logger.error(new StringBuilder("get connection :[").append(dataSourceId).append("] from pool error :").toString(),e);
			if(pool != null )
			{
				pool.close();
				pool = null ;
			}
			dxpDbpool.remove(dataSourceId);
		}
		finally
		{
			lock.unlock();
		}
		return null;
	}
	
	private static BusinessDbPool initPool(String dataSourceId) throws Exception
	{
		BusinessDbPool pool = null;
		String sql = "SELECT id,driver, url, db_user, db_pwd,db_type,schema_name,valid_conn_sql,min_pool_size,max_pool_size FROM datasource where id = ?";
		
		// Returns the single row for the id; a null or empty result leads to the "not found"
		// exception below.
		Map<String,Object> ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql, new Object[]{dataSourceId});
		if(ret != null && ret.size() != 0 )
		{
			String id = (String)ret.get("id");
			String driver = (String)ret.get("driver");
			String url = (String)ret.get("url");
			String user = (String)ret.get("db_user");
			String pwd = (String)ret.get("db_pwd");
			// The stored password passes through PlatFormAES.getDecryptResultStr before use, and
			// the pool keeps the result, which the checker later compares against.
			pwd = PlatFormAES.getDecryptResultStr(pwd);
			String dbType = (String)ret.get("db_type");
			String schemaName = (String)ret.get("schema_name");
			String validConnSql = (String)ret.get("valid_conn_sql");				
			// A NULL column falls back to the factory default, e.g. min_pool_size NULL gives
			// minSize 5; a non-NULL value is cast to Integer.
			int minPoolSize =(ret.get("min_pool_size")==null)?minSize:(Integer)ret.get("min_pool_size");			
			int maxPoolSize = (ret.get("max_pool_size")==null)?maxSize:(Integer)ret.get("max_pool_size");
			
			pool =  new DruidDataPool(id,driver,user,pwd,url,dbType,validConnSql,minPoolSize,maxPoolSize);
			
			// The pool is initialized before its BusinDataBase and meta are looked up. If
			// DatabaseFactory throws for an unmapped dbType, the exception propagates and
			// getDBPool returns null.
			pool.initDataSource();
			
			pool.setDataBase(DatabaseFactory.getInstance().getDataBase(dbType));
			
			pool.setBaseMeta(DatabaseFactory.getInstance().getDataMeta(dbType));
			
			pool.setSchemaName(schemaName);
		} else {
			throw new Exception(new StringBuilder("not found dataSource : [").append(dataSourceId).append("] in system db!").toString());
		}
		return pool ;
	}
	
	/**
	 * 释放连接池资源
	 * 
	 */
	public void dispose() {
		try {
			//停止检测线程及线程池
			_checkStopped = true;
			// Entries are removed from the map before each close, so a concurrent getDBPool for
			// the same id would build a new pool rather than get a closed one.
			poolHelper.shutdown();
			
			// 关闭所有连接池
			Iterator<Map.Entry<String,BusinessDbPool>> it = dxpDbpool.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,BusinessDbPool> ent = it.next();
				it.remove();
				BusinessDbPool pool = ent.getValue();
				pool.close();
				pool = null;
			}
		} catch (Exception e) {
			logger.error("close dbpool error : ",e);
		}
	}
	
	private class CheckedDbPoolThread extends Thread 
	{
		/*
		 * 线程监控数据库连接池的变化
		 */
		@Override
		public void run() 
		{
			try
			{
				// Stops when _checkStopped turns true or the thread is interrupted. An exception in one
				// round is logged and the loop goes on; an interrupt during the sleep ends the thread.
				while(!_checkStopped && !isInterrupted())
				{
					try {
					// Skipped when empty, because the placeholder list below needs at least one
					// id.
					if(!dxpDbpool.isEmpty())
					{
						
						Iterator<Map.Entry<String,BusinessDbPool>> it = dxpDbpool.entrySet().iterator();
						List<String> dbIdList = new ArrayList<String>();
						String inStr =  "";
						while (it.hasNext()) {
							Map.Entry<String,BusinessDbPool> ent = it.next();
							dbIdList.add(ent.getKey());
							inStr += " ?,";
						}
						
						// Drops the trailing comma, e.g. two ids give " ?, ?," which becomes " ?,
						// ?".
						inStr = inStr.substring(0,inStr.length()-1);
						
						String sql = new StringBuilder("SELECT id,driver, url, db_user, db_pwd,db_type,schema_name,valid_conn_sql,min_pool_size,max_pool_size,record_state FROM datasource where id in (")
						.append(inStr).append(")").toString();
						
						List<Map<String,Object>> mapList = SystemJdbcTemplate.executeQuery4List(sql, dbIdList.toArray());
						for (Map<String, Object> ret : mapList) 
						{
							String id = (String)ret.get("id");
							String driver = (String)ret.get("driver");
							String url = (String)ret.get("url");
							String user = (String)ret.get("db_user");
							String pwd = (String)ret.get("db_pwd");
							pwd = PlatFormAES.getDecryptResultStr(pwd);
							String dbType = (String)ret.get("db_type");
							String schemaName = (String)ret.get("schema_name");
							String validConnSql = (String)ret.get("valid_conn_sql");				
							int minPoolSize =(ret.get("min_pool_size")==null)?minSize:(Integer)ret.get("min_pool_size");			
							int maxPoolSize = (ret.get("max_pool_size")==null)?maxSize:(Integer)ret.get("max_pool_size");
							// A NULL record_state counts as 0, which makes the pool count as
							// invalid so it is closed below.
							int record_state = (ret.get("record_state")==null)?0:(Integer)ret.get("record_state");
							
							// Ids with a row are struck from the list, leaving only those whose
							// row no longer exists for the second loop.
							dbIdList.remove(id);
							BusinessDbPool pool = dxpDbpool.get(id);
							if(pool == null) 
							{
								dxpDbpool.remove(id);
							} 
							else if(record_state == 0  
									|| !url.equals(pool.getUrl())
									|| !user.equals(pool.getUserName())
									|| !pwd.equals(pool.getPassWord())
									|| !Objects.equals(schemaName, pool.getSchemaName())
									|| !Objects.equals(validConnSql, pool.getValidConnSql())
									|| minPoolSize !=  pool.getMinPoolSize()
									|| maxPoolSize != pool.getMaxPoolSize()
									|| !dbType.equals(pool.getDbType())
									|| !driver.equals(pool.getDriver())
									) 
							{
								//记录失效或任意一项配置变化时关闭并移除该连接池
								lock.lock();
								try {
									dxpDbpool.remove(id);
								} finally {
									lock.unlock();
								}
								// The pool is closed after the lock is released, so closing does
								// not block getDBPool callers.
								pool.close();
								pool = null;
							}
							
						}
						//系统库中已不存在的数据源，关闭并移除其连接池
						for(String id:dbIdList)
						{
							BusinessDbPool pool;
							lock.lock();
							try {
								pool = dxpDbpool.remove(id);
							} finally {
								lock.unlock();
							}
							if(pool!=null)
							{
								pool.close();
								pool = null;
							}
						}
						
					}

					} catch(Exception e) {
						logger.error("dxpDbpool check error :",e);
					}
					// The sleep lies outside the inner try, so an interrupt here reaches the outer
					// catch and ends the thread.
					Thread.sleep(checkedTimeout);
				}
			}
			catch(Exception e)
			{
				logger.error("dxpDbpool check error :",e);
			}
			
		}
	}
}
