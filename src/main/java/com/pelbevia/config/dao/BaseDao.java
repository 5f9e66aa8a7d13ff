package com.pelbevia.config.dao;

import java.util.List;

public interface BaseDao {

	/**
	 * 将查询的数据映射到指定实体类对象
	 * @param querySql
	 * @param params
	 * @param clazz
	 * @return
	 */
	List find(String querySql, Object[] params, Class clazz);
	
	/**
	 * Returns only the first mapped row, or null when no row matches or the query fails.
	 */
	Object findOne(String querySql,Object[] params,Class clazz);
	
	/**
	 * 保存一组数据
	 * @param objs
	 * @param tableName
	 * @return
	 */
	boolean save(List<Object> objs, String tableName);
	
	/**
	 * 保存一个数据
	 * @param obj
	 * @param tableName
	 */
	void save(Object obj, String tableName);
	
	boolean deleteByIds(String tableName, String fieldName, Object[] ids);
}
