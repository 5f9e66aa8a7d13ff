/*
 * Reads one chunk of a sign-driven publish/subscribe extraction. Up to the component's fetch size
 * rows are split per subscriber and written, and the chunk is dispatched once, in the finally
 * block. One extra row is read only to learn whether more data follows, which decides whether the
 * package is marked last. getResultSetMetaData also stores the sign column's JDBC type and
 * collects primary-key values per column on the component.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.source.PubSignChunkSource;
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
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubSignExtractCallBack extends ExtractCallBack{
    
    private static final Logger logger = LoggerFactory.getLogger(PubSignExtractCallBack.class);
    
    public PubSignExtractCallBack(DataExtractComponent dataComponent){
        super(dataComponent);
    }
    

    @Override
    public void doExtract(String sql,Object[] parmas,Connection conn) throws Exception{
        PubSignChunkSource model = (PubSignChunkSource)dataExtractComponent;
        Map<String, DBExtractedDataProcessor> dataProcessors = model.getDataProcessors();
        PreparedStatement pst = null;
        ResultSet rs=null;
        Map<SubInfo, RowMetaData> rowMap = model.getDestRowMetaData();
        int fetchSize = model.getFetchSize() + 1; //多取一条，用于判断是否还有后续数据
        Map<String,FieldChunk> fieldChunkMap = model.getFieldChunkMap();
        try{
            pst = conn.prepareStatement(sql);
            if(conn.getMetaData().getDriverName().toLowerCase().indexOf("mysql")!=-1){
                // 创建只读游标
                pst.setFetchSize(Integer.MIN_VALUE);  
                pst.setFetchDirection(ResultSet.FETCH_REVERSE);   
            }
            if (parmas != null && parmas.length != 0) {
                for (int i = 0; i < parmas.length; i++) {
                    pst.setObject(i + 1, parmas[i]);
                }
            }
            int r = 0;
            rs = pst.executeQuery();
            Map<String,Boolean> rowInfo = new HashMap<String,Boolean>();
            while (rs.next()) {
                r++;
                //已达到批量上限，多出的一条不处理，直接返回并发送
                if(r == fetchSize){
                    rowInfo.clear();
                    model.setTotal(r);
                    model.setBatchTotal(model.getBatchTotal() + r - 1);
                    return;
                }
                getResultSetMetaData(model, rs, rowMap,rowInfo,fieldChunkMap);
                model.doPubSendWork(rowMap,dataProcessors,rowInfo);
                rowInfo.clear();
                // total holds the number of processed rows, which the finally block compares with
                // fetchSize.
                model.setTotal(r);
                
                /**
                 * 上传过程文件时文件大小判断
                 */
                ProcessSendProxy proxy = ProcessMetaManager
                        .getSendMeta(model.getPropId());
                if (proxy.isBreak()) {
                    // Breaking still adds r to the batch total.
                    break;
                }
                while (proxy.isLimit()) {
                    logger.debug("process " + proxy.getId() + " file size (" + proxy.getFileSize() + ") over limit! into sleep "
                            + MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    proxy.checkFileSize();
                }
            }
            // This is reached when the cursor runs out or on a break. Every one of the r rows was
            // processed, so all of them count toward the batch total.
            model.setBatchTotal(model.getBatchTotal() + r);
        }catch (Exception e) {
            logger.error("doSelect error : ", e);
            throw new Exception(e);
        }finally{
            try{
                if(rs != null){
                    rs.close();
                    rs = null;
                }
                if(pst != null){
                    pst.close();
                    pst = null;
                }
            }catch(SQLException e){
                logger.error("error",e);
            }
            // Dispatch needs processors and a positive total. A chunk shorter than fetchSize, e.g.
            // 40 rows against 101, means the query ran out, so tpm is set to -1 to mark the
            // package last. Because this sits in finally, it also runs after an exception.
            if(dataProcessors!=null && model.getTotal() > 0L){
                if(model.getTotal() < fetchSize){
                    model.getPackageInfo().setTpm(-1);
                }
                model.dispatcherToSub(dataProcessors);
            }
        }
    }
    
    
    private void getResultSetMetaData(PubSignChunkSource model , ResultSet rs,
            Map<SubInfo, RowMetaData> rowMap,Map<String, Boolean> rowInfo, Map<String,FieldChunk> fieldChunkMap) throws Exception {
        ResultSetMetaData colMeta = rs.getMetaData();
        int count = colMeta.getColumnCount();
        ColumnMetaData cmd = null;
        for(int i = 0 ; i < count ; i++){
            cmd = new ColumnMetaData();
            int type = colMeta.getColumnType(i+1);
            String name = colMeta.getColumnName(i + 1);
            // The sign column is matched ignoring case, and its JDBC type is stored again on every
            // row.
            if(name.equalsIgnoreCase(model.getSignName())){
                model.setKeyType(type);
            }
            Object values = DbVauleUtils.convertValueFromDb(type, name, rs);
            String typeName = colMeta.getColumnTypeName(i+1);
            if("YEAR".equalsIgnoreCase(typeName)){
                values = DateUtil.parseYearDate(values);
            }
            cmd.setColumnTypName(typeName);
            cmd.setDbType(type);
            cmd.setValue(values);
            cmd.setName(name);
            if (model.validyPk(name)) {
                cmd.setPkcolumn(true);
                // Each key column's value is appended to a list stored under the column name, and
                // the list is created on first use. After the loop each list holds that column's
                // values in row order.
                List<Object> idv = (List) model.getPkValue().get(name);
                if (idv == null) {
                    idv = new LinkedList<Object>();
                }
                idv.add(values);
                model.getPkValue().put(name, idv);
            }
            model.filterSubMetadata(cmd, rowMap,rowInfo,fieldChunkMap);
        }
    }
}
