/*
 * Reads database metadata through a DBAlias and returns it in two forms: the names of all schemas,
 * or one schema rendered as XML. Each public call first rebuilds the alias from the given
 * connection details, so the private helpers always work on the latest call's connection. For XML,
 * fetchMetaData loads the schema list, keeps only the requested schema and reads its contents,
 * then schma2String wraps the list under a tongintegrator root element and serializes it.
 */
package com.pelbevia.dip.mng.db;

import com.pelbevia.tongintegrator.adaptor.dbmapping.DBAlias;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.Alias;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.Schema;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.MetadataException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DBMetaDataTool {
	/**
	 * Set by setDBInfo; fetchMetaData and schma2String read it and need it set first.
	 */
	private DBAlias dbalias;

	public void setDBInfo(String name, String type, String driver, String url,
			String user, String password){
		dbalias = new DBAlias(name,type,driver,url,user,password);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fetchMetaData(String schemaname) throws MetadataException {
		dbalias.getMetadata().readFromDB();
		List<Schema> schemaList = dbalias.getMetadata().getSchemaList();
		
		Iterator iter = schemaList.iterator();
		
		while(iter.hasNext()) {
			Schema schema = (Schema)iter.next();
			// With a null or empty name nothing is removed, so every schema stays in the list and
			// none gets its own readFromDB call.
			if(schemaname != null && !schemaname.equals("")) {
				if(schema.getSchemaName().equals(schemaname)) {
					schema.readFromDB(false);
				} else {
					// Removes through the iterator, so the list can shrink during the walk without
					// a ConcurrentModificationException.
					iter.remove();
				}
			}
		}
	}
	/**
	 * 获取数据库中的schema列表
	 * @param dbType 数据库类型
	 * @param driver 数据库驱动类
	 * @param url 数据库URL
	 * @param usr 用户名
	 * @param pwd 密码
	 * @return
	 * @throws MetadataException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<String> getSchemas(String dbType, String driver, String url,String usr,
									String pwd) throws MetadataException{
		// The alias name is fixed, and only the schema names are collected; no schema is read in
		// detail.
		this.setDBInfo("metadata", dbType, driver, url, usr, pwd);
		dbalias.getMetadata().readFromDB();
		List<Schema> schemaList = dbalias.getMetadata().getSchemaList();
		
		List<String> schemas = new ArrayList<String>();
		Iterator iter = schemaList.iterator();
		while(iter.hasNext()){
			Schema schema = (Schema) iter.next();
			schemas.add(schema.getSchemaName());
		}
		return schemas;
	}
	/**
	 * 获取schema对应的XML内容
	 * @param dbType 数据库类型
	 * @param driver 数据库驱动类
	 * @param url 数据库URL
	 * @param usr 用户名
	 * @param pwd 密码
	 * @param schema Schema名
	 * @return
	 * @throws Exception
	 */
	public String getSchemaContent(String dbType, String driver, String url,
							String usr,String pwd,String schema) throws Exception{

		this.setDBInfo("metadata", dbType, driver, url, usr, pwd);
		this.fetchMetaData(schema);
		return schma2String();
	}
	
	private String schma2String() throws MetadataException, IOException{
		
		Element rootElement = new Element("tongintegrator");
		Document doc = new Document(rootElement);
		
		Alias alias = new Alias(dbalias.getAliasName());
		alias.setSchemaList(dbalias.getMetadata().getSchemaList());
		alias.addToXmlDoc(doc, rootElement, 1);
		
		// Two-space indent with new lines; the UTF-8 setting only labels the XML declaration,
		// since a StringWriter holds characters, not bytes.
		XMLOutputter outputter = new XMLOutputter("  ", true);
		StringWriter writer = new StringWriter();
		outputter.setEncoding("UTF-8");
		outputter.output(doc, writer);
		writer.close();
		return writer.toString();
	}
	
	public static void main(String args[]){
		DBMetaDataTool tool = new DBMetaDataTool();
		try {
			String s = tool.getSchemaContent("oracle","oracle.jdbc.driver.OracleDriver",
					"jdbc:oracle:thin:@192.168.1.125:1521:orcl","demo_user","password","DEMO_USER");
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
