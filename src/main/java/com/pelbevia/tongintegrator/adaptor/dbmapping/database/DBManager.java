/*
 * Sets up and removes trigger-based change capture in a database by delegating to a DBOperate
 * chosen from the database type name. Each public method asks DBOperateCreator for an operator,
 * opens a connection with the given URL, driver and credentials, runs the operator calls and
 * closes it. In initializeBCG, addTrigger and delBCG, the schemaInfo stored on this manager is
 * also handed to the operator. initializeBCG creates the environment only when isBcgExist reports
 * it absent. addTrigger registers the service and each type, clears the service's existing
 * triggers and their records, then creates one trigger per TriggerAtt. schemaInfo is the only
 * state kept between calls, so setSchemaInfo must come before the methods that forward it.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database;

import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperateCreator;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.OperateException;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.TriggerAtt;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from schemaInfo, each call carries its own connection details, so one instance can work
 * against several databases in turn.
 */
public class DBManager
{
    //定义不同数据库类型
	public static final String ORACLE_DB="oracle";
     
	public static final String ORACLE8_DB="oracle8";
       
	public static final String MYSQL_DB="mysql";

	/**
	 * Holds the same value as TI below.
	 */
	public static final String TI_DB="TI";

	public static final String SQLSER_DB="sqlserver";

	public static final String SQLSER2005_DB="sqlserver2005";

	public static final String SYBASE_DB="sybase";

	public static final String OPENBASE_DB="openbase";

	/**
	 * INFORMIX_DB and MAXDB_DB are the only constants read here, compared ignoring case in
	 * addTrigger and delTrig.
	 */
	public static final String INFORMIX_DB="informix";

	public static final String DB2_DB="db2";

	public static final String MAXDB_DB="maxdb";
	
	public static final String POSTGRESQL="postgresql";

	public static final String KINGBASE="KingBase";
	
	public static final String DMDB="DM";
    
    public static final String TI="TI";
    
    public static final String MYSQL5_DB="mysql5";
	
	public static final String XUGU_DB="xugu";
    
    public static final String H2_DB="h2";

    public static final String SR_DB="sr";

	public static final String GBASE8t_DB="gbase8t";

	public static final String GBASE8s_DB="gbase8s";
   
    /**
     * Forwarded by initializeBCG, addTrigger and delBCG; until setSchemaInfo is called it is null
     * and is forwarded as null.
     */
    private String schemaInfo;
    
    //日志
    private static final  Logger logger = LoggerFactory.getLogger(DBManager.class);
    /**
     * The check runs inside try so the connection is closed even when it throws; if open itself
     * throws, nothing is closed here. schemaInfo is not forwarded.
     */
    public boolean isBcgExist(String databaseName, String databaseURL,
            String jdbcDriverName, String userName, String password)throws OperateException{
    	
    	    boolean istrue=false;
    	    DBOperate operator=DBOperateCreator.getInstance(databaseName);
        	operator.open(databaseURL,jdbcDriverName,userName,password);
        	try {
        	istrue=operator.isBcgExist();
        	} finally {
        	operator.close();
        	}
        	
    	    return istrue;
    }
    /**
      初始化 BCG 环境
     **/
    public boolean initializeBCG(String databaseName, String databaseURL,
                                 String jdbcDriverName, String userName,
                                 String password) throws OperateException {

        boolean istrue=false;
            DBOperate operator=DBOperateCreator.getInstance(databaseName);
            // The schema is given to the operator before it connects.
            operator.setSchemaInfo(getSchemaInfo());
            operator.open(databaseURL,jdbcDriverName,userName,password);
            try {
            // Returning from inside try still runs the finally block, so an existing environment
            // yields true and the connection is closed.
            if(operator.isBcgExist()){
              return true;
            }
            else
            {
              istrue=operator.initializeBCG();
            }
            } finally {
              operator.close();
            }
        return istrue;
    }      
    
    /**
    * 修复 BCG 环境
    */
    public boolean repairBCG(String databaseName, String databaseURL,
                                 String jdbcDriverName, String userName,
                                 String password) throws OperateException {
        
    	boolean istrue=false;
        // Returns the operator's repair result; schemaInfo of this manager is not forwarded here.
        DBOperate operator=DBOperateCreator.getInstance(databaseName);
        operator.open(databaseURL,jdbcDriverName,userName,password);
    	istrue=operator.repairBCG();
        operator.close();
        return istrue;                          
    }   
    
    /**
    * 添加Trigger环境
    */
    public boolean addTrigger(String databaseName,String databaseURL,String jdbcDriverName,
                        String userName,String password,ArrayList triggerAtt,
                        String serviceName,String serviceNameID)
                        throws OperateException          {
        
       // Stays true when no trigger is created: when the list is empty or the name is exactly
       // "mysql". Otherwise it is true only if every trigger was added.
       boolean istrue=true;
       DBOperate operator=DBOperateCreator.getInstance(databaseName);
       operator.open(databaseURL,jdbcDriverName,userName,password);
       try {
       // Set after open here, while initializeBCG and delBCG set it before open. The next lines
       // look the service up by serviceNameID but add a missing one under serviceName.
       operator.setSchemaInfo(getSchemaInfo());
       //查看服务是否存在
        if(!operator.isServiceExist(serviceNameID))
        operator.addService(serviceName);
       //查看类型是否存在
       for(int i=0;i<triggerAtt.size();i++)
       {
            // Types are registered for every entry, for mysql too, before any trigger work. Each
            // element must be a TriggerAtt or the cast throws ClassCastException.
            TriggerAtt attTemp=(TriggerAtt)triggerAtt.get(i);
            if(!operator.isTypeNameExist(attTemp.typeName))
            operator.addType(attTemp.typeName);
       }
       //MySQL 不在此处添加Trigger
       if(! databaseName.equals("mysql"))
       {
           //删除Trigger环境
           int num=triggerAtt.size();
           // The mysql test above is case-sensitive, so a name such as "MySQL" reaches this point.
           // Both branches run the same steps: a failed drop is only logged and
           // deleteTriggerRecord still runs, while an exception from deleteTriggerRecord ends the
           // method.
           if(databaseName.equalsIgnoreCase(DBManager.INFORMIX_DB)||
                   databaseName.equalsIgnoreCase(DBManager.MAXDB_DB)){
               try {
                   operator.deleteTrigger(serviceNameID);
               } catch (OperateException e1) {
                   DBManager.logger.error("Failed to drop trigger :"+e1.getMessage());
               }
               operator.deleteTriggerRecord(serviceNameID);
           }
           else{
               try {
                   operator.deleteTrigger(serviceNameID);
               } catch (OperateException e1) {
                   DBManager.logger.error("Failed to drop trigger :"+e1.getMessage());
               }
               operator.deleteTriggerRecord(serviceNameID);
           }
           // Every entry is processed even after a false result, since &= still evaluates each add
           // call. Example: results true, false, true give false.
           for(int i=0; i<num;i++)
           {
               /*操作类型*/
               TriggerAtt triggerAttTemp = (TriggerAtt)triggerAtt.get(i);
               logger.info("triggerMonitorColal = "+ triggerAttTemp.getMonitorColAL());
               // The flag picks addCycleTrigger over addTrigger in both branches below.
               boolean isCycleTrigger = triggerAttTemp.isCycleTrigger;
               /*如果监控项不为空*/
               if((triggerAttTemp.getMonitorColAL()!= null)&&(triggerAttTemp.getMonitorColAL().size() != 0))
               {
                   // A non-empty monitor column list selects the overloads that take monitorColAL;
                   // a null or empty list goes to the else branch, whose overloads omit it.
                   if(isCycleTrigger)
                   {
               istrue&=operator.addCycleTrigger(triggerAttTemp.tableName,
                                     triggerAttTemp.monitorColAL,
                                     triggerAttTemp.actionType,
                                     serviceName,
                                     triggerAttTemp.typeName,
                                     triggerAttTemp.matchingColAL,
                                     serviceNameID);
                   }else
                   {
                       istrue&=operator.addTrigger(triggerAttTemp.tableName,
                                        triggerAttTemp.monitorColAL,
                                        triggerAttTemp.actionType,
                                        serviceName,
                                        triggerAttTemp.typeName,
                                        triggerAttTemp.matchingColAL,
                                        serviceNameID);
                   }
               }
               else
               {
                   // Chooses the cycle variant from the entry's isCycleTrigger, as above, for
                   // entries without monitored columns.
                   if(isCycleTrigger = triggerAttTemp.isCycleTrigger)
                   {
                       istrue&=operator.addCycleTrigger(triggerAttTemp.tableName,
                                                                    triggerAttTemp.actionType,
                                                                    serviceName,
                                                                    triggerAttTemp.typeName,
                                                                    triggerAttTemp.matchingColAL,
                                                                    serviceNameID);
                   }else
                   {
               istrue&=operator.addTrigger(triggerAttTemp.tableName,
                                triggerAttTemp.actionType,
                                serviceName,
                                triggerAttTemp.typeName,
                                triggerAttTemp.matchingColAL,
                                serviceNameID);
                   }
               }
           }
       }
       } finally {
       // Reached both on normal completion and when any call after open throws.
       operator.close();
       }
       return istrue;
    }
    
    /**
    * 添加Type和Service环境
    */
   public boolean addTypeAndService(String databaseName, String databaseURL,
                        String jdbcDriverName, String userName,
                        String password, ArrayList triggerAtt,
                        String serviceName, String serviceNameID)
                        throws OperateException {

       // Never changed below, so the method returns true whenever no OperateException escapes.
       boolean istrue = true;
       DBOperate operator = DBOperateCreator.getInstance(databaseName);
       // Unlike addTrigger, the service is both looked up and added by serviceName.
       operator.open(databaseURL, jdbcDriverName, userName, password);
       //查看服务是否存在
       if (!operator.isServiceExist(serviceName))
           operator.addService(serviceName);
       //查看类型是否存在
       for(int i=0;i<triggerAtt.size();i++)
       {
            // Same type registration as in addTrigger; no triggers are dropped or created.
            TriggerAtt attTemp=(TriggerAtt)triggerAtt.get(i);
            if(!operator.isTypeNameExist(attTemp.typeName))
            operator.addType(attTemp.typeName);
       }
       operator.close();
       return istrue;
   }
    /**
    * 删除BCG环境
    */
    public boolean delBCG(String databaseName,String databaseURL,String jdbcDriverName,
                        String userName,String password ) throws OperateException {
                        
        boolean istrue=false;
        DBOperate operator=DBOperateCreator.getInstance(databaseName);
        operator.setSchemaInfo(getSchemaInfo());        
        operator.open(databaseURL,jdbcDriverName,userName,password);
        try {
        // Returns the operator's result for removing the environment; the connection is closed in
        // finally.
        istrue=operator.deleteBCGSys();        
        } finally {
        operator.close();
        }
        return istrue;                
    }
    /**
     * 删除Trigger环境
     */
    public  boolean delTrig(String databaseName,String databaseURL,String jdbcDriverName,
                         String userName,String password,String serviceNameID) throws OperateException
    {
        DBOperate operator=DBOperateCreator.getInstance(databaseName);
        operator.open(databaseURL,jdbcDriverName,userName,password);
        // Same drop-then-clear sequence as in addTrigger: a failed drop is logged and skipped, a
        // failed record delete throws to the caller.
        if(databaseName.equalsIgnoreCase(DBManager.INFORMIX_DB)||
            databaseName.equalsIgnoreCase(DBManager.MAXDB_DB)){
            try {
                operator.deleteTrigger(serviceNameID);
            } catch (OperateException e1) {
                DBManager.logger.error("Failed to drop trigger :"+e1.getMessage());
            }
            operator.deleteTriggerRecord(serviceNameID);
        }else{
            try {
                operator.deleteTrigger(serviceNameID);
            } catch (OperateException e1) {
                DBManager.logger.error("Failed to drop trigger :"+e1.getMessage());
            }
            operator.deleteTriggerRecord(serviceNameID);
        }

        operator.close();

        // Fixed result: reaching this point means no exception escaped, regardless of whether the
        // drop succeeded.
        return true;
    }

	public String getSchemaInfo() {
		return schemaInfo;
	}

	/**
	 * Takes effect on later initializeBCG, addTrigger and delBCG calls on this instance.
	 */
	public void setSchemaInfo(String schemaInfo) {
		this.schemaInfo = schemaInfo;
	}
}
