/*
 * Holds only a static logger and declares no methods.
 */
package com.pelbevia.dip.mng.moni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HearBeatUtils {
	private final static Logger LOG = LoggerFactory.getLogger(HearBeatUtils.class);
}
