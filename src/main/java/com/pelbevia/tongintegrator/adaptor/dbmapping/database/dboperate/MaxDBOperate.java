/*
 * Manages a message-queue scheme on the database behind the inherited connection con.
 * initializeBCG creates the BCG_*_DXP tables, sequences and three stored procedures, and
 * addService and addType register names with ids drawn from those sequences. The addTrigger
 * overloads generate triggers whose bodies copy key column values into ten variables and call
 * BCG_QueueMsg_DXP, which looks the type and service names up and inserts a NEW message row. Each
 * created trigger is logged in BCG_Trigger_DXP, and deleteTrigger reads those records back to cut
 * one service's segment out of a shared trigger or to drop it. Every public operation first checks
 * isValid().
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxDBOperate extends DBOperate {
	/**
	 * Each service's part of a shared trigger body starts and ends with this assignment followed
	 * by the quoted service name, so replace() can find that segment and cut it out.
	 */
	private static String TOKEN_STR ="SERVICENAME='";
	/**
	 * Last of the fixed variable initialisations in a trigger built by the non-column addTrigger;
	 * isBodyNull treats whatever follows it as service segments.
	 */
	private static String TRIGG_BODY_BEGIN = "V_MSGPARAM10=''";
	private static final Logger logger = LoggerFactory.getLogger(MaxDBOperate.class);

	
	/**
	 * Draws the next id from BCG_MsgService_DXP_seq through the DUAL table in the schema returned
	 * by getSysTableScheam, then inserts the service row with a null description. If the select
	 * yields no row, the id stays 0. The stored name is getSchemaInfo(), an underscore and
	 * servicename, e.g. a schema value S and service orders give S_orders.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		
		CallableStatement cstm = null;
		int cuid=0;
		CallableStatement cstm2 = null;
		String DBA_SCHEMA = this.getSysTableScheam();
		String strsel ="SELECT BCG_MsgService_DXP_seq.NEXTVAL FROM  "+DBA_SCHEMA+".DUAL";
		String stradd = "insert into BCG_MsgService_DXP values (?,?,null)";
		java.sql.ResultSet rs=null;
		try {
			cstm = con.prepareCall(strsel);
			cstm.execute();
			rs = cstm.getResultSet();
			// Only the last row read is kept; a NEXTVAL select from DUAL returns one row.
			while(rs.next()){
				cuid = rs.getInt(1);
			}
			cstm2 = con.prepareCall(stradd);
			cstm2.setInt(1,cuid);
			cstm2.setString(2, getSchemaInfo()+"_" +servicename);
			cstm2.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Failed to Add MsgService "+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(rs!=null)rs.close();
				if(cstm!=null)cstm.close();
				if(cstm2!=null)cstm2.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add MsgService "+e.getMessage());
			}
		}
		
		return true;
	}
	
	/**
	 * Creates an update trigger that fires only for changes to the columns in colarray, while al
	 * holds alternating key column names and types whose NEW values are passed to
	 * BCG_QueueMsg_DXP. Unlike the other overload, it refuses when any update trigger already
	 * exists on the table instead of extending it. It records the trigger with mon_column set to
	 * existColumn, which later makes deleteTrigger drop it whole. Its body has no SERVICENAME
	 * markers, so it is never cut per service.
	 */
	@Override
	public boolean addTrigger(String tablename,ArrayList colarray, String actiontype,
		String servicename, String typename, ArrayList al,String serviceNameID) 
		throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		if(tablename==null||actiontype==null||servicename==null||typename==null
			 ||al==null) 
			throw new OperateException("Parameters for adding triggers are invalid.");
		
		// Whatever action was passed, this overload builds update triggers only, so the type check
		// below always picks NEW.
		actiontype="update";
		String trigername=null;
		String isNew = null;
		//the select column's length  is zero
		if(colarray.size()==0) throw new OperateException("The length of Parameter column to" +
			" be monitored is equal to zero.");
		
		if(actiontype.equalsIgnoreCase("insert")||actiontype.equalsIgnoreCase("update")){
			isNew="NEW";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
		// Any existing update trigger on the table, column-based or not, stops this method.
		Hashtable hashTrig = ifExitSameTriggerOnTable(tablename,actiontype);
		trigername="";
		if(hashTrig!=null)
			throw new OperateException("Already exists a update trigger on "+tablename);
		
		
		
		//get an available trigger name
		trigername=generateTriggerName(tablename,actiontype);
		// Candidate names are quoted before the existence check, and ifExitSameTriggerName strips
		// the quotes again; a new name is generated until one is not in use.
		trigername=quoteIdentifier(trigername);
		while(ifExitSameTriggerName(trigername)){
			trigername=generateTriggerName(tablename,actiontype);
			trigername=quoteIdentifier(trigername);
		}
		
		// al alternates name, type, name, type, so num counts pairs and an odd last entry is
		// ignored; e.g. four entries give num 2.
		int num = al.size()/2;
		if(num==0) throw new OperateException("The length of Parameter column to " +
							"make certain one record is invalid.");
		// The part before the last '.' is the schema and the rest is the table, each quoted
		// separately; a name with no '.' makes substring(0,-1) throw.
		int schemaIndex = tablename.lastIndexOf(".");
		tablename=quoteIdentifier(tablename.substring(0,schemaIndex))+"."
					+quoteIdentifier(tablename.substring(schemaIndex+1));
		//get the header of trigger
		String str1="CREATE TRIGGER  "+trigername;
		//get the body of trigger
		String str2=" for "+tablename+" after "+"update"+"(";
		// Builds the monitored column list, e.g. colarray [A, B] gives ("A","B") with no trailing
		// comma.
		for(int i=0;i<colarray.size();i++){
			str2+=quoteIdentifier((String)colarray.get(i));
			if(i==colarray.size()-1) continue;
			str2+=",";
		}
		str2+=")";
		//trigger's var
		String str3= " execute (";
		// Declares ten VARCHAR(180) variables and sets each to the empty string, so the parameters
		// for unused positions reach the procedure as ''.
		String str4 = "VAR V_MSGPARAM1 VARCHAR(180); " 
			 + " V_MSGPARAM2 VARCHAR(180); " 
			 + " V_MSGPARAM3 VARCHAR(180); " 
			 + " V_MSGPARAM4 VARCHAR(180); " 
			 + " V_MSGPARAM5 VARCHAR(180); " 
			 + " V_MSGPARAM6 VARCHAR(180); " 
			 + " V_MSGPARAM7 VARCHAR(180); " 
			 + " V_MSGPARAM8 VARCHAR(180); " 
			 + " V_MSGPARAM9 VARCHAR(180); "
			 + "V_MSGPARAM10 VARCHAR(180); "
			 + "V_MSGPARAM1 = ''; "  
			 + " V_MSGPARAM2= ''; "  
			 + " V_MSGPARAM3= ''; " 
			 + " V_MSGPARAM4= '';"
			 + " V_MSGPARAM5 = '';" 
			 + " V_MSGPARAM6= '' ;"  
			 + " V_MSGPARAM7= '' ;" 
			 + " V_MSGPARAM8= '' ;" 
			 + " V_MSGPARAM9 = '';"
			 + " V_MSGPARAM10= ''; "; 
		
		String str5 = "";
		// Pair i fills V_MSGPARAM(i+1) from the row. date and timestamp values are converted with
		// char(...,ISO), time values get '.000000' appended to the ISO text, and any other type is
		// assigned directly. E.g. al [ID, integer, DAY, date] yields V_MSGPARAM1=NEW."ID";
		// V_MSGPARAM2=char(NEW."DAY",ISO);.
		for(int i=0;i < num;i++) { 
			String colname=(String)al.get(i*2)	;
			colname=quoteIdentifier(colname);
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			if (coltype.equalsIgnoreCase("date")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew+"."+colname+",ISO);";
			} else if (coltype.equalsIgnoreCase
				("timestamp")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew+"."+colname+",ISO);";
			} else if (coltype.equalsIgnoreCase("time")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew
					+"."+colname+",ISO)||'.000000';";
			}else{
				str5+="V_MSGPARAM"+(i+1)+"="+isNew+"."+colname+";";
			}
		}
		
		// typename and servicename go into string literals after quoteLiteral doubles any single
		// quote; the final ')' closes the execute block opened by str3.
		String str6 = "CALL BCG_QueueMsg_DXP ('"+quoteLiteral(typename)+"', '"+quoteLiteral(servicename)+"', '"+actiontype+"', "
			+":V_MSGPARAM1, :V_MSGPARAM2, :V_MSGPARAM3,  :V_MSGPARAM4, :V_MSGPARAM5, " 
			+" :V_MSGPARAM6,  :V_MSGPARAM7,  :V_MSGPARAM8,  :V_MSGPARAM9, :V_MSGPARAM10);)";
		String strtriger=str1+str2+str3+str4+str5+str6;
		logger.info("add trigger : "+strtriger);
		
		
		Statement stm = null;
		try{
			stm = con.createStatement();
			// The trigger and its BCG_Trigger_DXP row are committed together. If creation throws
			// or addTriggerRecord throws, commit is not reached.
			stm.executeUpdate(strtriger);
			//to the BCG_TRIGGER record the infomation off the trigger
			addTriggerRecord(tablename,actiontype,trigername,servicename,typename,"existColumn");
			con.commit();
		}catch (SQLException e) {
			logger.error("Failed to create triger on "+tablename+" :"+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(stm!=null)stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;

	}
	
	/**
	 * Adds servicename's segment to the table's trigger for actiontype. If no such trigger exists
	 * it creates one; otherwise it drops the trigger and recreates it from the stored definition
	 * with the new segment appended. insert and update read NEW values and delete reads OLD ones.
	 * The segment is SERVICENAME='svc'; followed by the V_MSGPARAM assignments, the CALL and
	 * another SERVICENAME='svc';, which is the shape delTrig later cuts out.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype,
			String servicename, String typename, ArrayList al,String serviceNameID) 
			throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		if(tablename==null||actiontype==null||servicename==null||typename==null
				 ||al==null) 
			throw new OperateException("Parameters for adding triggers are invalid.");
		
		// Lower-casing here means the action text in the trigger header, the CALL and the
		// BCG_Trigger_DXP row is always lower case, e.g. UPDATE becomes update.
		actiontype = actiontype.toLowerCase();
		String isNew = null;
		
		if(actiontype.equalsIgnoreCase("insert")||actiontype.equalsIgnoreCase("update")){
			isNew="NEW";
		}else if (actiontype.equalsIgnoreCase("delete")){
			isNew="OLD";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
		String trigername="";
		String definition="";
		boolean isReBuild=false;
		
		// Holds the name and definition of the first trigger on the table that fires for this
		// action, or null when none does.
		Hashtable hashTrig = ifExitSameTriggerOnTable(tablename,actiontype);
		//if the same trigger does not exist on the table
		//get an available trigger name
		if(hashTrig==null) {
			
			trigername=generateTriggerName(tablename,actiontype);
			trigername=quoteIdentifier(trigername);
			while(ifExitSameTriggerName(trigername)){
				trigername=generateTriggerName(tablename,actiontype);
				trigername=quoteIdentifier(trigername);
			}
		}else{
			isReBuild=true;
			// The existing trigger keeps its name; it is quoted the same way as a generated one so
			// the drop statement can use it.
			trigername=(String)hashTrig.get("trigName");
			definition=(String)hashTrig.get("definition");
			trigername=quoteIdentifier(trigername);
			// An update trigger with a column list cannot be extended with a segment, so the call
			// fails; insert and delete triggers are extended without this check.
			if(actiontype.equalsIgnoreCase("update")){
				if(isColumnMon(definition))
					throw new OperateException("Already exists a column update trigger on "+tablename);
			}
		}
		
		int num = al.size()/2;
		//the length of typelist is invalid
		if(num==0) throw new OperateException("The length of Parameter column to " +
							"make certain one record is invalid.");
		int schemaIndex = tablename.lastIndexOf(".");
		tablename=quoteIdentifier(tablename.substring(0,schemaIndex))+"."
					+quoteIdentifier(tablename.substring(schemaIndex+1));
		//get the header of trigger
		String str1=new String("CREATE TRIGGER  ".toUpperCase()+trigername);
		//get the body of trigger
		String str2=" for "+tablename+" after "+actiontype+" ";

		//trigger's var
		String str3=" execute ( var SERVICENAME VARCHAR(255);";
		String str4=" V_MSGPARAM1 VARCHAR(180); " 
			 + " V_MSGPARAM2 VARCHAR(180); " 
			 + " V_MSGPARAM3 VARCHAR(180); " 
			 + " V_MSGPARAM4 VARCHAR(180); " 
			 + " V_MSGPARAM5 VARCHAR(180); " 
			 + " V_MSGPARAM6 VARCHAR(180); " 
			 + " V_MSGPARAM7 VARCHAR(180); " 
			 + " V_MSGPARAM8 VARCHAR(180); " 
			 + " V_MSGPARAM9 VARCHAR(180); "
			 + "V_MSGPARAM10 VARCHAR(180); "
			 + "V_MSGPARAM1 = ''; "  
			 + " V_MSGPARAM2= ''; "  
			 + " V_MSGPARAM3= ''; " 
			 + " V_MSGPARAM4= '';"
			 + " V_MSGPARAM5 = '';" 
			 + " V_MSGPARAM6= '' ;"  
			 + " V_MSGPARAM7= '' ;" 
			 + " V_MSGPARAM8= '' ;" 
			 + " V_MSGPARAM9 = '';"
			 + " V_MSGPARAM10=''; ";
		// Opening marker of this service's segment in a new trigger; when an existing trigger is
		// extended, buildTrigBody adds the same marker instead.
		str4+=TOKEN_STR +quoteLiteral(servicename) +"';";
		
		String str5="";
		for(int i=0;i < num;i++) { 
			String colname=(String)al.get(i*2)	;
			colname=quoteIdentifier(colname);
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			if (coltype.equalsIgnoreCase("date")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew+"."+colname+",ISO);";
			} else if (coltype.equalsIgnoreCase
				("timestamp")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew+"."+colname+",ISO);";
			} else if (coltype.equalsIgnoreCase("time")){
				str5+="V_MSGPARAM"+(i+1)+"=char("+isNew
					+"."+colname+",ISO)||'.000000';";
			}else{
				str5+="V_MSGPARAM"+(i+1)+"="+isNew+"."+colname+";";
			}
		}
		
		String str6 = "CALL BCG_QueueMsg_DXP ('"+quoteLiteral(typename)+"', '"+quoteLiteral(servicename)+"', '"+actiontype
			+"', "+":V_MSGPARAM1, :V_MSGPARAM2, :V_MSGPARAM3,  :V_MSGPARAM4, " 
			+":V_MSGPARAM5, " 
			+" :V_MSGPARAM6,  :V_MSGPARAM7,  :V_MSGPARAM8,  :V_MSGPARAM9, :V_MSGPARAM10);";
		
		// Closing marker of the segment, then the ')' that ends the execute block; buildTrigBody
		// cuts that last character when another service is added.
		str6 = str6+TOKEN_STR+quoteLiteral(servicename) +"';)";							 

		Statement stm = null;
		
		try{
			String strtriger="";
			stm = con.createStatement();
			// A rebuild uses only str5+str6, because the declarations come from the old definition
			// and buildTrigBody adds the opening marker. The old trigger is dropped before the
			// combined text is executed under the same name.
			if(isReBuild){
				strtriger=buildTrigBody(definition,servicename,str5+str6);
				stm.executeUpdate("drop trigger "+trigername+" of "+tablename);
			}else{
				strtriger = str1+str2+str3+str4+str5+str6;
			}
			logger.info(strtriger);
			stm.executeUpdate(strtriger);
			//to the BCG_TRIGGER record the infomation off the trigger
			addTriggerRecord(tablename,actiontype,trigername,servicename,typename,null);
			con.commit();
		}catch (SQLException e) {
			logger.error("Failed to create triger on "+tablename+" :"+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(stm!=null)stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add trigger");
			}
		}
		return true;
	}
	
	/**
	 * Follows the same sequence-then-insert steps as addService, using BCG_MsgType_DXP_seq and
	 * storing typename unchanged with a null description and a null procedure name.
	 */
	@Override
	public boolean addType(String typename) throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		
		CallableStatement cstm = null;
		CallableStatement cstm2 = null;
		int cuid=0;
		String DBA_SCHEMA = this.getSysTableScheam();
		String strsel ="SELECT BCG_MsgType_DXP_seq.NEXTVAL FROM "+DBA_SCHEMA+".DUAL";
		String stradd = "insert into BCG_MsgType_DXP values (?,?,null,null)";
		try {
			cstm = con.prepareCall(strsel);
			cstm.execute();
			java.sql.ResultSet rs = cstm.getResultSet();
			while(rs.next()){
				cuid = rs.getInt(1);
			}
			cstm2 = con.prepareCall(stradd);
			cstm2.setInt(1, cuid);
			cstm2.setString(2, typename);
			cstm2.execute();
		} catch (SQLException e) {
			logger.error("Failed to Add MsgService "+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(cstm!=null)cstm.close();
				if(cstm2!=null)cstm2.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after add MsgService "+e.getMessage());
			}
		}

		return true;
	}
	
	
	/**
	 * Drops and recreates the four queue tables, the three sequences and the three procedures, in
	 * that order, then commits once. The current user name from the connection metadata qualifies
	 * the table names inside the procedure bodies, and the DUAL schema from getSysTableScheam
	 * qualifies the sequence selects. A failed grant is only logged, while a failure creating
	 * tables, sequences or procedures closes the statement and throws.
	 */
	@Override
	public boolean initializeBCG() throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		Statement stm= null;
		String cusr = null;
		try {
			DatabaseMetaData gmd = con.getMetaData();
			cusr = gmd.getUserName();
		} catch (SQLException e) {
			logger.error("Failed to get current user");
			throw new OperateException(e);
		}
		 // Message rows carry service and type ids, queue time, status, operation type, ten text
		 // parameters and MsgId. The unique index keeps MsgId distinct, and the queue procedure
		 // fills it from bcg_queuemsg_dxp_seq.
		 String strBCG_Msg=" create table BCG_MSG_DXP ("
		 	 +" MsgServiceId \tinteger,"
		 	 +" MsgTypeId integer,"
		 	 +" MsgQueuedAt \tTIMESTAMP,"
		 	 +" MsgQueuedAtSeqNo \tinteger,"
		 	 +" MsgStatus \tvarchar(10),"
		 	 +" MsgDeliveredAt \tTIMESTAMP NULL,"
		 	 +" MsgFailedText \tvarchar(255) NULL,"
		 	 +" OperationType \tvarchar(10) NULL,"
		 	 +" MsgParam1 \tvarchar(180) NULL,"
		 	 +" MsgParam2 \tvarchar(180) NULL,"
		 	 +" MsgParam3   varchar(180) NULL,"
		 	 +" MsgParam4 \tvarchar(180) NULL,"
		 	 +" MsgParam5  \tvarchar(180) NULL,"
		 	 +" MsgParam6 \tvarchar(180) NULL,"
		 	 +" MsgParam7 \tvarchar(180) NULL,"
		 	 +" MsgParam8   varchar(180) NULL,"
		 	 +" MsgParam9 \tvarchar(180) NULL,"
		 	 +" MsgParam10 \tvarchar(180) NULL,"
		 	 +" MsgId\t\tinteger )";
		 String strBCG_Msg_Index1="create unique index idxBCG_Msg_idx0 on "
		 		+ "BCG_MSG_DXP ( MsgId )";
		 String strBCG_MsgType="create table BCG_MsgType_DXP "
		 	 +"( MsgTypeId    \t"
		     +"integer,"
		     +"MsgTypeName     varchar(180),"
		     +"MsgTypeDesc     varchar(255),"
		     +"MsgSprocName    varchar(92))";
		 String strBCG_MsgType_Index1 ="create unique index idxBCG_MsgType_idx0 on "
		 		+ "BCG_MsgType_DXP ( MsgTypeId )";
		 String strBCG_MsgType_Index2 ="create unique index idxBCG_MsgType_idx1 "
		 		+ "on BCG_MsgType_DXP  ( MsgTypeName)";
		 String strBCG_MsgType_Index3 ="create unique index idxBCG_MsgType_idx2 "
				+ "on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";
		 
		 String strBCG_MsgService=" create table BCG_MsgService_DXP "
			+"(MsgServiceId    integer ,MsgServiceName  varchar(180),MsgServiceDesc  varchar(255))";
		 String strBCG_MsgService_Index1 ="create unique index idxBCG_MsgService_idx0 "
				+ "on BCG_MsgService_DXP ( MsgServiceId )";
		 String strBCG_MsgService_Index2 ="create unique index idxBCG_MsgService_idx1 "
				+ "on BCG_MsgService_DXP  ( MsgServiceName)";
		 String strBCG_MsgService_Index3 ="create unique index idxBCG_MsgService_idx2 "
				+ "on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";
		 
		 // Holds one row per trigger written by addTriggerRecord; getTrigRecInfoByService searches
		 // it by ServiceNameID.
		 String strBCG_Trigger = "create table BCG_Trigger_DXP "
		    +"(ServiceNameID    varchar(100),"
		    +"TableName\t  varchar(255),"
		    +"TypeName         varchar(180),"
		    +"TriggerName      varchar(255),"
		    +"ActionType       varchar(60),"
		    +"MON_COLUMN       varchar(100))";
		//create bcg tables
		 try{
				stm =con.createStatement();
				
				//creating the BCG_MSG_DXP table 
				if(isObjExist(dbname,"BCG_MSG_DXP",true)){
					logger.info("drop BCG_MSG_DXP");
					stm.executeUpdate("drop table BCG_MSG_DXP");
					logger.debug("Dropped the existing BCG_MSG_DXP table");
				}
				logger.info("create BCG_MSG_DXP");
				stm.executeUpdate(strBCG_Msg);
				stm.executeUpdate(strBCG_Msg_Index1);
				logger.debug("Created  table BCG_MSG_DXP.");
				
				//create the BCG_MsgType_DXP table
				if(isObjExist(dbname,"BCG_MsgType_DXP",false)){
					logger.info("drop BCG_MsgType_DXP");
					stm.executeUpdate("drop table BCG_MsgType_DXP");
					logger.debug("Dropped the existing BCG_MsgType_DXP table");
				}
				logger.info("create BCG_MsgType_DXP");
				logger.info("BCG_MSG_DXP = " + strBCG_MsgType);
				stm.executeUpdate(strBCG_MsgType);
				stm.executeUpdate(strBCG_MsgType_Index1);
				stm.executeUpdate(strBCG_MsgType_Index2);
				stm.executeUpdate(strBCG_MsgType_Index3);
				logger.debug("Created  table BCG_MsgType_DXP.");
				
				//create the BCG_MsgService_DXP table 
				if(isObjExist(dbname,"BCG_MsgService_DXP",false)){
					logger.info("drop table BCG_MsgService_DXP");
					stm.executeUpdate("drop table BCG_MsgService_DXP");
					logger.debug("Dropped the existing BCG_MsgService_DXP table");
				}
				stm.executeUpdate(strBCG_MsgService);
				stm.executeUpdate(strBCG_MsgService_Index1);
				stm.executeUpdate(strBCG_MsgService_Index2);
				stm.executeUpdate(strBCG_MsgService_Index3);
				logger.debug("Created  table BCG_MsgService_DXP.");
				
				//create the BCG_Trigger table 
				if(isObjExist(dbname,"BCG_Trigger_DXP",false)){
					logger.info("drop BCG_Trigger_DXP");
					stm.executeUpdate("drop table BCG_Trigger_DXP");
					logger.debug("Dropped the existing BCG_Trigger_DXP table");
				}
				logger.info("create BCG_Trigger_DXP");
				stm.executeUpdate(strBCG_Trigger);
				
		 }catch(SQLException e){
				logger.error("Failed to create BCG_DXP tables :"+e.getMessage());
				// The statement is closed here before throwing, because the finally at the end of
				// the method is not reached on this path.
				closeStatement(stm);
				throw new OperateException(e);
		 }
		 
		 try{
				// Grants are best-effort: a failure is logged and setup continues.
				stm.executeUpdate("grant select on BCG_MSG_DXP to public");
				stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
				stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
		 }catch(SQLException e){
				logger.error("Failed to grant select on BCG_DXP tables :"+e.getMessage());
		 }
		 
		//create the sequence
		String str_BCG_QueueMsg_seq=" CREATE SEQUENCE bcg_queuemsg_dxp_seq  INCREMENT BY 1 " 
			+"START WITH 1 NOMINVALUE NOMAXVALUE NOCYCLE  CACHE 20 NOORDER ";
		String str_BCG_MsgType_seq=" CREATE SEQUENCE BCG_MsgType_DXP_seq  INCREMENT BY 1 " 
			+"START WITH 1 NOMINVALUE NOMAXVALUE NOCYCLE  CACHE 20 NOORDER";
		String str_BCG_MsgService_seq="CREATE SEQUENCE BCG_MsgService_DXP_seq  INCREMENT BY 1 " 
			+"START WITH 1 NOMINVALUE NOMAXVALUE NOCYCLE  CACHE 20 NOORDER";
		// Each drop has its own try, so a sequence that does not exist yet does not stop the
		// others; the errors are ignored.
		try{
			stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq ");
		}catch(SQLException e){
		}
		try{
			stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq ");
		}catch(SQLException e){
		}
		try{
			stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq ");
		}catch(SQLException e){
		}
		
		try{
			stm.executeUpdate(str_BCG_QueueMsg_seq);
			stm.executeUpdate(str_BCG_MsgType_seq);
			stm.executeUpdate(str_BCG_MsgService_seq);
		}catch(SQLException e){
			logger.error("Failed to create sequence .");
			closeStatement(stm);
			throw new OperateException(e);
		}
		
		String DBA_SCHEMA = this.getSysTableScheam();
		
		//create the procedure
		String strBCG_AddMsgService= "create DBPROC BCG_AddMsgService_DXP " 
								+ " ( IN v_msgservicename varchar(180),"
								+ " IN v_msgservicedesc varchar(255) )" 
								+ " as VAR v_seq_number integer;" 
								+ " BEGIN" 
								+ " SELECT BCG_MsgService_DXP_seq.NEXTVAL FROM "
								+ DBA_SCHEMA+".DUAL;"
								+ " FETCH INTO :v_seq_number;" 
								+ " INSERT INTO "+ cusr
								+ ". BCG_MsgService_DXP" 
								+ " (msgserviceid, msgservicename,msgservicedesc)" 
								+ " VALUES" 
								+ " (:v_seq_number, :v_msgservicename, :v_msgservicedesc);" 
								+ " END;"                                            ;
		String strBCG_AddMsgType = "create DBPROC BCG_AddMsgType_DXP" 
			+ " (  "
			+ " IN v_msgtypename varchar(180),  "
			+ " IN v_msgtypedesc varchar(255),  "
			+ " IN v_msgsprocname varchar(92) )" 
			+ " as VAR v_seq_number integer;" 
			+ " BEGIN" 
			+ " SELECT BCG_MsgType_DXP_seq.NEXTVAL FROM "+ DBA_SCHEMA+".DUAL;"
			+ " FETCH INTO :v_seq_number;"  
			+ " INSERT INTO " + cusr
			+ ".BCG_MsgType_DXP" 
			+ " (msgtypeid, msgtypename, msgtypedesc, msgsprocname)" 
			+ " VALUES" 
			+ " (:v_seq_number, :v_msgtypename, :v_msgtypedesc, :v_msgsprocname);" 
			+ " END;";
		
		// Generated triggers call this procedure. It stops with code -20501 when the type name or
		// service name has no row. Otherwise it resolves both ids, takes the next message sequence
		// value as MsgId, and inserts a row with status NEW, the current time, an empty failure
		// text and the ten parameters. It stops with -20501 again if no row with that MsgId can be
		// read back.
		String strBCG_QueueMsg = "CREATE  DBPROC BCG_QueueMsg_DXP (" 
							+ "     in v_MsgTypeName    varchar(180)," 
							+ "     in v_MsgServiceName varchar(180),"   
							+ "     in v_OperationType   varchar(10),"
							+ "     in v_MsgParam1      varchar(180),"
							+ "     in v_MsgParam2      varchar(180)," 
							+ "     in v_MsgParam3      varchar(180)," 
							+ "     in v_MsgParam4      varchar(180)," 
							+ "     in v_MsgParam5      varchar(180)," 
							+ "     in v_MsgParam6      varchar(180)," 
							+ "     in v_MsgParam7      varchar(180)," 
							+ "     in v_MsgParam8      varchar(180),"
							+ "     in v_MsgParam9      varchar(180),"  
							+ "     in v_MsgParam10     varchar(180)"  
							+ "   )  as VAR v_MsgTypeId integer;" 
							+ " v_MsgServiceId integer;" 
							+ " v_QueuedAt  TIMESTAMP;" 
							+ " v_Counter   integer;" 
							+ " v_SeqNumber integer;" 
							+ " v_Uniquifier integer;" 
							+ " BEGIN" 
							+ " select count(*) into :v_Counter from " + cusr +".BCG_MsgType_DXP where MsgTypeName = :v_MsgTypeName;"
							+ " if v_Counter = 0"
							+ " THEN"
							+ " STOP (-20501, 'Invalid Type Name supplied')" 
							+ " return" 
							+ " ELSE" 
							+ " select MsgTypeId INTO :v_MsgTypeId from "
										+cusr +".BCG_MsgType_DXP where MsgTypeName = :v_MsgTypeName;"
							+ " select count(*) INTO :v_Counter from "
										+cusr +". BCG_MsgService_DXP where MsgServiceName = :v_MsgServiceName;" 
							+ " if v_Counter = 0" 
							+ " THEN" 
							+ " STOP (-20501, 'Invalid Service Name supplied')" 
							+ " return" 
							+ " ELSE"
							+ " select MsgServiceId INTO :v_MsgServiceId from "
										+ cusr +". BCG_MsgService_DXP where MsgServiceName = :v_MsgServiceName;"
							+ " SELECT bcg_queuemsg_dxp_seq.NEXTVAL" 
							+ " INTO   :v_SeqNumber"
							+ " FROM " + DBA_SCHEMA +".DUAL;" 
							+ " set v_QueuedAt = now();"
							+ " INSERT INTO " + cusr+".BCG_MSG_DXP ("
							+ " MsgServiceId, MsgTypeId, "
							+ " MsgQueuedAt, MsgStatus,OperationType," 
							+ " MsgDeliveredAt, MsgFailedText," 
							+ " MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5," 
							+ " MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10," 
							+ " MsgId"
							+ " )" 
							+ " VALUES ("
							+ " :v_MsgServiceId, :v_MsgTypeId," 
							+ " :v_QueuedAt, 'NEW',:v_OperationType," 
							+ " null,'',"
							+ " :v_MsgParam1, :v_MsgParam2, :v_MsgParam3, :v_MsgParam4, :v_MsgParam5," 
							+ " :v_MsgParam6, :v_MsgParam7, :v_MsgParam8, :v_MsgParam9, :v_MsgParam10," 
							+ " :v_SeqNumber" 
							+ " );" 
							+ " select count(*) INTO :v_Counter from "+ cusr+".BCG_MSG_DXP where MsgId = :v_SeqNumber;" 
							+ " if v_Counter = 0"
							+ " THEN"
							+ " STOP (-20501, 'Message Insert Failed')" 
							+ " return;"
							+ " return;"
							+ " END;"; 
		
		
	    // Each procedure is dropped first if present, so the create statements do not clash with
	    // an earlier definition.
	    try{
			if (isObjExist(null,"BCG_AddMsgService_DXP",false)){
				stm.executeUpdate("drop DBPROC BCG_AddMsgService_DXP");
				logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");	
			}
			stm.executeUpdate(strBCG_AddMsgService);
			logger.debug("Created  procedure "+getSchemaInfo()+".BCG_AdMsgService.");	
			
			if (isObjExist(null,"BCG_AddMsgType_DXP",false)){
				stm.executeUpdate("drop DBPROC BCG_AddMsgType_DXP");
				logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");	
			}
			stm.executeUpdate(strBCG_AddMsgType);
			logger.debug("Created  procedure BCG_AddMsgType_DXP.");
			
			if (isObjExist(null,"BCG_QueueMsg_DXP",false)){
				stm.executeUpdate("drop DBPROC BCG_QueueMsg_DXP");
				logger.debug("Dropped the existing BCG_QueueMsg_DXP procedure");	
			}
			stm.executeUpdate(strBCG_QueueMsg);
			logger.debug("Created  procedure BCG_QueueMsg_DXP.");
			
		}catch(SQLException e){
			logger.error("Failed to create BCG_DXP procedure :"+e.getMessage());
			closeStatement(stm);
			throw new OperateException(e);
		}		
	    // The commit happens only after every step above succeeded; the statement is closed here
	    // whether the commit succeeds or fails.
	    try{
			con.commit();
		}catch(SQLException e){
			logger.error("Maxdb Failed to create BCG_DXP procedure :"+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear after initialize BCG_DXP");
			}
		}
		return true;
	}
	

	/**
	 * Walks the BCG_Trigger_DXP records for servicename and skips records whose trigger no longer
	 * exists. For a segment trigger, only this service's segment is cut out through delTrig. A
	 * column trigger is dropped whole and the method returns at once, leaving any later records
	 * unprocessed. A missing table name, trigger name or definition returns false, and any
	 * exception is wrapped in OperateException.
	 */
	@Override
	public boolean deleteTrigger(String servicename) throws OperateException{
		if(!isValid()) throw new OperateException("DB connection is not available.");
		
		ArrayList allTriggerRecords = getTrigRecInfoByService(servicename);
		int num = allTriggerRecords.size();
		for(int i=0;i<num;i++){
			Hashtable trigRecord = (Hashtable)allTriggerRecords.get(i);
			try{
				Hashtable hash=getTriggerInfoByName((String)trigRecord.get("trigName"));
				if(hash==null) continue;
				
				String trigTable=(String)trigRecord.get("trigTable");
				if(trigTable==null) return false;
				String trigName=(String)trigRecord.get("trigName");
				if(trigName==null) return false;
				String definition=(String)hash.get("definition");
				if(definition==null)return false;
				String mon_column=(String)trigRecord.get("mon_column");
				// Segment-based records have mon_column '' because it was stored as null; column
				// triggers carry existColumn.
				if(mon_column==null||mon_column.equals("")){
					delTrig(trigTable,trigName,definition,servicename);
				}else{
					return refurbishTrigger(trigName,trigTable,null);
				}
			}catch(Exception e){
				logger.error("Failed to drop trigger :"+e.getMessage());
				throw new OperateException(e);
			}
		}
		
		return true;
	}
	/**
	 * get the trigger infomation by service name
	 * @param: servicename	
	 */
	private ArrayList getTrigRecInfoByService(String servicename) 
				throws OperateException{
		// Each matching row becomes a Hashtable with the keys trigName, trigTable and mon_column.
		// A null mon_column is stored as '' because Hashtable rejects null values. An empty list
		// is returned when the service has no rows.
		if(!isValid()) throw new OperateException("DB connection is not available.");
		
		PreparedStatement stm = null;
		ResultSet rs = null;
		String selectsql=null;
		ArrayList triggerRecordList=new ArrayList();
		
		selectsql="select * from BCG_Trigger_DXP where ServiceNameID  = ?";
		
		try{
			stm =con.prepareStatement(selectsql);
			stm.setString(1,servicename);
			rs=stm.executeQuery();
			while(rs.next()){
				Hashtable hash=new Hashtable();
				hash.put("trigName",rs.getString("TriggerName"));
				if (rs.getString("mon_column") == null){
					hash.put("mon_column", "");
				}else{
					hash.put("mon_column", rs.getString("mon_column"));
				}
				hash.put("trigTable", rs.getString("tablename"));
				triggerRecordList.add(hash);
			}
		}catch(SQLException e){
			logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(stm!=null)stm.close();
				if(rs!=null)rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		
		return triggerRecordList;
	}
	
	/**
	 * Looks a trigger up in the triggers catalog by its unquoted name. It returns null when there
	 * is no row; otherwise it fills trigName, an action (the first of insert, update or delete
	 * marked YES) and the definition text. On an exception it logs and returns the hash filled so
	 * far, which may be empty.
	 */
	private Hashtable getTriggerInfoByName(String trigName){
		PreparedStatement stmt = null;
		
		java.sql.ResultSet rs=null;
		Hashtable hash=new Hashtable();
		try {
			// Names stored through addTriggerRecord are quoted, while the catalog is queried with
			// the bare name, e.g. "T1" becomes T1.
			String  firstC = trigName.substring(0,1);
			String  lastC = trigName.substring(trigName.length()-1);
			if(firstC.equals("\"")&& lastC.equals("\"")){
				trigName=trigName.substring(1,trigName.length()-1);
			}
			String sql = " SELECT * from triggers "
				+" WHERE triggername = ?";
			stmt=con.prepareStatement(sql);
			stmt.setString(1,trigName.trim());
			rs=stmt.executeQuery();
			if(rs.next()){
				hash.put("trigName",trigName);
				if(rs.getString("insert").equalsIgnoreCase("YES")){
					hash.put("action","insert");
				}else if(rs.getString("update").equalsIgnoreCase("YES")){
					hash.put("action","update");
				}else if(rs.getString("delete").equalsIgnoreCase("YES")){
					hash.put("action","delete");
				}else{
					hash.put("action","");
				}
				hash.put("definition",rs.getString("definition"));
			}else{
				return null;
			}
		} catch (Exception ex) {
			logger.error("Failed to get trigger "+ex.getMessage());
		}finally{
			try{
				rs.close();
				stmt.close();
			}catch(Exception ex){
				logger.error("failed to close resource");
			}
		}
		return hash;
	}
	
	/**
	 * Drops trigName from tabName when both are non-null and then, if trigSql is given, executes
	 * it to create the trigger again; with trigSql null the trigger is only removed. A table name
	 * that neither starts nor ends with a double quote is split at its last '.' and both parts are
	 * wrapped in quotes, e.g. S.T becomes "S"."T".
	 */
	private boolean refurbishTrigger(String trigName,String tabName
		,String trigSql) throws OperateException{
		Statement stm = null;
		
		try{
			String  firstC = tabName.substring(0,1);
			String  lastC = tabName.substring(tabName.length()-1);
			if(!firstC.equals("\"")&& !lastC.equals("\"")){
				int schemaIndex = tabName.lastIndexOf(".");
				tabName="\""+tabName.substring(0,schemaIndex)+"\".\""
				+tabName.substring(schemaIndex+1)+"\"";
			}
			
			stm = con.createStatement();
			if(trigName!=null&&tabName!=null){
				stm.executeUpdate("drop trigger "+trigName+" of "+tabName);
			}
			if(trigSql!=null){
				stm.executeUpdate(trigSql);
			}
		}catch(SQLException e){
			e.printStackTrace();
			logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"+e.getMessage());
			throw new OperateException(e);
		}finally{
			try {
				if(stm!=null)stm.close();
			} catch (SQLException e) {
				logger.error("Failed to clear"+e.getMessage());
			}
		}
		
		return true;
	}
	
	
/**
 * delete the body of a trigger
 * @param: trigName	
 * 			definition
 * @return true	 		
 */
private boolean delTrig(String tableName,String trigName,
		String definition,String servicename) throws OperateException{
	definition=definition.trim();
	// The marker is built exactly as addTrigger wrote it, including quoteLiteral, so the text
	// matches the stored definition.
	String serStart=TOKEN_STR +quoteLiteral(servicename) +"'";
	String newBody=replace(definition,serStart,"");
		
	// If only the fixed declarations remain, the trigger is dropped; otherwise it is recreated
	// from the shortened definition.
	if(isBodyNull(newBody)){ 
		return refurbishTrigger(trigName,tableName,null);
	}else{
		return refurbishTrigger(trigName,tableName,newBody);
	}
		
}

/**
 * Removes everything from the first occurrence of strToken through the last occurrence plus one
 * more character, and puts newStr in its place. For ...SERVICENAME='a';X;CALL
 * ...;SERVICENAME='a';Y with token SERVICENAME='a' and newStr '', the result is ...Y, because the
 * extra character dropped is the ';' after the closing marker. A token that does not occur returns
 * src unchanged, and any null argument returns ''.
 */
private String replace(String src,String strToken,String newStr){

	if(src==null||strToken==null||newStr==null)
		return "";
	StringBuffer buffer=new StringBuffer();
			
	int indexStart=src.indexOf(strToken);
	int indexEnd=src.lastIndexOf(strToken);
			
	if(indexStart==-1||indexEnd==-1){ return src;}
	buffer.append(src.substring(0,indexStart));
	buffer.append(newStr);
			
	buffer.append(src.substring(indexEnd+strToken.length()+1));
	return buffer.toString();
}

/**
 * Returns true when the text between the marker and the last ')' trims to fewer than five
 * characters, meaning no service segment is left. A body without the marker is never treated as
 * empty. E.g. ...V_MSGPARAM10=''; ) leaves an empty string and returns true.
 */
private boolean isBodyNull(String trigBody){
		
	boolean isNull=false;
	trigBody=trigBody.trim();
	int begin=trigBody.indexOf(TRIGG_BODY_BEGIN);
	if(begin==-1){
		return isNull;
	}
		

	int bodyStart=begin;
	// bodyEnd is the final ')' that closes the execute block.
	int bodyEnd=trigBody.lastIndexOf(")");
	String body="";
	if(bodyStart==-1||bodyEnd==-1){
		return isNull;
	}
	// skip the marker and the ';' that follows it
	body=trigBody.substring(bodyStart+16,bodyEnd);
	body=body.trim();
			
	if(body.equalsIgnoreCase("")||body.length()<5) isNull=true;
	return isNull;
					
}

/**
 * check if there is a same trigger on the table
 * @param tableName
 * @param action
 * @return
 * @throws OperateException
 */
protected Hashtable ifExitSameTriggerOnTable(String tableName,String action) throws OperateException{
	
	Hashtable hash=new Hashtable();
	PreparedStatement stmt = null;
	ResultSet rs=null;
	// Only the text after the first '.' is kept and upper-cased, so S.orders is looked up as
	// ORDERS; the schema is not part of the query.
	int temp = tableName.indexOf(".");
	tableName = tableName.substring(temp+1);
	tableName = tableName.toUpperCase();
	try {
		// action is placed into the SQL as a column name, so it has to be insert, update or delete
		// as the callers pass it; only the first matching trigger is returned.
		String sql =" select * from triggers"
			+" where tablename = ?"
			+" and "+action+" = 'YES' ";
		stmt=con.prepareStatement(sql);
		stmt.setString(1,tableName);
		rs=stmt.executeQuery();
		if(rs.next()){
			hash.put("trigName",rs.getString("triggername"));
			hash.put("definition",rs.getString("definition"));
		}else{
			return null;
		}
	} catch (Exception ex) {
		logger.error("Failed to get trigger "+ex.getMessage());
		throw new OperateException(ex);
	}finally{
		try {
			rs.close();
			stmt.close();
		} catch (Exception ex) {
			logger.error("failed to close resource");
		}
	}
	return hash;
}

/**
 * add trigger information to bcg_trigger_dxp
 * @param tableName
 * 			actiontype
 * 			triggername
 * 			servicename
 * 			typename
 * @return
 */
private boolean addTriggerRecord(String tableName,String actionType,
		String triggerName, String servicename,String typeName,String mon_column)
		throws OperateException{
 
	if(!isValid()) throw new OperateException("DB connection is not available.");
	PreparedStatement stm =null;
	String sql=null;
	// With mon_column null, the column is left out of the insert, so it stays null and
	// getTrigRecInfoByService later reports it as ''.
	if(mon_column==null)
		sql="insert into BCG_Trigger_DXP"+
		"(ServiceNameID,ActionType,TableName,TypeName,TriggerName) values (?,?,?,?,?)";
	else
		sql="insert into BCG_Trigger_DXP"+
		"(ServiceNameID,ActionType,TableName,TypeName,TriggerName,mon_column) values (?,?,?,?,?,? )";
		
	logger.info(sql);
	try{
		stm =con.prepareStatement(sql);
		stm.setString(1,servicename);
		stm.setString(2,actionType);
		stm.setString(3,tableName);
		stm.setString(4,typeName);
		stm.setString(5,triggerName);
		if(mon_column!=null)
			stm.setString(6,mon_column);
		stm.executeUpdate();
	}catch(SQLException e){
		e.printStackTrace();
		logger.error("Failed to add BCG_Trigger_DXP = :"+e.getMessage());
		throw new OperateException(e);
	}finally{
		try {
			if(stm!=null)stm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear"+e.getMessage());
		}
	}
	
 
	return true;
}

/**
 * Decides from the lower-cased definition whether an update trigger has a column list: after the
 * first 'update' it finds 'execute' and returns true if any '(' occurs before it. So 'after
 * update("A") execute (' gives true and 'after update execute (' gives false. A definition lacking
 * 'update' or a following 'execute' is also reported as true.
 */
private boolean isColumnMon(String trigDefinition){
	trigDefinition = trigDefinition.toLowerCase();
	int upIndex = trigDefinition.indexOf("update");
	int exIndex = -1;
	if(upIndex!=-1)
		exIndex = trigDefinition.indexOf("execute",upIndex);
	if(exIndex!=-1){
		int kuoHaoIndex = trigDefinition.lastIndexOf("(",exIndex);
		if(kuoHaoIndex!=-1)
			return true;
		else
			return false;
	}else{
		return true;
	}
	
}

/**
 * @param oldTrigger
 * @param serviceName
 * @param newBody
 * @return
 */
private String buildTrigBody(String oldTrigger,String serviceName,String newBody){
	String trigBody="";
	oldTrigger = oldTrigger.trim();
	newBody = newBody.trim();
	
	newBody=TOKEN_STR +quoteLiteral(serviceName) +"';"+newBody;
	// The old definition's last character, the ')' closing its execute block, is cut off and the
	// new segment appended; the segment ends with its own ')'. E.g. a body ending
	// ;SERVICENAME='a';) extended for service b ends
	// ;SERVICENAME='a';SERVICENAME='b';...;SERVICENAME='b';).
	trigBody = oldTrigger.substring(0,oldTrigger.length()-1)+newBody;
	
	logger.info(trigBody);
	return trigBody;
}

/**
 * quote a name as a delimited SQL identifier
 */
private static String quoteIdentifier(String name){
	// Doubles each embedded double quote and wraps the result, e.g. a"b becomes "a""b"; a null
	// name becomes "null" through String.valueOf.
	return "\""+String.valueOf(name).replace("\"","\"\"")+"\"";
}

/**
 * escape a value for use inside a single-quoted SQL string literal
 */
private static String quoteLiteral(String value){
	// Doubles each single quote, e.g. it's becomes it''s; the caller supplies the surrounding
	// quotes, and null becomes the text null.
	return String.valueOf(value).replace("'","''");
}

/**
 * Upper-cases the name, strips one pair of surrounding double quotes and reports whether the
 * triggers catalog has a trigger of that name. Any exception, including the one an empty name
 * causes in substring, is logged and answered with false, so the name-generation loops in
 * addTrigger then accept the name.
 */
@Override
protected boolean ifExitSameTriggerName(String triggerName){
	
	try{
		triggerName = triggerName.toUpperCase();
		String firstC = triggerName.substring(0,1);
		String lastC = triggerName.substring(triggerName.length()-1);
		if(firstC.equals("\"") && lastC.equals("\"") ){
			triggerName=triggerName.substring(1,triggerName.length()-1);
		}
		
		String sql=" select * from triggers where triggername=?";
		PreparedStatement stm=con.prepareStatement(sql);
		ResultSet rs=null;
		boolean found=false;
		try{
			stm.setString(1,triggerName);
			rs=stm.executeQuery();
			found=rs.next();
		}finally{
			try{
				if(rs!=null)rs.close();
				stm.close();
			}catch(SQLException e){
				logger.error("failed to close resource");
			}
		}
		if(found){
			return true;
		}else{
			return false;
		}	
	}catch(Exception ex){
		logger.error(" query triggerName error");
	}
	return false;
}

/**
 * Drops each of the three procedures that exists, then the three sequences. The sequence drops
 * share one try, so if one fails the following ones are skipped and the error is ignored. The
 * statement is closed after that block, but a procedure failure throws before reaching it.
 */
@Override
protected boolean deleteBCGProc() throws OperateException{
	if(!isValid()) throw new OperateException("DB connection is not available");
	Statement stm = null;
	try{
		stm =con.createStatement();
		if (isObjExist(null,"BCG_AddMsgService_DXP",true)){
			stm.executeUpdate("drop DBPROC BCG_AddMsgService_DXP");
			logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");	
		}
		if (isObjExist(null,"BCG_AddMsgType_DXP",false)){
			stm.executeUpdate("drop DBPROC BCG_AddMsgType_DXP");
			logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");	
		}
		if (isObjExist(null,"BCG_QueueMsg_DXP",false)){
			stm.executeUpdate("drop DBPROC BCG_QueueMsg_DXP");
			logger.debug("Dropped the existing BCG_QueueMsg_DXP procedure");	
		}
	}catch(SQLException e){
		e.printStackTrace();
		logger.error("Failed to delete BCG_DXP procedures :"+e.getMessage());
		throw new OperateException(e);
	}
	
	try{
		stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq ");
		stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq ");
		stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq ");
	}catch(SQLException e){
		
	}finally{
		try {
			if(stm!=null)stm.close();
		} catch (SQLException e) {
			logger.error("Failed to clear"+e.getMessage());
		}
	}
	return true;
}


/**
 * Reads the owner of the DUAL table from DOMAIN.TABLES, which the sequence selects use as a schema
 * qualifier. When no row comes back or the query fails (the failure is logged), the result is the
 * empty string.
 */
private String getSysTableScheam()throws OperateException{
	String testStr = " select distinct owner from DOMAIN.TABLES where TABLENAME='DUAL' ";
	String dbaSchema="";
	if(!isValid()) throw new OperateException("DB connection is not available");
	Statement stm = null;
	ResultSet rs=null;
	try {
		stm =con.createStatement();
		rs = stm.executeQuery(testStr);
		
		if (rs.next()){
			dbaSchema = rs.getString("owner");
		}
		
	} catch (SQLException ex) {
		logger.error("error:" , ex);
	}finally{
		try{
			if (rs!=null){
				rs.close();
			}
			if (stm!=null){
				stm.close();
			}
		}catch (SQLException e){
			logger.error("error:" , e);
		}
	}
	
	return dbaSchema;
}

}
