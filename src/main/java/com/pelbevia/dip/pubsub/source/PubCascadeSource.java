/*
 * Publishing source for cascade mode whose extraction does nothing; doAfter only clears and drops
 * the pubRows buffer from the base component.
 */
package com.pelbevia.dip.pubsub.source;

import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubCascadeSource extends AbstractPubDataSourceComponent{
	private static final Logger logger = LoggerFactory.getLogger(PubCascadeSource.class);
	@Override
	public void doExtract() throws Exception {
		//级联暂不处理
	}

	@Override
	public void doAfter() throws SQLException {
		this.pubRows.clear();
		this.pubRows=null;
	}
}
