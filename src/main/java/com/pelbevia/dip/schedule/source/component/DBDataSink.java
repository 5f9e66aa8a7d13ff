/*
 * Loads the rows of a data file into a destination database table one row at a time, using
 * statement text built from the row column metadata. fileData2DBWithRowByRow reads each row
 * through FileDataProcessor and calls wrapSql to build and cache insert, update and delete text in
 * the shared builders. It then runs the pool's delete, insert, or update-then-insert calls on
 * prepared statements created lazily on one pooled connection. Per-operation success and failure
 * counters, failed rows grouped by key JSON, the prepared-operation list and the blocking flag
 * stay in fields for the caller to read. A failure that stops the whole run is stored in error
 * rather than thrown, and clear deletes the data file.
 */
package com.pelbevia.dip.schedule.source.component;

import com.pelbevia.dbmsg.exception.RowDataException;
import com.pelbevia.dip.cascade.datafile.FileDataProcessor;
import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.schedule.source.message.TableMetaData;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.JsonHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构造Sql语句格式：
 * 插入语句：insert into tablename (column1,column2,column3) values (?,?,?)
 * 更新语句：update tablename set column1=?,column2=?,column3=? where column1=? and column2=?
 */

public class DBDataSink {
    private static final Logger logger = LoggerFactory.getLogger(DBDataSink.class);
    /**
     * Supplies the destination source id used to find the pool, the destination table name for
     * plain rows, and the file name used in log messages.
     */
    protected DestsourceInfo dif;
    protected TableMetaData tableMeta;

    /**
     * Success counters per operation; the Fop fields below count rows whose operation threw.
     * fileData2DBWithRowByRow never resets them, so a second call on the same instance adds to the
     * first call's totals.
     */
    protected int insertSop;
    protected int updateSop;
    protected int deletSop;
    protected int insertFop;
    protected int updateFop;
    protected int deletSFop;
    /**
     * Rows read from the file, counted before any SQL is built; rows skipped for missing statement
     * text count here but in no other counter, and rows that fail to read are not counted at all.
     */
    protected int total;

    /**
     * The file that fileData2DBWithRowByRow reads; clear deletes it.
     */
    protected File msgFile;
    /**
     * Statement text cached by wrapSql across rows; an empty builder means that statement is not
     * built at the moment.
     */
    protected StringBuilder insert;
    protected StringBuilder update;
    protected StringBuilder delete;

    /**
     * Holds whatever stopped fileData2DBWithRowByRow as a whole, such as a missing pool or a
     * failing connection; per-row errors go to rowException instead.
     */
    private Throwable error;
    /**
     * Failed rows grouped by the JSON of their key info; a later successful row with the same key
     * JSON removes the whole group.
     */
    private List<RowDataException> rowException = new ArrayList<>();
    /**
     * Comma-terminated list gaining one entry each time a statement is prepared; getMixType strips
     * the final comma.
     */
    protected String mixType = "";
    protected DBExchangeFlowMoniInfo rm;
    /**
     * Set only when every counted row failed.
     */
    protected boolean isblock = false;

    public DBDataSink(DestsourceInfo dif, File dataFile) {
        this.dif = dif;
        this.msgFile = dataFile;
    }

    public File getMsgFile() {
        return msgFile;
    }

    public void setMsgFile(File msgFile) {
        this.msgFile = msgFile;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean getIsblock() {
        return this.isblock;
    }

    public List<RowDataException> getRowException() {
        return rowException;
    }

    /**
     * Each row's failure is caught inside the loop so the remaining rows still run. A missing file
     * does nothing and leaves the counters and isblock untouched.
     */
    public void fileData2DBWithRowByRow() {
        BusinessDbPool pool = DataBasePoolFactory.getDBPool(dif.getDestSourceId());
        Connection conn = null;
        PreparedStatement insertPre = null;
        PreparedStatement updatePre = null;
        PreparedStatement deletePre = null;

        FileDataProcessor fp = null;
        try {
            // Falls into the outer catch, so the caller sees it through getError rather than as a
            // thrown exception.
            if (pool == null) {
                throw new Exception("not found pool");
            }
            if (this.msgFile.exists()) {
                Map<String, Object> pkinfo = new HashMap<>();
                RowMetaData rmd = null;
                fp = new FileDataProcessor(this.msgFile);
                // One connection serves the whole file; each prepared statement is created on it
                // the first time its operation is needed and reused for later rows, even if
                // wrapSql later rebuilds the text.
                conn = pool.getPoolConnection();
                // 连接池的连接
                while (fp.hasNext()) {
                    try {
                        // Reset so the catch block can tell a read failure, where rmd stays null,
                        // from a failure while writing the row.
                        rmd = null;
                        RowData data = fp.next();
                        if (data instanceof RowMetaData) {
                            rmd = (RowMetaData) data;
                        } else {
                            // Plain rows are wrapped and pointed at the configured destination
                            // table; RowMetaData rows keep their own destination name.
                            rmd = new RowMetaData(data);
                            rmd.setDestName(dif.getDestTableName());
                        }

                        total++;
                        wrapSql(rmd, pool.getSchemaName(), pool.getDbType());
                        if ("delete".equalsIgnoreCase(rmd.getOpType())) {
                            // Null or empty delete text means the table has no key column; the row
                            // is skipped, counted in total but in no success or failure counter.
                            if (delete == null) {
                                continue;
                            }
                            if (delete.toString().equals("")) {
                                continue;
                            }
                            if (deletePre == null) {
                                mixType += "delete,";
                                deletePre = conn.prepareStatement(delete.toString());
                            }
                            rmd.setOpType("delete");
                            try {
                                pool.delete(rmd, deletePre, pkinfo);
                            } catch (Exception e) {
                                // A message containing pkIsNull after its first character makes
                                // the pool retry through deletePkNull with the raw SQL text
                                // instead of the prepared statement; any other failure goes to the
                                // per-row catch.
                                if (e.getMessage().indexOf("pkIsNull") > 0) {
                                    pool.deletePkNull(rmd, conn, delete);
                                } else {
                                    throw e;
                                }
                            }
                            // Reached only when the delete, or its pkIsNull retry, did not throw.
                            deletSop++;
                        } else {
                            // Non-delete rows need both insert and update text; if either is
                            // missing the row is skipped without a success or failure count.
                            if (insert == null) {
                                continue;
                            }
                            if (insert.toString().equals("")) {
                                continue;
                            }
                            if (update == null) {
                                continue;
                            }
                            if (update.toString().equals("")) {
                                continue;
                            }
                            // With the insert-only setting "1" rows are written by insert alone;
                            // otherwise each row is an upsert that updates by key and inserts when
                            // the update reports no affected row.
                            if (MngAgent.getSysConfiger().getInsertOnly().equals("1")) {
                                if (insertPre == null) {
                                    mixType += "insert,";
                                    insertPre = conn.prepareStatement(insert.toString());
                                }
                                pool.insert(rmd, insertPre, pkinfo);
                                insertSop++;
                            } else {
                                // The op type is rewritten before each statement so that, if it
                                // throws, the catch block charges the failure to the counter and
                                // SQL of the statement that was running.
                                rmd.setOpType("update");
                                if (updatePre == null) {
                                    mixType += "update,";
                                    updatePre = conn.prepareStatement(update.toString());
                                }
                                int r = 0;
                                try {
                                    r = pool.update(rmd, updatePre, pkinfo);
                                } catch (Exception e) {
                                    if (e.getMessage().indexOf("pkIsNull") > 0) {
                                        r = pool.updatePkNull(rmd, conn, update);
                                    } else {
                                        throw e;
                                    }
                                }
                                // Example: an update returning 0 for a key not yet in the table
                                // leads to an insert counted in insertSop; a return of 1 counts in
                                // updateSop.
                                if (r <= 0) {
                                    rmd.setOpType("insert");
                                    if (insertPre == null) {
                                        mixType += "insert,";
                                        insertPre = conn.prepareStatement(insert.toString());
                                    }
                                    pool.insert(rmd, insertPre, pkinfo);
                                    insertSop++;
                                } else {
                                    updateSop++;
                                }
                            }

                        }

                        // pkinfo is handed to the pool calls and cleared after every row, so its
                        // JSON here reflects only the current row.
                        String pkinfoToString = JsonHelper.toJson(pkinfo);
                        pkinfo.clear();

                        // A successful write drops earlier failures recorded under the same key
                        // JSON, so rowException ends up holding only keys whose last attempt
                        // failed.
                        Iterator<RowDataException> it = rowException.iterator();
                        while (it.hasNext()) {
                            RowDataException rowData = it.next();
                            if (rowData.getPkInfo().equals(pkinfoToString)) {
                                it.remove();
                            }
                        }
                    } catch (Exception e) {
                        // 出现错误记录
                        String pkInfoString = JsonHelper.toJson(pkinfo);
                        pkinfo.clear();

                        String msg = ExceptionUtil.getStackTraceStr(e);
                        // rmd is null only when reading the row failed; such rows are logged and
                        // counted nowhere.
                        if (rmd == null) {
                            logger.error("single deal data file [{}] read row error :", dif.getDestFileName(), e);
                            continue;
                        }
                        rmd.setErrorInfo(msg);
                        boolean flag = false;
                        // Appends to every group with matching key JSON; a new group carrying this
                        // row's stack trace is created only if none matched.
                        for (RowDataException rowData : rowException) {
                            if (rowData.getPkInfo().equals(pkInfoString)) {
                                rowData.getList().add(rmd);
                                flag = true;
                            }
                        }
                        if (!flag) {
                            RowDataException rowData = new RowDataException(msg, pkInfoString);
                            rowData.getList().add(rmd);
                            rowException.add(rowData);
                        }

                        String sql = "";
                        // The failure counter follows the op type set just before the failing
                        // statement; a row whose type was never rewritten falls to insertFop
                        // unless it arrived as delete or update.
                        if ("delete".equalsIgnoreCase(rmd.getOpType())) {
                            sql = delete.toString();
                            deletSFop++;
                        } else if ("update".equalsIgnoreCase(rmd.getOpType())) {
                            sql = update.toString();
                            updateFop++;
                        } else {
                            sql = insert.toString();
                            insertFop++;
                        }

                        logger.error("single deal data file [{}] error :", dif.getDestFileName(), e);
                        logger.error("single deal sql: " + sql);
                        logger.error("single deal data:" + rmd.toString());
                    }
                }

                // Example: 5 rows read and 5 failed gives isblock true; an existing file with no
                // readable rows also gives true, since 0 equals 0.
                if (total == (deletSFop + updateFop + insertFop)) {
                    isblock = true;
                }
            }
        } catch (Throwable e) {
            error = e;
        } finally {
            // Each close has its own try so one failing close does not skip the rest; the
            // connection is closed last, after its statements.
            if (fp != null) {
                try {
                    fp.close();
                    fp = null;
                } catch (Exception e) {
                    logger.error("error :", e);
                }
            }
            if (deletePre != null) {
                try {
                    deletePre.close();
                    deletePre = null;
                } catch (SQLException e) {
                    logger.error("error :", e);
                }
            }
            if (updatePre != null) {
                try {
                    updatePre.close();
                    updatePre = null;
                } catch (SQLException e) {
                    logger.error("error :", e);
                }
            }
            if (insertPre != null) {
                try {
                    insertPre.close();
                    insertPre = null;
                } catch (SQLException e) {
                    logger.error("error :", e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.error("error :", e);
                }
            }
        }

    }

    public int getInsertSop() {
        return insertSop;
    }

    public void setInsertSop(int insertSop) {
        this.insertSop = insertSop;
    }

    public int getUpdateSop() {
        return updateSop;
    }

    public void setUpdateSop(int updateSop) {
        this.updateSop = updateSop;
    }

    public int getDeletSop() {
        return deletSop;
    }

    public void setDeletSop(int deletSop) {
        this.deletSop = deletSop;
    }

    public int getInsertFop() {
        return insertFop;
    }

    public void setInsertFop(int insertFop) {
        this.insertFop = insertFop;
    }

    public int getUpdateFop() {
        return updateFop;
    }

    public void setUpdateFop(int updateFop) {
        this.updateFop = updateFop;
    }

    public int getDeletSFop() {
        return deletSFop;
    }

    public void setDeletSFop(int deletSFop) {
        this.deletSFop = deletSFop;
    }

    public TableMetaData getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(TableMetaData tableMeta) {
        this.tableMeta = tableMeta;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * 清理数据
     */
    public boolean clear() {
        // Returns true only when the file existed and was deleted; a null file, a missing file or
        // a failed delete all give false.
        boolean isDelete = false;
        if (msgFile != null) {
            if (msgFile.exists()) {
                isDelete = msgFile.delete();
            }
        }
        return isDelete;
    }


    /* 构造insert update sql */
    public void wrapSql(RowMetaData rmd, String schemaName, String dbType) throws Exception {
        // Returns early while the builder this row's op type needs is non-empty, so later rows
        // reuse the first row's table and columns; a null op type is treated as insert. Any
        // rebuild resets all three builders, so a delete row after insert rows empties insert and
        // update, and the next insert row rebuilds them.
        if (rmd.getOpType() != null) {
            if (rmd.getOpType().equalsIgnoreCase("delete")) {
                if ((this.delete != null) && (this.delete.length() > 0)) {
                    return;
                }
            } else {
                if ((this.insert != null) && (this.insert.length() > 0)) {
                    return;
                }
            }
        } else if ((this.insert != null) && (this.insert.length() > 0)) {
            return;
        }
        this.insert = new StringBuilder();
        this.update = new StringBuilder();
        this.delete = new StringBuilder();
        if ("delete".equalsIgnoreCase(rmd.getOpType())) {
            // Example: key columns id and code give "delete from s.t WHERE 1=1 and id=? and
            // code=?".
            this.delete.append("delete from ").append(schemaName + "." + rmd.getDestName());
            String pkInfo = "";
            for (ColumnMetaData info : rmd.getColumns()) {
                String name = info.getName();
                if (info.isPkcolumn()) {
                    pkInfo = pkInfo + " and " + name + "=?";
                }
            }
            // With no key column the delete text stays empty and only a warning is logged; the
            // caller then skips delete rows.
            if (StringUtils.isEmpty(pkInfo)) {
                logger.warn("not foud pkInfo on table:[{}].", rmd.getDestName());
                this.delete = new StringBuilder();
            } else {
                this.delete.append(" WHERE 1=1").append(pkInfo);
            }

        } else {
            this.insert.append("insert into ").append(schemaName + "." + rmd.getDestName()).append(" (");
            this.update.append("update ").append(schemaName + "." + rmd.getDestName()).append(" set ");
            String pkInfo = "";
            String vinfo = " values(";
            for (ColumnData info : rmd.getColumns()) {
                String name = info.getName();
                this.insert.append(name).append(",");
                ColumnMetaData metaInfo = (ColumnMetaData) info;
                // New function columns put their value straight into the SQL text instead of a
                // placeholder, in both the set list and the values list, so those columns bind no
                // parameter.
                if (metaInfo.isNewField() && metaInfo.isFun()) {
                    this.update.append(name).append("=" + info.getValue() + ",");
                    vinfo += info.getValue() + ",";
                } else {
                    this.update.append(name).append("=?,");
                    vinfo = vinfo + "?" + ",";
                }

                if (info.isPkcolumn()) {
                    // On an Oracle destination, key columns whose column type code is 1 are
                    // compared as trim(name)=?.
                    if (dbType.toLowerCase().indexOf("oracle") >= 0 && info.getDbType() == 1) {
                        pkInfo = pkInfo + " and trim(" + name + ")=?";
                    } else {
                        pkInfo = pkInfo + " and " + name + "=?";
                    }
                }
            }
            // Drops the trailing comma left by the loop. Example: columns id (key) and name give
            // "insert into s.t (id,name) values(?,?)" and "update s.t set id=?,name=? WHERE 1=1
            // and id=?".
            this.insert.delete(this.insert.length() - 1, this.insert.length());
            this.update.delete(this.update.length() - 1, this.update.length());
            this.insert.append(")");
            // Without a key column both texts are emptied and an exception is thrown, which
            // fileData2DBWithRowByRow records as a failed row; because insert stays empty, the
            // next row tries the build again.
            if (StringUtils.isEmpty(pkInfo)) {
                logger.error("not foud pkInfo on table:[{}].", rmd.getDestName());
                this.insert = new StringBuilder();
                this.update = new StringBuilder();
                throw new Exception("not foud pkInfo on table:[" + rmd.getDestName() + "].");
            } else {
                vinfo = vinfo.substring(0, vinfo.length() - 1) + ")";
                this.insert.append(vinfo);
                this.update.append(" WHERE 1=1").append(pkInfo);
            }

        }

        logger.debug("build insert :[{}]", this.insert.toString());
        logger.debug("build update :[{}]", this.update.toString());
        logger.debug("build delete :[{}]", this.delete.toString());
    }

    public String getMixType() {
        // Example: "delete,update,insert," becomes "delete,update,insert"; an empty string is
        // returned unchanged.
        String type = mixType;
        if (type.lastIndexOf(",") != -1) {
            type = type.substring(0, type.lastIndexOf(","));
        }
        return type;
    }
}
