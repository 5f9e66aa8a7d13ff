/*
 * Standard MBean interface for NodeController, exposing its single control operation.
 */
package com.pelbevia.dip.mng.server;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

public interface NodeControllerMBean {
	public ControlResponse control(ControlRequest request);

}
