/*
 * getNullvalue returns null, so null column values stay SQL null.
 */
package com.pelbevia.dip.database.operator;

public class SRDBDatabase extends BusinDataBase {
	@Override
	public Object getNullvalue() {
		return null;
	}
}
