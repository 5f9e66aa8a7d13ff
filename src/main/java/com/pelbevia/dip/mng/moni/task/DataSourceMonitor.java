/*
 * Checks each active datasource of the monitored node by opening a JDBC connection with the stored
 * settings and running its validation SQL. It produces one raw state per row, with code 0 for
 * reachable and 1 for not reachable. getObjectState maps 0 to a Normal alert and 1 to an Alert
 * naming the datasource id. The datasource id is used as the source so that the base class records
 * each state.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.util.PlatFormAES;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceMonitor extends AbstractMoniTask
{
	/**
	 * Hides the base class's static logger, so entries carry this class's name.
	 */
	private Logger logger = LoggerFactory.getLogger(DataSourceMonitor.class);

	@Override
	public String getErrorCode()
	{
		return ErrorContent.DATASOURCEError.DATASOURCE.getKeyCode();
	}
	
	@Override
	public List<MoniObjectOriState> read() throws Exception
	{
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
		// Only rows with record_state 1 for the monitored node are tested. A node with no such
		// rows yields an empty list.
		String sql = "select id,driver,url,db_user,db_pwd,valid_conn_sql,mng_node_id from "
				+ "datasource where node_id = ? and record_state = 1";
		List<Map<String, Object>> results = SystemJdbcTemplate.findList(sql,
				new Object[] { moniConf.getLogic_node_id() });
		if (results != null && results.size() > 0)
		{
			for (Map<String, Object> map : results)
			{
				MoniObjectOriState state = newMoniObjectOriState();
				// The datasource id becomes the source, and the base class records only states
				// with a non-empty source.
				state.setSource((String) map.get("id"));
				state.setMonitorType(MoniObjects.DATASOURCE.getValue());
				state.setMngNodeId((String) map.get("mng_node_id"));
				// The live connection test runs synchronously inside this loop, one datasource
				// after another.
				state.setState(testState(map));
				states.add(state);
			}
		}
		return states;
	}
	
	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) 
	{
		MoniObjectState state = newMoniObjectState(oriState);
		String alertType = null;
		String alertContent = null;
		// A code other than 0 or 1 leaves both the alert type and the content null.
		if (DataSourceState.Normal.getState() == oriState.getState()) {
			alertType = AlertType.Normal.toString();
		} else if (DataSourceState.NOTREACHABLE.getState() == oriState
				.getState()) {
			alertType = AlertType.Alert.toString();
			// The content names the failing datasource by its id.
			alertContent = "数据源[id="+oriState.getSource()+"]连接失败";
		}
		state.setAlert_type(alertType);
		state.setAlert_content(alertContent);
		return state;
	}

	/**
	 * 返回0，表示通，1表示不通
	 * @param map
	 * @return
	 */
	private int testState(Map<String, Object> map)
	{
		// Each required setting that is missing or empty counts as not reachable without any
		// connection attempt, and the reason is logged at info level.
		if (map == null || map.isEmpty())
		{
			return DataSourceState.NOTREACHABLE.getState();
		}

		String driver = (String) map.get("driver");
		String url = (String) map.get("url");
		String usr = (String) map.get("db_user");
		String pwd = (String) map.get("db_pwd");
		String sql = (String) map.get("valid_conn_sql");

		if (driver == null || driver.equals(""))
		{
			this.logger.info("datasource id[{}],the driver name is null!",map.get("id"));
			return DataSourceState.NOTREACHABLE.getState();
		}

		if (url == null || url.equals(""))
		{
			this.logger.info("datasource id[{}],the url is null!",map.get("id"));
			return DataSourceState.NOTREACHABLE.getState();
		}

		if (usr == null || usr.equals(""))
		{
			this.logger.info("datasource id[{}],the user name is null!",map.get("id"));
			return DataSourceState.NOTREACHABLE.getState();
		}

		if (pwd == null || pwd.equals(""))
		{
			this.logger.info("datasource id[{}],the password is null!",map.get("id"));
			return DataSourceState.NOTREACHABLE.getState();
		}

		if (sql == null || sql.equals(""))
		{
			this.logger.info("datasource id[{}],the sql is null!",map.get("id"));
			return DataSourceState.NOTREACHABLE.getState();
		}

		// The validation setting may hold several statements separated by semicolons. For example,
		// "select 1;;select 2" runs two statements and skips the empty middle piece.
		String[] sqls = sql.split(";");
		Connection con = null;
		Statement stmt = null;
		// Tracks the statement in progress so that an SQL failure can be logged with it.
		String currentSQL = null;

		try
		{
			Class.forName(driver);
			// The stored password is decrypted before it is used to connect.
			pwd = PlatFormAES.getDecryptResultStr(pwd);
			// 获得连接
			con = DriverManager.getConnection(url, usr, pwd);
			// With autocommit off, all statements run in one transaction. It is committed only if
			// every statement succeeds and rolled back on SQLException.
			con.setAutoCommit(false);
			stmt = con.createStatement();

			for (int i = 0; i < sqls.length; i++)
			{
				currentSQL = sqls[i];
				if (currentSQL != null && !currentSQL.trim().equals(""))
				{
					boolean b = stmt.execute(currentSQL);
					if (this.logger.isDebugEnabled())
					{
						this.logger.debug("currentSQL:[" + currentSQL
								+ "],result:" + b);
					}
				}
			}

			con.commit();

			// The datasource counts as reachable only when the connection, every statement and the
			// commit all succeed. Statement results are only logged.
			return DataSourceState.Normal.getState();
		}
		catch (RuntimeException e)
		{
			// A runtime error from any step also counts as not reachable.
			logger.info("error : ", e);
			return DataSourceState.NOTREACHABLE.getState();
		}
		catch (ClassNotFoundException e)
		{
			// An unknown driver class counts as not reachable.
			this.logger.info(e.getMessage());
			return DataSourceState.NOTREACHABLE.getState();
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					// Undoes work from earlier statements before reporting not reachable. A
					// rollback failure is only logged.
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				logger.error("error : ", e1);
			}

			this.logger.info("DataSourceMonitor: Current SQL is [" + currentSQL
					+ "]", e);
			return DataSourceState.NOTREACHABLE.getState();
		}
		finally
		{
			// The statement and then the connection are closed on every path, including the
			// returns inside try. Close errors are logged and do not change the result.
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					this.logger.error("DataSourceMonitor.executeSql() - Close Sratement error.",e);
				}
			}

			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					this.logger.error("DataSourceMonitor.executeSql() - Close Connection error.",e);
				}
			}
		}
	}
}
