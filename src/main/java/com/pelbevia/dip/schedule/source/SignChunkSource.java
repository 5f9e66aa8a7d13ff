/*
 * Sign/chunk extraction: doExtract selects rows through a SQL text built by the pool metadata
 * around the sign column and passes them to SignExtractCallBack; doAfter then sets the sign column
 * of the collected rows to the configured sign value, matching rows by primary key. updateList and
 * keyType are filled through their accessors; while keyType keeps its -99999 default, or the list
 * is empty, the update does nothing.
 */
package com.pelbevia.dip.schedule.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.SignExtractCallBack;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.source.message.RowPk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sign和chunk模型的源端处理，抽取后修改sign标识
 */
public class SignChunkSource extends BaseExtractComponent {

	private static final Logger logger = LoggerFactory.getLogger(SignChunkSource.class);

	/**
	 * Each inner list holds one row's primary-key name/value pairs; entries are removed as they
	 * are bound in updateSignChunk.
	 */
	private List<List<RowPk>> updateList = new LinkedList<List<RowPk>>();

	/**
	 * -99999 means no key type has been set yet.
	 */
	private int keyType = -99999;

	@Override
	public void doExtract() throws Exception {
		this.validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		if (pool != null) {
			/* 确保sign字段在查询列中 */
			String[] colFilter = this.getFeilds();
			// Adds the sign column to an explicit column list when missing; a null list is passed
			// on unchanged.
			if (colFilter != null) {
				List<String> list = new ArrayList<String>(Arrays.asList(colFilter));
				if (!list.contains(this.getSignName())) {
					list.add(this.getSignName());
				}
				colFilter = list.toArray(new String[list.size()]);
			}

			String tcause = this.buildTableCause("t");
			String sql = pool.getBaseMeta().buildSignChunkSelectSql(pool.getSchemaName(), this.getTableName(),
					colFilter, "t", tcause, this.getSignName(), this.getFetchSize() + 1);
			if (logger.isDebugEnabled()) {
				logger.debug("build a signChunk sql:[{}],from source :[{}]", new Object[] { sql, this.getDataSourceId() });
			}
			Object[] parmas = this.getCauseValue().toArray();
			pool.doExtract(sql, parmas, new SignExtractCallBack(this));
		}
	}

	/**
	 * 根据获取到的sign值，进行更新
	 * 
	 * @throws Exception
	 */
	public void updateDbSign() throws Exception {

		this.validayDataSource();
		if (updateList.size() == 0) {
			return;
		}

		if (keyType == -99999) {
			return;
		}

		// Converts the sign value text into the Java type matching keyType; an empty value throws.
		Object chunk = SignChunkUtils.buildUpdateObject(this.getKeyType(), this.getSignKeyValue());
		Map<String, Integer> keyIndex = new HashMap<String, Integer>();

		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		// offerPkstr fills keyIndex with the placeholder position of each key column, the sign
		// value taking position 1.
		String sql = new StringBuilder("update ").append(pool.getSchemaName()).append(".").append(this.getTableName())
				.append(" set ").append(this.getSignName()).append("=? where 1=1 ").append(this.offerPkstr(keyIndex))
				.toString();
		if (pool != null) {
			this.updateSignChunk(pool, chunk, sql, keyIndex);
		}
	}

	@Override
	public void doAfter() throws Exception {
		this.updateDbSign();
	}

	public List<List<RowPk>> getUpdateList() {
		return updateList;
	}

	public void setUpdateList(List<List<RowPk>> updateList) {
		this.updateList = updateList;
	}

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	/**
	 * 按主键批量更新sign标识
	 * 
	 * @param pool
	 * @param chunk
	 * @param sql
	 * @param keyIndex
	 */
	private void updateSignChunk(BusinessDbPool pool, Object chunk, String sql, Map<String, Integer> keyIndex) {

		// Binds one batch entry per row and runs them in a single transaction; on failure it rolls
		// back and logs without rethrowing, and rows already removed from updateList are not kept
		// for another try.
		Connection conn = null;
		PreparedStatement pst = null;
		try {
			long st = System.currentTimeMillis();
			conn = pool.getPoolConnection();
			conn.setAutoCommit(false);
			pst = conn.prepareStatement(sql);

			Iterator<List<RowPk>> it = updateList.iterator();
			while (it.hasNext()) {

				// 第一个是修改值
				pst.setObject(1, chunk);
				Iterator<RowPk> pkIt = it.next().iterator();
				while (pkIt.hasNext()) {
					RowPk rp = pkIt.next();
					// 根据主键名取参数位置
					pst.setObject(keyIndex.get(rp.getName().toLowerCase()), rp.getValue());
					pkIt.remove();
				}
				it.remove();
				pst.addBatch();
			}
			int[] ret = pst.executeBatch();
			conn.commit();

			long c = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("update signchunk:[{}],update SQL [{}] for this result :[{}]", new Object[] { this.getPropId(),
						sql, (ret == null ? 0 : ret.length) });
				logger.debug("[{}] sign model update flag use time :[{}] ms", new Object[] { this.getTableName(), (c - st) });
			}

		} catch (Exception e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				logger.error("rollback error :", e1);
			}
			logger.error("error ", e);

		} finally {

			// The connection and statement are handed back to the pool on every path.
			keyIndex.clear();
			keyIndex = null;
			pool.releaseConnection(conn, null, pst);
		}

	}

}
