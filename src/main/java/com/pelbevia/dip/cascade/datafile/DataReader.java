/*
 * Reads a file of Base64 text lines, turning each line into a RowData by decoding it and passing
 * the bytes to RowData.forBytes. init must run before iterating: it opens the stream and loads the
 * first line into the shared line field. next parses that buffered line and then replaces it with
 * the following one, so hasNext only checks whether a line is buffered. close releases the stream.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.cascade.datafile.common.Encode;
import com.pelbevia.dip.cascade.datafile.common.PlatformBase64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * 类DataReader.java名称：Java文件读取类<br>
 * 用途：文件读取类<br>
 * 描述：<br>
 *     按行读取文件，并将每行解析为RowData对象<br>
 * 
 * @param <T> 行数据类型
 */
public class DataReader<T extends RowData>
    implements Iterator<T>
{

    private File file;

    private BufferedReader br = null;

    /**
     * One-line lookahead holding the raw Base64 text that next will parse, or null once the file
     * is exhausted or could not be opened.
     */
    private String line;

    /**
     * 构造器
     * 
     * @param filePath
     */
    protected DataReader(String filePath)
    {
        this.file = new File(filePath);
    }

    /**
     * 构造器
     * 
     * @param file
     */
    protected DataReader(File file)
    {
        this.file = file;
    }

    @Override
    public boolean hasNext()
    {
        if (line != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public T next()
    {
        // This instance only receives the forBytes call; forBytes returns a new deserialized
        // object and leaves this one unchanged.
        RowData data = new RowData();
        IllegalStateException failure = null;
        try
        {
            data = data.forBytes(PlatformBase64.decode(line));
        }
        catch (Throwable e)
        {
            System.err.println("将读取的行数据解析为RowData对象失败：" + e);
            failure = new IllegalStateException("将读取的行数据解析为RowData对象失败", e);
        }

        // The next line is read even when parsing failed, so a caller that catches the exception
        // can keep iterating past the bad row.
        try
        {
            line = br.readLine();
        }
        catch (IOException e)
        {
            System.err.println("读取下一行数据失败：" + e);
        }
        if (failure != null)
        {
            throw failure;
        }
        return (T) data;
    }

    @Override
    public void remove()
    {

    }

    /**
     * 初始化，打开文件并读取第一行；第一行无法解析时跳过
     */
    protected void init()
    {

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName(Encode.encode)));
            line = br.readLine();
            // Trial parse of the first line, with the result thrown away. If it fails, the second
            // line replaces the first without being checked, so at most one leading line is
            // skipped.
            try
            {
                RowData data = new RowData();
                data = data.forBytes(PlatformBase64.decode(line));
                data = null;
            }
            catch (Throwable e)
            {
                line = br.readLine();
            }
        }
        catch (Exception e)
        {
            // Any failure to open or read leaves line null, so hasNext returns false and the
            // reader behaves as an empty file.
            System.out.println("文件" + file.getPath() + "不存在，先创建文件");
        }
    }

    /**
     * 关闭
     */
    public void close()
    {

        if (br != null)
        {
            try
            {
                br.close();
            }
            catch (IOException e)
            {
                System.err.println("关闭文件流失败：" + e);
            }
        }
        // Nulling br makes a second close do nothing.
        br = null;
    }
}
