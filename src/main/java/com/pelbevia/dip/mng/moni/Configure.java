/*
 * Declares one configuration hook that takes a property map and returns an int.
 */
package com.pelbevia.dip.mng.moni;

import java.util.Map;

/**
 * 配置接口
 */
public interface Configure {
	public int configue(Map<String,Object> properties);
}
