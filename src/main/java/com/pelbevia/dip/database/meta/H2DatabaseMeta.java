/*
 * Describes H2: fetch size and setMaxRows are reported usable, and the max-timestamp SQL wraps the
 * child query as derived table u. The other builders come from AbstractDataMeta.
 */
package com.pelbevia.dip.database.meta;

import com.pelbevia.dip.schedule.busionmodel.TimeStampCond;

public class H2DatabaseMeta extends AbstractDataMeta {

	@Override
	public String getDbType() {
		return "h2";
	}

	@Override
	public boolean isFetchSizeSupported() {
		return true;
	}

	@Override
	public boolean supportsSetMaxRows() {
		return true;
	}
	@Override
	public String getMaxTimetampFromChildSelectSql(String childSelect, TimeStampCond tscond,int fetchSize) {
		return new StringBuilder("select max(u.")
			.append(tscond.getTimeStampName())
			.append(") from (")
			.append(childSelect)
			.append(") u")
			.toString();
	}
	@Override
	public long getTimeStampUnit(){
		return 1;
	}
}
