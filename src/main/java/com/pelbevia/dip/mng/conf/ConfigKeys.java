/*
 * Lists configuration property names as enum constants, each carrying its dotted key string. Every
 * constant name is its key with dots replaced by underscores, e.g. local_jmx_port holds
 * local.jmx.port, yet name() and getKey() still differ, so lookups by key must use getKey.
 */
package com.pelbevia.dip.mng.conf;

public enum ConfigKeys {
	/**
	 * Local node identity, then the local JMX address and credentials.
	 */
	local_node_code("local.node.code"),
	local_server_id("local.server.id"),
	local_jmx_ip("local.jmx.ip"),
	telnet_jmx_ip("telnet.jmx.ip"),
	local_jmx_port("local.jmx.port"),
	local_jmx_user("local.jmx.user"),
	local_jmx_pwd("local.jmx.pwd"),
	/**
	 * Local queue and agent settings under the local.tlq prefix.
	 */
	local_tlq_queue_msgnum("local.tlq.queue.msgnum"),
	local_tlq_queue_msgsize("local.tlq.queue.msgsize"),
	local_tlq_queue_quenuffer("local.tlq.queue.quenuffer"),
	local_tlq_agent_port("local.tlq.agent.port"),
	local_tlq_qcu("local.tlq.qcu"),
	local_tlq_waiting_times("local.tlq.waiting.times"),
	local_tlq_waiting_millisencond("local.tlq.waiting.millisencond"),
	/**
	 * The send, receive and receipt channels each have a port, a qcu name and a queue name key.
	 */
	tlq_send_port("tlq.send.port"),
	tlq_send_qcu_name("tlq.send.qcu.name"),
	tlq_send_queue_name("tlq.send.queue.name"),
	tlq_receive_port("tlq.receive.port"),
	tlq_receive_qcu_name("tlq.receive.qcu.name"),
	tlq_receive_queue_name("tlq.receive.queue.name"),
	tlq_receipt_send_port("tlq.receipt.send.port"),
	tlq_receipt_send_qcu_name("tlq.receipt.send.qcu.name"),
	tlq_receipt_send_queue_name("tlq.receipt.send.queue.name"),
	tlq_receipt_receive_port("tlq.receipt.receive.port"),
	tlq_receipt_receive_qcu_name("tlq.receipt.receive.qcu.name"),
	tlq_receipt_receive_queue_name("tlq.receipt.receive.queue.name"),
	/**
	 * Receiver limits, wait and cycle settings, then the refresh interval.
	 */
	receiver_record_count_limit("receiver.record.count.limit"),
	cache_file_size_limit("cache.file.size.limit"),
	receiver_record_time_wait("receiver.record.time.wait"),
	receiver_cycle_times("receiver.cycle.times"),
	receiver_gap_times("receiver.gap.times"),
	local_refresh_interval("local.refresh.interval"),
	/**
	 * Codes of the up and mng nodes, the default update user and moni.data.keep.days.
	 */
	up_node_code("up.node.code"),
	mng_node_code("mng.node.code"),
	default_update_user("default.update.user"),
	moni_data_keep_days("moni.data.keep.days"),
	/**
	 * Keys under sys.event, one per node, cpu, disk, memo, net, midware, tlqlink and tlqqueue
	 * state named in the key.
	 */
	sys_event_node_lost("sys.event.node.lost"),
	sys_event_node_mng("sys.event.node.mng"),
	sys_event_cpu_alert("sys.event.cpu.alert"),
	sys_event_cpu_fault("sys.event.cpu.fault"),
	sys_event_disk_alert("sys.event.disk.alert"),
	sys_event_disk_fault("sys.event.disk.fault"),
	sys_event_memo_alert("sys.event.memo.alert"),
	sys_event_memo_fault("sys.event.memo.fault"),
	sys_event_net_alert("sys.event.net.alert"),
	sys_event_net_fault("sys.event.net.fault"),
	sys_event_net_unlink("sys.event.net.unlink"),
	sys_event_midware_active("sys.event.midware.active"),
	sys_event_midware_unactive("sys.event.midware.unactive"),
	sys_event_tlqlink_link("sys.event.tlqlink.link"),
	sys_event_tlqlink_unlink("sys.event.tlqlink.unlink"),
	sys_event_tlqqueue_alert("sys.event.tlqqueue.alert"),
	sys_event_tlqqueue_fault("sys.event.tlqqueue.fault"),
	sys_alerter_mail_pattern("sys.alerter.mail.pattern"),
	tlq_retry_time("tlq.retry.time");
	/**
	 * Set once by the constructor from each constant's argument.
	 */
	private String key;

	ConfigKeys(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}

}
