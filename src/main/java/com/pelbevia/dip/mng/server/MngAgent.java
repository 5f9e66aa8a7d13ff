/*
 * Entry point and lifecycle of the node agent. main either runs start or stopByClient. start
 * brings up the configuration, database pool, route tree, context, JMXMP connector, sync and NIO
 * servers, then starts flows and base-data senders. stopByClient sends a shutdown control request
 * to the running agent over JMX. State lives in the eagerly built singleton and in the static
 * PlatformTool, which initSystemByConf must create before getSysConfiger is called. stopServer
 * tears the servers down and is reached from the shutdown hook or from a failed start.
 */
package com.pelbevia.dip.mng.server;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.pelbevia.comm.ServerCommProcessImpl;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dbmsg.DbMsgLoopContext;
import com.pelbevia.dip.channel.TLQHelper;
import com.pelbevia.dip.comm.communication.api.CommunicationHandler;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.JMXMPContext;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.client.NodeAgentClient;
import com.pelbevia.dip.mng.client.PersistentAvailableIP;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.manager.PlatformTool;
import com.pelbevia.dip.moni.component.NodeMonitorComponent;
import com.pelbevia.dip.schedule.ProcessJobUtils;
import com.pelbevia.dip.util.LicenseUtils;
import com.pelbevia.dip.util.MngUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.sysdatasync.CenterNodeBaseDataSender;
import com.pelbevia.sysdatasync.NormalNodeBaseDataSender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MngAgent {
	public static final String PLATFORM_PROPERTIES_FILE = "conf/platform.properties";
	public static final String TEMPLATE_PATH = "conf/template";
	private static Logger logger = LoggerFactory.getLogger(MngAgent.class);

	private static MngAgent instance = new MngAgent();
	private MBeanServer mbeanServer = null;
	private JMXConnectorServer jmxConnectorServer = null;
	/**
	 * Static so that getSysConfiger works from any class; it is null until initSystemByConf runs,
	 * so getSysConfiger fails before that.
	 */
	private static PlatformTool tool = null;
	/**
	 * Kept so that stopServer can tell whether it is running inside the hook thread.
	 */
	private Thread shutdownHook = null;
	private CommunicationHandler communicationHandler = null;

	public static MngAgent getInstance() {
		return instance;
	}

	public static PlatformTool getPlatformTool() {
		return tool;
	}

	public static SysConfiger getSysConfiger() {
		return tool.getSysConfiger();
	}

	public JMXConnectorServer getJmxConnectorServer() {
		return jmxConnectorServer;
	}
 
	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}

	/**
	 * Replaces the static logger, so every later log call of this class, including those in
	 * initLog and start, uses the new one.
	 */
	public void setLogger(Logger logger) {
		MngAgent.logger = logger;
	}

	public void initSystemByConf() throws Exception {
		tool = new PlatformTool(PLATFORM_PROPERTIES_FILE);
	}

	/**
	 * Loads conf/logback.xml under the working directory after reset drops the previous
	 * configuration; a failure is only logged, so startup goes on with whatever logging state is
	 * left.
	 */
	public static void initLog(){
		// 1取得LoggerContext对象
		String logPath = "";
		logPath += System.getProperty("user.dir");
		logPath += "/conf/logback.xml";
		try {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			// 2JoranConfigurator配置
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			// Call context.reset() to clear any previous configuration, e.g.
			// default
			// configuration. For multi-step configuration, omit calling
			// context.reset().
			lc.reset();
			// 读取配置文件
			configurator.doConfigure(logPath);
			logger.info("init logback finished");
		} catch (Exception e) {
			logger.error("init logback failed");
			e.printStackTrace();
		}
	}
  
	/**
	 * Each step depends on earlier ones: the configurator must exist before getSysConfiger is
	 * used, and the JMX, sync and NIO ports are read from the route tree, which is built after the
	 * database pool. Any exception skips the remaining steps, waits sixty seconds and calls
	 * stopServer, which then exits the process.
	 */
	public void start() {
		initLog();
		logger.info("TongDXP Agent started.");

		try {
			// Start is refused when the license check returns a value below 1.
			if(LicenseUtils.isExpired() < 1){
				throw new Exception("license过期!");
			}
			initSystemByConf();
			SysConfiger sysConfiger = getSysConfiger();
			Date date = new Date();
			logger.info("this node[{}] serverId[{}] start time[{}].",sysConfiger.getLocalNodeCode(),sysConfiger.getLocalServerId(),date);
			NodeMonitorComponent.getInstance().setStartTime(date);
		
			
			PersistentAvailableIP.getInstance().initUseIp();
			
			SystemDbPool.getInstance().initDruid();
			logger.info("初始化数据库成功！");
			RouteTreeConext.getInstance().initRouteTree();
			logger.info("初始化节点树成功！");
			DxpContext.startDXPContext();
			logger.info("初始化spring成功！");
			int jmxPort = RouteTreeConext.getInstance().getNodeChannalPort(ServerChannalEnmu.JMX.toString());
			startJMXSever(sysConfiger,jmxPort);
			logger.info("初始化JMX成功！");

			int syncPort = RouteTreeConext.getInstance().getNodeChannalPort(ServerChannalEnmu.AUTO_SYNC.toString());
			communicationHandler = new CommunicationHandler();
			ServerCommProcessImpl scp = new ServerCommProcessImpl();
			// The sync server listens on all interfaces and uses the configured sync user and
			// password.
			communicationHandler.startServer(sysConfiger.getSyncUser(), sysConfiger.getSyncPwd(), "0.0.0.0",syncPort, scp);
			
			int nioPort = RouteTreeConext.getInstance().getNodeChannalPort(ServerChannalEnmu.NIO.toString());
			NIOContext.getInstance().startServer(null, null, null, null, nioPort, new NIOServerCommProcess());
			logger.info("初始化nio服务成功！端口：[{}]",nioPort);
			
			TLQHelper help = new TLQHelper();
			help.testLocalTLQProcess();
			logger.info("测试连接TLQ成功！");
			
			// 启动所有流程
			logger.info("开始启动所有流程...");
			// Flows start only after the database message loop reports ready, which is polled
			// every 100 ms; interruptions are ignored, so this can wait indefinitely.
			while(!DbMsgLoopContext.ready){
				try{
					Thread.sleep(100);
				}catch(Exception ex){
					
				}
			}
			// Flow start runs on its own thread, so start goes on while FlowStart waits for the
			// configuration flag.
			startFlows();
			logger.info("启动所有流程结束.");
			startSyncDataSenderThread();
			// The hook calls stopServer, which detects that it is running on this thread and skips
			// System.exit.
			shutdownHook = new Thread() {
				public void run() {
					MngAgent.this.stopServer();
				}
			};

			Runtime.getRuntime().addShutdownHook(shutdownHook);
			// Written only after every earlier step has succeeded.
			savePid();
			logger.info("TongDXP Agent start success.");

		} catch (Exception e) {
			logger.error("TongDXP Agent start failed.", e);
			try {
				Thread.sleep(60000);
				stopServer();
			} catch (InterruptedException e1) {
			}
		}
	}
	private void startFlows(){
		Thread thread = new Thread(new FlowStart());
		thread.start();
	}

	/**
	 * Shutdown order is sync server, JMX connector, process jobs, database pool, then exit. The
	 * first two stops are guarded separately, so a failure in one still lets the next run; job
	 * stop and pool disposal are not guarded.
	 */
	public void stopServer() {
		try {
			if (communicationHandler != null) {
				logger.info("Stop SyncCommunicationServer...");
				communicationHandler.stopServer();
				logger.info("Stop SyncCommunicationServer successful.");
			}
		} catch (Exception e1) {
			logger.error("Stop SyncCommunicationServer failed.", e1);
		}

		if (jmxConnectorServer != null && jmxConnectorServer.isActive()) {
			try {
				logger.info("Stop jmx connector server...");
				jmxConnectorServer.stop();
				logger.info("Stop jmx connector server successful.");
			} catch (IOException e) {
				logger.error("Stop jmx server error: ", e);
			}
		}
		
		ProcessJobUtils.stop();
		
		SystemDbPool.getInstance().dispose();
		logger.info("Platform system exit.");
		// run by the shutdown hook, the JVM is already exiting: System.exit there blocks for ever
		if (Thread.currentThread() != shutdownHook) {
			System.exit(0);
		}
	}

	/**
	 * Writes the current process id in GBK to bin/agent_pid.pid under the working directory,
	 * creating bin if needed; the id is the prefix of the runtime MXBean name before the separator
	 * character. IO errors are printed and do not affect startup.
	 */
	private void savePid() {
		String path = "";
		path += System.getProperty("user.dir");
		path += File.separator + "bin";
		FileOutputStream fos = null;

		try {
			String processName = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
			String processID = processName.substring(0, processName.indexOf(64));
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			path += File.separator + "agent_pid.pid";
			File file = new File(path);
			fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "GBK"));
			bw.write(processID);
			bw.flush();
			bw.close();

			logger.info("init pid finished.");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.warn(e.toString());
			} finally {
				fos = null;
			}
		}
	}

	/**
	 * Binds JMX on all interfaces with the local JMX user and password; any failure is wrapped, so
	 * start aborts with the JMX message.
	 */
	private void startJMXSever(SysConfiger sysConfiger,int jmxPort)throws Exception{
		try {
			String user = sysConfiger.getLocalJmxUser();
			String pwd = sysConfiger.getLocalJmxPwd();
			String realIp = "0.0.0.0";
			startMBeanServer(realIp, jmxPort, user, pwd);
			logger.info("Start JMXerver[service:jmx:jmxmp://[{}]:[{}]/server] success.",realIp,jmxPort);
		} catch (Exception e) {
			throw new Exception("初始化JMX失败！失败原因：",e);
		}
	}
	/**
	 * Creates a JMXMP connector server at path /server over the platform MBean server.
	 */
	private void startMBeanServer(String ip, int port, String user, String pwd) throws Exception {
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		JMXServiceURL url = new JMXServiceURL("jmxmp", ip, port, "/server");
		// Clients log in with the configured user and password through the SASL/CRAM-MD5 profile.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put("jmx.remote.profiles", "SASL/CRAM-MD5");
		// The handler gives the configured password to every password callback and authorizes a
		// login only when the authentication ID equals the configured user.
		env.put("jmx.remote.sasl.callback.handler", (CallbackHandler) callbacks -> {
			for (Callback cb : callbacks) {
				if (cb instanceof PasswordCallback) {
					((PasswordCallback) cb).setPassword(pwd.toCharArray());
				} else if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback ac = (AuthorizeCallback) cb;
					ac.setAuthorized(user.equals(ac.getAuthenticationID()));
				}
			}
		});
		JMXConnectorServer connectServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, platform);
		connectServer.start();
		// Stored only after a successful start, so stopServer sees either null or a started
		// server.
		jmxConnectorServer = connectServer;
		// The controller MBean is registered on the platform server after the connector is already
		// accepting connections.
		MngUtil.registPlatformControllerMBean(platform);
	}

	/**
	 * Runs in a separate process. It repeats only the setup needed to reach the running agent
	 * (configuration, database pool, route tree), then sends a control request with code
	 * "shutdown" to the local node's agent client. A setup or connect failure is logged and
	 * returns without printing the success line; a failed control call is logged but the line is
	 * still printed.
	 */
	public void stopByClient(){
		try {
			initSystemByConf();
			// the JMX client of the own node is found through the route tree
			SystemDbPool.getInstance().initDruid();
			RouteTreeConext.getInstance().initRouteTree();
		} catch (Exception e1) {
			logger.error("error:",e1);
			return;
		}
		SysConfiger sysConfiger = getSysConfiger();
		NodeAgentClient cli = null;
		try {
			cli = JMXMPContext.buildNodeAgentClient(sysConfiger.getLocalNodeCode());
		} catch (Exception e) {
			logger.error("error:",e);
			return;
		}
		try {
			ControlRequest request = new ControlRequest();
			request.setControlCode("shutdown");
			cli.control(request);
		} catch (Exception e) {
			logger.error("error:",e);
		}finally{
			// The client is closed only while it is still connected; a close error is ignored.
			if(cli.isConnect()){
				try {
					cli.close();
				} catch (IOException e) {
					
				}
			}
		}
		System.out.println("Stop successed.");
	}

	/**
	 * "stop" as the first argument runs stopByClient, any other non-empty arguments do nothing,
	 * and no arguments start the agent.
	 */
	public static void main(String[] args) {
		
		if(args != null && args.length != 0){
			if(args[0].equals("stop")){
				getInstance().stopByClient();
			}
		} else {
			getInstance().start();
		}
	}

	public Thread getShutdownHook() {
		return shutdownHook;
	}
	/**
	 * 启动基础数据同步线程
	 */
	public void startSyncDataSenderThread(){
		
		// Both senders start on separate threads that this method does not keep references to.
		Thread centerThread = new Thread(new CenterNodeBaseDataSender());
		centerThread.start();
		logger.info("start CenterNodeBaseDataSender!");
		
		Thread normalThread = new Thread(new NormalNodeBaseDataSender());
		normalThread.start();
		logger.info("start NormalNodeBaseDataSender!");
	}

}
