/*
 * Keeps one cache of dictionary maps, each read from a properties file in the working directory's
 * "dictionary" folder and optionally extended by a database query. fieldTransformation maps a
 * value through a file's dictionary and converts the result by a type code. Freshness is judged by
 * an MD5 fingerprint of the file name, length and modification time, stored inside the map itself
 * under "md5ValDXP"; when it no longer matches the file, the map is rebuilt before the lookup.
 */
package com.pelbevia.dip.component.database;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.dip.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据字典转换组件
 */
public class DictionaryComponent {

	private static final Logger logger = LoggerFactory.getLogger(DictionaryComponent.class);
	
	private DictionaryComponent(){}
	
	// 记录装载成功的Map集合
	private ConcurrentHashMap<String,HashMap<String , String>> dictionaryMap  = new ConcurrentHashMap<String,HashMap<String , String>>();
	// 单例模式
	private static DictionaryComponent instance;
	
	/**
	 * Synchronized so concurrent first calls create one instance.
	 */
	public static synchronized DictionaryComponent getInstance(){
		if(instance == null)
			instance = new DictionaryComponent();
		return instance;
	}
	
	/**
	 * 枚举值转换
	 * @param fileName 集合索引
	 * @param dtype 类型
	 * @param obj 改变值
	 * @return 
	 * @throws Exception
	 */
	public Object fieldTransformation(String fileName, int dtype, Object obj) throws Exception{
		// A missing or empty map is loaded; an existing one is reloaded only if its fingerprint
		// differs from the file's current one.
		HashMap<String , String> map = dictionaryMap.get(fileName);
		boolean checkDic = false;
		if(map != null && map.size() > 0)
		{
			String oldMd5Str = map.get("md5ValDXP");
			checkDic = CheckDictionary(fileName , oldMd5Str);
		}
		if(!checkDic){
			initDictionary(fileName);
			map = dictionaryMap.get(fileName);
		}
		// Looks up by obj.toString(), so obj must be non-null; if the conversion gives null the
		// original value is returned unchanged.
		String fielStr = map.get(obj.toString());
		Object objVal = DbVauleUtils.convertValueByType(dtype,fielStr);
		if(objVal == null)
			return obj;
        return objVal;
	}
	
	/**
	 * 判断文件是否改变 
     * @param fileName
     * @param oldMd5Str
     * @return
     * @throws FileNotFoundException 
	 */
	private boolean CheckDictionary(String fileName, String oldMd5Str) throws FileNotFoundException {
		// Unlike the load path, a missing file here throws instead of falling through to a reload.
		String filePath = System.getProperty("user.dir") + File.separator + "dictionary" + File.separator + fileName;
		File file = new File(filePath);
		if (!file.exists())
			throw new FileNotFoundException("The file[" + filePath + "] is not found.");		
		
		long lastModified = file.lastModified();
		// Fingerprint input is the name, length and modified time joined as text, e.g.
		// "abc.properties" of length 120 hashes "abc.properties120" followed by the time value.
		String md5Str = Md5Utils.encodeByMD5(fileName + file.length() +  lastModified);
        if(oldMd5Str.equals(md5Str))
        	return true;
		return false;
	}
	
	/**
	 * 创建Map集合
	 * @param fileName
	 * @throws Exception
	 */
	private void initDictionary(String fileName) throws Exception{
		Properties p = new Properties();
		FileInputStream fs = null;
		InputStreamReader isr = null;
		try{
			String filePath = System.getProperty("user.dir") + File.separator + "dictionary" + File.separator + fileName;
			File file = new File(filePath);
			fs = new FileInputStream(file);
			// Reads with the system codec, so non-ASCII entries follow that setting rather than
			// the Properties default encoding.
			isr = new InputStreamReader(fs, Charset.forName(DxpContext.getSystemCodec()));
			p.load(isr);
			HashMap<String , String> map = new HashMap<String , String>((Map)p);
			
			// 释放对象
			p.clear();
			p = null;
			
			// The fingerprint shares the map with dictionary entries, so a dictionary key named
			// md5ValDXP would be replaced.
			String md5Str = Md5Utils.encodeByMD5(fileName + file.length() +  file.lastModified());
			map.put("md5ValDXP", md5Str);
			
			// 判断是否集成数据库配置
			boolean loadFromDB = Boolean.parseBoolean(map.get("LoadFromDB"));
			if(loadFromDB)
				loadPropFromDB(fileName, map);
			else
				dictionaryMap.put(fileName, map);
		}catch(Exception e){
			logger.error("error:" + e);
			throw e;
		}finally{
			// Reader and stream are closed separately; close errors are logged, not thrown.
			if(isr != null)
			{
				try {
					isr.close();
				} catch (IOException e) {
					logger.error("error:" + e);
				}
			}
			if(fs != null)
			{
				try {
					fs.close();
				} catch (IOException e) {
					logger.error("error:" + e);
				}
			}
		}
	}

	/**
	 * 建立数据库缓存
	 * @param fileName
	 * @param map
	 * @throws Exception
	 */
	private void loadPropFromDB(String fileName, HashMap<String, String> map)throws Exception {
        
		// Connection settings and the query come from the same map just loaded from the file.
		String driver = map.get("Dictionary.Jdbc.driver");
		String url = map.get("Dictionary.Jdbc.url");
		String username = map.get("Dictionary.Jdbc.username");
		String password = map.get("Dictionary.Jdbc.password");
		String qurySql = map.get("Dictionary.Jdbc.qurySql");

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = getConnection(driver, url, username, password);
			
			pst = conn.prepareStatement(qurySql);
			rs = pst.executeQuery();
			while (rs.next()) {
				// Column 1 is the key and column 2 the value; database rows override file entries
				// with the same key.
				String key = rs.getString(1);
				String val = rs.getString(2);
				map.put(key , val);
			}
			dictionaryMap.put(fileName, map);
		} catch (Exception e) {
			logger.error("error : ",e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
	}
	
	/**
	 * Loads the driver class, then connects through DriverManager; either failure is logged and
	 * rethrown.
	 */
	public static Connection getConnection(String driver, String url,String username, String password) throws Exception {
		Connection conn = null;

		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			logger.error("error：", e);
			throw e;
		}
		
		try {
			conn = DriverManager.getConnection(url, username, password);
			logger.debug("db connection success!");
			
		} catch (SQLException e) {
			logger.error("error：", e);
			throw e;
		}

		return conn;
	}
}
