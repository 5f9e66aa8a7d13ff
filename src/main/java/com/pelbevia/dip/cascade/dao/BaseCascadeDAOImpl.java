/*
 * Reads and writes two kinds of records over JDBC: control records in the MNG_DATA tables and
 * exchange records in the DATA_DESC tables, each with an up and a down table. Public methods build
 * SQL with ? placeholders and pass it, with the values to bind, to private helpers. Those helpers
 * take a connection from the current data source, bind values in order through setParams, map rows
 * with resultSet2ControlData or resultSet2ExchangeData, and release everything in close. The
 * upOrDown field and the dataSource it selects are shared state that setUpOrDown switches
 * together; only some methods branch on upOrDown, while the rest name a fixed table, mostly an up
 * table, whatever the data source. SQL errors are mostly logged and swallowed, so reads can return
 * empty or partial results.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.cascade.utils.DataSourceUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCascadeDAOImpl implements CascadeDAO {
	private Logger logger = LoggerFactory.getLogger(BaseCascadeDAOImpl.class);
 
	/**
	 * Table names are instance constants; methods that branch on upOrDown pick between an UP and
	 * DOWN pair, the others use one of them directly.
	 */
	protected final String TABLE_NAME_CONTROL_UP = "MNG_DATA_UP";
	protected final String TABLE_NAME_CONTROL_DOWN = "MNG_DATA_DOWN";
	protected final String TABLE_NAME_EXCHANGE_UP = "DATA_DESC_UP";
	protected final String TABLE_NAME_EXCHANGE_DOWN = "DATA_DESC_DOWN";   
	/**
	 * Starts as "up" to match the initial dataSource. updateFilePath recognises only "up" and
	 * "down", while getExpiredData and delExpiredDataByIds test for "up" and findExcDatasByPubId
	 * tests for "down", each treating any other value as the opposite direction.
	 */
	private String upOrDown = "up";
	    
	/**
	 * Read again on every call, so a setUpOrDown switch takes effect from the next statement
	 * onward.
	 */
	private DataSource dataSource =  DataSourceUtils.getInstance().getUpDataSource();
	/**
	 * 修改数据描述信息中文件的位置
	 * <p>@param id: 数据描述信息的id</p> 
	 * <p>@param destination:文件的目录位置</p>
	 */
	@Override
	public void updateFilePath(String id, String destination) {
		String hql = null;
		if(this.upOrDown.equals("up")){
			hql = new StringBuilder("update ")
				  .append(TABLE_NAME_EXCHANGE_UP).append(" " )
				  .append(" set file_path= ?")
				  .append(" where ")
				  .append(" id = ?")
				  .toString();
			
		} else if(this.upOrDown.equals("down")){
			hql = new StringBuilder("update ")
					  .append(TABLE_NAME_EXCHANGE_DOWN).append(" " )
					  .append(" set file_path= ?")
					  .append(" where ")
					  .append(" id = ?")
					  .toString();
		}
		// Arguments follow placeholder order: destination binds to file_path at index 1 and id to
		// the WHERE clause at index 2.
		updateCascadeData(hql, destination, id);
	}
	
	/**
	 * 获取所有未读的管控描述信息。
	 * <p>@return: 所有未读的管控描述信息。</p>
	 */
	@Override
	public List<ControlData> getUnReadControlData() {
		// OPERAT_STAT=0 is the unread marker used by every getUnRead query here; nothing is bound,
		// so the statement runs as written.
		String sql = "select * from " + TABLE_NAME_CONTROL_UP + " where OPERAT_STAT=0";

		Connection conn = null;
		PreparedStatement pstmt = null;
		List<ControlData> resultList = new ArrayList<ControlData>();

		try {
			// Takes the connection straight from the data source instead of through getConnection,
			// so a connection failure is a SQLException that the catch logs, and the method
			// returns the empty list instead of throwing.
			conn = this.dataSource.getConnection();
			pstmt = conn.prepareStatement(sql);
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
				ControlData controlData = resultSet2ControlData(resultSet);
				resultList.add(controlData);
			}
			
			return resultList;
		} catch (SQLException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
		} finally {
			this.close(conn, pstmt);
		}

		// Reached only after a SQLException; the list holds whatever rows were mapped before the
		// failure. The finally block has already closed the statement and connection on both
		// return paths.
		return resultList;
	}

	/**
	 * 根据管控描述信息Id获取未读的管控信息
	 * <p>@param id 管控描述信息Id</p>
	 * <p>@return id对应的未读的管控描述信息</p>
	 */
	@Override
	public ControlData getUnReadControlDataById(String id) {
		// Builds "select * from MNG_DATA_UP where ID=? and OPERAT_STAT=0", and id is bound to its
		// single placeholder.
		String sql = new StringBuilder("select * ")
				.append( "from ").append(TABLE_NAME_CONTROL_UP).append(" ")
				.append("where ")
				.append("ID").append("=? and ")
				.append("OPERAT_STAT").append("=0")
				.toString();
		// If several unread rows share the id, the helper returns the last one read; with no match
		// it returns null.
		return getOneUnReadControlDataByCondition(sql, id);
	}
	
	/**
	 * 根据发布Id获取未读的管控信息
	 * <p>@param pubId: 发布Id</p>
	 * <p>@return pubId对应的未读的管控描述信息</p>
	 */
	@Override
	public ControlData getUnReadControlDataByPubId(String pubId){
		String sql = new StringBuilder("select * ")
				.append( "from ").append(TABLE_NAME_CONTROL_UP).append(" ")
				.append("where ")
				.append("PUB_ID").append("=? and ")
				.append("OPERAT_STAT").append("=0")
				.toString();
		return getOneUnReadControlDataByCondition(sql, pubId);
	}

	@Override
	public ControlData getDownControlDataByPubId(String pubId) {
		// Unlike the getUnRead methods, this reads the down control table with no OPERAT_STAT
		// filter but reuses the same single-row helper, so it returns the last row with this
		// pubId, or null.
		String sql = new StringBuilder("select * ")
				.append( "from ").append(this.TABLE_NAME_CONTROL_DOWN).append(" ")
				.append("where ")
				.append("PUB_ID").append("=?")
				.toString();
		return getOneUnReadControlDataByCondition(sql, pubId);
	}

	/**
	 * 获取所有未读的交换数据信息。
	 * <p>@return: 所有未读交换数据描述信息。</p>
	 */
	@Override
	public List<ExchangeData> getUnReadExchangeData() {
		// No placeholders, so the helper is called with an empty parameter array and binds
		// nothing.
		String sql = new StringBuilder("select * " + "from ")
				.append(TABLE_NAME_EXCHANGE_UP).append(" ")
				.append("where ").append("OPERAT_STAT").append("=0").toString();

		return getListUnReadExchangeDataByCondition(sql);
	}

	/**
	 * 根据交换描述信息Id获取未读的交换数据信息。
	 * <p>@return: id对应的未读交换数据信息。</p>
	 */
	@Override
	public ExchangeData getUnReadExchangeDataById(String id) {
		String sql = new StringBuilder("select * " + "from ")
				.append(TABLE_NAME_EXCHANGE_UP).append(" ")
				.append("where ").append("ID").append("=? and ")
				.append("OPERAT_STAT").append("=0").toString();

		// When no row matches, the helper returns a new ExchangeData whose fields are unset, not
		// null.
		return getOneUnReadExchangeDataByCondition(sql, id);
	}

	/**
	 * 根据管控描述信息Id获取
	 * <p>@return: 管控描述信息Id相同且未读的交换数据信息集合。</p>
	 */
	@Override
	public List<ExchangeData> getUnReadExchangeDataByMngId(String mngId) {
		String sql = new StringBuilder("select * " + "from ")
				.append(TABLE_NAME_EXCHANGE_UP).append(" ")
				.append("where ").append("MNG_ID").append("=? and ")
				.append("OPERAT_STAT").append("=0").toString();

		return this.getListUnReadExchangeDataByCondition(sql, mngId);
	}

	/**
	 * 根据管控描述信息Id更新操作状态
	 * <p>@param id 管控描述信息Id</p>
	 * <p>@param newOperatStat 新的操作状态</p>
	 */
	@Override
	public void updateControlDataOperatStatById(String id, int newOperatStat) {
		// newOperatStat is an int written into the SQL as a quoted literal, and only the id is
		// bound; for example id "c1" and status 2 give "update MNG_DATA_UP set OPERAT_STAT='2'
		// where ID=?" with "c1" bound.
		String sql = new StringBuilder("update ")
				.append(TABLE_NAME_CONTROL_UP).append(" ")
				.append("set ").append("OPERAT_STAT").append("=\'")
				.append(newOperatStat).append("\' ")
				.append("where ").append("ID").append("=?")
				.toString();
		this.updateCascadeData(sql, id);
	}

	/**
	 * <p>@param ids 管控描述信息Id列表</p>
	 * <p>@param newOperatStat 新的操作状态</p>
	 */
	@Override
	public void updateControlDataOperatStatByIds(String ids, int newOperatStat) {
		// ids is a single string with its values joined by ',' (quote, comma, quote); for example
		// "a','b','c" splits into a, b and c. The limit of -1 keeps trailing empty strings, and an
		// empty input yields one empty id.
		String[] idArray = ids.split("','", -1);
		StringBuilder placeholders = new StringBuilder();
		// One placeholder per id, comma separated, so three ids give "?, ?, ?" and the IN list
		// matches the array bound below.
		for (int i = 0; i < idArray.length; i++) {
			placeholders.append(i == 0 ? "?" : ", ?");
		}
		String sql = new StringBuilder("update ")
				.append(TABLE_NAME_CONTROL_UP).append(" ")
				.append("set ")
				.append("OPERAT_STAT").append("=\'").append(newOperatStat).append("\' ")
				.append("where ")
				.append("ID").append(" in ").append("(")
				.append(placeholders).append(")")
				.toString();
		// The cast hands the array over as the varargs array itself, so each id binds to its own
		// placeholder instead of the whole array binding to the first one.
		this.updateCascadeData(sql, (Object[]) idArray);
	}
	
	/**
	 * 根据发布Id更新操作状态
	 * <p>@param pubId 发布Id</p>
	 * <p>@param newOperatStat 新的操作状态</p>
	 */
	@Override
	public void updateControlDataOperatStatByPubId(String pubId, int newOperatStat){
		String sql = new StringBuilder("update ")
				.append(TABLE_NAME_CONTROL_UP).append(" ")
				.append("set ").append("OPERAT_STAT").append("=\'")
				.append(newOperatStat).append("\' ")
				.append("where ").append("PUB_ID").append("=?")
				.toString();
		this.updateCascadeData(sql, pubId);
	}

	/**
	 * 根据交换描述信息Id更新操作状态
	 * <p>@param id 交换描述信息Id</p>
	 * <p>@param newOperatStat 新的操作状态</p>
	 */
	@Override
	public void updateExchangeDataOperatStatById(String id, int newOperatStat) {
		String sql = new StringBuilder("update ")
				.append(TABLE_NAME_EXCHANGE_UP).append(" ")
				.append("set ").append("OPERAT_STAT").append("=\'").append(newOperatStat).append("\' ")
				.append("where ").append("ID").append("=?")
				.toString();

		this.updateCascadeData(sql, id);
	}

	/**
	 * 根据管控描述信息Id更新操作状态
	 * <p>@param mngId 管控描述信息Id</p>
	 * <p>@param newOperatStat 新的操作状态</p>
	 */
	@Override
	public void updateExchangeDataOperatStatByMngId(String mngId, int newOperatStat) {
		// Updates every exchange row belonging to the given control record in a single statement.
		String sql = new StringBuilder("update ").append(
				TABLE_NAME_EXCHANGE_UP).append(" ")
				.append("set ").append("OPERAT_STAT").append("=\'").append(newOperatStat).append("\' ")
				.append("where ").append("MNG_ID").append("=?")
				.toString();

		this.updateCascadeData(sql, mngId);
	}

	/**
	 * Shared by all updates and deletes. getConnection runs before the try, so a data source
	 * failure escapes as IllegalStateException, while SQL errors from prepare or execute are only
	 * logged and the caller gets no signal.
	 */
	private void updateCascadeData(String sql, Object... params){
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		
		try {
			pstmt = conn.prepareStatement(sql);
			setParams(pstmt, params);
			pstmt.execute();
		} catch (SQLException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
		} finally {
			this.close(conn, pstmt);
		}
	}

	/**
	 * 按顺序绑定sql语句中的参数
	 */
	private void setParams(PreparedStatement pstmt, Object... params) throws SQLException {
		// JDBC parameter indexes start at 1, hence i + 1; an empty params array binds nothing,
		// which suits statements without placeholders.
		for (int i = 0; i < params.length; i++) {
			pstmt.setObject(i + 1, params[i]);
		}
	}
	
	/**
	 * Any value other than "up" selects the down data source; the value is stored as given, and a
	 * null argument is stored before equals throws NullPointerException.
	 */
	public void setUpOrDown(String upOrDown) {
		this.upOrDown = upOrDown;
		if (upOrDown.equals("up")) {
			this.dataSource =  DataSourceUtils.getInstance().getUpDataSource();
		} else {
			this.dataSource =  DataSourceUtils.getInstance().getDownDataSource();
		}
	}
	
	/**
	 * Throws IllegalStateException carrying the cause when the data source throws; the cause is also logged.
	 */
	private Connection getConnection() {
		Connection connection = null;
		try {
			connection = this.dataSource.getConnection();
		}catch(Exception e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
			throw new IllegalStateException(e);
		}
        return connection;
    }

	/**
	 * Maps the current row by column label. For SQL NULL, getInt returns 0 and getString and
	 * getTimestamp return null, so a NULL OPERAT_STAT reads as 0, the unread value.
	 */
	private ControlData resultSet2ControlData(ResultSet resultSet) throws SQLException {
		ControlData controlData = new ControlData();

		controlData.setId(resultSet.getString("ID"));
		controlData.setPubId(resultSet.getString("PUB_ID"));
		controlData.setPubName(resultSet.getString("PUB_NAME"));
		controlData.setSourceCode(resultSet.getString("SOURCE_CODE"));
		controlData.setTargetCode(resultSet.getString("TARGET_CODE"));
		controlData.setType(resultSet.getInt("TYPE"));
		controlData.setDataSchema(resultSet.getString("DATA_SCHEMA"));
		controlData.setBizCode(resultSet.getString("BIZ_CODE"));
		controlData.setCatalogId(resultSet.getString("CATALOG_ID"));
		controlData.setStatus(resultSet.getInt("STATUS"));
		controlData.setOperatStat(resultSet.getInt("OPERAT_STAT"));
		controlData.setNote(resultSet.getString("NOTE"));
		controlData.setCreateTime(resultSet.getTimestamp("CREATE_TIME"));
		controlData.setLastModifyTime(resultSet.getTimestamp("LAST_MODIFY_TIME"));
		return controlData;
	}

	/**
	 * Reads the same twelve columns, in the same order, that insertExchangeData writes; a NULL
	 * FILE_SIZE or DATA_COUNT reads as 0 through getLong.
	 */
	public ExchangeData resultSet2ExchangeData(ResultSet resultSet) throws SQLException {
		ExchangeData exchangeData = new ExchangeData();
		exchangeData.setId(resultSet.getString("ID"));
		exchangeData.setMngId(resultSet.getString("MNG_ID"));
		exchangeData.setType(resultSet.getInt("TYPE"));
		exchangeData.setFileSize(resultSet.getLong("FILE_SIZE"));
		exchangeData.setDataCount(resultSet.getLong("DATA_COUNT"));
		exchangeData.setFilePath(resultSet.getString("FILE_PATH"));
		exchangeData.setTargetCode(resultSet.getString("TARGET_CODE"));
		exchangeData.setCompress(resultSet.getInt("COMPRESS"));
		exchangeData.setOperatStat(resultSet.getInt("OPERAT_STAT"));
		exchangeData.setCreateTime(resultSet.getTimestamp("CREATE_TIME"));
		exchangeData.setDiscardTime(resultSet.getTimestamp("DISCARD_TIME"));
		exchangeData.setLastReadTime(resultSet.getTimestamp("LAST_READ_TIME"));

		return exchangeData;
	}

	/**
	 * Closes the statement before its connection. Under JDBC, closing a Statement also closes its
	 * current ResultSet, so the query helpers do not close theirs. Close failures are logged, not
	 * thrown.
	 */
	protected void close(Connection conn, PreparedStatement pstmt) {
		try {
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			logger.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u65f6\u5f02\u5e38\uff1a", e);
		}
	}

	/**
	 * 根据sql语句查询管控描述信息，有多条时返回最后一条
	 * <p>@param sql</p>
	 * <p>@return</p>
	 */
	private ControlData getOneUnReadControlDataByCondition(String sql, Object... params) {
		// Called before the try, so a connection failure throws IllegalStateException instead of
		// returning null.
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ControlData controlData = null;
		
		try {
			pstmt = conn.prepareStatement(sql);
			setParams(pstmt, params);
			ResultSet resultSet = pstmt.executeQuery();
			// Each row overwrites the previous one, which is how the last match wins.
			while (resultSet.next()) {
				controlData = resultSet2ControlData(resultSet);
			}
		} catch (SQLException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
		} finally {
			this.close(conn, pstmt);
		}
		return  controlData;
	}
	
	public ExchangeData getOneUnReadExchangeDataByCondition(String sql, Object... params) {
		Connection conn = this.getConnection();
		PreparedStatement pstmt = null;
		// Starts as an empty object, so both "no match" and a SQLException return a non-null
		// ExchangeData with unset fields.
		ExchangeData exchangeData =  new ExchangeData();
		
		try {
			pstmt = conn.prepareStatement(sql);
			setParams(pstmt, params);
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
			exchangeData = resultSet2ExchangeData(resultSet);
			}
		} catch (SQLException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
		} finally {
			this.close(conn, pstmt);
		}

		return exchangeData;
	}
	
	/**
	 * Returns an empty list when nothing matches; if a SQLException occurs partway through, the
	 * rows already mapped are returned.
	 */
	public List<ExchangeData> getListUnReadExchangeDataByCondition(String sql, Object... params) {
		Connection conn = this.getConnection();
		PreparedStatement pstmt = null;
		List<ExchangeData> resultList = new ArrayList<ExchangeData>();
		
		try {
			pstmt = conn.prepareStatement(sql);
			setParams(pstmt, params);
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
				ExchangeData exchangeData = resultSet2ExchangeData(resultSet);
				resultList.add(exchangeData);
			}
		} catch (SQLException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u4fe1\u606f\u5931\u8d25\uff1a", e);
		} finally {
			this.close(conn, pstmt);
		}

		return resultList;
	}

	/**
	 * 获取过期的文件记录信息
	 * <p>@return</p>
	 */
	@Override
	public List<ExchangeData> getExpiredData() {
		String sql;
		if (upOrDown.equals("up")) {
			// discard_time is compared with the database's current time, not the JVM clock; rows
			// with a NULL discard_time never match, because a comparison with NULL is not true.
			sql = new StringBuilder("select * from DATA_DESC_UP where discard_time < current_timestamp()").toString();	
		}else {
			sql = new StringBuilder("select * from DATA_DESC_DOWN where discard_time < current_timestamp()").toString();
		}
		
		return this.getListUnReadExchangeDataByCondition(sql);
	}

	/**
	 * 删除记录
	 * <p>@param ids</p>
	 */
	@Override
	public void delExpiredDataByIds(String[] ids) {
		// An empty array issues no statement, which avoids building an empty IN list.
		if (ids.length > 0) {
			StringBuilder placeholders = new StringBuilder();
			
			for (int i = 0; i < ids.length; i++) {
				placeholders.append(i == 0 ? "?" : ", ?");
			}
			
			String sql;
			if (upOrDown.equals("up")) {
				sql = new StringBuilder("delete from DATA_DESC_UP where ID in (").append(placeholders).append(")").toString();
			} else {
				sql = new StringBuilder("delete from DATA_DESC_DOWN where ID in (").append(placeholders).append(")").toString();
			}
			
			// Same varargs cast as in updateControlDataOperatStatByIds: one id per placeholder,
			// e.g. two ids give "ID in (?, ?)".
			updateCascadeData(sql, (Object[]) ids);
		}
	}
	

	/**
	 * 统计过期的记录总数
	 * <p>@return</p>
	 */
	@Override
	public long expiredCount() {
		
		return 0;
	}
	
	
	
	/**
	 * Returns the data source currently chosen by setUpOrDown; both insert methods get their
	 * connections through this getter.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}


	/**
	 * 查找与发布Id相关的数据描述信息集合，当upOrDown为down时查找下行的集合，否则查找上行的集合并只保留文件存在的记录
	 * <p>@param pubId: publishId</p>
	 * <p>@return: 查询到的数据描述信息集合</p>
	 */
	@Override
	public List<ExchangeData> findExcDatasByPubId(String pubId) {
		
		String hql = "";
		if (this.upOrDown.equals("down")) {
			// Joins each exchange row to its control row on mng_id = id and filters on that
			// control row's pub_id; select * returns the columns of both tables.
			hql = new StringBuilder(" select * from ")
					.append(TABLE_NAME_EXCHANGE_DOWN).append(" ")
					.append(" ddd  ")
					.append(" join ")
					.append(TABLE_NAME_CONTROL_DOWN).append(" ")
					.append(" du on ddd.mng_id =  du.id and du.pub_id = ?")
					.toString();
			// The down branch returns the joined rows as they are, with no file check.
			return this.getListUnReadExchangeDataByCondition(hql, pubId);
		} else {
			hql =  new StringBuilder(" select * from ")
					.append(TABLE_NAME_EXCHANGE_UP).append(" ")
					.append(" ddu  ")
					.append(" join ")
					.append(TABLE_NAME_CONTROL_UP).append(" ")
					.append(" du on ddu.mng_id =  du.id and du.pub_id = ?")
					.toString();
		}
		
		
		List<ExchangeData> resultList = new ArrayList<ExchangeData>();
		List<ExchangeData> exchangeDataList = getListUnReadExchangeDataByCondition(hql, pubId);
		for (ExchangeData exchangeData : exchangeDataList) {
			// Keeps a row only if its FILE_PATH exists on the local file system at call time; an
			// existing directory counts as well.
			File file = new File(exchangeData.getFilePath());
			if (file.exists()) {
				resultList.add(exchangeData);
			}
		}

		return resultList;
	}

	@Override
	public void insertUpControlData(ControlData controlData) {
        // There is no column list, so the 14 values must follow the table's column order; the
        // setters below bind them in the order resultSet2ControlData reads.
        String sql = "insert into " + TABLE_NAME_CONTROL_UP +
                "  values (?,?,?,?,"
                + " ?,?,?,?, "
                + "?,?,?,?,"
                + " ?,?)";
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            //获取数据源
            conn = this.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, controlData.getId());
            pstmt.setString(2, controlData.getPubId());
            pstmt.setString(3, controlData.getPubName());
            pstmt.setString(4, controlData.getSourceCode());
            pstmt.setString(5, controlData.getTargetCode());
            pstmt.setInt(6, controlData.getType());
            pstmt.setString(7, controlData.getDataSchema());
            pstmt.setString(8, controlData.getBizCode());
            pstmt.setString(9, controlData.getCatalogId());
            pstmt.setInt(10, controlData.getStatus());
            pstmt.setInt(11, controlData.getOperatStat());
            pstmt.setString(12, controlData.getNote());
            pstmt.setTimestamp(13, controlData.getCreateTime());
            // The last value is always the current time, so any lastModifyTime already set on
            // controlData is not written.
            pstmt.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
            pstmt.execute();
        } catch (SQLException e) {    
        	System.out.println(e);
            logger.error("\u63d2\u5165\u7ba1\u63a7\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38\uff1a", e);
            // Unlike the other writes, a failed insert is rethrown as IllegalStateException after
            // logging, so callers see it; close still runs in finally.
            throw new IllegalStateException(e);
        } finally {
            this.close(conn, pstmt);
        }
        
	}

	@Override
	public void insertExchangeData(ExchangeData exchangeData) {
        // Twelve positional values with no column list, bound in the order resultSet2ExchangeData
        // reads them.
        String sql = "insert into " + TABLE_NAME_EXCHANGE_UP + " values (?,?,?,?,"
                + "?,?,?,?,"
                + "?,?,?,?)";

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
        	conn = getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, exchangeData.getId());
            pstmt.setString(2, exchangeData.getMngId());
            pstmt.setInt(3, exchangeData.getType());
            pstmt.setLong(4, exchangeData.getFileSize());

            pstmt.setLong(5, exchangeData.getDataCount());
            pstmt.setString(6, exchangeData.getFilePath());
            pstmt.setString(7, exchangeData.getTargetCode());
            pstmt.setInt(8, exchangeData.getCompress());

            pstmt.setInt(9, exchangeData.getOperatStat());
            pstmt.setTimestamp(10, exchangeData.getCreateTime());
            pstmt.setTimestamp(11, exchangeData.getDiscardTime());
            pstmt.setTimestamp(12, exchangeData.getLastReadTime());
            pstmt.execute();
        } catch (SQLException e) {
            // A failed insert is only logged, and the caller receives no exception.
            logger.error("\u63d2\u5165\u4ea4\u4e92\u63cf\u8ff0\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38\uff1a", e);  
        } finally {
            this.close(conn, pstmt);
        }	
	}
}
