package com.pelbevia.dip.channel.pipeline;

/**
 * 处理链结果: 1 完成, 0 提交, -1 回滚, -2 补偿, -3 流控
 */
public class HandlerResult {

	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
