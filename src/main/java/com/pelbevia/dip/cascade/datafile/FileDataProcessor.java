/*
 * Combines a DataReader and a DataWriter over a file holding one record per line. The file
 * constructors open a reader at once for iteration through hasNext and next. The no-argument
 * constructor leaves the reader null, and those methods then print to stderr and return false or
 * null. readRowDatas replaces the current reader with a fresh one on the given path and drains it,
 * and each append likewise replaces the writer. close releases whichever streams are open.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 使用换行作为行分割，将RowData序列化填入行，读取时解析为RowData对象。<br>
 * RowData调用public byte[] toSotreBytes()，二次封装为base64字符串
 * （序列化结果可能含有分割符），然后加入文件。文件读取会转化为RowData对象<br>
 * 
 */
public class FileDataProcessor
{
    private DataReader<RowData> dataIterator = null;
    /**
     * Package-private and rebuilt on every append, so it holds only the writer from the latest
     * call.
     */
    DataWriter dataWriter = null;

    public FileDataProcessor(String filePath)
    {
        this.dataIterator = new DataReader<RowData>(filePath);
        this.dataIterator.init();
    }

    public FileDataProcessor(File file)
    {
        this.dataIterator = new DataReader<RowData>(file);
        this.dataIterator.init();
    }
    
    public FileDataProcessor()
    {

    }

    /**
     * 将RowData追加写入文件中
     * 
     * @param filePath 文件路径，如果创建文件的时候文件不存在，填写的原路径
     * @param rowData
     * @throws Exception 
     */
    public void appendAndWriteRowData(String filePath, RowData rowData)
        throws Exception
    {

        // Closing the previous writer flushes and releases its file before a new one is opened,
        // possibly on a different path.
        if (dataWriter != null)
        {
            dataWriter.close();
        }
        // Open failures do not throw here; they surface from writeMessage below.
        dataWriter = new DataWriter(filePath);
        try
        {
            dataWriter.writeMessage(rowData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 加载文件中的rowDatas，形成一个List返回
     * @param filePath
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<RowData<ColumnData>> readRowDatas(String filePath)
    {
        List<RowData<ColumnData>> rowDatas = new ArrayList<RowData<ColumnData>>();
        if (dataIterator != null)
        {
            // Any previous reader, including the one from a constructor, is closed and discarded,
            // so an iteration in progress through next ends.
            dataIterator.close();
        }
        dataIterator = new DataReader<RowData>(filePath);
        dataIterator.init();

        // A row that fails to parse makes next throw IllegalStateException, which is not caught
        // here and ends the whole load. A missing file gives an empty list because hasNext is
        // false at once.
        while (dataIterator.hasNext())
        {
            RowData rowData = dataIterator.next();
            rowDatas.add(rowData);
        }
        return rowDatas;
    }



    /**
     * 判断文件是否有下一行，使用迭代器方式，如果未使用带文件参数的构造器，则返回false
     */
    public boolean hasNext()
    {
        if(dataIterator == null){
            System.err.println("使用迭代器方法，请使用FileDataProcessor(String filePath)构造器构造对象");
            return false;
        }
        return dataIterator.hasNext();
    }

    /**
     * 获取文件中下一条RowData，使用迭代器方式，如果未使用带文件参数的构造器，则返回null
     */
    public RowData next()
    {
        if(dataIterator == null){
            System.err.println("使用迭代器方法，请使用FileDataProcessor(String filePath)构造器构造对象");
            return null;
        }
        return dataIterator.next();
    }

    /**
     * 资源回收，释放输入、输出流
     */
    public void close()
    {
        if (dataIterator != null)
        {
            dataIterator.close();
        }
        if (dataWriter != null)
        {
            dataWriter.close();
        }
    }

}
