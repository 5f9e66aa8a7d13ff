/*
 * Holds a logic node id, a data source id and a data payload kept as an XML string, with no
 * parsing or checks; each field is null until set.
 */
package com.pelbevia.dip.beans;

public class DataStruct {

    private String logicNodeId;
    private String dataSourceId;
    private String dataXml;

    public String getLogicNodeId() {
        return logicNodeId;
    }

    public void setLogicNodeId(String logicNodeId) {
        this.logicNodeId = logicNodeId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
