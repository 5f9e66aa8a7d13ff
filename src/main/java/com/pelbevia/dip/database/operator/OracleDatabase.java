/*
 * Writes one RowMetaData row to an Oracle target, either by filling statements the caller has
 * prepared (update, insert) or by building the SQL from schema, destination and column names
 * (update and insert with a connection, updatePkIsNull). Each path converts columns the same way:
 * a null value becomes the empty string from getNullvalue, other values go through DbVauleUtils
 * or, when a dict is set, DictionaryComponent, and non-empty CLOB strings are wrapped in a
 * TongStringReader. Columns flagged both new field and fun get no placeholder. The setCondition
 * overloads bind readers as character streams and everything else with setObject. The update paths
 * bind the key values a second time, after all SET values, to fill the WHERE placeholders.
 */
package com.pelbevia.dip.database.operator;

import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.message.TongStringReader;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDatabase extends BusinDataBase {
	private static final Logger logger = LoggerFactory.getLogger(OracleDatabase.class);

	@Override
	public Object getNullvalue() {
		// Each row path below replaces a null column value with this empty string before binding,
		// so null values are not written as SQL NULL.
		return "";
	}
	
	/**
	 * Fills and runs an UPDATE prepared by the caller. Its placeholders must be the non-skipped
	 * columns in list order, followed by one placeholder per key column. Returns -1 without
	 * touching pst when there are no columns. Otherwise it stores the raw key values on rmd and
	 * returns the update count. Example: columns A, B (key), C bind parameters 1 to 3, then B's
	 * converted value again as parameter 4.
	 */
	@Override
	public int update(RowMetaData rmd, PreparedStatement pst,Map<String, Object> pkinfo) throws Exception {
		int r = -1;
		if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
			return r;
		}
		Map<String, Object> rowPk=new HashMap<String, Object>();
		LinkedList<Object> pk= new LinkedList<>();
		Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
		int i=1;
		while(it.hasNext()) {
			ColumnMetaData info = it.next();
			int dbType = info.getDbType();
			Object v=info.getValue();
			String dict=info.getDict();

			// Skipped columns do not advance i, so the next column takes their placeholder index.
			if(info.isNewField() && info.isFun()){
				continue;
			}
			if(v==null) {
				v=getNullvalue();
			}else {
				if(StringUtils.isBlank(dict)) {
					v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
				}else {
					v=DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
				}
			}
			
			// Only non-empty CLOB strings are wrapped; an empty string, including the null
			// substitute, is bound with setObject.
			if(isClob(dbType)) {
				String ss=(String)v;
				if(StringUtils.isNotEmpty(ss)) {
					v=new TongStringReader(ss, ss.length());
				}
			}
			
			// The key is put into pkinfo before the null check, so the caller still sees that
			// entry when this throws. The WHERE clause gets the converted value, as the SET part does.
			if(info.isPkcolumn()) {
				pkinfo.put(info.getName(), info.getValue());
				if(info.getValue()==null) {
					throw new SQLException("pkIsNull");
				}
				// Key values are queued and bound only after the loop, because the WHERE
				// placeholders come after every SET placeholder.
				pk.addLast(v);
				rowPk.put(info.getName(), info.getValue());
			}
			setCondition(pst,i, v);
			i++;
		}
		
		// At this point i is the count of bound columns plus one, so the first key lands directly
		// after the SET values and later keys follow in column order.
		while(!pk.isEmpty()){
			Object v=pk.removeFirst();
			setCondition(pst,i, v);
			i++;
		}
		rmd.setPkInfo(rowPk);
		r= pst.executeUpdate();
		
		return r;
	}
	
	
	/**
	 * Rewrites the condition of the given UPDATE text so that a null key is matched with "is null"
	 * instead of a placeholder, then prepares, binds, executes and closes the statement on conn.
	 * The builder is changed in place and must contain the uppercase word WHERE. Example: "update
	 * T set A=?,B=? WHERE B=?" with B a null key becomes "update T set A=?,B=? WHERE 1=1  and B is
	 * null", which has two parameters.
	 */
	@Override
	public int updatePkIsNull(RowMetaData rmd,Connection conn,StringBuilder update) throws Exception {
		int r = -1;
		if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
			return r;
		}
		// Keeps the text up to and including the first "WHERE" and drops the old condition. The "
		// 1=1 " lets every key clause start with "and".
		update.delete(update.indexOf("WHERE")+5, update.length());
		update.append(" 1=1 ");
		Map<String, Object> rowPk=new HashMap<String, Object>();
		LinkedList<Object> pk= new LinkedList<Object>();
		Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
		int i=1;
		// 重拼where 条件
		for(ColumnMetaData column : rmd.getColumns()) {
			if(column.isPkcolumn()) {
				if(column.getValue() != null) {
					// CHAR keys are compared through trim on the stored column, so blank padding
					// there does not stop the match.
					if(column.getDbType() ==  Types.CHAR) {
						update.append(new StringBuilder(" and trim(").append(column.getName()).append(")=?").toString());
					}else {
						update.append(new StringBuilder(" and ").append(column.getName()).append("=?").toString());
					}
				}else {
					// A null key gets no placeholder, so the binding loop below must not bind a
					// value for it.
					update.append(new StringBuilder(" and ").append(column.getName()).append(" is null").toString());
				}
			}
		}
		PreparedStatement pst = null;
		try {
			pst = conn.prepareStatement(update.toString());
			while(it.hasNext()) {
				ColumnMetaData info = it.next();	
				int dbType = info.getDbType();
				Object v=info.getValue();
				String dict=info.getDict();
				
				if(info.isNewField() && info.isFun()){
					continue;
				}
				if(v==null) {
					v=getNullvalue();
				}else {
					if(StringUtils.isBlank(dict)) {
						v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
					}else {
						v=DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
					}
				}
				
				if(isClob(dbType)) {
					String ss=(String)v;
					if(StringUtils.isNotEmpty(ss)) {
						v=new TongStringReader(ss, ss.length());
					}
				}
				
				if(info.isPkcolumn()) {
					// A null marker is queued for a null key so the loop after this one can skip
					// it while keeping the other keys in order.
					pk.addLast(info.getValue()==null ? null : v);
					rowPk.put(info.getName(), info.getValue());
				}
				setCondition(pst,i, v);
				
				i++;
			}
			
			// Only non-null keys are bound, matching the "=?" clauses written above.
			while(!pk.isEmpty()){
				Object v = pk.removeFirst();
				if(v!=null) {
					setCondition(pst,i, v);
					i++;
				}
			}
			r= pst.executeUpdate();
		}catch(Exception e) {
			throw e;
		}finally {
			if(pst != null) {
				try {
					pst.close();
					pst = null;
				} catch (SQLException e) {
					// A failure to close is only logged, so it does not replace the result or an
					// exception already being thrown.
					logger.error("error :",e);
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Fills and runs an INSERT prepared by the caller, with one placeholder per non-skipped column
	 * in list order. Key values are copied into pkinfo before the new-field check, so skipped key
	 * columns are still reported. A null key is not rejected here.
	 */
	@Override
	public int insert(RowMetaData rmd, PreparedStatement pst,Map<String, Object> pkinfo) throws Exception {
		int r = -1;
		if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
			return r;
		}
		Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
		int i=1;
		while(it.hasNext()) {
			ColumnMetaData info = it.next();
			if(info.isPkcolumn()) {
				pkinfo.put(info.getName(), info.getValue());
			}
			int dbType = info.getDbType();
			Object v=info.getValue();
			String dict=info.getDict();
			if(info.isNewField() && info.isFun()){
				continue;
			}
			
			if(v==null) {
				v=getNullvalue();
			}else {
				if(StringUtils.isBlank(dict)) {
					v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
				}else {
					v=DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
				}
			}
			
			if(isClob(dbType)) {
				String ss=(String)v;
				if(StringUtils.isNotEmpty(ss)) {
					v=new TongStringReader(ss, ss.length());
				}
			}
			setCondition(pst,i, v);
			i++;
		}
		r=pst.executeUpdate();
		return r;
	}
	
	/**
	 * Only Types.CLOB is matched; other character types are bound as plain values.
	 */
	private boolean isClob(int type) {
		if(Types.CLOB == type) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds and runs "update schema.dest set c1=?,... where 1=1 and trim(k)=?" for one row. Any
	 * failure is wrapped in a SQLException. The statement is closed and the CLOB readers are
	 * released in finally. Example: columns A and K (key) give "update S.T set A=?,K=? where 1=1
	 * and trim(K)=? ", with A and K converted, then the raw K.
	 */
	@Override
	public int update(RowMetaData rmd,Connection conn,String schemaName) throws SQLException {
		int r= -1;
		PreparedStatement pst=null;
		// Readers made for CLOB values are collected here so that finally can close them whether
		// or not execution succeeds.
		List<StringReader> clobs = new LinkedList<StringReader>();
		try {
			if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
				return r;
			}
			
			Map<String, Object> rowPk=new HashMap<String, Object>();
			LinkedList<Object> value= new LinkedList<>();
			LinkedList<Object> pk= new LinkedList<>();
			
			StringBuilder sb=new StringBuilder();
			StringBuilder wr=new StringBuilder();
			wr.append(" where 1=1");
			sb.append("update ").append(schemaName+"."+rmd.getDestName()).append(" set ");
			
			Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
			while(it.hasNext()) {
				ColumnMetaData info = it.next();
				int dbType = info.getDbType();
				Object v=info.getValue();
				String dict=info.getDict();

				if(info.isNewField() && info.isFun()){
					continue;
				}
				if(v==null) {
					v=getNullvalue();
				}else {
					if(StringUtils.isBlank(dict)) {
						v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
					}else {
						v=DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
					}
				}
				
				if(isClob(dbType)) {
					String ss=(String)v;
					if(StringUtils.isNotEmpty(ss)) {
						StringReader sr=new TongStringReader(ss, ss.length());
						v=sr;
						clobs.add(sr);
					}
				}
				
				sb.append(info.getName()).append("=?,");
				value.addLast(v);
				if(info.isPkcolumn()) {
					wr.append(" and trim(").append(info.getName()).append(")=? ");
					// The WHERE part receives the original key value, while the SET part receives
					// the converted one.
					pk.addLast(info.getValue());
					rowPk.put(info.getName(), info.getValue());
				}
			}
			
			// Removes the trailing comma after the last SET entry before the WHERE text is joined
			// on.
			sb.delete(sb.length()-1, sb.length());
			sb.append(wr);
			
			while(!pk.isEmpty()){
				Object v=pk.removeFirst();
				value.addLast(v);
			}
			pk=null;
			
			rmd.setPkInfo(rowPk);
			pst= conn.prepareStatement(sb.toString());
			// All parameters are bound in one pass: first the SET values, then the keys appended
			// to the same list.
			setCondition(pst,value.toArray());
			r=pst.executeUpdate();
			return r;
		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if(pst!=null) {
				pst.close();
				pst=null;
			}
			
			clearStream(clobs);
		}
	}
	
	/**
	 * Builds and runs "insert into schema.dest (cols) values(...)" for one row. A new fun column
	 * stays in the column list, and its raw value is written straight into the VALUES text instead
	 * of a placeholder, so that value must be valid SQL on its own. Example: column A plus a new
	 * fun column F with value X give "insert into S.T (A,F)  values(?,X)".
	 */
	@Override
	public int insert(RowMetaData rmd,Connection conn,String schemaName) throws SQLException {
		int r= -1;
		PreparedStatement pst=null;
		List<StringReader> clobs = new LinkedList<StringReader>();
		try {
			if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
				return r;
			}
			String sql="insert into "+schemaName+"."+rmd.getDestName()+" (";
			String vsql=" values(";
			List<Object> value= new LinkedList<>();
			Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
			while(it.hasNext()) {
				ColumnMetaData info = it.next();
				int dbType = info.getDbType();
				Object v=info.getValue();
				String dict=info.getDict();
				sql+=info.getName()+",";

				if(info.isNewField() && info.isFun()){
					vsql+=v+",";
					continue;
				}
				if(v==null) {
					v=getNullvalue();
				}else {
					if(StringUtils.isBlank(dict)) {
						v=DbVauleUtils.changeJsonRealObjectValue(dbType, v);
					}else {
						v=DictionaryComponent.getInstance().fieldTransformation(dict, dbType, v);
					}
				}
				vsql+="?,";
				if(isClob(dbType)) {
					String ss=(String)v;
					if(StringUtils.isNotEmpty(ss)) {
						StringReader sr=new TongStringReader(ss, ss.length());
						v=sr;
						clobs.add(sr);
					}
				}
				value.add(v);
			}
	
			// Both substrings cut the trailing comma the loop leaves before each list is closed.
			sql=sql.substring(0, sql.length()-1)+") ";
			vsql=vsql.substring(0, vsql.length()-1)+")";
			sql+=vsql;
			
			pst= conn.prepareStatement(sql);
			setCondition(pst,value.toArray());
			r=pst.executeUpdate();
			return r;
		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if(pst!=null) {
				pst.close();
				pst=null;
			}
			clearStream(clobs);
		}
	}
	
	/**
	 * Binds the array to parameters 1 to n. A TongStringReader is bound as a character stream with
	 * its getCharLen length. Any other value, null included, goes through setObject.
	 */
	@Override
	public void setCondition(PreparedStatement pst,Object[] parmas) throws SQLException {
		for(int i= 0; i<parmas.length; i++){
			Object v=parmas[i];
			if(v instanceof TongStringReader) {
				TongStringReader tr=(TongStringReader)v;
				pst.setCharacterStream(i+1, tr, tr.getCharLen());
			}else {
				pst.setObject(i+1, v);
			}
		}
	}
	

	/**
	 * Binds a single parameter at index i in the same way. A SQLException is logged and rethrown.
	 * Any other exception is only logged, and the caller continues.
	 */
	@Override
	public void setCondition(PreparedStatement pst,int i, Object v) throws SQLException {
		try {
			if(v instanceof TongStringReader) {
				TongStringReader tr=(TongStringReader)v;
				pst.setCharacterStream(i, tr, tr.getCharLen());
			}else {
				pst.setObject(i, v);
			}
		} catch (SQLException e) {
			logger.error("error:",e);
			throw e;
		} catch (Exception e) {
			logger.error("error:",e);
		}
	}
	
	/**
	 * Empties the list and closes each reader as it is removed.
	 */
	private void clearStream(List<StringReader> clobs) {
		if(clobs != null && clobs.size() !=0){
			Iterator<StringReader> it=clobs.iterator();
			while(it.hasNext()) {
				StringReader sr=it.next();
				it.remove();
				sr.close();
			}
		}
		clobs=null;
	}
}
