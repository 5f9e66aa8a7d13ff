/*
 * Builds a new column object by copying every field of a ColumnData, for use in a RowMetaData row.
 */
package com.pelbevia.dip.cascade.datafile.bean;

/**
 * 类 ColumnMetaData.java<br>
 * 描述：RowMetaData的列对象，由ColumnData复制而来<br>
 */
public class ColumnMetaData
    extends ColumnData
{

    private static final long serialVersionUID = 1L;

    /**
     * 构造器
     * 
     * @param column
     */
    public ColumnMetaData(ColumnData column)
    {
        this.setDbType(column.getDbType());
        this.setName(column.getName());
        // The value reference is shared rather than cloned, so a mutable value object is seen by
        // both columns.
        this.setValue(column.getValue());
        this.setPkcolumn(column.isPkcolumn());
    }
}
