/*
 * Incremental publishing source that selects rows by a sign column and afterwards writes a new
 * sign value back to the rows it published. doExtract asks the pool's metadata for the select,
 * limited to one row more than the fetch size, and streams results into PubSignExtractCallBack.
 * pkValue maps each key column to its list of values and, with keyType, is held for the later
 * update through public accessors. doAfter runs updateDbSign, which builds the sign value from
 * keyType and runs one batched update.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.PubSignExtractCallBack;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.source.SignChunkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增量抽取
 *
 */
public class PubSignChunkSource extends AbstractPubDataSourceComponent {
	private static final Logger logger = LoggerFactory.getLogger(PubSignChunkSource.class);
	private Map<String, List<Object>> pkValue = new HashMap<String, List<Object>>();
	/**
	 * -99999 means no key type has been set, and updateDbSign then skips the update.
	 */
	private int keyType = -99999;

	public PubSignChunkSource() {
		super();

	}
	@Override
	public void doExtract() throws Exception {
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(getDataSourceId());
		if (pool != null) {
			String sql = pool.getBaseMeta().buildSignChunkSelectSql(
					pool.getSchemaName(), getTableName(), getFeilds(), "t",
					buildTableCause("t"), getSignName(), getFetchSize() + 1);
			if (logger.isDebugEnabled()) {
				logger.debug("build a pubSignChunk sql [{}]", sql);
			}
			pool.doExtract(sql, getCauseValue().toArray(),
					new PubSignExtractCallBack(this));
		}
	}

	public void updateDbSign() throws Exception {
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this
				.getDataSourceId());
		if (pool == null) {
			return;
		}
		if (keyType == -99999) {
			return;
		}
		// Built from keyType and the configured sign key value; the same value is bound to every
		// updated row.
		Object chunk = SignChunkUtils.buildUpdateObject(keyType,
				getSignKeyValue());
		updateSignChunk(pool, chunk);
	}

	@Override
	public void doAfter() throws Exception {
		updateDbSign();
		this.pubRows.clear();
		this.pubRows = null;
	}

	private void updateSignChunk(BusinessDbPool pool, Object chunk) {
		Connection conn = null;
		PreparedStatement pst = null;
		try {
			conn = pool.getPoolConnection();

			StringBuffer sb = new StringBuffer();
			sb.append("update ")
					.append(pool.getSchemaName() + "." + getTableName())
					.append(" set ").append(this.getSignName())
					.append(" =? where 1=1 ");
			// Key columns come in pkValue's map iteration order, and the same order drives both
			// the placeholders and the parameters, so they line up.
			Iterator<String> it = pkValue.keySet().iterator();
			LinkedList<String> pkName = new LinkedList<String>();
			while (it.hasNext()) {
				String pn = it.next();
				sb.append(" and ").append(pn).append("=?");
				pkName.addLast(pn);
			}
			String sql = sb.toString();
			if (logger.isDebugEnabled()) {
				logger.debug("update sql :[{}]", sql);
			}
			pst = conn.prepareStatement(sql);
			// 以第一个主键的值列表为基准循环
			List<Object> pvList = pkValue.get(pkName.removeFirst());

			// i indexes the other key lists. With pkValue {a:[1,2], b:[x,y]} and a iterated first,
			// the batch gets (sign,1,x) and (sign,2,y). An empty pkValue makes removeFirst throw,
			// and the catch logs it.
			int i = 0;
			Iterator<Object> itl = pvList.iterator();
			LinkedList<Object> parma = new LinkedList<Object>();
			while (itl.hasNext()) {
				parma.addLast(chunk);
				Object o1 = itl.next();
				// Values of the first key are removed as they are bound, so that list is empty
				// once the loop ends.
				itl.remove();
				parma.addLast(o1);
				for (int k = 0; k < pkName.size(); k++) {
					List<Object> pkn2 = pkValue.get(pkName.get(k));
					if ((pkn2 != null) && (pkn2.size() > 0)) {
						parma.addLast(pkn2.get(i));
					}
				}
				for (int j = 0; j < parma.size(); j++) {
					pst.setObject(j + 1, parma.get(j));
				}
				pst.addBatch();
				parma.clear();
				i++;
			}
			// All rows run in one batch execution, and pkValue is cleared only after it succeeds.
			int ret[] = pst.executeBatch();
			logger.info("processId:[{}] success update chunk size:[{}]",
					new Object[] { getPropId(),
							ret == null ? 0 : ret.length });
			pkValue.clear();
		} catch (Exception e) {
			// Failures are rolled back where possible and logged, not rethrown, so doAfter still
			// clears pubRows; the connection is always released.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error("rollback error :", e1);
				}
			}
			logger.error("error : ", e);
		} finally {
			pool.releaseConnection(conn, null, pst);
		}

	}

	public Map<String, List<Object>> getPkValue() {
		return pkValue;
	}

	public void setPkValue(Map<String, List<Object>> pkValue) {
		this.pkValue = pkValue;
	}

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

}
