/*
 * Binds rows for SQL Server and picks the SQL type for a null parameter from the column type.
 * update and insert fill statements the caller has prepared with converted column values and skip
 * new fun columns; update then binds the key values again for the WHERE placeholders. opUpdate
 * fills an update statement and an insert statement with the same values and adds each one to its
 * batch. Null values stay null because getNullvalue returns null.
 */
package com.pelbevia.dip.database.operator;

import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SqlServerDatabase extends BusinDataBase {
	
	@Override
	public Object getNullvalue() {
		return null;
	}

	/**
	 * Same placeholder layout as the caller expects: the non-skipped columns in order, then one
	 * placeholder per key. Returns -1 when there are no columns; otherwise it stores the raw keys
	 * on rmd and returns the update count.
	 */
	@Override
	public int update(RowMetaData rmd, PreparedStatement pst, Map<String, Object> pkinfo) throws Exception {
		int r = -1;
		if(rmd.getColumns()==null || rmd.getColumns().size()==0) {
			return r;
		}
		Map<String, Object> rowPk=new HashMap<String, Object>();
		LinkedList<Object> pk= new LinkedList<Object>();
		Iterator<ColumnMetaData> it = rmd.getColumns().iterator();
		int i=1;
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
			
			// A null key is not rejected here: it is queued and later bound as NULL.
			if(info.isPkcolumn()) {
				pkinfo.put(info.getName(), info.getValue());
				pk.addLast(v);
				rowPk.put(info.getName(), info.getValue());
			}
			setConditionByType(pst, i, v, dbType);
			i++;
		}
		
		// Keys are bound with setCondition rather than setConditionByType, so a null key is always
		// sent as VARCHAR whatever its column type.
		while(!pk.isEmpty()){
			Object v=pk.removeFirst();
			setCondition(pst,i, v);
			i++;
		}
		rmd.setPkInfo(rowPk);
		r= pst.executeUpdate();
		
		return r;
	}
	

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
			// Keys go into pkinfo before the new-field check, so skipped key columns are still
			// reported.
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
			
			setConditionByType(pst, i, v, dbType);
			i++;
		}
		r=pst.executeUpdate();
		return r;
	}

	/**
	 * Binds one row into both upst and ipst at the same indexes, then appends the key values to
	 * upst only. upst must therefore be an update whose WHERE follows the SET list, and ipst an
	 * insert with the same column order. Throws when the row has no key column, before either
	 * batch is added.
	 */
	@Override
	protected void opUpdate(RowMetaData rm, PreparedStatement upst, PreparedStatement ipst) throws Exception {
		Iterator<ColumnMetaData> it = rm.getColumns().iterator();
		LinkedList<Object> pkList = new LinkedList<>();
		int i=1;
		while(it.hasNext()) {
			ColumnMetaData next = it.next();
			
			Object v=next.getValue();
			int dbType = next.getDbType();
			String dict=next.getDict();

			if(next.isNewField() && next.isFun()){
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
		
			// Both statements get the same converted value at the same index, so their placeholder
			// order must match.
			setConditionByType(upst, i, v, dbType);
			setConditionByType(ipst, i, v, dbType);
			i++;

			if(next.isPkcolumn()) {
				// Keys here are the converted values, as in update.
				pkList.add(v);
			}
		}
		if(pkList.size() == 0) {
			throw new Exception("not found pkinfo for this rmd msg");
		}
		Iterator<Object> it1 = pkList.iterator();
		while(it1.hasNext()) {
			Object pk = it1.next();
			setCondition(upst, i, pk);
			i++;
		}
		upst.addBatch();
		ipst.addBatch();
	}

	@Override
	public void setCondition(PreparedStatement pst,Object[] parmas) throws SQLException {
		for(int i= 0; i<parmas.length; i++){
			Object p = parmas[i];
			if(p==null) {
				pst.setNull(i+1, Types.VARCHAR);
			}else {
				pst.setObject(i+1, p);
			}
		}
	}
	
	@Override
	public void setCondition(PreparedStatement pst,int i, Object v) throws SQLException {
		if(v==null) {
			pst.setNull(i, Types.VARCHAR);
		}else {
			pst.setObject(i, v);
		}
	}
	
	/**
	 * Example: a null Types.BLOB value is bound as setNull(i, Types.BINARY), and a null INTEGER
	 * value is still bound as VARCHAR. Non-null values go through setObject whatever their type.
	 */
	public void setConditionByType(PreparedStatement pst,int i, Object v,int type) throws SQLException {
		if(v==null) {
			if(Types.BLOB == type) {
				pst.setNull(i, Types.BINARY);
			}else if(Types.VARBINARY==type) {
				pst.setNull(i, Types.VARBINARY);
			}else {
				pst.setNull(i, Types.VARCHAR);
			}
		}else {
			pst.setObject(i, v);
		}
	}
}
