/*
 * Answers version_find requests with the known versions as a JSON list. handMsg hands the work to
 * callBackDo, which takes the list from a new VersionFactory instance, flags each entry as current
 * (是) or not (否), and stores the serialized list as the response content. Any exception becomes
 * response code -1 carrying its message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *查询版本信息的controlServer的hand处理
 */
public class FindVersionsHandler implements IAgentHandler{

	private static final Logger logger = LoggerFactory.getLogger(FindVersionsHandler.class);
	
	@Override
	public String getHandlerCode() {
		return "version_find";
	}
	
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try{
			Map<String, Object> prop = request.getProperties();
			callBackDo(resp, prop);
		}catch(Throwable th){
			logger.error("error : ", th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}
	
	/**
	 * 查询结果返回
	 * @param resp
	 * @param prop
	 * @throws Exception
	 */
	private synchronized void callBackDo(ControlResponse resp, Map<String, Object> prop)
			throws Exception {
		// The list is built only while the response code is still 0.
		if (resp != null && resp.getResponseCode() == 0) {
			logger.info("get version start .....");
			List<Version> list = VersionFactory.getNewInstance().getList();
			Iterator<Version> it = list.iterator();
			while(it.hasNext()){
				Version v = it.next();
				boolean b = false;
				if(v.isNewVersion() || v.getVersion().equals("3.1.2.0")){
					b = true;
				}
				// An entry is flagged 是 only when its version string equals exactly 3.1.2.0. The
				// flag is set on the listed objects themselves, so the JSON built below includes
				// it.
				if(v.getVersion().equals("3.1.2.0")){
					v.setNowVersion("是");
				}else{
					v.setNowVersion("否");
				}
			}
			resp.setResposneContent(JsonHelper.toJson(list));
			logger.info("get version finised .....");
		}
	}

}
