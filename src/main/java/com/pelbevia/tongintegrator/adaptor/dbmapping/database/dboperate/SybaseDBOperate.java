/*
 * Generates and runs Sybase Transact-SQL for a change-capture queue. It creates the BCG_*_DXP
 * queue tables and stored procedures, registers service and type rows through those procedures,
 * and installs table triggers that walk the inserted or deleted pseudo-table with a cursor and
 * queue one BCG_MSG_DXP row per affected row. When a table already has a trigger for the action,
 * or one trigger shared by insert, update and delete, that trigger's source is read back from
 * syscomments and the new block is placed in front of the old body. Each added block carries a
 * print '<serviceNameID>' marker at its start and end, which the delete methods search for to cut
 * a service's block out or drop the trigger. The methods share the inherited connection con, the
 * database name dbname and the cached object-name list objal, and they rely on the tables and
 * procedures from initializeBCG existing before services, types or triggers are added.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sybase implementation of DBOperate; it uses the inherited con, dbname, objal, isValid,
 * generateTriggerName, addTriggerRecord, getSchemaInfo and closeStatement, and most public
 * operations check isValid first and report a dead connection as OperateException.
 */
public class SybaseDBOperate extends DBOperate {

    private static final Logger logger = LoggerFactory.getLogger(SybaseDBOperate.class);

    /**
     * Builds one CREATE TRIGGER statement for an action on tablename and executes it. al holds
     * pairs: even indexes are column names and odd indexes their type names, giving the per-row
     * values that the trigger copies into MsgParam1..MsgParamN. A table whose insert, delete and
     * update slots share one trigger is handed to addTriggerMerger; otherwise an existing trigger
     * for this action keeps its name and its old body is appended after the new block, or a fresh
     * name is generated.
     */
    @Override
    public boolean addTrigger(String tablename, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
    	if (!isValid()) {
	   	    throw new OperateException("DB connection is not available.");
    	}
    	if(tablename == null||actiontype == null ||
				servicename == null||typename == null||al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
    	}
        // isExistSameTrigMerger is non-null only when at least two of the table's
        // insert/delete/update trigger ids are equal and none is 0; such a trigger must be rebuilt
        // from its own multi-action header, so the merged path takes over completely and its
        // result is returned.
        if(isExistSameTrigMerger(tablename)!=null){
        	return addTriggerMerger( tablename,  actiontype,  servicename,  typename,  al,  serviceNameID);

        }
    	// Lower-casing makes the value written into the trigger's OperationType literal and the
    	// value stored by addTriggerRecord lower case, whatever the caller passed.
    	actiontype = actiontype.toLowerCase();
	    
		String trigeraction = null;
		// ht is null when the table has no trigger for this action; then generateTriggerName is
		// called repeatedly until ifExitSameTriggerName finds no sysobjects row with that name.
		// When a trigger exists, the new CREATE TRIGGER reuses its name and ht supplies the old
		// body.
		Hashtable ht = isExistSameTrig(tablename,actiontype);
		String trigername = null;
		if(ht == null){
		    while( ifExitSameTriggerName(( trigername = generateTriggerName(tablename,actiontype))) );
		} else {
			trigername=(String)ht.get("trigname");
		}
		
		
		// Insert and update triggers read row images from the inserted pseudo-table and delete
		// triggers from deleted; any other action ends here with OperateException before the
		// trigger text is built or executed.
		if(actiontype.equalsIgnoreCase("insert") ||actiontype.equalsIgnoreCase("update") ){
			
			trigeraction = "inserted";
		}else if(actiontype.equalsIgnoreCase("delete")){
			
			trigeraction ="deleted";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
	
		// Integer division: al = [ID, int, CREATED, datetime] gives num = 2, capturing ID and
		// CREATED; an odd-sized list silently loses its last element.
		int num = al.size()/2;
		//unique number generate 
		Random rm = new Random(System.currentTimeMillis());
		// unid holds one random suffix per captured column. Variable names such as @bcg_<unid>_1
		// are built from it so they are unlikely to repeat variables declared in an older trigger
		// body appended to the same text.
		int[] unid = null ;
		unid = new int[num];
		

		// str1 is the trigger header, for example CREATE TRIGGER trg ON dbo.orders FOR insert AS;
		// tablename is written unquoted, so an owner-qualified name stays as given.
		String str1 = new StringBuilder("CREATE TRIGGER ").append(trigername).append( " ON ").append(tablename).append(" FOR ").append(actiontype).append( " AS ").toString();
		// Opening marker of this service's block, with single quotes in the ID doubled; delContext
		// looks for this marker and the closing one added to str6 to cut the block out again.
		String str2 = new StringBuilder(" print '")
				.append(quoteLiteral(serviceNameID)).append("' ").toString();
		//begin
		int vcounter = rm.nextInt(Integer.MAX_VALUE); //v_Counter
		str2  += new StringBuilder(" BEGIN declare @v_Counter").append(vcounter).append(" int, ").toString();
		// Declares one varchar(200) variable per captured column, comma-separated except after the
		// last; with num = 2 this yields @bcg_<a>_1 varchar(200), @bcg_<b>_2 varchar(200).
		for(int i=0;i<num;i++){
			unid[i] = rm.nextInt(Integer.MAX_VALUE);
			str2  += new StringBuilder(" @bcg_").append(unid[i]).append( "_").append(i+1).append(" varchar(200)").toString();
			if(i+1!=num)
				str2+=",";
		}
		//cursor
		String str3 = " declare  cursor_insert cursor for select ";
		// Builds the cursor's select list, one expression per column in al order, turning each
		// value into a string whose layout depends on the column's declared type (compared
		// case-insensitively).
		for(int i=0;i<num;i++){
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			String paramCol = (String)al.get(i*2);
			// datetime and smalldatetime: characters 1-4, 6-7 and 9-10 of the style 102 conversion
			// joined by '-', then a space, the style 8 conversion, a '.', three characters from
			// position 22 of the style 9 conversion and the literal '000'.
			if(coltype.equalsIgnoreCase("datetime")||coltype.equalsIgnoreCase("smalldatetime")){// datetime,smalldatetime
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append( ",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2)+ ' ' + convert(varchar(200) ,").append(paramCol).append( ",8)+'.'+ substring(convert(varchar(200) ,").append(paramCol).append(",9),22,3)+'000'").toString();
			}else if(coltype.equalsIgnoreCase("date")){ // date
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append(",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2) ").toString();
			}else if(coltype.equalsIgnoreCase("time")){ // time
				str3 += new StringBuilder(" convert(varchar(200),").append(paramCol).append(",8)+ '.' + substring (convert(char(15),").append(paramCol).append(",9),10,3) + '000' ").toString();
			}else{
				str3 += new StringBuilder(" ").append("convert(varchar(200),").append(paramCol).append( ")").toString();
			}
			
			if (i + 1 != num) {
				str3 += ",";
			}
		}
		// The cursor reads from inserted or deleted, is opened, and its first row is fetched into
		// the column variables in select-list order; the fetch in str5 at the end of each loop
		// pass moves to the next row.
		str3 += new StringBuilder(" from ").append(trigeraction).append(" open cursor_insert ").append("fetch cursor_insert into").toString();
		for(int i=0;i<num;i++){
			str3 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str3 += ",";
			}
		}
		// newTableName wraps each part in double quotes, e.g. dbo.orders becomes "dbo"."orders"
		// and orders becomes "orders"; quoteLiteral then doubles any single quote so the name can
		// sit inside the '...' literal compared with BCG_Data_DXP.TABLENAME.
		int begin = tablename.indexOf(".");
		String newTableName = quoteLiteral(begin < 0 ? new StringBuilder("\"").append(tablename).append("\"").toString() : new StringBuilder("\"").append(tablename.substring(0, begin)).append("\".\"").append(tablename.substring(begin+1)).append("\"").toString());
		// cyclestr1 to cyclestr4 form the loop used for tables named in the cycle list: for each
		// fetched row the trigger first counts BCG_Data_DXP rows for this table whose MsgParam
		// columns equal the fetched values.
		StringBuffer cyclestr1 = new StringBuffer(new StringBuilder(" while @@sqlstatus=0 begin  select @v_Counter").append(vcounter).append(" = count(*) from BCG_Data_DXP where  TABLENAME ='").append(newTableName).append("'").toString());
		StringBuffer cyclestr2 = new StringBuffer();
		// For num = 2 this produces " and MsgParam1=@bcg_<a>_1 and MsgParam2=@bcg_<b>_2" plus a
		// newline; the same text is appended to both the count query and the later delete, so both
		// match the same rows.
		for(int i=1 ; i<=num ; i++){
			cyclestr2.append(new StringBuilder(" and MsgParam").append(i).append("=@bcg_").append(unid[i-1]).append("_").append(i).toString());
		}
		cyclestr2.append("\n");
		// A message is queued only when the count is 0; str4 is placed right after this begin in
		// the cyclic assembly.
		StringBuffer cyclestr3 = new StringBuffer(new StringBuilder("if @v_Counter").append(vcounter).append("=0 begin ").toString());
		//vars
		String str4 ="";
		// One random suffix names both the service id and type id variables, so they too are
		// unlikely to repeat declarations in an appended old body.
		int varUnid = rm.nextInt (Integer.MAX_VALUE);
		String varMSId = new StringBuilder("@vMSId").append(varUnid).toString();
		String varMTId = new StringBuilder("@vMTId").append(varUnid).toString();
		str4 += new StringBuilder("declare ").append(varMSId).append(" int,").append(varMTId).append( " int ").toString();
		// The type id is looked up by typename, and the service id by schema name, underscore and
		// servicename, the same composite name addService registers; all three values are written
		// as literals with quotes doubled.
		str4 += new StringBuilder("select ").append(varMTId).append( " = MsgTypeId from BCG_MsgType_DXP where MsgTypeName = '").append( quoteLiteral(typename)).append("' ").toString();
		str4 += new StringBuilder("select ").append(varMSId).append(" = MsgServiceId from BCG_MsgService_DXP where MsgServiceName = '").append(quoteLiteral(getSchemaInfo())).append( "_").append(quoteLiteral(servicename)).append( "' ").toString();
		// Inserts one queue row per fetched row with status 'NEW', the current time, the action as
		// OperationType and the column values in MsgParam1..MsgParamN; the table created by
		// initializeBCG has MsgParam1 to MsgParam10, so at most ten column pairs fit.
		str4 += new StringBuilder("insert BCG_MSG_DXP (MsgServiceId, MsgTypeId,MsgQueuedAt, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(", MsgParam").append(i+1).toString();
		}
		str4 += new StringBuilder(")select ").append(varMSId).append(", ").append(varMTId).append( ", getdate(), 'NEW', NULL, NULL,'").append( actiontype).append("'").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(",")
			.append(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
		}
		str4 = new StringBuilder(str4).toString();
		
		// Closes the count=0 branch; when matching BCG_Data_DXP rows exist they are deleted and no
		// message is queued, so such a change is consumed rather than forwarded.
		String cyclestr4 = new String(new StringBuilder(" end if @v_Counter").append(vcounter).append(">0  \n begin delete from BCG_Data_DXP where TABLENAME = '").append(newTableName).append("'").toString());
				
		// Fetches the next cursor row into the same variables; @@sqlstatus turns non-zero once the
		// cursor is exhausted, which ends the while loop.
		String str5 = " fetch cursor_insert into ";
		for(int i=0;i<num;i++){
			str5 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str5 += ",";
			}
		}
		// Closes the while loop, closes and deallocates the cursor, ends the BEGIN opened in str2,
		// and adds the closing print marker that delContext pairs with the opening one.
		String str6 = " end  close cursor_insert  deallocate cursor cursor_insert  END ";
		
		str6 += new StringBuilder(" print '")
				.append(quoteLiteral(serviceNameID)).append("' ").toString();
		// The cycle-table list is read as text and split on commas; a table counts as cyclic only
		// when one entry equals tablename exactly, including case and surrounding spaces.
		String cycleTableStr = FileToString(null);
		boolean isCycle = false;
		String[] cycleTabList = cycleTableStr.split(",");
		for(int i=0;i < cycleTabList.length ; i++){
			if(cycleTabList[i].equals(tablename)){
				isCycle = true;
				break;
			}
		}
		
		
		// Plain assembly loops and queues every fetched row; the cyclic assembly wraps the insert
		// in the BCG_Data_DXP count test and ends each pass with the delete branch before
		// fetching. In both, the structure is header, marker, declares, cursor, loop, fetch, end,
		// close, deallocate, END, marker.
		String strtriger = "";
		if(!isCycle){
			strtriger = str1 + str2 + str3 + " while @@sqlstatus=0 " + " begin " + str4 + str5 + str6;
		}else {
			strtriger = str1 + str2 + str3 + cyclestr1 + cyclestr2 + cyclestr3 + str4 + cyclestr4 + cyclestr2 +" end " + str5 + str6;
		}
		// For an existing trigger on this action, the part of its source after FOR <action> AS is
		// appended, so blocks added earlier still run after the new one inside the recreated
		// trigger.
		if(ht != null){
			String maintext=" ";
			maintext = (String)ht.get("maintext");
			strtriger+=maintext;
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("add trigger : ").append(strtriger).toString());
			
		}
		Statement stm = null;
		try{
			stm  =con.createStatement();
	        // When dbname is set, use switches the session to that database before the CREATE
	        // TRIGGER runs, so the trigger is created there rather than in the connection's
	        // current database.
	        if(!dbname.equals("")){
	        	stm.executeUpdate(new StringBuilder("use ").append(dbname).toString());
	        }
			// addTriggerRecord runs only after the CREATE TRIGGER succeeded, so a failed create
			// leaves no BCG_Trigger_DXP record behind; a failure in either step is wrapped in
			// OperateException.
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename,actiontype,trigername,serviceNameID,typename);
		}catch(SQLException e){
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally{
			closeStatement(stm);
		}
		return true;

    }

    /**
     * Variant that queues rows only when one of the colname columns appears in an UPDATE: the
     * action is forced to update, and rows are queued by calling BCG_QueueMsg_DXP, which resolves
     * the type and service ids by name. It has no merged-trigger or cyclic-table path and declares
     * no counter variable.
     */
    @Override
    public boolean addTrigger(String tablename, ArrayList colname, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
    	if (!isValid()) {
	   	    throw new OperateException("DB connection is not available.");
	    }
	    if(tablename == null ||
				servicename == null||typename == null||al == null) {
			throw new OperateException("Parameters for adding triggers are invalid.");
        	}
    
            // The actiontype argument is overwritten, which is why the null check above leaves it
            // out; the trigger is always FOR update and reads the inserted table.
            actiontype="update";
	    
    	actiontype = actiontype.toLowerCase();
	
		String trigeraction = null;
		Hashtable ht = isExistSameTrig(tablename,actiontype);
		String trigername = null;
		if(ht == null){
		    while( ifExitSameTriggerName(( trigername = generateTriggerName(tablename,actiontype))) );
		} else {
			trigername=(String)ht.get("trigname");
		}
		
		if(actiontype.equalsIgnoreCase("insert") ||actiontype.equalsIgnoreCase("update") ){
			
			trigeraction = "inserted";
		}else if(actiontype.equalsIgnoreCase("delete")){
			
			trigeraction ="deleted";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
	
		int num = al.size()/2;
		
		// At least one monitored column is required because the IF clause built below needs a
		// first update() term.
		if(colname.size()<1){
			throw new OperateException("The length of Parameter column to be monitored is equal to zero.");
		}
		
		//unique number generate 
		Random rm = new Random(System.currentTimeMillis());
		int[] unid = null ;
		unid = new int[num];
		

		// Same header form as the other addTrigger, with the action fixed to update.
		String str1 = new StringBuilder("CREATE TRIGGER ").append(trigername).append( " ON ").append(tablename).append(" FOR ").append(actiontype).append( " AS ").toString();

		// Opening marker of this block; delContext looks for it and the closing marker in str6 to
		// remove the block later.
		String str2 = new StringBuilder(" print '")
				.append(serviceNameID).append("' ").toString();

		str2 += new StringBuilder(" BEGIN ").append(" declare ").toString();
		for(int i=0;i<num;i++){
			unid[i] = rm.nextInt (Integer.MAX_VALUE);
			str2 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).append(" varchar(200)").toString();
			if(i+1!=num)
				str2+=",";
		}

		String str3 = " declare  cursor_insert cursor for select ";
		for(int i=0;i<num;i++){
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			String paramCol =(String)al.get(i*2);
			if(coltype.equalsIgnoreCase("datetime")||coltype.equalsIgnoreCase("smalldatetime")){// datetime,smalldatetime
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append( ",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2)+ ' ' + convert(varchar(200) ,").append(paramCol).append( ",8)+'.'+ substring(convert(varchar(200) ,").append(paramCol).append(",9),22,3)+'000'").toString();
			}else if(coltype.equalsIgnoreCase("date")){ // date
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append(",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2) ").toString();
			}else if(coltype.equalsIgnoreCase("time")){ // time
				str3 += new StringBuilder(" convert(varchar(200),").append(paramCol).append(",8)+ '.' + substring (convert(char(15),").append(paramCol).append(",9),10,3) + '000' ").toString();
			}else{
				str3 += new StringBuilder(" ").append("convert(varchar(200),").append(paramCol).append( ")").toString();
			}
			
			if (i + 1 != num) {
				str3 += ",";
			}
		}
		str3 += new StringBuilder(" from ").append(trigeraction).append(" open cursor_insert ").append("fetch cursor_insert into").toString();
		for(int i=0;i<num;i++){
			str3 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str3 += ",";
			}
		}
		// Walks colname from last to first, so ['A','B'] produces " if  update (B) or update (A)";
		// the order does not change the condition's truth.
		String str4 = " if ";
		for(int i=colname.size();i>0;i--){
			if(i==colname.size()){
			   str4 += new StringBuilder(" update (").append((String)colname.get(i-1))
			   	       .append(")").toString();
			} else {
			   str4 += new StringBuilder(" or update (").append((String)colname.get(i-1))
			           .append(")").toString();
			}
		}
		// The queuing loop sits inside the IF, so an UPDATE whose SET list names none of the
		// monitored columns queues nothing.
		str4 += new StringBuilder(" begin while @@sqlstatus=0 ").append(" begin ").toString();
		// Each fetched row is queued through the procedure with the type, service and action as
		// named parameters, followed by @MsgParam1..@MsgParamN bound to the column variables.
		str4 += new StringBuilder(" exec BCG_QueueMsg_DXP @MsgTypeName = '")
			.append(quoteLiteral(typename)).append( "', @MsgServiceName ='").append(quoteLiteral(servicename)).append( "' , @OperationType ='").append(actiontype).append("' ").toString();
		for(int i=0;i<num;i++){
		    str4 += new StringBuilder(", @MsgParam").append(i+1).append( "= @bcg_").append(unid[i]).append("_").append(i+1).toString();
		}
		
		String str5 = " fetch cursor_insert into ";
		for(int i=0;i<num;i++){
			str5 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str5 += ",";
			}
		}
		// Two ends: the first closes the while loop, the second the begin opened after the
		// update() test; then the cursor is released, the outer BEGIN closed and the closing
		// marker added.
		String str6 = " end end  close cursor_insert  deallocate cursor cursor_insert  END ";
		str6 += new StringBuilder(" print '")
				.append(serviceNameID).append("' ").toString();
				
		// As in the other form, an existing update trigger's body follows the new block so its
		// earlier services keep firing.
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		if(ht != null){
			String maintext=" ";
			maintext = (String)ht.get("maintext");
			strtriger+=maintext;
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("add trigger : ").append(strtriger).toString());
		}
		
		Statement stm = null;
		try{
			stm  =con.createStatement();
	        if(!dbname.equalsIgnoreCase("")){
	        	stm.executeUpdate(new StringBuilder("use ").append(dbname).toString());
	        }
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename,actiontype,trigername,serviceNameID,typename);
		}catch(SQLException e){
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally{
			try{
				if(stm != null) stm.close();	
			} catch (SQLException e) {
				logger.error(new StringBuilder("Failed to clear ").append(e.getMessage()).toString());
			}
		}
		return true;
    }

   /**
    * Drops and recreates the queue tables with their indexes, then the stored procedures, then
    * grants select and execute to public; existing queued messages, types, services and trigger
    * records are lost. Table and procedure errors raise OperateException, while grant failures are
    * only logged and the method still returns true.
    */
   @Override
    public boolean initializeBCG() throws OperateException {
    if (!isValid()) {
        throw new OperateException("DB connection is not available.");        
    }
    Statement stm =null;
    //table
   	String strBCG_Msg = "create table BCG_MSG_DXP (MsgServiceId                      int NOT NULL,MsgTypeId                         int NOT NULL,MsgQueuedAt                       datetime NOT NULL,MsgStatus                         varchar( 10 ) NOT NULL,MsgDeliveredAt                    datetime NULL,MsgFailedText                     varchar( 255 ) NULL,OperationType                      varchar( 10 ) NULL,MsgParam1                         varchar( 255 ) NULL,MsgParam2                         varchar( 255 ) NULL,MsgParam3                         varchar( 255 ) NULL,MsgParam4                         varchar( 255 ) NULL,MsgParam5                         varchar( 255 ) NULL,MsgParam6                         varchar( 255 ) NULL,MsgParam7                         varchar( 255 ) NULL,MsgParam8                         varchar( 255 ) NULL,MsgParam9                         varchar( 255 ) NULL,MsgParam10                        varchar( 255 ) NULL,MsgId                             numeric(28) Identity,MsgSpid\t\t\t\t    int NULL)";
	// idx0 keeps MsgId, the identity column, unique; the stored procedures look messages up by
	// MsgId.
	String strBCG_Msg_Index1 = "create unique nonclustered index idx0 on BCG_MSG_DXP ( MsgId )";
    String strSetIdentity = " sp_chgattribute 'BCG_MSG_DXP','identity_gap',50 ";

	// Type rows map a name to an id and an optional procedure name, which BCG_GetNextMsgInFull_DXP
	// executes with the message's ten parameters.
	String strBCG_MsgType = "create table BCG_MsgType_DXP (MsgTypeId      int,MsgTypeName    varchar(255),MsgTypeDesc    varchar(255),MsgSprocName   varchar(92))";

	String strBCG_MsgType_Index1 = "create unique clustered index idxidx0 on BCG_MsgType_DXP(MsgTypeId)";
	String strBCG_MsgType_Index2 = "create unique index idxidx1 on BCG_MsgType_DXP(MsgTypeName)";
	String strBCG_MsgType_Index3 = "create unique index idxidx2 on BCG_MsgType_DXP(MsgTypeId, MsgTypeName)";
	
	// Service rows map a name to the id that triggers and BCG_QueueMsg_DXP write into
	// MsgServiceId; addService stores the name as schema, underscore and service.
	String strBCG_MsgService = " create table BCG_MsgService_DXP (MsgServiceId    int,MsgServiceName  varchar(255),MsgServiceDesc  varchar(255))";

	String strBCG_MsgService_Index1 = "create unique clustered index idx0 on BCG_MsgService_DXP (MsgServiceId)";
	String strBCG_MsgService_Index2 = "create unique index idxidx1 on BCG_MsgService_DXP (MsgServiceName)";
	String strBCG_MsgService_Index3 = "create unique index idxidx2 on BCG_MsgService_DXP (MsgServiceId, MsgServiceName)";

	//BCG_Trigger_DXP tables
	String strBCG_Trigger = "create table BCG_Trigger_DXP (ServiceNameID    varchar(100),TableName\t\t  varchar(255),TypeName         varchar(255),TriggerName      varchar(255),ActionType       varchar(60))";

	try {
		stm =con.createStatement();
		
		// Only this first check passes refreshing=true, so objal is reloaded from metadata once;
		// the later checks in this method, including those for procedures, reuse that snapshot.
		if(isObjExist(null,"BCG_MSG_DXP",true)) {
		    logger.info("BCG_MSG_DXP exist now to drop.");
		    stm.executeUpdate("drop table BCG_MSG_DXP");
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_MSG_DXP sql:").append(strBCG_Msg).toString());
		}
		
		stm.executeUpdate(strBCG_Msg);
		stm.executeUpdate(strBCG_Msg_Index1);
		stm.executeUpdate(strSetIdentity);

		if(isObjExist(null,"BCG_MsgType_DXP",false)) {
		    logger.info(new StringBuilder("BCG_MsgType_DXP exist now to drop ")
					    .append(getSchemaInfo()).append(".BCG_Type").toString());
		    stm.executeUpdate("drop table BCG_MsgType_DXP");
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_MSG_DXP:").append(strBCG_MsgType).toString());
		}
		stm.executeUpdate(strBCG_MsgType);
		stm.executeUpdate(strBCG_MsgType_Index1);
		stm.executeUpdate(strBCG_MsgType_Index2);
		stm.executeUpdate(strBCG_MsgType_Index3);

		if(isObjExist(null,"BCG_MsgService_DXP",false)) {
		    logger.info("BCG_MsgService_DXP exist now to drop.");
		    stm.executeUpdate("drop table BCG_MsgService_DXP");
		}	
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_MsgService_DXP:").append(strBCG_MsgService).toString());
		}
		
		stm.executeUpdate(strBCG_MsgService);
		stm.executeUpdate(strBCG_MsgService_Index1);
		stm.executeUpdate(strBCG_MsgService_Index2);
		stm.executeUpdate(strBCG_MsgService_Index3);

		// BCG_Trigger_DXP is recreated as well, so records of triggers added earlier are cleared
		// while the triggers themselves stay on their tables.
		if(isObjExist(dbname,"BCG_Trigger_DXP",false)) {
		    logger.info("BCG_Trigger_DXP exist now to drop.");
		    stm.executeUpdate("drop table BCG_Trigger_DXP");
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_Trigger_DXP:").append(strBCG_Trigger).toString());
		}
		
		stm.executeUpdate(strBCG_Trigger);
	}
	catch(SQLException e) {
		logger.error(new StringBuilder("Failed to create BCG_DXP tables :").append(e.getMessage()).toString());	
		throw new OperateException(e);
	} finally{
	try{	
	    if(stm != null) stm.close();
	    }catch(SQLException e){
	       logger.error("Failed to Clear after initalizeBCG");
        }	        	
	}
	
	
	//procedure
	String strBCG_AddMsgService = "create proc BCG_AddMsgService_DXP @MsgServiceId int = NULL output, @MsgServiceName varchar(255), @MsgServiceDesc varchar(255) = NULL as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int select @MsgServiceId = (isnull (max (MsgServiceId), 0)) + 1 from BCG_MsgService_DXP insert BCG_MsgService_DXP (MsgServiceId, MsgServiceName, MsgServiceDesc) values (@MsgServiceId, @MsgServiceName, @MsgServiceDesc) select @ErrorCode = @@error, @NumRows = @@rowcount if ( (@NumRows != 1) or (@ErrorCode != 0 ) ) BEGIN return 1 END return @ErrorCode END";
	// BCG_AddMsgService_DXP above and BCG_AddMsgType_DXP here give a new row the current maximum
	// id plus one (1 on an empty table) and return 1 when the insert does not affect exactly one
	// row.
	String strBCG_AddMsgType = "create proc BCG_AddMsgType_DXP @MsgTypeId int = NULL output, @MsgTypeName varchar(255), @MsgTypeDesc varchar(255) = NULL, @MsgSprocName varchar(92) = NULL as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int select @MsgTypeId = (isnull (max (MsgTypeId), 0)) + 1 from BCG_MsgType_DXP insert BCG_MsgType_DXP (MsgTypeId, MsgTypeName, MsgTypeDesc, MsgSprocName) values (@MsgTypeId, @MsgTypeName, @MsgTypeDesc, @MsgSprocName) select @ErrorCode = @@error, @NumRows = @@rowcount if (@NumRows != 1) BEGIN return 1  END return @ErrorCode  END ";
                                         
	// BCG_GetNextQueuedMsg_DXP finds a service's oldest 'NEW' message, breaking ties on
	// MsgQueuedAt by the lowest MsgId, returns its type and id through output parameters and, with
	// @WrappedUp = 'N', also selects the row joined with its type; it returns 0 early when nothing
	// is queued.
	String strBCG_GetNextQueuedMsg = "create proc BCG_GetNextQueuedMsg_DXP @MsgServiceId int, @MsgTypeId    int = NULL output, @MsgId        numeric(28) = NULL output, @WrappedUp    char(1) = 'N'as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int declare @MsgQueuedAt datetime select @MsgQueuedAt = min (MsgQueuedAt) from BCG_MSG_DXP where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' if (@MsgQueuedAt is NULL) return 0 select @MsgTypeId = MsgTypeId, @MsgId = MsgId from BCG_MSG_DXP where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt if @@rowcount > 1 BEGIN select @MsgTypeId = MsgTypeId, @MsgId = MsgId from BCG_MSG_DXP where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt and MsgId = (select min (MsgId) from BCG_MSG_DXP where MsgServiceId = @MsgServiceId and MsgStatus = 'NEW' and MsgQueuedAt = @MsgQueuedAt) if @@rowcount = 0 select @MsgTypeId = NULL, @MsgId = NULL END if @WrappedUp = 'N' BEGIN select a.MsgServiceId, a.MsgTypeId, b.MsgTypeName, b.MsgSprocName, a.MsgId, MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10 from BCG_MSG_DXP a, BCG_MsgType_DXP b where a.MsgServiceId = @MsgServiceId  and a.MsgStatus = 'NEW' and a.MsgQueuedAt = @MsgQueuedAt and a.MsgId = @MsgId and b.MsgTypeId = a.MsgTypeId if @@rowcount = 0 select @MsgTypeId = NULL, @MsgId = NULL END   END";

	////BCG_SetMsgQueueStatus_DXP
	String strBCG_SetMsgQueueStatus = "create proc BCG_SetMsgQueueStatus_DXP @MsgId numeric(28), @MsgStatus varchar(10), @MsgFailedText varchar(255) as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int declare @RightNow datetime declare @MsgTypeId int declare @IntMsgId int select @IntMsgId = convert(int, @MsgId) select @MsgTypeId = MsgTypeId from BCG_MSG_DXP where MsgId = @MsgId BEGIN TRAN SAVE TRAN StatusUpdate select @RightNow = getdate() update BCG_MSG_DXP set MsgStatus = @MsgStatus, MsgDeliveredAt = @RightNow, MsgFailedText= @MsgFailedText where MsgId = @MsgId select @ErrorCode = @@error, @NumRows = @@rowcount if (@ErrorCode != 0) BEGIN ROLLBACK TRAN StatusUpdate COMMIT TRAN return @ErrorCode END  if (@NumRows != 1) BEGIN select @ErrorCode = 9 declare @UpdatedStatus varchar(10), @UpdatedDeliveredAt datetime select @UpdatedStatus = MsgStatus, @UpdatedDeliveredAt = MsgDeliveredAt from BCG_MSG_DXP where MsgId = @MsgId if (isnull (@UpdatedStatus, 'NOT SET') = @MsgStatus and isnull (@UpdatedDeliveredAt, 'Jan 1 1970') = @RightNow) BEGIN select @ErrorCode = 8 END ROLLBACK TRAN StatusUpdate COMMIT TRAN return @ErrorCode END COMMIT TRAN StatusUpdate return @ErrorCode END ";
     ////BCG_GetNextMsgInFull_DXP
     String strBCG_GetNextMsgInFull = "create proc BCG_GetNextMsgInFull_DXP @MsgServiceId int, @SetStatusToPending char(1)='N' as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int declare @MsgTypeId int, @MsgId numeric(28) exec @ErrorCode = BCG_GetNextQueuedMsg_DXP @MsgServiceId = @MsgServiceId, @MsgTypeId = @MsgTypeId output, @MsgId = @MsgId output, @WrappedUp = \"N\" if (@ErrorCode != 0) return @ErrorCode if (@MsgId is NULL) return 0 if (@SetStatusToPending = 'Y') BEGIN exec @ErrorCode = BCG_SetMsgQueueStatus_DXP @MsgId = @MsgId, @MsgStatus = 'PENDING', @MsgFailedText = NULL if (@ErrorCode != 0) return @ErrorCode END declare @SprocName varchar(255), @MsgParam1 varchar(255), @MsgParam2 varchar(255), @MsgParam3 varchar(255), @MsgParam4 varchar(255), @MsgParam5 varchar(255), @MsgParam6 varchar(255), @MsgParam7 varchar(255), @MsgParam8 varchar(255), @MsgParam9 varchar(255), @MsgParam10 varchar(255) select @SprocName = MsgSprocName from BCG_MsgType_DXP where MsgTypeId = @MsgTypeId select @MsgParam1\t= MsgParam1, @MsgParam2\t= MsgParam2, @MsgParam3\t= MsgParam3, @MsgParam4\t= MsgParam4, @MsgParam5\t= MsgParam5, @MsgParam6\t= MsgParam6, @MsgParam7\t= MsgParam7, @MsgParam8\t= MsgParam8, @MsgParam9\t= MsgParam9, @MsgParam10\t= MsgParam10 from BCG_MSG_DXP where MsgId = @MsgId exec @ErrorCode = @SprocName @MsgParam1 = @MsgParam1, @MsgParam2 = @MsgParam2, @MsgParam3 = @MsgParam3, @MsgParam4 = @MsgParam4, @MsgParam5 = @MsgParam5, @MsgParam6 = @MsgParam6, @MsgParam7 = @MsgParam7, @MsgParam8 = @MsgParam8, @MsgParam9 = @MsgParam9, @MsgParam10 = @MsgParam10 return @ErrorCode END ";
    ///BCG_MsgServiceId_DXP
    String strBCG_MsgServiceId = "create proc BCG_MsgServiceId_DXP @MsgServiceName\t\tvarchar(255)as BEGIN SELECT MsgServiceId from BCG_MsgService_DXP where MsgServiceName = @MsgServiceName END ";
    
    //BCG_QueueMsg_DXP
    String strBCG_QueueMsg = "create proc BCG_QueueMsg_DXP @MsgTypeName    varchar(255), @MsgServiceName varchar(255), @OperationType   varchar(10), @MsgParam1      varchar(255)  = NULL, @MsgParam2      varchar(255)  = NULL, @MsgParam3      varchar(255)  = NULL, @MsgParam4      varchar(255)  = NULL, @MsgParam5      varchar(255)  = NULL, @MsgParam6      varchar(255)  = NULL, @MsgParam7      varchar(255)  = NULL, @MsgParam8      varchar(255)  = NULL, @MsgParam9      varchar(255)  = NULL, @MsgParam10     varchar(255)  = NULL as BEGIN declare @ErrorCode int, @ErrorMessage varchar(255), @NumRows int declare @MsgServiceId int, @MsgTypeId int select @ErrorCode = 0 select @MsgTypeId = MsgTypeId from BCG_MsgType_DXP where MsgTypeName = @MsgTypeName if (@@rowcount = 0) BEGIN return 1 END select @MsgServiceId = MsgServiceId from BCG_MsgService_DXP where MsgServiceName = @MsgServiceName if (@@rowcount = 0) BEGIN return 1 END insert BCG_MSG_DXP ( MsgServiceId, MsgTypeId, MsgQueuedAt, MsgStatus, MsgDeliveredAt, MsgFailedText,OperationType, MsgParam1, MsgParam2, MsgParam3, MsgParam4, MsgParam5, MsgParam6, MsgParam7, MsgParam8, MsgParam9, MsgParam10 ) select @MsgServiceId, @MsgTypeId, getdate(), 'NEW', NULL, NULL,@OperationType, @MsgParam1, @MsgParam2, @MsgParam3, @MsgParam4, @MsgParam5, @MsgParam6, @MsgParam7, @MsgParam8, @MsgParam9, @MsgParam10 select @ErrorCode = @@error, @NumRows = @@rowcount return @ErrorCode END ";
                                                  
	// Second phase: each procedure is dropped if present and then created, in an order that
	// creates BCG_GetNextQueuedMsg_DXP and BCG_SetMsgQueueStatus_DXP before
	// BCG_GetNextMsgInFull_DXP, which calls them.
	try{
		stm=con.createStatement();
    	if(isObjExist(null,"BCG_AddMsgService_DXP",false)) {
    	    logger.info("BCG_AddMsgService_DXP exist now to drop.");
    	    stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
		}				 							  
		stm.executeUpdate(strBCG_AddMsgService);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_AdMsgService:").append(strBCG_AddMsgService).toString());
		}
		
		
		if(isObjExist(null,"BCG_AddMsgType_DXP",false)) {
		    logger.info("BCG_AddMsgType_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
		}           
		stm.executeUpdate(strBCG_AddMsgType);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_AddMsgType_DXP:").append(strBCG_AddMsgType).toString());
		}

		if(isObjExist(null,"BCG_GetNextQueuedMsg_DXP",false)) {
		    logger.info("BCG_GetNextQueuedMsg_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_GetNextQueuedMsg_DXP");
		}
		stm.executeUpdate(strBCG_GetNextQueuedMsg);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_GetNextQueuedMsg_DXP:").append(strBCG_GetNextQueuedMsg).toString());
		}
		
		if(isObjExist(null,"BCG_SetMsgQueueStatus_DXP",false)) {
		    logger.info("BCG_SetMsgQueueStatus_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_SetMsgQueueStatus_DXP");
		}        
		stm.executeUpdate(strBCG_SetMsgQueueStatus);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_SetMsgQueueStatus_DXP:").append(strBCG_SetMsgQueueStatus).toString());
		}
		
		if(isObjExist(null,"BCG_GetNextMsgInFull_DXP",false)) {
		    logger.info("BCG_GetNextMsgInFull_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_GetNextMsgInFull_DXP");
		}   
		
		stm.executeUpdate(strBCG_GetNextMsgInFull);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_GetNextMsgInFull_DXP:").append(strBCG_GetNextMsgInFull).toString());
		}
		
		if(isObjExist(null,"BCG_MsgServiceId_DXP",false)) {
		    logger.info("BCG_MsgServiceId_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
		}   
		stm.executeUpdate(strBCG_MsgServiceId);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_MsgServiceId_DXP:").append(strBCG_MsgServiceId).toString());
		}
		
		if(isObjExist(null,"BCG_QueueMsg_DXP",false)) {
		    logger.info("BCG_QueueMsg_DXP exist now to drop.");
		    stm.executeUpdate("drop procedure BCG_QueueMsg_DXP");
		}           
		stm.executeUpdate(strBCG_QueueMsg);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("create BCG_QueueMsg_DXP:").append(strBCG_QueueMsg).toString());
		}
	}
	catch(SQLException e) {
		logger.error(new StringBuilder("Failed to create BCG_DXP procedure :").append(e.getMessage()).toString());	
		// The statement is closed here because this path throws before the grant phase, whose
		// finally would otherwise close it.
		closeStatement(stm);
		throw new OperateException(e);
       	}
	logger.info("Create BCG_DXP table and procedure sucessfully");
// Grants reuse the statement left open by the procedure phase; the first failing grant skips the
// remaining ones, is only logged, and the finally closes the statement in every case.
try{
	try{
		stm.executeUpdate("grant select on BCG_MSG_DXP to public");
		stm.executeUpdate("grant select on BCG_MsgType_DXP to public");
		stm.executeUpdate("grant select on BCG_MsgService_DXP to public");
		stm.executeUpdate("grant execute on BCG_AddMsgService_DXP to public ");
		stm.executeUpdate("grant execute on BCG_AddMsgType_DXP to public");
		stm.executeUpdate("grant execute on BCG_GetNextQueuedMsg_DXP to public ");
		stm.executeUpdate("grant execute on BCG_SetMsgQueueStatus_DXP to public");
		stm.executeUpdate("grant execute on BCG_GetNextMsgInFull_DXP to public ");
		stm.executeUpdate("grant execute on BCG_MsgServiceId_DXP to public");
		stm.executeUpdate("grant execute on BCG_QueueMsg_DXP to public");
	
	}catch(SQLException e){
		e.printStackTrace();
		logger.error(new StringBuilder("Failed to grant select and execute on BCG_DXP :").append(e.getMessage()).toString());	
      	
	}
	}finally{
	    try{
	      stm.close();
	    }catch(SQLException e){
	      logger.error("Failed to Clear after initalizeBCG");
	    }
	}
       return true;
    }

    /**
     * Registers a service through BCG_AddMsgService_DXP under the name schema, underscore,
     * servicename, the same composite name the generated triggers look up; the procedure assigns
     * the id. Success is judged only by the absence of SQLException.
     */
    @Override
    public boolean addService(String servicename) throws OperateException{
     if (!isValid()) {
        throw new OperateException("DB connection is not available.");        
    } 

     	CallableStatement cstm  =null;
   	// Parameter 1 receives the procedure's return code; null is passed for the id position and an
   	// empty string for the description, and parameter 2 carries the name.
   	String stradd = "{?=call BCG_AddMsgService_DXP(null,?,'')}";
  	try{
    		cstm = con.prepareCall(stradd);
    		cstm.registerOutParameter(1,Types.INTEGER);
    		cstm.setString(2, new StringBuilder().append(getSchemaInfo())
					.append("_").append(servicename).toString());
    		cstm.execute();
  	}
  	catch(SQLException e){
   		e.printStackTrace();
   		logger.error(" Failed to Add MsgService");	
   		throw new OperateException(e);
      	}finally{
      			try{
		     		if(cstm != null) cstm.close();
		    	}catch(SQLException e){
		       	logger.info("Failed to Clear after Adding MsgService");
		    	}
      		}
      	return true;
    }
 
    /**
     * Registers a message type by its plain name, with no schema prefix, through
     * BCG_AddMsgType_DXP, passing an empty description and procedure name; as in addService only
     * an SQLException counts as failure.
     */
    @Override
    public boolean addType(String typename) throws OperateException{
    if (!isValid()) {
        throw new OperateException("DB connection is not available.");        
    }    
     CallableStatement	cstm  =null;
   	String stradd = "{?=call BCG_AddMsgType_DXP(null,?,'','')}";
  	try{
    		cstm = con.prepareCall(stradd);
    		cstm.registerOutParameter(1,Types.INTEGER);
    		cstm.setString(2, typename);
    		cstm.execute();
  	}
  	catch(SQLException e){
   		e.printStackTrace();
   		logger.error(" Failed\ufffd\ufffdto Add MsgService");	
   		throw new OperateException(e);
      	}finally{
      			try{
         			if(cstm != null) cstm.close();
		    	}catch(SQLException e){
		       	logger.info("Failed to Clear after Add MsgService");
		    	}
      		}
      	return true;
    }

    /**
     * Tells whether a table matching BCG%DXP or a procedure matching BCG%DXP% exists, comparing
     * lower-cased names against objal. The list is reloaded from DatabaseMetaData only when it is
     * null or refreshing is true, so callers pass true on the first check of a sequence and false
     * afterwards; names outside these patterns are never loaded and report false.
     */
    @Override
    public boolean isObjExist( String cdbname, String objname, boolean refreshing ) throws OperateException{
    if (!isValid()) {
        throw new OperateException("DB connection is not available.");        
    }
        if(objal == null||refreshing) {
            objal = new ArrayList();
            DatabaseMetaData gmd = null;
            ResultSet rsp = null;
            ResultSet rst = null;
            String strobj = null;
            if(objal != null)
                objal.clear();
            try {
                gmd = con.getMetaData();
                // cdbname is passed as the catalog argument; null tells the driver not to narrow
                // the search by catalog.
                rst = gmd.getTables(cdbname,null,"BCG%DXP",null);
                rsp = gmd.getProcedures(cdbname, null, "BCG%DXP%");
            
                while(rst.next()) {
                    // Column 3 of both getTables and getProcedures results is the object's name.
                    strobj = rst.getString(3);
                    objal.add(strobj.toLowerCase());
                }
                while(rsp.next()) {
                    strobj = rsp.getString(3);
                    strobj = strobj.toLowerCase();
                    // Procedure names are cut at the first ';', e.g. bcg_queuemsg_dxp;1 becomes
                    // bcg_queuemsg_dxp, so each procedure name returned must contain ';'.
                    strobj= strobj.substring(0, strobj.indexOf(";"));
                    objal.add(strobj);
                }
            }
            catch(SQLException e) {
                logger.error(new StringBuilder("Failed to get db table and procedure context :").append(e.getMessage()).toString());
                throw new OperateException(e);
            }
            finally{
                try{
                    if(rsp != null) rsp.close();
                    if(rst != null) rst.close();
                }catch(SQLException e){
                    logger.error(new StringBuilder("Failed to clear ").append(e.getMessage()).toString());
                }		
            }
        }
        if(objal==null)
            return false;
        if(-1==objal.indexOf(objname.toLowerCase()))
            return false;
        return true;
    }


     /**
      * Same lookup as isObjExist but loads every table and procedure name. Both methods fill the
      * shared objal, so a refresh by one replaces the list the other reads, and a later
      * non-refreshing call answers from whichever set was loaded last.
      */
     public boolean isObjExistForAll (  String cdbname,
                    String objname,
                    boolean refreshing ) throws OperateException{
    
    if (!isValid()) {
        throw new OperateException("DB connection is not available.");        
    }
    if(objal == null||refreshing) {
        objal = new ArrayList();
        logger.debug("Reshing objal context");
        
        DatabaseMetaData gmd = null;
        ResultSet rsp = null;
        ResultSet rst = null;
        String strobj = null;
        if(objal != null)
            objal.clear();
        try
        {
            gmd = con.getMetaData();
            rst = gmd.getTables(cdbname,null,"%",null);
            rsp = gmd.getProcedures(cdbname, null, "%");
       
            while(rst.next()) {
                strobj = rst.getString(3);
                objal.add(strobj.toLowerCase());
            }
            while(rsp.next()) {
                strobj = rsp.getString(3);
                strobj = strobj.toLowerCase();
                strobj= strobj.substring(0, strobj.indexOf(";"));
                objal.add(strobj);
            }
        }
        catch(SQLException e) {
            logger.error(new StringBuilder("Failed to get db table and procedure context :").append(e.getMessage()).toString());
            throw new OperateException(e);
        }
        finally{
            try{
                if(rsp != null) rsp.close();
                if(rst != null) rst.close();
            }catch(SQLException e){
                logger.error(new StringBuilder("Failed to clear ").append(e.getMessage()).toString());
            }		
        }


    }
    logger.info(objname);
    if(objal==null)
        return false;
    if(-1==objal.indexOf(objname.toLowerCase()))
        return false;
    return true ;
                    }



    /* (non-Javadoc)
     * @see com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate#ifExitSameTriggerName(java.lang.String)
     */
    @Override
    protected boolean ifExitSameTriggerName( String triggerName )
    {
        // Reports whether any sysobjects row, of any object type, already has this name; true
        // makes the trigger-name loops in the add methods generate another name. A closed
        // connection or a query error returns false, so the caller accepts the generated name.
        if (!isValid()) {
           return false;
        }
        Statement stm = null;
        ResultSet rs = null;
        String selectsql = null;
        boolean rsFlag = false;
        
        selectsql = "select name from sysobjects where name  = ?";
    
        
        try{
            PreparedStatement ps = con.prepareStatement(selectsql);
            stm = ps;
            ps.setString(1, triggerName);
            rs = ps.executeQuery();
            if(rs.next()){
                rsFlag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(new StringBuilder("Failed to delete BCG_Trigger_DXP = :").append(e.getMessage()).toString());
            rsFlag = false;
        }finally{
            try{
                if(rs != null) rs.close();
                if(stm != null) stm.close();
            } catch (SQLException e) {
                logger.error(new StringBuilder("Failed to clear").append(e.getMessage()).toString());
            }
        }
        
        return rsFlag;
    }
	
    /**
     * Recreates only BCG_MSG_DXP, dropping it and its queued messages first; it sizes MsgParam
     * columns as varchar(60), adds the idx1 and idx2 indexes, and leaves the type, service and
     * trigger tables and the procedures untouched.
     */
    @Override
    public boolean repairBCG() throws OperateException{
    	
		if (!isValid()) {
		   throw new OperateException("DB connection is not available.");        
		}
		Statement stm =null;
		//table
		String strBCG_Msg = "create table BCG_MSG_DXP (MsgServiceId                      int NOT NULL,MsgTypeId                         int NOT NULL,MsgQueuedAt                       datetime NOT NULL,MsgStatus                         varchar( 10 ) NOT NULL,MsgDeliveredAt                    datetime NULL,MsgFailedText                     varchar( 255 ) NULL,OperationType                      varchar( 10 ) NULL,MsgParam1                         varchar( 60 ) NULL,MsgParam2                         varchar( 60 ) NULL,MsgParam3                         varchar( 60 ) NULL,MsgParam4                         varchar( 60 ) NULL,MsgParam5                         varchar( 60 ) NULL,MsgParam6                         varchar( 60 ) NULL,MsgParam7                         varchar( 60 ) NULL,MsgParam8                         varchar( 60 ) NULL,MsgParam9                         varchar( 60 ) NULL,MsgParam10                        varchar( 60 ) NULL,MsgId                             numeric(28) Identity,MsgSpid\t\t\t\t    int NULL)";
	      String strBCG_Msg_Index1 = "create unique nonclustered index idx0 on BCG_MSG_DXP ( MsgId )";
	      String strBCG_Msg_Index2 = "create nonclustered index idx1 on BCG_MSG_DXP ( MsgServiceId, MsgStatus, MsgQueuedAt)";
	      // idx2 includes MsgId, which idx0 already keeps unique, so every key here is distinct
	      // and the uniqueness adds no constraint of its own.
	      String strBCG_Msg_Index3 = "create unique nonclustered index idx2 on BCG_MSG_DXP ( MsgStatus, MsgTypeId, MsgParam1, MsgParam2, MsgId )";

        try {
            stm = con.createStatement();
		
		    if(isObjExist(null,"BCG_MSG_DXP",true)) {
                stm.executeUpdate("drop table BCG_MSG_DXP");
                logger.debug("Dropped the the existing BCG_MSG_DXP table");
				
		    }
		
			stm.executeUpdate(strBCG_Msg);
			stm.executeUpdate(strBCG_Msg_Index1);
			stm.executeUpdate(strBCG_Msg_Index2);
			stm.executeUpdate(strBCG_Msg_Index3);			
			logger.debug("Created  table BCG_MSG_DXP.");

        }
        catch(SQLException e) {
		    e.printStackTrace();
            logger.error(new StringBuilder("Failed to create BCG_DXP tables :").append(e.getMessage()).toString());	
            throw new OperateException(e);
        } finally{
	    try{	
	        if(stm != null) stm.close();
	        }catch(SQLException e){
	           logger.error("Failed to Clear after initalizeBCG");
            }	        	
	    }
        return true;
    
    }
		
	/**
	 * Drops each of the six listed procedures that exists, refreshing objal once at the first
	 * check, then returns the result of DBOperate.deleteBCGProc. Any Throwable, including an
	 * OperateException from isObjExist, is wrapped in a new OperateException.
	 */
	@Override
	protected boolean deleteBCGProc() throws OperateException {
		
		if (!isValid()) {
		   throw new OperateException("DB connection is not available");
		}
		
		Statement stm = null;
		
		try{
			stm = con.createStatement();
			if(isObjExist(null, "BCG_GetNextQueuedMsg_DXP",true)){
				stm.executeUpdate("drop procedure BCG_GetNextQueuedMsg_DXP");
				logger.debug("Dropped the existing BCG_GetNextQueuedMsg_DXP procedure");			
			}
			
			if(isObjExist(null, "BCG_SetMsgQueueStatus_DXP",false)){
				stm.executeUpdate("drop procedure BCG_SetMsgQueueStatus_DXP");
				logger.debug("Dropped the existing BCG_SetMsgQueueStatus_DXP procedure");			
			}
			
			if(isObjExist(null, "BCG_GetNextMsgInFull_DXP",false)){
				stm.executeUpdate("drop procedure BCG_GetNextMsgInFull_DXP");
				logger.debug("Dropped the existing BCG_GetNextMsgInFull_DXP procedure");			
			}
			if(isObjExist(null, "BCG_MsgServiceId_DXP",false)){
				stm.executeUpdate("drop procedure BCG_MsgServiceId_DXP");
				logger.debug("Dropped the existing BCG_MsgServiceId_DXP procedure");			
			}
			if(isObjExist(null, "BCG_AddMsgService_DXP",false)){
				stm.executeUpdate("drop procedure BCG_AddMsgService_DXP");
				logger.debug("Dropped the existing BCG_AddMsgService_DXP procedure");			
			}
			if(isObjExist(null, "BCG_AddMsgType_DXP",false)){
				stm.executeUpdate("drop procedure BCG_AddMsgType_DXP");
				logger.debug("Dropped the existing BCG_AddMsgType_DXP procedure");			
			}
			
		}
		catch(Throwable e){
		    e.printStackTrace();
			logger.error(new StringBuilder("Failed to delete BCG_DXP procedures : ").append(e.getMessage()).toString()); 			  
			throw new OperateException(e);
		}finally{
			try{
				if(stm != null)	stm.close();
			} catch (SQLException e) {
				logger.error(new StringBuilder("Failed to clear").append(e.getMessage()).toString());
			}
		}
 
    	return super.deleteBCGProc();
	}

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. it's becomes
     * it''s; null stays null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Splits at the first dot only: for part "owner" it returns the text before the dot, for any
     * other part the text after it. dbo.orders gives dbo and orders; orders gives null and orders.
     */
    private String getTableNameInfo(String name,String part){
		String[] tmpstr = name.split("\\.",2);
		if (tmpstr.length != 2) {
			if (part.equalsIgnoreCase("owner")) return null;
			else return tmpstr[0];
		} else {
			if (part.equalsIgnoreCase("owner")) return tmpstr[0];
			else return tmpstr[1];
		}
 	}
    
    /**
     * Looks up the table's trigger for one action through the sysobjects column that holds that
     * action's trigger id, returning null when no name and id are found. Otherwise it reads the
     * trigger source from syscomments and returns a table with the name, the id, the full text
     * and, under maintext, the text after FOR <action> AS.
     */
    private Hashtable isExistSameTrig(String tablename,String actiontype) throws OperateException{
		if (!isValid()) {
		   throw new OperateException("DB connection is not available.");        
		}
		String trigeraction = null;
		// instrig, deltrig and updtrig are the sysobjects columns holding the table's insert,
		// delete and update trigger ids; the chosen column name is written into the query text,
		// while table and owner are bound parameters.
		if(actiontype.equalsIgnoreCase("insert")){
			trigeraction = "instrig";
		}else if(actiontype.equalsIgnoreCase("delete")){
			trigeraction ="deltrig";
		}else if(actiontype.equalsIgnoreCase("update")){
			trigeraction ="updtrig";
		}
		String table = getTableNameInfo(tablename,"tablename");
		String owner = getTableNameInfo(tablename,"owner");
		String sqlstr = new StringBuilder("select object_name(").append(trigeraction).append( "),").append(trigeraction).append(" from sysobjects where name = ? and user_name(uid)= ?").toString();
		
		String trigname = null;
		String trigid = null;
		String text = "" ;
		
		Statement stm = null;
		ResultSet rs = null;
		
		try{
			PreparedStatement ps = con.prepareStatement(sqlstr);
			stm = ps;
			ps.setString(1, table);
			ps.setString(2, owner);
			
			rs = ps.executeQuery();
			// object_name(...) gives the trigger name and the second column its id; if several
			// rows matched, the values from the last row are kept.
			while(rs.next()){
				trigname = rs.getString(1);
				trigid = rs.getString(2);
			}
		} catch (SQLException e) {
			    logger.error(new StringBuilder("Failed to get triggers name or id on table.").append(e.getMessage()).toString());
				throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
		// Null is the "no existing trigger" answer the add and delete methods test for.
		if(trigname == null || trigid == null) return null;
		// get triggers text
		sqlstr = new StringBuilder("select text from syscomments where id = ").append(trigid).append(" order by colid ").toString();
		

		try{
			stm  =con.createStatement();
			
			rs = stm.executeQuery(sqlstr);
			// A long trigger source spans several syscomments rows; appending them in colid order
			// rebuilds the full text.
			while(rs.next()){
				text+=rs.getString(1);
			}
		} catch (SQLException e) {
			    logger.error(new StringBuilder("Failed to get triggers text on table.").append(e.getMessage()).toString());
				throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
		
		// An id without source text is an error rather than "no trigger", so the add paths stop
		// instead of recreating the trigger without its old body.
		if(text.equals("")) throw new OperateException("Getting empty trigger text.");
		
		Hashtable ht = new Hashtable();
		ht.put("trigname",trigname);
		ht.put("id",trigid);
		ht.put("text",text);
		ht.put("maintext",getMainContext( text,  actiontype));
		return ht;
 	}
    
    /**
     * Returns everything after the first case-insensitive match of for, optional whitespace, the
     * action, optional whitespace and as. For "create trigger t on x for insert as print 'a' ..."
     * it returns " print 'a' ...", the old body appended after a new block.
     */
    private String getMainContext(String text, String actiontype){
		
		String regex = new StringBuilder("for\\s*").append(actiontype).append("\\s*as").toString();
		
		Pattern p = Pattern.compile(regex,Pattern.CASE_INSENSITIVE); 
		Matcher m = p.matcher(text); 
		m.find(); 
		
		
		return text.substring(m.end());
	}
   
    /* (non-Javadoc)
      * @see com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate#deleteTrigger(java.lang.String)
     */
    @Override
    public boolean deleteTrigger( String serviceNameID ) throws OperateException
    {
        
        // Removes what one service added: for each BCG_Trigger_DXP row of serviceNameID it reloads
        // the trigger source, cuts the span between that service's two print markers and executes
        // the remaining CREATE TRIGGER text, or drops the trigger when no other block is left. A
        // missing BCG_Trigger_DXP table means there is nothing to delete.
        if (!isValid()) {
           throw new OperateException("DB connection is not available.");        
        }
    	String sqlstr = "select TableName, ActionType, TriggerName from BCG_Trigger_DXP where ServiceNameID=?";
        String tablename = null, actiontype = null, trigname =null, delsql = null;
        Statement stm = null, stm2 = null;
        ResultSet rs = null;
        
    	try{
        	//judge if BCG_Trigger_DXP  exists
        	if(!(isObjExist(null, "BCG_Trigger_DXP",true))){
        	    return true;
        	}
        	PreparedStatement ps = con.prepareStatement(sqlstr);
        	stm = ps;
        	ps.setString(1, serviceNameID);
        	rs = ps.executeQuery();
        	String text = null;
        	if(logger.isDebugEnabled()){
        		logger.debug("");
        	}
        	stm2 = con.createStatement();
        	while(rs.next()){
        		tablename = rs.getString(1);
        		actiontype = rs.getString(2);
        		trigname = rs.getString(3);
        		// A merged trigger on any recorded table hands the whole call to
        		// deleteTriggerMerger, which processes every row of this service itself, so its
        		// result ends this loop at once.
        		if(isExistSameTrigMerger(tablename)!=null) return deleteTriggerMerger(serviceNameID);
        		Hashtable ht = isExistSameTrig( tablename, actiontype);
        		text=null;
        		if(ht==null)
        		    throw new OperateException("Can not find the trigger in BCG_Trigger_DXP.");
        		
        		text=(String)ht.get("text");
        		// delContext returns the edited CREATE TRIGGER text, the unchanged text when no
        		// marker is found, or null when the remaining text contains no " begin  declare "
        		// block.
        		String trig = delContext(text ,serviceNameID);
        		if(trig!=null){
        			stm2.executeUpdate(trig);
        		} else {
        			delsql = new StringBuilder("drop trigger ").append(trigname).toString();
        			stm2.executeUpdate(delsql);
        		}
        	}
		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to delete triggers .").append(e.getMessage()).toString());
			throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
				if (stm2 != null) stm2.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
    	return true;
    }
    
    /**
     * Finds the first case-insensitive print '<id>' marker; if a second follows, everything from
     * the first marker through the end of the second is removed, with one marker only that marker
     * goes, and with none the text comes back unchanged. Example: "... AS print 's1' BEGIN ... END
     * print 's1' print 's0' BEGIN  declare ..." keeps "... AS  print 's0' BEGIN  declare ...".
     * Null means no " begin  declare " (two spaces) remains.
     */
    private String delContext(String text,String serviceNameID){
		//del print
		String regex = new StringBuilder("print\\s+'").append(quoteLiteral(serviceNameID)).append("'").toString();
		
		Pattern p = Pattern.compile(regex,Pattern.CASE_INSENSITIVE); 
		Matcher m = p.matcher(text); 
		//del from the first one to the second one
		if(!m.find()) return text;
		int start = m.start(),end=m.end();
		if(m.find()) end = m.end();
		String newtext = new StringBuilder(text.substring(0,start)).append(text.substring(end,text.length())).toString();
		newtext = newtext.trim();
		if(newtext.toLowerCase().indexOf(" begin  declare ")<0) {
  		    //donot find the main context
		    return null;
		}
		regex = "\\sas\\s";
		
		Pattern p2 = Pattern.compile(regex,Pattern.CASE_INSENSITIVE); 
		Matcher m2 = p2.matcher(newtext); 
		m2.find(); 
		
		return newtext;
	}
	   
   /**
    * Variant of addTriggerMerger without the cyclic-table branch and counter variable: it reuses
    * the merged trigger's header, guards the new block by the contents of inserted and deleted,
    * appends the old body and logs the text at info level. The header comes from ht, so the table
    * must already have a merged trigger.
    */
   public boolean addTriggerMerger_old(String tablename, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
	   
	   	actiontype = actiontype.toLowerCase();   
		String trigeraction = null;
		Hashtable ht = isExistSameTrigMerger(tablename);
		String trigername = null;
		if(ht == null){
		    while( ifExitSameTriggerName(( trigername = generateTriggerName(tablename,actiontype))) );
		} else {
			trigername=(String)ht.get("trigname");
		}
		
		
		if(actiontype.equalsIgnoreCase("insert") ||actiontype.equalsIgnoreCase("update") ){
			
			trigeraction = "inserted";
		}else if(actiontype.equalsIgnoreCase("delete")){
			
			trigeraction ="deleted";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
	
		int num = al.size()/2;
		//unique number generate 
		Random rm = new Random(System.currentTimeMillis());
		int[] unid = null ;
		unid = new int[num];
		

		String str1 = (String)ht.get("trigghead");
		// One merged trigger fires for insert, update and delete, so each block is guarded: insert
		// requires rows only in inserted, update rows in both pseudo-tables, and delete rows only
		// in deleted.
		String str2 = new StringBuilder(" print '").append(serviceNameID).append("' ").toString();
		//begin
		if(actiontype.equalsIgnoreCase("insert")) str2+=" if not exists(select * from deleted) and exists(select * from inserted) ";
		else if(actiontype.equalsIgnoreCase("update")) str2+=" if exists(select * from deleted) and exists(select * from inserted) ";
		else str2+=" if exists(select * from deleted) and not exists(select * from inserted) ";
		str2+= " BEGIN "+" declare ";
		for(int i=0;i<num;i++){
			unid[i] = rm.nextInt(Integer.MAX_VALUE);
			str2 += new StringBuilder(" @bcg_").append(unid[i]).append( "_").append(i+1).append(" varchar(200)").toString();
			if(i+1!=num)
				str2+=",";
		}
		//cursor
		String str3 = " declare  cursor_insert cursor for select ";
		for(int i=0;i<num;i++){
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			String paramCol = (String)al.get(i*2);
			if(coltype.equalsIgnoreCase("datetime")||coltype.equalsIgnoreCase("smalldatetime")){// datetime,smalldatetime
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append( ",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2)+ ' ' + convert(varchar(200) ,").append(paramCol).append( ",8)+'.'+ substring(convert(varchar(200) ,").append(paramCol).append(",9),22,3)+'000'").toString();
			}else if(coltype.equalsIgnoreCase("date")){ // date
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append(",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2) ").toString();
			}else if(coltype.equalsIgnoreCase("time")){ // time
				str3 += new StringBuilder(" convert(varchar(200),").append(paramCol).append(",8)+ '.' + substring (convert(char(15),").append(paramCol).append(",9),10,3) + '000' ").toString();
			}else{
				str3 += new StringBuilder(" ").append("convert(varchar(200),").append(paramCol).append( ")").toString();
			}
			
			if (i + 1 != num) {
				str3 += ",";
			}
		}
		str3 += new StringBuilder(" from ").append(trigeraction).append(" open cursor_insert ").append("fetch cursor_insert into").toString();
		for(int i=0;i<num;i++){
			str3 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str3 += ",";
			}
		}
		String str4 = " while @@sqlstatus=0 " +" begin ";
		
		//vars
		int varUnid = rm.nextInt(Integer.MAX_VALUE);
		String varMSId = new StringBuilder("@vMSId").append(varUnid).toString();
		String varMTId = new StringBuilder("@vMTId").append(varUnid).toString();
		str4 += new StringBuilder("declare ").append(varMSId).append(" int,").append(varMTId).append( " int ").toString();
		str4 += new StringBuilder("select ").append(varMTId).append( " = MsgTypeId from BCG_MsgType_DXP where MsgTypeName = '").append( quoteLiteral(typename)).append("' ").toString();
		str4 += new StringBuilder("select ").append(varMSId).append(" = MsgServiceId from BCG_MsgService_DXP where MsgServiceName = '").append(quoteLiteral(getSchemaInfo())).append( "_").append(quoteLiteral(servicename)).append( "' ").toString();
		str4 += new StringBuilder("insert BCG_MSG_DXP (MsgServiceId, MsgTypeId,MsgQueuedAt, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(", MsgParam").append(i+1).toString();
		}
		str4 += new StringBuilder(")select ").append(varMSId).append(", ").append(varMTId).append( ", getdate(), 'NEW', NULL, NULL,'").append( actiontype).append("'").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(",")
			.append(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
		}
		str4+=" ";
		String str5 = " fetch cursor_insert into ";
		for(int i=0;i<num;i++){
			str5 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str5 += ",";
			}
		}
		String str6 = " end  close cursor_insert  deallocate cursor cursor_insert  END ";
		str6+= new StringBuilder(" print '").append(serviceNameID).append("' ").toString();
		String strtriger = str1 + str2 + str3 + str4 + str5 + str6;
		if(ht != null){
			String maintext=" ";
			maintext = (String)ht.get("maintext");
			strtriger+=maintext;
		}
		
		logger.info(new StringBuilder("add trigger : ").append(strtriger).toString());
		
		Statement stm = null;
		try{
			stm  =con.createStatement();
	        if(!dbname.equals("")){
	        	stm.executeUpdate(new StringBuilder("use ").append(dbname).toString());
	        }
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename,actiontype,trigername,serviceNameID,typename);
		}catch(SQLException e){
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally{
			closeStatement(stm);
		}
		return true;
	}
   
   /**
    * Returns the table's shared trigger split for reuse, or null. The ids must show at least two
    * of the insert, delete and update slots on one trigger with none 0: ids 101, 101, 205 qualify,
    * while 101, 202, 303 or 101, 101, 0 give null. Under trigghead it stores the text through the
    * AS after "insert,", under maintext the rest, read from syscomments as in isExistSameTrig.
    */
   private Hashtable isExistSameTrigMerger(String tablename) throws OperateException{
		if (!isValid()) {
		   throw new OperateException("DB connection is not available.");        
		}
		String table = getTableNameInfo(tablename,"tablename");
		String owner = getTableNameInfo(tablename,"owner");
		String sqlstr = "select object_name(instrig),instrig,deltrig,updtrig from sysobjects where name = ? and user_name(uid)= ?";
		
		String insTrigId = null;
		String updTrigId = null;
		String delTrigId = null;
		String trigname = null;
		String trigid = null;
		String text = "";
		
		Statement stm = null;
		ResultSet rs = null;
		
		try{
			PreparedStatement ps = con.prepareStatement(sqlstr);
			stm = ps;
			ps.setString(1, table);
			ps.setString(2, owner);
			rs = ps.executeQuery();
			// Only the first sysobjects row is read; no row means the table and owner pair was not
			// found, and null is returned.
			if(rs.next()){
				trigname = rs.getString(1);
				insTrigId = rs.getString(2);
				delTrigId = rs.getString(3);
				updTrigId = rs.getString(4);
			}else{
				return null;
			}
			if(!(insTrigId.equals(updTrigId)||insTrigId.equals(delTrigId)||updTrigId.equals(delTrigId))||insTrigId.equals("0")||updTrigId.equals("0")||delTrigId.equals("0")){
				return null;
			}
			
			// The shared trigger's id is taken from the insert slot, whose source is then read
			// from syscomments.
			trigid = insTrigId;
		} catch (SQLException e) {
			    logger.error(new StringBuilder("Failed to get triggers name or id on table.").append(e.getMessage()).toString());
				throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
		if(trigname == null || trigid == null) return null;
		// get triggers text
		sqlstr = new StringBuilder("select text from syscomments where id = ").append(trigid).append(" order by colid ").toString();
		

		try{
			stm  =con.createStatement();
			
			rs = stm.executeQuery(sqlstr);
			while(rs.next()){
				text+=rs.getString(1);
			}
		} catch (SQLException e) {
			    logger.error(new StringBuilder("Failed to get triggers text on table.").append(e.getMessage()).toString());
				throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
		
		if(text.equals("")) throw new OperateException("Getting empty trigger text.");
		
		Hashtable ht = new Hashtable();
		ht.put("trigname",trigname);
		ht.put("id",trigid);
		ht.put("text",text);
		ht.put("trigghead",getMainContextMerger( text, 0));
		ht.put("maintext",getMainContextMerger( text, 1));
		return ht;
 	}
   /**
    * Finds the first "insert," in the lower-cased text and the first "as" after it; part 0 returns
    * the text through "as" and one more character, any other part the rest. For "create trigger t
    * on x for insert,update,delete as print ..." part 0 ends with "as " and part 1 starts at
    * "print".
    */
   private String getMainContextMerger(String text, int part){
		
		String tempText = text.toLowerCase();
		
		int begin = tempText.indexOf("insert,");
		int end = -1;
		if(begin>-1) end = tempText.substring(begin).indexOf("as");
		end+=begin;
		
		if(part==0) return text.substring(0,end+3);
		else return text.substring(end+3);
	}
   
   /**
    * Merged-trigger counterpart of deleteTrigger: for each BCG_Trigger_DXP row of serviceNameID it
    * reloads the shared trigger's text, applies delContextMerger and executes the result, or drops
    * the trigger by its recorded name when null comes back. A table without a merged trigger
    * raises OperateException.
    */
   public boolean deleteTriggerMerger( String serviceNameID ) throws OperateException
   {
   	if (!isValid()) {
	   throw new OperateException("DB connection is not available.");        
	}
   	String sqlstr = "select TableName, ActionType, TriggerName from BCG_Trigger_DXP where ServiceNameID=?";
       String tablename = null, trigname =null, delsql = null;
       Statement stm = null, stm2 = null;
       ResultSet rs = null;
       
   	try{
       	//judge if BCG_Trigger_DXP  exists
       	if(!(isObjExist(null, "BCG_Trigger_DXP",true))){
       	    return true;
       	}
       	PreparedStatement ps = con.prepareStatement(sqlstr);
       	stm = ps;
       	ps.setString(1, serviceNameID);
       	rs = ps.executeQuery();
       	String text = null;
       	stm2 = con.createStatement();
       	while(rs.next()){
       		tablename = rs.getString(1);
       		trigname = rs.getString(3);
       		Hashtable ht = isExistSameTrigMerger( tablename);
       		text=null;
       		if(ht==null)
       		    throw new OperateException("Can not find the trigger in BCG_Trigger_DXP.");
       		
       		text=(String)ht.get("text");
       		String trig = delContextMerger(text ,serviceNameID);
       		if(trig!=null){
       			stm2.executeUpdate(trig);
       		} else {
       			delsql = new StringBuilder("drop trigger ").append(trigname).toString();
       			stm2.executeUpdate(delsql);
       		}
       	}
		} catch (SQLException e) {
			logger.error(new StringBuilder("Failed to delete triggers .").append(e.getMessage()).toString());
			throw new OperateException(e);
		}finally{
			try{
				if (stm != null) stm.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				logger.error("Failed to clear.");
			}
		}
   	return true;
   }
   
   /**
    * Removes only the first case-insensitive match of print '<serviceNameID>' and returns the
    * trimmed remainder; a match must exist, since start() is read straight after find().
    */
   private String delContextMerger(String text,String serviceNameID){
		//del print
		String regex = new StringBuilder("print\\s+'").append(serviceNameID).append("'").toString();
		
		Pattern p = Pattern.compile(regex,Pattern.CASE_INSENSITIVE); 
		Matcher m = p.matcher(text); 
		//del the first one
		m.find();
		int start = m.start(),end=m.end();
		end = m.end();
		String newtext = new StringBuilder(text.substring(0,start)).append(text.substring(end,text.length())).toString();
		newtext = newtext.trim();
		regex = "\\sas\\s";
		
		Pattern p2 = Pattern.compile(regex,Pattern.CASE_INSENSITIVE); 
		Matcher m2 = p2.matcher(newtext); 
		m2.find(); 
		
		return newtext;
	}
   
   /**
    * Adds a block for one action to the table's merged trigger: the new text is the existing
    * header (CREATE TRIGGER ... FOR insert,... AS), the guarded new block, then the existing body,
    * so earlier blocks still run. The block matches the first addTrigger, including the
    * cyclic-table branch; the header comes from ht, so it is only usable when
    * isExistSameTrigMerger finds a merged trigger, which is how addTrigger routes here.
    */
   public boolean addTriggerMerger(String tablename, String actiontype, String servicename, String typename, ArrayList al, String serviceNameID) throws OperateException {
	   
	   	actiontype = actiontype.toLowerCase();   
		String trigeraction = null;
		Hashtable ht = isExistSameTrigMerger(tablename);
		String trigername = null;
		if(ht == null){
		    while( ifExitSameTriggerName(( trigername = generateTriggerName(tablename,actiontype))) );
		} else {
			trigername=(String)ht.get("trigname");
		}
		
		
		if(actiontype.equalsIgnoreCase("insert") ||actiontype.equalsIgnoreCase("update") ){
			
			trigeraction = "inserted";
		}else if(actiontype.equalsIgnoreCase("delete")){
			
			trigeraction ="deleted";
		}else{
			throw new OperateException("The action type of trigger is unknown");
		}
	
		int num = al.size()/2;
		//unique number generate 
		Random rm = new Random(System.currentTimeMillis());
		int[] unid = null ;
		unid = new int[num];
		

		String str1 = (String)ht.get("trigghead");
		String str2 = new StringBuilder(" print '").append(serviceNameID).append("' ").toString();
		//begin
		if(actiontype.equalsIgnoreCase("insert")) str2+=" if not exists(select * from deleted) and exists(select * from inserted) ";
		else if(actiontype.equalsIgnoreCase("update")) str2+=" if exists(select * from deleted) and exists(select * from inserted) ";
		else str2+=" if exists(select * from deleted) and not exists(select * from inserted) ";
		
		int vcounter = rm.nextInt (Integer.MAX_VALUE); //v_Counter
		str2  += new StringBuilder(" BEGIN declare @v_Counter").append(vcounter).append(" int, ").toString();
		for(int i=0;i<num;i++){
			unid[i] = rm.nextInt(Integer.MAX_VALUE);
			str2  += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).append(" varchar(200)").toString();
			if(i+1!=num)
				str2+=",";
		}
		//cursor
		String str3 = " declare  cursor_insert cursor for select ";
		for(int i=0;i<num;i++){
			String coltype = ((String)al.get(i*2+1)).toLowerCase();
			String paramCol = (String)al.get(i*2);
			if(coltype.equalsIgnoreCase("datetime")||coltype.equalsIgnoreCase("smalldatetime")){// datetime,smalldatetime
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append( ",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2)+ ' ' + convert(varchar(200) ,").append(paramCol).append( ",8)+'.'+ substring(convert(varchar(200) ,").append(paramCol).append(",9),22,3)+'000'").toString();
			}else if(coltype.equalsIgnoreCase("date")){ // date
				str3 += new StringBuilder(" substring(convert(char(10),").append(paramCol).append( ",102),1,4)+'-'+substring(convert(char(10),").append(paramCol).append(",102),6,2)+'-'+substring(convert(char(10),").append(paramCol).append(",102),9,2) ").toString();
			}else if(coltype.equalsIgnoreCase("time")){ // time
				str3 += new StringBuilder(" convert(varchar(200),").append(paramCol).append(",8)+ '.' + substring (convert(char(15),").append(paramCol).append(",9),10,3) + '000' ").toString();
			}else{
				str3 += new StringBuilder(" ").append("convert(varchar(200),").append(paramCol).append( ")").toString();
			}
			
			if (i + 1 != num) {
				str3 += ",";
			}
		}
		
		str3 += new StringBuilder(" from ").append(trigeraction).append(" open cursor_insert ").append("fetch cursor_insert into").toString();
		for(int i=0;i<num;i++){
			str3 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str3 += ",";
			}
		}
		
		int begin = tablename.indexOf(".");
		// The name is always split at a dot here, so tablename must be owner-qualified; dbo.orders
		// becomes "dbo"."orders" before quote doubling.
		String newTableName = quoteLiteral(new StringBuilder("\"").append(tablename.substring(0, begin)).append("\".\"").append(tablename.substring(begin+1)).append("\"").toString());
		StringBuffer cyclestr1 = new StringBuffer(new StringBuilder(" while @@sqlstatus=0 begin  select @v_Counter").append(vcounter).append(" = count(*) from BCG_Data_DXP where  TABLENAME ='").append(newTableName).append("'").toString());
		StringBuffer cyclestr2 = new StringBuffer();
		for(int i=1 ; i<=num ; i++){
			cyclestr2.append(new StringBuilder(" and MsgParam").append(i).append("=@bcg_").append(unid[i-1]).append("_").append(i).toString());
		}
		cyclestr2.append("\n");
		StringBuffer cyclestr3 = new StringBuffer(new StringBuilder("if @v_Counter").append(vcounter).append("=0 begin ").toString());
		
		
		String str4 ="";
		
		//vars
		int varUnid = rm.nextInt (Integer.MAX_VALUE);
		String varMSId = new StringBuilder("@vMSId").append(varUnid).toString();
		String varMTId = new StringBuilder("@vMTId").append(varUnid).toString();
		str4 += new StringBuilder("declare ").append(varMSId).append(" int,").append(varMTId).append( " int ").toString();
		str4 += new StringBuilder("select ").append(varMTId).append( " = MsgTypeId from BCG_MsgType_DXP where MsgTypeName = '").append( quoteLiteral(typename)).append("' ").toString();
		str4 += new StringBuilder("select ").append(varMSId).append( " = MsgServiceId from BCG_MsgService_DXP where MsgServiceName = '").append(quoteLiteral(getSchemaInfo())).append("_").append(quoteLiteral(servicename)).append( "' ").toString();
		str4 += new StringBuilder("insert BCG_MSG_DXP (MsgServiceId, MsgTypeId,MsgQueuedAt, MsgStatus,MsgDeliveredAt, MsgFailedText,OperationType").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(", MsgParam").append(i+1).toString();
		}
		str4 += new StringBuilder(")select ").append(varMSId).append(", ").append(varMTId).append(", getdate(), 'NEW', NULL, NULL,'").append(actiontype).append("'").toString();
		for(int i=0;i<num;i++){
			str4 += new StringBuilder(",")
			.append(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
		}
		str4 = new StringBuilder(str4).toString();
		
		String cyclestr4 = new String(new StringBuilder(" end if @v_Counter").append(vcounter).append(">0  \n begin delete from BCG_Data_DXP where TABLENAME = '").append(newTableName).append("'").toString());
				
		String str5 = " fetch cursor_insert into ";
		for(int i=0;i<num;i++){
			str5 += new StringBuilder(" @bcg_").append(unid[i]).append("_").append(i+1).toString();
			if (i+1 != num) {
				str5 += ",";
			}
		}
		String str6 = " end  close cursor_insert  deallocate cursor cursor_insert  END ";
		str6+= new StringBuilder(" print '").append(serviceNameID).append("' ").toString();
		
		// The same exact-match test against the comma-separated cycle list selects the cyclic
		// assembly, as in addTrigger.
		String cycleTableStr = FileToString(null);
		boolean isCycle = false;
		String[] cycleTabList = cycleTableStr.split(",");
		for(int i=0;i < cycleTabList.length ; i++){
			if(cycleTabList[i].equals(tablename)){
				isCycle = true;
				break;
			}
		}
		
		String strtriger = "";
		if(!isCycle){
			strtriger = str1 + str2 + str3 + " while @@sqlstatus=0 " +" begin "+ str4 + str5 + str6;
		}else {
			strtriger = str1 + str2 + str3 + cyclestr1 + cyclestr2 + cyclestr3 + str4 + cyclestr4 + cyclestr2 +" end " + str5 + str6;
		}

		if(ht != null){
			String maintext=" ";
			maintext = (String)ht.get("maintext");
			strtriger+=maintext;
		}
		
		logger.info(new StringBuilder("add trigger : ").append(strtriger).toString());
		
		Statement stm = null;
		try{
			stm  =con.createStatement();
	        if(!dbname.equals("")){
	        	stm.executeUpdate(new StringBuilder("use ").append(dbname).toString());
	        }
			stm.executeUpdate(strtriger);
			addTriggerRecord(tablename,actiontype,trigername,serviceNameID,typename);
		}catch(SQLException e){
			logger.error(new StringBuilder("Failed to create triger on ").append(tablename).append(" :").append(e.getMessage()).toString());
			throw new OperateException(e);
		} finally{
			closeStatement(stm);
		}
		return true;
	}
   
   /**
    * Reads a whole file in one read call and decodes it with the platform default charset; it
    * returns null when fewer bytes than the file length were read, and any exception is logged and
    * leaves the result as an empty string. The add methods split the result on commas to get the
    * cyclic table names.
    */
   public String FileToString(String fileName){
       String str = "";
       
       FileInputStream fin =  null;
       try{
               File file = new File(fileName);
               long len = file.length();
               byte [] raw = new byte[(int)len];
               fin = new FileInputStream(file);
               
               int r = fin.read(raw);
               if(r != len) return null;
               fin.close();
               str = new String(raw);
       }catch(Exception e){
           logger.error("",e);
       }finally{
           try{
               if(fin!=null)           fin.close();            
           }catch(IOException e){
               logger.error("error",e);
           }
       }
       return str;
   }
    
}
