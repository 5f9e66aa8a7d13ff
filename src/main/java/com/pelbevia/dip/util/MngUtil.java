/*
 * Registers a NodeController MBean under the fixed JMX name PLATFORM:type=PRODUCT,id=Controller
 * and keeps the created instance in a static field for later lookup. getNodeController returns
 * null until registration has created a controller here.
 */
package com.pelbevia.dip.util;

import com.pelbevia.dip.mng.server.NodeController;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取管理包内MBean的工具类
 */
public class MngUtil {
	
	private static Logger loger = LoggerFactory.getLogger(MngUtil.class);
	
	/** domain */
	private static final String MBEAN_DOMAIN = "PLATFORM";
	/** type */
	private static final String MBEAN_TYPE = "PRODUCT";
	/** controller id */
	private static final String MBEAN_ID_CONTROLLER = "Controller";
	
	/**
	 * Set only when registPlatformControllerMBean creates and registers a new controller; if the
	 * name was already registered, it keeps its previous value.
	 */
	private static NodeController controller = null;

	
	public static NodeController getNodeController(){
		return controller;
	}
	
	private static ObjectName getObjectName(String id)
			throws MalformedObjectNameException, NullPointerException {
		// With id "Controller" this yields PLATFORM:type=PRODUCT,id=Controller.
		return new ObjectName(MBEAN_DOMAIN+":type="+MBEAN_TYPE+",id="+id);
	}
	
	/**
	 * 获得节点控制器MBean的ObjectName
	 * @return
	 * @throws MalformedObjectNameException
	 * @throws NullPointerException
	 */
	public static ObjectName getPlatformControllerObjectName()
			throws MalformedObjectNameException, NullPointerException {
		return getObjectName(MBEAN_ID_CONTROLLER);
	}
	
	/**
	 * 注册NodeControllerMBean
	 * @param mbsc	管理MBeanServer
	 * @return  注册后返回的ObjectInstance
	 */
	public static ObjectInstance registPlatformControllerMBean(MBeanServer mbsc)
			throws Exception {
		
		try {
			ObjectName on = getPlatformControllerObjectName();
			// Checking first keeps a repeat call from failing because the name already exists, and
			// keeps it from replacing the static controller.
			if (!mbsc.isRegistered(on)) {
				controller = new NodeController();
				return mbsc.registerMBean(controller, on);
			}else{
				loger.info("NodeControllerMBean has been registed.");
				return mbsc.getObjectInstance(on);
			}
		}catch (Exception e){
			// Any failure, including a malformed name, is rethrown wrapped, with the original as
			// its cause.
			throw new Exception("Regist NodeControllerMBean failed",e);
		}
	}
}
