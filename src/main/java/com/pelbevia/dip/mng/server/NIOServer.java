/*
 * Configures and starts an NIO server through ServerUtil from a name, credentials, listen address,
 * port and request processor. The constructor keeps a default for every null string and for port
 * 0. startServer copies the current settings into a ServerConf, so setters only take effect if
 * they are called before starting.
 */
package com.pelbevia.dip.mng.server;

import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.comm.core.api.ServerConf;
import com.pelbevia.dip.comm.core.api.ServerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * nio机制的服务端
 *
 */
public class NIOServer{
	private String serverName = "NIO";
	private String userName = "admin";
	private String password = "admin";
	private ServerCommProcess serverCommProcess;
	private String ip = "0.0.0.0";
	private int port = 40002;
	/**
	 * Static and replaced on each startServer call, so it holds the utility of the most recently
	 * started instance.
	 */
	public static ServerUtil serverutil;
	private Logger logger = LoggerFactory.getLogger(NIOServer.class);
	//构造方法
	public NIOServer(String serverName,String userName,String password,String ip,int port,ServerCommProcess serverCommProcess){
		if(serverName!=null)this.serverName = serverName;
		if(userName!=null)this.userName = userName;
		if(password!=null)this.password = password;
		if(ip!=null)this.ip = ip;
		if(port!=0)this.port = port;
		this.serverCommProcess = serverCommProcess;
	}
	/**
	 * 启动
	 */
	public boolean startServer(){
			serverutil = new ServerUtil();
			serverutil.setServerRequestProcess(
					getServerCommProcess());
			ServerConf serverconf = new ServerConf();
			serverconf.setServername(getServerName());
			serverconf.setUsername(getUserName());
			serverconf.setPassword(getPassword());
			serverconf.setIp(getIp());
			serverconf.setPort(getPort());
			// The result is whatever ServerUtil reports; it is logged with the address and
			// returned unchanged.
			boolean state  = serverutil.startServer(serverconf);
			logger.info("Start NIOServer [[{}]:[{}]] State is [{}].",getIp(),getPort(),state);
			return state;
	}
	/**
	 * Manual run on port 40005 that prints the start result.
	 */
	public static void main(String[] args) {
		ServerCommProcess scp = new NIOServerCommProcess();
		NIOServer nioServer = new NIOServer("test", "test", "test","0.0.0.0",40005, scp);
		System.out.println(nioServer.startServer());
	}
	/**
	 * serverName get and set
	 * @return
	 */
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	/**
	 * userName get and set
	 * @return
	 */
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * password get and set
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * serverCommProcess get and set
	 * @return
	 */
	public ServerCommProcess getServerCommProcess() {
		return serverCommProcess;
	}
	public void setServerCommProcess(ServerCommProcess serverCommProcess) {
		this.serverCommProcess = serverCommProcess;
	}
	/**
	 * ip get and set
	 * @return
	 */
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	/**
	 * port get and set
	 * @return
	 */
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
