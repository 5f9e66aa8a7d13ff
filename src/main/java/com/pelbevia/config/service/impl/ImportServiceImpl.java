/*
 * Loads exported configuration rows from per-table XML files into lists keyed by table name, then
 * writes them to the database through ConfigDao, with id remapping and undo by deletion.
 * importConfig(sourceId, recordId) builds a directory from the export record's type and the source
 * node, and getResult unmarshals one XML file per table of the chosen Config map. Callers can then
 * use setId to give rows new UUIDs and record old/new pairs in cmpResult, use change to run the
 * ChangeUtil passes, and use the exclude/delete filters to drop rows, all before
 * importConfig(result, isCenter, isMatch) saves. If a save fails, the tables already saved are
 * deleted again through deleteConfig.
 */
package com.pelbevia.config.service.impl;

import com.pelbevia.config.dao.ConfigDao;
import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExpOrgInfo;
import com.pelbevia.config.model.ExpUserInfo;
import com.pelbevia.config.model.ExportRecord;
import com.pelbevia.config.service.ImportService;
import com.pelbevia.config.util.BeanConfig;
import com.pelbevia.config.util.BeanWrap;
import com.pelbevia.config.util.ChangeParam;
import com.pelbevia.config.util.ChangeUtil;
import com.pelbevia.config.util.Config;
import com.pelbevia.config.util.DBUtils;
import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.config.util.IdWrap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.stream.StreamSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

public class ImportServiceImpl implements ImportService {
	private static Logger logger = LoggerFactory.getLogger(ImportServiceImpl.class);
	private ConfigDao configDao;

	/**
	 * Used by getResult, which casts each unmarshalled file to BeanWrap, so its JAXB context must
	 * map the files' root element to BeanWrap.
	 */
	private Jaxb2Marshaller jaxb2Marshaller;

	/**
	 * 导入配置.
	 * 
	 * @param sourceId
	 * @param recordId
	 * @return
	 */
	@Override
	public Map<String, List<Object>> importConfig(String sourceId, String recordId) {
		// If either lookup returns null, getNodePath or getConfigType throws NullPointerException,
		// because neither result is checked.
		ExpLogicNode sourceNode = configDao.getNodeByNodeId(sourceId);
		ExportRecord exportRecord = configDao.getExportRecordById(recordId);
		String filePath = getNodePath(sourceNode, exportRecord);
		return getResult(filePath, exportRecord.getConfigType());
	}

	/**
	 * 获取配置数据文件路径.
	 * 
	 * @param sourceNode
	 * @param exportRecord
	 * @return
	 */
	private String getNodePath(ExpLogicNode sourceNode, ExportRecord exportRecord) {
		// "all" and "node" both start from exportUrl; "area" starts from the area path for the
		// export time. A null or unknown type leaves the base empty, so the path is just the node
		// id, relative to the working directory. Example: type "node", exportUrl "/exp" and node
		// id "n1" give "/exp/n1" on Unix.
		String exportType = exportRecord.getType();
		String filePath = "";
		if (exportType != null) {
			if ("all".equalsIgnoreCase(exportType))// 系统
			{
				filePath = new StringBuilder(String.valueOf(exportRecord.getExportUrl())).append(File.separator)
						.toString();
			} else if ("area".equalsIgnoreCase(exportType))// 分级
			{
				// 级别目录后若节点有所属域，再加一级域目录
				filePath = new StringBuilder(String.valueOf(ExportUtil.getAreaPath(exportRecord.getExportTime())))
						.append(File.separator).toString();
				// Only the first domain returned for the node adds a directory level.
				List<ExpDomain> businessArea = configDao.getDomainByNodeId(sourceNode.getId());
				if (businessArea != null && businessArea.size() > 0) {
					filePath = new StringBuilder(String.valueOf(filePath)).append(businessArea.get(0).getId())
							.append(File.separator).toString();
				}
			} else if ("node".equalsIgnoreCase(exportType))// 节点
			{
				filePath = new StringBuilder(String.valueOf(exportRecord.getExportUrl())).append(File.separator)
						.toString();
			}
		}
		// 数据所在节点目录
		filePath = new StringBuilder(String.valueOf(filePath)).append(sourceNode.getId()).toString();
		return filePath;
	}

	/**
	 * The LinkedHashMap keeps the table order of the chosen Config map, and importConfig later
	 * saves the tables in that order. A null or unknown configType returns null, not an empty map.
	 */
	private Map<String, List<Object>> getResult(String filePath, String configType) {
		Map<String, List<Object>> result = new LinkedHashMap<String, List<Object>>();
		logger.info(new StringBuilder("getResult: configType=").append(configType).append(" ,filePath=")
				.append(filePath).toString());
		Map<String, BeanConfig> beanConfigs = null;
		// 配置类型
		if (configType != null) {
			if ("all".equalsIgnoreCase(configType)) {
				beanConfigs = Config.ALL;
			} else if ("basis".equalsIgnoreCase(configType)) {
				beanConfigs = Config.BASIS;
			} else if ("exchange".equalsIgnoreCase(configType)) {
				beanConfigs = Config.EXCHANGE;
			} else if ("resource".equalsIgnoreCase(configType)) {
				beanConfigs = Config.RESOURCE;
			} else if ("transfer".equalsIgnoreCase(configType)) {
				beanConfigs = Config.TRANSFER;
			}
		}
		if (beanConfigs != null && beanConfigs.size() > 0) {
			for (String key : beanConfigs.keySet()) {
				BeanConfig beanConfig = beanConfigs.get(key);
				// A table whose XML file is missing is skipped without error and has no key in the
				// result, which differs from a key with an empty list.
				File file = new File(new StringBuilder(String.valueOf(filePath)).append("/")
						.append(beanConfig.getTableName()).append(".xml").toString());
				logger.info(new StringBuilder("getResult file = ").append(filePath).append("/")
						.append(beanConfig.getTableName()).append(".xml").toString());
				if (file.exists()) {
					// 将xml输入对象转换为Java对象
					BeanWrap beanWrap = (BeanWrap) this.jaxb2Marshaller.unmarshal(new StreamSource(file));
					result.put(beanConfig.getTableName(), beanWrap.getBeanList());
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * @param isCenter
	 *            是否是处理平台集中式配置
	 */
	@Override
	public boolean importConfig(Map<String, List<Object>> result, boolean isCenter, int isMatch) {
		// Tables with null or empty lists are only logged. Tables on the no-import list (the
		// center list when isCenter is true) are skipped, and so are node-data tables when isMatch
		// is 1.
		logger.info(new StringBuilder("importConfig isCenter=").append(isCenter).append(",tables are :")
				.append(result.keySet().toString()).toString());
		boolean flag = true;
		Map<String, List<Object>> rollback = new HashMap<String, List<Object>>();
		List<String> noImportTable = Config.NO_IMPORT_TABLE;
		if (isCenter) {
			noImportTable = Config.CENTER_NO_IMPORT_TABLE;
		}
		for (String key : result.keySet()) {
			List objs = result.get(key);
			if ((objs == null) || (objs.size() <= 0)) {
				logger.info(new StringBuilder("importConfig table ").append(key).append(" size is 0").toString());
			} else {
				if (!noImportTable.contains(key)) {
					// 名称匹配
					if ((isMatch == 1) && (Config.NODE_DATA_TABLE.contains(key))) {
						continue;
					}
					// flag is overwritten by each save. The first failure stops the loop, and the
					// failing table is not added to rollback, so only tables saved earlier are
					// deleted again.
					flag = this.configDao.save(objs, key);
					if (!flag) {
						logger.info("when save [{}] occur error,now to rollback.", key);
						break;
					}
					rollback.put(key, objs);
					logger.info(new StringBuilder("importConfig table ").append(key).append(" is success.").toString());
				}
			}
		}
		// deleteConfig receives the same isMatch, so it skips the same node-data tables that were
		// never saved here.
		if ((!flag) && (rollback.size() > 0)) {
			logger.info(
					new StringBuilder("importConfig fail rollback tables are ").append(rollback.keySet().toString())
							.toString());
			deleteConfig(rollback, isMatch);
		}
		return flag;
	}

	@Override
	public Map<String, List<Object>> change(Map<String, List<Object>> result, ChangeParam param,
			Map<String, List<IdWrap>> cmpResult) {
		// Every pass edits the same result map in place. Base, switch and resource changes run in
		// this fixed order, and the same map is returned.
		ChangeUtil.baseChange(result, param, cmpResult);
		ChangeUtil.switchChange(result, param, cmpResult);
		ChangeUtil.resourceChange(result, param, cmpResult);
		return result;
	}

	/**
	 * Removes user_info rows whose id is one of the three fixed system ids. Matches are collected
	 * first and removed afterwards, because removing from the list while iterating it would throw
	 * ConcurrentModificationException. The caller's list is changed in place.
	 */
	public void excludeUser(Map<String, List<Object>> result) {
		List<String> excludeUserId = new ArrayList<String>();
		excludeUserId.add("sys_aq");
		excludeUserId.add("sys_gl");
		excludeUserId.add("sys_sj");
		List<ExpUserInfo> excludeUser = new ArrayList<ExpUserInfo>();
		List<Object> objects = result.get("user_info");
		if ((objects == null) || (objects.size() <= 0)) {
			return;
		}
		for (Object object : objects) {
			ExpUserInfo userInfo = (ExpUserInfo) object;
			if (excludeUserId.contains(userInfo.getId())) {
				excludeUser.add(userInfo);
			}
		}
		objects.removeAll(excludeUser);
	}

	/**
	 * Drops organ_info rows whose id is "0", using the same collect-then-remove pattern as
	 * excludeUser.
	 */
	public void excludeOrgan(Map<String, List<Object>> result) {
		List<ExpOrgInfo> excludeOrgan = new ArrayList<ExpOrgInfo>();
		List<Object> objects = result.get("organ_info");
		if ((objects == null) || (objects.size() <= 0)) {
			return;
		}
		for (Object object : objects) {
			ExpOrgInfo organInfo = (ExpOrgInfo) object;
			if ("0".equals(organInfo.getId())) {
				excludeOrgan.add(organInfo);
			}
		}
		objects.removeAll(excludeOrgan);
	}

	@Override
	public boolean deleteConfig(Map<String, List<Object>> result, int isMatch) {
		boolean bool = true;
		// The tables are walked from the last to the first entry of Config.ALL, which is the
		// reverse of its iteration order. Tables missing from result or on NO_IMPORT_TABLE are
		// skipped, even for center imports. The first failed delete stops the loop and returns
		// false.
		BeanConfig[] beanConfigs = new BeanConfig[Config.ALL.values().size()];
		Config.ALL.values().toArray(beanConfigs);
		for (int i = beanConfigs.length - 1; i > -1; i--) {
			BeanConfig beanConfig = beanConfigs[i];
			List<Object> objects = result.get(beanConfig.getTableName());
			if ((objects == null) || (Config.NO_IMPORT_TABLE.contains(beanConfig.getTableName()))) {
				continue;
			}
			if ((isMatch == 1) && (Config.NODE_DATA_TABLE.contains(beanConfig.getTableName()))) {
				continue;
			}
			Object[] ids = getIdValues(objects, beanConfig);
			bool = this.configDao.deleteByIds(beanConfig.getTableName(), beanConfig.getIdName(), ids);
			logger.debug("delete table's [{}] data count [{}].", beanConfig.getTableName(), Integer.valueOf(ids.length));
			if (!bool) {
				break;
			}
		}
		return bool;
	}

	@Override
	public boolean rollbackCenter(Map<String, List<Object>> result, int isMatch) {
		boolean bool = true;
		BeanConfig[] beanConfigs = new BeanConfig[Config.ALL.values().size()];
		Config.ALL.values().toArray(beanConfigs);
		for (int i = beanConfigs.length - 1; i > -1; i--) {
			BeanConfig beanConfig = beanConfigs[i];
			List<Object> objects = result.get(beanConfig.getTableName());
			// Unlike deleteConfig, a table absent from result is not skipped: getIdValues then
			// returns an empty array and deleteByIds is still called with zero ids. Exclusion uses
			// CENTER_NO_IMPORT_TABLE instead of NO_IMPORT_TABLE.
			if (Config.CENTER_NO_IMPORT_TABLE.contains(beanConfig.getTableName())) {
				continue;
			}
			if ((isMatch == 1) && (Config.NODE_DATA_TABLE.contains(beanConfig.getTableName()))) {
				continue;
			}
			objects = result.get(beanConfig.getTableName());
			Object[] ids = getIdValues(objects, beanConfig);
			bool = this.configDao.deleteByIds(beanConfig.getTableName(), beanConfig.getIdName(), ids);
			logger.info("delete table's [{}] data count [{}].", beanConfig.getTableName(), Integer.valueOf(ids.length));
			if (!bool) {
				break;
			}
		}
		return bool;
	}

	/**
	 * Each row's id is read through its getter by the configured id property name. The result
	 * keeps the list order, and a null or empty list gives an empty array.
	 */
	private Object[] getIdValues(List<Object> result, BeanConfig beanConfig) {
		List<Object> ids = new ArrayList<Object>();
		if (result != null && result.size() > 0) {
			for (Object object : result) {
				Object idValue = DBUtils.invokeGetMethod(beanConfig.getClazz(), object, beanConfig.getIdName());
				ids.add(idValue);
			}
		}
		return ids.toArray();
	}

	@Override
	public Map<String, List<Object>> setId(Map<String, List<Object>> result, Map<String, List<IdWrap>> cmpResult,
			int isMatch, String matchData) {
		// The four resource and struct tables, center no-import tables and tables unknown to
		// Config.ALL keep their ids and get no cmpResult entry. Null rows are skipped.
		if ((result != null) && (result.size() > 0)) {
			for (String key : result.keySet()) {
				if ((key.equals("datasource_struct")) || (key.equals("pub_db_resource"))
						|| (key.equals("sub_db_resource")) || (key.equals("tab_condition"))) {
					continue;
				}
				if (Config.CENTER_NO_IMPORT_TABLE.contains(key)) {
					continue;
				}
				List<Object> objs = null;

				BeanConfig beanConfig = Config.ALL.get(key);
				objs = result.get(key);
				if ((beanConfig == null) || (objs == null) || (objs.size() <= 0)) {
					continue;
				}
				List<IdWrap> idWraps = new ArrayList<IdWrap>();
				for (Object obj : result.get(key)) {
					if (obj == null) {
						continue;
					}
					IdWrap idWrap = new IdWrap();
					String newId;
					Object idValue = DBUtils.invokeGetMethod(beanConfig.getClazz(), obj, beanConfig.getIdName());
					// A row whose id getter returns null makes toString throw
					// NullPointerException.
					String oldId = idValue.toString();
					idWrap.setOldId(oldId);
					// An id of "0" is written back unchanged, and only its oldId is recorded in
					// the IdWrap.
					if (oldId.equals("0")) {
						newId = oldId;
					} else {
						newId = UUID.randomUUID().toString();
						// 名称匹配时数据源沿用目标端的id
						if ((isMatch == 1) && (key.equals("datasource"))) {
							// matchData must be a JSON array of objects with "source" and "dest"
							// strings, and it is parsed again for each row. The last matching
							// entry wins. Example: [{"source":"a","dest":"b"}] with oldId "a"
							// makes the new id "b" instead of a UUID.
							JSONArray ja = JSONArray.fromObject(matchData);
							for (int i = 0; i < ja.size(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								if (jo.getString("source").equals(oldId)) {
									newId = jo.getString("dest");
								}
							}
						}

						idWrap.setNewId(newId);
					}
					// The new id is written back into the row itself, so result now holds the
					// rewritten ids while cmpResult keeps the old-to-new mapping for each table.
					DBUtils.invokeSetMethod(beanConfig.getClazz(), obj, beanConfig.getIdName(), newId);
					idWraps.add(idWrap);
				}
				cmpResult.put(key, idWraps);
			}
			return result;
		}
		return result;
	}

	public ConfigDao getConfigDao() {
		return this.configDao;
	}

	public void setConfigDao(ConfigDao configDao) {
		this.configDao = configDao;
	}

	public Jaxb2Marshaller getJaxb2Marshaller() {
		return this.jaxb2Marshaller;
	}

	public void setJaxb2Marshaller(Jaxb2Marshaller jaxb2Marshaller) {
		this.jaxb2Marshaller = jaxb2Marshaller;
	}

	@Override
	public String getSourceName(String sourceId) {
		ExpLogicNode sourceNode = configDao.getNodeByNodeId(sourceId);
		return sourceNode.getName();
	}
	
	@Override
	public ExpLogicNode getTargetName(String targetId) {
		ExpLogicNode targetNode = configDao.getNodeByNodeId(targetId);
		return targetNode;
	}
	
	@Override
	public void deleteUserByOrg(Map<String, List<Object>> result, String orgId) {
		// Keeps only rows of the "user" list whose org_id equals orgId and removes the rest in
		// place. A null orgId throws NullPointerException as soon as one row exists.
		List<Object> rows = result.get("user");
		List<Object> removeRow = new ArrayList<>();
		if (rows != null && rows.size() > 0) {
			for (Object object : rows) {
				ExpUserInfo userInfo = (ExpUserInfo) object;
				if (!orgId.equals(userInfo.getOrg_id())) {
					removeRow.add(userInfo);
				}
			}
		}
		if (rows != null) {
			rows.removeAll(removeRow);
		}
	}
	
	@Override
	public List<ExpDomain> getDomainByNodeId(String nodeId) {
		return configDao.getDomainByNodeId(nodeId);
	}

	@Override
	public boolean saveObjs(List<Object> objs, String tableName) {
		return configDao.save(objs, tableName);
	}

	@Override
	public boolean deleteObjs(List<Object> objs, String tableName) {
		// A table name missing from Config.ALL leaves beanConfig null, so getIdName throws
		// NullPointerException.
		BeanConfig beanConfig = Config.ALL.get(tableName);
		return configDao.deleteByIds(tableName, beanConfig.getIdName(), getIdValues(objs, beanConfig));
	}

}
