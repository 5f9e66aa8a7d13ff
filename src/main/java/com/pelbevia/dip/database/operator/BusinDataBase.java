package com.pelbevia.dip.database.operator;

import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.database.select.ExtractCallBack;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate.DBOperate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply getNullvalue(); everything else is shared, and all binding goes through
 * the two setCondition overloads, which subclasses can override.
 */
public abstract class BusinDataBase {
    private static final Logger logger = LoggerFactory.getLogger(BusinDataBase.class);
    private DBOperate triggerHelper;

    /**
     * Bound in place of a null column value by the update, insert and batch binders; the key-only
     * delete methods never call it, because they reject, skip or pass through null keys.
     */
    public abstract Object getNullvalue();
    public BusinDataBase(){
    }
    public BusinDataBase(DBOperate triggerHelper){
        this.triggerHelper = triggerHelper;
    }

    /**
     * Does no database work itself: the callback gets the SQL, parameters and connection unchanged
     * and is responsible for running the statement.
     */
    public void doExtract(String sql, Object[] parmas, ExtractCallBack callback, Connection conn) throws Exception {
            callback.doExtract(sql, parmas, conn);
    }

    /**
     * Returns -1 here without touching the connection, the same "nothing done" value the other
     * methods return for a row with no columns.
     */
    public int updateRecorver(RowMetaData rmd, Connection conn) throws SQLException {
        return -1;
    }



    /**
     * Placeholders must be one per column, in column order, skipping new function fields, then one
     * per primary key column. The SET part and the key part both get converted values.
     * pkinfo receives the key even when it is null, just before the "pkIsNull" exception.
     */
    public int update(RowMetaData rmd, PreparedStatement pst, Map<String, Object> pkinfo) throws Exception {
        int r = -1;

        // A null or empty column list returns -1 before anything is bound or executed, and pkinfo
        // is left untouched.
        if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
            return r;
        }
        Map<String, Object> rowPk = new HashMap<>();
        LinkedList<Object> pk = new LinkedList<>();
        Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
        int i =1;
        while(it.hasNext()){
            ColumnMetaData info = it.next();
            int dbType = info.getDbType();
            Object v = info.getValue();
            String dict = info.getDict();

            // The skip comes before i is incremented, so a function column uses up no placeholder.
            if (info.isNewField() && info.isFun()){
                continue;
            }
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType,  v);
                }
            }
            // Example: columns id(pk)=7, name, age bind SET placeholders 1, 2 and 3; the loop
            // leaves i at 4, so the key loop binds the converted id at position 4.
            if (info.isPkcolumn()) {
                pkinfo.put(info.getName(), info.getValue());
                if(info.getValue()==null) throw new SQLException("pkIsNull");
                // pk keeps the converted value for binding, while rowPk keeps the raw value that
                // is later published with setPkInfo.
                pk.addLast(v);
                rowPk.put(info.getName(), info.getValue());
            }
            setCondition(pst, i, v);
            i++;

        }
        // bind the primary key values for the WHERE clause
        while (!pk.isEmpty()) {
            Object v = pk.removeFirst();
            setCondition(pst, i, v);
            i++;
        }
        // Set before executeUpdate runs, so the row carries its key map even if the statement then
        // fails.
        rmd.setPkInfo(rowPk);
        r = pst.executeUpdate();
        return r;

    }

    public int insert(RowMetaData rmd, PreparedStatement pst, Map<String, Object> pkinfo) throws Exception {
        int r = -1;

        if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
            return r;
        }

        Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
        int i = 1;
        while(it.hasNext()){
            ColumnMetaData info = it.next();
            // The key is recorded before the function-column skip and without a null check, so
            // function key columns and null keys both reach pkinfo, and no exception is thrown for
            // them.
            if (info.isPkcolumn()) {
                pkinfo.put(info.getName(), info.getValue());
            }
            int dbType = info.getDbType();
            Object v = info.getValue();
            String dict = info.getDict();
            if (info.isNewField() && info.isFun()){
                continue;
            }
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
                }
            }

            setCondition(pst, i, v);
            i++;

        }
        // Placeholders are one per non-function column, in column order; no key values are added
        // at the end.
        r = pst.executeUpdate();

        return r;

    }

    public int delete(RowMetaData rmd, PreparedStatement pst, Map<String, Object> pkinfo) throws SQLException {
        int r = -1;
        if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
            return r;
        }
        Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
        int i =1;
        while(it.hasNext()){
            // Only key columns are bound, so i counts keys only. There is no getNullvalue
            // substitution and no dictionary transformation here, only changeJsonRealObjectValue.
            ColumnMetaData info = it.next();
            if (info.isPkcolumn()) {
                pkinfo.put(info.getName(), info.getValue());
                if(info.getValue()==null) throw new SQLException("pkIsNull");
                Object v = DbVauleUtils.changeJsonRealObjectValue(info.getDbType(), info.getValue());
                setCondition(pst, i, v);
                i++;
            }
        }
        // If the row has no key column, the statement runs with no parameters bound.
        r = pst.executeUpdate();
        return r;
    }

    public int deletePkIsNull(RowMetaData rmd, Connection conn, StringBuilder delete) throws Exception {
        int r = -1;

        if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
            return r;
        }

        // Rewrites the caller's builder in place. Everything after the first uppercase "WHERE" is
        // replaced, so "DELETE FROM t WHERE a=? and b=?" with a=5 and b=null becomes "DELETE FROM
        // t WHERE 1=1  and a=? and b is null", which takes one parameter.
        delete.delete(delete.indexOf("WHERE")+5, delete.length())
                .append(" 1=1 ");
        // Created before the text loop and used only after the statement is prepared, so the
        // binding pass walks the columns in the same order that the conditions were appended.
        Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
        int i = 1;
        PreparedStatement pst = null;
        for(ColumnMetaData column:rmd.getColumns()){
            if(column.isPkcolumn()){
                if(column.getValue()!=null){
                    delete.append(new StringBuilder().append(" and ")
                            .append(column.getName()).append("=?").toString());
                }else{
                    delete.append(new StringBuilder().append(" and ")
                            .append(column.getName()).append(" is null").toString());
                }
            }
        }
        try{
            pst = conn.prepareStatement(delete.toString());
            while(it.hasNext()){
                ColumnMetaData info = it.next();
                // Skipping null keys here matches the "is null" text, which keeps placeholder
                // positions aligned.
                if(info.isPkcolumn()&&info.getValue()!=null){
                    Object v = DbVauleUtils.changeJsonRealObjectValue(info.getDbType(), info.getValue());
                    setCondition(pst, i, v);
                    i++;
                }
            }
            r = pst.executeUpdate();

        }catch(SQLException e){
            // SQLExceptions are rethrown unchanged; the finally block still closes the statement
            // and only logs any failure to close it.
            throw e;
        }finally{
            if(pst!=null){
                try {
                    pst.close();
                    pst = null;
                } catch (SQLException e) {
                    logger.error("error :",e);
                }
            }
        }

        return r;
    }

    public int updatePkIsNull(RowMetaData rmd, Connection conn, StringBuilder update) throws Exception {
        int r = -1;

        if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
            return r;
        }

        // Same in-place rewrite after the uppercase "WHERE"; here the builder holds the update
        // statement.
        update.delete(update.indexOf("WHERE")+5, update.length())
                .append(" 1=1 ");
        // rowPk is filled below but is not passed to setPkInfo in this method, unlike the other
        // update methods.
        Map<String, Object> rowPk = new HashMap<>();
        LinkedList<Object> pk = new LinkedList<>();
        Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
        int i =1;
        for(ColumnMetaData column:rmd.getColumns()){
            if(column.isPkcolumn()){
                if(column.getValue()!=null){
                    update.append(new StringBuilder().append(" and ")
                            .append(column.getName()).append("=?").toString());
                }else{
                    update.append(new StringBuilder().append(" and ")
                            .append(column.getName()).append(" is null").toString());
                }

            }
        }

        PreparedStatement pst = null;
        try{
            pst = conn.prepareStatement(update.toString());
            while(it.hasNext()){
                ColumnMetaData info = it.next();
                int dbType = info.getDbType();
                Object v = info.getValue();
                String dict = info.getDict();
                // The text before WHERE must already hold one placeholder per non-function column.
                // Example: "UPDATE t SET id=?,name=? WHERE id=?" with a null id binds
                // getNullvalue() at 1 and the name at 2, and adds no key parameter.
                if (info.isNewField() && info.isFun()){
                    continue;
                }
                if(v==null){
                    v = getNullvalue();
                }else{
                    if(StringUtils.isBlank(dict)){
                        v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                    }else{
                        v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
                    }
                }
                if (info.isPkcolumn()) {
                    // Storing null for a null key, rather than the getNullvalue() substitute, is
                    // what lets the key loop recognise it and skip it.
                    pk.addLast(info.getValue()==null ? null : v);
                    rowPk.put(info.getName(), info.getValue());
                }
                // Key columns are bound in the SET part too, using the substituted value when they
                // are null.
                setCondition(pst, i, v);
                i++;

            }
            // null primary keys are matched with "is null" and get no parameter
            while (!pk.isEmpty()) {
                Object v = pk.removeFirst();
                if(v!=null){
                    setCondition(pst, i, v);
                    i++;
                }
            }

            r = pst.executeUpdate();
            // Unlike the other update methods, there is no check for a null key here; null keys
            // are expected and become "is null" conditions.
            return r;
        }catch(Exception e){
            throw e;
        }finally{
            if(pst!=null){
                try {
                    pst.close();
                    pst = null;
                } catch (SQLException e) {
                    logger.error("error :",e);
                }
            }
        }
    }

    public int update(RowMetaData rmd, Connection conn, String schemaName) throws SQLException {
        int r = -1;
        PreparedStatement pst =null;
        try{
            if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
                return r;
            }
            Map<String, Object> rowPk = new HashMap<>();
            LinkedList<Object> value = new LinkedList<>();
            LinkedList<Object> pk = new LinkedList<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder wr = new StringBuilder();
            // Starting with "where 1=1" lets every key condition simply prepend " and ", and it
            // leaves a valid clause when there are no keys.
            wr.append(" where 1=1");

            // Schema and destination name are concatenated straight into the SQL text.
            sb.append("update ").append(schemaName+"."+rmd.getDestName())
                .append(" set ");

            Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
            while(it.hasNext()){
                ColumnMetaData info = it.next();
                int dbType = info.getDbType();
                Object v = info.getValue();
                String dict = info.getDict();
                if (info.isNewField() && info.isFun()){
                    continue;
                }
                if(v==null){
                    v = getNullvalue();
                }else{
                    if(StringUtils.isBlank(dict)){
                        v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                    }else{
                        v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
                    }
                }
                // Each column adds "name=?,", and the trailing comma is removed after the loop.
                sb.append(info.getName()).append("=?").append(",");
                value.addLast(v);

                if (info.isPkcolumn()) {
                    wr.append(" and ").append(info.getName()).append("=? ");
                    // The WHERE placeholder gets the column's unconverted value, while the SET
                    // placeholder gets the converted one. Example: id(pk)=7 and name="a" produce
                    // "update s.t set id=?,name=? where 1=1 and id=? " with values [converted 7,
                    // converted "a", 7].
                    pk.addLast(info.getValue());
                    rowPk.put(info.getName(), info.getValue());
                }
            }
            sb.delete(sb.length()-1, sb.length());
            sb.append(wr);

            while (!pk.isEmpty()) {
                Object v = pk.removeFirst();
                value.addLast(v);//老主键
            }
            pk=null;
            rmd.setPkInfo(rowPk);

            pst = conn.prepareStatement(sb.toString());
            setCondition(pst, value.toArray());
            r = pst.executeUpdate();
            return r;
        }catch(Exception e){
            // Every failure, including an SQLException, is wrapped in a new SQLException.
            throw new SQLException(e);
        }finally{
            if(pst!=null){
                // close is not guarded here, so an exception from it propagates from the finally
                // block and replaces any exception already in flight.
                pst.close();
                pst = null;
            }
        }
    }

    public int insert(RowMetaData rmd, Connection conn, String schemaName) throws SQLException {
        int r = -1;
        PreparedStatement pst =null;
        try{
            if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
                return r;
            }

            String sql = new StringBuilder().append("insert into ")
                    .append(schemaName).append(".").append(rmd.getDestName())
                    .append(" (").toString();
            String vsql = " values(";

            List<Object> value = new LinkedList<>();
            Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
            while(it.hasNext()){
                ColumnMetaData info = it.next();
                int dbType = info.getDbType();
                Object v = info.getValue();
                String dict = info.getDict();
                // Every column name is listed, including function columns, so the column list and
                // the placeholder list can differ in length.
                sql += info.getName()+",";
                // A new field that is a function gives its value as an SQL expression.
                if (info.isNewField() && info.isFun()){
                    // The value is spliced into the SQL as text. Example: a plain column a and a
                    // function column b with value X give "insert into s.t (a,b)  values(?,X)"
                    // with one parameter.
                    vsql += v+",";
                    continue;
                }
                if(v==null){
                    v = getNullvalue();
                }else{
                    if(StringUtils.isBlank(dict)){
                        v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                    }else{
                        v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
                    }
                }
                vsql += "?,";
                value.add(v);

            }
            // Each substring drops the trailing comma; with columns present, both lists always end
            // in one.
            sql  = sql.substring(0, sql.length()-1)+") ";
            vsql = vsql.substring(0, vsql.length()-1)+")";
            sql += vsql;

            pst = conn.prepareStatement(sql);
            setCondition(pst, value.toArray());

            r = pst.executeUpdate();
            return r;
        }catch(Exception e){
            throw new SQLException(e);
        }finally{
            if(pst!=null){
                pst.close();
                pst = null;
            }
        }

    }

    public int delete(RowMetaData rmd, Connection conn, String schemaName) throws SQLException {
        int r = -1;
        PreparedStatement pst =null;
        try{
            if(rmd.getColumns() ==null || rmd.getColumns().size()==0){
                return r;
            }
            LinkedList<Object> value = new LinkedList<>();
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ").append(schemaName+"."+rmd.getDestName()).append(" where 1=1 ");
            Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
            while(it.hasNext()){
                ColumnMetaData info = it.next();
                if (info.isPkcolumn()) {
                    sb.append(" and ").append(info.getName()).append("=? ");
                    // Keys are bound raw, with no conversion and no null substitution, so a null
                    // key is bound as NULL and "col=?" cannot match it under SQL's null rules.
                    value.addLast(info.getValue());
                }
            }
            // A row without key columns records an error on rmd and returns -1 before any
            // statement is prepared.
            if(value.size() == 0){
                rmd.setErrorInfo("找不到主键!");
                return -1;
            }
            pst = conn.prepareStatement(sb.toString());
            setCondition(pst, value.toArray());
            r = pst.executeUpdate();
            return r;
        }catch(Exception e){
            throw new SQLException(e);
        }finally{
            if(pst!=null){
                try {
                    pst.close();
                    pst = null;
                } catch (SQLException e) {
                    logger.error("error",e);
                }
            }
        }
    }


    public Timestamp getMaxTimeStamp(String sql, Object[] parmas, Connection conn) throws SQLException {
        Timestamp t = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try{
            pst = conn.prepareStatement(sql);
            setCondition(pst, parmas);
            rs = pst.executeQuery();
            // Only the first column of the first row is read; the method returns null when no row
            // comes back or the value is SQL NULL.
            if(rs.next()){
                ResultSetMetaData meta = rs.getMetaData();
                // Column metadata and the raw value are logged at debug level, which helps check
                // what type the driver reports for the timestamp column.
                logger.debug("Colname=[{}],Type=[{}],TypeName=[{}],val=[{}];\n",meta.getColumnName(1),meta.getColumnType(1),meta.getColumnTypeName(1),String.valueOf(rs.getObject(1)));
                t = rs.getTimestamp(1);
            }
            return t;
        }catch(Exception e){
            throw new SQLException(e);
        }finally{
            // The result set is closed before its statement; close failures are not caught here.
            if(rs!=null){
                rs.close();
                rs = null;
            }
            if(pst!=null){
                pst.close();
                pst = null;
            }
        }
    }

    public Long getCount(String sql, Object[] parmas, Connection conn) throws SQLException {
        Long t = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try{
            pst = conn.prepareStatement(sql);
            setCondition(pst, parmas);
            rs = pst.executeQuery();
            if(rs.next()){
                // JDBC getLong returns 0 for SQL NULL, so null comes back only when the query
                // returns no row.
                t = rs.getLong(1);
            }

            return t;
        }catch(Exception e){
            throw new SQLException(e);
        }finally{
            if(rs!=null){
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    logger.error("error",e);
                }
            }

            if(pst!=null){
                try {
                    pst.close();
                    pst = null;
                } catch (SQLException e) {
                    logger.error("error",e);
                }
            }
        }
    }

    /**
     * Returns the driver's affected-row count, and always closes the statement it opened.
     */
    public int executeUpdate(String sql, Object[] parmas, Connection conn) throws SQLException {
        int t = -1;
        PreparedStatement pst = null;
        try{
            pst = conn.prepareStatement(sql);
            setCondition(pst, parmas);
            t = pst.executeUpdate();
            return t;
        }catch(Exception e){
            throw new SQLException(e);
        }finally{

            if(pst!=null){
                pst.close();
                pst = null;
            }
        }
    }
    public void setCondition(PreparedStatement pst,Object[] parmas) throws SQLException{
        if(parmas!=null&&parmas.length>0){
            // Array element i goes to placeholder i+1; a null or empty array binds nothing and
            // leaves any earlier bindings on pst in place.
            for(int i=0;i<parmas.length;i++){
                pst.setObject(i+1, parmas[i]);
            }
        }else{
            return ;
        }

    }
    public int[] executeBatch(String sql, List<? extends Object[]> listParmar, Connection conn) throws SQLException {
        PreparedStatement pst = null;
        try{
            // Auto-commit is switched off and is not restored, so the connection stays in
            // manual-commit mode after this returns.
            conn.setAutoCommit(false);
            pst = conn.prepareStatement(sql);
            Iterator<?> it = listParmar.iterator();
            while(it.hasNext()){
                Object[] parma = (Object[])it.next();
                // Each entry is removed from the caller's list as it is batched, so the list must
                // support iterator removal and ends up empty after a complete pass.
                it.remove();
                setCondition(pst, parma);
                pst.addBatch();
            }
            int[] ret = pst.executeBatch();
            conn.commit();
            return ret;
        }catch(Throwable th){
            if(conn!=null)
                conn.rollback();
            throw new SQLException(th);
        }finally{
            if(pst!=null){
                pst.close();
                pst = null;
            }
        }
    }

    public void opBatch(RowMetaData rm,PreparedStatement pst,PreparedStatement ipst,String opType) throws Exception{
        // Only "delete", in any letter case, goes to opDelete; any other value, including null, is
        // treated as an update with an insert fallback.
        if("delete".equalsIgnoreCase(opType)){
            opDelete(rm,pst);
        }else{
            opUpdate(rm,pst,ipst);
        }
    }

    /**
     * The single-value form is the one point for index-based binding, so an override changes how
     * every row binder here binds its values.
     */
    public void setCondition(PreparedStatement pst,int i,Object v) throws SQLException{
        pst.setObject(i, v);
    }

    protected void opUpdate(RowMetaData rm,PreparedStatement upst,PreparedStatement ipst) throws Exception {
        Iterator<ColumnMetaData> it = rm.getColumns().iterator();
        LinkedList<Object> pkList = new LinkedList<>();
        int i =1;
        while(it.hasNext()){
            ColumnMetaData next = it.next();
            Object v = next.getValue();
            int dbType = next.getDbType();
            String dict = next.getDict();
            if (next.isNewField() && next.isFun()){
                continue;
            }
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType,  v);
                }
            }
            // Both statements get the same values at the same positions, so the insert statement
            // must list the non-function columns in this order.
            setCondition(upst, i, v);
            setCondition(ipst, i, v);
            i++;

            if(next.isPkcolumn()){
                if (next.getValue() == null) {
                    // The throw happens after the value is already bound but before addBatch, so
                    // the row is added to neither batch.
                    throw new Exception("pk has null, now goto single commit");
                }
                pkList.add(v);
            }
        }
        if (pkList.size() == 0) {
            throw new Exception("not found pkinfo for this rmd msg");
        }
        Iterator<Object> it1 = pkList.iterator();
        while (it1.hasNext()) {
            Object pk = it1.next();
            // Only the update statement gets the trailing key placeholders; the insert statement
            // ends at the last column.
            setCondition(upst, i, pk);
            i++;
        }
        upst.addBatch();
        ipst.addBatch();
    }


    /**
     * Unlike the three-argument form, a null key is accepted here and its getNullvalue()
     * substitute is bound in the WHERE part.
     */
    public void opUpdate(RowMetaData rm,PreparedStatement upst) throws Exception {
        Iterator<ColumnMetaData> it = rm.getColumns().iterator();
        LinkedList<Object> pkList = new LinkedList<>();
        int i =1;
        while(it.hasNext()){
            ColumnMetaData next = it.next();
            Object v = next.getValue();
            int dbType = next.getDbType();
            String dict = next.getDict();
            if (next.isNewField() && next.isFun()){
                continue;
            }
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType,  v);
                }
            }
            setCondition(upst, i, v);
            i++;
            if(next.isPkcolumn()){
                pkList.add(v);
            }
        }
        if (pkList.size() == 0) {
            throw new Exception("not found pkinfo for this rmd msg");
        }
        Iterator<Object> it1 = pkList.iterator();
        while (it1.hasNext()) {
            Object pk = it1.next();
            setCondition(upst, i, pk);
            i++;
        }
        upst.addBatch();
    }

    public void opInsert(RowMetaData rm,PreparedStatement ipst) throws Exception{
        Iterator<ColumnMetaData> it = rm.getColumns().iterator();
        LinkedList<Object> pkList = new LinkedList<>();
        int i =1;
        while(it.hasNext()){
            ColumnMetaData next = it.next();
            Object v = next.getValue();
            int dbType = next.getDbType();
            String dict = next.getDict();
            if (next.isNewField() && next.isFun()){
                continue;
            }
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType,  v);
                }
            }
            setCondition(ipst, i, v);
            i++;
            if(next.isPkcolumn()){
                pkList.add(v);
            }
        }
        // Placeholders are one per non-function column in column order; the collected key list
        // plays no part in the binding.
        ipst.addBatch();

    }

    public void opDelete(RowMetaData rm,PreparedStatement pst) throws Exception {
        Iterator<ColumnMetaData> it = rm.getColumns().iterator();
        int i =1;
        while(it.hasNext()){
            ColumnMetaData next = it.next();
            if(!next.isPkcolumn()) continue;//只有有主键的才可以删除
            // A key column that is also a new function field is skipped, so it adds no WHERE
            // placeholder.
            if (next.isNewField() && next.isFun()){
                continue;
            }
            Object v = next.getValue();
            if (v == null) {
                throw new Exception("pk has null, now goto single commit");
            }
            int dbType = next.getDbType();
            String dict = next.getDict();
            if(v==null){
                v = getNullvalue();
            }else{
                if(StringUtils.isBlank(dict)){
                    // Unlike delete with a caller-prepared statement, keys here also go through
                    // the dictionary transformation when a dict is set.
                    v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
                }else{
                    v= DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
                }
            }
            setCondition(pst, i, v);
            i++;
        }
        pst.addBatch();
    }

    public void batchUpdate(RowMetaData rm,PreparedStatement upst,PreparedStatement ipst) throws Exception {

        // Batching is left to the caller: this only adds the row to both statements' batches and
        // never executes them.
        opUpdate(rm, upst, ipst);
    }

    public void batchDelete(RowMetaData rm,PreparedStatement pst) throws Exception {
        opDelete(rm, pst);
    }

    public DBOperate getTriggerHelper() {
        return triggerHelper;
    }

    public void setTriggerHelper(DBOperate triggerHelper) {
        this.triggerHelper = triggerHelper;
    }
    public void operaterTrigger(String taskId,String propId,String pubId,BusinessDbPool pool) throws Exception {
        // Only the first non-empty id is used, in the order task, then prop, then pub; when all
        // three are empty, nothing is checked.
        if(StringUtils.isNotEmpty(taskId)){
            SystemJdbcTemplate.checkedTaskTrigger(taskId, pool);
        }else if(StringUtils.isNotEmpty(propId)){
            SystemJdbcTemplate.checkedPropTrigger(propId, pool);
        }else if(StringUtils.isNotEmpty(pubId)){
            SystemJdbcTemplate.checkedPubTrigger(pubId, pool);
        }
    }
    public void operaterCDCSubInfo(String taskID,String propID,String pubID,BusinessDbPool pool) throws Exception {
        // Uses the same precedence as operaterTrigger, task before prop before pub, but calls the
        // CDC subscription checks instead.
        if(StringUtils.isNotEmpty(taskID)){
            SystemJdbcTemplate.checkTaskCDCSubInfo(taskID, pool);
        }else if(StringUtils.isNotEmpty(propID)){
            SystemJdbcTemplate.checkPropCDCSubInfo(propID, pool);
        }else if(StringUtils.isNotEmpty(pubID)){
            SystemJdbcTemplate.checkPubCDCSubInfo(pubID, pool);
        }
    }
}
