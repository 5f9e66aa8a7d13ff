/*
 * Parses an XML string into a dom4j document and reads table data from its DBInfo/table elements:
 * the table names, each table's field metadata, and each table's records as column-to-value maps.
 * The document from saveXmlDataToFile is the input to the three read methods. Each per-table
 * lookup takes a name, such as one returned by readTableNameByXml, and finds the first table whose
 * name child matches it exactly.
 */
package com.pelbevia.datasync.tools;

import com.pelbevia.datasync.model.TableMetadata;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlBuiderTools {
	
	private static Logger log = LoggerFactory.getLogger(XmlBuiderTools.class);

	/**
	 * 将xml字符串解析为doc对象
	 * 
	 * @param xmlData
	 * xml数据
	 * @return doc文件
	 * @throws Exception
	 */
	public static  org.dom4j.Document saveXmlDataToFile(String xmlData) throws Exception{
    	try {
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体和外部DTD
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Parse errors from the reader, such as malformed XML, reach the caller as exceptions.
			return reader.read(new StringReader(xmlData));
		} catch (Exception e) {
			throw e;
		}
    }
	
	 /**
	 * 读取xml数据部分,取数据表名等相关信息
	 * 
	 * @param doc
	 * 文档对像
	 * @return table_name List
	 */
    public static List<String> readTableNameByXml(org.dom4j.Document doc) throws Exception{
    	log.debug("Access to the  tableName from file!");
    	List<String> tableNameList = new ArrayList<String>();
    	try {
    		String xPathExpress = "//DBInfo/table/name";
        	// The leading double slash matches DBInfo elements at any depth, and the names come
        	// back in document order; if nothing matches, the result is an empty list.
        	List<org.dom4j.Node> nodes = doc.selectNodes(xPathExpress);
            for (org.dom4j.Node node : nodes) {
            	String tableName = node.getText();
            	tableNameList.add(tableName);
			}
		} catch (Exception e) {
			throw e;
		}
    	log.debug("Access to the  tableName from file end!"+tableNameList);
    	return tableNameList;
    }
    
    /**
	 * 读取xml元数据部分,取数据表属性名等相关信息
	 * 
	 * @param doc
	 * 文档对像
	 * @param tableName
	 * 表名称
	 * @return List<TableMetadata>
	 */
    public static List<TableMetadata> readTableMetadataByXml(org.dom4j.Document doc,String tableName) throws Exception{
    	log.debug("Access to the  metaDatas from file!");
		List<TableMetadata> metadatas = new ArrayList<TableMetadata>();
		try {
			String xPathExpress = "//DBInfo/table[name='"+tableName+"']";
		    // selectSingleNode returns only the first matching table; if no table has this name,
		    // the cast and elements call on the next line fail with a NullPointerException.
		    org.dom4j.Node nodeTable = doc.selectSingleNode(xPathExpress);
		   
		    List<org.dom4j.Node> metaNodes = ((Element) nodeTable).elements("field");
		    
		    for (org.dom4j.Node node : metaNodes) {
		    	TableMetadata meta = new TableMetadata();
		        // Each field must have name, type, key and size children; if one is missing,
		        // element returns null and getText throws.
		        String metaName = ((Element) node).element("name").getText();
		        String metaType = ((Element) node).element("type").getText();
		        String metaKey = ((Element) node).element("key").getText();
		        String metaSize = ((Element) node).element("size").getText();
		        meta.setName(metaName);
		        // The type and size text must be plain integers, or parseInt throws
		        // NumberFormatException.
		        meta.setType(Integer.parseInt(metaType));
		        // Boolean.parseBoolean gives true only for "true" in any letter case; any other
		        // text, such as "1" or "yes", becomes false.
		        meta.setKey(Boolean.parseBoolean(metaKey));
		        meta.setSize(Integer.parseInt(metaSize));
		        metadatas.add(meta);
			}
		} catch (Exception e) {
			throw e;
		}
		log.debug("Access to the  metaDatas from file end!"+metadatas);
		return metadatas;
    }
    
    /**
	 * 读取xml数据部分,取数据表内容等相关信息
	 * 
	 * @param doc
	 * 文档对像
	 * @param tableName
	 * 表名称
	 * @return List<Map<String,String>>
	 */
    public static List<Map<String,String>> readDatasByXml(org.dom4j.Document doc,String tableName) throws Exception{
    	log.debug("Access to the  datas from file!");
		List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
		try {
			String xPathExpress = "//DBInfo/table[name='"+tableName+"']";
			org.dom4j.Node nodeTable = doc.selectSingleNode(xPathExpress);
			List<org.dom4j.Node> dataNodes = ((Element) nodeTable).elements("recordcontent");
			for (org.dom4j.Node dataNode : dataNodes) {
				// LinkedHashMap keeps columns in their XML order; if a fieldname repeats within
				// one record, the later value replaces the earlier one.
				Map<String,String> dataMap = new LinkedHashMap<String,String>();
				List<org.dom4j.Node> columnDataNodes = ((Element) dataNode).elements("recordvalue");
				for (org.dom4j.Node columnData : columnDataNodes) {
					String key = ((Element) columnData).element("fieldname").getText();
					String value = ((Element) columnData).element("value").getText();
					// The literal text "null" marks a SQL null, so a record with id 7 and note
					// "null" becomes {id=7, note=null}, while an empty value element stays an
					// empty string.
					value = value.equals("null")?null:value;
					dataMap.put(key, value);
				}
				datas.add(dataMap);
			}
		} catch (Exception e) {
			throw e;
		}
		log.debug("Access to the  datas from file end!"+datas);
		return datas;
    }
}
