/*
 * Hands out retransfer tickets per host and port from bounded in-memory queues held by one shared
 * instance. The constructor seeds the queues from the retransfer_ticket table. A host:port seen
 * for the first time gets a new queue filled with 50 fresh tickets, each also inserted into that
 * table. Callers take any ticket with getTicket(host, port), or wait for a named one with
 * getTicket(host, port, conntionId), and hand tickets back with releaseTicket. All queues live in
 * one map keyed "host:port".
 */
package com.pelbevia.dip.channel.utils;

import com.pelbevia.cache.utils.CacheKeyUtils;
import com.pelbevia.dip.channel.beans.RetransferTicket;
import com.pelbevia.dip.channel.spi.tlq.TLQException;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重发用到的帮助类</br>
 * 可以用于往tlq中获取重传tiket
 * */
public class RetransferHelper {

	/** 重传 ticket */
	private Map<String, BlockingQueue<RetransferTicket>> retransferTickets = new ConcurrentHashMap<String, BlockingQueue<RetransferTicket>>();
	/**
	 * 每对ip+port的ticket队列容量
	 * 默认 50
	 * */
	private int capacity = 50;

	private Logger logger = LoggerFactory.getLogger(RetransferHelper.class);
	
	/**
	 * volatile, so the unlocked read in getInstance never sees a half-built instance.
	 */
	private static volatile RetransferHelper retransferHelper;

	/**
	 * The first call builds the instance and so loads every ticket from the database. The class
	 * lock lets only one thread do that.
	 */
	public static RetransferHelper getInstance() {
		if (retransferHelper == null) {
			synchronized (RetransferHelper.class) {
				if (retransferHelper == null)
					retransferHelper = new RetransferHelper();
			}
		}
		return retransferHelper;
	}

	/**
	 * 获取工作目录上级下的 TLQ/his 目录,不存在则创建
	 */
	public static String getTLQRootPath() {
		// 当前工作目录
		String relativelyPath = System.getProperty("user.dir");
		// Resolves against the parent of the working directory: user.dir /opt/app/bin gives
		// /opt/app/TLQ/his. mkdir creates only the last directory level.
		File file = new File(relativelyPath);
		String path = file.getParent() + File.separator + "TLQ" + File.separator + "his";
		File hisPath = new File(path);
		if (!hisPath.exists())
			hisPath.mkdir();
		return path;
	}

	/**
	 * Puts a ticket back. Returns false if an equal ticket is already queued, or if offer finds
	 * the queue at its capacity of 50. For an unseen host:port, getTickets first creates and fills
	 * the queue, so the offer usually meets a full queue.
	 */
	public boolean releaseTicket(String host, int port, RetransferTicket ticket) {
		logger.debug("host:[{}],port:[{}],conntionId:[{}] release the ticket start!", host, port, ticket.getContent());
		BlockingQueue<RetransferTicket> tickets = getTickets(host, port);
		if (!tickets.contains(ticket)) {
			logger.debug("host:[{}],port:[{}],conntionId:[{}] release the ticket end!", host, port,
					ticket.getContent());
			return tickets.offer(ticket);
		}
		logger.info("host:[{}],port:[{}],conntionId:[{}], the ticket exists in queue!", host, port,
				ticket.getContent());
		return false;
	}

	/**
	 * Waits at most 500 ms for any ticket. An interrupt is logged and then ends in the same
	 * TLQException thrown when nothing arrived.
	 */
	public RetransferTicket getTicket(String host, int port) throws TLQException {
		BlockingQueue<RetransferTicket> tickets = getTickets(host, port);
		RetransferTicket retransferTicket = null;
		try {
			retransferTicket = tickets.poll(500, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error("error:", e);
		}
		if (retransferTicket == null) {
			logger.info("no more ticket exists! host[{}],port[{}]", host, port);
			throw new TLQException("no more ticket exists,try it later");
		}
		return retransferTicket;
	}

	public RetransferTicket getTicket(String host, int port, String conntionId) {
		logger.debug("host:[{}],port:[{}],conntionId:[{}] get the ticket start!", host, port, conntionId);
		RetransferTicket ticket = null;
		try {
			Map<String, Object> result = RetransferUtil.getTicket(host, port, conntionId);
			// If no row matches, result is null and this line throws. The catch then builds the
			// ticket from host, port and conntionId alone.
			ticket = new RetransferTicket((Long) result.get("id"), host, port, conntionId, (String) result.get("used"),
					(Date) result.get("init_date"));
		} catch (Exception e) {
			ticket = new RetransferTicket(host, port, conntionId);
			logger.info("the host:[{}],port:[{}],conntionId:[{}] ticket format error:[{}]", host, port, conntionId,
					e.getMessage());
		}
		// 等待该ticket被放回队列
		BlockingQueue<RetransferTicket> tickets = getTickets(host, port);
		// Polls every 500 ms until this caller takes the ticket out of the queue. An interrupt is
		// only logged, and waiting continues.
		while (!tickets.remove(ticket))
			try {
				logger.debug("the ticket:[{}] is not put back to the queue,please wait for a monunt!", conntionId);
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error("errro:", e);
			}
		tickets.remove(ticket);
		logger.debug("host:[{}],port:[{}],conntionId:[{}] get the ticket end!", host, port, conntionId);
		return ticket;
	}

	private RetransferHelper() {
		// 初始化
		initTickets();
	}

	/**
	 * 从数据库加载ticket并初始化各ip+port的队列
	 * */
	private void initTickets() {
		// Rows are grouped into queues under "ip:port", the same key getTickets builds, so seeded
		// queues are found later. A null list leaves the map empty.
		List<Map<String, Object>> listTickets = RetransferUtil.listTickets();
		if (listTickets == null) {
			return;
		}
		if (listTickets.size() > 0) {
			for (Map<String, Object> map : listTickets) {
				String ip = (String) map.get("ip");
				int port = (Integer) map.get("port");
				// 第一步,对queue进行赋值
				BlockingQueue<RetransferTicket> tikets = retransferTickets.get(ip + ":" + port);
				if (tikets == null) {
					tikets = new LinkedBlockingDeque<RetransferTicket>(capacity);
					retransferTickets.put(ip + ":" + port, tikets);
				}

				long id = (long) map.get("id");
				String content = (String) map.get("content");
				String used = (String) map.get("used");
				Date date = (Date) map.get("init_date");
				// Rows past the capacity of 50 for one ip:port are only logged. They stay in the
				// table but are not queued.
				if (!tikets.offer(new RetransferTicket(id, ip, port, content, used, date))) {
					logger.info(
							"the queue is full! id:[{}],ip:[{}],port:[{}],content:[{}],used:[{}],init_date:[{}]", id,
							ip, port, content, used, date);
				}

			}
		}
	}

	/**
	 * 获取指定主机和端口的ticket队列
	 */
	private BlockingQueue<RetransferTicket> getTickets(String host, int port) {
		// The fast path reads without locking. On a miss, the key is checked again under the class
		// lock, so only one queue is created and seeded per host:port.
		BlockingQueue<RetransferTicket> tickets = retransferTickets.get(host + ":" + port);
		if (tickets == null) {
			synchronized (RetransferHelper.class) {
				tickets = retransferTickets.get(host + ":" + port);
				if (tickets == null) {
					// 第二步,对queue进行赋值
					tickets = new LinkedBlockingDeque<RetransferTicket>(capacity);
					retransferTickets.put(host + ":" + port, tickets);
					// 第三步,添加ticket
					addTickets(tickets, host, port, capacity);
				}

			}
		}
		return tickets;
	}

	/**
	 * 向指定的QUEUE中添加指定量的ticket
	 * */
	private void addTickets(BlockingQueue<RetransferTicket> tickets, String host, int port, int addNum) {
		// Each fresh ticket gets a UUID as content, used "0" and the current time. Offers past
		// capacity are dropped.
		for (int i = 0; i < addNum; i++) {
			String content = CommunicationHelper.getUUID();
			tickets.offer(new RetransferTicket(CacheKeyUtils.getUniqueKey(), host, port, content, "0", new Date()));
		}

		// Each queued ticket is inserted into retransfer_ticket. A ticket whose insert reports
		// fewer than one row, including -1 on error, is taken out of the queue, so the queued
		// tickets match the stored ones.
		RetransferTicket[] ticketArray = tickets.toArray(new RetransferTicket[tickets.size()]);
		if (ticketArray != null && ticketArray.length > 0) {
			for (RetransferTicket retransferTicket : ticketArray) {
				int addTicket = RetransferUtil.addTicket(retransferTicket);
				if (addTicket < 1) {
					boolean remove = tickets.remove(retransferTicket);
					logger.info(
							"the queue is full! id:[{}],ip:[{}],port:[{}],content:[{}],used:[{}],init_date:[{}],state[{}]",
							retransferTicket.getId(), retransferTicket.getIp(), retransferTicket.getPort(),
							retransferTicket.getContent(), retransferTicket.getUsed(), retransferTicket.getInitDate(),
							remove);
				}
			}
		}
	}
}
