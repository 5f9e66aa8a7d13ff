/*
 * Receives an XML document of table rows from another node and writes it into the local database.
 * receiveData decodes the message body, parses it through XmlBuiderTools and hands the tables to
 * saveDataToDataBase, which turns each row into an update, an insert or nothing, depending on
 * whether a row with the same key values already exists. It then runs all statements in one batch.
 * Any failure goes back to the caller as exception text instead of "success".
 */
package com.pelbevia.datasync;

import com.pelbevia.datasync.model.TableMetadata;
import com.pelbevia.datasync.tools.DatabaseTableTools;
import com.pelbevia.datasync.tools.DatabaseTools;
import com.pelbevia.datasync.tools.XmlBuiderTools;
import com.pelbevia.datasync.util.DataSyncUtil;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This for sync data receiver.
 *
 */
public class SyncDataReceiver{

	private Logger log = LoggerFactory.getLogger(SyncDataReceiver.class);

	/**
	 * Receive data from other servers,and save data to local dbms.
	 * @param 	context		MessageContext.
	 * @return 	String		'success' if saved,otherwise the exception text.
	 */
	public String receiveData(MessageContext context){
		log.info("Receive data begin!");
		try {
			// A missing header throws a NullPointerException here, which the catch below turns
			// into the returned error text.
			String type = context.getHeader(CommConstants.SYNC_TYPE).toString();
			String syncSrc = context.getHeader(CommConstants.SYNC_SRC).toString();
			log.info(type+" to receive data !");
			String xmlData = new String(context.getBody().array(),"UTF-8");
			log.info("Receive data to document!");
			Document doc = XmlBuiderTools.saveXmlDataToFile(xmlData);
			List<String> tableNameList = XmlBuiderTools.readTableNameByXml(doc);
			return saveDataToDataBase(doc,tableNameList,syncSrc);
		} catch (Exception e) {
			log.error("error: ", e);
			return e.toString();
		}
	}

	/**
	 * Execute update/insert sql to save data.If the table is a sync or upload table and its rows have
	 * the field sync_src, then set the sync_src as the node-code who send data to here.
	 * @param doc		Document obj which store the data.
	 * @param tableNameList	List.
	 * @param syncSrc	String.
	 * @return			String('success').
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private String saveDataToDataBase(Document doc,List<String> tableNameList,String syncSrc) throws Exception{
		log.info("Data of table saving!");
		// Keyed by SQL text, with each value holding the parameter rows for that statement;
		// insertion order keeps the statements in table order for the batch.
		Map<String, List<Object[]>> updateSqlMap = new LinkedHashMap<String, List<Object[]>>();
		try {
			List<String> tableNames = DataSyncUtil.getTableNameList();
			List<String> uploadTableNames = DataSyncUtil.getUploadTableNameList();
			for (String tableName : tableNameList){
				List<Map<String, String>> datas = XmlBuiderTools.readDatasByXml(doc, tableName);
				// sync_src is replaced only for tables in the sync or upload lists, and only when
				// the row already has that column.
				if(tableNames.contains(tableName)||uploadTableNames.contains(tableName)){
					for(Map<String, String> field:datas){
						if(field.containsKey("sync_src")){
							field.put("sync_src", syncSrc);
						}
					}
				}
				// Columns come from the local table, not from the XML, so a column the sender did
				// not send is bound as null.
				List<TableMetadata> tableMetadataListDB = DatabaseTableTools.getTableColumns(tableName);
				List<Object[]> listInsertValueObj = new ArrayList<Object[]>();
				List<Object[]> listUpdateValueObj = new ArrayList<Object[]>();
				for (Map<String, String> data : datas) {
					Object[] selectValueObjects = null;
					// Filled with non-key values first, then key values, to match the placeholder
					// order of the update. For columns id (key), name and age the statement is
					// "update t set name = ?,age = ? where 1=1 and id = ?" with parameters name,
					// age, id; every column is either key or non-key, so every slot gets a value.
					Object[] updateValueObjects = new Object[tableMetadataListDB.size()];
					Object[] insertValueObjects = new Object[tableMetadataListDB.size()];
					List<Object> selectValueList = new ArrayList<Object>();
					List<Object> updateValueList = new ArrayList<Object>();
					String updateSql = "update "
							+ DatabaseTools.getMetaNameByDBType(tableName)
							+ " set ";
					String insertSql = "insert into "
							+ DatabaseTools.getMetaNameByDBType(tableName);
					String selectSql = "select * from "
							+ DatabaseTools.getMetaNameByDBType(tableName);
					String names = "";
					String values = "";
					// The always-true condition lets each key column be appended with a leading "
					// and ".
					String whereSql = " where 1=1 ";
					for (int i = 0; i < tableMetadataListDB.size(); i++) {
						
						TableMetadata meta = tableMetadataListDB.get(i);
						Object obj = data.get(meta.getName());
						names += DatabaseTools.getMetaNameByDBType(meta.getName())+",";
						values += "?,";
						insertValueObjects[i] = obj;
						if (meta.getKey()) {
							whereSql += " and "
									+ DatabaseTools.getMetaNameByDBType(meta
											.getName()) + " = ? ";
							selectValueList.add(obj);
						} else {
							updateSql += DatabaseTools.getMetaNameByDBType(meta
									.getName()) + " = ?,";
							updateValueList.add(obj);
						}
					}
					selectValueObjects = new Object[selectValueList.size()];
					for (int i = 0; i < selectValueList.size(); i++) {
						selectValueObjects[i] = selectValueList.get(i);
					}
					for (int i = 0; i < updateValueList.size(); i++) {
						updateValueObjects[i] = updateValueList.get(i);
					}
					for (int i = 0; i < selectValueList.size(); i++) {
						updateValueObjects[i+updateValueList.size()] = selectValueList.get(i);
					}
					insertSql +=" ("+names.substring(0, names.length()-1)+") values ("+values.substring(0, values.length()-1)+");";
						
					updateSql = updateSql.substring(0, updateSql.length()-1);
					updateSql+=whereSql;
					selectSql+=whereSql;
					// A table with no key column is never queried, so all of its rows are
					// inserted.
					List<Map<String, Object>> queryList = selectValueList.isEmpty() ? null : SystemJdbcTemplate.executeQuery4List(selectSql, selectValueObjects);
					if(queryList!=null&&queryList.size()!=0){
						// When every column is a key, the existing row has nothing to update, so
						// the row is skipped.
						if(!updateValueList.isEmpty()){
							listUpdateValueObj.add(updateValueObjects);
							// All rows of one table build identical update text, so they share
							// this list and re-putting it under the same key does no harm.
							updateSqlMap.put(updateSql, listUpdateValueObj);
						}
						continue;
					}
					listInsertValueObj.add(insertValueObjects);
					updateSqlMap.put(insertSql, listInsertValueObj);
				}
			}
			// Nothing is written until every row of every table has been classified; the whole map
			// goes to a single batch call.
			SystemJdbcTemplate.exeBatchByCond(updateSqlMap);
			log.info("Data of table saved successfully!");
			return "success";
		} catch (Exception e) {
			log.error("Data of table saved failed!");
			// Rethrown so that receiveData returns the exception text to the sender.
			throw e;
		}
	}

}
