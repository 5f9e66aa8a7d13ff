/*
 * Sends queued messages to one server over TCP from a dedicated sender thread. start records the
 * destination and launches the thread. Its run loop connects, then hands control to sendMessage.
 * sendMessage pulls messages from the MessageReceiver, serializes each into a frame of magic
 * number, length and body, and writes it with sendBuffer. After ten idle seconds it sends a
 * zero-length heartbeat instead, and waitACK must read a one-byte reply. Any failure ends the
 * connection, and run reconnects with doubling pauses until stop sets exit or the retries run out.
 */
package com.pelbevia.dip.comm.core.commclient;

import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.client.CommunicationClient;
import com.pelbevia.dip.comm.communication.encoder.KryoSerialize;
import com.pelbevia.dip.comm.communication.encoder.impl.KryoSerializeImpl;
import com.pelbevia.dip.comm.core.MessageReceiver;
import com.pelbevia.dip.comm.core.api.AsyncCommunicationHandler;
import com.pelbevia.dip.comm.core.physical.PhysicalChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class CommunicationClientImpl implements CommunicationClient {
	final Logger logger = Logger.getLogger(CommunicationClientImpl.class);
	private SocketChannel sc = null;
	private senderThread thread = null;
	private MessageReceiver messageReceiver = null;
	private PhysicalChannel physicalChannel = null;
	/**
	 * Volatile because both stop on the caller's thread and run on the sender thread set it. run
	 * checks it before each connection attempt.
	 */
	private volatile boolean exit = false;
	private int index = 0;
	private KryoSerialize dxpserialize = new KryoSerializeImpl();

	class senderThread extends Thread {
		private ServerMeta serverMeta = null;
		private Selector selector = null;
		private ByteBuffer ack = ByteBuffer
				.allocate(8);
		private SelectionKey key = null;
		/**
		 * Reconnect pause in milliseconds. It is reset to 1000 on each successful connect and
		 * doubled after each pause; the boolean timeout in sendMessage is a separate local.
		 */
		private int timeout =  1000;

		public senderThread() throws IOException {
			selector = Selector.open();
		}

		public void setDestination(ServerMeta sm) {
			this.serverMeta = sm;
		}

		private boolean connect() throws ClosedByInterruptException {
			try {
				System.out.println("time:  "+System.currentTimeMillis());
				logger.info("connect!" + this.serverMeta.getServerAddress()
						+ ":" + this.serverMeta.getPort());
				sc = SocketChannel.open();
				sc.socket().setSendBufferSize(8192);
				sc.socket().setTcpNoDelay(true);
				// The connect below blocks until the link is up. The channel is then made
				// non-blocking because only non-blocking channels can register with the selector.
				sc.configureBlocking(true);
				sc.connect(new InetSocketAddress(this.serverMeta
						.getServerAddress(), this.serverMeta.getPort()));
				sc.configureBlocking(false);
				return true;
			} catch (ClosedByInterruptException ex) {
				// Rethrown, not counted as a failed attempt, so an interrupt from stop unwinds to
				// run and ends the thread.
				throw ex;
			} catch (IOException e) {
				logger.error("connect!" + this.serverMeta.getServerAddress()
						+ ":" + this.serverMeta.getPort() + "error! "+e.toString());
				return false;
			}
		}

		private void disconnect() {
			try {
				sc.close();
				logger.info("Close");
			} catch (Exception e) {
              e.printStackTrace();
			}
		}

		/**
		 * Waits at most 500 ms. Success needs one read of exactly one byte equal to the constant
		 * checked below; no data, a longer read or another byte returns false and ends the
		 * connection.
		 */
		private boolean waitACK() throws ClosedByInterruptException {
			try {
				key = sc.register(selector, SelectionKey.OP_READ);
				int sels = selector.select(500L);
				if (isInterrupted()) {
					return false;
				} else if (sels == 0) {
					return false;
				} else {
					SelectionKey sk = selector.selectedKeys()
							.iterator().next();
					if (sk != null && sk.isReadable()) {
						SocketChannel sc = (SocketChannel) sk.channel();
						ack.clear();
						int len = sc.read(ack);
						if (len != 1)
							return false;
						else {
							ack.flip();
							if (ack.array()[0] != -63)
								return false;
							else
								selector.selectedKeys().remove(sk);
							return true;
						}
					} else {
						return false;
					}
				}
			} catch (ClosedByInterruptException ex) {
				throw ex;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Writes until the buffer is drained, waiting up to one second for writability after each
		 * zero-byte write. Example: write 0 (attempts 1), select times out, write 0 (attempts 2),
		 * select times out, so the method gives up. A ready selector undoes that try's count, and
		 * any progress resets it.
		 */
		private boolean sendBuffer(ByteBuffer buffer)
				throws ClosedByInterruptException {
			try {
				int attempts = 0;
				int len = 0;
				while (buffer.hasRemaining()) {
					len = sc.write(buffer);
					attempts++;
					if (len < 0)
						return false;
					else if (len == 0) {
						key = sc.register(selector,
								SelectionKey.OP_WRITE);
						int socketCount = selector.select(1000L);
						if (isInterrupted()) {
							return false;
						} else if (socketCount == 0) {
							if (attempts >= 2){
								System.out.println("attempts========2");
								return false;}
						} else {
							attempts--;
						}
					} else {
						attempts = 0;
					}
				}
				return true;
			} catch (ClosedByInterruptException ex) {
				throw ex;
			} catch (IOException e) {
				return false;
			}
		}

		private void sendMessage() throws ClosedByInterruptException,
				InterruptedException {
			   boolean timeout = false;
				try {
					// getMessage waits 10 * 1000 = 10000 ms.
					int keepalive = 10;
					while (true) {
						MessageContext mc = messageReceiver
								.getMessage(keepalive * 1000);
						ByteBuffer buffer = null;
						ByteBuffer bb=null;
						if (mc == null) {
							timeout = true;
							// Heartbeat frame is 8 bytes: the magic number and a body length of 0.
							buffer = ByteBuffer
									.allocate(8);
							buffer.putInt(CommConstants.COMMMAGIC);
							buffer.putInt(0);
						} else {
							timeout = false;
							try {
								bb= dxpserialize.serialize(mc);
								// Frame size is body plus 8 header bytes, so a 100-byte body needs
								// 108. A message that fails to serialize is dropped, and the loop
								// polls again.
								buffer = ByteBuffer.allocate(bb.limit()
										+ 8);
								buffer.putInt(CommConstants.COMMMAGIC);
								buffer.putInt(bb.limit());
								buffer.put(bb);	
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
						}
						buffer.flip();
						if (sendBuffer(buffer) == false)
							return;
						// Only heartbeats wait for a reply.
						if (timeout == true && waitACK() == false) {
							return;
						}
					}
				} catch (ClosedByInterruptException ex) {
					throw ex;
				} catch (InterruptedException e) {
					throw e;
				} finally {
					if (key != null) {
						key.cancel();
						key = null;
					}
					if (selector != null) {
						try {
							selector.selectNow();
						} catch (IOException e) {
						  e.printStackTrace();
						}
				}
			}
		}

		/**
		 * If every connect fails, the pauses are 1, 2, 4, 8, 16 and 32 seconds. After the 4-second
		 * pause the channel's pending messages are cleared. After the 32-second pause timeout is
		 * not below 30000, so exit is set and the physical channel is recycled.
		 */
		public void run() {
			try {
				while (!exit) {
					if (connect()) {
						physicalChannel.setConnectStatus(true);
						timeout=1000;
						sendMessage();
						disconnect();
					}
					physicalChannel.setConnectStatus(false);
					Thread.sleep(timeout);
					if(timeout<30000){
						if(timeout==4000){
							physicalChannel.messages.clear();
						}
						timeout=timeout<<1;
					}else{
						exit=true;
						AsyncCommunicationHandler.getInstance().pccache.recyclePhysicalChannel(physicalChannel);
					}
				}
			} catch (ClosedByInterruptException ex) {
                ex.printStackTrace();
			} catch (InterruptedException e) {
              e.printStackTrace();
			} finally {
				// Runs on every exit path, including interrupts, and closes the socket and
				// selector this thread owns.
				disconnect();
				try {
					selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public CommunicationClientImpl(MessageReceiver messagerecv,
			PhysicalChannel pc) throws IOException {
		this.messageReceiver = messagerecv;
		this.physicalChannel = pc;
		thread = new senderThread();
	}

	public CommunicationClientImpl(MessageReceiver messagerecv,
			PhysicalChannel pc, int index) throws IOException {
		this.messageReceiver = messagerecv;
		this.physicalChannel = pc;
		this.index = index;
		thread = new senderThread();
	}

	public void start(ServerMeta sm)
			throws Exception {
		// Marked connected before the thread runs; run sets it to false if the first connect
		// fails.
		physicalChannel.setConnectStatus(true);
		thread.setDestination(sm);
		thread.setName("["+sm.getServerAddress()+":"+sm.getPort() +"]"
				+ " " + "SendThread" + " ");
	    thread.start();	
	}

	@Override
	public void stop() {
		exit = true;
		if (thread.isAlive())
			thread.interrupt();
		
	}

	@Override
	public void start(String username, String passwd, String ip,
			int port) throws Exception {
	    ServerMeta serverM=new ServerMeta();
	    serverM.setPort(port);
	    serverM.setServerAddress(ip);
	    serverM.setUserName(username);
	    serverM.setPasswd(passwd);
	    this.start(serverM);		
	}
}
