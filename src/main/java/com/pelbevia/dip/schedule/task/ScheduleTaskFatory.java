/*
 * Turns integer codes into new source components. There are two separate numberings, one for
 * schedule extract components and one for pub data-source components. Each call builds a fresh
 * instance, and an unknown code gives null.
 */
package com.pelbevia.dip.schedule.task;

import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.pubsub.source.PubCDCSource;
import com.pelbevia.dip.pubsub.source.PubCascadeSource;
import com.pelbevia.dip.pubsub.source.PubFullSelectSource;
import com.pelbevia.dip.pubsub.source.PubSignChunkSource;
import com.pelbevia.dip.pubsub.source.PubTimestampSource;
import com.pelbevia.dip.pubsub.source.PubTriggerSource;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.source.CDCSource;
import com.pelbevia.dip.schedule.source.FullSource;
import com.pelbevia.dip.schedule.source.SignChunkSource;
import com.pelbevia.dip.schedule.source.TimestampSource;
import com.pelbevia.dip.schedule.source.TriggerSource;

public class ScheduleTaskFatory {
	
	/**
	 * Accepts codes 0 to 4. For example, 2 returns a new SignChunkSource and 4 a new CDCSource.
	 */
	public static BaseExtractComponent buildSourceComponent(int type){
		switch (type) {
		case 0:
			return new TimestampSource();
		case 1:
			return new TriggerSource();
		case 2:
			return new SignChunkSource();
		case 3:
			return new FullSource();
		case 4:
			return new CDCSource();
		}
		// Reached for any code outside 0 to 4, so callers must handle null.
		return null;
	}
	
	/**
	 * Uses its own numbering: 0 means trigger here but timestamp in buildSourceComponent, and 5
	 * adds a cascade source. Codes outside 0 to 5 fall through to null.
	 */
	public static AbstractPubDataSourceComponent buildPubSourceComponent(int pubType){
		switch (pubType) {
		case 0:
			return new PubTriggerSource();
		case 1:
			return new PubTimestampSource();
		case 2:
			return new PubSignChunkSource();
		case 3:
			return new PubCDCSource();
		case 4:
			return new PubFullSelectSource();
		case 5:
			return new PubCascadeSource();
		}
		return null;
	}
}
