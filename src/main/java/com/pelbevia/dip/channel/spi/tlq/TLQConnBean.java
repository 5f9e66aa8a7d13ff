/*
 * Wraps one TLQ connection and the QCU opened on it. The constructors decide how the connection
 * context is filled: none, a broker ID, or host, port and connect time with an optional connection
 * ID. tlqConn then opens the connection and the QCU, adding SSL settings when the system
 * configuration asks for them. On any open failure the partial connection is closed and the
 * TlqException is rethrown. close shuts the QCU and then the connection. Callers use the handles
 * through the getters.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.dip.channel.utils.RetransferHelper;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.tlq.base.TlqConnContext;
import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqQCU;
import com.pelbevia.tlq.base.TlqSSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQConnBean {

    private static Logger logger = LoggerFactory
            .getLogger(TLQConnBean.class);

    /**
     * Zero means a connect failure is never retried; the first failure is rethrown.
     */
    private static final int MAX_CONN_RETRY_TIMES = 0;
    /**
     * The only tlqErrno that is eligible for a retry in tlqConn.
     */
    private static final int TLQERRNO_CONNECT_FAILED = 54;
    /**
     * Used as the default connect time and also as BrokerId in the host-based constructor.
     */
    private static final int DEFAULT_CONN_TIME = -1;

    /**
     * Set only when a 32-character connection ID is given; null otherwise.
     */
    private String connectionId;

    /**
     * Stays null for the QCU-name-only constructor.
     */
    private TlqConnContext tlqConnContext = null;
    private TlqConnection tlqConnection = null;
    private TlqQCU tlqQcu = null;

    /**
     * Number of milliseconds waiting to trigger next time sending
     */
    private int waitInterval = 0;


    /**
     * Opens through the key's broker ID and QCU name.
     */
    public TLQConnBean(TLQConnKey tlqConnKey) throws TlqException {
        this(tlqConnKey.getTlqClientBrokerId(), tlqConnKey.getQcuName());
    }

    /**
     * TlqConnBean接收构造函数
     *
     * @param qcuName
     * @throws TlqException
     */
    public TLQConnBean(String qcuName) throws TlqException {
        // Uses the no-argument TlqConnection: no context, no SSL configuration and no retry loop,
        // unlike the other constructors.
        try {
            tlqConnection = new TlqConnection();
            tlqQcu = tlqConnection.openQCU(qcuName);
        } catch (TlqException e) {
            logger.error(
                    "ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",
                    e.getErrorCode(), e.getSysErrno(), e.getTlqErrno(),
                    e.getErrorCause());
            logger.error("Occur error while TlqConnBean <init>.", e);
            // tlqQcu was never set on this path, so only the connection needs closing.
            closeConnQuietly();
            throw e;
        }
    }

    /**
     * 构造连接
     *
     * @param tlqClientBrokerId
     * @param qcuName
     * @throws TlqException
     */
    public TLQConnBean(int tlqClientBrokerId, String qcuName)
            throws TlqException {
        tlqConnContext = new TlqConnContext();
        tlqConnContext.BrokerId = tlqClientBrokerId;
        tlqConn(qcuName);
    }

    /**
     * Fills host, port and connect time into a new context before connecting.
     */
    public TLQConnBean(String hostName, int port, String qcuName, int connTime, String connId)
            throws TlqException {
        tlqConnContext = new TlqConnContext();
        tlqConnContext.HostName = hostName;
        tlqConnContext.ListenPort = port;
        tlqConnContext.ConnTime = connTime;
        tlqConnContext.BrokerId = DEFAULT_CONN_TIME;

        // Only an ID of exactly 32 characters is used. A 31-character ID is ignored, leaving
        // connectionId null and FilesDir unset.
        if (connId != null && connId.length() == 32){
            connectionId = connId;
            tlqConnContext.ConnId = connId;
            // The files directory is taken from RetransferHelper only together with a kept
            // connection ID.
            tlqConnContext.FilesDir = RetransferHelper.getTLQRootPath();
        }
        tlqConn(qcuName);
    }

    public TLQConnBean(String hostName, int port, String qcuName)
            throws TlqException {
        this(hostName, port, qcuName, DEFAULT_CONN_TIME, null);
    }

    /**
     * The inner finally closes the connection even if closing the QCU throws. If both throw, the
     * connection's exception is the one logged and rethrown.
     */
    public void close() throws TlqException {
        try {
            try {
                tlqQcu.close();
            } finally {
                tlqConnection.close();
            }
        } catch (TlqException e) {
            logger.error(
                    "Occur error while closing TlqConnBean.ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",
                    new Object[]{e.getErrorCode(), e.getSysErrno(),
                            e.getTlqErrno(), e.getErrorCause()});
            throw e;
        }
    }

    /**
     * Nulls the field after closing, so later calls do not reuse a failed connection.
     */
    private void closeConnQuietly() {
        if (tlqConnection != null) {
            try {
                tlqConnection.close();
            } catch (Exception ce) {
                logger.error("Occur error while closing TlqConnection.", ce);
            }
            tlqConnection = null;
        }
    }

    /**
     * Reads the SSL switch from the system configuration on each attempt.
     */
    private void tlqConn(String qcuName) throws TlqException {
        boolean connSuccessFlag = false;
        int connRetryTimes = 0;
        while (!connSuccessFlag) {
            try {
                // 添加tlq8.1配置
                String tlq81 = MngAgent.getSysConfiger().getIsTlq81();
                // Only the string "1" turns on SSL; any other value or null uses a plain
                // connection.
                if (tlq81 != null && tlq81.equals("1")) {
                    TlqSSLContext tlqSSLContext = new TlqSSLContext();
                    tlqSSLContext.SSLCAFileName = getSSLCAFileName();
                    tlqSSLContext.SSLCertFileName = getSSLCertFileName();
                    tlqSSLContext.SSLCertPwd = MngAgent.getSysConfiger().getTlq81SSLCertPwd();
                    tlqSSLContext.SSLFlag = MngAgent.getSysConfiger().getTlq81SSLFlag();
                    tlqSSLContext.SSLProtocolVersion = MngAgent.getSysConfiger().getTlq81SSLProtocolVersion();
                    tlqSSLContext.SSLCipher = MngAgent.getSysConfiger().getTlq81SSLCipher();
                    tlqConnection = new TlqConnection(tlqConnContext,tlqSSLContext);
                }else{
                    tlqConnection = new TlqConnection(tlqConnContext);
                }
                tlqQcu = tlqConnection.openQCU(qcuName);
                connSuccessFlag = true;
            } catch (TlqException e) {
                // 记录错误日志
                logger.error(
                        "TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]",
                        new Object[]{e.getErrorCode(), e.getSysErrno(),
                                e.getTlqErrno(), e.getCause()});
                // Closes the half-built connection before deciding whether to retry.
                closeConnQuietly();

                if (e.getTlqErrno() == TLQERRNO_CONNECT_FAILED) {
                    // 创建连接失败最多重试MAX_CONN_RETRY_TIMES次
                    if (connRetryTimes < MAX_CONN_RETRY_TIMES) {// 失败则重试
                        connRetryTimes++;

                        logger.info(new StringBuilder().append("TLQ Host[ ").append(tlqConnContext.HostName).append("] connect retry times ").append(connRetryTimes).toString());
                        continue;
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

  public static void main(String args[]){
    long t1 = 168390576120l;
    long t2 = 168381765560l;
    System.out.println(t1 + t2);
  }

    /**
     * 读取TLQ SSLCA证书路径
     *
     * @return
     */
    public static String getSSLCAFileName() {

        return MngAgent.getSysConfiger().getString("TLQ81.SSLCAFileName",
                System.getProperty("user.dir").replace("Node-Agent", "TLQCli8/ssl/ca-cert.pem"));
    }

    /**
     * 读取TLQ SSLCrt证书路径
     *
     * @return
     */
    public static String getSSLCertFileName() {
        return MngAgent.getSysConfiger().getString("TLQ81.SSLCertFileName",
                System.getProperty("user.dir").replace("Node-Agent", "TLQCli8/ssl/client.p12"));
    }

    public TlqConnContext getTlqConnContext() {
        return tlqConnContext;
    }

    /**
     * Replacing the context does not reconnect; it only changes what later reads of the context
     * return.
     */
    public void setTlqConnContext(TlqConnContext tlqConnContext) {
        this.tlqConnContext = tlqConnContext;
    }

    public TlqConnection getTlqConnection() {
        return tlqConnection;
    }

    public void setTlqConnection(TlqConnection tlqConnection) {
        this.tlqConnection = tlqConnection;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public TlqQCU getTlqQcu() {
        return tlqQcu;
    }

    public void setTlqQcu(TlqQCU tlqQcu) {
        this.tlqQcu = tlqQcu;
    }

    public int getWaitInterval() {
        return waitInterval;
    }

    public void setWaitInterval(int waitInterval) {
        this.waitInterval = waitInterval;
    }
}
