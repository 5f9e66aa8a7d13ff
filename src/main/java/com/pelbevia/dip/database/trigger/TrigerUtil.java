/*
 * Builds the naming data for a new trigger service from a table name, stored under KeyMeta's
 * service keys.
 */
package com.pelbevia.dip.database.trigger;

import java.util.HashMap;
import java.util.UUID;

public class TrigerUtil {

	public static HashMap<String, Object> getServiceData(String tableName) {

		HashMap<String, Object> serviceData = new HashMap<String, Object>();
		// Each call draws a fresh upper-cased random UUID, so two calls for table T give different
		// serviceNames (T_ plus the UUID), but both give doTypeName T_out_do.
		String serviceNameId = UUID.randomUUID().toString().toUpperCase();
		String serviceName = tableName + "_" + serviceNameId;
		String doTypeName = tableName + "_out_do";

		serviceData.put(KeyMeta.serviceNameId, serviceNameId);
		serviceData.put(KeyMeta.serviceName, serviceName);
		serviceData.put(KeyMeta.doTypeName, doTypeName);

		return serviceData;
	}

}
