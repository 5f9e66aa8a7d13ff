/*
 * getNullvalue returns the empty string, so a null column value is written as an empty string.
 */
package com.pelbevia.dip.database.operator;

public class SyBaseDatabase extends BusinDataBase {
	@Override
	public Object getNullvalue() {
		return "";
	}
}
