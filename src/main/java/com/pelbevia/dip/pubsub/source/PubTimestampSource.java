/*
 * Incremental publishing source that selects rows whose timestamp column lies between the previous
 * run's time and the database's current time. doExtract takes the shared TimeStampCond and binds
 * the condition values plus a lower and an upper bound. It counts the rows in that window and,
 * when there are any, streams them into PubTimeStampExtractCallBack. doAfter releases the
 * condition by prop id and drops pubRows. refreshTime moves the stored time back one unit when
 * more rows share that time than the condition recorded.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.PubTimeStampExtractCallBack;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.busionmodel.ModelUtils;
import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;
import com.pelbevia.dip.util.DbVauleUtils;

import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubTimestampSource extends AbstractPubDataSourceComponent{
	private static final Logger logger = LoggerFactory.getLogger(PubTimestampSource.class);
	@Override
	public void doExtract() throws Exception {
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(getDataSourceId());
		if(pool != null){
			//获取前次抽取时间戳对象公共对象,只获取，不删除
			TimeStampCond tc=ModelUtils.getTimestampCondMap(this);
			String sql = pool.getBaseMeta().buildTimestampSelectSql(tc,this.getFetchSize(), pool.getSchemaName());
			//时间类型转换定型
			Map<String, String> colType = this.getColType();
			String rtType = colType.get(this.getTimestampName());
			// Bounds are converted to the timestamp column's own type, looked up by name in the
			// column type map, before binding.
			int type=DbVauleUtils.convertTypeFromString(rtType);
			// The last time is appended after the cause values, then the current DB time,
			// so the lower bound precedes the upper bound in the parameter list.
			Object ov = DbVauleUtils.convertValueByType(type, tc.getLastTime().toString());
			this.getCauseValue().addLast(ov);
			if (logger.isDebugEnabled()) {
				logger.debug("build a pub timestamp sql [{}]", sql);
			}
			Object[] parmas = this.getCauseValue().toArray();
			//查询数据库当前时间
			Timestamp dbCurrentTime = this.getNextTime();
			Timestamp old=tc.getLastTime();
			//更新时间戳对象
			ModelUtils.refreshTimestamp(getPropId(), tc);
			logger.debug("dbCurrentTime[{}], old[{}] ",new Object[]{dbCurrentTime,old});
			Object maxTv = DbVauleUtils.convertValueByType(type, dbCurrentTime.toString());
			//查询前时间戳的时间
			Object oldv = DbVauleUtils.convertValueByType(type, old.toString());
			logger.info("dbCurrentTime[{}], oldv[{}] ",new Object[]{maxTv,oldv});
			this.getCauseValue().addLast(maxTv);
			parmas = this.getCauseValue().toArray();
			//反馈此次抓取条数
			long t = pool.getCount("select count(*) from "+pool.getSchemaName()+"."+this.getTableName()+" where "+tc.getTimeStampName()+">=? and "+tc.getTimeStampName()+"<=?", new Object[]{oldv,maxTv});
			if(t==0){
				logger.debug("get count[{}].",t);
				return;
			}
			this.setTotal((int)t);
			logger.debug("this time get data :[{}] rows between :[{}] and :[{}]",new Object[]{t,oldv.toString(),maxTv.toString()});
			// Joins the parameters only for the debug log.
			String tt = "";
			for (int i = 0; i < parmas.length; i++) {
				tt=tt+parmas[i]+" , ";
			}
			logger.debug("select sql :[{}] parmas :[{}] ",new Object[]{sql,tt});
			pool.doExtract(sql, parmas, new PubTimeStampExtractCallBack(this));
		}
	}
	@Override
	public void doAfter() throws Exception {
		//抽取完成后释放对象到公共区
		ModelUtils.releaseStampCond(getPropId());
		//丢弃掉临时区数据
		this.pubRows.clear();
		this.pubRows=null;
	}
	public void refreshTime() throws Exception{
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(getDataSourceId());
		if (pool != null) {
			long timeUnit = pool.getBaseMeta().getTimeStampUnit();
			TimeStampCond cond = ModelUtils.releaseStampCond(getPropId());
			// c is maxCount minus the rows found at the stored time. For example, maxCount 3 and 5
			// rows give -2, so the time moves back one unit and the next window covers that
			// instant again.
			int c = checkedPoint(cond, pool);
			// 没取全，需要重新调整时间戳
			if (c < 0) {
				Timestamp newT = new Timestamp(cond.getLastTime().getTime() - timeUnit);
				cond.setLastTime(newT);
				logger.info("this time lost concurrent rows :[{}] next try again ..", c);	
			}
			/** 去除对象引用 */
			cond = null;
		}
	}
	/** 刷新时间戳前需要先核对一下旧时间戳上所有取出来的数据 */
	private int checkedPoint(TimeStampCond cond, BusinessDbPool pool) {
		String check = "select count(*) from " + pool.getSchemaName() + "."
				+ this.getTableName() + " where " + this.getTimestampName() + "=?";
		// A null count gives 0, which leaves the time unchanged.
		Long r = pool.getCount(check, new Object[] { cond.getLastTime() });
		if (r != null) {
			return cond.getMaxCount() - r.intValue();
		}
		return 0;
	}
}
