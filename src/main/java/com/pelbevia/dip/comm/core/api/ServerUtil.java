/*
 * Starts and stops a CommunicationServerImpl built from a ServerConf. setServerRequestProcess must
 * be called before startServer. startServer wraps that process in a SyncServerProcess, adds a
 * ClientHelper and the configured credentials, then listens on the configured address and port.
 */
package com.pelbevia.dip.comm.core.api;

import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.server.impl.CommunicationServerImpl;
import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.comm.communication.server.serverprocess.SyncServerProcess;

import org.apache.log4j.Logger;

public class ServerUtil {
	final Logger logger = Logger.getLogger(ServerUtil.class);
	private CommunicationServerImpl server=null;
	final static int BACKLOG = 128;
	private ServerCommProcess scp = null;
	private ServerConf serverconf=null;
	private ClientHelper client=null;
	public ServerCommProcess getServerRequestProcess() {
		return scp;
	}

	public void setServerRequestProcess(ServerCommProcess scp) {
		this.scp = scp;
	}

	/**
	 * Logs and returns false when no request process was set or when any step throws. The
	 * ClientHelper is created before that check, so getClient can return a helper even when
	 * startup failed.
	 */
	public boolean startServer(ServerConf serverconf) {
		try {
			this.serverconf=serverconf;
			client=new ClientHelper(serverconf);
			client.setServerutil(this);
			server = new CommunicationServerImpl(
					serverconf.getUsername(),
					serverconf.getPassword());
			ServerMeta servmeta = new ServerMeta(serverconf.getUsername(),
					serverconf.getPassword(), serverconf.getIp(),
					serverconf.getPort(),
					CommConstants.MAXBUFFERSIZE);
			if (scp == null) {
				logger.error("server request process needed!");
				return false;
			}
			SyncServerProcess syncserverprocess = new SyncServerProcess(scp);
			syncserverprocess.setClient(client);
			syncserverprocess.setUsername(serverconf.getUsername());
			syncserverprocess.setPasswd(serverconf.getPassword());
			server.setServerProcess(syncserverprocess);
			// Listens with a backlog of 128 pending connections and uses the shared heartbeat
			// interval.
			server.start(servmeta.getServerAddress(),
					servmeta.getPort(), BACKLOG, CommConstants.HEARTBEATTIME);
			return true;
		} catch (Exception e) {
			logger.error("error:", e);
			return false;
		}

	}

	/**
	 * Stop errors are logged, not thrown. If startServer was never called, server is null and this
	 * does nothing.
	 */
	public void stopServer()  {
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Exception e) {
			logger.error("error:", e);
		}
	}
	public ClientHelper getClient() {
		return client;
	}
}
