/*
 * Builds a select over the source's trigger table, swaps its wildcard column list for the
 * configured fields, and streams the result into a TriggerExtractCallBack that is given this
 * component. After extraction, doAfter batch-deletes the message ids held in msgIds from
 * BCG_MSG_DXP through the same pool. msgIds is the state the two phases share, reachable through
 * getMsgIds, setMsgIds and the callback.
 */
package com.pelbevia.dip.schedule.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.TriggerExtractCallBack;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerSource extends BaseExtractComponent {
	private static final Logger logger = LoggerFactory
			.getLogger(TriggerSource.class);
	/**
	 * Both values go to buildTriggerSelectSql; they are static and non-final, so a change affects
	 * every instance.
	 */
	public static int MSG_PARAM_NUM = 10;
	public static int sqlBuffSize = 200;

	private List<Integer[]> msgIds = new LinkedList<Integer[]>();

	@Override
	public void doExtract() throws Exception {

		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory
				.getDBPool(getDataSourceId());
		if (pool != null) {
			StringBuilder sb = new StringBuilder();
			String[] colFilter = getFeilds();
			Map<String, String> colType = getColType();
			// The table cause is built for alias t1, which is why plain field names below get the
			// t1. prefix.
			String sql = pool.getBaseMeta().buildTriggerSelectSql(
					getPkcolName().split(","), colType, sqlBuffSize,
					pool.getSchemaName(), getTableName(), MSG_PARAM_NUM,
					getTableName(), getFetchSize() + 1, buildTableCause("t1"));

			if (colFilter != null && colFilter.length != 0) {

				for (String feilds : colFilter) {
					// A field holding a quote or " as " is a literal or aliased expression and
					// goes in as written, e.g. "'x' as flag" stays " 'x' as flag,", while "name"
					// becomes " t1.name,".
					if ((feilds.indexOf("'") == -1)
							&& (feilds.indexOf(" as ") == -1)) {
						sb.append(" t1.").append(feilds).append(",");
					} else {
						sb.append(" ").append(feilds).append(",");
					}
				}
			}
			// replace the wildcard column list with the configured fields
			if (sb.length() > 0) {
				// The substring drops the trailing comma; with no configured fields the query
				// keeps t1.*.
				sql = sql.replace("t1.*", sb.substring(0, sb.length() - 1));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("build a trigger sql :[{}] from source :[{}]",
						new Object[] { sql, getDataSourceId() });
			}

			// Cause values are bound positionally, so their order must match the placeholders in
			// the built where clause.
			Object[] parmas = getCauseValue().toArray();
			pool.doExtract(sql, parmas, new TriggerExtractCallBack(this));
		}
	}

	@Override
	public void doAfter() throws Exception {
		batchDeleteBcg();
	}

	private void batchDeleteBcg() throws Exception {
		if (getMsgIds().size() == 0) {
			return;
		} else {
			validayDataSource();
			BusinessDbPool pool = DataBasePoolFactory
					.getDBPool(getDataSourceId());
			if (pool == null) {
				throw new Exception("not found pool for this source :["
						+ getDataSourceId() + "]");
			}
			// Each Integer[] in msgIds is one parameter set for the single MsgId placeholder.
			if (null == msgIds || msgIds.size() == 0) {
				logger.warn(
						"this time not found msgId want to delete from BCG_MSG_DXP table");
			} else {
				String sql = "delete from BCG_MSG_DXP where 1=1 and MsgId=? ";
				int[] ret = pool.executeBatch(sql, msgIds);
				if (logger.isDebugEnabled()) {
					// This logs the number of batch entries, not the number of rows deleted.
					logger.debug(
							"this time delect :[{}] BCG_DXP key from :[{}]",
							new Object[] {
									(null == ret ? 0 : ret.length),
									getDataSourceId() });
				}
			}
		}
	}

	public List<Integer[]> getMsgIds() {
		return msgIds;
	}

	public void setMsgIds(List<Integer[]> msgIds) {
		this.msgIds = msgIds;
	}

}
