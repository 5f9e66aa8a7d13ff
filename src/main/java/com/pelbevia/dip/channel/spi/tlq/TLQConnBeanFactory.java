/*
 * Caches TLQConnBean objects in three static maps: by broker ID, by host name, and by
 * "host:taskType". A bean is built on the first request for a key and reused afterwards. Every get
 * and release method is synchronized on the singleton, so lookup and creation for a key happen
 * once. Release removes the entry and closes the bean, so the next request opens a new one.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.tlq.base.TlqException;

import java.util.HashMap;
import java.util.Map;

public class TLQConnBeanFactory {

    private static final String LOCAL_HOST_NAME = "localhost";
    private static TLQConnBeanFactory instance;
    /**
     * Keyed by the broker ID as a string.
     */
    private static Map<String, TLQConnBean> tlqConnBeanCollection = new HashMap<>();
    /**
     * Keyed by host name, or by "localhost" for beans opened by QCU name only.
     */
    private static Map<String, TLQConnBean> tlqHostNameCollection = new HashMap<>();
    public static String DATABASE = "DB";
    public static String FILE = "File";
    /**
     * Keyed by "host:taskType", for example "localhost:DB".
     */
    private static Map<String, TLQConnBean> tlqHostTaskTypeCollection = new HashMap<>();
    /**
     * Connect time given to host-based beans; -1 by default, and a change affects only beans
     * created later.
     */
    private static int tlqConnTime = -1;

    /**
     * TLQConnBeanFactory的线程安全的单实例访问函数
     *
     * @return
     */
    public static synchronized TLQConnBeanFactory getInstance() {
        if (instance == null) {
            instance = new TLQConnBeanFactory();
        }

        return instance;
    }


    /**
     * TLQConnBeanFactory的构造函数
     */
    private TLQConnBeanFactory() {
        init();
    }

    private void init() {
    }

    /**
     * The lookup uses only the broker ID, so a second key with the same broker and another QCU
     * gets the first bean. If the constructor throws, nothing is cached and the next call tries
     * again.
     */
    public synchronized TLQConnBean getTqlConn(TLQConnKey tlqConnKey)
            throws TlqException {

        String brokerId = String.valueOf(tlqConnKey.getTlqClientBrokerId());
        if (tlqConnBeanCollection.containsKey(brokerId)) {
            return tlqConnBeanCollection.get(brokerId);
        }
        TLQConnBean tlqConnBean = new TLQConnBean(tlqConnKey);
        tlqConnBeanCollection.put(brokerId, tlqConnBean);

        return tlqConnBean;
    }

    /**
     * Port and qcuName are not part of the key, so a cached bean for this host is returned
     * whatever QCU is asked for.
     */
    public synchronized TLQConnBean getTqlConn(String hostName, int port, String qcuName)
            throws TlqException {

        if (tlqHostNameCollection.containsKey(hostName)) {
            return tlqHostNameCollection.get(hostName);
        }
        TLQConnBean tlqConnBean = new TLQConnBean(hostName, port, qcuName, tlqConnTime, null);
        tlqHostNameCollection.put(hostName, tlqConnBean);

        return tlqConnBean;
    }

    public synchronized TLQConnBean getTqlConn(String hostName, int port, String qcuName, String taskType)
            throws TlqException {

        String taskkey = new StringBuilder().append(hostName).append(":").append(taskType).toString();

        if (tlqHostTaskTypeCollection.containsKey(taskkey)) {
            return tlqHostTaskTypeCollection.get(taskkey);
        }

        TLQConnBean tlqConnBean = new TLQConnBean(hostName, port,qcuName, tlqConnTime, null);

        tlqHostTaskTypeCollection.put(taskkey, tlqConnBean);

        return tlqConnBean;
    }

    /**
     * Uses the same "localhost:taskType" key format as the host variant, so a host named
     * "localhost" with the same task type shares this entry.
     */
    public synchronized TLQConnBean getTqlConn(String qcuName, String taskType)
            throws TlqException {
        String taskkey = new StringBuilder().append(LOCAL_HOST_NAME).append(":").append(taskType).toString();

        if (tlqHostTaskTypeCollection.containsKey(taskkey)) {
            return tlqHostTaskTypeCollection.get(taskkey);
        }

        TLQConnBean tlqConnBean = new TLQConnBean(qcuName);
        tlqHostTaskTypeCollection.put(taskkey, tlqConnBean);

        return tlqConnBean;
    }

    /**
     * Stored under "localhost" in the host-name map, so releaseTlqConn("localhost") releases it.
     */
    public synchronized TLQConnBean getTqlConn(String qcuName)
            throws TlqException {
        if (tlqHostNameCollection.containsKey(LOCAL_HOST_NAME)) {
            return tlqHostNameCollection.get(LOCAL_HOST_NAME);
        }
        TLQConnBean tlqConnBean = new TLQConnBean(qcuName);
        tlqHostNameCollection.put(LOCAL_HOST_NAME, tlqConnBean);
        return tlqConnBean;
    }

    public synchronized void releaseTlqConn(TLQConnKey tlqConnKey) throws TlqException {
        String tlqClientBrokerId = String.valueOf(tlqConnKey
                .getTlqClientBrokerId());
        if (tlqConnBeanCollection.containsKey(tlqClientBrokerId)) {
            TLQConnBean tlqConnBean = tlqConnBeanCollection
                    .get(tlqClientBrokerId);
            // The entry is removed before close, so a failed close still drops it from the cache
            // while the exception reaches the caller.
            tlqConnBeanCollection.remove(tlqClientBrokerId);
            tlqConnBean.close();
        }
    }

    public synchronized void releaseTlqConn(String hostName) throws TlqException {

        if (tlqHostNameCollection.containsKey(hostName)) {
            TLQConnBean tlqConnBean = tlqHostNameCollection.get(hostName);
            tlqHostNameCollection.remove(hostName);
            tlqConnBean.close();
        }
    }

    public synchronized void releaseTlqConn(String hostName, String taskType) throws TlqException {
        // Builds the key the same way as the matching getTqlConn, so the same host and task type
        // find the entry.
        String taskkey = new StringBuilder().append(hostName).append(":").append(taskType).toString();
        if (tlqHostTaskTypeCollection.containsKey(taskkey)) {
            TLQConnBean tlqConnBean = tlqHostTaskTypeCollection.get(taskkey);
            tlqHostTaskTypeCollection.remove(taskkey);
            tlqConnBean.close();
        }
    }

	public static int getTlqConnTime() {
		return tlqConnTime;
	}

	/**
	 * A static setter; beans already cached keep the connect time they were created with.
	 */
	public static void setTlqConnTime(int tlqConnTime) {
		TLQConnBeanFactory.tlqConnTime = tlqConnTime;
	}

}
