/*
 * Full extraction of a table: builds one select over all or selected columns of the configured
 * table plus the inherited condition clause and streams the result through ExtractCallBack.
 * doAfter resets the trigger flag of this prop in res_prop and notifies the schedule context, but
 * only when the trigger flag is 1.
 */
package com.pelbevia.dip.schedule.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.database.select.ExtractCallBack;
import com.pelbevia.dip.schedule.ScheduleJobContext;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全量抽取
 */
public class FullSource extends BaseExtractComponent {

	private static final Logger logger = LoggerFactory.getLogger(FullSource.class);

	@Override
	public void doAfter() throws Exception {
		// Failures in the reset are printed and not rethrown, so doAfter never fails because of
		// them.
		if (this.getTriggerFlag() == 1) {
			String flagSql = "update res_prop p set p.triggerFlag=0 where p.dbid=?";
			try {
				int uptNum = SystemJdbcTemplate.executeSqlupdate(flagSql, this.getPropId());
				if (uptNum > 0) {
					logger.info("update node triggerFlag success by propId :[{}] ", this.getPropId());
				} else {
					logger.info("update node triggerFlag fail by propId :[{}] ", this.getPropId());
				}
				// 通知中心更新触发标志
				ScheduleJobContext.getInstance().updateTriggerFlag(this.getPropId(), "prop");
				logger.info("send msg to center to update triggerFlag by propId :[{}] ", this.getPropId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Entries without a quote or " as " get the alias prefix, others such as literals or aliased
	 * expressions are kept as written; fields {"id", "'x' as c"} produce "select  t.id, 'x' as c
	 * from schema.table t  where 1=1 " followed by the condition text.
	 */
	private String buildFullsql(String schemaName) {

		StringBuilder sb = new StringBuilder();
		sb.append("select ");

		String[] colFilter = this.getFeilds();

		if ((colFilter == null) || (colFilter.length == 0)) {
			sb.append(" t.* ");
		} else {
			for (String feilds : colFilter) {
				if ((feilds.indexOf("'") == -1) && (feilds.indexOf(" as ") == -1))
					sb.append(" t.").append(feilds).append(",");
				else {
					sb.append(" ").append(feilds).append(",");
				}
			}

			// Drops the comma left after the last field.
			sb.delete(sb.length() - 1, sb.length());
		}
		sb.append(" from ");
		if ((schemaName != null) && (!schemaName.equals(""))) {
			sb.append(new StringBuilder(String.valueOf(schemaName)).append(".").toString());
		}

		sb.append(this.getTableName()).append(" t ");
		// A fixed where clause lets the condition text from buildTableCause be appended as is.
		sb.append(" where 1=1 ");

		String tcause = this.buildTableCause("t");
		sb.append(tcause);

		return sb.toString();
	}

	@Override
	public void doExtract() throws Exception {
		this.validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		if (pool != null) {
			String sql = buildFullsql(pool.getSchemaName());
			logger.debug("build a full select sql :[{}],from source:[{}]", new Object[] { sql, this.getDataSourceId() });

			// Condition values are bound in list order, which must match the placeholder order in
			// the condition text.
			Object[] parmas = this.getCauseValue().toArray();
			pool.doExtract(sql, parmas, new ExtractCallBack(this));
		}
	}
}
