/*
 * Builds the per-type helpers a pool needs by reflection. The maps set through setDataName and
 * setMetaNames give a class name for each dbType, and every call to getDataBase or getDataMeta
 * creates a fresh instance through the no-arg constructor. Both maps must be set before the first
 * lookup. A type with no class name, or an empty one, raises an Exception naming the type.
 */
package com.pelbevia.dip.database;

import com.pelbevia.dip.database.meta.IDataBaseMeta;
import com.pelbevia.dip.database.operator.BusinDataBase;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperateCreator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 数据库实例工厂类
 */
public class DatabaseFactory 
{
	private static DatabaseFactory instance;
	
	private Map<String,String> dbNames;
	
	private Map<String, String> metaNames;
	
	private DatabaseFactory()
	{
		
	}
	
	public static DatabaseFactory getInstance()
	{
		if(instance == null )
			instance = new DatabaseFactory();
		
		return instance;
	}
	
	public void setDataName(Map<String,String> names)
	{
		dbNames = names;
	}
	
	/**
	 * @param metaNames the metaNames to set
	 */
	public void setMetaNames(Map<String, String> metaNames) 
	{
		this.metaNames = metaNames;
	}

	public BusinDataBase getDataBase(String dbType) throws Exception
	{
		String cname = dbNames.get(dbType);
		if(StringUtils.isNotEmpty(cname))
		{
			BusinDataBase dataBase = (BusinDataBase)Class.forName(cname).newInstance();
			// Each new BusinDataBase also gets the helper DBOperateCreator returns for the same
			// dbType.
			dataBase.setTriggerHelper(DBOperateCreator.getInstance(dbType));
			return dataBase;
		}
		else
			throw new Exception(new StringBuilder("not suport this dbType :[").append(dbType).append("]").toString());
	}
	
	public IDataBaseMeta getDataMeta(String dbType) throws Exception
	{
		String metaName = metaNames.get(dbType);
		if(StringUtils.isNotEmpty(metaName))
		{
			return (IDataBaseMeta)Class.forName(metaName).newInstance();
		}
		else
			throw new Exception(new StringBuilder("not suport this dbType :[").append(dbType).append("]").toString());
	}
}
