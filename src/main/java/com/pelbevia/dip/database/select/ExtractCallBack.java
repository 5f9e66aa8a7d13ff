/*
 * Streams a query's rows into the extract component's data processors, turning each row into a
 * RowMetaData and flushing the rows in numbered packages of fetch-size rows. doExtract drives the
 * cursor, package numbering and throttling, and calls nextRow for each row. nextRow applies
 * dictionary transforms, sends referenced files, renames columns to destination fields and appends
 * configured extra fields. Subclasses keep the component from the constructor but replace
 * doExtract. The component must be a BaseExtractComponent, since doExtract casts it before any
 * query runs.
 */
package com.pelbevia.dip.database.select;

import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.component.database.DataExtractComponent;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractCallBack {
    
    static Logger logger = LoggerFactory.getLogger(ExtractCallBack.class);
    
    protected DataExtractComponent dataExtractComponent;
    
    public ExtractCallBack(DataExtractComponent dataExtractComponent){
        
        this.dataExtractComponent = dataExtractComponent;
    }
    
    /**
     * seq numbers packages from 1, r counts rows read, and noSendr counts rows written since the
     * last flush. The finally block uses noSendr to tell whether a partial package remains.
     */
    public void doExtract(String sql,Object[] parmas,Connection conn) throws Exception{
        BaseExtractComponent model = (BaseExtractComponent)dataExtractComponent;
        model.initDataProcessors();
        PreparedStatement pst = null;
        ResultSet rs=null;
        int seq = 1;
        int r = 0;
        int noSendr = 0;
        int fetchSize = model.getFetchSize();
        Map<String, CloumnRelease> colMap = model.getColMap();
        try{
            pst = conn.prepareStatement(sql);
            // The driver is found by a substring match on its lowercased name. With the MySQL
            // Connector/J driver, a fetch size of Integer.MIN_VALUE makes it stream rows instead
            // of buffering the whole result.
            if(conn.getMetaData().getDriverName().toLowerCase().indexOf("mysql")!=-1){
                // 创建只读游标
                pst.setFetchSize(Integer.MIN_VALUE);  
                pst.setFetchDirection(ResultSet.FETCH_REVERSE);   
            }
            // Parameters are bound by position from JDBC index 1; a null or empty array binds
            // nothing.
            if (parmas != null && parmas.length != 0) {
                for (int i = 0; i < parmas.length; i++) {
                    pst.setObject(i + 1, parmas[i]);
                }
            }
            rs = pst.executeQuery();
            while (rs.next()) {
                r++;
                // A row count one past a multiple of fetchSize means the previous package is full,
                // so it is flushed before this row is written. With fetchSize 100, row 101 flushes
                // rows 1 to 100 as package 1. With fetchSize 1, r % 1 is always 0, so this branch
                // never fires and the block below takes over.
                if (r != 1 && (r % fetchSize == 1)) {
                    model.getPackageInfo().setPseq(seq);
                    model.getPackageInfo().setDnum(fetchSize);
                    model.processDataFile(false);
                    // New processors must be set up after each flush so that the next row has
                    // somewhere to be written.
                    model.initDataProcessors();
                    seq++;
                    noSendr = 0;
                }
                RowMetaData rmi = nextRow(model, rs,colMap);
                model.writeRowData(rmi);
                noSendr++;
                rmi = null;
                // With fetchSize 1 each row is flushed at once, leaving noSendr at 0, so the
                // finally block calls processDataFile(true) instead of sending another package.
                if (fetchSize == 1) {
                    model.getPackageInfo().setPseq(seq);
                    model.getPackageInfo().setDnum(fetchSize);
                    model.processDataFile(false);
                    model.initDataProcessors();
                    seq++;
                    noSendr = 0;
                }
                model.setTotal(r);
                model.setBatchTotal(r);

                /**
                 * 上传过程文件时文件大小判断
                 */
                ProcessSendProxy proxy = ProcessMetaManager
                        .getSendMeta(model.getPropId());
                // Returning still runs the finally block, which sends the rows already written as
                // the last package.
                if (proxy.isBreak()) {
                    return;
                }
                // Holds the read loop, rechecking the file size after each wait, until the proxy
                // stops reporting a limit.
                while (proxy.isLimit()) {
                    logger.debug("process " + proxy.getId() + " file size (" + proxy.getFileSize() + ") over limit! into sleep "
                            + MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
                    proxy.checkFileSize();
                }
            }
        }catch (Throwable th) {
            throw new Exception(th);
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
            // The closing call always runs with the current seq, the unsent row count and tpm -1.
            // It passes true only when no rows are pending, such as after an empty result or with
            // fetchSize 1.
            model.getPackageInfo().setPseq(seq);
            model.getPackageInfo().setDnum(noSendr);
            model.getPackageInfo().setTpm(-1);
            if (noSendr > 0) {
                model.processDataFile(false);
            } else {
                model.processDataFile(true);
            }
        }
    }
    
    /**
     * Builds one RowMetaData for the current cursor row: the query columns in order, minus those
     * with no destination name, followed by the configured new fields.
     */
    private RowMetaData nextRow(BaseExtractComponent model , ResultSet rs,
            Map<String, CloumnRelease> colMap) throws Exception {
        RowMetaData rmi = new RowMetaData();
        rmi.setDestName(model.getDestTableName());
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        ColumnMetaData cm = null;
        for (int i = 0; i < count; i++) {
            cm = new ColumnMetaData();
            int type = meta.getColumnType(i + 1);
            String name = meta.getColumnName(i + 1);
            String typeName = meta.getColumnTypeName(i+1);
            cm.setColumnTypName(typeName);
            Object v = DbVauleUtils.convertValueFromDb(type, name, rs);
            if("YEAR".equalsIgnoreCase(typeName)){
                v = DateUtil.parseYearDate(v);
            }
            /**
             * 回调字段处理
             */
            if (v != null) {
                // The dictionary transform applies only to non-null values of columns with a
                // function configured. It also replaces the JDBC type with the one derived from
                // the configured dtype.
                CloumnRelease cr = colMap.get(name);
                if (cr != null && cr.isFunc()) {
                    String dicFile = cr.getFunc();
                    type = DbVauleUtils.convertTypeFromString(cr.getDtype());
                    v = DictionaryComponent.getInstance()
                            .fieldTransformation(dicFile, type, v);
                }
            }

            cm.setDbType(type);
            cm.setValue(v);

            /**
             * 路径信息处理
             */
            if (model.checkFileSign(name)) {
                // The value is cast to String, and an empty path sends nothing. Example: path
                // a/b/c.txt under resource path /res gives fullPath /res + separator + a/b/c.txt,
                // and oldSubPath a/b if the last separator is found at index 3. Without a resource
                // path the stored path is used as is and oldSubPath stays empty.
                String path = (String) v;
                if (!StringUtils.isEmpty(path)) {
                    String fullPath = "";
                    String oldSubPath = "";
                    if (StringUtils.isNotEmpty(model.getResPath())) {
                        fullPath = model.getResPath() + File.separator + path;
                        if (FtpFileUtils.lastIndexOpFileSep(path) != -1) {
                            oldSubPath = path.substring(0, FtpFileUtils
                                    .lastIndexOpFileSep(path));
                        }

                    } else {
                        fullPath = path;
                    }
                    model.sendFiles(fullPath, model.getDestPath(), model
                            .getPropId(), oldSubPath);
                }
            }
            // 判断是否包含多个主键
            if (model.checkedMultiplePk(name)) {
                cm.setPkcolumn(true);
            }
            // Renaming comes after file sending and key marking, so a column with no destination
            // name is dropped from the row but its file is still sent.
            String destname = model.getDestFieldName(name);
            if (StringUtils.isEmpty(destname)) {
                cm = null;
                continue;
            }

            name = destname;
            cm.setName(name);
            cm.setNewField(false);
            cm.setIsFun(false);
            rmi.getColumns().add(cm);

        }
        // A function field keeps its raw configured value. Other new fields are converted using
        // the JDBC type derived from their configured rtype.
        List<CloumnRelease> list = model.getNewFeilds();
        if (list != null && list.size() > 0) {
            for (CloumnRelease cr : list) {
                String name = cr.getRname();
                cm = new ColumnMetaData();
                cm.setNewField(true);
                cm.setColumnTypName(cr.getRtype());
                cm.setPkcolumn(false);
                int type = DbVauleUtils.convertTypeFromString(cr.getRtype());
                cm.setDbType(type);
                if (cr.isFun()) {
                    cm.setValue(cr.getFieldVal());
                    cm.setIsFun(true);
                } else {
                    Object v = DbVauleUtils.convertValueByType(type,
                            cr.getFieldVal());
                    cm.setValue(v);
                    cm.setIsFun(false);
                }

                // 判断列名转换
                String destname = model.getDestFieldName(name);
                if (StringUtils.isEmpty(destname)) {
                    cm = null;
                    continue;
                }

                name = destname;
                cm.setName(name);

                rmi.getColumns().add(cm);
            }

        }

        return rmi;
    }

}
