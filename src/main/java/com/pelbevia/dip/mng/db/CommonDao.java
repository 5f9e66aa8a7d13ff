package com.pelbevia.dip.mng.db;

import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;

/**
 * 数据操作关系类
 * 
 * 此类中提供的各种数据操作方法都是自动提交的。 若要启动事务，必须调用startTrans()，
 * 事务结束时必须调用commit()或rollback()。
 * 
 */
public class CommonDao {
	// 数据操作可对象
	private QueryRunner qr = new QueryRunner();
	// 连接
	private Connection conn = null;

	/**
	 * 构建数据操作，并设置其数据连接
	 * 
	 * @param conn
	 *            数据连接
	 */
	public CommonDao(Connection conn) {
		// The connection is used as given; close() will also close it and switch its auto-commit
		// back on.
		this.conn = conn;

	}

	/**
	 * 使用默认的本地连接创建本类
	 * 
	 * @exception Exception
	 *                无法获得默认的连接池
	 * @see SystemDbPool#getConnection()
	 */
	public CommonDao() throws Exception {
		// 默认获取数据库连接池的默认连接,自动提交
		conn = SystemDbPool.getInstance().getConnection();
		// Auto-commit is forced on, so every method commits on its own until startTrans() is
		// called.
		conn.setAutoCommit(true);
	}

	/**
	 * 关闭数据连接，并将连接设置为自动提交
	 * 
	 * @exception SQLException
	 *                关闭连接失败
	 * @see #conn
	 */
	public void close() throws SQLException {

		// 关闭数据源
		conn.setAutoCommit(true);
		// Under JDBC, turning auto-commit on during a transaction commits it, so close() after
		// startTrans() without rollback() keeps the pending changes.
		conn.close();
	}

	/**
	 * 按照提供的SQL及参数进行查询，并将查询结果集作为Map集合的List返回，List集合中每一个Map对应一行数据 默认不打印查询SQL的日志。
	 * 
	 * @param sql
	 *            查询SQL
	 * @param params
	 *            查询用到的参数，可以为null，表示没有带参数的静态SQL。
	 * @throws SQLException
	 *             查询失败
	 */
	public List<Map<String, Object>> queryMapList(String sql,
			Object[] params)
			throws SQLException {


		// conn is not passed here, so this query is not tied to this object's connection or to its
		// transaction state.
		return SystemJdbcTemplate.queryRowsFromDB(
				sql, params);

	}
	
	/**
	 * 按照提供的SQL及参数进行查询，并将查询结果集作为entityClass指定类的集合返回，
	 * 集合中每一个entityClass对象对应一行数据 默认不打印查询SQL的日志。
	 * 
	 * @param sql
	 *            查询SQL
	 * @param params
	 *            查询用到的参数，可以为null，表示没有带参数的静态SQL。
	 * 
	 * @throws SQLException
	 *             查询失败
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> queryBeans(Class<T> entityClass, String sql, Object[] params)
			throws SQLException {

		List<T> list = null;
		// A null params runs the SQL without binding. An empty array, as DBCache passes, takes the
		// other branch and binds nothing. Columns map to bean properties by name.
		if (params == null) {
			list = qr.query(conn, sql, new BeanListHandler<T>(entityClass));
		} else {
			list = qr.query(conn, sql, new BeanListHandler<T>(entityClass), params);
		}
		return list;
	}

	

	/**
	 * 按照提供的SQL及参数进行查询，并将查询结果集作为beanClass指定类的一个对象返回，
	 * 默认不打印查询SQL的日志。
	 * 
	 * @param beanClass
	 *            查询结果对应的类
	 * @param sql
	 *            查询SQL
	 * @param params
	 *            查询用到的参数，可以为null，表示没有带参数的静态SQL。
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryBean(Class<T> beanClass, String sql,
			Object[] params) throws SQLException {
		T t = null;
		// BeanHandler maps only the first row: no rows give null, and further rows are ignored.
		if (params == null) {
			t = qr.query(conn, sql, new BeanHandler<T>(beanClass));
		} else {
			t = qr.query(conn, sql, new BeanHandler<T>(beanClass),  params);
		}
		return t;

	}

	/**
	 * 按照提供的SQL及参数进行查询，并将查询结果集作为Map返回 默认不打印查询SQL的日志。
	 * 
	 * @param sql
	 *            查询SQL
	 * @param params
	 *            查询用到的参数，可以为null，表示没有带参数的静态SQL。
	 * @throws SQLException
	 *             查询失败
	 */
	public Map<String, Object> queryMap(Connection conn, String sql, Object[] params)
			throws SQLException {

		// Runs on the connection given as argument, not on the field conn. Only the first row is
		// kept, and no rows give null.
		Map<String, Object> map = null;
		if (params == null) {
			map = qr.query(conn, sql, new MapHandler());
		} else {
			map = qr.query(conn, sql, new MapHandler(), params);
		}
		return map;
	}

	/**
	 * 获取指定表的记录总数。 默认不打印查询日志。
	 * 
	 * @param table
	 *            通过此方法来查询表中数据的总条数，该参数为数据库中存放该数据的表名称。
	 *            对应"select count(*) as total from #{table}"中的表名称
	 * @return int
	 */
	public int queryTotal(String table)
			throws SQLException {
		int total = 0;
		String field = "TOTAL";

		if (conn != null) {
			// Example: table logic_node gives SELECT COUNT(*) AS TOTAL FROM logic_node.
			String sql = new StringBuilder("SELECT COUNT(*) AS ").append(field)
					.append(" FROM ").append(table).toString();

			Map<String, Object> map = qr.query(conn, sql, new MapHandler());
			// MapHandler's map looks keys up without regard to case, so a driver returning "total"
			// still matches. toString() covers the different number types drivers use for the
			// count. A count above Integer.MAX_VALUE makes parseInt throw.
			String n = map.get(field).toString();
			total = Integer.parseInt(n);

			return total;
		} else {
			throw new SQLException("No connection.");
		}

	}

	public int update(String sql, Object[] params)
			throws SQLException {
		int n = 0;
		// Returns the number of rows changed; outside startTrans() the change is committed at
		// once.
		if (params == null) {
			n = qr.update(conn, sql);
		} else {
			n = qr.update(conn, sql, params);
		}
		return n;
	}

	/**
	 * 启动事务，自动提交被关闭。要结束事务必须调用 {@link #commit()}方法提交，或者 {@link #rollback()}方法回滚。
	 */
	public void startTrans() throws SQLException {

		// Until commit() or rollback(), calls that run on conn belong to this transaction.
		conn.setAutoCommit(false);
	}

	/** 提交事务，结束手动事务并恢复自动提交状态。 */
	public void commit() throws SQLException {

		// Auto-commit is restored only after a successful commit. If commit throws, the connection
		// stays in manual mode and rollback() is still needed.
		conn.commit();
		conn.setAutoCommit(true);
	}

	/** 事务回滚，提交的更改被全部撤销，结束事务并恢复自动提交状态。 */
	public void rollback() throws SQLException {

		conn.rollback();
		conn.setAutoCommit(true);
	}

}
