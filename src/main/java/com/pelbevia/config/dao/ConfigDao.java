package com.pelbevia.config.dao;

import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExportRecord;

import java.util.List;

public interface ConfigDao extends BaseDao {
	
	/**
	 * 获取所有逻辑节点与id
	 * @return
	 */
	List<ExpLogicNode> getAllLogicNodeIdAndNames();

	/**
	 * 根据业务域id，查询域实例
	 * @param domainId
	 * @return
	 */
	ExpDomain selectDomainById(String domainId);
	
	/**
	 * 根据业务域id，查询该域下的逻辑节点
	 * @param domainId
	 * @return
	 */
	List<ExpLogicNode> getNodeByDomainId(String domainId);

	/**
	 * Looks up a single logic node by its id and gives null when no row matches.
	 */
	ExpLogicNode getNodeByNodeId(String nodeId);

	/**
	 * 根据导出记录id获取导出记录对象
	 * @param id
	 * @return
	 */
	ExportRecord getExportRecordById(String id);

	/**
	 * Finds the domains related to a node through the busi_logic_relate table.
	 */
	List<ExpDomain> getDomainByNodeId(String nodeId);
}
