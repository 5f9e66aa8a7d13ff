/*
 * Resends one TLQ message over a new connection to the host, port, QCU and connection ID held in a
 * TLQMsgInfo. retransfer takes a ticket from RetransferHelper, opens the connection and QCU
 * through connect, calls the QCU's retransfer, then closes both and gives the ticket back,
 * repeating the pass while the error is errno 58 or 59. The instance fields link these steps:
 * connect sets them on each attempt, and retransfer and close act on whatever they currently hold.
 * However the loop ends, the message's breakpoint is removed from TLQBreakPoint, both in memory
 * and in the tlq_breakpoint table.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.dip.channel.beans.RetransferTicket;
import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.record.TLQBreakPoint;
import com.pelbevia.dip.channel.utils.RetransferHelper;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.tlq.base.TlqConnContext;
import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqQCU;
import com.pelbevia.tlq.base.TlqSSLContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each build() returns a new instance, so the connection and QCU fields belong to a single resend
 * call.
 */
public class Retransfer {

    /**
     * Both -1 values go straight into the connection context, as ConnTime and BrokerId.
     */
    private static final int DEFAULT_CONN_TIME = -1;
    private static final int BROKER_ID = -1;
    private static final int MAX_CONN_RETRY_TIMES = 3;
    public static final String HOSTNAME = "hostName";
    public static final String PORT = "port";
    public static final String QCUNAME = "qcuName";
    public static final String CONNID = "ConnId";
    private TlqConnContext tlqConnContext = null;
    private TlqConnection tlqConnection = null;
    private TlqQCU tlqQcu = null;
    private Logger logger = LoggerFactory.getLogger(Retransfer.class);

    public static Retransfer build() {
        return new Retransfer();
    }

    /**
     * PORT must hold a non-null Integer or the unboxing cast throws.
     */
    private void connect(Map<String, Object> configuration) {

        String hostName = (String)configuration.get(HOSTNAME);
        String qcuName = (String)configuration.get(QCUNAME);
        int port = (int)configuration.get(PORT);

        tlqConnContext = new TlqConnContext();
        tlqConnContext.BrokerId = BROKER_ID;
        // Unlike the TLQConnBean constructor, this sets the connection ID and files directory with
        // no length check.
        tlqConnContext.ConnId = (String)configuration.get(CONNID);
        tlqConnContext.HostName = hostName;
        tlqConnContext.ListenPort = port;
        tlqConnContext.ConnTime = DEFAULT_CONN_TIME;
        tlqConnContext.FilesDir = RetransferHelper.getTLQRootPath();

        // Cleared before the loop so that the failure handling only ever sees objects from the
        // current attempt.
        tlqConnection = null;
        tlqQcu = null;
        boolean connSuccessFlag = false;
        int connRetryTimes = 0;
        // Failed attempts are retried up to the configured maximum, with the configured wait
        // between them; with a maximum of 3 that is four attempts. After the last failure an
        // IllegalStateException carrying the TLQ error is thrown.
        while (!connSuccessFlag) {

            try {
                // 添加tlq8.1配置
                String tlq81 = MngAgent.getSysConfiger().getIsTlq81();
                // Only the value "1" switches to an SSL connection built from the TLQ81 settings.
                if (tlq81 != null && tlq81.equals("1")) {
                    TlqSSLContext tlqSSLContext = new TlqSSLContext();
                    tlqSSLContext.SSLCAFileName = TLQConnBean.getSSLCAFileName();
                    tlqSSLContext.SSLCertFileName = TLQConnBean.getSSLCertFileName();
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
                // Each failed attempt is logged at debug level; only the final give-up is logged
                // at info.
                logger.debug("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]", e.getErrorCode(), e.getSysErrno(), e.getTlqErrno(), e.getCause());
                if (tlqConnection != null) {
                    try {
                        tlqConnection.close();
                    } catch (TlqException ce) {
                        logger.error("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]", ce.getErrorCode(), ce.getSysErrno(), ce.getTlqErrno(), ce.getCause());
                    }
                    // Nulled after closing, so close() in retransfer's finally does not close it a
                    // second time.
                    tlqConnection = null;
                }
                
                if (connRetryTimes < MngAgent.getSysConfiger().getMaxConnRetryTimes()) {
                    // wait for the configured interval and retry again
                    try {
                        Thread.sleep(MngAgent.getSysConfiger().getConnRetryWaitTime());
                    } catch (Exception e1) {
                        // An interrupted sleep is only logged, and the count still rises, so the
                        // next attempt starts without the full wait.
                        logger.error("error:", e1);
                    }
                    connRetryTimes++;
                }else{
                    logger.info(new StringBuilder().append("TLQ Host[ ").append(tlqConnContext.HostName).append("] connect retry times and break!").append(connRetryTimes).toString());
                    connSuccessFlag = true;
                    // IllegalStateException is not a TlqException, so retransfer's errno 58/59
                    // retry does not catch it; its finally blocks still close, release the ticket
                    // and clear the breakpoint.
                    throw new IllegalStateException("TLQ Host[ " + tlqConnContext.HostName + "] connect failed", e);
                }
            }
        }
    }

    /**
     * tlq链接
     * @param tlqMsgInfo
     */
    private void connect(TLQMsgInfo tlqMsgInfo) {

        Map<String, Object> configuration = new HashMap<>();
        configuration.put(HOSTNAME, tlqMsgInfo.getIp());
        configuration.put(QCUNAME, tlqMsgInfo.getQcuName());
        configuration.put(PORT, tlqMsgInfo.getPort());
        configuration.put(CONNID, tlqMsgInfo.getConnId());

        connect(configuration);
    }

    /**
     * tlq关闭
     */
    private void close(TLQMsgInfo tlqMsgInfo) {
        // Each close has its own try, so a failing QCU close still lets the connection close;
        // errors are only logged, so this never throws TlqException into retransfer's finally.
        try {
            if (tlqQcu != null) {
                tlqQcu.close();
            }
        } catch (TlqException e) {
            logger.error("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]", e.getErrorCode(), e.getSysErrno(), e.getTlqErrno(), e.getCause());
        }

        try {
            if (tlqConnection != null) {
                tlqConnection.close();
            }
        } catch (TlqException e) {
            logger.error("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]", e.getErrorCode(), e.getSysErrno(), e.getTlqErrno(), e.getCause());
        }
    }

    /**
     * Resends until it succeeds or fails with an error other than 58 or 59.
     */
    public int retransfer(TLQMsgInfo tlqMsgInfo) throws Exception {

        // Read once before the loop because the outer finally needs it to clear the breakpoint;
        // the cast requires the "msgId" property to be a Long.
        Long msgId = (Long) tlqMsgInfo.getExtProp().get("msgId");
        try {

            while (true) {

                // Read again on every pass, so the ticket and log lines match the target this
                // attempt uses.
                String ip = tlqMsgInfo.getIp();
                int port = tlqMsgInfo.getPort();
                String connId = tlqMsgInfo.getConnId();

                // A ticket is taken for every attempt and given back in the finally below, after
                // the connection closes.
                RetransferTicket ticket = RetransferHelper.getInstance().getTicket(ip, port, connId);

                try {
                    // connect
                    connect(tlqMsgInfo);

                    // On success the break leaves the loop, and the inner finally closes the
                    // connection and returns the ticket first.
                    tlqQcu.retransfer(tlqMsgInfo.getTlqDefaultMessage(), tlqMsgInfo.getTlqDefaultMsgOp());
                    logger.debug("ip:[{}],port:[{}],connId:[{}] retransfer success!",ip,port, connId);
                    break;
                } catch (TlqException te) {
                    // Errno 58 or 59 starts a new attempt at once, with a new ticket and a new
                    // connection.
                    if (te.getTlqErrno() == 58 || te.getTlqErrno() == 59) {
                        logger.info("ip:[{}],port:[{}],connId:[{}],msgId:[{}] try again!",ip, port, connId, msgId);
                    }else {
                        // Any other TLQ error ends the resend, and the outer finally then clears
                        // the breakpoint, so it is removed after a failed resend as well as a
                        // successful one.
                        throw te;
                    }
                } finally {
                    close(tlqMsgInfo);
                    // Runs on success, retry and failure alike, so each ticket taken at the top of
                    // a pass is returned before the next pass takes another.
                    RetransferHelper.getInstance().releaseTicket(tlqMsgInfo.getIp(), tlqMsgInfo.getPort(), ticket);
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged; only the finally below adds work.
            throw e;
        } finally {
            // clear the break point once the retransfer is over
            TLQBreakPoint.getInstance().removeConnId(msgId);
        }

        // 1 is returned only after a successful resend; every failure ends in an exception
        // instead.
        return 1;
    }

}
