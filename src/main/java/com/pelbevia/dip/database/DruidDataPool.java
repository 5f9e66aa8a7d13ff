/*
 * Wraps a Druid connection pool for one business database whose settings are held by the
 * BusinessDbPool base. initDataSource reads defaults from ./conf/druid.properties, then overrides
 * the URL, credentials, driver, pool sizes and validation query with the base's values and passes
 * the pool to setSource. After that, getPoolConnection lends connections with auto-commit on, and
 * close shuts the pool. Until the factory returns a pool, the field stays null and
 * getPoolConnection throws.
 */
package com.pelbevia.dip.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidDataPool extends BusinessDbPool {
	private static final Logger logger = LoggerFactory.getLogger(DruidDataPool.class);
	/**
	 * Null until the factory returns a pool; getPoolConnection and close both check it.
	 */
	private DruidDataSource source;
	private static String DRUIDPool = "./conf/druid.properties";
	public DruidDataPool() {

	}

	public DruidDataPool(String dbId, String driver, String userName, String pwd, String url, String dbType,
			String validConnSql, int minPoolSize, int maxPoolSize) {
		super(dbId, driver, userName, pwd, url, dbType, validConnSql, minPoolSize, maxPoolSize);
	}

	@Override
	public synchronized DataSource getPoolSource() {
		return source;
	}

	@Override
	public synchronized Connection getPoolConnection() throws Exception {
		if (source == null) {
			throw new SQLException("Datasource not initialized");
		}
		Connection conn = source.getConnection();
		// A pooled connection may arrive with auto-commit off, so it is forced on and each
		// statement commits by itself.
		if (!conn.getAutoCommit()) {
			conn.setAutoCommit(true);
		}
		return conn;
	}

	@Override
	public void close() {
		if (source != null) {
			source.close();
		}
	}

	@Override
	public void initDataSource() { 
		Properties props = new Properties();
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(DRUIDPool);
			props.load(fi);	
			// The file supplies the starting settings, and each setter below overwrites its key,
			// so the base-class values win over the file.
			source = (DruidDataSource)DruidDataSourceFactory.createDataSource(props);
			source.setUrl(getUrl());
			source.setUsername(getUserName());
			source.setPassword(getPassWord());
			source.setDriverClassName(getDriver());
			// The minimum size serves as both the initial size and the minimum idle count; the
			// maximum serves as both max active and max idle.
			source.setInitialSize(getMinPoolSize());
			source.setMaxActive(getMaxPoolSize());
			source.setMinIdle(getMinPoolSize());
			source.setMaxIdle(getMaxPoolSize());
			source.setValidationQuery(getValidConnSql());
			
			source.setRemoveAbandoned(false);
			//设置SQL超时时长 单位:秒
			source.setQueryTimeout(30*60);			
			
			setSource(source);
			props.clear();
			props = null;
		} catch (Exception e) {
			// Failures are only logged, not thrown. If the factory failed, source stays null and
			// getPoolConnection later throws.
			logger.error("Init datasource error", e);
		}finally{
			try {
				if(fi!=null){
					fi.close();
				}
			} catch (IOException e) {
				logger.error("error", e);
			}
		}
	}
	

}
