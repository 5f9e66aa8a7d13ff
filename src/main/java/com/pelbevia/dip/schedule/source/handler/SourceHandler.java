/*
 * Contract for handlers that place one extracted row per subscription into that subscription's
 * file writer.
 */
package com.pelbevia.dip.schedule.source.handler;

import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.message.RowMetaData;

import java.util.Map;

public interface SourceHandler {
    public String getType();

    /**
     * builderMap and rowSign are keyed by subscription id.
     */
    public void handPubSource(Map<SubInfo, RowMetaData> rowMap,Map<String, DBExtractedDataProcessor> builderMap, BaseExtractComponent am,
                              Map<String, Boolean> rowSign);
}
