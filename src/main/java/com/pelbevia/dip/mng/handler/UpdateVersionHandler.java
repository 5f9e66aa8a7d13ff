/*
 * Launches an upgrade for "version_001" requests. handMsg checks that the local node is in the
 * manager route tree, then callBackDo looks for each registered Version whose number equals the
 * requested "version". For each match it unzips the package and starts a separate java process
 * that runs the upgrade main class on the unpacked path, with every jar of the Node-Agent lib
 * directory on its classpath. The child process is not waited for, so success here only means the
 * launch did not throw.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.ZipUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 升级
 */

public class UpdateVersionHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(UpdateVersionHandler.class);

	@Override
	public String getHandlerCode() {
		return "version_001";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String, Object> prop = request.getProperties();

			RouteNode localNode = RouteTreeConext.getInstance()
					.getManagerRouteTree().findById(
							MngAgent.getSysConfiger().getLocalNodeCode());
			// A missing local node returns code -1 naming the configured node code, before
			// anything is unpacked.
			if (localNode == null) {
				resp.setResponseCode(-1);
				resp.setResposneContent(new StringBuilder().append("can not find logicNode : [")
						.append(MngAgent.getSysConfiger().getLocalNodeCode()).append("]").toString());
				return resp;
			}

			callBackDo(resp, prop);

		} catch (Throwable th) {
			logger.error("error : ", th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}

	/**
	 * synchronized makes concurrent calls on the same handler instance unpack and launch one at a
	 * time.
	 */
	private synchronized void callBackDo(ControlResponse resp,
			Map<String, Object> prop) throws Exception {
		// Nothing happens unless the response still carries code 0, so the upgrade runs only when
		// a new ControlResponse starts with that code.
		if (resp == null || resp.getResponseCode() != 0) {
			return;
		}
		logger.debug("version update start .....");
		String version = (String) prop.get("version");
		List<Version> list = VersionFactory.getInstance().getList();
		// Every matching entry is processed, not just the first.
		for (Version ver : list) {
			String oldVersion = ver.getVersion().toString();
			if (oldVersion.equals(version)) {
				logger.debug(new StringBuilder().append("version ").append(version).append(" update .....").toString());
				// 解压
				String path = ZipUtil.unZipFiles(ver.getFile().getPath());
				logger.debug(new StringBuilder().append("version path= ").append(path).toString());
				ProcessBuilder pbuilder = null;
				StringBuffer sb = new StringBuffer();
				try {
					// The lib directory comes from the unzipped path cut at its first "version":
					// /opt/dip/version/v2 gives /opt/dip/ plus a separator plus Node-Agent/lib. A
					// path without "version" makes substring throw, and the exception is logged
					// and rethrown.
					String localPath = new StringBuilder().append(path.substring(0, path.indexOf("version"))).append(File.separator).append("Node-Agent")
							.append(File.separator).append("lib").toString();
					File lib = new File(localPath);

					File[] files = lib.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {

							if (name.endsWith(".jar")) {
								return true;
							} else {
								return false;
							}
						}
					});
					for (int i = 0; i < files.length; i++) {
						// Each jar path is followed by File.pathSeparator, for example
						// a.jar:b.jar: on Unix, and the result becomes CLASSPATH in the child's
						// environment.
						sb.append(new StringBuilder().append(files[i].getPath()).append(File.pathSeparator).toString());
					}

					pbuilder = new ProcessBuilder("java", "com.pelbevia.upgrade.process.ProcessMain", path);
					Map<String, String> env = pbuilder.environment();
					env.put("CLASSPATH", sb.toString());

					// inheritIO routes the child's standard streams to this process's own; start
					// returns without waiting for the child.
					pbuilder.inheritIO();
					pbuilder.start();
				} catch (Exception e) {
					logger.error("version update error : ", e);
					throw e;
				}

			}

		}
		logger.debug("version update finised .....");

	}
}
