/*
 * Turns an incoming NIO MessageContext into a ControlRequest, runs it, and writes the
 * ControlResponse back into the same MessageContext. processMC copies the routing headers into the
 * request and parses the UTF-8 JSON body into its properties. control then either runs a
 * NIOServerCallable on the calling thread or hands it to DxpContext.submit. The response code and
 * type go back as headers and the content as the new body, so the caller gets a reply even when
 * the request fails.
 */
package com.pelbevia.dip.mng.server;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * to process  NIO request  .
 *  
 * <b>若向nio返回结果，为简化操作，即使发生异常也返回.</b>
 *
 */
public class NIOServerCommProcess implements ServerCommProcess {

	private Logger logger = LoggerFactory.getLogger(NIOServerCommProcess.class);
	
	@Override
	public String process(String content) {
		return null;
	}
	
	@Override
	public String process(MessageContext mc) {
		return null;
	}
	
	/**
	 * Only this entry point builds a reply; the caller's MessageContext is filled in place and
	 * returned, and any header missing from mc reaches the request as null.
	 */
	@Override
	public MessageContext processMC(MessageContext mc) {
		// convet messageContext to ControlRequest 
		ControlRequest request = new ControlRequest();
		request.setControlCode((String)mc.getHeader("controlCode"));
		request.setFromNode((String)mc.getHeader("fromNode"));
		request.setToNode((String)mc.getHeader("toNode"));
		request.setRoutePath((String)mc.getHeader("routePath"));
		request.setNotNeedRoute((Boolean)mc.getHeader("notNeedRoute"));
		request.setDataMngNodeId((String)mc.getHeader("dataMngNodeId"));
		request.setOnlyUseOneTranscation((Boolean)mc.getHeader("isOnlyUseOneTranscation"));
		String json = null;
		byte[] bytes = null;
		try{
			byte[] byteb = mc.getBody().array();
			// An empty or absent body leaves the properties unset and json null, so the debug log
			// shows BODY:[null].
			if(byteb != null && byteb.length >0){
				json = new String(byteb,"utf-8");
				Gson gson = new Gson();
				// Gson reads JSON numbers into a Map<String, Object> as Double, so a body {"a":1}
				// gives a property value of 1.0.
				Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
				request.setProperties(map);
			}
			logger.debug("NIO Server Request Msg CONTROLCODE:[{}],FROMNODE:[{}],TONODE:[{}],ROUTEPATH:[{}],NOTNEEDROUTE:[{}],BODY:[{}]",
				request.getControlCode(),request.getFromNode(),request.getToNode(),request.getRoutePath(),request.isNotNeedRoute(),json);
			ControlResponse response = control(request);
			logger.debug("NIO Server Response Msg RESPONSECODE:[{}],RESPOSNETYPE:[{}],BODY:[{}]"
					,response.getResponseCode(),response.getResposneType(),response.getResposneContent());
			mc.addHeader("responseCode", response.getResponseCode());
			mc.addHeader("resposneType", response.getResposneType());
			if(response.getResponseCode() >=0 && response.getResposneContent() == null){
				response.setResposneContent("response 200 ok");
			}
			// The content must be a String at this point; a failure without content goes back
			// with an empty body, so the client always gets its answer.
			bytes = response.getResposneContent() == null ? new byte[0] : ((String)response.getResposneContent()).getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("NIO Server Error",e);
		}catch(JsonParseException e){
			logger.error("NIO Server Error",e);
			// Malformed JSON never reaches control: the reply carries a fail response's code and
			// type headers and an empty body.
			ControlResponse response = ControlResponse.constructFailResponse(e.getMessage());
			mc.addHeader("responseCode", response.getResponseCode());
			mc.addHeader("resposneType", response.getResposneType());
			bytes = new byte[0];
		}
		mc.setBody(ByteBuffer.wrap(bytes));
		return mc;
	}

	private ControlResponse control(ControlRequest request) {
		
		ControlResponse resp = null;
		// 请求的字符串
		String reqcontent = null;
		try {
			resp = new ControlResponse();
			reqcontent = request.toString();
			// Heartbeat and log-report-flag requests run synchronously on this thread; every other
			// control code goes through DxpContext.submit.
			if("sys_heart".equals(request.getControlCode()) 
					|| "monitor_log_report_flag".equals(request.getControlCode())){
				resp = new NIOServerCallable(request).call();
			}else{
				// 开启线程处理这次请求
				resp = DxpContext.submit(new NIOServerCallable(request));
			}
			
		} catch (Throwable e) {
			logger.error("submit a request error : ", e);
			// A TimeoutException becomes a fail response naming the control code, such as "NIO
			// response for code :[x] time out ..."; any other Throwable keeps its own message.
			if (e instanceof TimeoutException) {
				//超时认为是失败
				resp = ControlResponse
						.constructFailResponse("NIO response for code :["
								+ request.getControlCode() + "] time out ...");
				return resp;
			}
			resp = ControlResponse.constructFailResponse(e.getMessage());
			return resp;
		} finally {
			// The finally block also sees a response assigned in the catch, because the return
			// value is set before it runs; resp is null here only if submit returned null.
			if (resp != null) {
				if (resp.getResponseCode() >=0 && resp.getResposneContent() == null) {
					resp.setResposneContent("response 200 ok");
				}
				if (logger.isDebugEnabled())
					logger.debug("request:[{}] \r\n response :[{}]",
							reqcontent, resp.toString());
			} else
				logger.error("can get response for the request : [{}]",
						reqcontent);
		}

		return resp;
	}

	
}
