/*
 * Builds a fixed, class-load-time registry of per-table export descriptors, each a BeanConfig
 * holding a table name, a SELECT statement, a model class, a parameter flag and an identifier
 * column. Descriptors are created once in the static initializer, then the same instances are put
 * into several insertion-ordered maps keyed by table name, one per configuration scope, so a
 * descriptor changed through one map is changed in all of them. Queries scoped to a node use a
 * JDBC-style '?' placeholder and reach child tables through nested IN subqueries on their parent
 * tables. Three string lists name table subsets, and string constants name export and
 * configuration types.
 */
package com.pelbevia.config.util;

import com.pelbevia.config.model.DomainNode;
import com.pelbevia.config.model.ExpChannal;
import com.pelbevia.config.model.ExpDataStruct;
import com.pelbevia.config.model.ExpDatasource;
import com.pelbevia.config.model.ExpDomain;
import com.pelbevia.config.model.ExpDomainDatasource;
import com.pelbevia.config.model.ExpDomainServer;
import com.pelbevia.config.model.ExpLogicNode;
import com.pelbevia.config.model.ExpNodeLink;
import com.pelbevia.config.model.ExpOrgInfo;
import com.pelbevia.config.model.ExpPubDBResRelation;
import com.pelbevia.config.model.ExpPubDbResTable;
import com.pelbevia.config.model.ExpPubDbResource;
import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.model.ExpPubSubDbSourceRelation;
import com.pelbevia.config.model.ExpPubSubFieldMapp;
import com.pelbevia.config.model.ExpPubSubRelation;
import com.pelbevia.config.model.ExpPubSubTableMapp;
import com.pelbevia.config.model.ExpRdsDbSource;
import com.pelbevia.config.model.ExpRdsFile;
import com.pelbevia.config.model.ExpRdsFolder;
import com.pelbevia.config.model.ExpRdsPubService;
import com.pelbevia.config.model.ExpRdsServerSource;
import com.pelbevia.config.model.ExpRdsSourcePub;
import com.pelbevia.config.model.ExpRdsSourceSub;
import com.pelbevia.config.model.ExpRdsSubService;
import com.pelbevia.config.model.ExpRdsTableColumn;
import com.pelbevia.config.model.ExpRdsTableResource;
import com.pelbevia.config.model.ExpRdsThemeInfo;
import com.pelbevia.config.model.ExpResProp;
import com.pelbevia.config.model.ExpResTask;
import com.pelbevia.config.model.ExpServer;
import com.pelbevia.config.model.ExpServerChannal;
import com.pelbevia.config.model.ExpServerIp;
import com.pelbevia.config.model.ExpSubDBResRelation;
import com.pelbevia.config.model.ExpSubDbResTable;
import com.pelbevia.config.model.ExpSubDbResource;
import com.pelbevia.config.model.ExpSubResource;
import com.pelbevia.config.model.ExpTDipPropDestnode;
import com.pelbevia.config.model.ExpTDipPropTable;
import com.pelbevia.config.model.ExpTabCondition;
import com.pelbevia.config.model.ExpUserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and are filled by the static initializer when the class is first
 * initialized, so a reader sees complete maps and lists from first access onward.
 */
public class Config {

    /**
     * EXPORT_TYPE_ALL and CONFIG_TYPE_ALL both hold "all", so comparing an input string against
     * them cannot tell the two kinds of type apart.
     */
    public static final String EXPORT_TYPE_ALL = "all";
    public static final String EXPORT_TYPE_AREA = "area";
    public static final String EXPORT_TYPE_NODE = "node";
    /**
     * Each configuration-type value is the lower-case spelling of one of the map fields below:
     * "all" and ALL, "basis" and BASIS, "exchange" and EXCHANGE, "resource" and RESOURCE,
     * "transfer" and TRANSFER.
     */
    public static final String CONFIG_TYPE_ALL = "all";
    public static final String CONFIG_TYPE_BASIS = "basis";
    public static final String CONFIG_TYPE_EXCHANGE = "exchange";
    public static final String CONFIG_TYPE_RESOURCE = "resource";
    public static final String CONFIG_TYPE_TRANSFER = "transfer";

    /**
     * Table names only, with no link to the descriptor maps; public, static and mutable, so any
     * class can add or remove entries at run time.
     */
    public static List<String> NO_IMPORT_TABLE = new ArrayList<>();
    /**
     * Holds twelve of the fifteen names in NO_IMPORT_TABLE; it leaves out domain_node,
     * domain_server and pub_sub_dbsource_relation.
     */
    public static List<String> CENTER_NO_IMPORT_TABLE = new ArrayList<>();
    public static List<String> NODE_DATA_TABLE = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating any of these maps yields descriptors in
     * exactly the order of the put calls in the static block.
     */
    public static Map<String,BeanConfig> ALL = new LinkedHashMap<>();
    public static Map<String,BeanConfig> BASIS = new LinkedHashMap<>();
    /**
     * Keys in every map equal the descriptor's own table name, for example the key "channal" maps
     * to the descriptor whose table name is "channal".
     */
    public static Map<String,BeanConfig> EXCHANGE = new LinkedHashMap<>();
    public static Map<String,BeanConfig> RESOURCE = new LinkedHashMap<>();
    /**
     * Later in the static block TRANSFER is pointed at the EXCHANGE object, so the empty map
     * created here is dropped and a put on either field shows through the other.
     */
    public static Map<String,BeanConfig> TRANSFER = new LinkedHashMap<>();
    static {
        // Lists are filled first, before any descriptor is built; nothing below reads them, so
        // their order does not affect the maps.
        NO_IMPORT_TABLE.add("logic_node");
        NO_IMPORT_TABLE.add("node_link");
        NO_IMPORT_TABLE.add("server");
        NO_IMPORT_TABLE.add("server_ip");
        NO_IMPORT_TABLE.add("server_channal");
        NO_IMPORT_TABLE.add("org");
        NO_IMPORT_TABLE.add("user");
        NO_IMPORT_TABLE.add("domain");
        NO_IMPORT_TABLE.add("domain_node");
        NO_IMPORT_TABLE.add("domain_server");
        NO_IMPORT_TABLE.add("channal");
        NO_IMPORT_TABLE.add("rds_theme_info");
        NO_IMPORT_TABLE.add("pub_sub_dbsource_relation");
        NO_IMPORT_TABLE.add("sub_resource");
        NO_IMPORT_TABLE.add("pub_sub_relation");


        CENTER_NO_IMPORT_TABLE.add("org");
        CENTER_NO_IMPORT_TABLE.add("rds_theme_info");
        CENTER_NO_IMPORT_TABLE.add("domain");
        CENTER_NO_IMPORT_TABLE.add("channal");
        CENTER_NO_IMPORT_TABLE.add("user");
        CENTER_NO_IMPORT_TABLE.add("logic_node");
        CENTER_NO_IMPORT_TABLE.add("node_link");
        CENTER_NO_IMPORT_TABLE.add("server");
        CENTER_NO_IMPORT_TABLE.add("server_ip");
        CENTER_NO_IMPORT_TABLE.add("server_channal");
        CENTER_NO_IMPORT_TABLE.add("sub_resource");
        CENTER_NO_IMPORT_TABLE.add("pub_sub_relation");

        // Three names, filled in the order shown.
        NODE_DATA_TABLE.add("datasource");
        NODE_DATA_TABLE.add("node_datasource");
        NODE_DATA_TABLE.add("datasource_struct");

        //组织节点
        BeanConfig org = new BeanConfig();
        // Every descriptor is set up by the same five setters: the table name, a SELECT that
        // returns whole rows, the model class for those rows, the parameter flag, and the name of
        // the identifier column.
        org.setTableName("org");
        // Only rows with record_state=1 are selected here; the same filter appears on domain,
        // channal, user, server, server_ip, logic_node, node_link and datasource.
        org.setSelectSql("select * from org where record_state=1");
        org.setClazz(ExpOrgInfo.class);
        org.setParam(false);
        org.setIdName("id");
        //主题
        BeanConfig rds_theme_info = new BeanConfig();
        rds_theme_info.setTableName("rds_theme_info");
        // No WHERE clause, so every row of the table is returned regardless of state.
        rds_theme_info.setSelectSql("select * from rds_theme_info ");
        rds_theme_info.setClazz(ExpRdsThemeInfo.class);
        rds_theme_info.setParam(false);
        rds_theme_info.setIdName("id");

        //域
        BeanConfig domain = new BeanConfig();
        domain.setTableName("domain");
        domain.setSelectSql("select * from domain where record_state=1");
        domain.setClazz(ExpDomain.class);
        domain.setParam(false);
        domain.setIdName("id");

        //通道
        BeanConfig channel = new BeanConfig();
        channel.setTableName("channal");
        channel.setSelectSql("select * from channal where record_state=1 ");
        channel.setClazz(ExpChannal.class);
        channel.setParam(false);
        channel.setIdName("id");

        //用户
        BeanConfig user = new BeanConfig();
        user.setTableName("user");
        user.setSelectSql("select * from user where record_state=1 ");
        user.setClazz(ExpUserInfo.class);
        user.setParam(false);
        user.setIdName("id");

        //物理节点
        BeanConfig server = new BeanConfig();
        server.setTableName("server");
        server.setSelectSql("select * from server where record_state=1 ");
        server.setClazz(ExpServer.class);
        server.setParam(true);
        server.setIdName("id");

        //服务器对应的channel
        BeanConfig server_channal = new BeanConfig();
        server_channal.setTableName("server_channal");
        // Unfiltered, like domain_server, domain_node and domain_datasource below, so rows are
        // returned whatever state their parent rows are in.
        server_channal.setSelectSql("select * from server_channal");
        server_channal.setClazz(ExpServerChannal.class);
        server_channal.setParam(false);
        server_channal.setIdName("id");


        //物理节点IP关联表
        BeanConfig server_ip = new BeanConfig();
        server_ip.setTableName("server_ip");
        server_ip.setSelectSql("select * from server_ip where record_state=1 ");
        server_ip.setClazz(ExpServerIp.class);
        server_ip.setParam(false);
        server_ip.setIdName("id");

        //物理节点与域对应表
        BeanConfig domain_server = new BeanConfig();
        domain_server.setTableName("domain_server");
        domain_server.setSelectSql("select * from domain_server");
        domain_server.setClazz(ExpDomainServer.class);
        domain_server.setParam(false);
        domain_server.setIdName("id");


        BeanConfig domain_node = new BeanConfig();
        domain_node.setTableName("domain_node");
        domain_node.setSelectSql("select * from domain_node");
        domain_node.setClazz(DomainNode.class);
        domain_node.setParam(false);
        domain_node.setIdName("id");

        BeanConfig domain_datasource = new BeanConfig();
        domain_datasource.setTableName("domain_datasource");
        domain_datasource.setSelectSql("select * from domain_datasource");
        domain_datasource.setClazz(ExpDomainDatasource.class);
        domain_datasource.setParam(false);
        domain_datasource.setIdName("id");

        //逻辑节点
        BeanConfig logic_node = new BeanConfig();
        logic_node.setTableName("logic_node");
        logic_node.setSelectSql("select * from logic_node where record_state=1 ");
        logic_node.setClazz(ExpLogicNode.class);
        logic_node.setParam(false);
        logic_node.setIdName("id");

        //路由指令表
        BeanConfig node_link = new BeanConfig();
        node_link.setTableName("node_link");
        node_link.setSelectSql("select * from node_link where record_state=1 ");
        node_link.setClazz(ExpNodeLink.class);
        node_link.setParam(false);
        node_link.setIdName("id");

        //数据库配置
        BeanConfig datasource = new BeanConfig();
        datasource.setTableName("datasource");
        // No placeholder; all live datasource rows are selected, not only those of one node.
        datasource.setSelectSql("select * from datasource where record_state=1 ");
        datasource.setClazz(ExpDatasource.class);
        datasource.setParam(false);
        datasource.setIdName("id");

        //数据源结构
        BeanConfig datasource_struct = new BeanConfig();
        datasource_struct.setTableName("datasource_struct");
        // Structure rows are chosen through their parent, so they follow the same record_state=1
        // filter as the datasource query above: a structure whose datasource has record_state 0 is
        // left out.
        datasource_struct.setSelectSql("select * from datasource_struct where datasource_id in (select id from datasource where record_state=1)");
        datasource_struct.setClazz(ExpDataStruct.class);
        datasource_struct.setParam(true);
        // The identifier column is the foreign key datasource_id, not a column named id.
        datasource_struct.setIdName("datasource_id");

        //dip任务体
        BeanConfig res_task = new BeanConfig();
        res_task.setTableName("res_task");
        // Rooted at one node id bound to the '?'; every descriptor whose SQL contains '?' has the
        // parameter flag set to true.
        res_task.setSelectSql("select * from res_task where resNodeId=?");
        res_task.setClazz(ExpResTask.class);
        res_task.setParam(true);
        // Identifier column is taskid, the same column the subqueries below select as taskId.
        res_task.setIdName("taskid");

        //dip影射关系表
        BeanConfig res_prop = new BeanConfig();
        res_prop.setTableName("res_prop");
        // Chains one level down: rows whose taskId belongs to a res_task row of the given node;
        // for example node 7 owning tasks 10 and 11 yields the res_prop rows of tasks 10 and 11.
        res_prop.setSelectSql("select * from res_prop where taskId in (select taskId from res_task where resNodeId=?)");
        res_prop.setClazz(ExpResProp.class);
        res_prop.setParam(true);
        res_prop.setIdName("dbid");

        BeanConfig t_dip_prop_destnode = new BeanConfig();
        t_dip_prop_destnode.setTableName("t_dip_prop_destnode");
        // Same single-level task subquery as res_prop, matched on this table's task_ID column.
        t_dip_prop_destnode.setSelectSql("select * from t_dip_prop_destnode where task_ID in (select taskId from res_task where resNodeId=?)");
        t_dip_prop_destnode.setClazz(ExpTDipPropDestnode.class);
        t_dip_prop_destnode.setParam(true);
        t_dip_prop_destnode.setIdName("dbid");

        BeanConfig t_dip_prop_table = new BeanConfig();
        t_dip_prop_table.setTableName("t_dip_prop_table");
        // Two levels deep: res_task gives the node's task ids, res_prop gives the dbid of each
        // property of those tasks, and rows here are kept when their PROP_ID is one of those
        // dbids.
        t_dip_prop_table.setSelectSql("select * from t_dip_prop_table where PROP_ID in (select dbid from res_prop where taskId in (select taskId from res_task where resNodeId=?))");
        t_dip_prop_table.setClazz(ExpTDipPropTable.class);
        t_dip_prop_table.setParam(true);
        t_dip_prop_table.setIdName("dbid");

        BeanConfig tab_condition = new BeanConfig();
        tab_condition.setTableName("tab_condition");
        // Three levels deep; for example node 7 owns task 10, task 10 has property dbid 100,
        // property 100 has table row dbid 500, so the tab_condition rows with tab_id=500 are
        // returned.
        tab_condition.setSelectSql("select * from tab_condition where tab_id in (select dbid from t_dip_prop_table where PROP_ID in (select dbid from res_prop where taskId in (select taskId from res_task where resNodeId=?)))");
        tab_condition.setClazz(ExpTabCondition.class);
        tab_condition.setParam(true);
        // tab_id is the same column the subquery matches, so the identifier here is the parent key
        // rather than a row key.
        tab_condition.setIdName("tab_id");

        //发布资源表
        BeanConfig pub_resource = new BeanConfig();
        pub_resource.setTableName("pub_resource");
        // Root of the publish chain; the bound value is compared with logic_node_id.
        pub_resource.setSelectSql("select * from pub_resource where logic_node_id=?");
        pub_resource.setClazz(ExpPubResource.class);
        pub_resource.setParam(true);
        pub_resource.setIdName("id");

        //发布具体资源表
        BeanConfig pub_db_resource = new BeanConfig();
        pub_db_resource.setTableName("pub_db_resource");
        // Rows are picked through the node's pub_resource ids, so one bound node id reaches this
        // child table.
        pub_db_resource.setSelectSql("select * from pub_db_resource where pub_resource_id in (select id from pub_resource where logic_node_id=?)");
        pub_db_resource.setClazz(ExpPubDbResource.class);
        pub_db_resource.setParam(true);
        // Identifier column is the parent key pub_resource_id.
        pub_db_resource.setIdName("pub_resource_id");


        BeanConfig pub_db_res_table = new BeanConfig();
        pub_db_res_table.setTableName("pub_db_res_table");
        // Same parent subquery as pub_db_resource, but the identifier column is the row's own id.
        pub_db_res_table.setSelectSql("select * from pub_db_res_table where pub_resource_id in (select id from pub_resource where logic_node_id=?)");
        pub_db_res_table.setClazz(ExpPubDbResTable.class);
        pub_db_res_table.setParam(true);
        pub_db_res_table.setIdName("id");

        //订阅资源表
        BeanConfig sub_resource = new BeanConfig();
        sub_resource.setTableName("sub_resource");
        // Root of the subscribe chain, mirroring pub_resource and matched on logic_node_id.
        sub_resource.setSelectSql("select * from sub_resource where logic_node_id =?");
        sub_resource.setClazz(ExpSubResource.class);
        sub_resource.setParam(true);
        sub_resource.setIdName("id");

        //订阅具体资源表
        BeanConfig sub_db_resource = new BeanConfig();
        sub_db_resource.setTableName("sub_db_resource");
        // One level below sub_resource through the node's sub_resource ids; the identifier is the
        // parent key sub_resource_id.
        sub_db_resource.setSelectSql("select * from sub_db_resource where sub_resource_id in (select id from sub_resource where logic_node_id =?)");
        sub_db_resource.setClazz(ExpSubDbResource.class);
        sub_db_resource.setParam(true);
        sub_db_resource.setIdName("sub_resource_id");


        BeanConfig sub_db_res_table = new BeanConfig();
        sub_db_res_table.setTableName("sub_db_res_table");
        // Same parent subquery as sub_db_resource, with the row's own id as identifier.
        sub_db_res_table.setSelectSql("select * from sub_db_res_table where sub_resource_id in (select id from sub_resource where logic_node_id =?)");
        sub_db_res_table.setClazz(ExpSubDbResTable.class);
        sub_db_res_table.setParam(true);
        sub_db_res_table.setIdName("id");


        BeanConfig pub_sub_relation = new BeanConfig();
        pub_sub_relation.setTableName("pub_sub_relation");
        // Two placeholders joined by OR: a row is kept if its pub_id is one of the node's publish
        // resources or its sub_id is one of the node's subscribe resources, so a value must be
        // bound to each '?'.
        pub_sub_relation.setSelectSql("select * from pub_sub_relation where pub_id in (select id from pub_resource where logic_node_id=?) " +
                " or sub_id in (select id from sub_resource where logic_node_id =?)");
        pub_sub_relation.setClazz(ExpPubSubRelation.class);
        pub_sub_relation.setParam(true);
        pub_sub_relation.setIdName("id");


        BeanConfig sub_db_res_relation = new BeanConfig();
        sub_db_res_relation.setTableName("sub_db_res_relation");
        // Two levels deep, and the inner sub_resource filter is on mng_node_id rather than
        // logic_node_id.
        sub_db_res_relation.setSelectSql("select * from sub_db_res_relation where sub_db_res_table_id in (select id from sub_db_res_table " +
                " where sub_resource_id in (select id from sub_resource where mng_node_id =?))");
        sub_db_res_relation.setClazz(ExpSubDBResRelation.class);
        sub_db_res_relation.setParam(true);
        sub_db_res_relation.setIdName("id");


        BeanConfig pub_sub_table_mapp = new BeanConfig();
        pub_sub_table_mapp.setTableName("pub_sub_table_mapp");
        // Two placeholders: the first reaches pub_db_res_table through pub_resource.logic_node_id,
        // the second reaches sub_db_res_table through sub_resource.mng_node_id; a mapping row
        // matching either side is returned.
        pub_sub_table_mapp.setSelectSql("select * from pub_sub_table_mapp where " +
                "pub_db_res_table_id in (select id from pub_db_res_table where pub_resource_id in (" +
                "select id from pub_resource where logic_node_id=?))" +
                " or sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in " +
                "(select id from sub_resource where mng_node_id =?))");
        pub_sub_table_mapp.setClazz(ExpPubSubTableMapp.class);
        pub_sub_table_mapp.setParam(true);
        pub_sub_table_mapp.setIdName("id");

        BeanConfig pub_sub_field_mapp = new BeanConfig();
        pub_sub_field_mapp.setTableName("pub_sub_field_mapp");
        // Wraps the pub_sub_table_mapp condition in one more IN: field mappings are kept when
        // their table mapping would be returned by that query, so it also needs a value for each
        // of its two placeholders.
        pub_sub_field_mapp.setSelectSql("select * from pub_sub_field_mapp where pub_sub_table_mapp_id in " +
                "(select id from pub_sub_table_mapp where  " +
                "pub_db_res_table_id in (select id from pub_db_res_table where pub_resource_id in (" +
                "select id from pub_resource where logic_node_id=?)) " +
                " or sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id in " +
                "(select id from sub_resource where mng_node_id =?)))");
        pub_sub_field_mapp.setClazz(ExpPubSubFieldMapp.class);
        pub_sub_field_mapp.setParam(true);
        pub_sub_field_mapp.setIdName("id");

        BeanConfig pub_sub_dbsource_relation = new BeanConfig();
        pub_sub_dbsource_relation.setTableName("pub_sub_dbsource_relation");
        // One level below sub_resource, matched on mng_node_id.
        pub_sub_dbsource_relation.setSelectSql("select * from pub_sub_dbsource_relation where sub_id in (select id from sub_resource where mng_node_id =?)");
        pub_sub_dbsource_relation.setClazz(ExpPubSubDbSourceRelation.class);
        pub_sub_dbsource_relation.setParam(true);
        pub_sub_dbsource_relation.setIdName("id");

        BeanConfig pub_db_res_relation = new BeanConfig();
        pub_db_res_relation.setTableName("pub_db_res_relation");
        pub_db_res_relation.setSelectSql("select * from pub_db_res_relation where pub_db_resource_id in (select id from pub_resource where logic_node_id=?)");
        pub_db_res_relation.setClazz(ExpPubDBResRelation.class);
        pub_db_res_relation.setParam(true);
        pub_db_res_relation.setIdName("id");

        //RDS数据源表
        BeanConfig rds_db_source = new BeanConfig();
        rds_db_source.setTableName("rds_db_source");
        // Root of the RDS data source chain, matched on logic_node_id.
        rds_db_source.setSelectSql("select * from rds_db_source where logic_node_id=?");
        rds_db_source.setClazz(ExpRdsDbSource.class);
        rds_db_source.setParam(true);
        rds_db_source.setIdName("id");

        BeanConfig rds_table_resource  = new BeanConfig();
        rds_table_resource.setTableName("rds_table_resource");
        // One level down: table resources whose db_id is one of the node's rds_db_source ids.
        rds_table_resource.setSelectSql("select * from rds_table_resource where db_id in (select id from rds_db_source where logic_node_id=?)");
        rds_table_resource.setClazz(ExpRdsTableResource.class);
        rds_table_resource.setParam(true);
        rds_table_resource.setIdName("id");

        BeanConfig rds_table_column  = new BeanConfig();
        rds_table_column.setTableName("rds_table_column");
        // Two levels down: columns whose table_res_id belongs to a table resource of one of the
        // node's data sources.
        rds_table_column.setSelectSql("select * from rds_table_column where table_res_id in (select id from rds_table_resource " +
                "where db_id in (select id from rds_db_source where logic_node_id=?))");
        rds_table_column.setClazz(ExpRdsTableColumn.class);
        rds_table_column.setParam(true);
        rds_table_column.setIdName("id");

        //RDS目录表
        BeanConfig rds_folder = new BeanConfig();
        rds_folder.setTableName("rds_folder");
        // Folders and files below are each filtered directly on logic_node_id, with no parent
        // subquery.
        rds_folder.setSelectSql("select * from rds_folder where logic_node_id=?");
        rds_folder.setClazz(ExpRdsFolder.class);
        rds_folder.setParam(true);
        rds_folder.setIdName("id");

        //RDS文件表
        BeanConfig rds_file = new BeanConfig();
        rds_file.setTableName("rds_file");
        rds_file.setSelectSql("select * from rds_file where logic_node_id=?");
        rds_file.setClazz(ExpRdsFile.class);
        rds_file.setParam(true);
        rds_file.setIdName("id");

        //服务器与资源关联表
        BeanConfig rds_server_source = new BeanConfig();
        rds_server_source.setTableName("rds_server_source");
        // No WHERE clause, so the whole table is returned.
        rds_server_source.setSelectSql("select * from rds_server_source ");
        rds_server_source.setClazz(ExpRdsServerSource.class);
        rds_server_source.setParam(false);
        rds_server_source.setIdName("id");

        //资源发布关联表
        BeanConfig rds_source_pub = new BeanConfig();
        rds_source_pub.setTableName("rds_source_pub");
        // The node id does not filter this table directly: it finds the org_id of that logic_node
        // row, and publish links of that organisation are returned.
        rds_source_pub.setSelectSql("select * from rds_source_pub where org_id in (select org_id from logic_node where id =?)");
        rds_source_pub.setClazz(ExpRdsSourcePub.class);
        rds_source_pub.setParam(true);
        rds_source_pub.setIdName("id");

        //资源订阅关联表
        BeanConfig rds_source_sub = new BeanConfig();
        rds_source_sub.setTableName("rds_source_sub");
        // Unfiltered, unlike rds_source_pub above, so every subscribe link is returned.
        rds_source_sub.setSelectSql("select * from rds_source_sub ");
        rds_source_sub.setClazz(ExpRdsSourceSub.class);
        rds_source_sub.setParam(false);
        rds_source_sub.setIdName("id");

        //服务发布信息表
        BeanConfig rds_pub_service = new BeanConfig();
        rds_pub_service.setTableName("rds_pub_service");
        // The service publish and subscribe tables are both read in full, with no placeholder.
        rds_pub_service.setSelectSql("select * from rds_pub_service");
        rds_pub_service.setClazz(ExpRdsPubService.class);
        rds_pub_service.setParam(false);
        rds_pub_service.setIdName("id");

        //服务订阅信息表
        BeanConfig rds_sub_service = new BeanConfig();
        rds_sub_service.setTableName("rds_sub_service");
        rds_sub_service.setSelectSql("select * from rds_sub_service");
        rds_sub_service.setClazz(ExpRdsSubService.class);
        rds_sub_service.setParam(false);
        rds_sub_service.setIdName("id");


        // ALL holds all 42 descriptors; its first fifteen puts are the same entries in the same
        // order as BASIS below.
        ALL.put("org",org);
        ALL.put("user",user);
        ALL.put("rds_theme_info",rds_theme_info);
        ALL.put("domain",domain);
        ALL.put("channal",channel);
        ALL.put("server",server);
        ALL.put("server_channal",server_channal);
        ALL.put("server_ip",server_ip);
        ALL.put("domain_server",domain_server);
        ALL.put("logic_node",logic_node);
        ALL.put("domain_node",domain_node);
        ALL.put("node_link",node_link);
        ALL.put("datasource",datasource);
        ALL.put("domain_datasource",domain_datasource);
        ALL.put("datasource_struct",datasource_struct);

        // In ALL the res_task group comes before the publish and subscribe group; EXCHANGE and
        // RESOURCE put four publish and subscribe entries before it.
        ALL.put("res_task",res_task);
        ALL.put("res_prop",res_prop);
        ALL.put("t_dip_prop_destnode",t_dip_prop_destnode);
        ALL.put("t_dip_prop_table",t_dip_prop_table);
        ALL.put("tab_condition",tab_condition);

        // Twelve publish and subscribe descriptors in this block, each a parent table put before
        // the child tables its queries select through.
        ALL.put("pub_resource",pub_resource);
        ALL.put("sub_resource",sub_resource);
        ALL.put("pub_db_resource",pub_db_resource);
        ALL.put("sub_db_resource",sub_db_resource);
        ALL.put("pub_db_res_table",pub_db_res_table);
        ALL.put("sub_db_res_table",sub_db_res_table);
        ALL.put("pub_sub_relation",pub_sub_relation);
        ALL.put("sub_db_res_relation",sub_db_res_relation);
        ALL.put("pub_sub_table_mapp",pub_sub_table_mapp);
        ALL.put("pub_sub_field_mapp",pub_sub_field_mapp);
        ALL.put("pub_sub_dbsource_relation",pub_sub_dbsource_relation);
        ALL.put("pub_db_res_relation",pub_db_res_relation);

        // Ten RDS descriptors, present only in ALL and RESOURCE.
        ALL.put("rds_db_source",rds_db_source);
        ALL.put("rds_table_resource",rds_table_resource);
        ALL.put("rds_table_column",rds_table_column);
        ALL.put("rds_folder",rds_folder);
        ALL.put("rds_file",rds_file);
        ALL.put("rds_server_source",rds_server_source);
        ALL.put("rds_source_pub",rds_source_pub);
        ALL.put("rds_source_sub",rds_source_sub);
        ALL.put("rds_pub_service",rds_pub_service);
        ALL.put("rds_sub_service",rds_sub_service);


        // BASIS is the fifteen base tables with no placeholder-bound descriptor except
        // datasource_struct and server, which carry a true flag.
        BASIS.put("org",org);
        BASIS.put("user",user);
        BASIS.put("rds_theme_info",rds_theme_info);
        BASIS.put("domain",domain);
        BASIS.put("channal",channel);
        BASIS.put("server",server);
        BASIS.put("server_channal",server_channal);
        BASIS.put("server_ip",server_ip);
        BASIS.put("domain_server",domain_server);
        BASIS.put("logic_node",logic_node);
        BASIS.put("domain_node",domain_node);
        BASIS.put("node_link",node_link);
        BASIS.put("datasource",datasource);
        BASIS.put("domain_datasource",domain_datasource);
        BASIS.put("datasource_struct",datasource_struct);


        // EXCHANGE repeats the fifteen BASIS entries, then adds the publish, subscribe and
        // res_task groups, 32 entries in all and none of the RDS tables.
        EXCHANGE.put("org",org);
        EXCHANGE.put("user",user);
        EXCHANGE.put("rds_theme_info",rds_theme_info);
        EXCHANGE.put("domain",domain);
        EXCHANGE.put("channal",channel);
        EXCHANGE.put("server",server);
        EXCHANGE.put("server_channal",server_channal);
        EXCHANGE.put("server_ip",server_ip);
        EXCHANGE.put("domain_server",domain_server);
        EXCHANGE.put("logic_node",logic_node);
        EXCHANGE.put("domain_node",domain_node);
        EXCHANGE.put("node_link",node_link);
        EXCHANGE.put("datasource",datasource);
        EXCHANGE.put("domain_datasource",domain_datasource);
        EXCHANGE.put("datasource_struct",datasource_struct);

        // Only the four top-level publish and subscribe tables come here; their child and mapping
        // tables follow after the res_task group.
        EXCHANGE.put("pub_resource",pub_resource);
        EXCHANGE.put("sub_resource",sub_resource);
        EXCHANGE.put("pub_db_resource",pub_db_resource);
        EXCHANGE.put("sub_db_resource",sub_db_resource);

        EXCHANGE.put("res_task",res_task);
        EXCHANGE.put("res_prop",res_prop);
        EXCHANGE.put("t_dip_prop_destnode",t_dip_prop_destnode);
        EXCHANGE.put("t_dip_prop_table",t_dip_prop_table);
        EXCHANGE.put("tab_condition",tab_condition);

        EXCHANGE.put("pub_db_res_table",pub_db_res_table);
        EXCHANGE.put("sub_db_res_table",sub_db_res_table);
        EXCHANGE.put("pub_sub_relation",pub_sub_relation);
        EXCHANGE.put("sub_db_res_relation",sub_db_res_relation);
        EXCHANGE.put("pub_sub_table_mapp",pub_sub_table_mapp);
        EXCHANGE.put("pub_sub_field_mapp",pub_sub_field_mapp);
        EXCHANGE.put("pub_sub_dbsource_relation",pub_sub_dbsource_relation);
        EXCHANGE.put("pub_db_res_relation",pub_db_res_relation);

        //传输配置与交换配置共用同一组表
        TRANSFER=EXCHANGE;

        // RESOURCE holds the same 42 keys as ALL, in a different order: its first 32 entries match
        // EXCHANGE, then the ten RDS descriptors follow.
        RESOURCE.put("org",org);
        RESOURCE.put("user",user);
        RESOURCE.put("rds_theme_info",rds_theme_info);
        RESOURCE.put("domain",domain);
        RESOURCE.put("channal",channel);
        RESOURCE.put("server",server);
        RESOURCE.put("server_channal",server_channal);
        RESOURCE.put("server_ip",server_ip);
        RESOURCE.put("domain_server",domain_server);
        RESOURCE.put("logic_node",logic_node);
        RESOURCE.put("domain_node",domain_node);
        RESOURCE.put("node_link",node_link);
        RESOURCE.put("datasource",datasource);
        RESOURCE.put("domain_datasource",domain_datasource);
        RESOURCE.put("datasource_struct",datasource_struct);

        RESOURCE.put("pub_resource",pub_resource);
        RESOURCE.put("sub_resource",sub_resource);
        RESOURCE.put("pub_db_resource",pub_db_resource);
        RESOURCE.put("sub_db_resource",sub_db_resource);

        RESOURCE.put("res_task",res_task);
        RESOURCE.put("res_prop",res_prop);
        RESOURCE.put("t_dip_prop_destnode",t_dip_prop_destnode);
        RESOURCE.put("t_dip_prop_table",t_dip_prop_table);
        RESOURCE.put("tab_condition",tab_condition);

        RESOURCE.put("pub_db_res_table",pub_db_res_table);
        RESOURCE.put("sub_db_res_table",sub_db_res_table);
        RESOURCE.put("pub_sub_relation",pub_sub_relation);
        RESOURCE.put("sub_db_res_relation",sub_db_res_relation);
        RESOURCE.put("pub_sub_table_mapp",pub_sub_table_mapp);
        RESOURCE.put("pub_sub_field_mapp",pub_sub_field_mapp);
        RESOURCE.put("pub_sub_dbsource_relation",pub_sub_dbsource_relation);
        RESOURCE.put("pub_db_res_relation",pub_db_res_relation);

        // The RDS order here differs from ALL: the server, service, folder and file tables come
        // before rds_db_source and its child tables.
        RESOURCE.put("rds_server_source",rds_server_source);
        RESOURCE.put("rds_pub_service",rds_pub_service);
        RESOURCE.put("rds_sub_service",rds_sub_service);
        RESOURCE.put("rds_folder",rds_folder);
        RESOURCE.put("rds_file",rds_file);
        RESOURCE.put("rds_db_source",rds_db_source);
        RESOURCE.put("rds_table_resource",rds_table_resource);
        RESOURCE.put("rds_table_column",rds_table_column);
        RESOURCE.put("rds_source_pub",rds_source_pub);
        RESOURCE.put("rds_source_sub",rds_source_sub);


    }

}
