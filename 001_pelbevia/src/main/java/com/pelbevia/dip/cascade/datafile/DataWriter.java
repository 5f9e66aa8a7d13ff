/*
 * Appends rows to a text file, one Base64-encoded line per RowData, using the configured charset,
 * and counts the rows this instance has written.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.cascade.datafile.common.Encode;
import com.pelbevia.dip.cascade.datafile.common.PlatformBase64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class DataWriter{

	//定义文件类的引用变量
	private File file;

	//定义字符输出流对象
	private BufferedWriter writer;

	//定义字段数据行的行数
	private int  rowSize;

	//接收文件路径，以追加方式创建字符输出流
	protected DataWriter(String filePath){

		file = new File(filePath);

		try {
			// Append mode keeps existing lines. If opening fails, the error is only printed and
			// writer stays null, so writeMessage later throws IOException.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Encode.encode));
		} catch (UnsupportedEncodingException e) {
			System.err.println("创建文件失败："+e);
		}catch (FileNotFoundException e) {
			System.err.println("创建文件失败："+e);
		}

	}

	//将RowData行数据对象保存到本地文件中
	public void writeMessage(RowData rowData) throws IOException {

		if (writer == null) {
			throw new IOException("文件流未打开：" + file);
		}

		writer.write(PlatformBase64.encode(rowData.toSotreBytes()));

		writer.newLine();

		// Flushing after every row puts each line in the file at once, even if close is never
		// called.
		writer.flush();

		rowSize ++;
	}

	//定义关闭字符输出流的方法
	public void close(){
		try {
			if(writer != null) {
				writer.flush();
				writer.close();
				// Clearing the writer makes repeated close calls do nothing.
				writer = null;
			}
		}	catch (Exception e) {
			System.err.println("关闭文件流失败："+e);
		}
	}

	//定义获取字段数据行数的方法
	public int getRowSize(){
		return rowSize;
	}

}
