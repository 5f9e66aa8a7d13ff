/*
 * Answers license requests with a map holding the DXP license details and the TLQ details, both
 * from LicenseUtils. The DXP table also carries the maximum agent number under num.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.LicenseUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 获取license信息的server的handler处理
 */
public class LicenseHandler implements IAgentHandler{

	@Override
	public String getHandlerCode() {
		return "license";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse response = new ControlResponse(); 
		
		//DXP
		int num = LicenseUtils.getMaxAgentNumber();
		Hashtable<String,Object> t = LicenseUtils.getDXPInfo();
		//TLQ
		Hashtable<String,Object> t1 = LicenseUtils.getTLQInfo();
		Map<String, Hashtable> map = new HashMap<String, Hashtable>();
		t.put("num", num);
		map.put("DXP", t);
		map.put("TLQ", t1);
		// The map itself is set as the content, not a JSON string.
		response.setResposneContent(map);
		return response;
	}

}
