/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * Options of one put or get.
 */
package com.pelbevia.tlq.base;

public class TlqMsgOpt {

	public String QueName;
	/** Not evaluated by this stand-in; callers always pass "". */
	public String Selector;
	/** 1 = the source file of a file message is removed once it is delivered. */
	public char RemoveFileFlag;
	/** Get: milliseconds to wait for a message, -1 = wait for ever, 0 = look once. */
	public int WaitInterval;
	/** Get: 0 = take the message off the queue (the only kind this stand-in knows). */
	public int OperateType;
}
