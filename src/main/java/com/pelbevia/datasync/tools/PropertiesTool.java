/*
 * Keeps one shared Properties object, filled at class load from ./conf/sysdbpool.properties in the
 * working directory, and answers lookups from it. readValue falls back to loading a classpath
 * resource into that same object when a key is absent, empty or "null". updateProperties writes a
 * key to a classpath file and mirrors it into the shared object.
 */
package com.pelbevia.datasync.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesTool {
private static Logger log = LoggerFactory.getLogger(PropertiesTool.class);
	
	private static Properties pro = new Properties();
	
	// 读取数据库配置文件
	static {
		FileInputStream fi = null;
		try {
			fi = new FileInputStream("./conf/sysdbpool.properties");
			pro.load(fi);
		}catch(Exception e){
			// A failed load is only logged, which leaves pro empty so that readValue takes its
			// classpath fallback.
			log.error("error:", e);
		}finally{
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {
					log.error("error:", e);
				}
			}
		}
	}
	
	/**
	 * 读取指定属性
	 */
	public static String read(String key) {
		// A missing key makes getProperty return null, and trim then throws NullPointerException.
		return pro.getProperty(key).trim();
	}
	
	/**
	 * 通过key值获取相应value值
	 * @param filePath
	 * 配置文件路径
	 * @param key
	 * 健值名称
	 * @return value
	 */
	public static String readValue(String filePath, String key) {
        try {
        	String value = "";
            if(pro.getProperty(key) == null || pro.getProperty(key).equals("null")||pro.getProperty(key).equals("")){
                InputStream in = PropertiesTool.class.getResourceAsStream(filePath);
                try {
                    // Loading merges into the shared object, so keys from the resource overwrite
                    // existing values for every later caller. A resource that is not found makes
                    // load fail, and null is returned.
                    pro.load(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            value = pro.getProperty(key);
            return value;
                
        } catch (Exception e) {
        	log.error("error:", e);
            return null;
        }
    }
	
	/**
	 * 属性文件修改
	 * @param filepath
	 * 属性文件路径
	 * @param keyname
	 * 属性名
	 * @param keyvalue
	 * 修改值
	 */
	public static void updateProperties(String filepath,String keyname,String keyvalue) {
		try {
			// The resource URL path becomes a file path, with only %20 turned back into spaces.
			String projectPath = PropertiesTool.class.getResource(filepath).getFile();
			
			projectPath = projectPath.replace("%20", " ");
			
			log.info("文件路径"+projectPath);
			
			// The file's own keys are rewritten, not the shared database settings.
			Properties file = new Properties();
			try (FileInputStream fis = new FileInputStream(projectPath)) {
				file.load(fis);
			}
			FileOutputStream fos = new FileOutputStream(projectPath);
			try {
				file.setProperty(keyname, keyvalue);
				pro.setProperty(keyname, keyvalue);
				file.store(fos, "Update '" + keyname + "' value");
			} finally {
				fos.close();
			}
			log.info("修改后"+keyname+"对应的值为"+PropertiesTool.readValue(filepath,keyname));
		} catch (Exception e) {
			log.error("属性文件更新错误", e);
		} 
	}

}
