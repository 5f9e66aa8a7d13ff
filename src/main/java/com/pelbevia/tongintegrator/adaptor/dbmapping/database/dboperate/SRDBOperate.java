/*
 * Creates and removes a database-side message queue that row triggers feed. initializeBCG builds
 * the message, type, service and trigger-record tables, their id sequences and plsrsql helper
 * functions. addType and addService register names through those functions, and addTrigger creates
 * a per-table row trigger whose function inserts one BCG_MSG_DXP row for each insert, update or
 * delete. A trigger function queues a row only when its type name and schema-prefixed service name
 * are already registered, so registration must come before row changes. deleteTrigger and
 * deleteBCGSys use the BCG_Trigger_DXP records to find and drop triggers per service before the
 * shared objects go; con and dbname come from DBOperate.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRDBOperate extends DBOperate
{
    private static final Logger logger = LoggerFactory.getLogger(SRDBOperate.class);

    public SRDBOperate()
    {
    }

	/**
	 * Rebuilds everything from scratch in three stages: tables, then sequences, then functions.
	 * Each table found by isObjExist is dropped with cascade and recreated, so queued messages and
	 * registrations are lost. A SQLException in any stage is logged, the statement is closed and
	 * the error is rethrown as OperateException, leaving earlier stages in place. Returns true
	 * only when all three stages finish.
	 */
	@Override
	public boolean initializeBCG() throws OperateException {

		if(!isValid()){
				throw new OperateException("DB connection is not available.");
		}


    	Statement stm=null;

    	String plsqlL =" CREATE TRUSTED PROCEDURAL LANGUAGE 'plsrsql' HANDLER plsrsql_call_handler;";

        // MsgParam1 to MsgParam10 hold up to ten captured column values per row, and addTrigger
        // fills unused slots with empty strings. MsgId is the unique key, taken from
        // bcg_queuemsg_dxp_seq by the trigger functions.
        String strBCG_Msg =
		"create table BCG_MSG_DXP (" +
		"MsgServiceId"    + "    \t" + "int,"  +
		"MsgTypeId"       + "       \t" + "int,"   +
		"MsgQueuedAt"	  + "\t  \t" + "timestamp,"   +
		"MsgQueuedAtSeqNo"  + "  \t" + "int,"  +
		"MsgStatus"	      + "\t  \t" + "varchar(10),"   +
		"MsgDeliveredAt"  + "  \t" + "timestamp NULL,"  +
		"MsgFailedText"	  + "\t  \t" + "varchar(255) NULL,"    +
		"OperationType"     +"      varchar(10)  NULL,"+
		"MsgParam1"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam2"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam3"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam4"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam5"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam6"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam7"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam8"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam9"       + "       \t" + "varchar(60)  NULL,"   +
		"MsgParam10"      + "      \t" + "varchar(60)  NULL," +
		"MsgId"		      + "\t\t  \t" + "int );";

		//add index for MsgId after create TABLE BCG_Msg
		String strBCG_Msg_Index1="create unique index idxBCG_Msg_idx0 on BCG_MSG_DXP ( MsgId )";

    	// MsgTypeId and MsgTypeName each get a unique index below, so registering the same type
    	// name twice through BCG_AddMsgType_DXP fails.
    	String strBCG_MsgType=
    	" create table BCG_MsgType_DXP "+
    	"(" +
    	"MsgTypeId"    + "    \t" + "int,"  +
    	"MsgTypeName" +"   "+"varchar(30),"+
    	"MsgTypeDesc" +"   "+"varchar(255),"+
    	"MsgSprocName" +"  "+"varchar(92)" +
    	")";

    	String strBCG_MsgType_Index1 =
    		"create unique index idxBCG_MsgType_idx0 on BCG_MsgType_DXP ( MsgTypeId )";
    	String strBCG_MsgType_Index2 =
    		"create unique index idxBCG_MsgType_idx1 on BCG_MsgType_DXP  ( MsgTypeName)";
    	String strBCG_MsgType_Index3 =
    		"create unique index idxBCG_MsgType_idx2 on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";

    	// Service names are unique as well, through idxBCG_MsgService_idx1, so a second addService
    	// with the same composed name fails.
    	String strBCG_MsgService =
    		"create table BCG_MsgService_DXP " +
    		"(" +
    		"MsgServiceId" + "    " +"int,"+
    		"MsgServiceName" +"  "+"varchar(30)," +
    		"MsgServiceDesc" + "  "+"varchar(255)" +
    		"\t" +
    		")";
    	String strBCG_MsgService_Index1 =
    		"create unique index idxBCG_MsgService_idx0 on BCG_MsgService_DXP ( MsgServiceId )";
    	String strBCG_MsgService_Index2 =
    		"create unique index idxBCG_MsgService_idx1 on BCG_MsgService_DXP  ( MsgServiceName)";
    	String strBCG_MsgService_Index3 =
    		"create unique index idxBCG_MsgService_idx2 on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";

    	// Holds one row per created trigger, written by addTriggerRecord.
    	// getAllTriggerNameByService reads TableName and TriggerName back by ServiceNameID.
    	String strBCG_Trigger=
    	"create table BCG_Trigger_DXP "+
    	"("+
    	"ServiceNameID" +" "+"   varchar(100),"+
    	"TableName"	  +"\t  "+"varchar(255),"+
    	"TypeName"	    +"         "+"varchar(255),"+
    	"TriggerName"	  +"      "+"varchar(255),"+
    	"ActionType"	  +"       "+"varchar(60)" +
    	")";

		// Three sequences supply the ids handed out by the helper functions and trigger functions;
		// they start at 1, step by 1, and NO CYCLE means they never wrap.
		String str_msg_seq=	" CREATE SEQUENCE bcg_queuemsg_dxp_seq "+
							" INCREMENT BY 1 "+
							" NO MINVALUE "+
							" NO MAXVALUE "+
							" START WITH 1 "+
							" CACHE 20 "+
							" NO CYCLE ";

		String str_type_seq = " CREATE SEQUENCE BCG_MsgType_DXP_seq "+
							" INCREMENT BY 1 "+
							" NO MINVALUE "+
							" NO MAXVALUE "+
							" START WITH 1 "+
							" CACHE 20 "+
							" NO CYCLE ";

		String str_service_seq=" CREATE SEQUENCE BCG_MsgService_DXP_seq "+
							" INCREMENT BY 1 "+
							" NO MINVALUE "+
							" NO MAXVALUE "+
							" START WITH 1 "+
							" CACHE 20 "+
							" NO CYCLE ";


		//create the BCG_DXP tables and their indexes
    	try{

    			stm = con.createStatement();
    			//we should change the commit state to true
    			//before we drop the functions and delete table
    			con.setAutoCommit(true);

    			// An empty dbname skips the use statement and keeps the connection's current
    			// database; dbname must not be null, since equalsIgnoreCase is called on it.
    			if(!dbname.equalsIgnoreCase(""))
    			{
    				stm.executeUpdate("use "+dbname);
    			}
    			// Registering the language fails when it already exists; that error is logged at
    			// info level so setup goes on.
    			try
    			{
    				stm.executeUpdate(plsqlL);
    			}
    			catch(SQLException e)
    			{
    				logger.info(" language plsrsql already exists ");
    			}

    			// Dropping before creating lets initializeBCG be rerun over an existing setup;
    			// cascade also removes objects that depend on the table.
    			if (isObjExist(dbname,"BCG_MSG_DXP",true))
    			{
    				logger.info("drop BCG_MSG_DXP");
    				stm.executeUpdate("drop table BCG_MSG_DXP cascade");
    				logger.debug("Dropped the existing BCG_MSG_DXP table");
    			}
    			logger.info("create BCG_MSG_DXP");
    			stm.executeUpdate(strBCG_Msg);
    			stm.executeUpdate(strBCG_Msg_Index1);

    			logger.debug("Created  table BCG_MSG_DXP.");


    			if (isObjExist(dbname,"BCG_MsgType_DXP",false))
    			{
    				logger.info("drop BCG_MsgType_DXP");
    			    stm.executeUpdate("drop table BCG_MsgType_DXP cascade ");
    			    logger.debug("Dropped the  existing BCG_MsgType_DXP table");
    			}

    			logger.info("create BCG_MSG_DXP");
    			stm.executeUpdate(strBCG_MsgType);

    			stm.executeUpdate(strBCG_MsgType_Index1);
    			stm.executeUpdate(strBCG_MsgType_Index2);
    			stm.executeUpdate(strBCG_MsgType_Index3);
    			logger.debug("Created  table BCG_MsgType_DXP.");

    			if(isObjExist(dbname,"BCG_MsgService_DXP",false))
    			{
    				logger.info("drop table BCG_MsgService_DXP");
    				stm.executeUpdate("drop table BCG_MsgService_DXP cascade ");
    				logger.debug("Dropped the existing BCG_MsgService_DXP table");
    			}
    			stm.executeUpdate(strBCG_MsgService);
    			stm.executeUpdate(strBCG_MsgService_Index1);
    			stm.executeUpdate(strBCG_MsgService_Index2);
    			stm.executeUpdate(strBCG_MsgService_Index3);
    			logger.debug("Created  table BCG_MsgService_DXP.");

    			if (isObjExist(dbname, "BCG_Trigger_DXP",false))
    			{
    				logger.info("drop BCG_Trigger_DXP");
    			    stm.executeUpdate("drop table BCG_Trigger_DXP cascade ");
    			    logger.debug("Dropped the existing BCG_Trigger_DXP table");
    			}

    			logger.info("create BCG_Trigger_DXP");
    			stm.executeUpdate(strBCG_Trigger);
    		}
    		catch (SQLException e)
    		{
    				logger.error("Failed to create BCG_DXP tables :"+e.getMessage());
    			  try
    			  {
    				if(stm!=null)
    				{stm.close();

    				}
    			   }
    			  catch (SQLException ce)
    			  {

    				logger.error("Failed to clear "+ce.getMessage());

    		      }
    	     throw new OperateException(e);
    	}

		//create sequence for BCG_MSG_DXP ,BCG_MsgType_DXP,BCG_MsgService_DXP
		try
		{
			// The drops share one try, so the first one that fails, such as on a first run when
			// the sequence is absent, ends the block and its error is discarded.
			stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq cascade ");
			stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq cascade ");
			stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq cascade ");
		}catch(SQLException e)
		{}
		try
		{
    		// A failure here, for example a sequence that is still present, is logged and rethrown
    		// after the statement is closed.
    		stm.executeUpdate(str_msg_seq);
    		stm.executeUpdate(str_type_seq);
    		stm.executeUpdate(str_service_seq);
		}
		catch(SQLException e)
		{
			logger.error("Failed to create sequence:"+e.getMessage());
			try
			{
				if(stm !=null)
				{
					stm.close();
				}
			}
			catch (SQLException ce)
			{
				logger.error("Failed to clear "+ce.getMessage());
			}
			throw new OperateException(e);
		}

		//create the BCG_DXP functions
		String BCG_SetMsgQueueStatus_DXP;
		String BCG_AddMsgType_DXP;
		String BCG_AddMsgService_DXP;

		try
		{

			// Marks a message by MsgId with the given status, the current time as MsgDeliveredAt
			// and the failure text; the function returns the MsgId it was given.
			BCG_SetMsgQueueStatus_DXP=
			"\tCREATE OR REPLACE FUNCTION BCG_SetMsgQueueStatus_DXP"+
			"(v_MsgId integer,v_MsgStatus varchar,v_FailedMsgTest varchar)  "+
			"RETURNS integer AS '  "+
			"DECLARE  "+
			"v_Counter\tinteger;  "+
			"BEGIN  "+
			"update BCG_MSG_DXP set "+
			"MsgStatus = v_MsgStatus, "+
			"MsgDeliveredAt = now(), "+
			"MsgFailedText= v_FailedMsgTest  "+
			"where MsgId = v_MsgId;  "+
			"select count(*) into v_Counter "+
			"from BCG_MSG_DXP where MsgStatus = v_MsgStatus and MsgId = v_MsgId;  "+
			"if (v_Counter != 1)  "+
			"THEN  "+
			"  v_Counter := -1;  "+
			"ELSE  "+
			"  v_Counter := 0;  "+
			"END IF;  "+
			"return v_MsgId; "+
			"END;'  "+
			"LANGUAGE plsrsql; ";

			// Takes the next id from BCG_MsgType_DXP_seq, inserts the type row with it and returns
			// the id; addType calls this. The body is itself a single-quoted literal, so
			// ''BCG_MsgType_DXP_seq'' reads as 'BCG_MsgType_DXP_seq' inside it.
			BCG_AddMsgType_DXP =
			" CREATE OR REPLACE FUNCTION BCG_AddMsgType_DXP "+
			"(v_MsgTypeName varchar, v_MsgTypeDesc  varchar, v_MsgSprocName varchar)  "+
			"RETURNS integer AS '  "+
			"DECLARE  "+
			"v_seq_number integer;  "+
			"BEGIN  "+

			"SELECT nextval(''BCG_MsgType_DXP_seq'') into v_seq_number;  "+


			"INSERT INTO BCG_MsgType_DXP (msgtypeid, msgtypename, msgtypedesc, msgsprocname)  "+
			"VALUES (v_seq_number, v_MsgTypeName, v_MsgTypeDesc, v_MsgSprocName);  "+

			"RETURN v_seq_number;  END; '"+
				" LANGUAGE plsrsql; ";

			// Follows the same pattern for services with BCG_MsgService_DXP_seq; addService calls
			// it with the schema-prefixed name.
			BCG_AddMsgService_DXP =
			" CREATE OR REPLACE FUNCTION BCG_AddMsgService_DXP "+
			"(v_MsgServiceName VARCHAR, v_MsgServiceDesc VARCHAR)  "+
			"RETURNS integer AS '  "+
			"DECLARE   "+
			"v_seq_number integer; "+
			"BEGIN   "+
			"SELECT nextval(''BCG_MsgService_DXP_seq'') into v_seq_number;   "+
			"INSERT INTO BCG_MsgService_DXP (msgserviceid, msgservicename,msgservicedesc)   "+
			"VALUES (v_seq_number, v_MsgServiceName, v_MsgServiceDesc);   "+
			"RETURN v_seq_number; END;'  "+
			"LANGUAGE plsrsql;";

			// Returns the id stored for an exact service name match.
			String BCG_MsgServiceId_DXP =
			" CREATE OR REPLACE FUNCTION BCG_MsgServiceId_DXP  "+
			"(v_MsgServiceName VARCHAR)  RETURNS integer AS '  "+
			"DECLARE   "+
			"v_MsgServiceId integer;  "+
			"BEGIN   "+
			"select MsgServiceId into v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = v_MsgServiceName; "+
			"RETURN v_MsgServiceId ; END;' "+
			"LANGUAGE plsrsql;";

			// These run after the tables and sequences that their bodies refer to. CREATE OR
			// REPLACE lets a rerun overwrite earlier definitions.
			stm.executeUpdate(BCG_SetMsgQueueStatus_DXP);
			stm.executeUpdate(BCG_AddMsgType_DXP);
			stm.executeUpdate(BCG_AddMsgService_DXP);
			stm.executeUpdate(BCG_MsgServiceId_DXP);

		}
		catch(SQLException e)
		{
			logger.error("Failed to create BCG_DXP procedure :"+e.getMessage());
			try{
				if(stm!=null)
				{
					stm.close();
				}
			}
			catch (SQLException ce)
			{
				logger.error("Failed to clear "+ce.getMessage());
			}

			throw new OperateException(e);
		}

		logger.debug("Create BCG_DXP table and procedure sucessfully");
    	//clear
        try
        {
        	// Errors while closing are only logged, so the method still returns true.
        	stm.close();
        	//set commit mode back to manual
        	con.setAutoCommit(false);
        } catch (SQLException e)
        {
        	logger.error("Failed to Clear after initalizeBCG.");
        }
        return true;
    }



	/**
	 * Creates a plsrsql trigger function plus an after-row trigger on tablename, then records the
	 * trigger in BCG_Trigger_DXP. al holds pairs: only entries at even indexes (0, 2, 4 and so on)
	 * are read, as column names, and at most ten are used. For an action other than insert, update
	 * or delete it returns false and creates nothing. SQL failures become OperateException, and
	 * serviceNameID is not null-checked.
	 */
	@Override
	public boolean addTrigger(String tablename,String actiontype,String servicename,String typename ,ArrayList al,String serviceNameID) throws OperateException
	{
		if(!isValid()){
			throw new OperateException("DB connection is not available.");
	      }
		if(tablename == null ||
		   actiontype == null ||
		   servicename == null ||
		   typename == null ||
		   al == null
		  )
		{
			throw new OperateException("Parameters for adding triggers are invalid.");
		}

		// isNew is the row variable the function reads columns from: NEW for insert and update,
		// and OLD for delete, where only the old row exists.
		String isNew = null;
		actiontype = actiontype.toLowerCase();

		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
		{
			isNew = "NEW";
		}
		else if(actiontype.equalsIgnoreCase("delete"))
		{
			isNew = "OLD";
		}
		else
		{
			return false;
		}

		ArrayList colNameList = new ArrayList();

		/*
		 * generate a TriggerName and check its validity.
		 */
		String trigername = generateTriggerName(tablename,actiontype);
		// Regenerates the name until ifExitSameTriggerName reports no match. Because that check
		// returns false on any query error, a failing lookup ends the loop at once.
		while(ifExitSameTriggerName(trigername))
		{
			//if there is same TriggerName in DBS, try to generate another one.
			trigername = generateTriggerName(tablename,actiontype);
		}


		// Example: al of size 6 gives num 3 and columns al[0], al[2], al[4]. Size 1 gives num 0
		// and is rejected, while an odd size 5 gives num 2 and the last entry is ignored.
		int num=al.size()/2;
		if (num==0){
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		}
		//the function name is built from the trigger name without its surrounding double quotes
		String funName = "fun_"+trigername.substring(1,trigername.length()-1);

		// The trigger passes typename and servicename, quotes doubled by escapeLiteral, followed
		// by the ten argument slots built below.
		String trig_head = "CREATE TRIGGER "+trigername+" after "+actiontype+" "+"ON "+tablename+" FOR EACH ROW EXECUTE PROCEDURE "
					+funName+"('"+escapeLiteral(typename)+"','"+escapeLiteral(servicename)+"',"
		 ;

    	String trig_body = "";
    	// Builds exactly ten slots. For i from 1 to 10, slot i takes column i-1 when one exists
    	// and an empty literal '' otherwise, with a comma after each slot except the tenth. With
    	// num 2 the tail is "a","b" followed by eight '' entries, then );.
    	for(int i=1; i<11;i++ )
    	{
    		if(i-1<num)
    	 	{  String colname  = (String)al.get((i-1)*2);
    		    colname = quoteIdent(colname);
    	 	   trig_body=trig_body+colname;
    	 	  colNameList.add(colname);
    	 	}
    		else
    		{
    			trig_body=trig_body+"''";
    		}
    		if(i!=10)
    		{	trig_body=trig_body+",";}
    	}
    	trig_body=trig_body+");";

    	String strtriger = trig_head+trig_body;
    logger.info("add trigger : "+strtriger);

// If no type row or no service row matches, the function returns before queuing anything.
// Otherwise it inserts one message with status NEW, TG_OP as OperationType, and the queue time in
// MsgDeliveredAt too. The service is matched as getSchemaInfo()+"_"+servicename, the form
// addService stores, while the type name is used as given, as addType stores it.
String BCG_QueueMsg_DXP =
	" CREATE OR REPLACE FUNCTION "+funName+"()"+
	" RETURNS trigger AS '"+
	" DECLARE "+
	"  v_MsgTypeId integer;"+
	"  v_MsgServiceId integer;"+
	"  v_QueuedAt  timestamp;"+
	"  v_Counter   integer;"+
	"  v_SeqNumber integer;"+
	"  v_Uniquifier integer;"+
	" BEGIN "+


	"  select count(*) into v_Counter from BCG_MsgType_DXP where MsgTypeName = ''"+escapeLiteral(escapeLiteral(typename))+"''; "+

    "  if (v_Counter = 0) "+
    "  THEN "+
    "    return NEW; "+
    "  ELSE "+
    "    select MsgTypeId INTO v_MsgTypeId from BCG_MsgType_DXP where MsgTypeName = ''"+escapeLiteral(escapeLiteral(typename))+"''; "+
    "  END IF; "+

	"  select count(*) INTO v_Counter from BCG_MsgService_DXP where MsgServiceName = ''"+escapeLiteral(escapeLiteral(getSchemaInfo()+"_"+servicename))+"''; "+


    "  if (v_Counter = 0) "+
    "  THEN "+
    "    return NEW; "+
    "  ELSE "+
    "    select MsgServiceId INTO v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = ''"+escapeLiteral(escapeLiteral(getSchemaInfo()+"_"+servicename))+"''; "+
    "  END IF; "+
	"  SELECT nextval(''bcg_queuemsg_dxp_seq'') into v_SeqNumber; "+

    "  v_QueuedAt := now(); "+

    "  INSERT INTO BCG_MSG_DXP ( "+
    "    MsgServiceId, MsgTypeId, "+
    "    MsgQueuedAt, MsgStatus,OperationType, "+
    "    MsgDeliveredAt, MsgFailedText, "+
    "    MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, "+
    "    MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10, "+
    "    MsgId "+
    "  ) "+
    "  VALUES ( "+
    "    v_MsgServiceId, v_MsgTypeId, "+
    "    v_QueuedAt,''NEW'',TG_OP, "+
    "    v_QueuedAt,'''', "
    		;

	//MsgParams: add the columns list, padded with empty values up to ten
	String values = "";
	int i;
	// Each captured column becomes NEW."col" or OLD."col", and escapeLiteral doubles quotes
	// because it sits in the body literal. The second loop pads with '''', an empty string inside
	// the body, so ten MsgParam values always follow. The names above are escaped twice for the
	// same reason: a'b becomes a''''b in the statement, a''b in the body and a'b when compared.
	for(i =0;i<colNameList.size();i++)
	{
		values = values + isNew + "."+escapeLiteral((String)colNameList.get(i))+",";
	}
	for(;i<10;i++)
	{
		values = values +"'''',";
	}

	// v_SeqNumber fills MsgId, the last column of the insert list.
	values = values + "v_SeqNumber   "+
    ");"+
	"   select count(*) INTO v_Counter from BCG_MSG_DXP where MsgId = v_SeqNumber;"+
	"   if (v_Counter = 0)"+
	"   THEN"+
	"     return NEW;"+
	"   END IF;"+
	"   return NEW;"+
	"  END;'"+
	"  LANGUAGE plsrsql; ";
	

	//trigger function executed by the trigger on table_name
	String trigg_fun = BCG_QueueMsg_DXP+values;

        // The function must exist before the trigger that calls it, so trigg_fun runs first, and
        // the record is added only after both succeed. The statement is closed in finally on every
        // path.
        Statement stm = null;
        try
        {	     stm = con.createStatement();
        	logger.debug("trigg_fun--------->"+trigg_fun);
        	logger.debug("strtriger--------->"+strtriger);
        	stm.executeUpdate(trigg_fun);
        	stm.executeUpdate(strtriger);

        	//insert the a new record into the BCG_Trigger_DXP for control the trigger
        	//by the service.the record includes triggername, servicename and tablename
        	addTriggerRecord(tablename,actiontype,trigername,serviceNameID,typename);
        }
        catch (SQLException e)
        {
        	e.printStackTrace();
            logger.error("Failed to create func_triger on "+tablename+" :" +e);
            throw new OperateException(e);
        }
        finally
        {
        	try{
        		if(stm!=null)
        			stm.close();
        	}
        	catch (SQLException e)
        	{
        		logger.error("Failed to clear after add trigger");
        	}
        }
        return true;

	}

	@Override
	public boolean addTrigger(String tablename,ArrayList ccolname,String actiontype,String servicename,String typename ,ArrayList al,String serviceNameID) throws OperateException
	{
		// Delegates to the six-argument addTrigger with the same table, action, service, type,
		// pairs and serviceNameID.
		return addTrigger(tablename,actiontype,servicename,typename ,al,serviceNameID);
	}

	/**
	 * Wraps a name in double quotes and doubles any inner double quote, so my"col becomes
	 * "my""col" and names with spaces or mixed case reach SQL intact.
	 */
	private static String quoteIdent(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Doubles each single quote for use inside a single-quoted SQL literal, so it's becomes it''s;
	 * value must not be null.
	 */
	private static String escapeLiteral(String value)
	{
		return value.replace("'", "''");
	}


	/**
	 * Registers the service as getSchemaInfo()+"_"+servicename with an empty description, the same
	 * composed name the trigger functions look up. Any SQL error, such as a duplicate name hitting
	 * the unique index, becomes an OperateException.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException
	{
		if(!isValid()){
			throw new OperateException("DB connection is not available.");
		}

	   CallableStatement cstmt = null;
	    try {
	        // In this JDBC call escape, parameter 1 is the function's integer result, and
	        // parameters 2 and 3 are its two inputs.
	        cstmt=con.prepareCall("{ ? = call BCG_AddMsgService_DXP(?,?) }");
	    	cstmt.registerOutParameter(1, Types.INTEGER);
	    	cstmt.setString(2,getSchemaInfo()+"_"+servicename);
	    	cstmt.setString(3,"");

	    	cstmt.execute();
	    }
	    catch(SQLException e)
	    {
	    	logger.error("Failed to call BCG_AddMsgService_DXP.");
	    	throw new OperateException(e);
	    }
	    finally
	    {
	    	try{
	    		if(cstmt!=null)
    			cstmt.close();
    	}
    	catch (SQLException e)
    	{
    		logger.error("Failed to Clear after call BCG_AddMsgService_DXP.");
    	}
	    }
		return true;
	}

	/**
	 * Registers typename exactly as given, with empty description and procedure name. The trigger
	 * functions compare against that exact name.
	 */
	@Override
	public boolean addType(String typename) throws OperateException
	{
		if(!isValid()){
			throw new OperateException("DB connection is not available.");
		}

		CallableStatement cstmt = null;
	    try {
	        cstmt=con.prepareCall("{ ? = call BCG_AddMsgType_DXP(?,?,?) }");
	    	cstmt.registerOutParameter(1, Types.INTEGER);
	    	cstmt.setString(2,typename);
	    	cstmt.setString(3,"");
	    	cstmt.setString(4,"");
            cstmt.execute();
	    }
	    catch(SQLException e)
	    {
	    	logger.error("Failed to call BCG_AddMsgType_DXP.");
	    	throw new OperateException(e);
	    }
	    finally
	    {
	    	try{
	    		if(cstmt!=null)
	    			cstmt.close();
	    	}
	    	catch (SQLException e)
	    	{
	    		logger.error("Failed to Clear after call BCG_AddMsgType_DXP.");
	    	}

	    }
		return true;
	}

	/**
	 * Reports whether sr_trigger already holds a row with tgname equal to the bare trigger name.
	 * Surrounding double quotes are stripped only when both are present. Any exception, including
	 * an empty name failing substring, yields false.
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName)
	{
		try
		{
			String firstC = triggerName.substring(0,1);
			String lastC = triggerName.substring(triggerName.length()-1);
			if(firstC.equals("\"")&& lastC.equals("\""))
			{
			    triggerName=triggerName.substring(1,triggerName.length()-1);
			}
			String sql =" select * from sr_trigger where tgname = ?";
			logger.info(sql);

			PreparedStatement stm = con.prepareStatement(sql);
			stm.setString(1, triggerName);
			ResultSet rs =stm.executeQuery();
			if(rs.next())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			logger.error(" query triggerName error");
			return false;
		}
	}

    /**
     * erase all the BCG_DXP function and tables
     * @return false if the statement could not be created, otherwise true
     */
    protected boolean deleteBCGInfo() throws OperateException
    {
		if(!isValid()){
			throw new OperateException("DB connection is not available");
		}
		Statement stm = null;
		//delete BCG functions
		  try
	    	{
		    	// Functions, tables and sequences each have their own try, so a failure in one
		    	// group is logged and the next group is still tried. Within a group, the first
		    	// failing drop skips the rest of that group.
		    	stm=con.createStatement();
		    	try{

		    		//drop the procedure and function
		    		stm.executeUpdate("drop function BCG_AddMsgService_DXP(varchar,varchar) cascade");
        		    stm.executeUpdate("drop function BCG_AddMsgType_DXP(varchar, varchar, varchar) cascade");
        		    stm.executeUpdate("drop function BCG_MsgServiceId_DXP(varchar) cascade");

        		    // The argument types listed match the parameters declared in initializeBCG;
        		    // int4 corresponds to the integer parameter.
        		    stm.executeUpdate("drop function BCG_SetMsgQueueStatus_DXP(int4,varchar,varchar) cascade");
        		}
		    	catch(Exception ex)
		    	{
		    		logger.error("Failed to drop function "+ex.getMessage());
		    		// If the rollback itself throws, the outer catch closes the statement and the
		    		// method returns false.
		    		con.rollback();
		    	}

		    	try{
		    		//delete the BCG_DXP table
        		    stm.executeUpdate("drop table BCG_MSG_DXP cascade ");
        		    stm.executeUpdate("drop table BCG_MsgService_DXP cascade ");
        		    stm.executeUpdate("drop table BCG_MsgType_DXP cascade ");
        		    stm.executeUpdate("drop table BCG_Trigger_DXP cascade ");
		    	}
		    	catch(Exception ex)
		    	{
		    		logger.error("Failed to drop function "+ex.getMessage());
		    	}

		   	   	try{
		   	   		//delete the three sequences of the BCG_DXP tables
		   	   		stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq cascade ");
        		    stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq cascade ");
        		    stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq cascade ");
		   	   	}
		   	    catch (SQLException e)
		   	    {
		   	    	logger.error("Failed to drop sequence "+e);
		   	    }
		}
    	catch (SQLException e)
    	{
		   	logger.error("Failed to delete sequences"+e.getMessage());
		   	try{
	    		if(stm!=null)
	    			stm.close();
	    	}
	    	catch (SQLException ce)
	    	{
		    	logger.error("Failed to clear"+ce.getMessage());
	    	}
	    	return false;
    	}
		return true;
	}

    /**
     * delete all the trigger and corresponding triggerRecord which belong to a service
     * @param serviceNameID
     * @return true
     */
	@Override
	public boolean deleteTrigger(String serviceNameID) throws OperateException {

		if(!isValid()){
			throw new OperateException("DB connection is not available");
		}
    	   Statement stm = null;
    	   String deletesql = null;
    	   ArrayList allTriggerName = getAllTriggerNameByService(serviceNameID);

    	   int num = allTriggerName.size();

    	   // With no recorded triggers, no statement is opened and true is returned.
    	   if(num>0)
    	   {
	        try
	    	{

	    		stm = con.createStatement();

	    		for(int i=0;i<num;i++)
	    		{
	    			String triggInfo = (String)allTriggerName.get(i);

	    			// Entries have the form triggerName%tableName and are split at the first %; an
	    			// entry where % is missing or comes first is skipped. For example,
	    			// "trg1"%orders drops "trg1" on orders and then fun_trg1(), the name
	    			// addTrigger gave the function. Any error stops the loop and is rethrown.
	    			int parse = triggInfo.indexOf("%");

	    			if(parse>0)
	    			{
	    			deletesql = "drop trigger "+triggInfo.substring(0,parse)+
	    			" on "+triggInfo.substring(parse+1);

	    			stm.executeUpdate(deletesql);

	    			//delete function for the trigger
	    			String triggerName = triggInfo.substring(0,parse);
	    			String funName = "fun_"+triggerName.substring(1,triggerName.length()-1);
	    			String delFun = " drop function "+funName+"() cascade";

	    			stm.executeUpdate(delFun);
	    	    	}

	    		}//for
		    }
	        catch (SQLException e)
	        {
		    	e.printStackTrace();
		       logger.error("Failed to drop trigger :"+e.getMessage());
		       throw new OperateException(e);
		    }
			finally
			{
				try
				{
					if(stm!=null)
					{
						stm.close();
					}
				}
				catch (SQLException e)
				{
				  logger.error("Failed to clear"+e.getMessage());
				}
		    }
    	   }//if



		return true;
	}


	/**
     * get all triggerName which belong to a service
     * @param serviceNameID
     * @return ArrayList of "triggerName%tableName" entries
     */

    @Override
    protected ArrayList getAllTriggerNameByService(String serviceNameID) throws OperateException
    {

     if(!isValid()){
			throw new OperateException("DB connection is not available");
			}

     Statement stm = null;
     ResultSet rs = null;
     String selectsql = null;
     String triggerName = null;
     String tableName = null;

     ArrayList triggerNameList = new ArrayList();
     // ServiceNameID is bound as a parameter rather than concatenated into the SQL.
     selectsql = "select tablename,TriggerName from BCG_Trigger_DXP where ServiceNameID  = ?";
     try
 	 {
    	 PreparedStatement pstm = con.prepareStatement(selectsql);
    	 stm = pstm;
    	 pstm.setString(1, serviceNameID);

 		 rs = pstm.executeQuery();
 		 	while(rs.next())
 		 	{
		 		triggerName = rs.getString("TriggerName");
		 		tableName = rs.getString("tableName");
		 		// The pair is joined with % so deleteTrigger can split it again.
		 		triggerNameList.add(triggerName+"%"+tableName);
		 	}
 		 return triggerNameList;
 	 }
 	 catch (SQLException e)
 	 {
		    e.printStackTrace();
 		    logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"+e.getMessage());
 	        throw new OperateException(e);
 	 }
 	finally
 	{
 		 try
 		 {
 			if(stm!=null)
 			{
 				stm.close();
 			}
 			if(rs!=null)
 			{
 				rs.close();
 			}
 		}
 		catch (SQLException e)
 		{
 		   logger.error("Failed to clear"+e.getMessage());
 		}
 	}

    }

    /**
     * delete the whole BCG system
     * @return true on success, false if the BCG_DXP objects could not be removed
     */

	@Override
	public boolean deleteBCGSys() throws OperateException
	{
		System.out.println("begin delete BCG_DXP system");
		// Drops the triggers and trigger functions of every service from getAllService first, then
		// the helper functions, tables and sequences. If deleteTrigger throws, the exception
		// propagates and deleteBCGInfo does not run.
		ArrayList serviceID = getAllService();
		for (int i = 0;i<serviceID.size();i++)
		{
			String serviceNameId = (String)serviceID.get(i);
			this.deleteTrigger(serviceNameId);
		}
		if(!this.deleteBCGInfo())
		{
			logger.error("delete procedures error");
			return false;
		}
		return true;
	}

}
