/*
 * Installs and removes a PostgreSQL change-capture scheme. Row triggers copy key column values of
 * changed rows into the queue table BCG_MSG_DXP, tagged with a registered message type and
 * service. initializeBCG must run first: it creates the four BCG tables, three sequences and four
 * plpgsql functions. addService and addType then register names through those functions, and
 * addTrigger builds a per-trigger plpgsql function plus a row trigger that looks those names up
 * and inserts queue rows. deleteTrigger and deleteBCGSys undo this, using the trigger registry
 * rows written through addTriggerRecord. Every method works on the inherited connection con, and
 * most refuse to run when isValid() is false.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSqlDBOperate extends DBOperate{

	private static final Logger logger = LoggerFactory.getLogger(PostgreSqlDBOperate.class);
	/**
	 * Works in three phases, each with its own try: tables and indexes, then sequences, then
	 * functions. Any SQLException in a phase closes the shared statement and rethrows it wrapped
	 * in OperateException, so later phases never run. Existing tables are dropped and recreated,
	 * so a rerun starts with empty queue, type, service and trigger tables. Returns true only
	 * after all three phases succeed.
	 */
	@Override
	public boolean initializeBCG()throws OperateException
	{
		if(!this.isValid())
		{
			throw new OperateException("DB connection is not available.");
		}
		Statement stm=null;
		
		// Creating the language fails when plpgsql is already installed, and that failure is
		// tolerated further down.
		String plsqlL = " CREATE TRUSTED PROCEDURAL LANGUAGE 'plpgsql'"+
		" HANDLER plpgsql_call_handler;";
		
		// Queue table filled by the generated trigger functions. MsgParam1..10 hold the key column
		// values of the changed row, unused slots get empty strings, and MsgId comes from
		// bcg_queuemsg_dxp_seq.
		String strBCG_Msg = "create table BCG_MSG_DXP (" +

				"MsgServiceId    \tint," +
				"MsgTypeId       \tint," +
				"MsgQueuedAt\t  \ttimestamp," +
				"MsgQueuedAtSeqNo  \tint," +
				"MsgStatus\t  \tvarchar(10)," +
				"MsgDeliveredAt  \ttimestamp NULL," +
				"MsgFailedText\t  \tvarchar(255) NULL," +
				"OperationType      varchar(10)  NULL," +				
				
				"MsgParam1       \tvarchar(60)  NULL," +
				"MsgParam2       \tvarchar(60)  NULL," +
				"MsgParam3       \tvarchar(60)  NULL," +
				"MsgParam4       \tvarchar(60)  NULL," +
				"MsgParam5       \tvarchar(60)  NULL," +
				"MsgParam6       \tvarchar(60)  NULL," +
				"MsgParam7       \tvarchar(60)  NULL," +
				"MsgParam8       \tvarchar(60)  NULL," +
				"MsgParam9       \tvarchar(60)  NULL," +
				"MsgParam10      \tvarchar(60)  NULL," +
				"MsgId\t\t  \tint" +
				" );";
		
			
		// Unique because each queued row takes a fresh value from the message sequence.
		String strBCG_Msg_Index1 = "create unique index idxBCG_Msg_idx0 on BCG_MSG_DXP ( MsgId )";

		
		// Message type registry; MsgTypeId is assigned by BCG_AddMsgType_DXP from
		// BCG_MsgType_DXP_seq, and MsgTypeName is what trigger functions look up.
		String strBCG_MsgType = " create table BCG_MsgType_DXP (" +
				"MsgTypeId    \tint," +
				"MsgTypeName   varchar(30)," +
				"MsgTypeDesc   varchar(255)," +
				"MsgSprocName  varchar(92)" +
				")";
		// The unique index on MsgTypeName makes a second addType with the same name fail inside
		// the function call.
		String strBCG_MsgType_Index1 = "create unique index idxBCG_MsgType_idx0 " +
				"on BCG_MsgType_DXP ( MsgTypeId )";
    String strBCG_MsgType_Index2 = "create unique index idxBCG_MsgType_idx1 " +
				"on BCG_MsgType_DXP  ( MsgTypeName)";
    String strBCG_MsgType_Index3 = "create unique index idxBCG_MsgType_idx2 " +
				"on BCG_MsgType_DXP  ( MsgTypeId, MsgTypeName )";

    
    
		// Service registry; names are stored with the schema prefix that addService adds, which is
		// the form trigger functions search for.
		String strBCG_MsgService = "create table BCG_MsgService_DXP (" +
		"MsgServiceId    int," +
		"MsgServiceName  varchar(30)," +
		"MsgServiceDesc  varchar(255)" +
		"\t)";
		
		String strBCG_MsgService_Index1 = "create unique index idxBCG_MsgService_idx0 " +
		"on BCG_MsgService_DXP ( MsgServiceId )";
    String strBCG_MsgService_Index2 = "create unique index idxBCG_MsgService_idx1 " +
		"on BCG_MsgService_DXP  ( MsgServiceName)";
    String strBCG_MsgService_Index3 = "create unique index idxBCG_MsgService_idx2 " +
		"on BCG_MsgService_DXP  ( MsgServiceId, MsgServiceName )";

    
		// Trigger registry read by getAllTriggerNameByService; TableName and TriggerName are
		// stored in their double-quoted form so they can be used directly in DROP TRIGGER.
		String strBCG_Trigger = "create table BCG_Trigger_DXP (" +
				"ServiceNameID    varchar(100)," +
				"TableName\t  varchar(255)," +
				"TypeName         varchar(255)," +
				"TriggerName      varchar(255)," +
				"ActionType       varchar(60)" +
				")";
	
	// CACHE 20 lets each session reserve 20 values at a time, so MsgIds from concurrent sessions
	// need not be consecutive.
	String str_msg_seq = " CREATE SEQUENCE bcg_queuemsg_dxp_seq " + 
	" INCREMENT BY 1 "+
	" NO MINVALUE "+
  " NO MAXVALUE "+
  " START WITH 1 "+
  " CACHE 20 "+
  " NO CYCLE ";

	String str_type_seq = " CREATE SEQUENCE BCG_MsgType_DXP_seq " +
	" INCREMENT BY 1 "+
	" NO MINVALUE "+
	" NO MAXVALUE "+
	" START WITH 1 "+
	" CACHE 20 "+
	" NO CYCLE ";

  String str_service_seq = " CREATE SEQUENCE BCG_MsgService_DXP_seq " +
	" INCREMENT BY 1 "+
	" NO MINVALUE "+
	" NO MAXVALUE "+
	" START WITH 1 "+
	" CACHE 20 "+
	" NO CYCLE ";
		try
		{
			stm=con.createStatement();
			// Runs only when a database name is configured; otherwise statements run against the
			// connection's current database.
			if(!dbname.equalsIgnoreCase(""))
			{
				stm.executeUpdate("use "+dbname);
			}
                        
            // Any SQLException here is taken to mean the language already exists, and creation
            // continues.
            try {
				stm.executeUpdate(plsqlL);
			} catch(SQLException e) {
				con.rollback(); // the failed statement aborts the transaction
				logger.info(" language plpgsql already exists ");
			}
			
			
			// CASCADE also removes objects PostgreSQL records as depending on the table, so the
			// DROP does not fail because of them.
			if(isObjExist(dbname,"BCG_MSG_DXP",true))
			{
				logger.info("drop BCG_MSG_DXP");
				stm.executeUpdate("drop table BCG_MSG_DXP cascade");
				logger.debug("Dropped the existing BCG_MSG_DXP table");
			}
			logger.info("create BCG_MSG_DXP");
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			logger.debug("Created  table BCG_MSG_DXP.");
			
            if(isObjExist(dbname,"BCG_MsgType_DXP",false))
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

			

			
			// Dropped and recreated like the other tables, so previously registered services are
			// lost and must be added again.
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
			
			
			if(isObjExist(dbname,"BCG_Trigger_DXP",false))
			{
				logger.info("drop BCG_Trigger_DXP");
				stm.executeUpdate("drop table BCG_Trigger_DXP cascade ");
				logger.debug("Dropped the existing BCG_Trigger_DXP table");
			}
			logger.info("create BCG_Trigger_DXP");
			// The trigger registry gets no index, so duplicate rows are possible here.
			stm.executeUpdate(strBCG_Trigger);
		}
		catch (SQLException e)
		{
			// After a failure in this phase, the tables created before the failing statement stay
			// in place.
			logger.error("Failed to create BCG_DXP tables :"+e.getMessage());
			try
			{
				if (stm != null)
				{
					stm.close();
				}
			}
			catch(SQLException ce)
			{
				logger.error("Failed to clear "+ce.getMessage());
			}
			throw new OperateException(e);
		}
		

		try
		{
			
			// old sequences may not exist yet
			Savepoint sp = con.setSavepoint();
			// The first drop that fails skips the remaining drops, and rolling back to the
			// savepoint leaves the transaction usable for the CREATE statements. If only some
			// sequences exist, a skipped drop leaves one in place, and its CREATE then fails into
			// the outer catch.
			try
			{
				stm.executeUpdate("drop sequence bcg_queuemsg_dxp_seq cascade ");
				stm.executeUpdate("drop sequence BCG_MsgType_DXP_seq cascade ");
				stm.executeUpdate("drop sequence BCG_MsgService_DXP_seq cascade ");
			}
			catch(SQLException e){
				con.rollback(sp);
			}

            // Recreated sequences start again at 1, matching the freshly emptied tables.
            stm.executeUpdate(str_msg_seq);
			stm.executeUpdate(str_type_seq);
            stm.executeUpdate(str_service_seq);
        }
        catch(SQLException e)
		{
			logger.error("Failed to create sequence:"+e.getMessage());
			try
			{
				if(stm != null)
				{
					stm.close();
				}
			}
			catch(SQLException ce)
			{
				logger.error("Failed to clear "+ce.getMessage());
			}
			throw new OperateException(e);
		}

        try
		{
			// Marks one queued message: it sets status, delivery time and failure text, then
			// counts rows with that MsgId and the new status. It returns 0 when exactly one row
			// matches and -1 otherwise; for example, an unknown MsgId updates nothing, the count
			// is 0, and it returns -1. The body is a single-quoted string, so quotes inside it
			// must be doubled.
			String BCG_SetMsgQueueStatus_DXP = 
			"\tCREATE OR REPLACE FUNCTION BCG_SetMsgQueueStatus_DXP(v_MsgId integer,v_MsgStatus varchar,v_FailedMsgTest varchar) " +
            " RETURNS integer AS ' " +
            " DECLARE " +
		    " v_Counter\tinteger; " +
            " BEGIN " +
            " update BCG_MSG_DXP set MsgStatus = v_MsgStatus, MsgDeliveredAt = now(), MsgFailedText= v_FailedMsgTest " +
            " where MsgId = v_MsgId; " +
            " select count(*) into v_Counter from BCG_MSG_DXP where MsgStatus = v_MsgStatus and MsgId = v_MsgId; " +
            " if (v_Counter != 1) " +
            " THEN " +
            "   v_Counter := -1; " +
            " ELSE " +
            "   v_Counter := 0; " +
            " END IF; " +
            " return v_Counter; " +
            "END;'" +
            "  LANGUAGE plpgsql; ";
	
			// The sequence name is written with doubled quotes because it sits inside the
			// single-quoted function body. The function returns the new type id.
			String BCG_AddMsgType_DXP =" CREATE OR REPLACE FUNCTION BCG_AddMsgType_DXP" +
            " (v_MsgTypeName varchar, v_MsgTypeDesc  varchar, v_MsgSprocName varchar) " +
            " RETURNS integer AS ' " +
            " DECLARE " +
            " v_seq_number integer; " +
            " BEGIN " +
            " SELECT nextval(''BCG_MsgType_DXP_seq'') into v_seq_number; " +
            " INSERT INTO BCG_MsgType_DXP (msgtypeid, msgtypename, msgtypedesc, msgsprocname) " +
            " VALUES (v_seq_number, v_MsgTypeName, v_MsgTypeDesc, v_MsgSprocName); " +
            " RETURN v_seq_number; " +
            " END; '" +
            " LANGUAGE plpgsql; ";
			
			// Same pattern for services. A duplicate service name violates the unique index on
			// MsgServiceName and raises an error to the caller.
			String BCG_AddMsgService_DXP = " CREATE OR REPLACE FUNCTION BCG_AddMsgService_DXP" +
            " (v_MsgServiceName VARCHAR, v_MsgServiceDesc VARCHAR) " +
            " RETURNS integer AS ' " +
            " DECLARE  " +
            " v_seq_number integer;" +
            " BEGIN " +
            "  SELECT nextval(''BCG_MsgService_DXP_seq'') into v_seq_number; " +
            "  INSERT INTO BCG_MsgService_DXP (msgserviceid, msgservicename,msgservicedesc) " +
            "  VALUES (v_seq_number, v_MsgServiceName, v_MsgServiceDesc); " +
            "  RETURN v_seq_number;" +
            " END;'" +
            "  LANGUAGE plpgsql;";


            // SELECT INTO with no matching row leaves v_MsgServiceId null, so an unknown name
            // returns null.
            String BCG_MsgServiceId_DXP = " CREATE OR REPLACE FUNCTION BCG_MsgServiceId_DXP " +
            " (v_MsgServiceName VARCHAR) " +
            " RETURNS integer AS ' " +
            " DECLARE  " +
            " v_MsgServiceId integer; " +
            " BEGIN " +
            "  select MsgServiceId into v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = v_MsgServiceName;" +
            " RETURN v_MsgServiceId ;" +
            " END;' LANGUAGE plpgsql;";


            // CREATE OR REPLACE lets reruns overwrite these functions without dropping them first.
            stm.executeUpdate(BCG_SetMsgQueueStatus_DXP);
			stm.executeUpdate(BCG_AddMsgType_DXP);
            stm.executeUpdate(BCG_AddMsgService_DXP);
            stm.executeUpdate(BCG_MsgServiceId_DXP);
         	
            
        }catch(SQLException e)
		{
			logger.error("Failed to create BCG_DXP procedure :"+e.getMessage());	
			try
			{
				if(stm != null)
				{
					stm.close();
				}
			}
			catch(SQLException ce)
			{
				logger.error("Failed to clear "+ce.getMessage());
			}
			throw new OperateException(e);
		}
		logger.debug("Create BCG_DXP table and procedure sucessfully");
		try{
			stm.close();
		}catch(SQLException e)
		{
			logger.error("Failed to Clear after initalizeBCG.");
		}
		
		return true;
	}
	
	/**
	 * Builds two statements: a plpgsql function that queues the row, and an AFTER row trigger that
	 * calls it. It then records the trigger through addTriggerRecord. al holds pairs, and only
	 * even indexes are read as key column names; for example, size 5 gives num 2 and reads indexes
	 * 0 and 2. At most ten columns are used. An action type other than insert, update or delete
	 * returns false before anything runs.
	 */
	@Override
	public boolean addTrigger(String tablename, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException
	{
		if(!isValid())
		{
			throw new OperateException("DB connection is not available.");
		}
		if (tablename == null || actiontype == null || servicename == null || typename == null || al == null)
		{
			throw new OperateException("Parameters for adding triggers are invalid.");
		}
		
		// Lowercasing keeps the action word used in CREATE TRIGGER and in the registry record
		// consistent.
		actiontype = actiontype.toLowerCase();
		// Picks the row variable the function reads key values from: NEW after insert or update,
		// OLD after delete.
		String isNew = null;
		if (actiontype.equalsIgnoreCase("insert") || actiontype.equalsIgnoreCase("update"))
		{
			isNew = "NEW";
		}
		else if (actiontype.equalsIgnoreCase("delete"))
		{
			isNew = "OLD";
		}
		else
		{
			return false;
		}
		
		ArrayList colNameList = new ArrayList();
		
		// regenerate until the quoted name is not used by an existing trigger
		String trigername = generateTriggerName(tablename, actiontype);
		trigername = "\""+trigername+"\"";
		// ifExitSameTriggerName strips the surrounding quotes before searching pg_trigger, so the
		// quoted name can be passed as is.
		while(ifExitSameTriggerName(trigername))
		{
			trigername = generateTriggerName(tablename, actiontype);
			trigername = "\""+trigername+"\"";
		}

		// Integer division drops an unpaired last element; a list of size 0 or 1 gives num 0 and
		// is rejected.
		int num = al.size()/2;
		if (num == 0)
		{
			throw new OperateException("The length of Parameter column to make certain one record is invalid.");
		}
		// The table name must be schema-qualified and is split at the last dot; for example,
		// "public.orders" becomes "public"."orders" with each part quoted. A name without a dot
		// makes substring(0, -1) throw StringIndexOutOfBoundsException.
		int  schemaIndex = tablename.lastIndexOf(".");
		tablename = quoteIdentifier(tablename.substring(0, schemaIndex))+"."+quoteIdentifier(tablename.substring(schemaIndex+1));
		// The function name is the trigger name without its quotes and left unquoted in SQL;
		// deleteTrigger derives the same string to drop it.
		String funName = "fun_"+trigername.substring(1,trigername.length()-1);
		
		// Type and service names are passed as trigger arguments, but the generated function never
		// reads TG_ARGV; it embeds both names in its body instead.
		String trig_head = "CREATE TRIGGER "+trigername+" after "+actiontype+" ON "+tablename+" FOR EACH ROW EXECUTE PROCEDURE "+funName+"("+quoteLiteral(typename)+","+quoteLiteral(servicename)+",";
		String trig_body = "";
		String colname = "";
		// ten trigger arguments: key column names first, the rest padded with empty strings
		for(int i = 1; i < 11;i++)
		{
			// Pads to exactly ten column arguments; with num 2 the list is col0, col2 and then
			// eight empty-string literals.
			if (i-1 < num)
			{
				colname = (String)al.get((i-1)*2);
				colname = quoteIdentifier(colname);
				trig_body += colname;
				colNameList.add(colname);
				
			}
			else
			{
				trig_body += "''";
			}
			if (i != 10)
				trig_body += ",";
		}
		trig_body += ");";
		String strtriger = trig_head + trig_body;
		logger.info("add trigger : "+strtriger);
		// The whole function body is one single-quoted string. The function first resolves the
		// type id and the schema-prefixed service id, and returns NEW without queuing when either
		// name is unregistered. For AFTER triggers PostgreSQL ignores the returned row, so
		// returning NEW after a delete has no effect.
		String BCG_QueueMsg_DXP = " CREATE OR REPLACE FUNCTION "+funName+"()"+ " RETURNS trigger AS '" +
        " DECLARE " +
		"  v_MsgTypeId integer;" +
		"  v_MsgServiceId integer;" +
		"  v_QueuedAt  timestamp;" +
		"  v_Counter   integer;" +
		"  v_SeqNumber integer;" +
		"  v_Uniquifier integer;" +
        " BEGIN " +
        "  select count(*) into v_Counter from BCG_MsgType_DXP where MsgTypeName = "+quoteLiteralInBody(typename)+"; "+
		"  if (v_Counter = 0) " +
        "  THEN " +
        "    return NEW; " +
        "  ELSE " +
        "    select MsgTypeId INTO v_MsgTypeId from BCG_MsgType_DXP where MsgTypeName = "+quoteLiteralInBody(typename)+"; " +
        "  END IF; "+
        
        "  select count(*) INTO v_Counter from BCG_MsgService_DXP where MsgServiceName = "+quoteLiteralInBody(getSchemaInfo()+"_"+servicename)+"; " +
			"  if (v_Counter = 0) " +
        "  THEN " +
        "    return NEW; " +
        "  ELSE " +
        "    select MsgServiceId INTO v_MsgServiceId from BCG_MsgService_DXP where MsgServiceName = "+quoteLiteralInBody(getSchemaInfo()+"_"+servicename)+"; "+
        "  END IF; " +

			"  SELECT nextval(''bcg_queuemsg_dxp_seq'') into v_SeqNumber; " +
			"  v_QueuedAt := now(); " +
			"  INSERT INTO BCG_MSG_DXP ( " +
        "    MsgServiceId, MsgTypeId, "+
        "    MsgQueuedAt, MsgStatus,OperationType, " +
        "    MsgDeliveredAt, MsgFailedText, "+
        "    MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, " +
        "    MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10, " +
        "    MsgId " +
        "  ) "+
        "  VALUES ( "+
        "    v_MsgServiceId, v_MsgTypeId, " +
        "    v_QueuedAt,''NEW'',TG_OP, " +
        "    v_QueuedAt,'''', " ;
		 
		 
		 // Fills MsgParam1..10 with the row's key columns, doubling single quotes because they sit
		 // inside the quoted body. For example, two columns give OLD."id",OLD."code" on delete,
		 // followed by eight '''' slots that the body reads as empty strings.
		 String values = "";
		 int i = 0;
		 for(i = 0; i<colNameList.size() ; i++)
		 {
			String col = (String) colNameList.get(i);
			values += isNew + "." + col.replace("'", "''") +",";
		}
		for(;i<10;i++)
		{
			values += "'''',";
		}
		 // The count of the inserted MsgId ends in return NEW on either branch, so it does not
		 // change the outcome.
		 values += "v_SeqNumber   );"+
        "   select count(*) INTO v_Counter from BCG_MSG_DXP where MsgId = v_SeqNumber;"+
        "   if (v_Counter = 0) "+
        "  THEN "+
        "    return NEW; "+
        "  END IF; "+
        "  return NEW; "+
        " END;'"+
        "  LANGUAGE plpgsql; ";
		
		 String trigg_fun = BCG_QueueMsg_DXP + values;
		Statement stm = null;
		try
		{
			stm= con.createStatement();
            // The function has to exist before CREATE TRIGGER can name it. The trigger is
            // registered only after both statements succeed, using the quoted table and trigger
            // names.
            stm.executeUpdate(trigg_fun);
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename, actiontype, trigername, serviceNameID, typename);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			logger.error("Failed to create triger on "+tablename+" :"+e.getMessage());
			throw new OperateException(e);
		}
		finally
		{
			try
			{
				if (stm != null)
				{
					stm.close();
				}
			}
			catch(SQLException e)
			{
				logger.error("Failed to clear after add trigger");
			}
		}
		
		return true;
	}
	
	/**
	 * Ignores ccolname and uses only the column names in al.
	 */
	@Override
	public boolean addTrigger(String tablename,ArrayList ccolname, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException
	{
		return this.addTrigger(tablename,  actiontype, servicename, typename, al, serviceNameID);
	}
	
	/**
	 * Wraps a name in double quotes and doubles any embedded double quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Wraps a value in single quotes and doubles embedded ones, so O'Brien becomes 'O''Brien'.
	 */
	private static String quoteLiteral(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * string literal written inside a single-quoted function body
	 */
	private static String quoteLiteralInBody(String value)
	{
		// Quotes twice for a literal nested in a single-quoted body: O'Brien becomes 'O''Brien'
		// and then ''O''''Brien'', which the body reads back as 'O''Brien'.
		return quoteLiteral(value).replace("'", "''");
	}
	
	
	/**
	 * Stores the service as getSchemaInfo() + "_" + servicename, the form the trigger functions
	 * search for, with an empty description. The new id is registered as an out parameter but not
	 * returned. A duplicate name fails on the unique index and surfaces as OperateException.
	 */
	@Override
	public boolean addService(String servicename) throws OperateException
	{
		if(!isValid())
		{
			throw new OperateException("DB connection is not available.");
		}
		
		
		CallableStatement cstmt = null;
		try
		{
			cstmt=con.prepareCall("{ ? = call BCG_AddMsgService_DXP(?,?) }");
			cstmt.registerOutParameter(1,java.sql.Types.INTEGER);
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
			try
			{
				if(cstmt != null)
				{
					cstmt.close();
				}
			}
			catch(SQLException e)
			{
				logger.error("Failed to Clear after call BCG_AddMsgService_DXP.");
			}
		}
		
		return true;
	}
	
	/**
	 * Stores the type name unprefixed, matching the lookup in generated trigger functions. The
	 * function's returned id is discarded here too.
	 */
	@Override
	public boolean addType(String typename) throws OperateException
	{
		if(!isValid())
		{
			throw new OperateException("DB connection is not available.");
		}
		CallableStatement cstmt =null;
		try
		{
			cstmt=con.prepareCall("{ ? = call BCG_AddMsgType_DXP(?,?,?) }");
			cstmt.registerOutParameter(1,java.sql.Types.INTEGER);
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
			try
			{
				if(cstmt != null)
				{
					cstmt.close();
				}
			}
			catch(SQLException e)
			{
				logger.error("Failed to Clear after call BCG_AddMsgType_DXP.");
			}
		}
		
		return true;
	}
	/**
	 * Description：query triggerName exist in the database or not
	 */
	@Override
	protected boolean ifExitSameTriggerName(String triggerName)
	{
		try
		{
			String firstC = triggerName.substring(0, 1);
			String lastC  = triggerName.substring(triggerName.length()-1);
			if(firstC .equals("\"") && lastC.equals("\""))
			{
				triggerName = triggerName.substring(1, triggerName.length()-1);
			}
			
			String sql = " select * from pg_trigger where tgname = ?";
			logger.info(sql);
			PreparedStatement stm = con.prepareStatement(sql);
			try
			{
			stm.setString(1, triggerName);
			ResultSet rs = stm.executeQuery();
			 
			if(rs.next())
			{
				return true;
			}
			else
			{
				return false;
			}
			}
			finally
			{
				stm.close();
			}
		}
		catch(Exception ex)
		{
			logger.error(" query triggerName error");
		}
		return false;
	}
	
	/**
	 * delete all function and tables of bcg
	 */
	 protected boolean deleteBCGInfo() throws OperateException
	 {
		 if(!isValid())
		 {
			 throw new OperateException("DB connection is not available");
		 }
		 Statement stm = null;
		 try
		 {
			stm = con.createStatement();
		
			// The first failing function drop skips the remaining ones and rolls back to the
			// savepoint set before the drops.
			Savepoint sp = con.setSavepoint();
			try
			{
				stm.executeUpdate("drop function BCG_AddMsgService_DXP(varchar,varchar) cascade");
				stm.executeUpdate("drop function BCG_AddMsgType_DXP(varchar, varchar, varchar) cascade");
				stm.executeUpdate("drop function BCG_MsgServiceId_DXP(varchar) cascade");  
				stm.executeUpdate("drop function BCG_SetMsgQueueStatus_DXP(int4,varchar,varchar) cascade");
			}
			catch(Exception ex)
			{
				logger.error("Failed to drop function "+ex.getMessage());
				con.rollback(sp);
			}
			// No savepoint guards these drops, so the first failure skips the remaining tables and
			// is only logged.
			try
			{
				stm.executeUpdate("drop table BCG_MSG_DXP cascade ");
				stm.executeUpdate("drop table BCG_MsgService_DXP cascade ");
				stm.executeUpdate("drop table BCG_MsgType_DXP cascade ");
				stm.executeUpdate("drop table BCG_Trigger_DXP cascade ");
			}
			catch(Exception ex)
			{
				logger.error("Failed to drop function "+ex.getMessage());
			}
			
			closeStatement(stm);
			return true;
		 }
		 catch(SQLException e)
		 {
			 logger.error("Failed to delete sequences"+e.getMessage());
			 try
			 {
				 if(stm != null)
				 {
					 stm.close();
				 }
			 }
			 catch(SQLException ce)
			 {
				 logger.error("Failed to clear"+ce.getMessage());
			 }
			 return false;
		 }
	 }
	 /**
	  * delete trigger on one service
	  */
	 @Override
	 public boolean deleteTrigger(String serviceNameID) throws OperateException
	 {
		 if(!isValid())
		 {
			 throw new OperateException("DB connection is not available");
		 }
		 Statement stm = null;
		 String deletesql = null;
		 ArrayList allTriggerName = getAllTriggerNameByService(serviceNameID);
		 int num = allTriggerName.size();
		 if(num > 0)
		 {
			 try
			 {
				 stm = con.createStatement();
				 for(int i = 0; i < num; i++)
				 {
					 // entries have the form "triggerName%tableName"
					 String triggInfo = (String)allTriggerName.get(i);
					 // Splits at the first '%'. Entries with no '%', or with an empty trigger
					 // name, are skipped.
					 int parse = triggInfo.indexOf("%");
					 if(parse > 0)
					 {
						deletesql = "drop trigger "+ triggInfo.substring(0,parse) + " on " +triggInfo.substring(parse+1);
						
						stm.executeUpdate(deletesql);
						
						String triggerName = triggInfo.substring(0,parse);
						// Strips the first and last character, the quotes added in addTrigger, to
						// rebuild the same fun_ name used there.
						String funName = "fun_" + triggerName.substring(1,triggerName.length()-1);
						
						String delFun = " drop function "+funName + "() cascade";
						stm.executeUpdate(delFun);
					 }
				 }
			 }
			 catch(SQLException e)
			 {
				 e.printStackTrace();
				 logger.error("Failed to drop trigger :"+e.getMessage());
				 throw new OperateException(e);
			 }
			 finally
			 {
				 try
				 {
					 if(stm != null)
					 {
						 stm.close();
					 }
				 }
				 catch(SQLException e)
				 {
					 logger.error("Failed to clear"+e.getMessage());
				 }
			 }
			  
		 }
		 return true;
	 }

		/**
		 * find all triggers of this service in the database
		 * @param  serviceNameID
		 * @return entries of the form "triggerName%tableName"
		 * @throws OperateException
		 */
		@Override
		protected ArrayList getAllTriggerNameByService(String serviceNameID)throws OperateException
		{
			if(!isValid())
			{
				throw new OperateException("DB connection is not available");
			}
			PreparedStatement stm = null;
			ResultSet rs = null;
			String selectsql = null;
			String triggerName = null;
			String tableName = null;
			ArrayList triggerNameList = new ArrayList();
			
			// The service id is bound as a parameter, so the query text does not change with its
			// content.
			selectsql = "select tablename,TriggerName from BCG_Trigger_DXP where ServiceNameID  = ?";
			try
			{
				stm = con.prepareStatement(selectsql);
				stm.setString(1, serviceNameID);
				rs = stm.executeQuery();
				while(rs.next())
				{
					triggerName = rs.getString("TriggerName");
					tableName = rs.getString("tableName");
					triggerNameList.add(triggerName+"%"+tableName);
				}
				return triggerNameList;
			}
			catch(SQLException e)
			{
				e.printStackTrace();
				logger.error("Failed to selete BCG_Trigger_DXP.TriggerName = :"+e.getMessage());
				throw new OperateException(e);
			}
			finally
			{
				try
				{
					if(stm != null)
					{
						stm.close();
					}
					if(rs != null)
					{
						rs.close();
					}
				}
				catch(SQLException e)
				{
					logger.error("Failed to clear"+e.getMessage());
				}
			}
		}
		
	 /**
	  * delete BCG system
	  */
	 @Override
	 public boolean deleteBCGSys() throws OperateException
	 {
		 System.out.println("begin delete BCG_DXP system"); 

		 ArrayList serviceID = getAllService();
		 for(int i = 0; i < serviceID.size(); i++)
		 {
			 String serviceNameId = (String)serviceID.get(i);
			 deleteTrigger(serviceNameId);
		 }

		 
		
		 if(!deleteBCGInfo())
		 {
			 logger.error("delete procedures error");
			 return false;
		 }
		 else
		 {
			 return true;
		 }
	 }
	
}
