/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * What the admin objects of one broker share: definition files and queue figures of the
 * on-disk store (com.pelbevia.tlq.base.TlqStore).
 */
package com.pelbevia.tlq.admin.remote.api.qcu;

import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

abstract class TLQOptQue {

	final int port;

	TLQOptQue(int port) {
		this.port = port;
	}

	Properties load(String type, String name) throws TLQRemoteException {
		try {
			return TlqStore.def(port, type, name);
		} catch (IOException e) {
			throw new TLQRemoteException("read " + type + " " + name + " failed", e);
		}
	}

	Properties loadOrFail(String type, String name, int missingErrNo) throws TLQRemoteException {
		Properties p = load(type, name);
		if (p == null) {
			throw new TLQRemoteException(missingErrNo, type + " " + name + " does not exist");
		}
		return p;
	}

	void save(String type, String name, Properties p) throws TLQRemoteException {
		try {
			TlqStore.saveDef(port, type, name, p);
		} catch (IOException e) {
			throw new TLQRemoteException("write " + type + " " + name + " failed", e);
		}
	}

	void add(String type, String name, Properties p, int existsErrNo) throws TLQRemoteException {
		if (load(type, name) != null) {
			throw new TLQRemoteException(existsErrNo, type + " " + name + " already exists");
		}
		save(type, name, p);
	}

	/** Changes the given attributes of an existing definition. */
	void set(String type, String name, Properties p, int missingErrNo) throws TLQRemoteException {
		Properties old = loadOrFail(type, name, missingErrNo);
		old.putAll(p);
		save(type, name, old);
	}

	void delete(String type, String name, int missingErrNo) throws TLQRemoteException {
		if (!TlqStore.deleteDef(port, type, name)) {
			throw new TLQRemoteException(missingErrNo, type + " " + name + " does not exist");
		}
	}

	void flush(String sendQue) throws TLQRemoteException {
		try {
			TlqStore.flush(port, sendQue);
		} catch (IOException e) {
			throw new TLQRemoteException("send queue " + sendQue + " could not pass its messages on", e);
		}
	}

	/** Queue name to its depth. */
	Map<String, String> depths(Iterable<String> queues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String q : queues) {
			map.put(q, String.valueOf(TlqStore.depth(port, q)));
		}
		return map;
	}

	Properties spare(String queue, String msgNum, String spaceKB) {
		Properties p = new Properties();
		p.put("RemainingMessageNum", String.valueOf(Integer.parseInt(msgNum) - TlqStore.depth(port, queue)));
		p.put("RemainingSpace(persistence)(KB)", String.valueOf(Integer.parseInt(spaceKB) - TlqStore.usedKB(port, queue)));
		return p;
	}
}
