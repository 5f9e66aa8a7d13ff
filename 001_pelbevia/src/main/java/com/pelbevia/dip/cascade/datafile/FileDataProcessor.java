/*
 * Wraps a DataReader that reads RowData from a file and a DataWriter that appends rows, offering
 * either a whole list or step-by-step hasNext/next. The path and File constructors create and init
 * the reader straight away. The no-argument constructor leaves it null, so hasNext/next print a
 * hint and return false or null until readRowDatas sets one. Each read or append call closes the
 * previous reader or writer before creating a new one, and close releases whichever is still held.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDataProcessor{
	
	private DataReader<RowData> dataIterator = null;
	
	DataWriter dataWriter = null;

	//接收文件路径的构造器
	public FileDataProcessor(String filePath) {
		dataIterator = new DataReader<RowData>(filePath);
		dataIterator.init();
	}

	//接收文件对象的构造器
	public FileDataProcessor(File file){
		dataIterator = new DataReader<RowData>(file) ;
		dataIterator.init() ;
	}

	//默认的构造器
	public FileDataProcessor() {
	}

	//向指定文件追加写入一行数据
	public void appendAndWriteRowData(String filePath,RowData rowData){
		if(dataWriter!=null){ dataWriter.close(); }
		dataWriter = new DataWriter(filePath);
		try {
			dataWriter.writeMessage(rowData);
		} catch (IOException e) {
			System.out.println("向文件中写入数据失败:"+e);
		}
	}

	//返回一个 RowData对象的集合
	public List<RowData<ColumnData>> readRowDatas(String filePath){

		List<RowData<ColumnData>> rowDatas = new ArrayList<RowData<ColumnData>>();

		if(dataIterator!=null){ dataIterator.close(); }
		// Replacing the reader here also ends any hasNext/next iteration that was in progress.
		dataIterator = new DataReader<RowData>(filePath);

		dataIterator.init();
		while(dataIterator.hasNext()){
			RowData next = dataIterator.next();
			rowDatas.add(next);
		}

		return rowDatas;
	}

	//返回文件是否还有下一条数据,提供迭代器用法
	public boolean hasNext() {
		if (dataIterator == null) {
			System.err.println("使用迭代器方法，请使用FileDataProcessor(String filePath)构造器构造对象");
			return false;
		}
		return dataIterator.hasNext();
	}

	//返回行数据对象,提供迭代器用法
	public RowData next() {
		if (dataIterator == null) {
			System.err.println("使用迭代器方法，请使用FileDataProcessor(String filePath)构造器构造对象");
			return null;
		}
		return dataIterator.next();
	}

	//提供关闭资源的方法
	public void close(){
		if(dataIterator!=null){
			dataIterator.close();
		}
		if(dataWriter!=null){
			dataWriter.close();
		}
	}
}
