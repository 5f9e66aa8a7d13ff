/*
 * Integer codes passed to DXPException by the exception classes, one constant per failure
 * condition. Every value is distinct, so a code identifies a single condition.
 */
package com.pelbevia.dip.comm.core.data;

public class ErrorCode {
	public static final int TIME_OUT = 1000004;
	public static final int EstablishPhysicalChannelException =1000005;
	public static final int InvalidMessage =1000006;
	/**
	 * Used by InvalidStatusException. The other exceptions use EstablishPhysicalChannelException,
	 * InvalidMessage and SERVICE_QUEUE_FULL.
	 */
	public static final int ERR_INVALIDSTATUS = 1000012;
	public static final int SERVICE_QUEUE_FULL = 1111111;
	public static final int SERVICE_DOES_NOT_EXIST_FORAPP=1000019;
	public static final int SERVICE_DOES_NOT_EXIST = 2222222;
	public static final int ERROR_NULLQUEUENAME =1000046;
	public static final int ERR_UNSUPPORTEDENCODING=1000047;
	public static final int SERVICE_START=1000048;
	public static final int ERR_BODYTOOBIG=1000049;
	public static final int ERR_SERVERSTART=1000050;
	public static final int ERR_NULLINVOKECONTEXT=100051;
	public static final int ERR_FULLINVOKECONTEXT=100052;
	public static final int ERR_INVOKECONTEXTSIZE=100053;
	public static final int ILLEGALRESPONSE=100054;
	public static final int ERROR_CONNECT=100055;
	public static final int ERR_NULL=100056;
	public static final int ERR_REQUESTTYPE=100057;
}
