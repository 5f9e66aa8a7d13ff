/*
 * Holds SQL prefixes that end in "in ". The caller adds a parenthesised id list, for example
 * "(1,2)". Prefixes that open a nested subquery have a matching _END constant that must follow the
 * list, for example sql205_T + "(1,2)" + sql205_T_END.
 */
package com.pelbevia.config.util;

public class TransferSql {

	// mng
	public static final String sql8_T = "select * from datasource where id in ";
	public static final String sql9_T = "select * from node_datasource where datasource_id in ";
	public static final String sql10_T = "select * from datasource_struct where datasource_id in ";

	// dip
	public static final String sql201_T = "select * from res_task where taskId in ";
	public static final String sql202_T = "select * from res_prop where dbid in ";
	public static final String sql203_T = "select * from t_dip_prop_destnode where task_id in ";
	public static final String sql204_T = "select * from t_dip_prop_table where PROP_ID in ";
	/**
	 * Opens one subquery, so sql205_T_END adds the single ")" that closes it.
	 */
	public static final String sql205_T = "select * from tab_condition where tab_id in (select dbid from t_dip_prop_table where PROP_ID in ";
	public static final String sql205_T_END = ")";

	// dpp
	public static final String sql206_T = "select * from pub_resource where id in ";
	public static final String sql207_T = "select * from pub_db_resource where pub_resource_id in ";
	public static final String sql208_T = "select * from pub_db_res_table where pub_resource_id in ";
	public static final String sql210_T = "select * from sub_resource where id in ";
	public static final String sql211_T = "select * from sub_db_resource where sub_resource_id in ";
	public static final String sql212_T = "select * from sub_db_res_table where sub_resource_id in ";
	public static final String sql213_T = "select * from pub_sub_relation where sub_id in ";
	/**
	 * Opens one subquery, closed by sql214_T_END.
	 */
	public static final String sql214_T = "select * from sub_db_res_relation where sub_db_res_table_id in (select id from sub_db_res_table  where sub_resource_id in ";
	public static final String sql214_T_END = ")";
	public static final String sql215_T = "select * from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in ";
	public static final String sql215_T_END = ")";
	/**
	 * Opens two nested subqueries, so sql216_T_END adds two closing parentheses.
	 */
	public static final String sql216_T = "select * from pub_sub_field_mapp where pub_sub_table_mapp_id in (select id from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in ";
	public static final String sql216_T_END = "))";
	public static final String sql217_T = "select * from pub_sub_dbsource_relation where sub_id in ";
	/**
	 * Matches pub_db_res_relation rows by their own id, not by a parent id.
	 */
	public static final String sql218_T = "select * from pub_db_res_relation where id in ";

}
