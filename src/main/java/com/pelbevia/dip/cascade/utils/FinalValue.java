/*
 * Integer data type codes 1, 2 and 4, each a separate bit.
 */
package com.pelbevia.dip.cascade.utils;

public class FinalValue {

	// table:1; file:2; folder:4
	public static final int TABLE_DATA = 1;
	public static final int FILE_DATA = 2;
	public static final int FOLDER_DATA = 4;
	
	
}
