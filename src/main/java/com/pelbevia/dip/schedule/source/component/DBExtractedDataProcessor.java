/*
 * Builds one local data file per extraction package and hands it to a local send cache. The
 * constructor opens the file in append mode and writes the JSON table header line. writeMessage
 * then appends each row as one Base64 line and counts it in rowSize, and dispose flushes and
 * closes the writer. cacheData (single destination) and sendPubDataFileToTlq (subscription) take
 * the file returned by the component's buildZip, record the row count in the package info and
 * store a DbCacheMsg describing the file. Failures inside that caching step are kept in error and
 * failMsg rather than thrown.
 */
package com.pelbevia.dip.schedule.source.component;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.message.SendDataFileMsg;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.schedule.source.message.TableMetaData;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.PlatFormBase64;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.message.ServerChannalEnmu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBExtractedDataProcessor {
	private static final Logger logger = LoggerFactory.getLogger(DBExtractedDataProcessor.class);
    /**
     * Starts as TLQTEMPPATH/<fileName>.dat and is replaced by whatever buildZip returns in
     * cacheData and sendPubDataFileToTlq, so getMsgfile and deleteDataFile see the replacement
     * afterwards.
     */
    private File msgfile;
    private TableMetaData tmetaData;
    private BufferedWriter writer;
    private String charsetName;
    /**
     * Counts the rows written by writeMessage, not the header; it becomes the package's Dnum and
     * decides whether deleteDataFile may remove the file.
     */
    private int rowSize;
    private RowMetaData rowMetaData;
    /**
     * Last Throwable caught while caching a file; each new failure overwrites the previous one.
     */
    private Throwable error;
    /**
     * Collects the SendDataFileMsg of each failed caching attempt over the life of this processor;
     * nothing here clears it.
     */
    private List<SendDataFileMsg> failMsg=new LinkedList<SendDataFileMsg>();

    public DBExtractedDataProcessor(TableMetaData tmetaData, String fileName,
                                    String charsetName) throws IOException {
        this.charsetName = charsetName;
        this.tmetaData = tmetaData;
        // For example, fileName "t1_001" becomes TLQTEMPPATH + separator + "t1_001.dat".
        this.msgfile = new File(FtpFileUtils.TLQTEMPPATH + File.separator+ fileName+ ".dat");
        // Append mode: if a file of that name already exists, the new header and rows are added
        // after its content instead of replacing it.
        this.writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(this.msgfile, true), charsetName));
        // The header is written before any row, so it precedes every row this instance writes.
        this.writeHeader(tmetaData);
    }

    public void writeHeader(TableMetaData tmetaData) throws IOException {
        writer.write(JsonHelper.toJson(tmetaData));
        writer.write("\r\n");
        writer.flush();
    }

    /**
     * Each row becomes one line: the row's store bytes, Base64-encoded, then CRLF. The flush after
     * every row pushes it to the file stream before dispose is called. rowSize is incremented only
     * after the write succeeds, so a failed write is not counted.
     */
    public void writeMessage(RowMetaData rm) throws IOException {
        writer.write(PlatFormBase64.encode(rm.toSotreBytes()));
        writer.write("\r\n");
        writer.flush();
        rowSize++;

    }



    public TableMetaData getTmetaData() {
        return tmetaData;
    }

    public void setTmetaData(TableMetaData tmetaData) {
        this.tmetaData = tmetaData;
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    public void setWriter(BufferedWriter writer) {
        this.writer = writer;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public File getMsgfile() {
        return msgfile;
    }

    public void setMsgfile(File msgfile) {
        this.msgfile = msgfile;
    }

    public int getRowSize() {
        return rowSize;
    }

    public RowMetaData getRowMetaData() {
        return rowMetaData;
    }

    public void setRowMetaData(RowMetaData rowMetaData) {
        this.rowMetaData = rowMetaData;
    }

    /**
     * Repeated calls do nothing once writer is null. A flush or close error is logged and
     * swallowed, and in that case writer stays non-null.
     */
    public void dispose() {
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
        } catch (Exception e) {
            logger.error("error : ", e);
        }
    }

    /**
     * Only removes the data file, under deleteDataFile's conditions; the writer is not closed
     * here.
     */
    public void clear() {
        this.deleteDataFile();

    }

    /**
     * 清除本地数据文件
     */
    public void deleteDataFile() {
        // Only a file with no rows (rowSize 0, header only) is removed; one with at least one row
        // is kept, and the result of delete is ignored.
        if (msgfile != null && msgfile.exists() && rowSize==0) {
            msgfile.delete();
        }
    }

    /**
     * 将本地数据文件放到本地缓存队列
     *
     * @param am
     * @throws IOException
     */

    public void cacheData(BaseExtractComponent am,TDipPropDestnode dest) throws IOException {
        Map<String, Object> properties = new HashMap<String, Object>();
        // Without a destination nothing is built or cached and nothing is added to failMsg; the
        // caller sees only this log line.
        if(dest == null) {
            logger.error("not found dest to send for this propId : [{}]",am.getPropId());
            return;
        }
        // All later names, paths and sizes come from the file buildZip returns. An IOException
        // here propagates, because it is raised before the try block.
        this.msgfile = am.buildZip(msgfile);
        properties.put(ControlParameters.FileExchangeParameters.FILE_NAME.name(), this.msgfile.getName());
        SendDataFileMsg fMsg = new SendDataFileMsg(this.msgfile.getPath());
        fMsg.setTableName(am.getTableName());
        fMsg.setDestNodeId(dest.getDestNodeId());


        DestsourceInfo df = new DestsourceInfo();
        df.setSubId(dest.getSubId());
        df.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        df.setPropId(am.getPropId());
        // The record count is the number of rows written: three writeMessage calls give Dnum 3,
        // which also becomes packageDataNum below.
        am.getPackageInfo().setDnum(this.getRowSize());  //包中记录数
        df.setDetail(am.getPackageInfo());


        df.setDestFileName(this.msgfile.getName());
        df.setDestSourceId(dest.getDatasourceId());
        df.setMngNodeId(am.getMngNodeId());
        df.setCascadeType(dest.getCascadeType());
        df.getCascadeData().putAll(dest.getCasecadeData());
        // df is captured as a JSON string at this point, and the whole map is serialised again
        // into the cache record's attachment below.
        properties.put("destsource", JsonHelper.toJson(df));
        properties.put("from", MngAgent.getSysConfiger().getLocalNodeCode());
        properties.put("to", dest.getDestNodeId());
        properties.put("channelId", ServerChannalEnmu.TLQ.toString());
        properties.put("mngNodeId",am.getMngNodeId());
        fMsg.setSendProp(properties);
        try {
            DbCacheMsg dcm = new DbCacheMsg();
            dcm.setPropid(am.getPropId());
            dcm.setDestNodeId(dest.getDestNodeId());
            // A true data-file state is stored as 1 and false as 0.
            dcm.setMsgState(am.isDataFilestate() ? 1 : 0);
            dcm.setMsgType("resend");
            dcm.setQueryBatchTime(am.getQueryBatchTime());
            dcm.setSubBatchTime(System.currentTimeMillis()); // 本次发送批次批次时间
            dcm.setAttchMsg(JsonHelper.toJson(properties));// 属性包
            dcm.setSeq(df.getDetail().getPseq());// 序列号
            dcm.setTpm(am.getPackageInfo().getTpm());
            dcm.setDataFileName(msgfile.getName());
            dcm.setOpTime(new Timestamp(new Date().getTime()));
            dcm.setPackageDataNum(am.getPackageInfo().getDnum());
            dcm.setOrderlyFlag(am.getOrderlyFlag());
            // getIsZip must hold a decimal integer; otherwise the NumberFormatException is caught
            // below and the file is recorded as failed.
            dcm.setIsZip(Integer.parseInt(am.getIsZip()));
            dcm.setDataType(0); // 0:数据包 1：表头
            dcm.setFileSize(msgfile.length());
            dcm.setDestServerId(dest.getDestServerId());
            dcm.setCascadeType(dest.getCascadeType());
            DbCacheMsgUtils.cacheMsg(dcm);

            // The process's send statistics grow by the file size only after cacheMsg returns,
            // because a throw there skips these lines.
            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(am.getPropId());
            sendProxy.addFileSize(this.msgfile.length());
            fMsg = null;
            logger.debug("The process[{}] send data file[{}] to node[{}],recordNum[{}],queryBatchTime[{}],seq[{}].",
                    new Object[]{am.getPropId(), this.msgfile.getPath(),
                            dest.getDestNodeId(), am.getPackageInfo().getDnum(), am.getQueryBatchTime(),am.getPackageInfo().getPseq()});
        }catch (Throwable e) {
            // Any Throwable is recorded instead of rethrown, the latest in error and its message
            // in failMsg, so callers learn of a failed cache only through getError or getFailMsg.
            setError(e);
            fMsg.setError(e.getMessage());
            failMsg.add(fMsg);


        }
    }

    /**
     * Follows the same caching path as cacheData, but the destination node, data source, server
     * and cascade settings come from subInfo, and the record also carries the subscription id and
     * user.
     */
    public void sendPubDataFileToTlq(BaseExtractComponent am, SubInfo subInfo,String pcId) throws IOException {
        Map<String, Object> properties = new HashMap<String, Object>();
        this.msgfile = am.buildZip(msgfile);
        DestsourceInfo df = new DestsourceInfo();
        df.setPropId(am.getPropId());
        am.getPackageInfo().setDnum(this.getRowSize());  //包中记录数
        df.setDetail(am.getPackageInfo());
        df.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        df.setDestFileName(this.msgfile.getName());
        df.setDestSourceId(subInfo.getSubsourceId());
        df.setSubId(subInfo.getSubId());
        df.setSubUserId(subInfo.getUserId());
        df.setMngNodeId(am.getMngNodeId());
        //级联数据
        df.setCascadeType(subInfo.getCascadeType());
        df.getCascadeData().putAll(subInfo.getCascadeData());

        properties.put(ControlParameters.FileExchangeParameters.FILE_NAME.name(), this.msgfile.getName());
        SendDataFileMsg fMsg = new SendDataFileMsg(this.msgfile.getPath());
        fMsg.setTableName(am.getTableName());
        fMsg.setDestNodeId(subInfo.getSubNodeId());
        properties.put("destsource", JsonHelper.toJson(df));
        properties.put("from", MngAgent.getSysConfiger().getLocalNodeCode());
        properties.put("to", subInfo.getSubNodeId());
        properties.put("channelId", ServerChannalEnmu.TLQ.toString());
        properties.put("mngNodeId",am.getMngNodeId());
        fMsg.setSendProp(properties);
        try {
            DbCacheMsg dcm = new DbCacheMsg();
            dcm.setPropid(am.getPropId());
            dcm.setSubId(subInfo.getSubId());
            dcm.setDestNodeId(subInfo.getSubNodeId());
            dcm.setDataFileName(msgfile.getName());
            dcm.setMsgState(am.isDataFilestate() ? 1 : 0);
            dcm.setQueryBatchTime(am.getQueryBatchTime());
            dcm.setSubBatchTime(System.currentTimeMillis()); // 本次发送批次批次时间
            dcm.setMsgType("resend");
            dcm.setAttchMsg(JsonHelper.toJson(properties));// 属性包
            dcm.setSeq(am.getPackageInfo().getPseq());// 序列号
            dcm.setTpm(am.getPackageInfo().getTpm());
            dcm.setOpTime(new Timestamp(new Date().getTime()));
            dcm.setPackageDataNum(am.getPackageInfo().getDnum());
            dcm.setOrderlyFlag(am.getOrderlyFlag());
            dcm.setIsZip(Integer.parseInt(am.getIsZip()));
            dcm.setDataType(0); // 0:数据包 1：表头
            dcm.setFileSize(msgfile.length());
            dcm.setDestServerId(subInfo.getSubServerId());
            dcm.setCascadeType(subInfo.getCascadeType());
            DbCacheMsgUtils.cacheMsg(dcm);

            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(am.getPropId());
            sendProxy.addFileSize(this.msgfile.length());
            logger.debug("The pubProcess[{}] send data file[{}] to node[{}],recordNum[{}],queryBatchTime[{}],seq[{}].",
                    new Object[]{am.getPropId(), this.msgfile.getPath(),
                            subInfo.getSubNodeId(), am.getPackageInfo().getDnum(), am.getQueryBatchTime(),am.getPackageInfo().getPseq()});
        }catch (Throwable e) {
            // As in cacheData, the failure is kept in error and failMsg, and here it is also
            // logged.
            setError(e);
            fMsg.setError(e.getMessage());
            failMsg.add(fMsg);
            logger.error("send pubprocess:["+am.getPropId()+"] data file to tlq error : ", e);


        }
    }

    /**
     * Stays null until a caching attempt fails.
     */
    public Throwable getError() {
                return error;
            }

    public void setError(Throwable error) {
                this.error = error;
            }

    public List<SendDataFileMsg> getFailMsg() {
                return failMsg;
            }
}
