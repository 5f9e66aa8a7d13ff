/*
 * Carries the result of a management control call: an int code, a content object of any type, a
 * type string that defaults to "S", and an optional nodes string. The static factories fix the
 * code convention: 1 means success, -1 means failure, and a freshly built instance keeps 0.
 */
package com.pelbevia.dip.mng;

import java.io.Serializable;
import java.util.List;

/**
 * 管理控制响应
 */
public class ControlResponse implements Serializable  {

	private static final long serialVersionUID = 1193068858671382583L;
	
	/**
	 * 响应码
	 */
	private int responseCode = 0;

	/**
	 * 响应报文内容
	 */
	private Object resposneContent = null;

	/**
	 * 响应类型，默认 String “S”
	 */
	private String resposneType = "S";

	private String nodes;
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * Narrows with a plain cast, so values outside the int range wrap; for example, 4294967297L is
	 * stored as 1.
	 */
	public void setResponseCode(long responseCode){
		this.responseCode = (int)responseCode;
	}

	public Object getResposneContent() {
		return resposneContent;
	}

	public void setResposneContent(Object resposneContent) {
		this.resposneContent = resposneContent;
	}

	
	
	public String getResposneType() {
		return resposneType;
	}

	public void setResposneType(String resposneType) {
		this.resposneType = resposneType;
	}
	
	/**
	 * The content comes from e.getMessage(), so e must be non-null.
	 */
	public static ControlResponse constructFailResponse(String errorMsg, Throwable e) {
		ControlResponse r = new ControlResponse();
		r.setResponseCode(-1);
		r.setResposneContent(e.getMessage());
		return r;
	}

	public static ControlResponse constructFailResponse(String errorMsg) {
		ControlResponse r = new ControlResponse();
		r.setResponseCode(-1);
		r.setResposneContent(errorMsg);
		return r;
	}
	
	public static ControlResponse constructSuccessResponse(Object res) {
		ControlResponse r = new ControlResponse();
		r.setResponseCode(1);
		r.setResposneContent(res);
		return r;
	}

	/**
	 * An empty list yields a fresh response with code 0 and null content. Otherwise every message
	 * is followed by ";", so ["a","b"] becomes a code -1 response with content "a;b;".
	 */
	public static ControlResponse constructResponse(List<String> errors) {
		if(errors.isEmpty())
			return new ControlResponse();
		StringBuffer sb = new StringBuffer();
		for (String s : errors)
			sb.append(s).append(";");
		return constructFailResponse(sb.toString());
	}
	
	/**
	 * Prints only the code and the content, leaving out the type and nodes.
	 */
	@Override
	public String toString() {
		return new StringBuilder("ControlResponse{").
				append(" ResonseCode=").append(getResponseCode()).
				append("; ResposneContent=").append(resposneContent).
				append(" }").toString();
	}

	public String getNodes() {
		return nodes;
	}

	public void setNodes(String nodes) {
		this.nodes = nodes;
	}
}
