/*
 * Holds one row of data: an operation type string and a list of column objects. As an
 * Externalizable, it writes opType and then columns as objects, and reads them back in the same
 * order. toSotreBytes and forBytes wrap this in standard Java object serialization to produce and
 * parse the byte arrays stored in data files. The getter and setter share the column list by
 * reference.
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
import java.util.LinkedList;
import java.util.List;

/** 
 * 类 RowData.java<br>
 * 描述：操作类型：jsrc同步过来的操作类型，target使用这个来设置目标端数据操作类型<br>
 * 该类保存一行数据对象<br>
 */
public class RowData<T extends ColumnData>
    implements Externalizable
{

    /**
     * Changing this value makes previously stored bytes fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8572022786272638095L;

    /** 数据的列数据 */
    private List<T> columns = new LinkedList<T>();

    /**
     * 数据操作类型
     */
    private String opType;

    /**
     * @return the columns
     */
    public List<T> getColumns()
    {
        return columns;
    }

    /**
     * @return the opType
     */
    public String getOpType()
    {
        return opType;
    }

    /**
     * @param columns the columns to set
     */
    public void setColumns(List<T> columns)
    {
        this.columns = columns;
    }

    /**
     * @param opType the opType to set
     */
    public void setOpType(String opType)
    {
        this.opType = opType;
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The field order here must match readExternal. The list is written as one object, so
        // every ColumnData in it must itself be serializable.
        out.writeObject(opType);
        out.writeObject(columns);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Deserialization first calls the public no-argument constructor and then this method. The
        // casts are unchecked, so element types are not checked here.
        String opType = (String)in.readObject();
        List<T> columns = (List<T>)in.readObject();

        this.setOpType(opType);
        this.setColumns(columns);
    }

    /**
     * 将对象转化为存储要求的二进制流
     * 
     * @return 序列化后的字节数组，失败时抛出IllegalStateException
     */
    @SuppressWarnings({"unused"})
    public byte[] toSotreBytes()
    {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // Goes through writeExternal, so the stream holds the class descriptor followed by
            // opType and columns.
            oos.writeObject(this);
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            System.out.println("将RowData转化为二进制数组失败，异常信息为：" + e);
            // Any failure is rethrown unchecked, so callers such as DataWriter.writeMessage see an
            // IllegalStateException.
            throw new IllegalStateException("将RowData转化为二进制数组失败", e);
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
                System.out.println("关闭流失败，异常信息为：" + ie);
            }
        }
    }

    @SuppressWarnings({"unused"})
    public RowData forBytes(byte[] bb)
        throws Throwable
    {
        // A null array gives null instead of throwing. An empty or corrupt array makes
        // ObjectInputStream throw, and the exception propagates to the caller.
        if (bb == null)
        {
            return null;
        }
        ObjectInputStream ois = null;
        try
        {
            ois = new ObjectInputStream(new ByteArrayInputStream(bb));
            // The result is a new object built from the stream and this instance is untouched, so
            // callers must use the return value.
            return (RowData)ois.readObject();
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
                System.out.println("关闭流失败，异常信息为：" + ie);
            }
        }
    }
}
