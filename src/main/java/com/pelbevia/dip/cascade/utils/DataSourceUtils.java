/*
 * Lazily builds one shared holder of two Druid connection pools, each configured from its own
 * properties file under ./conf. Callers obtain the holder through getInstance and then ask it for
 * the up or the down DataSource.
 */
package com.pelbevia.dip.cascade.utils;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接池，单例
 *
 */
public class DataSourceUtils {

	private static final Object syncLock = new Object();
	private Logger logger = LoggerFactory.getLogger(DataSourceUtils.class);

	private static DataSourceUtils instance;

	private DataSource upDataSource;
	private DataSource downDataSource;

	private static final String DOWN_FILE = "./conf/cascadeds_down.properties";
	private static final String UP_FILE = "./conf/cascadeds_up.properties";

	public static DataSourceUtils getInstance() {

		// Locking on every call means concurrent first calls create only one instance.
		synchronized (syncLock) {
			if (instance == null) {
				instance = new DataSourceUtils();
			}
		}

		return instance;
	}

	private DataSourceUtils() {
		Properties down = new Properties();
		Properties up = new Properties();
		FileInputStream downfi = null;
		FileInputStream upfi = null;
		// The down pool is built before the up pool, so a failure reading or configuring the down
		// file leaves both pools null. The error is only logged, and the getters then return null.
		try {
			downfi = new FileInputStream(DOWN_FILE);
			down.load(downfi);
			downDataSource = DruidDataSourceFactory.createDataSource(down);
			
			upfi = new FileInputStream(UP_FILE);
			up.load(upfi);
			upDataSource = DruidDataSourceFactory.createDataSource(up);
			
			up.clear();
			up = null;
			down.clear();
			down = null;

		} catch (Exception e) {
			logger.error("初始化数据库失败！失败原因：", e);
		} finally {
			if (downfi != null) {
				try {
					downfi.close();
				} catch (IOException e) {
					logger.error("close error![{}]", e.toString());
				}
				downfi = null;
			}
			if (upfi != null) {
				try {
					upfi.close();
				} catch (IOException e) {
					logger.error("close error![{}]", e.toString());
				}
				upfi = null;
			}
		}
	}

	public DataSource getUpDataSource() {
		return upDataSource;
	}

	public DataSource getDownDataSource() {
		return downDataSource;
	}
}
