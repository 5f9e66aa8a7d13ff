package com.pelbevia.config.util;

import com.pelbevia.context.DxpContext;

import org.springframework.context.ApplicationContext;

/**
 * Gives the config code the Spring context that DxpContext loaded from conf/applicationContext.xml.
 */
public class SpringApplicationContextUtil {

	public static ApplicationContext getContext() {
		return DxpContext.getSpringContext();
	}

}
