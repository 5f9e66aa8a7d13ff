/*
 * Stores outgoing messages as rows of msg_cache and keeps one msg_head row for each group of
 * propid, destination node, message type and, when given, sub id, with all SQL run through
 * SystemJdbcTemplate. cacheMsg stamps the message, inserts its cache row, writes a monitoring log
 * and then upserts the group's head with state 1 under a static lock. checkedTreadNum with flag
 * false deletes a head once no cache row of its group remains. beforeStartPropWork reads the
 * state-1 heads and sets tpm to -1 on the last message of each query batch. moveToFailedCache
 * copies a cache row into msg_failed_cache and then deletes it from msg_cache.
 */
package com.pelbevia.dip.util;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.DbCacheHeadMsg;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.message.DbFailedRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCacheMsgUtils {



	private static final Logger logger = LoggerFactory.getLogger(DbCacheMsgUtils.class);

	/**
	 * Shared by every checkedTreadNum call in this process, so the update-then-insert of a head
	 * runs one caller at a time and two callers cannot both find no row and both insert one.
	 */
	private static final ReentrantLock lock =new ReentrantLock();

	/**
	 * SEQ, TPM, QUERY_BATCH_TIME and SUB_BATCH_TIME are spliced into the SQL below as column
	 * names, so changing their values changes which columns the statements expect.
	 */
	public static final String SEQ = "seq";
	public static final String TPM = "tpm";

	public static final String ISSSL = "isSsl";
	public static final String ISZIP = "isZip";
	public static final String QUERY_BATCH_TIME = "queryBatchTime";
	public static final String SUB_BATCH_TIME = "subBatchTime";
	public static final String ORDERLY_FLAG = "orderlyFlag";
	public static final String DATATYPE = "dataType";
	public static final String CASCADE_TYPE = "cascadeType";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String DEST_SERVER_ID = "dest_server_id";

	public static final String CHANNELID = "channelId";

	public static final String ROUTEPATH = "routePath";

	public static final String CURRENTLIMIT = "currentLimit";
	public static final String FILESIZE = "fileSize";
	public static final String DATANUM = "dataNum";
	public static final String FLOWID = "flowId";

	public static final String SUBID = "subId";
	public static final String MSGID = "msgId";
	public static final String BOUNDARY = "boundary";
	public static final String SUCCESS = "success";

	public static final String REPLYTO = "replyTo";
	public static final String FAULTTO = "faultTo";
	public static final String REPLYSERVERID = "replyServerId";
	public static final String FAULTSERVERID = "faultServerId";
	public static final String SUPPLEMENTARY = "supplementary";

	public static final String FILENAME = "FILE_NAME";
	public static final String FMSG = "fmsg";

	public static final String MNGNODEID = "mngNodeId";

	public static final String SEND="send";
	public static final String ROUTE="route";


	/**
	 * The opTime is set before insertMsg so the stored row carries it. The head gets state 1,
	 * which is the state queryMsgHead selects, and its own timestamp. If the insert throws, no
	 * monitoring log or head is written. Monitoring follows dataType: 0 logs data, 1 logs a file
	 * unless propid starts with "rds_sub", and any other value logs nothing; propid must be
	 * non-null when dataType is 1.
	 */
	public static void cacheMsg(DbCacheMsg cmsg) throws Exception {

		cmsg.setOpTime(new Timestamp(new Date().getTime()));

		DbCacheHeadMsg head = new DbCacheHeadMsg(cmsg.getPropid(), 1, cmsg.getDestNodeId(),
				new Timestamp(new Date().getTime()), cmsg.getOrderlyFlag());
		// A blank cascade type leaves whatever value the head constructor set.
		if(StringUtils.isNotBlank(cmsg.getCascadeType())){
			head.setCascadeType(cmsg.getCascadeType());
		}
		head.setMsgType(cmsg.getMsgType());
		head.setSubId(cmsg.getSubId());
		insertMsg(cmsg);
		if(cmsg.getDataType()==0){
			MngAgentUtils.addDataMoniLog(cmsg);
		}else if(cmsg.getDataType()==1 && !cmsg.getPropid().startsWith("rds_sub")){
			MngAgentUtils.addFileMoniLog(cmsg);
		}
		checkedTreadNum(head,true);
	}

	/**
	 * Flips only 'resend' rows of one batch of one propid to state 1 with the new tpm, and returns
	 * the count that executeSqlupdate reports.
	 */
	public static int updateMsgState(long queryBatchTime,int tpm, String propid) throws Exception{
		String sql="update msg_cache set msg_state=1,tpm=? where queryBatchTime=? and propid=? and msg_type='resend'";
		return SystemJdbcTemplate.executeSqlupdate(sql,tpm,queryBatchTime,propid);
	}

	private static int insertMsg(DbCacheMsg cmsg) throws Exception{
		// Nineteen columns and nineteen placeholders; the argument list below must keep the same
		// order, and data_num is filled from getPackageDataNum.
		String sql="insert into msg_cache (msgid,propid,data_file_name,"
				+ SEQ + "," + TPM + "," + QUERY_BATCH_TIME + "," + SUB_BATCH_TIME +
				",dest_sourceid,msg_state,optime,msg_type,attch_msg,dest_node_id,dest_server_id,data_num,sub_id,isZip,data_type,file_size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		return SystemJdbcTemplate.executeSqlupdate(sql,cmsg.getMsgid(),cmsg.getPropid(),cmsg.getDataFileName(),
				cmsg.getSeq(),cmsg.getTpm(),cmsg.getQueryBatchTime(),cmsg.getSubBatchTime(),cmsg.getDestSourceId(),
				cmsg.getMsgState(),cmsg.getOpTime(),cmsg.getMsgType(),cmsg.getAttchMsg(),
				cmsg.getDestNodeId(),cmsg.getDestServerId(),cmsg.getPackageDataNum(),cmsg.getSubId(),
				cmsg.getIsZip(),cmsg.getDataType(),cmsg.getFileSize());
	}

	// flag=false removes the head once no cached message is left for it; flag=true updates or inserts the head
	public static void checkedTreadNum(DbCacheHeadMsg head,boolean flag) throws Exception {
		int r = 0;
		try{
			lock.lock();
			// One statement deletes the head only when no msg_cache row of the same group exists.
			// Parameters follow placeholder order, head filters first and then subquery filters:
			// with subId "s1" that is propId, destNodeId, msgType, s1, propId, destNodeId,
			// msgType, s1, eight values; with an empty subId, six. Without a subId neither side
			// filters on sub_id, so heads and cache rows of every sub id of the group count.
			if (!flag) {

				String propId = head.getPropId();
				String destNodeId = head.getDestNodeId();
				String msgType = head.getMsgType();
				String subId = head.getSubId();
				List<Object> params = new ArrayList<Object>();
				String delSql ="delete h from msg_head h where h.propid=? and h.dest_node_id=? and h.msg_type=?";
				params.add(propId);
				params.add(destNodeId);
				params.add(msgType);
				if(!StringUtil.isEmptyStr(subId)) {
					delSql+=" and h.sub_id =?";
					params.add(subId);
				}
				delSql += " and not exists(select m.msgid from msg_cache m where m.propid=? and"+
						" m.dest_node_id=? and m.msg_type=?";
				params.add(propId);
				params.add(destNodeId);
				params.add(msgType);
				if(!StringUtil.isEmptyStr(subId)) {
					delSql+=" and m.sub_id =?";
					params.add(subId);
				}
				delSql+=")";
				SystemJdbcTemplate.executeSqlupdate(delSql, params.toArray());
				logger.debug("del msg_head sql:[{}]" ,delSql);
				// The return still passes through finally, which releases the lock.
				return;
			}

			// Without a subId the WHERE has no sub_id term, so one update can change the heads of
			// all sub ids in the group and leaves sub_id unchanged; with a subId it is both set
			// and matched.
			String sqlu = "update msg_head set propid=?,msg_state=?,dest_node_id=?,optime=?,msg_type=?,orderly_flag=?,cascade_type=? where propid=? and dest_node_id=? and msg_type=?";
			Object[] object = new Object[] {head.getPropId(),head.getMsgState(), head.getDestNodeId(), head.getOpTime(),
					head.getMsgType(),head.getOrderlyFlag(),head.getCascadeType(), head.getPropId(),head.getDestNodeId(),head.getMsgType()};
			if (!StringUtil.isEmptyStr(head.getSubId())) {
				sqlu = "update msg_head set propid=?,msg_state=?,dest_node_id=?,optime=?,msg_type=?,orderly_flag=?,sub_id=?,cascade_type=?  where propid=? and dest_node_id=? and msg_type=? and sub_id=?";
				object = new Object[] { head.getPropId(),head.getMsgState(), head.getDestNodeId(), head.getOpTime(),
						head.getMsgType(),head.getOrderlyFlag(),head.getSubId(),head.getCascadeType(), head.getPropId(),head.getDestNodeId(),head.getMsgType(),head.getSubId() };
			}
			r = SystemJdbcTemplate.executeSqlupdate(sqlu, object);
			// A count of zero means no head matched, so a new one is inserted with the sub id as
			// given, even if empty.
			if (r <= 0) {
				String sqli = "insert into msg_head (propid,msg_state,dest_node_id,optime,msg_type,orderly_flag,sub_id,cascade_type) values (?,?,?,?,?,?,?,?)";
				object = new Object[] {head.getPropId(),head.getMsgState(), head.getDestNodeId(), head.getOpTime(),
						head.getMsgType(),head.getOrderlyFlag(),head.getSubId(),head.getCascadeType()};
				r= SystemJdbcTemplate.executeSqlupdate(sqli, object);
				logger.debug("insert msg_head sql:[{}]" ,sqli);
			}

	    } catch (Exception e) {
			// Logged and rethrown, so cacheMsg fails too; the message's cache row has already been
			// inserted by then.
			logger.error("checkedTreadNum error:", e);
			throw e;
		} finally {
			lock.unlock();
		}
	}


	/**
	 * The returned count is ignored, so an unknown msgId passes silently.
	 */
	public static void updateCacheMsgAttch(Long msgId,String attch) throws Exception{
		String sql="update msg_cache set attch_msg=? where msgid=?";
		SystemJdbcTemplate.executeSqlupdate(sql, attch,msgId);
	}

	/**
	 * Returns true whether or not the work failed. queryMsgHead and lastPackge log and swallow
	 * their own errors, so one failing head does not stop the loop over the rest.
	 */
	public static boolean beforeStartPropWork(){
		try {
			List<DbCacheHeadMsg> list = queryMsgHead();
			for (DbCacheHeadMsg head : list) {
				lastPackge(head);
			}
			return true;
		}catch(Exception e) {
			logger.error("Before Start Prop Work error:", e);
		}
		return true;
	}

	private static void lastPackge(DbCacheHeadMsg head) {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		// The subquery takes MAX(msgid) per queryBatchTime, i.e. the last message of each batch in
		// the group. Example: batch 100 holds msgids 5, 6, 7 and batch 200 holds 8, 9, so rows 7
		// and 9 are returned.
		sb.append("select m.msgid as msgId,m." + TPM + "  from msg_cache m where m.msgid in (select MAX(c.msgid) from msg_cache c where c.propid=? and"+
				" c.dest_node_id=? and c.msg_type=?");
		boolean hasSubId = !StringUtil.isEmptyStr(head.getSubId());
		if(hasSubId) {
			sb.append(" and c.sub_id =?");
		}
		sb.append(" group by c." + QUERY_BATCH_TIME + ")");
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement(sb.toString());
			pst.setString(1, head.getPropId());
			pst.setString(2, head.getDestNodeId());
			pst.setString(3, head.getMsgType());
			// Parameter 4 is bound only when the sub_id placeholder was appended; the first three
			// are always bound.
			if(hasSubId) {
				pst.setString(4, head.getSubId());
			}
			rs = pst.executeQuery();
			while (rs.next()) {
				Long msgId = rs.getLong("msgId");
				// getInt returns 0 for a SQL NULL, so a null tpm also counts as not -1 and is
				// rewritten.
				Integer tpm = rs.getInt(TPM);
				if(tpm !=-1) {
					String sql = "update msg_cache set " + TPM + "=? where msgid=?";
					SystemJdbcTemplate.executeSqlupdate(sql, -1, msgId);
				}
			}
		} catch (Exception e) {
			logger.error("error : ", e);
		} finally {
			// Called even when getting the connection failed, so pst, rs and conn may still be
			// null here.
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
	}

	/**
	 * A null row does nothing, and SQL errors are logged but not thrown, so callers cannot tell
	 * whether the row was stored. row_object is bound with setObject, leaving the SQL type to the
	 * driver.
	 */
	public static void insertDbFailedRow(DbFailedRow row) {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String sql = "insert into failed_db_row (id,msg_id,prop_id,sub_id,pk_info,row_object,query_batch_time,table_name,update_time,state) values (?,?,?,?,?,?,?,?,?,?)";
		try {
			if(row!=null) {
				conn = SystemJdbcTemplate.getConnfromPool();
				pst = conn.prepareStatement(sql);
				pst.setString(1, row.getId());
				pst.setLong(2, row.getMsgId());
				pst.setString(3, row.getPropId());
				pst.setString(4, row.getSubId());
				pst.setString(5, row.getPkInfo());
				pst.setObject(6, row.getData());
				pst.setLong(7, row.getQueryBatchTime());
				pst.setString(8, row.getTableName());
				pst.setTimestamp(9, row.getUpdateTime());
				pst.setInt(10, row.getState());
				pst.executeUpdate();
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("insert failed_db_row[").append(row.getPkInfo()).append("] error : ").toString(), e);
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
	}

	/**
	 * Only heads with msg_state 1 are read. On an error the rows read so far are returned,
	 * possibly none, so the result is never null.
	 */
	public static List<DbCacheHeadMsg> queryMsgHead(){
		List<DbCacheHeadMsg> list = new ArrayList<DbCacheHeadMsg>();
		String sql = "select propid,dest_node_id,msg_type,orderly_flag,sub_id,cascade_type from msg_head  where msg_state=1";
		Connection conn=null;
		PreparedStatement pst=null;
		ResultSet rs=null;
		try {
			conn=SystemJdbcTemplate.getConnfromPool();
			pst=conn.prepareStatement(sql);
			rs=pst.executeQuery();
			while (rs.next()) {
				String propId = rs.getString("propid");
				String destNodeId = rs.getString("dest_node_id");
				String msgType = rs.getString("msg_type");
				String orderlyFlag = rs.getString("orderly_flag");
				String subId = rs.getString("sub_id");
				String cascadeType =rs.getString("cascade_type");
				DbCacheHeadMsg msg = new DbCacheHeadMsg(propId,subId,destNodeId,msgType,orderlyFlag,cascadeType);
				list.add(msg);
			}
		}catch(Exception e) {
			logger.error("error : ", e);
		}finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
		return list;

	}

	/**
	 * The row is read as a map and cast column by column. Each cast expects the driver's type,
	 * such as Long for msgid and Integer for the int columns, and a null unboxed into a primitive
	 * throws before anything is inserted.
	 */
	public static void moveToFailedCache(long msgidf) throws Exception {
		Map<String, Object> jsonMap = SystemJdbcTemplate.queryUniqueRowFromDB("select * from msg_cache where msgId=?", new Object[]{msgidf});
		String sql="insert into msg_failed_cache (msgid,propid,data_file_name,"
				+ SEQ + "," + TPM + "," + QUERY_BATCH_TIME + ",dest_sourceid,msg_state,optime,msg_type,attch_msg,dest_node_id,dest_server_id,data_num,sub_id,isZip,data_type,file_size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Long msgId = (Long) jsonMap.get("msgid");
		String propid = (String) jsonMap.get("propid");
		String data_file_name = (String) jsonMap.get("data_file_name");
		int seq = (int) jsonMap.get(SEQ);
		int tpm = (int) jsonMap.get(TPM);
		long queryBatchTime = (long) jsonMap.get(QUERY_BATCH_TIME);
		String dest_sourceid = (String) jsonMap.get("dest_sourceid");
		int msg_state = (int) jsonMap.get("msg_state");
		Timestamp optime = (Timestamp) jsonMap.get("optime");
		String msg_type = (String) jsonMap.get("msg_type");
		String attch_msg = (String) jsonMap.get("attch_msg");
		String dest_node_id = (String) jsonMap.get("dest_node_id");
		String dest_server_id = (String) jsonMap.get("dest_server_id");
		int data_num = (int) jsonMap.get("data_num");
		String sub_id = (String) jsonMap.get("sub_id");
		int isZip = (int) jsonMap.get("isZip");
		int dataType = (int) jsonMap.get("data_type");
		long fileSize = (long) jsonMap.get("file_size");
		SystemJdbcTemplate.executeSqlupdate(sql, msgId, propid, data_file_name, seq,
				tpm, queryBatchTime, dest_sourceid, msg_state, optime, msg_type,
				attch_msg, dest_node_id, dest_server_id, data_num, sub_id, isZip, dataType,
				fileSize);
		// A failed delete leaves the row in both tables and is reported to the caller as an exception.
		if (!clearMsg(msgId)) {
			throw new Exception("delete from msg_cache failed for msgid " + msgId);
		}
	}

	/**
	 * True only when at least one row was deleted. An exception is logged and turned into false,
	 * which moveToFailedCache raises as its own exception.
	 */
	private static boolean clearMsg(Long msgId) {
		try {
			String sql = "delete from msg_cache where msgid=?";
			int r = SystemJdbcTemplate.executeSqlupdate(sql,msgId);
			if(r>0) {
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			logger.error("delete msg_cache error : ", e);
			return false;
		}
	}

}
