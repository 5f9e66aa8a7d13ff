/*
 * Builds and runs a Netty 3 TCP server. The constructor picks NIO or blocking I/O and creates one
 * shared handler. setPackageLength and setServerProcess configure the server, and start then binds
 * the port with a per-connection pipeline that enforces the packet limit and a read-idle timeout.
 * stop closes the bound and connected channels held in the static group and releases the thread
 * pools.
 */
package com.pelbevia.dip.comm.communication.server.impl;

import com.pelbevia.dip.comm.communication.encoder.impl.KryoDeserializeImpl;
import com.pelbevia.dip.comm.communication.server.CommunicationServer;
import com.pelbevia.dip.comm.communication.server.serverprocess.SyncServerProcess;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CommunicationServerImpl implements CommunicationServer {
	
	final Logger logger = Logger.getLogger(CommunicationServerImpl.class);
	/**
	 * Static, so it is shared by every server instance in the JVM; stop on one instance closes the
	 * channels of all of them.
	 */
	public final static ChannelGroup allChannels = new DefaultChannelGroup("dxpGroup");
    private ServerBootstrap bootstrap = null;
    private Timer timer;
    private CommunicationHandlerImpl sc = null;
    //最大传输包长度，默认512M
    private int _maxPackageLen = 512 * 1024 * 1024;
    //最大传输包长度
    private int MaxPackageLength = 512 * 1024 * 1024;
    //最小传输包长度
    private int MinPackageLength = 1024 / 8;  //128B
    
	private String username = null;
	private String passwd = null;
	
    
    public CommunicationServerImpl(String username, String passwd){
    	// The boolean constructor runs first and builds sc while username and passwd are still
    	// null, so the credentials are copied into sc afterwards.
    	this(true);
    	this.username = username;
    	this.passwd = passwd;
    	this.sc.setPasswd(passwd);
    	this.sc.setUsername(username);
    }
    
    public CommunicationServerImpl(boolean async) {
    	ChannelFactory factory;
    	if(async){
    		// One thread accepts connections; a cached pool supplies the I/O worker threads.
    		factory=new NioServerSocketChannelFactory(
    	            Executors.newFixedThreadPool(1),
    	            Executors.newCachedThreadPool());
    	}else{
    		factory=new OioServerSocketChannelFactory(
    	            Executors.newFixedThreadPool(1),
    	            Executors.newCachedThreadPool());
    	}
        bootstrap = new ServerBootstrap(factory);
        timer = new HashedWheelTimer();
        this.sc = new CommunicationHandlerImpl(username,passwd);
    }

    //设置最大包长度
    public void setPackageLength(int maxPackageLen) throws Exception {
        // Both bounds are inclusive: 100 is rejected, while 128 and 512*1024*1024 are accepted.
        if (maxPackageLen < this.MinPackageLength) {
        	logger.error("Too small, MinPackageLength = 128");
            throw new Exception("Too small, MinPackageLength = 128");
        }
        if (maxPackageLen > this.MaxPackageLength) {
        	logger.error("Too large, MaxPackageLength = 512*1024*1024");
            throw new Exception("Too large, MaxPackageLength = 512*1024*1024");
        }
        this._maxPackageLen = maxPackageLen;
    }

    public void start(String ipaddr, int port, int backlog, int heartbeatTime) throws Exception {
        // The limit and heartbeat time are captured here, so setPackageLength must be called
        // before start to have an effect. heartbeatTime is the reader-idle timeout in seconds, and
        // 0 disables it.
        bootstrap.setPipelineFactory(new CustomPipelineFactory(timer, _maxPackageLen, heartbeatTime, sc,
						       new KryoDeserializeImpl()));
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        bootstrap.setOption("backlog", backlog);
        // Options with the child prefix apply to each accepted socket; backlog applies to the
        // listening socket.
        bootstrap.setOption("child.receiveBufferSize", 8 * 1024);
        Channel channel = bootstrap.bind(new InetSocketAddress(ipaddr, port));
        // Adding the server channel means stop() also unbinds the port.
        allChannels.add(channel);
    }

    public void stop() throws Exception {
        timer.stop();
        ChannelGroupFuture future = allChannels.close();
        // Waits at most 5 seconds for the closes, then releases the thread pools regardless.
        future.awaitUninterruptibly(5 * 1000);
        bootstrap.getFactory().releaseExternalResources();
    }

	public void setServerProcess(SyncServerProcess process) throws Exception {
		this.sc.set_process(process);
	}

}
