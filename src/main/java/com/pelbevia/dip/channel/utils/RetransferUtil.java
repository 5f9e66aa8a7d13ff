/*
 * Wraps SQL on the retransfer_ticket table used by RetransferHelper. Reads return the
 * SystemJdbcTemplate result as is. Each write returns the affected row count, or -1 after logging
 * any exception, so callers can tell a failure from zero rows.
 */
package com.pelbevia.dip.channel.utils;

import com.pelbevia.dip.channel.beans.RetransferTicket;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetransferUtil {

	private static Logger logger = LoggerFactory.getLogger(RetransferUtil.class);

	/**
	 * Takes no parameters, so null is passed as the argument array.
	 */
	public static List<Map<String, Object>> listTickets() {
		String sql = "select id,ip,port,content,used,init_date from retransfer_ticket";
		return SystemJdbcTemplate.queryRowsFromDB(sql, null);
	}

	public static List<Map<String, Object>> listTickets(String ip, int port) {
		String sql = "select id,ip,port,content,used,init_date from retransfer_ticket where ip=? and port=?";
		Object[] object = { ip, port };
		return SystemJdbcTemplate.queryRowsFromDB(sql, object);
	}

	public static int addTicket(RetransferTicket ticket) {
		// Only id, ip, port and content are written; used and init_date are not set by this
		// statement.
		String sql = "insert into retransfer_ticket(id,ip,port,content) values(?,?,?,?)";
		Object[] object = { ticket.getId(), ticket.getIp(), ticket.getPort(), ticket.getContent() };
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error("error:", e);
		}
		return -1;
	}

	public static int editTicket(RetransferTicket ticket) {
		// Matches on id and replaces ip, port, content and used from the ticket.
		String sql = "update retransfer_ticket set ip = ?,port=?,content=?,used=? where id =?";
		Object[] object = { ticket.getIp(), ticket.getPort(), ticket.getContent(), ticket.getUsed(), ticket.getId() };
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error("error:", e);
		}
		return -1;
	}

	public static int removeTicket(long id) {
		String sql = "delete from retransfer_ticket where id = ?";
		Object[] object = { id };
		try {
			return SystemJdbcTemplate.executeSqlupdate(sql, object);
		} catch (Exception e) {
			logger.error("error:", e);
		}
		return -1;
	}

	public static Map<String, Object> getTicket(String ip, int port, String content) {
		// RetransferHelper looks tickets up by connection id, which it passes here as content.
		String sql = "select id,ip,port,content,used,init_date from retransfer_ticket where ip=? and port=? and content = ?";
		Object[] object = { ip, port, content };
		return SystemJdbcTemplate.queryUniqueRowFromDB(sql, object);

	}
}
