/*
 * Appends RowData records to a file, one Base64 line per row, in the format DataReader parses
 * back. The constructor opens the file in append mode and keeps any open failure in openError
 * instead of throwing. That failure surfaces on the first writeMessage call as the cause of its
 * exception. Each write is flushed at once and increments rowSize, which counts only the rows
 * written by this instance.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.cascade.datafile.common.Encode;
import com.pelbevia.dip.cascade.datafile.common.PlatformBase64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DataWriter
{
    private File file;

    private BufferedWriter writer;

    private Exception openError;

    private int rowSize;

    /**
     * 构造器，创建文件
     * 
     * @param filePath
     */
    protected DataWriter(String filePath)
    {
        file = new File(filePath);

        try
        {
            // Passing true appends to an existing file and creates it if absent, so rows from
            // earlier writers are kept.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Encode.encode));
        }
        catch (UnsupportedEncodingException e)
        {
            openError = e;
            System.err.println("创建文件失败：" + e);
        }
        catch (FileNotFoundException e)
        {
            openError = e;
            System.err.println("创建文件失败：" + e);
        }

    }

    /**
     * 追加写入RowData信息到文件末尾
     * 
     * @param rm
     */
    public void writeMessage(RowData rm)
        throws Exception
    {
        // rowData必须要有pk
        List<ColumnData> columns = rm.getColumns();

        // Rows without any primary-key column are rejected before the file is touched; an empty
        // column list fails this check too.
        boolean pk = false;
        for (ColumnData column : columns)
        {
            if (column.isPkcolumn())
            {
                pk = true;
                break;
            }
        }

        if (!pk)
        {
            throw new Exception("this RowData haven’t pk!");
        }

        // writer is null both when opening failed and after close, so writing after close also
        // ends here, with a null cause.
        if (writer == null)
        {
            throw new Exception("文件流未打开：" + file, openError);
        }

        // Serialized bytes may contain line-break bytes, so they are Base64-encoded and the line
        // break written next marks the end of the record.
        writer.write(PlatformBase64.encode(rm.toSotreBytes()));
        writer.newLine();

        // Flushing per row puts each record in the file before the method returns.
        writer.flush();
        rowSize++;
    }

    /**
     * 关闭
     */
    public void close()
    {
        try
        {
            if (writer != null)
            {
                writer.flush();
                writer.close();
                writer = null;
            }
        }
        catch (Exception e)
        {
            System.err.println("关闭文件流失败：" + e);
        }
    }

    /**
     * @return the rowSize
     */
    public int getRowSize()
    {
        return rowSize;
    }

}
