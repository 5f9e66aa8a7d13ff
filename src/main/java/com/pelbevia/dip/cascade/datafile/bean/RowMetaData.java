/*
 * Holds one synchronized row: the operation type and column list inherited from RowData, plus the
 * destination table name, destination data source id, error text, primary key map and file
 * attachment map. Rows are built from a RowData<ColumnData> by copying each column, turned into
 * bytes by toSotreBytes and restored by forBytes, both through Java serialization. Because the
 * class is Externalizable, only destName, destSourceId, opType and columns survive that round
 * trip: a restored row has null errorInfo and pkInfo and a fresh empty fileAttch.
 */
package com.pelbevia.dip.cascade.datafile.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * 类 RowMetaData.java<br>
 * 描述：操作类型：jsrc同步过来的操作类型，target使用这个来设置目标端数据操作类型<br>
 * 该类保存一行数据对象<br>
 */
public class RowMetaData
    extends RowData<ColumnMetaData>
    implements Externalizable, Cloneable
{

    private static final long serialVersionUID = 8572022786272668095L;

    /**
     * 目标端表名称，如果是别名，使用别名
     */
    private String destName;

    /**
     * 目标端数据源sourceId
     */
    private String destSourceId;

    /**
     * 错误消息
     */
    private String errorInfo;

    /**
     * 主键信息
     */
    private Map<String, Object> pkInfo;

    /**
     * 文件附件信息
     */
    private Map<String, Object> fileAttch = new HashMap<>();


    /**
     * 构造器
     */
    public RowMetaData()
    {

    }

    /**
     * 构造器
     * 
     * @param rowData
     */
    public RowMetaData(RowData<ColumnData> rowData)
    {
        // Copies the op type first, then wraps each source column in a new ColumnMetaData, in
        // source order, and adds it to this row's column list. The column values stay shared with
        // the source.
        this.setOpType(rowData.getOpType());
        Iterator<ColumnData> Columns = rowData.getColumns().iterator();
        while (Columns.hasNext())
        {
            ColumnData column = Columns.next();
            ColumnMetaData metaColumn = new ColumnMetaData(column);
            this.getColumns().add(metaColumn);
        }
    }

    /**
     * @return the errorInfo
     */
    public String getErrorInfo()
    {
        return errorInfo;
    }

    /**
     * @param errorInfo the errorInfo to set
     */
    public void setErrorInfo(String errorInfo)
    {
        this.errorInfo = errorInfo;
    }

    /**
     * @return the destName
     */
    public String getDestName()
    {
        return destName;
    }

    /**
     * @param destName the destName to set
     */
    public void setDestName(String destName)
    {
        this.destName = destName;
    }

    /**
     * @return the destSourceId
     */
    public String getDestSourceId()
    {
        return destSourceId;
    }

    /**
     * @param destSourceId the destSourceId to set
     */
    public void setDestSourceId(String destSourceId)
    {
        this.destSourceId = destSourceId;
    }

    /**
     * @return the pkInfo
     */
    public Map<String, Object> getPkInfo()
    {
        return pkInfo;
    }

    /**
     * @param pkInfo the pkInfo to set
     */
    public void setPkInfo(Map<String, Object> pkInfo)
    {
        this.pkInfo = pkInfo;
    }

    /**
     * @return the fileAttch
     */
    public Map<String, Object> getFileAttch()
    {
        return fileAttch;
    }

    /**
     * @param fileAttch the fileAttch to set
     */
    public void setFileAttch(Map<String, Object> fileAttch)
    {
        this.fileAttch = fileAttch;
    }

    /**
     * Writes exactly four objects in a fixed order that readExternal reads back in the same order,
     * so any new field must be added to both methods together.
     */
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeObject(destName);
        out.writeObject(destSourceId);
        out.writeObject(getOpType());
        out.writeObject(getColumns());
    }

    /**
     * Runs on an instance made by the public no-arg constructor, which Externalizable requires.
     * The unchecked cast assumes the stream holds the column list that writeExternal wrote.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        String destName = (String)in.readObject();
        String destSourceId = (String)in.readObject();
        String opType = (String)in.readObject();
        List<ColumnMetaData> columns = (List<ColumnMetaData>)in.readObject();

        this.setDestName(destName);
        this.setDestSourceId(destSourceId);
        this.setOpType(opType);
        this.setColumns(columns);
    }

    /**
     * 将对象转化为存储要求的二进制流
     * 
     * @return 序列化后的字节数组，失败时为空数组
     */
    @SuppressWarnings({"unused"})
    @Override
    public byte[] toSotreBytes()
    {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;
        try
        {
            // Serializing this object goes through writeExternal, so the bytes carry only the
            // destination fields, the op type and the columns.
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            // Any failure, such as a column value that cannot be serialized, gives an empty array
            // instead of an exception, so a length of 0 is the failure signal.
            return new byte[0];
        }
        finally
        {
            try
            {
                if (bos != null)
                {
                    bos.close();
                    bos = null;
                }
                if (oos != null)
                {
                    oos.close();
                    oos = null;
                }
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }
        }
    }

    @SuppressWarnings({"unused"})
    @Override
    public RowMetaData forBytes(byte[] bb)
        throws Throwable
    {
        // A null array returns null. An empty or corrupt array throws from the ObjectInputStream
        // constructor or from readObject, and that exception is rethrown to the caller after the
        // stream is closed.
        if (bb == null)
        {
            return null;
        }
        ObjectInputStream ois = null;
        try
        {
            ois = new ObjectInputStream(new ByteArrayInputStream(bb));
            // readObject rebuilds the row through the no-arg constructor and readExternal. The
            // cast then throws ClassCastException if the bytes hold another type.
            return (RowMetaData)ois.readObject();
        }
        catch (Throwable e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (ois != null)
                {
                    ois.close();
                    ois = null;
                }
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }
        }
    }
    
    /**
     * 克隆
     * 
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    protected Object clone()
        throws CloneNotSupportedException
    {
        // Stays protected, so code outside the class hierarchy copies a row through copySelf.
        return super.clone();
    }

    
    /**
     * 复制自身,返回一个新的对象
     *
     * @return
     */
    public RowMetaData copySelf()
    {
        try
        {
            // Returns null only when cloning is refused: the catch prints the stack trace instead
            // of throwing, so callers must handle null.
            return (RowMetaData)this.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("destName:" + destName);
        sb.append(",destSourceId:" + destSourceId);
        sb.append(",opType:" + getOpType());
        sb.append(",errorInfo:" + errorInfo);
        sb.append(",pkInfo:{");
        // Each entry prints as key[value] followed by a comma, and a null or empty map leaves the
        // braces empty.
        if (pkInfo != null && pkInfo.size() > 0)
        {
            for (Map.Entry<String, Object> entry : pkInfo.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                sb.append(key + "[" + value + "]");
                sb.append(",");
            }
        }
        sb.append("},");
        sb.append(",columns:{");
        for (ColumnData data : this.getColumns())
        {
            // Names and values are joined by string concatenation, so nulls print as the text
            // null; for example: id[7],name[null],
            sb.append(data.getName() + "[" + data.getValue() + "]");
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }
}
