/*
 * Maps JDBC rows to plain objects and objects to column maps by reflection, and runs two fixed
 * updates through SystemJdbcTemplate. Accessor names come from field names: the first character is
 * upper-cased and "get" or "set" is put in front. For reads, mapper makes one instance per row
 * with the no-argument constructor and calls each field's setter with the column of the same name.
 * For writes, objToMap collects getter results keyed by field name, and getInsertSql turns such a
 * map into a parameterised insert. Most failures are logged or printed and swallowed, so callers
 * get a partial list, null or nothing rather than an exception.
 */
package com.pelbevia.config.util;

import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

	private static Logger logger = LoggerFactory.getLogger(DBUtils.class);
	
	/**
	 * Appends to the caller's list and returns that same list. Column labels must equal field
	 * names. Each setter must be declared in clazz itself and take exactly the field's declared
	 * type. The value from getObject must fit that parameter, or invoke throws
	 * IllegalArgumentException. On any failure the error is logged and the list is returned
	 * holding only the rows finished before it.
	 */
	public static List<Object> mapper(Class clazz,ResultSet rs,List<Object> list){
		logger.debug("mapper class={}",clazz.getName());

		// getDeclaredFields returns only the fields of clazz itself, so inherited fields are never
		// filled.
		Field[] fields=clazz.getDeclaredFields();
		try {
			while (rs.next()) {
				Object object=clazz.newInstance();
				for(Field field: fields){
					// Static fields are shared by every instance, so they are not read from a row.
					if(Modifier.isStatic(field.getModifiers())){
						continue;
					}
					//拼接set方法
					Method setMethod=clazz.getDeclaredMethod(getSetMethodString(field.getName()), field.getType());
					//获取某属性值
					Object temp=rs.getObject(field.getName());
					//为这个字段设置值
					setMethod.invoke(object, temp);
				}
				// The row object is added only after every field is set, so a row that fails
				// part-way never reaches the list.
				list.add(object);
			}
			
			return list;
			
		} catch (InstantiationException e) {
			logger.error("mapper class error msg : ",e);
		} catch (IllegalAccessException e) {
			logger.error("mapper class error msg : ",e);
		} catch (NoSuchMethodException e) {
			logger.error("mapper class error msg : ",e);
		} catch (SecurityException e) {
			logger.error("mapper class error msg : ",e);
		} catch (IllegalArgumentException e) {
			logger.error("mapper class error msg : ",e);
		} catch (InvocationTargetException e) {
			logger.error("mapper class error msg : ",e);
		} catch (SQLException e) {
			logger.error("mapper class error msg : ",e);
		}
		
		return list;
	}
	
	/**
	 * 获取对象的get方法名
	 * @param str
	 * @return
	 */
    private static  String getGetMethodString(String str) {
        String result="get"+GetTuoFeng(str);
        return result;

    }
    /**
     * 获取对象的set方法名
     * @param name
     * @return
     */
    private static  String getSetMethodString(String name) {
        String result="set"+GetTuoFeng(name);
        return result;
    }
	
    /**
     * 获取方法的驼峰式名称
     */
    private static String GetTuoFeng(String name){
    	name=name.trim();
    	// Upper-cases only the first character, for example "userName" -> "UserName", which gives
    	// "setUserName". A one-character name such as "x" becomes "X".
    	if (name.length()>1){name=name.substring(0, 1).toUpperCase()+name.substring(1);}else{name=name.toUpperCase();}
    	return name; 
    }
	
	
	/**
	 * Returns a HashMap, so key order does not follow field order. Getters are looked up only in
	 * the object's own class. Any reflective failure logs the error and returns null instead of a
	 * partial map.
	 */
	public static Map<String,Object> objToMap(Object obj,String tableName){
		try {
			
			Class clazz = obj.getClass();
			Map<String,Object> result=new HashMap<String,Object>();
			Field[] fields=clazz.getDeclaredFields();
			for(Field field: fields){
				if(Modifier.isStatic(field.getModifiers())){
					continue;
				}
				//拼接get方法
				Method getMethod=clazz.getDeclaredMethod(getGetMethodString(field.getName()));
				//调用对象的get方法获得字段的值
				Object value=getMethod.invoke(obj);
				result.put(field.getName(), value);
			}
			return result;
		} catch (SecurityException e) {
			logger.error("objToMap error : ",e);
		} catch (NoSuchMethodException e) {
			logger.error("objToMap error : ",e);
		} catch (IllegalAccessException e) {
			logger.error("objToMap error : ",e);
		} catch (IllegalArgumentException e) {
			logger.error("objToMap error : ",e);
		} catch (InvocationTargetException e) {
			logger.error("objToMap error : ",e);
		}
		
		return null;
	}
	
	/**
	 * Columns come from keySet and the placeholder count from size. Values must therefore be bound
	 * in the map's own iteration order. Example: keys a,b give "insert into t (a,b) values(?,?) ",
	 * where mergeSeparator(2,"?",",") builds "?,?," and drops the last character.
	 */
	public static String getInsertSql(Map<String,Object> map,String tableName){
		String sql="insert into "+tableName+" ";
		//拼接列
		String attr="("+StringUtils.join(map.keySet().toArray(), ",")+")";
		//拼接参数
		sql+=attr+" values("+StringHelper.mergeSeparator(map.size(), "?", ",")+") ";
		
		
		return sql;
	}
	
	/**
	 * 调用对象的get方法获得字段的值
	 * @param clazz
	 * @param obj
	 * @param fieldName
	 * @return
	 */
	public static  Object invokeGetMethod(Class clazz,Object obj, String fieldName){
       
		try { 
            String getName=getGetMethodString(fieldName); 
            Method getMethod;
            getMethod = clazz.getDeclaredMethod(getName);
            Object value=getMethod.invoke(obj);
            return value; 
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} 
        
        return null; 
    }
    
	/**
	 * 通过set方法设置对象的属性的值
	 * @param clazz
	 * @param obj
	 * @param fieldName
	 * @param fieldValue
	 */
    public static void invokeSetMethod(Class clazz,Object obj,String fieldName,String fieldValue) {
    	try {
			Field field=clazz.getDeclaredField(fieldName);
			String setName=getSetMethodString(fieldName);
			Method setMethod=clazz.getDeclaredMethod(setName, field.getType());
			setMethod.invoke(obj, fieldValue);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Sets deployed to 0 and remark to the new value for each id key. The first exception stops
     * the loop. Returns true only if every update ran.
     */
    public static boolean updatePubResource(Map<String,String> newPubValue, Map<String,String> oldPubValue){
    	Boolean flag=false;
    	List<String> ids= new ArrayList<String>();
    	
    	String sql = "update pub_resource set deployed=?,remark=? where id=?";
    	
    	try {
    		for(String key:newPubValue.keySet()){
    			SystemJdbcTemplate.executeSqlupdate(sql, 0,  newPubValue.get(key), key);
    			// The id is recorded only after its update succeeds, so the row that failed is not
    			// rewritten during rollback.
    			ids.add(key);
    		}
    		
			flag = true;
		} catch (Exception e) {
			logger.error("update pub_resource occur error:[{}].",e);
			flag = false;
		}finally{
			// Rollback runs only when oldPubValue is given. It writes the old remark back for each
			// updated id and leaves deployed at 0. A failed restore is logged and the loop goes
			// on.
			if(!flag&&oldPubValue!=null){
				logger.error("update pub_resource occur error,now to rollback.");
				for(String id:ids){
					try {
						SystemJdbcTemplate.executeSqlupdate(sql, 0,  oldPubValue.get(id), id);
					} catch (Exception e) {
						logger.error("rollback pub_resource error:[{}].",e);
					}
				}
			}
		}
    	return flag;
    }
    
    /**
     * 修改导入记录表
     * @param id
     * @param status
     */
    public static void updateStatus(String id,String status){
    	String sql = "update import_record set status=?,importEndTime=? where id=?";
    	
    	try {
			SystemJdbcTemplate.executeSqlupdate(sql, status, new Date(), id);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
   
}
