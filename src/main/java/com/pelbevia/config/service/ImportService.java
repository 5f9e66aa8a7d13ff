package com.pelbevia.config.service;

import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.util.ChangeParam;
import com.pelbevia.config.util.IdWrap;

import java.util.List;
import java.util.Map;

/**
 * Import steps pass the same map shape, a String key to a List of Object, so each step has to cast
 * entries itself. The target type is a String in importConfig(zipPath, totype) but an int in the
 * other methods.
 */
public interface ImportService {

	/**
	 * 导入配置的zip文件
	 * @param zipPath  zip文件路径
	 * @param totype  对端类型
	 * @return
	 */
	Map<String, List<Object>> importConfig(String zipPath, String totype);
	/**
	 * 删除zip中的配置信息
	 * @param configMap
	 * @param totype
	 * @return
	 */
	boolean deleteConfig(Map<String, List<Object>> configMap, int totype);
	/**
	 * 设置id
	 * @param configMap
	 * @param idMap
	 * @return
	 */
	Map<String, List<Object>> setId( Map<String, List<Object>> configMap,
			Map<String, List<IdWrap>> idMap, int exportType,String fromjson);
	/**
	 * 修改节点配置
	 * @param configMap
	 * @param param
	 * @return
	 */
	Map<String, List<Object>> change(Map<String, List<Object>> configMap, ChangeParam param,Map<String, List<IdWrap>> idMap);

	/**
	 * 添加配置(到pm,client,center中)
	 * @param configMap
	 * @param totype
	 * @return
	 */
	boolean importConfig(Map<String, List<Object>> configMap,boolean isRollback, int totype);
	/**
	 * 获取from节点的名称
	 * @param json
	 * @return
	 */
	String getSourceName(String json);
	/**
	 * 获取目标节点列表
	 * @param json
	 * @return
	 */
	ExpLogicNode getTargetName(String json);

	void deleteUserByOrg(Map<String, List<Object>> configMap, String fromId);
	/**
	 * 中心server回滚
	 */
	boolean rollbackCenter(Map<String, List<Object>> oldMap, int client);
	/**
	 * 生成域
	 * @param nodeId
	 * @return
	 */
	List<ExpDomain> getDomainByNodeId(String nodeId);
	/**
	 * 批量保存对象
	 * @param objects
	 * @param moduleId
	 * @return
	 */
	boolean saveObjs(List<Object> objects, String moduleId);
	/**
	 * 批量删除对象(saveObjs的反操作)
	 * @param objects
	 * @param moduleId
	 * @return
	 */
	boolean deleteObjs(List<Object> objects, String moduleId);
}
