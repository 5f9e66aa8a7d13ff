/*
 * Issues fixed SQL for logic nodes, domains and export records through the inherited find and
 * findOne, mapping rows onto the model classes. Single-row lookups return null both when nothing
 * matches and when the query fails. List lookups return an empty list when nothing matches and
 * null on failure, so callers must check for null.
 */
package com.pelbevia.config.dao.impl;

import com.pelbevia.config.dao.ConfigDao;
import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExportRecord;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigDaoImpl extends BaseDaoImpl implements ConfigDao {

    /**
     * BaseDaoImpl's logger is private, so this class keeps its own, and messages from these
     * methods log under ConfigDaoImpl.
     */
    private static Logger logger = LoggerFactory.getLogger(ConfigDaoImpl.class);
    

	@Override
	public List<ExpLogicNode> getAllLogicNodeIdAndNames() {
		List<ExpLogicNode> result = new ArrayList<ExpLogicNode>();
		// Only rows whose record_state is 1 are returned; the list built above is replaced by
		// find's result, which is null if the query fails.
		result = find("select * from logic_node where record_state=1 ", null, ExpLogicNode.class);
		return result;
	}
	
	/**
	 * 实例化区域
	 * @param domainId
	 * @return
	 */
	@Override
	public ExpDomain selectDomainById(String domainId) {
		logger.debug("select domain by id=" + domainId);
		return (ExpDomain) findOne("select * from domain where Id=? ",
				new Object[] { domainId }, ExpDomain.class);
	}

	@Override
	public List<ExpLogicNode> getNodeByDomainId(String areaId) {
		logger.debug("select node by areaId=" + areaId);

		// Resolves nodes through the domain_node link table: node ids whose domain_id matches the
		// argument.
		return find("select * from logic_node where id in (select node_id from domain_node where domain_id=?)",
				new Object[] { areaId },ExpLogicNode.class);

	}
	
	@Override
	public ExpLogicNode getNodeByNodeId(String nodeId) {
		return (ExpLogicNode) findOne("select * from logic_node where id = ?",
				new Object[] { nodeId },ExpLogicNode.class);
	}

	@Override
	public ExportRecord getExportRecordById(String id) {
		return (ExportRecord) findOne("select * from export_record where id = ?",
				new Object[] { id },ExportRecord.class);
	}


	@Override
	public List<ExpDomain> getDomainByNodeId(String nodeId) {
		// Reads business_area rows linked through busi_logic_relate, not the domain table that
		// selectDomainById reads, and maps them onto ExpDomain.
		return find("select * from business_area where id in (select bis_id from busi_logic_relate where log_id=?)",
				new Object[] { nodeId },ExpDomain.class);
	}



	
}
