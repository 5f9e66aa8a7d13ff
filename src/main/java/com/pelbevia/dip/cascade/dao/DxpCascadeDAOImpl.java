/*
 * Stores and reads cascade publication data in the system database through plain JDBC on the data
 * source taken at construction. Most insert methods take a map keyed by caller-side names, bind
 * each value at a fixed placeholder index, and add fixed status, theme and area values plus the
 * current time. getNeedDownPubData builds a query for publications from other nodes that are
 * marked for downward cascade, and passes it to getPubControlData, which turns each row into a
 * ControlData through resultSet2ControlData. getDataSchema joins a table resource with the column
 * rows written by addRdsTableColumn and returns them as JSON, and the find methods return small
 * maps with fixed keys.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.MyTable;
import com.pelbevia.dip.cascade.model.TableCol;
import com.pelbevia.dip.cascade.model.TableColDesc;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for cascade publication records over the system database pool. Each method opens its
 * own connection and closes it in finally. A SQLException is only logged, never rethrown, so
 * callers see no error and get an empty or partial result.
 */
public class DxpCascadeDAOImpl implements DxpCascadeDAO {
    public static final String CASCADE = "dxp_cascade";
    private Logger logger = LoggerFactory.getLogger(DxpCascadeDAOImpl.class);

    /**
     * These names are joined into the SQL text because JDBC placeholders carry only values, not
     * table names. getDataSchema, the ORG table in findOrgByNodeId and updateRdsSourcePubById
     * spell their table names directly, so changing a constant here does not reach them.
     */
    private final String TABLE_NAME_PUB = "RDS_SOURCE_PUB";// 数据资源发布
    private final String TABLE_DATA = "RDS_TABLE_RESOURCE";// 表资源
    private final String TABLE_COL = "RDS_TABLE_COLUMN";// 表列信息
    private final String FILE_DATA = "RDS_FILE";// "文件资源"
    private final String FOLDER_DATA="RDS_FOLDER";//文件夹资源
    private final String NODE = "LOGIC_NODE";// 交换节点
    private final String SCOPE = "RDS_PUB_SCOPE";

    SystemDbPool systemDbPool = SystemDbPool.getInstance();
    /**
     * Set once by the constructor; each method borrows a new connection from it and hands it back
     * through close.
     */
    private DataSource dataSource = null;

    /**
     * The source is fetched once here, and later calls use this reference instead of asking the
     * pool again.
     */
    public DxpCascadeDAOImpl() {
        dataSource = SystemDbPool.getInstance().getSource();
    }


    /**
     * Inserts one publication row. Several map keys differ from the column they fill: name comes
     * from pub_name, pub_scope from target_code and resource_code from biz_code. The row's id
     * comes from the caller, and updateRdsSourcePubById later finds the row by that same value
     * under the key rdsSourcePubId.
     */
    @Override
    public void addRdsSourcePub(Map<String, Object> rdsSourcePubMap) {


        // The column list and the 17 placeholders must stay aligned with the parameter indexes
        // below. Inserting or removing a column shifts every later index.
        String sql = "insert into " + TABLE_NAME_PUB
                + " (id,name,org_id,node_id,server_id,resource_id,type,pub_scope,resource_code,dxp_cascade,mng_node_id,update_time,record_state,domain_id,status,pub_resource_id,down_cascade_status)"
                + " values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setObject(1, rdsSourcePubMap.get("id"));
            pstmt.setObject(2, rdsSourcePubMap.get("pub_name"));
            pstmt.setObject(3, rdsSourcePubMap.get("org_id"));
            pstmt.setObject(4, rdsSourcePubMap.get("node_id"));
            pstmt.setObject(5, rdsSourcePubMap.get("server_id"));
            pstmt.setObject(6, rdsSourcePubMap.get("resource_id"));
            // The value under "type" is unboxed, so it must be a non-null Integer. A missing value
            // throws NullPointerException, which is not caught here; the finally block still
            // closes the connection.
            pstmt.setInt(7, (Integer) rdsSourcePubMap.get("type"));
            pstmt.setObject(8, rdsSourcePubMap.get("target_code"));
            pstmt.setObject(9, rdsSourcePubMap.get("biz_code"));
            // Fixed values: dxp_cascade 1, record_state 1, domain_id 0, status 1.
            pstmt.setInt(10, 1);
            pstmt.setObject(11, rdsSourcePubMap.get("mng_node_id"));
            // update_time is taken from this host's clock at insertion, not from the database.
            pstmt.setObject(12, new Timestamp(System.currentTimeMillis()));
            pstmt.setObject(13, 1);
            pstmt.setObject(14, 0);
            pstmt.setObject(15, 1);
            pstmt.setObject(16, rdsSourcePubMap.get("pub_resource_id"));
            // New rows start with down_cascade_status 0, so getNeedDownPubData, which selects only
            // status '1', skips them until that column is changed.
            pstmt.setObject(17, 0);
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("插入交互描述信息出现异常：", e);
        } finally {
            close(conn, pstmt);
        }
    }

    @Override
    public void addRdsSourcePub(List<ControlData> controlDataList) {
        // There is no column list, so the 15 values bind by the table's own column order.
        String sql = "insert into " + TABLE_NAME_PUB + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(sql);

            for (ControlData controlData : controlDataList) {
                pstmt.setString(1, "PubId");
                pstmt.setString(2, controlData.getPubName());
                pstmt.setString(3, "org_id");
                pstmt.setString(4, "node_id");
                pstmt.setString(5, "server_id");
                pstmt.setInt(6, controlData.getType());
                pstmt.setString(7, "pub_scope");
                pstmt.setString(8, "create_user");
                pstmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
                pstmt.setString(10, "pub_resource_id");
                pstmt.setLong(11, 1L);
                pstmt.setString(12, controlData.getSourceCode());
                pstmt.setString(13, "jilian");
                pstmt.setString(14, "mng_node_id");
                pstmt.setString(15, "domain_id");
                pstmt.addBatch();
            }
            // All rows go out as one batch after the loop.
            pstmt.executeBatch();
        } catch (SQLException e) {
            logger.error("插入交互描述信息出现异常：", e);
        } finally {
            close(conn, pstmt);
        }
    }

    /**
     * Keeps publications whose node_id differs from the local node code, so rows published by this
     * node are left out. For example, with local code N1, a row with node_id N2 and
     * down_cascade_status '1' is returned, while one with node_id N1 is not.
     */
    @Override
    public List<ControlData> getNeedDownPubData() {
        StringBuffer Hql = null;

        // A row with a null node_id is also excluded, since a <> comparison with NULL is never
        // true in SQL.
        Hql = new StringBuffer("select * from " + TABLE_NAME_PUB + " where  node_id <> '"
                + MngAgent.getSysConfiger().getLocalNodeCode()+"'");
        Hql.append(" and down_cascade_status = '1'");

        return getPubControlData(Hql.toString());
    }

    @Override
    public String removeFilePath(String FilePath) {
        return null;
    }


    /**
     * Runs the given SQL as written, with no bound parameters. The query must return the columns
     * that resultSet2ControlData reads: id, name, org_id, TYPE and resource_id. The returned list
     * is never null.
     */
    @Override
    public List<ControlData> getPubControlData(String sql) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        List<ControlData> resultList = new ArrayList<ControlData>();
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(sql);
            ResultSet resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                ControlData controlData = resultSet2ControlData(resultSet);
                resultList.add(controlData);
            }
        } catch (SQLException e) {
            logger.error("执行数据库操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
        return resultList;
    }


    /**
     * Builds a fresh ControlData from one row. The id is a new random UUID on every call, so
     * reading the same row twice gives two different ids. The source row id is kept in pubId.
     */
    private ControlData resultSet2ControlData(ResultSet resultSet) throws SQLException {
        ControlData controlData = new ControlData();
        controlData.setId(UUID.randomUUID().toString());
        controlData.setPubId(resultSet.getString("id"));
        controlData.setPubName(resultSet.getString("name"));
        // Looks up the organisation code once per row from org_id.
        controlData.setSourceCode(SystemJdbcTemplate.getOrgCodeById(resultSet.getString("org_id")));
        // Type mapping: 1 becomes 0, 2 becomes 1, 4 stays 4, and any other value passes through
        // unchanged. For example, a stored 2 yields ControlData type 1.
        int type = resultSet.getInt("TYPE");
        if (type == 1)
            type = 0;
        else if (type == 2) {
            type = 1;
        } else if (type == 4) {
            type = 4;
        }
        controlData.setType(type);
        // resource_id fills both the data schema and the catalog id.
        controlData.setDataSchema(resultSet.getString("resource_id"));
        // bizCode is set to an empty string rather than read from the row's resource_code.
        controlData.setBizCode("");
        controlData.setCatalogId(resultSet.getString("resource_id"));
        // status 1, operatStat 0 and the note are the same for every mapped row, and createTime is
        // the moment of mapping, not a stored time.
        controlData.setStatus(1);
        controlData.setOperatStat(0);
        controlData.setNote("NOTE");
        controlData.setCreateTime(new Timestamp(System.currentTimeMillis()));
        controlData.setLastModifyTime(null);
        return controlData;
    }

    /**
     * Null-safe for either argument. The statement is closed before its connection, and close
     * errors are only logged.
     */
    protected void close(Connection conn, PreparedStatement pstmt) {
        try {
            if (pstmt != null) {
                pstmt.close();
            }

            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.error("关闭数据库连接时异常：", e);
        }

    }

    /**
     * getDataSchema reads back the rows written here and joins them on the eighth value, so
     * tableId must hold the id of the table resource row. The String casts throw
     * ClassCastException for a non-String value under res_name, colName or tableId, and that
     * exception is not caught.
     */
    @Override
    public void addRdsTableColumn(Map<String, Object> dataMap) {
        PreparedStatement pstmt = null;
        Connection conn = null;
        // There is no column list, so the 8 values bind by the table's column order. colLen must
        // be an Integer, and isPriKey and isNull must be Booleans. A missing value throws
        // NullPointerException on unboxing.
        String hql = "insert into " + TABLE_COL + " VALUES (?,?,?,?,?,?,?,?)";
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(hql);
            pstmt.setObject(1, dataMap.get("col_id"));//"id"
            pstmt.setObject(2, (String) dataMap.get("res_name"));//  "name"
            pstmt.setObject(3, (String) dataMap.get("colName"));//   "col_name"
            pstmt.setObject(4, dataMap.get("colType"));//       "col_type"
            pstmt.setInt(5, (Integer) dataMap.get("colLen"));// "col_length"
            pstmt.setBoolean(6, (Boolean) dataMap.get("isPriKey"));//    "col_is_priKey"
            pstmt.setBoolean(7, (Boolean) dataMap.get("isNull"));//   "col_is_null"
            pstmt.setString(8, (String) dataMap.get("tableId"));// "table_res_id"
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("添加表中列信息资源 操作失败：", e);
        } finally {
            close(conn, pstmt);
        }

    }

    /**
     * Inserts one table resource. Its id is the key that column rows carry as table_res_id and
     * that getDataSchema is called with. The map key org_name fills the organ_name column.
     */
    @Override
    public void addRdsTable(Map<String, Object> dataMap) {
        PreparedStatement pstmt = null;
        Connection conn = null;
        String hql = "insert into " + TABLE_DATA + " (id,name,org_id,organ_name,table_name,theme_id,pub_id,source_code,area_ids,status,upd_time,cre_time,cata_id)"
                + " VALUES (?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(hql);
            pstmt.setObject(1, dataMap.get("id"));
            pstmt.setObject(2, dataMap.get("name"));
            pstmt.setObject(3, dataMap.get("org_id"));
            pstmt.setObject(4, dataMap.get("org_name"));
            pstmt.setObject(5, dataMap.get("table_name"));
            // Fixed values: theme_id 1, area_ids 0, status 5.
            pstmt.setObject(6, 1);
            pstmt.setObject(7, dataMap.get("pub_id"));
            pstmt.setObject(8, dataMap.get("source_code"));
            pstmt.setObject(9, 0);
            pstmt.setObject(10, 5);
            // upd_time and cre_time each get their own Timestamp, so the two values can differ by
            // a millisecond or more.
            pstmt.setObject(11, new Timestamp(System.currentTimeMillis()));
            pstmt.setObject(12, new Timestamp(System.currentTimeMillis()));
            pstmt.setObject(13, dataMap.get("cata_id"));
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("添加表资源 操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
    }

    /**
     * Every caller value is cast to String before binding, so a non-String value throws
     * ClassCastException, which is not caught here. A missing key binds SQL NULL through
     * setString.
     */
    @Override
    public void addRdsFile(Map<String, Object> dataMap) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        String hql = "insert into " + FILE_DATA + " (id,file_name,pub_id,file_path,logic_node_id, logic_node_name,org_id,source_code,CRE_TIME,STATUS, UPD_TIME,THEME_ID,area_ids,cata_id) "
                + " VALUES (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(hql);
            pstmt.setString(1, (String) dataMap.get("id"));
            pstmt.setString(2, (String) dataMap.get("file_name"));
            pstmt.setString(3, (String) dataMap.get("pub_id"));
            pstmt.setString(4, (String) dataMap.get("file_path"));
            pstmt.setString(5, (String) dataMap.get("logic_node_id"));
            pstmt.setString(6, (String) dataMap.get("logic_node_name"));
            pstmt.setString(7, (String) dataMap.get("org_id"));
            pstmt.setString(8, (String) dataMap.get("source_code"));
            pstmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            // Fixed values, the same as the table insert: status 5, theme_id 1, area_ids 0.
            pstmt.setInt(10, 5);
            pstmt.setTimestamp(11, new Timestamp(System.currentTimeMillis()));
            pstmt.setInt(12, 1);
            pstmt.setInt(13, 0);
            pstmt.setString(14, (String) dataMap.get("cata_id"));
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("添加文件资源 操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
    }

    /**
     * Uses the same fixed theme_id 1 and area_ids 0 as the file and table inserts, but its column
     * list has no status, so that column is left to the table's default.
     */
    @Override
    public void addRdsFolder(Map<String, Object> dataMap) {
        PreparedStatement pstmt = null;
        Connection conn = null;


        String hql = "insert into " + FOLDER_DATA + " (id,folder_name,store_path,logic_node_id,logic_node_name,CRE_TIME,org_id,pub_id,source_code,UPD_TIME,theme_id,area_ids,cata_id)"
                + " VALUES (?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(hql);
            pstmt.setString(1, (String) dataMap.get("id"));
            pstmt.setString(2, (String) dataMap.get("folder_name"));
            // store_path is taken from the map key "folder_path".
            pstmt.setString(3, (String) dataMap.get("folder_path"));
            pstmt.setString(4, (String) dataMap.get("logic_node_id"));
            pstmt.setString(5, (String) dataMap.get("logic_node_name"));
            pstmt.setObject(6, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(7, (String) dataMap.get("org_id"));
            pstmt.setString(8, (String) dataMap.get("pub_id"));
            pstmt.setString(9, (String) dataMap.get("source_code"));
            pstmt.setObject(10, new Timestamp(System.currentTimeMillis()));
            pstmt.setObject(11, 1);
            pstmt.setObject(12, 0);
            pstmt.setObject(13, dataMap.get("cata_id"));
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("添加文件夹资源 操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
    }

    /**
     * Collects every column row of the table resource sourceId under one TableCol inside a MyTable
     * and returns it as JSON. The table name is reset from each row, and because all rows share
     * one resource, it ends as that resource's name. With no matching rows, the JSON holds a table
     * with an unset name and an empty field list. After a SQLException, the MyTable is serialised
     * without its table being set.
     */
    @Override
    public String getDataSchema(String sourceId) {
        String tableHql = "select  c.*,r.*  from rds_table_column c, rds_table_resource r  where "
                + "c.table_res_id=?"
                + " and c.table_res_id=r.id";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        MyTable Table = new MyTable();
        TableCol tableCol = new TableCol();
        List<TableColDesc> tableColDescList = new ArrayList<TableColDesc>();

        try {
            conn = dataSource.getConnection();
            conn.createStatement().close();
            pstmt = conn.prepareStatement(tableHql);
            pstmt.setString(1, sourceId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                tableCol.setName(rs.getString("r.name"));
                tableCol.setType_name("");
                TableColDesc tcd = new TableColDesc();
                tcd.setName(rs.getString("c.col_name"));
                // col_length and the two flags are read back as the int and booleans that
                // addRdsTableColumn bound for them.
                tcd.setType(rs.getInt("c.col_type"));
                tcd.setTypelen(rs.getInt("c.col_length"));
                tcd.setPrimarykey(rs.getBoolean("c.col_is_priKey"));
                tcd.setNullable(rs.getBoolean("c.col_is_null"));
                tcd.setComments("");
                tableColDescList.add(tcd);
            }
            tableCol.setFieldList(tableColDescList);
            Table.setTable(tableCol);
        } catch (SQLException e) {
            logger.error("生成schame字符串异常：", e);
        } finally {
            close(conn, pstmt);
        }
        return JsonHelper.toJson(Table);
    }

    /**
     * Returns keys org_id and org_name for the node's organisation. When several rows match, the
     * last row's values win; when none match, the map is empty.
     */
    @Override
    public Map<String,String> findOrgByNodeId(String nodeId){
        String tableHql = "select n.org_id, o.name from " + NODE + "  n  ,ORG o where "
                + "n.id=?"
                + " and n.org_id=o.id";
        Connection conn = null;
        PreparedStatement pstmt = null;
        Map<String,String> orgMap = new HashMap<String,String>();
        try{
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(tableHql);
            pstmt.setString(1, nodeId);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()){
                orgMap.put("org_id", rs.getString("n.org_id"));
                orgMap.put("org_name", rs.getString("o.name"));
            }
        } catch (SQLException e) {
            logger.error("根据节点查询组织信息操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
        return orgMap;
    }

    /**
     * The third column depends on whether scope_org_id is present. For example, {id: a,
     * rds_pub_id: p, scope_all: 1} builds "insert into RDS_PUB_SCOPE (id,rds_pub_id,scope_all)
     * values (?,?,?)" and binds a, p and 1. Adding scope_org_id: o switches the column to
     * scope_org_id and binds o instead.
     */
    @Override
    public void addRdsPubScope(Map<String, Object> scopeMap) {
        PreparedStatement pstmt = null;
        Connection conn = null;
        String hql = "insert into " + SCOPE ;
        try {
            String set = " (";
            set += "id,";
            set += "rds_pub_id,";
            if (null != scopeMap.get("scope_org_id")) {
                set += "scope_org_id";
            } else {
                set += "scope_all";
            }
            set += ") values (?,?,?)";
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement((hql + set));
            // A missing id or rds_pub_id is stored as an empty string.
            pstmt.setObject(1, (null != scopeMap.get("id") ? scopeMap.get("id") : ""));
            pstmt.setObject(2, (null != scopeMap.get("rds_pub_id")) ? scopeMap.get("rds_pub_id") : "");
            // This test must match the one that built the column list, since that choice decides
            // what the third placeholder means.
            if (null != scopeMap.get("scope_org_id")) {
                pstmt.setObject(3, scopeMap.get("scope_org_id"));
            } else {
                pstmt.setObject(3, scopeMap.get("scope_all"));
            }
            pstmt.execute();
        } catch (SQLException e) {
            logger.error("添加rds_pub_scope操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
    }
    /**
     * Returns the matching node's id and name under those keys. Other selected columns are
     * ignored, and no match gives an empty map.
     */
    @Override
    public Map<String,String> findNodeById(String nodeId){
        String tableHql = "select * from " + NODE + "  where "
                + "id=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        Map<String,String> nodeMap = new HashMap<String,String>();
        try{
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(tableHql);
            pstmt.setString(1, nodeId);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()){
                nodeMap.put("id", rs.getString("id"));
                nodeMap.put("name", rs.getString("name"));
            }
        } catch (SQLException e) {
            logger.error("根据节点查询组织信息操作失败：", e);
        } finally {
            close(conn, pstmt);
        }
        return nodeMap;
    }

    /**
     * Only fields present in the map join the update, and the row is found by rdsSourcePubId, the
     * value that addRdsSourcePub stored as id. Any Exception is caught, not only SQLException, and
     * only its toString is logged, without a stack trace.
     */
    @Override
    public void updateRdsSourcePubById(Map<String,Object> map){
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            StringBuffer hql = new StringBuffer("update rds_source_pub ");
            if (map.get("resource_id") != null){
                hql.append(" set resource_id =?");
            }
            hql.append(" where id=?");
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(hql.toString());
            // The index advances only when the resource_id clause is added. With resource_id
            // present, the id binds at 2; otherwise it binds at 1.
            int index = 1;
            if (map.get("resource_id") != null){
                // String.valueOf writes any non-null resource_id object as its string form.
                pstmt.setString(index++, String.valueOf(map.get("resource_id")));
            }
            // String.valueOf turns a missing rdsSourcePubId into the literal "null".
            pstmt.setString(index, String.valueOf(map.get("rdsSourcePubId")));
            pstmt.execute();
        }catch (Exception e){
            logger.error(e.toString());
        }finally {
            close(conn,pstmt);
        }
    }
}
