/*
 * Base implementation of the cached-message handler. Rows in table msg_cache are deleted, set to
 * state 2, or copied to msg_failed_cache through SystemJdbcTemplate, and each failure is logged
 * and returned as false. Shared maps in the DbMsgLoopContext singleton hold per-key flags:
 * workProp tells whether a send loop may go on, lockprop acts as a receipt lock, and currentlimit
 * holds flow-control records. Keys are concatenated strings, mostly propId + subId +
 * getHandlerType(). composite hands each receipt event to the receipt pool, where a CompositeTask
 * takes the receipt lock, waits for the send loop, resets rows from state 2 to 1, may turn on flow
 * control and sleep, then releases the lock.
 */
package com.pelbevia.dbmsg.handler;

import com.pelbevia.context.CorePool;
import com.pelbevia.dbmsg.DbMsgLoopContext;
import com.pelbevia.dip.beans.Currrent4Prop;
import com.pelbevia.dip.channel.cons.OperateState;
import com.pelbevia.dip.channel.observer.ObserverEvent;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCachedMsgHandler implements CachedMsgHandler {
	private static Logger logger = LoggerFactory.getLogger(AbstractCachedMsgHandler.class);
	
	/**
	 * Comparison text passed to delMsg as its sign argument on fail or flow-control receipts.
	 */
	protected final String LT = "<";
	protected final String LE = "<=";
	protected final int THREE = 3;
	protected final int THRITY = 30;

	public AbstractCachedMsgHandler() {}

	@Override
	public boolean clearMsg(Long msgId) {
		try {
			// Returns true only if at least one row matched; zero rows or any exception gives
			// false.
			int r = SystemJdbcTemplate.executeSqlupdate("delete from msg_cache where msgid=?", msgId);
			if (r > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("delete msgid :" + msgId + " from msg_cache error :", e);
			return false;
		}
	}

	@Override
	public boolean markMsg(Long msgId) {
		try {
			// Rows left in state 2 are reset to 1 later by CompositeTask when a receipt arrives.
			int r = SystemJdbcTemplate.executeSqlupdate("update msg_cache set msg_state = ? where msgid=?", 2, msgId);
			if (r > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("update msgid :" + msgId + " msg_cache error :", e);
			return false;
		}
	}

	@Override
	public boolean cacheMsg(Long msgId, String ids) {
		try {
			// Copies every column of the cached row and appends ids as one extra trailing column,
			// so msg_failed_cache needs exactly one more column than msg_cache.
			String sql = "insert into msg_failed_cache select *,?  from msg_cache where msgid=?";
			int r = SystemJdbcTemplate.executeSqlupdate(sql, ids, msgId);
			if (r > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("msg_failed_cache msgid :" + msgId + " error :", e);
			return false;
		}

	}

	@Override
	public void realeseMap(String propId, String destId, String msgType, String subId) {
		// The key joins the four strings with no separator, so "a"+"bc" and "ab"+"c" give the same
		// key.
		DbMsgLoopContext.getInstance().getWorkProp().put(propId + destId + msgType + subId, true);
	}

	@Override
	public boolean flowStatus(String propId, String destId, String msgType, String subId) {
		Boolean canNext = DbMsgLoopContext.getInstance().getWorkProp().get(propId + destId + msgType + subId);
		// A missing key counts as allowed; only an explicit false stops the flow.
		if (canNext != null) {
			if (!canNext) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 解除流控
	 * @param propId
	 */
	public void realeseProp4CurrentLimit(String propId, String subId) {
		// Each handler type keeps its own flow-control record because the type is part of the key.
		if(DbMsgLoopContext.getInstance().getCurrentlimit().containsKey(propId + subId+getHandlerType())) {
			logger.debug("Current Limit propId:[{}],subId:[{}] remove!",propId,subId);
			DbMsgLoopContext.getInstance().getCurrentlimit().remove(propId + subId+getHandlerType());
		}
	}
	
	public void turnOnCurrentLimit(String propId, String subId,long msgId) {
		// State 0 marks the limit as active and overwrites any earlier record for this key.
		DbMsgLoopContext.getInstance().getCurrentlimit().put(propId + subId+getHandlerType(), new Currrent4Prop(0,msgId));
	}
	
	public boolean isCurrentLimitOn(String propId, String subId) {
		Currrent4Prop currrent4Prop = DbMsgLoopContext.getInstance().getCurrentlimit().get(propId + subId+getHandlerType());
		// Only state 0 counts as on, so a record already set to 1 reports off until
		// realeseProp4CurrentLimit removes it.
		if(currrent4Prop != null&&currrent4Prop.getCurrentState().get()==0) {
			return true;
		}
		return false;
	}
	
	public boolean markCurrentLimitSended(String propId, String subId,long msgId) {
		Currrent4Prop currrent4Prop = DbMsgLoopContext.getInstance().getCurrentlimit().get(propId + subId+getHandlerType());
		if(currrent4Prop != null) {
			// Only the message that turned the limit on can clear it: a record for msgId 42 called
			// with 43 logs and returns false.
			if(msgId==currrent4Prop.getMsgId()) {
				logger.debug("Current Limit propId:[{}],subId:[{}],msgId[{}] sended success!",propId,subId,msgId);
				// Setting 1 makes isCurrentLimitOn report false while the record stays in the map.
				DbMsgLoopContext.getInstance().getCurrentlimit().get(propId + subId+getHandlerType()).getCurrentState().set(1);
				return true;
			}else {
				logger.info("Current Limit propId:[{}],subId:[{}],msgId[{}],currentMsgId[{}] is not same!",propId,subId,msgId,currrent4Prop.getMsgId());
				return false;
			}
			
		}
		logger.error("Current Limit propId:[{}],subId:[{}],msgId[{}] can not found!",propId,subId,msgId);
		return  false;
	}
	

	protected boolean checkSendThread(ObserverEvent event) {
		// Send events use the "resend" work key and route events use "routermsg"; any other type
		// is logged and passes at once as true.
		String msgType = "resend";
		if (!"send".equals(event.getType())) {
			if ("route".equals(event.getType())) {
				msgType = "routermsg";
			} else {
				logger.error("checkSendThread observerEvent:" + event.toStr());
				return true;
			}
		}
		// 判断下发线程是否停止
		boolean isStop = flowStatus(event.getPropId(), event.getTo(), msgType, event.getSubId());
		// Polls every 500 ms with no timeout. This method returns false only when interrupted.
		while (!isStop) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error("error:",e);
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				return false;
			}
			logger.debug("waiting for receipt.");
			isStop = flowStatus(event.getPropId(), event.getTo(), msgType, event.getSubId());
		}
		return true;
	}

	/**
	 * Hook called by CompositeTask after the receipt lock is released; the base version does
	 * nothing and returns null.
	 */
	protected String reLoadFlowTime(String propId, String subId) {
		return null;
	}

	@Override
	public void handMsg(String propId, String destId, String msgType, String subId, String cascadeType) {
	}

	@Override
	public Boolean lockProp4Receipt(String propId, String subId) {
		// Map.put returns the previous value: null or true means the lock was free before this
		// write, false means another task held it.
		return DbMsgLoopContext.getInstance().getLockprop().put(propId + subId+getHandlerType(), false);
	}

	@Override
	public void realeseProp4Receipt(String propId, String subId) {
		// Writing true lets a waiting CompositeTask's next lock attempt succeed.
		DbMsgLoopContext.getInstance().getLockprop().put(propId + subId+getHandlerType(), true);
	}
	
	public Boolean prop4ReceiptState(String propId, String subId) {
		// Peek only; null if no task has locked this key yet.
		return DbMsgLoopContext.getInstance().getLockprop().get(propId + subId+getHandlerType());
	}

	public void composite(ObserverEvent event) {
		// Runs asynchronously on the receipt pool; the caller does not wait for the state update.
		CorePool.open().getReceiptPool().execute(new CompositeTask(event));
	}
	
	/**
	 * The base version deletes nothing and returns false.
	 */
	protected boolean delMsg(String flowId, String subId, long msgId, String nodeId, String sign) {
		return false;
	}
	
	protected class CompositeTask implements Runnable {
		private ObserverEvent event;
		
		public CompositeTask(ObserverEvent event) {
			this.event = event;
		} 
		@Override
		public void run() {
			logger.debug("ObserverEvent:[{}].",event.toStr());
			// 获取接收回执锁
			Boolean prop4ReceiptState = lockProp4Receipt(event.getPropId(), event.getSubId());
			// Waits only while the flag was explicitly false; null means no task had locked this
			// key yet. After each 50 ms poll, the lock is tried by writing false and reading back
			// the previous value: null or true means this task now holds it.
			while (prop4ReceiptState != null ? (!prop4ReceiptState) : false) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					// Interruption is swallowed here and the loop keeps polling.
					logger.error("error:",e);
				}
				prop4ReceiptState = prop4ReceiptState(event.getPropId(), event.getSubId());
				// Peeks first, so the lock is written only when the flag reads null or true.
				if(prop4ReceiptState != null ? (!prop4ReceiptState) : false) {
					continue;
				}
				prop4ReceiptState = lockProp4Receipt(event.getPropId(), event.getSubId());
				logger.debug("receipt state:[{}].",prop4ReceiptState);
				// 如果获取锁字段为null或true
				if (prop4ReceiptState == null ? true : prop4ReceiptState) {
					logger.debug("try receipt lock success.");
					break;
				}
			}
			// Writes false unconditionally; if the loop was skipped, the first put already did
			// this.
			lockProp4Receipt(event.getPropId(), event.getSubId());
			logger.debug("lock success.");
			try {
				// 判断发送流程是否停止
				if (!checkSendThread(event)) {
					logger.info("check send Thread fail.");
					// The finally block still runs, so the lock is released on this path too.
					return;
				}
				// 更新缓存状态
				String sql = "";
				Object[] object = new Object[] {};
				// Fail or flow-control receipts reset only rows from this message upward: with
				// msgId 100, rows 100, 101 and later in state 2 are reset but 99 is not.
				if (OperateState.FAIL.getValue().equals(event.getIndication()) || OperateState.FLUIDCONTROL.getValue().equals(event.getIndication())) { // 收到失败回执或被限流
					sql = "update msg_cache set msg_state = 1 where msg_state=2 and msg_type = ? and propid = ? and msgid>=?";
					object = new Object[] { getHandlerType(), event.getPropId(), event.getMsgId() };
					// The sub id filter is added only when present, and the parameter array is
					// rebuilt so its order matches the placeholders.
					if (!StringUtil.isEmptyStr(event.getSubId())) {
						sql = sql + " and sub_id=?";
						object = new Object[] { getHandlerType(), event.getPropId(), event.getMsgId(), event.getSubId() };
					}
					delMsg(event.getPropId(), event.getSubId(), event.getMsgId(),
							event.getNodeId(), LT);
					logger.debug("fail or fluidcontrol.");
				} else {// 收到成功回执或者超时流量控制
					// Success or timeout receipts reset every state-2 row of this type and propId,
					// whatever the message id.
					sql = "update msg_cache set msg_state = 1 where msg_state=2 and msg_type = ? and propid = ?";
					object = new Object[] { getHandlerType(), event.getPropId() };
					if (!StringUtil.isEmptyStr(event.getSubId())) {
						sql = sql + " and sub_id=?";
						object = new Object[] { getHandlerType(), event.getPropId(), event.getSubId() };
					}
					logger.debug("time out control.");
				}

				// Runs once for both branches; an exception here skips flow control and goes to
				// the warn handler.
				SystemJdbcTemplate.executeSqlupdate(sql, object);
				//流量控制
				if (OperateState.FLUIDCONTROL.getValue().equals(event.getIndication())) { // 被限流
					// Flow control is turned on before the configured sleep, and the receipt lock
					// stays held for the whole wait.
					try {
						logger.debug("fluidcontrol start.");
						//开启流控
						turnOnCurrentLimit(event.getPropId(), event.getSubId(), event.getMsgId());
						//休眠一段时间等待流量传输
						Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
						logger.debug("fluidcontrol end.");
					} catch (Exception e) {
						// Errors here, including an interrupted sleep, are only logged, and the
						// lock is still released.
						logger.error("error", e);
					}
				}

			} catch (Exception e) {
				logger.warn("CachedMsgHandler HandleEvent [Composite] occurs Error:", e);
				return;
			} finally {
				// Releases the receipt lock and calls the reload hook on every exit path, early
				// returns included.
				realeseProp4Receipt(event.getPropId(), event.getSubId());
				reLoadFlowTime(event.getPropId(), event.getSubId());
			}
		}
	}
}
