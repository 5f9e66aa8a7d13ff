package com.pelbevia.dip.schedule;

import static com.pelbevia.dip.schedule.DataExchangeTest.waitRows;
import static org.junit.Assert.assertEquals;

import com.pelbevia.dip.schedule.proadapter.DBProAdapter;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dictionary mapping in publish and CDC extraction with no change log. */
public class DataExchangeModesTest {
	static final String DST = DataExchangeTest.DST;

	@BeforeClass
	public static void up() throws Exception {
		DataExchangeTest.up();
	}

	/** A dictionary on the title → name field mapping translates the value written in the subscriber's table. */
	@Test
	public void publishDictionary() throws Exception {
		File dict = new File("dictionary/j10c.dict");
		dict.getParentFile().mkdirs();
		Files.write(dict.toPath(), "x=X1\ny=Y1\n".getBytes("UTF-8"));
		TestNode.update("dxp", "create trigger j10c_dict before insert on pub_sub_field_mapp for each row set NEW.dict=if(NEW.id='j10c_dict2','j10c.dict',NEW.dict)");
		try {
			DataExchangeTest.publish("j10c_dict", 4, null, 101);
		} finally {
			TestNode.update("dxp", "drop trigger j10c_dict");
			dict.delete();
			dict.getParentFile().delete();
		}
		assertEquals(2, TestNode.query(DST, "select id from t1 where id=101 and name='X1' or id=102 and name='Y1'").size());
	}

	/** CDC extraction through the stand-in: no change log, so the run ends with no packet and no msg_cache row. */
	@Test
	public void cdcModeSendsNothing() throws Exception {
		DataExchangeTest.process("j10c_cdc", 4, 2, "1", TestNode.A, "[]");
		TestNode.update("dxp", "update res_prop set cdcServerParams=? where dbid='j10c_cdc'",
				"{\"cdcSubName\":\"j10c\",\"cdcIP\":\"127.0.0.1\",\"cdcPort\":\"1\",\"cdcExtractName\":\"e1\",\"cdcBatchNum\":10}");
		new DBProAdapter().startProcessJob("j10c_cdc", TestNode.A);
		assertEquals(1, waitRows("dxp", "select 1 from res_prop where dbid='j10c_cdc' and status=0", 1).size());
		assertEquals(0, TestNode.query("dxp", "select 1 from msg_cache where propid='j10c_cdc'").size());
	}
}
