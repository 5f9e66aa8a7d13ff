/*
 * Runs a publish flow through DataExchangeTest's databases and publish helper with a dictionary
 * file set on the title → name field mapping.
 */
package com.pelbevia.dip.schedule;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dictionary mapping in publish. */
public class DataExchangeModesTest {
	static final String DST = DataExchangeTest.DST;

	@BeforeClass
	public static void up() throws Exception {
		DataExchangeTest.up();
	}

	/** A dictionary on the title → name field mapping translates the value written in the subscriber's table. */
	@Test
	public void publishDictionary() throws Exception {
		// The relative path resolves against the working directory; the file maps x to X1 and y to
		// Y1.
		File dict = new File("dictionary/dexc.dict");
		dict.getParentFile().mkdirs();
		Files.write(dict.toPath(), "x=X1\ny=Y1\n".getBytes("UTF-8"));
		// Only the mapping row whose id is dexc_dict2 gets the dictionary: publish names the title
		// → name row id+"2".
		TestNode.update("dxp", "create trigger dexc_dict before insert on pub_sub_field_mapp for each row set NEW.dict=if(NEW.id='dexc_dict2','dexc.dict',NEW.dict)");
		try {
			DataExchangeTest.publish("dexc_dict", 4, null, 101);
		} finally {
			TestNode.update("dxp", "drop trigger dexc_dict");
			dict.delete();
			dict.getParentFile().delete();
		}
		// Rows 101 and 102 are published with titles 'x' and 'y', so they must arrive as X1 and
		// Y1.
		assertEquals(2, TestNode.query(DST, "select id from t1 where id=101 and name='X1' or id=102 and name='Y1'").size());
	}
}
