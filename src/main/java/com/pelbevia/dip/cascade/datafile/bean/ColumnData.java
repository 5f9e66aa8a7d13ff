package com.pelbevia.dip.cascade.datafile.bean;

import java.io.Serializable;

/**
 * 类 ColumnData.java<br>
 * 描述：一列数据：列名、值、数据库类型(java.sql.Types)及是否主键<br>
 */
public class ColumnData
    implements Serializable
{

    private static final long serialVersionUID = 8572022786272648095L;

    /** 列名 */
    private String name;

    /** 列值 */
    private Object value;

    /** 数据库类型，java.sql.Types */
    private int dbType;

    /** 是否主键列 */
    private boolean pkcolumn;

    public ColumnData()
    {

    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * @return the dbType
     */
    public int getDbType()
    {
        return dbType;
    }

    /**
     * @param dbType the dbType to set
     */
    public void setDbType(int dbType)
    {
        this.dbType = dbType;
    }

    /**
     * @return the pkcolumn
     */
    public boolean isPkcolumn()
    {
        return pkcolumn;
    }

    /**
     * @param pkcolumn the pkcolumn to set
     */
    public void setPkcolumn(boolean pkcolumn)
    {
        this.pkcolumn = pkcolumn;
    }
}
