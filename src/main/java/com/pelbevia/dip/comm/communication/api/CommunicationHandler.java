/*
 * Starts and stops one synchronous server through ServerUtil, and acts as a blocking client for
 * such servers. A request is stamped with a fresh id and receiver meta, serialized with Kryo, and
 * framed as magic, length and bytes on a new socket. The reply frame is read and deserialized on
 * that same socket, which is closed before the method returns. The map-based sendMessage wraps a
 * query around the context-based one and returns the reply body as text.
 */
package com.pelbevia.dip.comm.communication.api;

import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.DXPCommException;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.encoder.KryoDeserialize;
import com.pelbevia.dip.comm.communication.encoder.KryoSerialize;
import com.pelbevia.dip.comm.communication.encoder.impl.KryoDeserializeImpl;
import com.pelbevia.dip.comm.communication.encoder.impl.KryoSerializeImpl;
import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.comm.core.api.ServerConf;
import com.pelbevia.dip.comm.core.api.ServerUtil;
import com.pelbevia.dip.util.JsonHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 同步通信(AUTO_SYNC)的服务端启停和客户端请求/应答.
 * 请求以Request_Response帧发送(int标识, int长度, Kryo序列化的MessageContext),
 * 服务端在同一连接上返回Response帧. timeout单位为秒.
 */
public class CommunicationHandler {
	final Logger logger = Logger.getLogger(CommunicationHandler.class);
	/**
	 * Stays null until startServer runs, which lets stopServer do nothing before a start.
	 */
	private ServerUtil serverutil = null;
	private KryoSerialize dxpserialize = new KryoSerializeImpl();
	private KryoDeserialize dxpdeserialize = new KryoDeserializeImpl();

	public boolean startServer(String username, String passwd, String ip, int port, ServerCommProcess scp) {
		// Each call builds a new ServerUtil in place of the previous one, so stopServer reaches
		// only the latest server.
		serverutil = new ServerUtil();
		serverutil.setServerRequestProcess(scp);
		ServerConf serverconf = new ServerConf();
		serverconf.setServername("AUTO_SYNC");
		serverconf.setUsername(username);
		serverconf.setPassword(passwd);
		serverconf.setIp(ip);
		serverconf.setPort(port);
		boolean state = serverutil.startServer(serverconf);
		logger.info("Start SyncCommunicationServer [" + ip + ":" + port + "] state is [" + state + "]");
		return state;
	}

	public void stopServer() {
		if (serverutil != null) {
			serverutil.stopServer();
		}
	}

	/**
	 * 同步发送, 返回服务端的应答消息
	 */
	public MessageContext sendMessage(String username, String passwd, String ip, int port, MessageContext mc,
			int timeout) throws Exception {
		// A new id is set on every call, replacing any id the caller put in mc.
		mc.setDXPID(UUID.randomUUID().toString());
		mc.setType(MessageType.Request_Response);
		mc.setReceiverServerMeta(new ServerMeta(username, passwd, ip, port, CommConstants.MAXBUFFERSIZE));
		ByteBuffer bb = dxpserialize.serialize(mc);
		Socket socket = new Socket();
		try {
			// The timeout in seconds becomes milliseconds, so 30 gives 30000 for connecting and
			// again for each read. A timeout of 0 waits without limit in both cases.
			socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
			socket.setSoTimeout(timeout * 1000);
			// Turns off Nagle's delay so the single small frame goes out at once.
			socket.setTcpNoDelay(true);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeInt(CommConstants.COMMMAGIC);
			out.writeInt(bb.limit());
			// Only the first limit bytes of the backing array are written, so the serialized
			// message must start at index 0.
			out.write(bb.array(), 0, bb.limit());
			// The buffered stream would otherwise hold the frame, and the read below would wait on
			// a request that was never sent.
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// The reply must start with the same magic int, or the call fails with the UNKNOWN
			// error code.
			if (in.readInt() != CommConstants.COMMMAGIC) {
				throw new DXPCommException(CommConstants.UNKNOWN, "Message identify wrong!");
			}
			// The length prefix sizes the body. readFully blocks until every byte arrives, or it
			// fails on end of stream or on the socket timeout.
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			MessageContext rtn = dxpdeserialize.deserialize(ByteBuffer.wrap(body));
			logger.debug("received response id[" + rtn.getDXPID() + "] from [" + ip + ":" + port + "]");
			return rtn;
		} finally {
			// Runs on success and on failure, and closing the socket also closes both streams.
			socket.close();
		}
	}

	/**
	 * 发送查询请求(TYPE=QRY), map为请求内容, 返回应答内容
	 */
	public String sendMessage(String username, String passwd, String ip, int port, Map<String, String> map,
			String destNodeId, String serverId, int timeout) throws Exception {
		MessageContext mc = new MessageContext();
		// Marks the context as a query addressed to the given node and server.
		mc.addHeader(CommConstants.TYPE, CommConstants.ACTION_QRY);
		mc.addHeader(CommConstants.DEST_NODEID, destNodeId);
		mc.addHeader(CommConstants.SERVER_ID, serverId);
		// The map goes out as UTF-8 JSON in the body.
		mc.setBody(ByteBuffer.wrap(JsonHelper.toJson(map).getBytes("UTF-8")));
		MessageContext rtn = sendMessage(username, passwd, ip, port, mc, timeout);
		// Decodes the whole backing array of the reply body as UTF-8, not just up to its limit.
		return new String(rtn.getBody().array(), "UTF-8");
	}
}
