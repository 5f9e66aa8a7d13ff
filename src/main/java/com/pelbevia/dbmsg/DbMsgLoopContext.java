/*
 * A singleton that polls message-cache heads every 100 ms on a background thread. It hands each
 * eligible propId/destNodeId/msgType/subId combination that still has cached messages to a
 * DbMsgTask on a bounded pool. Static maps gate dispatch: workProp marks a combination busy,
 * lockProp holds it back and currentLimit throttles at node level. init starts the polling loop
 * and a Subject thread, and close stops both. orderlyCache keeps per-propId ordering state,
 * updated and judged under the class lock by cacheOrderly and parseOrderly.
 */
package com.pelbevia.dbmsg;

import com.pelbevia.dbmsg.handler.CachedMsgHandler;
import com.pelbevia.dbmsg.task.DbMsgTask;
import com.pelbevia.dbmsg.task.OrderlyCache;
import com.pelbevia.dip.beans.Currrent4Prop;
import com.pelbevia.dip.channel.observer.Subject;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.DbCacheHeadMsg;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库消息主要处理类，启动消息的一些信息处理
 */
public class DbMsgLoopContext {
	/**
	 * Key is propId+destNodeId+msgType+subId concatenated. False makes the loop skip the
	 * combination, while true or absent lets it dispatch.
	 */
	private static final Map<String, Boolean> workProp = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Key is propId+subId+msgType; a false value holds the combination back from dispatch.
	 */
	private static final Map<String, Boolean> lockProp = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Same key order as lockProp; isCurrentLimitLock treats a positive current state as over the
	 * limit.
	 */
	private static final Map<String, Currrent4Prop> currentLimit = new ConcurrentHashMap<String, Currrent4Prop>();

	/**
	 * A plain HashMap keyed by propId; the loop thread removes an entry once its combination has
	 * no messages left.
	 */
	private static Map<String, OrderlyCache> orderlyCache = new HashMap<String, OrderlyCache>();

	/**
	 * ThreadPoolExecutor adds threads beyond the 50 core threads only when the 5000-slot queue is
	 * full, so growth toward 300 starts only under that backlog. With keep-alive 0, those extra
	 * threads end as soon as they go idle.
	 */
	private ExecutorService dbExecuter = new ThreadPoolExecutor(50, 300, 0,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(5000),
			new QueueFullPolicy());

	/**
	 * Built with the same sizing as dbExecuter.
	 */
	private ExecutorService otherExecuter = new ThreadPoolExecutor(50, 300, 0,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(5000),
			new QueueFullPolicy());

	/**
	 * The loop runs while this is true, and close sets it false so the loop ends after its current
	 * pass.
	 */
	private boolean _start = false;

	private Map<String, CachedMsgHandler> handMap = new HashMap<String, CachedMsgHandler>();

	private static DbMsgLoopContext instance = null;

	private Subject subject = null;

	private static final Logger logger = LoggerFactory
			.getLogger(DbMsgLoopContext.class);

	/**
	 * Set true only when beforeStartPropWork succeeds during init; nothing here resets it.
	 */
	public static boolean ready = false;

	private DbMsgLoopContext() {

	}

	public static DbMsgLoopContext getInstance() {

		if (instance == null) {
			instance = new DbMsgLoopContext();
		}

		return instance;
	}

	/**
	 * Handlers are indexed by type, so a later handler of the same type replaces an earlier one.
	 * Each element is removed from the caller's list, which leaves the list empty.
	 */
	public void setEventHandler(List<CachedMsgHandler> list) {

		if (list == null || list.size() == 0)
			return;

		Iterator<CachedMsgHandler> it = list.iterator();
		while (it.hasNext()) {
			CachedMsgHandler deh = it.next();
			handMap.put(deh.getHandlerType(), deh);
			it.remove();
		}
	}

	public CachedMsgHandler getEvent(String key) {
		return this.handMap.get(key);
	}

	/**
	 * 在最后要调用这个函数
	 */
	public void init() {
		// 工作就绪前查询节点配置信息
		if (DbCacheMsgUtils.beforeStartPropWork()) {
			ready = true;
		}

		// 数据库消息轮询
		if (!_start) {
			// The flag guard stops a second init call from starting another loop or Subject
			// thread, but the readiness check above still runs on every call.
			_start = true;

			new LoopThread().start();

			// 数据库消息订阅管理
			this.subject = new Subject();
			Thread td = new Thread(this.subject);
			td.setName("dxp_msg_subject");

			td.start();
		}
	}

	/**
	 * init must have run first, because subject is null until then and stopSubject would fail.
	 */
	public void close() {
		this._start = false;
		this.dbExecuter.shutdown();
		this.otherExecuter.shutdown();
		this.subject.stopSubject();
	}

	public Map<String, Boolean> getWorkProp() {
		return workProp;
	}

	public Map<String, Boolean> getLockprop() {
		return lockProp;
	}

	public Map<String, Currrent4Prop> getCurrentlimit() {
		return currentLimit;
	}

	private class LoopThread extends Thread {
		public LoopThread() {
			this.setName("dxp_msg_cache_looper");
		}

		public void run() {
			// 是否判断cache_handle表
			while (_start) {
				try {
					List<DbCacheHeadMsg> list = DbCacheMsgUtils.queryMsgHead();
					for (DbCacheHeadMsg head : list) {
						String propId = head.getPropId();
						String destNodeId = head.getDestNodeId();
						String msgType = head.getMsgType();
						String subId = head.getSubId();
						String cascadeType = head.getCascadeType();

						// 节点级限流已超过阀值，不启动新的任务
						if (!"destsource".equals(msgType)
								&& isCurrentLimitLock(propId, subId, msgType))
							continue;

						// 目标节点是否排除
						Boolean canNext = workProp.get(propId + destNodeId
								+ msgType + subId);
						// The combination is skipped only when a task is already marked busy
						// (false); absent or true lets it through.
						if (canNext != null && !canNext)
							continue;

						// handle表是否不锁定, 即是否可以作为正常数据下发，否则是恢复数据
						Boolean isPropRealease = DbMsgLoopContext.lockProp
								.get(propId + subId + msgType);
						if (isPropRealease != null && !isPropRealease)
							continue;

						// 是否有消息
						boolean hm = hasMsg(propId, destNodeId, msgType, subId);
						// With nothing cached, the head is passed to checkedTreadNum with false
						// and the propId's ordering state is dropped.
						if (!hm) {
							DbCacheMsgUtils
									.checkedTreadNum(head,
											false);

							DbMsgLoopContext.orderlyCache.remove(propId);

							continue;
						}

						// 添加到标识中
						workProp.put(propId + destNodeId + msgType + subId,
								false);
						// 线程池中运行
						dbExecuter.execute(new DbMsgTask(propId, destNodeId,
								msgType, subId, cascadeType));
					}
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					logger.error("thread Interrupted : ", ex);
					break;
				} catch (Throwable ex) {
					logger.error("ocurent error : ", ex);
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						break;
					}
				}
			}
		}
	}

	/**
	 * 是否存在数据要处理
	 * 
	 * @param propId
	 * @param destNodeId
	 * @param msgType
	 * @param subId
	 * @return
	 */
	private boolean hasMsg(String propId, String destNodeId, String msgType,
			String subId) {
		String sql = "select msgid  from msg_cache where propid=? and dest_node_id=? and msg_type=? ";
		Object[] obj = new Object[] { propId, destNodeId, msgType };

		// The sub_id filter and its parameter are added only when subId is non-empty, so the
		// parameter count always matches the placeholders.
		if (!StringUtil.isEmptyStr(subId)) {
			sql += " and sub_id=? ";
			obj = new Object[] { propId, destNodeId, msgType, subId };
		}

		sql += " limit 1";

		Map<String, Object> ret = SystemJdbcTemplate.queryUniqueRowFromDB(sql,
				obj);
		if (ret == null || ret.size() == 0)
			return false;

		// The cast expects msgid to come back as a Long, and any non-null id counts as a pending
		// message.
		Long t = (Long) ret.get("msgid");

		if (t != null)
			return true;

		return false;
	}

	/**
	 * 刷新缓存中的顺序执行逻辑数据 在任务开始就运行
	 * 
	 * @param propId
	 * @param _cache
	 */
	public static synchronized void cacheOrderly(String propId,
			OrderlyCache _cache) {

		// An existing entry is updated field by field rather than replaced, so anyone holding that
		// same object sees the new batch time, seq and tpm.
		if (DbMsgLoopContext.orderlyCache.containsKey(propId)) {

			OrderlyCache cache = DbMsgLoopContext.orderlyCache.get(propId);
			cache.setQueryBatchTime(_cache.getQueryBatchTime());
			cache.setSeq(_cache.getSeq());
			cache.setTpm(_cache.getTpm());

		} else {

			DbMsgLoopContext.orderlyCache.put(propId, _cache);
		}
	}

	/**
	 * 决定是否立即执行 在任务开始就运行
	 * 
	 * @param propId
	 * @param _cache
	 */
	public static synchronized int parseOrderly(String propId,
			OrderlyCache _cache) {

		// The result is 1 when no entry exists for propId. Otherwise it is decided by comparing
		// batch times: equal times give 1 or 2, a later new time gives 1 or stays 0, and an
		// earlier new time gives 2.
		int result = 0;
		if (DbMsgLoopContext.orderlyCache.containsKey(propId)) {
			OrderlyCache cache = DbMsgLoopContext.orderlyCache.get(propId);

			// 缓存里的数据 与 新加入的会出现 库上时间相等 还有大于
			if (_cache.getQueryBatchTime() == cache.getQueryBatchTime()) {

				// 如果缓存序号过期且 卡住的消息
				if (cache.isExpired() && cache.getMsgId() == _cache.getMsgId()) {

					// For example, cached and new batch time both 100, with the cached entry
					// expired and the same msgId, gives 2; the same times with a different msgId
					// give 1.
					result = 2;
				} else {

					result = 1;
				}
			} else if (_cache.getQueryBatchTime() > cache.getQueryBatchTime()) {

				// 顺序还在执行或者虽然要执行，但是还在间隔中
				if (cache.getTpm() == -1 || cache.isExpired()) {
					// A later batch time gives 1 only if the cached tpm is -1 or the entry has
					// expired; otherwise the result stays 0.
					result = 1;
				}
			} else {
				// Reached when the new batch time is earlier than the cached one.
				result = 2;
			}

		} else {

			result = 1;
		}

		return result;
	}

	private static class QueueFullPolicy implements RejectedExecutionHandler {

		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

			// Queue size is read again at rejection, so a task is resubmitted once a slot has
			// freed. If the pool is shut down or the queue is still full, a dropped DbMsgTask has
			// its workProp flag reset to true so a later pass can dispatch it again.
			if (!executor.isShutdown() && executor.getQueue().size() < 5000) {
				executor.execute(r);
			} else if (r instanceof DbMsgTask) {
				DbMsgTask dt = (DbMsgTask) r;
				workProp.put(dt.getPropId() + dt.getDestId() + dt.getMsgType()
						+ dt.getSubId(), true);
			}
		}
	}

	public Map<String, OrderlyCache> getOrderlyCache() {
		return orderlyCache;
	}

	public void setOrderlyCache(Map<String, OrderlyCache> orderlyCache) {
		// Although an instance method, this replaces the static map seen by all callers, including
		// cacheOrderly and parseOrderly.
		DbMsgLoopContext.orderlyCache = orderlyCache;
	}

	/**
	 * 节点级限流是否已锁定
	 * 
	 * @param propId
	 * @param subId
	 * @param msgType
	 */
	private boolean isCurrentLimitLock(String propId, String subId,
			String msgType) {

		// This key is built in the order propId+subId+msgType, unlike workProp's
		// propId+destNodeId+msgType+subId.
		Currrent4Prop cp = DbMsgLoopContext.currentLimit.get(propId + subId
				+ msgType);
		if (cp != null && cp.getCurrentState().get() > 0)
			return true;

		return false;
	}
}
