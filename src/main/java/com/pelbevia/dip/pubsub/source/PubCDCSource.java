/*
 * Pulls change rows from a CDC service in batches and publishes them to subscribers. doExtract
 * reads the CDC connection settings as JSON from the publish info and requests up to the CDC batch
 * size per call. Each row goes through getResultSetMetaData into per-destination row metadata, and
 * rows that can be sent go to doPubSendWork. Each time fetchSize rows have been counted, the
 * package is dispatched and the batch id is committed. The finally block dispatches the remaining
 * rows, and doAfterSendFile commits the last batch id and disconnects.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.cdc.CDCDataServiceImpl;
import com.pelbevia.cdc.CDCRowData;
import com.pelbevia.cdc.CDCServerParams;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.dip.util.JsonHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过cdc抽取数据
 *
 */
public class PubCDCSource extends AbstractPubDataSourceComponent {
	private static final Logger logger = LoggerFactory.getLogger(PubCDCSource.class);

	/**
	 * Batch id of the most recent fully processed CDC batch. It is committed after full packages
	 * and in doAfterSendFile, then reset to null.
	 */
	private String msgId = null;				//CDC的批次号
    private CDCDataServiceImpl cdcDataService;	//拉取CDC数据的服务接口
    private List<Object[]> cdcRowData;		//cdc获取的数据集
    String extractName = null;
    private String sourceDBType=null;
	public PubCDCSource() {
		super();
	}
	
	@Override
	public void doExtract() throws Exception {
		String cdcParams = this.getPubInfo().getCdcServerParams();
		CDCServerParams cdcSerevrParams=JsonHelper.fromJson(cdcParams, CDCServerParams.class);//CDC配置参数类
		int batchnum=cdcSerevrParams.getCdcBatchNum();//每次查询记录数
		int rowCount = 0;
		int sendNum=0;
		//每次抽取前，释放cdc批次号
		msgId=null;
		sourceDBType=DataBasePoolFactory.getDBPool(this.getDataSourceId()).getDbType();
		// Rows per package: when rowCount reaches it, the collected rows are dispatched. With zero
		// or a negative value the loop returns before any pull.
		int fetchSize = this.getFetchSize();
		//extract name即为ccd的订阅名
		extractName=cdcSerevrParams.getCdcExtractName();
		this.getFeilds();
		//通过源字段和目的字段列的对应关系转换
		Map<String,FieldChunk> fieldChunkMap=this.getFieldChunkMap();
		Map<String, DBExtractedDataProcessor> builderMap = this.getDataProcessors();//目地端
		// r counts every row sent over the whole run, for the batch total; tpm numbers the full
		// packages dispatched.
		int r=0;
		int tpm = 0;
		try {
			//创建与cdc组件进行数据拉取的服务接口
			cdcDataService=new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(),cdcSerevrParams.getCdcIP(),cdcSerevrParams.getCdcPort(),cdcSerevrParams.getCdcUser(),cdcSerevrParams.getCdcPWD());
			List<FieldChunk> pubFields = this.getPubInfo().getPubFields();
			Map<SubInfo, RowMetaData> rowMap=this.getDestRowMetaData();
			//拉取批次
			while (true) {
				if (rowCount >= fetchSize) {
					return;
				}
				// Never asks for more than what fills the current package: fetchSize 1000,
				// batchnum 300 and rowCount 900 give a request of 100.
				int batch=fetchSize - rowCount >= batchnum ? batchnum
						: fetchSize - rowCount;
				CDCRowData cdcRow= null;//获取源端数据
				cdcRow=cdcDataService.getData(extractName, batch);//通过cdc拉取数据，调用cdc接口抽取数据
				// A null batch id means the service has no more data, which ends the loop
				// normally.
				if(cdcRow.getBatchID()==null){
					break;
				}
				//打印订阅名及本次批次号
				logger.info("subname: ["+cdcSerevrParams.getCdcSubName()+"] ,     batch ID of this query: "+cdcRow.getBatchID());
                //获取抽取转化后数据集合
                cdcRowData = cdcRow.getCdcRowData();
                // Shared by all rows of this CDC batch and passed to both the conversion and the
                // send step.
                Map<String, Boolean> rowInfo = new HashMap<String, Boolean>();
                //逐条处理数据，调用其它订阅的送数据单元进行推送
 				int size = cdcRowData.size();
 				for (int i = 0; i <size ; i++) {
					boolean b=getResultSetMetaData(cdcRowData.get(i),rowMap, rowInfo, pubFields,fieldChunkMap);
					//主键为空的数据行不发送，进行过滤
					if(b){
						doPubSendWork(rowMap, builderMap, rowInfo);
						sendNum++;
						r++;
					}
					// Filtered rows still count toward fetchSize, so a package can dispatch fewer
					// rows than fetchSize; its dnum is sendNum.
					rowCount++;
				}
                //从数据中抓取批次号，用于做成功标记处理，即批次号
                msgId = cdcRow.getBatchID();
                
				// Exact equality works because requests never overshoot fetchSize. After dispatch
				// the counters restart and the batch id is committed, so the next pull continues
				// after it.
				if (rowCount == fetchSize) {
					tpm++;
					this.getPackageInfo().setDnum(sendNum);
					this.getPackageInfo().setTpm(tpm);
					dispatcherToSub(builderMap);
					rowCount = 0;
					sendNum = 0;
					if (msgId != null && extractName != null) {
						//返回完整的一个批次号，CDC配置文件中存储抓取数据的位置，下次再抽取时用到
						this.cdcDataService.commitBatchData(extractName, msgId);
					}
					//此处不重置msgId，因为有可能会正好抽取了fetchsize条记录，但还有更多批次的记录
				}
				logger.info("Query Data End for subname ["+cdcSerevrParams.getCdcSubName()+"]..........");
			}
			logger.info("No More Data for subname ["+cdcSerevrParams.getCdcSubName()+"]..........");
		} catch (Exception e) {
			logger.error("get data from TongCDC error : ", e);
			throw new Exception(e);
		} finally {
			// Flushes rows sent since the last full package, marking tpm -1 when fewer than
			// fetchSize rows were counted.
			if (builderMap != null) {
				if (sendNum > 0) {
					if (rowCount < fetchSize) {
						this.getPackageInfo().setTpm(-1);
					}
					this.getPackageInfo().setDnum(sendNum);
					dispatcherToSub(builderMap);
				}
        	}
        	// Total is the count of this final package only, while the batch total grows by every
        	// row sent in the run.
        	this.setTotal(sendNum);
        	this.setBatchTotal(this.getBatchTotal() + r);
        	/**TODO 1。当异常以后是否应该需要清空CDC数据位置而清空msgId这样，下次再拉取时，再次抽取此批msgId的数据
        	 * 		2。哪种情况下清空
        	 */
        	doAfterSendFile();
		}

	}
	/**
	 * 将CDC获取的操作类型设置到各目的行元数据
	 * @param opType
	 * @param rowMap
	 */
	private void warpRowOpType(String opType,Map<SubInfo, RowMetaData> rowMap){
        Iterator<Map.Entry<SubInfo, RowMetaData>> it=rowMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SubInfo, RowMetaData> ent=it.next();
            ent.getValue().setOpType(opType);
        }
    }

	/**
	 * 将一行CDC数据转换为各目的端的列元数据，主键为空时返回false
	 */
	private boolean getResultSetMetaData(Object[] data,Map<SubInfo, RowMetaData> rowMap, Map<String, Boolean> rowInfo,List<FieldChunk> pubFields,Map<String,FieldChunk> fieldChunkMap) throws Exception {
      // 获取表结构对象值，最后一列为操作类型
      String operType = ((String) data[data.length - 1]);
      warpRowOpType(operType, rowMap);
      // Values are matched to pubFields by position, so a CDC row lists columns in pubFields order
      // and then the operation type; two fields give a row of three elements.
      int index = 0;
      for (FieldChunk field : pubFields) {
          String name = field.getName();
          Object valueFromCDC = data[index];
          index++;
          Object value=null;
          ColumnMetaData cmd = new ColumnMetaData();
          //目的列类型与源列同，因为只支持同类型操作
          String typeName = field.getTypename();
          cmd.setColumnTypName(typeName);
          int dbType=DbVauleUtils.convertTypeFromString(typeName);
          cmd.setDbType(dbType);
          cmd.setName(name);
          if ("1".equalsIgnoreCase(field.getIsPk())) {
              cmd.setPkcolumn(true);
              // The caller skips the whole row on false, though fields before this key were
              // already passed to filterSubMetadata.
              if(valueFromCDC==null){
              	return false;
              }
          } else {
              cmd.setPkcolumn(false);
          }
          // The comparison ignores case; any other operation type passes every column.
          if("delete".equalsIgnoreCase(operType)){
              // 删除时只处理主键字段的值
              if(cmd.isPkcolumn()){
                  value=DbVauleUtils.convertValueFromTongCDC(dbType, valueFromCDC,sourceDBType);
                  cmd.setValue(value);
                  filterSubMetadata(cmd, rowMap, rowInfo, fieldChunkMap);
              }
              continue;
          }
          value=DbVauleUtils.convertValueFromTongCDC(dbType, valueFromCDC,sourceDBType);
          cmd.setValue(value);
          filterSubMetadata(cmd, rowMap, rowInfo, fieldChunkMap);
      }
   return true;
	}

	@Override
	public void doAfter() throws Exception {
		{
			super.dispose();
		}

	}
	//数据发送至目的端之后执行此方法
	public void doAfterSendFile() throws Exception{
		if(cdcRowData!=null){
			cdcRowData.clear();
			cdcRowData=null;
		}
		// commitData marks the last batch as done. The finally block disconnects and clears the
		// service and msgId even if the commit throws, so the next doExtract opens a new
		// connection.
		try {
			if(msgId!=null&&extractName!=null){
				this.cdcDataService.commitData(extractName, msgId);
			}
		} finally {
			if(cdcDataService!=null){
				cdcDataService.disConnect();
			}
			msgId=null;
			cdcDataService=null;
		}
	}

}
