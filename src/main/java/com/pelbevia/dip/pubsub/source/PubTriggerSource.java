/*
 * Asynchronous incremental publishing source that reads rows tied to entries in the BCG_MSG_DXP
 * table. doExtract gets a trigger query from the pool's metadata, swaps its t1.* column list for
 * the configured fields, and streams results into PubTriggerExtractCallBack. The msgId list is
 * exposed through accessors. When the run ends, doAfter deletes those ids from BCG_MSG_DXP in one
 * batch.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.select.PubTriggerExtractCallBack;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增量异步抽取
 * 使用条件：1.订阅方之间源端有联动
 * 		  2.订阅方从一个发布源在时间上有延迟
 * 		  3.使用BCG_MSG_DXP数据表
 */
public class PubTriggerSource extends AbstractPubDataSourceComponent{
	private static final Logger logger = LoggerFactory.getLogger(PubTriggerSource.class);
	/**
	 * Both values are public static and passed unchanged to buildTriggerSelectSql.
	 */
	public static int MSG_PARAM_NUM=10;
	public static int sqlBuffSize=200;
	private List<Integer[]> msgId = new LinkedList<Integer[]>();//BCG_MSG_DXP 的msgId
	@Override
	public void doExtract() throws Exception {
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		if(pool != null){
			StringBuilder sb = new StringBuilder();
			String[] colFilter = this.getFeilds();
			String sql = pool.getBaseMeta().buildTriggerSelectSql(this.getPkArray(), this.getColType(), sqlBuffSize, pool.getSchemaName(), this.getTableName(), MSG_PARAM_NUM, this.getTableName(),this.getFetchSize()+1, buildTableCause("t1"));
			if(colFilter!=null&&colFilter.length!=0){
				for (String feilds : colFilter) {	
					//需要加前缀表名t1，这里是异步触发增量，因此要加left on 为了区分数据表和msg_dxp表的列名，因此要指定一下表的别名
					//因为有常量，因此要过滤
					if(feilds.indexOf("'")==-1&&feilds.indexOf(" as ")==-1){
						sb.append(" ").append("t1.").append(feilds).append(",");
					}else{
						sb.append(" ").append(feilds).append(",");
					}
					
				}
			}
			sql=sql.replace("t1.*,", sb.toString());
			if (logger.isDebugEnabled()) {
				logger.debug("build a pub trigger sql [{}]", sql);
			}
			Object[] parmas = this.getCauseValue().toArray();
			pool.doExtract(sql, parmas, new PubTriggerExtractCallBack(this));
		}
	}

	@Override
	public void doAfter() throws Exception {
		// 事务完毕后,删除无用的bcg表信息
		batchDeleteBcg();
	}

	/**
	 * 删除某一个数据源在bcg_dxp表里涉及的key
	 * 
	 * @throws Exception
	 */
	private void batchDeleteBcg() throws Exception {
		validayDataSource();
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(this.getDataSourceId());
		// Unlike the extract step, a missing pool here raises an exception.
		if (pool == null) {
			throw new Exception("not found pool for this source :[" +this.getDataSourceId() + "]");
		}
		// When no ids were collected, a warning is logged and nothing is deleted.
		if(this.msgId == null || this.msgId.size() == 0 ){
			logger.warn("this time not found msgId want to delete from BCG_MSG_DXP table");
			return;
		}
		String sql = "delete from BCG_MSG_DXP where 1=1 and MsgId=? ";
		int[] ret = pool.executeBatch(sql, this.msgId);
		logger.info("this time delete :[{}] BCG_DXP key from :[{}]", ret == null ? 0 : ret.length, this.getDataSourceId());
	}

	public List<Integer[]> getMsgId() {
		return msgId;
	}

	public void setMsgId(List<Integer[]> msgId) {
		this.msgId = msgId;
	}
	
}
