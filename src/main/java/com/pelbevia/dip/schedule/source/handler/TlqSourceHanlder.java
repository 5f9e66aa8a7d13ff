/*
 * Writes each extracted row into the data file of each subscription it was prepared for, after
 * asking the publishing component to send any attachment files the row names. handPubSource walks
 * the row map keyed by subscription, picks the processor registered under the subscription id, and
 * uses rowSign to either write or discard the row. sendAttchFile resolves each attachment's path
 * against the publication's relative path.
 */
package com.pelbevia.dip.schedule.source.handler;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqSourceHanlder implements SourceHandler {
    private static final Logger logger = LoggerFactory.getLogger(TlqSourceHanlder.class);

    @Override
    public String getType() {
        return "tlqSource";
    }

    @Override
    public void handPubSource(Map<SubInfo, RowMetaData> rowMap,
                              Map<String, DBExtractedDataProcessor> builderMap,
                              BaseExtractComponent am, Map<String, Boolean> rowSign) {
        Iterator<Map.Entry<SubInfo, RowMetaData>> it = rowMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SubInfo, RowMetaData> ent = it.next();
            SubInfo subInfo = ent.getKey();
            RowMetaData rmd = ent.getValue();
            DBExtractedDataProcessor builder = builderMap.get(subInfo.getSubId());
            // Rows with null or empty columns are skipped, attachments included.
            if (rmd.getColumns() != null && rmd.getColumns().size() != 0) {
                try {
                    Boolean b = rowSign.get(subInfo.getSubId());
                    // A missing flag counts as true, so only an explicit false discards the row.
                    if (b==null || b) {
                        //判断是否含有附件列发送附件文件
                        this.sendAttchFile(rmd, am, subInfo);
                        builder.writeMessage(rmd);
                        // Clearing the columns keeps a reused RowMetaData from being written
                        // twice, since empty rows fail the check above.
                        rmd.getColumns().clear();//写入后清除columns数据
                    } else {
                        //该订阅被标记为失败，丢弃本行数据
                        rmd.getColumns().clear();
                        rmd.getFileAttch().clear();
                    }
                } catch (IOException e) {
                    logger.error("write pub rmd error : ", e);
                }

            }
        }
    }

    private void sendAttchFile(RowMetaData rmd, BaseExtractComponent model, SubInfo subInfo) {
        // The extract component must be an AbstractPubDataSourceComponent; any other type throws
        // ClassCastException, which handPubSource does not catch.
        AbstractPubDataSourceComponent apc = (AbstractPubDataSourceComponent) model;
        Iterator<Map.Entry<String, Object>> it = rmd.getFileAttch().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> ent = it.next();
            // Each entry is removed before it is sent, so the row's attachment map empties as the
            // loop runs.
            it.remove();
            String name = ent.getKey();
            Object v = ent.getValue();
            String absPath = apc.getPubInfo().getRelativePath();
            String oldSubPath="";
            // A blank publication path, or the text "null" in any case, means the value is used as
            // the whole path and oldSubPath stays empty.
            if ("null".equalsIgnoreCase(absPath) || StringUtils.isBlank(absPath)) {
                absPath = v.toString();
            } else {
                // For example, "pub" and "a/b/c.txt" give "pub" + separator + "a/b/c.txt". The
                // value must be a String here, because of the cast. If lastIndexOpFileSep returns
                // 3, oldSubPath is "a/b"; if it returns -1, oldSubPath stays empty.
                absPath = absPath + File.separator + v.toString();
                String tempPath=(String)v;
                int index =FtpFileUtils.lastIndexOpFileSep(tempPath);
                if(index!=-1){
                    oldSubPath=tempPath.substring(0,FtpFileUtils.lastIndexOpFileSep(tempPath));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("find attch file column :[{}],absPath:[{}],subPath:[{}],oldSubPath:[{}] info for subId:[{}]--->pubId:[{}]",
                        new Object[]{name, absPath, subInfo.getRelativePath(), oldSubPath,subInfo.getSubId(), apc.getPubInfo().getPubId()});
            }
            //发PUB端取附件
            apc.sendAttchFile(subInfo,absPath,subInfo.getRelativePath(),apc.getPubInfo().getPubId(),oldSubPath);
        }
    }

}
