/*
 * Answers a management control request by running a ServerCallable through DxpContext.submit and
 * returning its ControlResponse. A TimeoutException becomes a fail response naming the control
 * code, and any other error becomes a fail response carrying its message. Unlike the NIO path,
 * every request goes to submit, and this method adds no default content itself.
 */
package com.pelbevia.dip.mng.server;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeController implements NodeControllerMBean {

	private static Logger logger = LoggerFactory
			.getLogger(NodeController.class);

	@Override
	public ControlResponse control(ControlRequest request) {

		ControlResponse resp = null;
		// 请求的字符串
		String reqcontent = null;
		try {
			resp = new ControlResponse();
			reqcontent = request.toString();
			// 开启线程处理这次请求
			resp = DxpContext.submit(new ServerCallable(
					request));
		} catch (Throwable e) {
			logger.error("submit a request[{}] error : ", request.toString(), e);
			if (e instanceof TimeoutException) {
				//超时认为是失败
				resp = ControlResponse
						.constructFailResponse("jmx response for code :["
								+ request.getControlCode() + "] time out ...");
				return resp;
			}
			resp = ControlResponse.constructFailResponse(e.getMessage());
			return resp;
		} finally {
			// resp is null here only when submit returned null, and that case is logged as an
			// error.
			if (resp != null) {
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
