/*
 * Timestamp-based incremental extraction: builds a select from the stored TimeStampCond, binds the
 * last recorded time as lower bound and the database's current time as upper bound after the
 * condition values, calls ModelUtils.refreshTimestamp, then streams rows through
 * TimeStampExtractCallBack. doAfter only validates the data source.
 */
package com.pelbevia.dip.schedule.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.TimeStampExtractCallBack;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.busionmodel.ModelUtils;
import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;
import com.pelbevia.dip.util.DbVauleUtils;

import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampSource extends BaseExtractComponent {

	private static final Logger logger = LoggerFactory.getLogger(TimestampSource.class);

	@Override
	public void doAfter() throws Exception {

		this.validayDataSource();
	}

	@Override
	public void doExtract() throws Exception {

		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		if (pool != null) {
			TimeStampCond tc = ModelUtils.getTimestampCondMap(this);
			String sql = pool.getBaseMeta().buildTimestampSelectSql(tc, this.getFetchSize(), pool.getSchemaName());

			Map<String, String> colType = this.getColType();
			// The declared type of the timestamp column decides how both bound times are
			// converted, so they match the column's type.
			String rtType = colType.get(this.getTimestampName());
			int type = DbVauleUtils.convertTypeFromString(rtType);
			Object ov = DbVauleUtils.convertValueByType(type, tc.getLastTime().toString());
			// The lower bound is appended here and the upper bound after it, which must match the
			// placeholder order of the built SQL.
			this.getCauseValue().addLast(ov);
			if (logger.isDebugEnabled()) {
				logger.debug("build a timestamp sql [{}]", sql);
			}
			Object[] parmas = this.getCauseValue().toArray();

			// The database's current time caps the window, so one run reads only rows up to that
			// moment.
			Timestamp dbCurrentTime = this.getNextTime();// 获取数据库的时间戳

			/*
			 * 添加最大时间限制，避免一次性获取大量的数据
			 */
			Timestamp old = tc.getLastTime();
			ModelUtils.refreshTimestamp(this.getPropId(), tc);

			logger.debug("dbCurrentTime[{}], old[{}] ", new Object[] { dbCurrentTime, old });
			Object maxTv = DbVauleUtils.convertValueByType(type, dbCurrentTime.toString());
			Object oldv = DbVauleUtils.convertValueByType(type, old.toString());
			logger.info("dbCurrentTime[{}], oldv[{}] ", new Object[] { maxTv, oldv });
			this.getCauseValue().addLast(maxTv);

			parmas = this.getCauseValue().toArray();
			String paramsStr = "";
			for (int i = 0; i < parmas.length; i++) {
				paramsStr = new StringBuilder(String.valueOf(paramsStr)).append(parmas[i]).append(" ").toString();
			}
			logger.debug("select sql :[{}] parmas :[{}] ", new Object[] { sql, paramsStr });

			pool.doExtract(sql, parmas, new TimeStampExtractCallBack(this));
		}
	}

}
