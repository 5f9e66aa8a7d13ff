package com.pelbevia.dip.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenseUtilsTest {

	/** The licence stand-in refuses every licence, so the start-up check reports a wrong product. */
	@Test
	public void licenceCheckRefuses() {
		assertEquals(-2, LicenseUtils.isExpired());
		assertEquals(0, LicenseUtils.getMaxAgentNumber());
	}
}
