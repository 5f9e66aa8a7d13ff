/*
 * Extracts a whole query for a publish/subscribe source. Each row is split per subscriber into the
 * component's RowMetaData map and written through its data processors, which are dispatched in
 * fetch-size packages. doExtract handles the cursor, batching and throttling, and
 * getResultSetMetaData passes each column to the component's subscriber filter. clearBuilderMap
 * disposes of the processors when nothing is left to dispatch. Unlike the base class, no
 * destination renaming, dictionary transform or file sending happens here.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubFullExtractCallBack extends ExtractCallBack{
    
    private static final Logger logger = LoggerFactory.getLogger(PubFullExtractCallBack.class);
    
    public PubFullExtractCallBack(DataExtractComponent dataComponent){
        super(dataComponent);
    }
    
    @Override
    public void doExtract(String sql,Object[] parmas,Connection conn) throws Exception{
        AbstractPubDataSourceComponent model = (AbstractPubDataSourceComponent)dataExtractComponent;
        // processors may be null. In that case every dispatch and cleanup step is skipped, though
        // rows still go to doPubSendWork.
        Map<String, DBExtractedDataProcessor> processors = model.getDataProcessors();
        Map<SubInfo, RowMetaData> rowMap = model.getDestRowMetaData();
        PreparedStatement pst = null;
        ResultSet rs=null;
        int seq = 1;
        int r = 0;
        int noSendr = 0;
        int fetchSize = model.getFetchSize();
        Map<String,FieldChunk> fieldChunkMap = model.getFieldChunkMap();
        try {
            pst = conn.prepareStatement(sql);
            if (conn.getMetaData().getDriverName().toLowerCase().indexOf(
                    "mysql") != -1) {
                // 创建只读游标
                pst.setFetchSize(Integer.MIN_VALUE);
                pst.setFetchDirection(ResultSet.FETCH_REVERSE);
            }
            if (parmas != null && parmas.length != 0) {
                for (int i = 0; i < parmas.length; i++) {
                    pst.setObject(i + 1, parmas[i]);
                }
            }
            rs = pst.executeQuery();
            // rowInfo is reused across rows and cleared after each row is sent, so flags never
            // carry over to the next row.
            Map<String, Boolean> rowInfo = new HashMap<String, Boolean>();
            while (rs.next()) {
                r++;
                //分批逻辑:达到批量大小后进行发放
                if (r != 1 && (r % fetchSize == 1) && processors != null) {
                    model.getPackageInfo().setPseq(seq);
                    model.getPackageInfo().setDnum(fetchSize);
                    //持久化功能
                    model.dispatcherToSub(processors);
                    //重新获取处理器
                    processors = model.getDataProcessors();
                    noSendr = 0;
                    seq++;
                }
                getResultSetMetaData(model, rs, rowMap, rowInfo,fieldChunkMap);
                model.doPubSendWork(rowMap,processors,rowInfo);
                noSendr++;
                rowInfo.clear();
                // With fetchSize 1, every row is dispatched at once and noSendr is left at 0, so
                // the finally block clears the processors instead of sending again.
                if (fetchSize == 1 && processors!=null) {
                    model.getPackageInfo().setPseq(seq);
                    model.getPackageInfo().setDnum(fetchSize);
                    model.dispatcherToSub(processors);
                    processors = model.getDataProcessors();
                    noSendr = 0;
                    seq++;
                }
                model.setTotal(r);
                model.setBatchTotal(r);
                
                /**
                 * 上传过程文件时文件大小判断
                 */
                ProcessSendProxy proxy = ProcessMetaManager
                        .getSendMeta(model.getPropId());
                // Returning still runs the finally block, which dispatches any rows written since
                // the last package.
                if (proxy.isBreak()) {
                    return;
                }
                while (proxy.isLimit()) {
                    logger.debug("process " + proxy.getId() + " file size (" + proxy.getFileSize() + ") over limit! into sleep "
                            + MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    proxy.checkFileSize();
                }
            }
        }catch (Exception e) {
            logger.error("doSelect error : ", e);
            throw new Exception(e);
        }finally{
            // Failures in the final dispatch or cleanup are logged and swallowed, so they never
            // replace an exception thrown from the loop.
            if(processors != null){
                try{
                    // Pending rows go out as the final package with tpm -1. When none are pending,
                    // for example after an empty result, the unused processors are cleared and no
                    // package is marked final.
                    if (noSendr > 0) {
                        model.getPackageInfo().setPseq(seq);
                        model.getPackageInfo().setDnum(noSendr);
                        model.getPackageInfo().setTpm(-1);
                        model.dispatcherToSub(processors);
                    }else {
                        //回收资源
                        clearBuilderMap(processors);
                    }
                }catch(Exception e){
                    logger.error("last packet persistence error : ",e);
                }
            }
            // The connection argument is null, so only the statement and result set are passed.
            SystemJdbcTemplate.releaseConnection(pst, rs, null);
        }
    }
    
    
    /**
     * Reads each column of the current row under its source name and marks key columns through
     * validyPk. It then hands each column, with the row map, rowInfo and field chunks, to
     * filterSubMetadata.
     */
    private void getResultSetMetaData(AbstractPubDataSourceComponent model , ResultSet rs,
            Map<SubInfo, RowMetaData> rowMap,Map<String, Boolean> rowInfo, Map<String,FieldChunk> fieldChunkMap) throws Exception {
        ResultSetMetaData colMeta = rs.getMetaData();
        int count = colMeta.getColumnCount();
        ColumnMetaData cmd = null;
        for(int i = 0 ; i < count ; i++){
            cmd = new ColumnMetaData();
            int type = colMeta.getColumnType(i+1);
            String name = colMeta.getColumnName(i + 1);
            Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
            String typeName = colMeta.getColumnTypeName(i+1);
            if("YEAR".equalsIgnoreCase(typeName)){
                v = DateUtil.parseYearDate(v);
            }
            cmd.setColumnTypName(typeName);
            cmd.setDbType(type);
            cmd.setName(name);
            cmd.setValue(v);
            if (model.validyPk(name)) {
                cmd.setPkcolumn(true);
            }
            model.filterSubMetadata(cmd, rowMap,rowInfo,fieldChunkMap);
        }
    }
    
    /**
     * Each entry is removed through the iterator before it is disposed, which avoids a
     * ConcurrentModificationException and leaves the map empty. If dispose or deleteDataFile
     * throws, the remaining entries stay in the map.
     */
    private void clearBuilderMap(Map<String,DBExtractedDataProcessor> builderMap){
        Iterator<Map.Entry<String, DBExtractedDataProcessor>> it = builderMap
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DBExtractedDataProcessor> ent = it.next();
            it.remove();
            DBExtractedDataProcessor tsc = ent.getValue();
            tsc.dispose();
            tsc.deleteDataFile();
            tsc = null;
        }
    }

}
