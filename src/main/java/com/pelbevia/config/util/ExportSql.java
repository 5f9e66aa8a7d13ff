/*
 * Holds fixed SQL select texts used to read configuration rows for export. Queries with "?" take a
 * logic node id, domain id or export record id; the mng group reads whole tables with no
 * parameters. Several queries keep only rows with record_state=1. The dip, dpp and rds groups walk
 * child tables through nested subqueries from a node id, so each needs the same id bound once for
 * every "?".
 */
package com.pelbevia.config.util;

/**
 * 导出sql
 * 
 *
 */
public class ExportSql {
	
	/**
	 * Same text as sql10; reads every node whose record_state is 1, without parameters.
	 */
	public static final String sql_all_node="select * from logic_node where record_state=1 ";
	
	//根据域标识导出数据
	public static final String sql_domainById="select * from domain where Id=? ";
	/**
	 * Reaches nodes through the domain_node link table for one domain id, so nodes not linked to
	 * that domain are left out.
	 */
	public static final String sql_nodeByDomainId="select * from logic_node where id in (select node_id from domain_node where domain_id=?)";
	
	//根据节点标识导出数据
	public static final String sql_nodeByNodeId="select * from logic_node where id = ?";
	public static final String sql_exportRecordById="select * from export_record where id = ?";
	/**
	 * Goes through busi_logic_relate: business areas whose id appears as bis_id against the given
	 * log_id.
	 */
	public static final String sql_areaByNodeId="select * from business_area where id in (select bis_id from busi_logic_relate where log_id=?)";
	//mng
	public static final String sql1="select * from org where record_state=1";
	public static final String sql2="select * from rds_theme_info ";
	public static final String sql3="select * from domain where record_state=1";
	public static final String sql4="select * from user where record_state=1 ";
	public static final String sql5="select * from channal where record_state=1 ";
	public static final String sql6="select * from server where record_state=1 ";
	public static final String sql7="select * from server_channal";
	public static final String sql8="select * from server_ip where record_state=1 ";
	public static final String sql9="select * from domain_server";
	public static final String sql10="select * from logic_node where record_state=1 ";
	public static final String sql11="select * from domain_node";
	public static final String sql12="select * from node_link where record_state=1 ";
	public static final String sql13="select * from datasource where record_state=1 ";
	public static final String sql14="select * from domain_datasource";
	/**
	 * Structures are limited to datasources with record_state=1, matching the filter in sql13.
	 */
	public static final String sql15="select * from datasource_struct where datasource_id in (select id from datasource where record_state=1)";
	
	//dip
	public static final String sql201="select * from res_task where resNodeId=?";
	public static final String sql202="select * from res_prop where taskId in (select taskId from res_task where resNodeId=?)";
	public static final String sql203="select * from t_dip_prop_destnode where task_ID in (select taskId from res_task where resNodeId=?)";
	public static final String sql204="select * from t_dip_prop_table where PROP_ID in (select dbid from res_prop where taskId in (select taskId from res_task where resNodeId=?))";
	/**
	 * Three levels deep, yet still only one "?", bound to resNodeId.
	 */
	public static final String sql205="select * from tab_condition where tab_id in (select dbid from t_dip_prop_table where PROP_ID in (select dbid from res_prop where taskId in (select taskId from res_task where resNodeId=?)))";
	
	//dpp
	public static final String sql206="select * from pub_resource where logic_node_id=?";
	public static final String sql207="select * from pub_db_resource where pub_resource_id in (select id from pub_resource where logic_node_id=?)";
	public static final String sql208="select * from pub_db_res_table where pub_resource_id in (select id from pub_resource where logic_node_id=?)";
	public static final String sql210="select * from sub_resource where logic_node_id =?";
	public static final String sql211="select * from sub_db_resource where sub_resource_id in (select id from sub_resource where logic_node_id =?)";
	public static final String sql212="select * from sub_db_res_table where sub_resource_id in (select id from sub_resource where logic_node_id =?)";
	/**
	 * Has two "?". Bind the node id twice: once for the pub side and once for the sub side.
	 */
	public static final String sql213="select * from pub_sub_relation where pub_id in (select id from pub_resource where logic_node_id=?)  or sub_id in (select id from sub_resource where logic_node_id =?)";
	/**
	 * Its single "?" is compared with sub_resource.mng_node_id, not logic_node_id.
	 */
	public static final String sql214="select * from sub_db_res_relation where sub_db_res_table_id in (select id from sub_db_res_table  where sub_resource_id in (select id from sub_resource where mng_node_id =?))";
	/**
	 * Two "?": the first matches pub_resource.logic_node_id and the second matches
	 * sub_resource.mng_node_id.
	 */
	public static final String sql215="select * from pub_sub_table_mapp where pub_db_res_table_id in (select id from pub_db_res_table where pub_resource_id in (select id from pub_resource where logic_node_id=?)) or sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in (select id from sub_resource where mng_node_id =?))";
	/**
	 * Adds one more level above sql215 and still takes the same two parameters in the same order.
	 */
	public static final String sql216="select * from pub_sub_field_mapp where pub_sub_table_mapp_id in (select id from pub_sub_table_mapp where  pub_db_res_table_id in (select id from pub_db_res_table where pub_resource_id in (select id from pub_resource where logic_node_id=?))  or sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in (select id from sub_resource where mng_node_id =?)))";
	public static final String sql217="select * from pub_sub_dbsource_relation where sub_id in (select id from sub_resource where mng_node_id =?)";
	public static final String sql218="select * from pub_db_res_relation where pub_db_resource_id in (select id from pub_resource where logic_node_id=?)";
	
	//rds
	public static final String sql301="select * from rds_db_source where logic_node_id=?";
	public static final String sql302="select * from rds_table_resource where db_id in (select id from rds_db_source where logic_node_id=?)";
	/**
	 * Finds publish sources through the org_id of the given node, not through a node column.
	 */
	public static final String sql303="select * from rds_table_column where table_res_id in (select id from rds_table_resource where db_id in (select id from rds_db_source where logic_node_id=?))";
	public static final String sql304="select * from rds_folder where logic_node_id=?";
	public static final String sql305="select * from rds_file where logic_node_id=?";
	/**
	 * sql306, sql308, sql309 and sql310 read their tables in full, without parameters.
	 */
	public static final String sql306="select * from rds_server_source ";
	public static final String sql307="select * from rds_source_pub where org_id in (select org_id from logic_node where id =?)";
	public static final String sql308="select * from rds_source_sub ";
	public static final String sql309="select * from rds_pub_service";
	public static final String sql310="select * from rds_sub_service";
	public static final String sql311="select * from channal where record_state=1";
}
