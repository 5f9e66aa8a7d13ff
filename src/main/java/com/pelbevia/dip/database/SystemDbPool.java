/*
 * Builds the system database's Druid pool from ./conf/sysdbpool.properties, whose password entry
 * is stored encrypted. initDruid decrypts the password with PlatFormAES, creates the pool and
 * opens one connection as a test. After that, getConnection and getSource serve the pool and
 * dispose closes it. source stays null until initDruid succeeds.
 */
package com.pelbevia.dip.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.pelbevia.dip.util.PlatFormAES;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemDbPool {

    // druid pool
    private final static String POOL_FILE = "./conf/sysdbpool.properties";
    
    private static final Logger logger = LoggerFactory.getLogger(SystemDbPool.class);
    private DataSource source;
    private static SystemDbPool instance;    

    private SystemDbPool() {
    }
    
    /**
     * Creates the single instance on first call and returns the same one afterwards.
     */
    public static SystemDbPool getInstance(){
        if(instance == null){
            instance = new SystemDbPool();
        }
        return instance;
    }
      
    public void initDruid() throws Exception {
        Properties props = new Properties();
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(POOL_FILE);
            props.load(fi);
            // The password is decrypted before the factory reads the properties, so the file holds
            // only its encrypted form.
            String pswd = props.getProperty("password");
            String pswdStr = PlatFormAES.getDecryptResultStr(pswd);
            props.setProperty("password", pswdStr);
            
            source = DruidDataSourceFactory.createDataSource(props);
           
            // Opening and closing one connection makes a bad URL or bad credentials fail here
            // rather than at first use.
            Connection conn = getConnection();
            conn.close();
            
            props.clear();
            props = null;
        } catch (Exception e) {   
            // Any failure, including the test connection, is rethrown wrapped with the original as
            // its cause.
            throw new Exception("初始化数据库失败！失败原因：", e);
        }finally{
            if(fi!=null){
                fi.close();
            }
        }
    }
    
    
    public synchronized Connection getConnection() throws Exception {
        return source.getConnection();
    }

    public DataSource getSource() {
        return source;
    }
    
    /**
     * Casts back to DruidDataSource to close the pool; before initDruid, source is null and this
     * throws NullPointerException.
     */
    public void dispose() {
        ((DruidDataSource) source).close();
    }

}
