/*
 * Checks whether a TLQ connection can be opened, either to the local node or to a given host, port
 * and queue control unit. Each check gets a connection from the shared TLQConnBeanFactory under
 * the task type "test" and then releases it in a finally block.
 */
package com.pelbevia.dip.channel;

import com.pelbevia.dip.channel.spi.tlq.TLQConnBeanFactory;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQHelper {
	
	private Logger logger = LoggerFactory.getLogger(TLQHelper.class);
	private static final String IP = "localhost";
	private static final String TASKTYPE = "test";

	public void testLocalTLQProcess()throws Exception {
			try{
				// The local port comes from the route tree's TLQ channel entry, and the queue
				// control unit name comes from the system configuration.
				int port = RouteTreeConext.getInstance().getNodeChannalPort(ServerChannalEnmu.TLQ.toString());
				String qcu = MngAgent.getSysConfiger().getTlqReceiptReceiveQcuName();
				TLQConnBeanFactory.getInstance().getTqlConn(IP, port, qcu, TASKTYPE);
			}catch(Exception e){
				throw new Exception("连接本地TLQ失败！失败原因：",e);
			}finally {
				// Release runs even when opening the connection failed, and it is keyed only by
				// host and task type.
				TLQConnBeanFactory.getInstance().releaseTlqConn(IP, TASKTYPE);
			}
	}
	
	public void testTLQProcess(String ip,int port,String qcu)throws Exception {
			try{
				logger.debug("test the TLQ process ip[{}],port[{}],qcu[{}] begin.",new Object[] {ip,port,qcu});
				TLQConnBeanFactory.getInstance().getTqlConn(ip, port, qcu, TASKTYPE);
				logger.debug("test the TLQ process ip[{}],port[{}],qcu[{}] end.",new Object[] {ip,port,qcu});
			}finally {
				TLQConnBeanFactory.getInstance().releaseTlqConn(ip, TASKTYPE);
			}
	}
}
