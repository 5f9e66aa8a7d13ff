/*
 * Binds DB2 statement parameters by position, sending a null value as SQL NULL typed VARCHAR and
 * any other value through setObject.
 */
package com.pelbevia.dip.database.operator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class DB2Database extends BusinDataBase {
	@Override
	public Object getNullvalue() {
		return null;
	}

	@Override
	public void setCondition(PreparedStatement pst,Object[] parmas) throws SQLException {
		// JDBC parameters start at 1, so array slot i binds parameter i+1.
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
}
