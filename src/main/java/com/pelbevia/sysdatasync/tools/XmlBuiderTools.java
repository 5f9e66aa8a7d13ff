/*
 * Parses an XML export into a dom4j Document and reads it back as table names, column metadata for
 * one table and row data for one table. A caller parses once with saveXmlDataToFile, then passes
 * that Document to the readers. Each reader finds a table by its name child under DBInfo. Every
 * method rethrows any failure unchanged.
 */
package com.pelbevia.sysdatasync.tools;

import com.pelbevia.sysdatasync.model.TableMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlBuiderTools {

	private static Logger log = LoggerFactory.getLogger(XmlBuiderTools.class);
	
	/**
	 * Only parses the string in memory and returns the tree; nothing is written anywhere.
	 */
	public static Document saveXmlDataToFile(String xmlData)throws Exception{
		Document doc = null;
		try {
			doc = DocumentHelper.parseText(xmlData);	
		}catch (Exception e) {
			throw e;
		}
		return doc;
	}
	public static List<String> readTableNameByXml(Document doc)throws Exception{
		log.info("Access to the  tableName from file!");
		List<String> tableNameList = new ArrayList<String>();
		try {
			// Matches in document order, so a table name that occurs twice is listed twice.
			String xPathExpress = "//DBInfo/table/name";
			@SuppressWarnings("unchecked")
			List<Node> nodes = doc.selectNodes(xPathExpress);
			for (Node node : nodes) {
				String tableName = node.getText();
				tableNameList.add(tableName);
			}
		}catch (Exception e) {
			throw e;
		}
		log.info("Access to the  tableName from file end!"+tableNameList);
		return tableNameList;
	}
	
	public static  List<TableMetadata> readTableMetadataByXml(Document doc,String tableName)throws Exception{
		log.info("Access to the  metaDatas from file!");
		List<TableMetadata> metadatas = new ArrayList<TableMetadata>();
		try {
			String xPathExpress = "//DBInfo/table[name='"+tableName+"']";
			// Takes the first matching table; if none matches, the result is null and the elements
			// call below throws a NullPointerException.
			Node nodeTable = doc.selectSingleNode(xPathExpress);
			@SuppressWarnings("unchecked")
			List<Node> metaNodes = ((Element) nodeTable).elements("field");
			for (Node node : metaNodes) {
				TableMetadata meta = new TableMetadata();
				// Each field needs name, type, key and size children, because a missing one makes
				// element return null and getText throw.
				String metaName = ((Element)node).element("name").getText();
				String metaType = ((Element)node).element("type").getText();
				String metaKey = ((Element)node).element("key").getText();
				String metaSize = ((Element) node).element("size").getText();
				meta.setName(metaName);
				// Type and size must be decimal integers or parseInt throws; key becomes true only
				// for "true", ignoring case, so "1" gives false.
				meta.setType(Integer.parseInt(metaType));
				meta.setKey(Boolean.parseBoolean(metaKey));
				meta.setSize(Integer.parseInt(metaSize));
				metadatas.add(meta);
			}
		}catch (Exception e) {
			throw e;
		}
		log.info("Access to the  metaDatas from file end!"+metadatas);
		return metadatas;
	}
	public static List<Map<String,String>> readDatasByXml(Document doc,String tableName)throws Exception{
		log.info("Access to the  datas from file!");
		List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
		try {
			String xPathExpress = "//DBInfo/table[name='"+tableName+"']";
			Node nodeTable =  doc.selectSingleNode(xPathExpress);
			@SuppressWarnings("unchecked")
			List<Node> dataNodes = ((Element) nodeTable).elements("recordcontent");
			for (Node dataNode : dataNodes) {
				// Keeps columns in recordvalue order, and a repeated fieldname overwrites the
				// earlier value.
				Map<String, String> dataMap = new LinkedHashMap<String, String>();
				@SuppressWarnings("unchecked")
				List<Node> columnDataNodes = ((Element)dataNode).elements("recordvalue");
				for (Node columnData : columnDataNodes) {
					String key = ((Element)columnData).element("fieldname").getText();
					String value = ((Element)columnData).element("value").getText();
					// Only the literal text "null" becomes a Java null, so an empty value element
					// stays an empty string.
					value = value.equals("null") ? null:value;
					dataMap.put(key, value);
				}
				datas.add(dataMap);
			}
		}catch (Exception e) {
			throw e;
		}
		log.info("Access to the  datas from file end!"+datas);
		return datas;
	}
	
}
