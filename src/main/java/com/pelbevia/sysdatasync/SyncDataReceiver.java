/*
 * Stores synchronized data from a message. The UTF-8 body is parsed into an XML document, and its
 * table names are listed. For each row of each table, insert or update SQL is built from the local
 * table's columns, keyed on its primary-key columns. A select on those keys chooses between update
 * and insert, and all statements are queued in one map and run in a single batch. The result is
 * "success" or the exception text.
 */
package com.pelbevia.sysdatasync;

import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.sysdatasync.model.TableMetadata;
import com.pelbevia.sysdatasync.tools.DatabaseTableTools;
import com.pelbevia.sysdatasync.tools.DatabaseTools;
import com.pelbevia.sysdatasync.tools.XmlBuiderTools;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDataReceiver {
	private Logger log = LoggerFactory.getLogger(SyncDataReceiver.class);

	public SyncDataReceiver() {

	}

	/**
	 * 接收同步数据并保存到数据库
	 * 
	 * @return 保存成功返回"success"，否则返回异常信息
	 */
	public String receiveData(MessageContext context) {
		log.info("Receive data begin!");
		try {
			//get xmlData
			String xmlData = new String(context.getBody().array(),"UTF-8");
			//gen document
			log.info("Receive data to document!");
			Document doc = XmlBuiderTools.saveXmlDataToFile(xmlData);
			List<String> tableNameList = XmlBuiderTools.readTableNameByXml(doc);
			return saveDataToDataBase((String) context.getHeader(CommConstants.SELF_NODEID),doc, tableNameList);
		} catch (Exception e) {
			log.error("error: ", e);
			// Failures come back as e.toString() instead of being thrown, so the caller sees
			// anything other than "success" as a failure.
			return e.toString();
		}
	}

	/**
	 * 解析document到数据库
	 * @throws Exception 
	 */
	private String saveDataToDataBase(String srcNodeID, Document doc,
			List<String> tableNameList) throws Exception {
		log.info("Data of table saving!");
		// One timestamp per call, so every update-time column written from this message gets the
		// same value.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// LinkedHashMap keeps each statement in the order it first appeared; because the SQL text
		// for a table is the same on every row, each put maps it back to that table's one growing
		// parameter list.
		Map<String,List<Object[]>> updateSqlMap = new LinkedHashMap<String,List<Object[]>>();

		try {
			for (String tableName : tableNameList) {
				List<Map<String, String>> datas = XmlBuiderTools.readDatasByXml(doc, tableName);
				// Columns come from the local database, not the XML: fields absent from the table
				// are ignored, and columns absent from a row get null.
				List<TableMetadata> tableMetadataListDB = DatabaseTableTools.getTableColumns(tableName);
				List<Object[]> listInsertValueObj = new ArrayList<Object[]>();
				List<Object[]> listUpdateValueObj = new ArrayList<Object[]>();
				for (Map<String, String> data : datas) {
					Object[] selectValueObjects = null;
					// Holds non-key values first, then key values, matching the order of the "set"
					// and "where" placeholders. Example: id (key), name and update_time give "set
					// name = ?,update_time = ? ... and id = ?" with [name, ts, id].
					Object[] updateValueObjects = new Object[tableMetadataListDB.size()];
					Object[] insertValueObjects = new Object[tableMetadataListDB.size()];
					List<Object> selectValueList = new ArrayList<Object>();
					List<Object> updateValueList = new ArrayList<Object>();
					String updateSql = "update " + DatabaseTools.getMetaNameByDBType(tableName) + " set ";
					String insertSql = "insert into " + DatabaseTools.getMetaNameByDBType(tableName);
					String selectSql = "select * from " + DatabaseTools.getMetaNameByDBType(tableName);
					String names = "";
					String values = "";
					String whereSql = " where 1=1 ";
					for (int i = 0; i < tableMetadataListDB.size(); i++) {
						TableMetadata meta = tableMetadataListDB.get(i);
						Object obj = data.get(meta.getName());
						if (isUpdateTime(meta)) {
							obj = timestamp.toString();
						}
						names += DatabaseTools.getMetaNameByDBType(meta.getName())+",";		
						values += "?,";
						insertValueObjects[i] = obj;
						if (meta.getKey()) {
							whereSql += " and " + DatabaseTools.getMetaNameByDBType(meta.getName()) + " = ? ";
							selectValueList.add(obj);
						}else {
							updateSql += DatabaseTools.getMetaNameByDBType(meta.getName()) + " = ?,";
							updateValueList.add(obj);
						}
					}
					
					selectValueObjects = new Object[selectValueList.size()];
					for (int selectIndex = 0; selectIndex < selectValueList.size(); selectIndex++) {
						selectValueObjects[selectIndex] = selectValueList.get(selectIndex);
					}

					for (int updateIndex = 0; updateIndex < updateValueList.size(); updateIndex++) {
						updateValueObjects[updateIndex] = updateValueList.get(updateIndex);
					}
					for (int selectIndex = 0; selectIndex < selectValueList.size(); selectIndex++) {
						updateValueObjects[updateValueList.size()+selectIndex] = selectValueList.get(selectIndex);
					}
					
					// Removes the trailing comma; a table with no columns makes substring(0, -1)
					// throw, ending the whole call.
					insertSql += " ("+names.substring(0, names.length()-1)+") values ("+values.substring(0, values.length()-1)+");";
					updateSql = updateSql.substring(0, updateSql.length()-1)+whereSql;
					selectSql = selectSql + whereSql;

					//先判断查询是否有记录，若有记录，则执行修改，否则执行插入，以实现数据防重
					List<Map<String, Object>> queryList = selectValueList.isEmpty() ? null : SystemJdbcTemplate.executeQuery4List(selectSql, selectValueObjects);
					if (queryList != null && queryList.size() != 0) {
						// When every column is a key, a found row has nothing to update and is
						// skipped.
						if (!updateValueList.isEmpty()) {
							listUpdateValueObj.add(updateValueObjects);
							updateSqlMap.put(updateSql, listUpdateValueObj);
						}
					}else {
						listInsertValueObj.add(insertValueObjects);
						updateSqlMap.put(insertSql, listInsertValueObj);
					}
				}
			}
			
			// Nothing is written before this point, so an exception while reading any table leaves
			// the database untouched by this call.
			SystemJdbcTemplate.exeBatchByCond(updateSqlMap);
			
			log.info("Data of table saved successfully!");
			return "success";
		} catch (Exception e) {
			log.error("Data of table saved failed!");
			// Rethrown so receiveData turns it into the returned error text.
			throw e;
		}
	}
	
	/**
	 * 判断字段是否为更新时间字段
	 * */
	private boolean isUpdateTime(TableMetadata meta) {
		boolean result = false;
		// Case is ignored, so names such as UPDATE_TIME or UpdateTime also match.
		if (meta.getName().equalsIgnoreCase("update_time")) {
			result = true;
		}else if (meta.getName().equalsIgnoreCase("updatetime")) {
			result = true;
		}else if (meta.getName().equalsIgnoreCase("updateTime")) {
			result = true;
		}
		return result;
	}
	
}
