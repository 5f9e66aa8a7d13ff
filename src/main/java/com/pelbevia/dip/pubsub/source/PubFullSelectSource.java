/*
 * Full-table publishing source: every run selects all rows matching the table condition, with no
 * record of what was sent before. doExtract builds the query with buildFullsql and streams results
 * into PubFullExtractCallBack, with the condition values as parameters. doAfter resets a trigger
 * flag when it is set and drops the pubRows buffer.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.database.select.PubFullExtractCallBack;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.ScheduleJobContext;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全量发送，每次抽取配置文件里的所有数据，而不考虑是否发送过。
 * 组成sql语句：select * from table_name t [where t.name = 'fy' and result.name = 'AH'];
 *
 */
public class PubFullSelectSource extends AbstractPubDataSourceComponent {
	private static final Logger logger = LoggerFactory.getLogger(PubFullSelectSource.class);
	public PubFullSelectSource() {
		super();

	}
	@Override
	public void doExtract() throws Exception {
		validayDataSource();
		BusinessDbPool DBPool = DataBasePoolFactory.getDBPool(getDataSourceId());
		// With no pool for the data source, nothing is extracted and no error is raised.
		if(DBPool != null){
			String sql = buildFullsql(DBPool.getSchemaName());
			if (logger.isDebugEnabled()) {
				logger.debug("build a pub full select sql :[{}]", sql);
			}
			DBPool.doExtract(sql, getCauseValue().toArray(), new PubFullExtractCallBack(this));
		}
	}
	
	
	@Override
	public void doAfter() throws SQLException {
		// A trigger flag of 1 is reset to 0 in pub_resource, and the scheduler context is told to
		// update its cached flag. Failures are only printed, so pubRows is cleared either way.
		if(getTriggerFlag()==1){
			String sql="update pub_resource p set p.triggerFlag=0 where p.id=?";
			try {
				int uptNum = SystemJdbcTemplate.executeSqlupdate(sql,this.getPubInfo().getPubId());
				if(uptNum>0){
					logger.info("update triggerFlag success by pubResourceId :[{}] ", this.getPubInfo().getPubId());
				}else{
					logger.info("update triggerFlag fail by pubResourceId :[{}] ", this.getPubInfo().getPubId());
				}
				//center接受消息更新缓存里的trigger标志位
				ScheduleJobContext.getInstance().updateTriggerFlag(this.getPubInfo().getPubId(), "pub");
				logger.info("send msg to center to update triggerFlag by pubResourceId :[{}] ", this.getPubInfo().getPubId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.pubRows.clear();
		this.pubRows=null;
	}
	/**
	 * 构建全量发布源端SQL
	 * @param schemaName
	 * @return
	 */
	private String buildFullsql(String schemaName){
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		String[] colFilter = this.getFeilds();
		if(colFilter!=null&&colFilter.length!=0){
			// Entries containing a quote are constants and stay unprefixed. Fields id and 'A' as
			// k, schema s and table tb give select  t.id, 'A' as k from s.tb t  where 1=1,
			// followed by the condition text.
			for (String feilds : colFilter) {
				//加'为常量
				if(feilds.indexOf("'")!=-1){
					sb.append(" ").append(feilds).append(",");
				}else{
					sb.append(" ").append("t.").append(feilds).append(",");
				}

			}
			// Removes the trailing comma after the last field.
			sb.delete(sb.length()-1, sb.length());
		}else{
			sb.append(" ").append("t.*").append(" ");
		}
		sb.append(" from ");
		if(null != schemaName && !"".equals(schemaName)){
			sb.append(schemaName+".");
		}
		sb.append(this.getTableName()).append(" ").append("t").append(" ");
		// The fixed where 1=1 lets the text from buildTableCause be appended as it is.
		sb.append(" ").append("where 1=1").append(" ");
		sb.append(buildTableCause("t"));
		return sb.toString();
	}
	
}
