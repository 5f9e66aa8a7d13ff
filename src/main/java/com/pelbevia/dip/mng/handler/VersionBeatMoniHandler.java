/*
 * Answers the "version_heart" control request within a tree of route nodes. The handler finds the
 * local node in the manager route tree by the configured local node code. A node that has a parent
 * passes the request up unchanged, and only the root does the version work. At the root, the
 * request properties describe the sender's versions; after VersionContext compares them, each
 * ready local version that the sender does not report as ready is sent to a folder under the
 * sender's versionPath. Any failure becomes a response with code -1.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.verison.NodeVersion;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionContext;
import com.pelbevia.verison.VersionFactory;
import com.pelbevia.verison.VersionHeart;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionBeatMoniHandler implements IAgentHandler {
	private final static Logger logger = LoggerFactory
			.getLogger(VersionBeatMoniHandler.class);

	@Override
	public String getHandlerCode() {
		// Fixed code string that this handler reports through IAgentHandler.
		return "version_heart";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			int responseCode = 0;
			// Looks up the local node by the configured local code. A null result means the
			// manager tree has no node with that code, which is answered with -1 and the code in
			// the message.
			RouteNode localNode = RouteTreeConext.getInstance()
					.getManagerRouteTree()
					.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if (localNode == null) {
				responseCode = -1;
				resp.setResponseCode(responseCode);
				resp.setResposneContent("can not find logicNode : ["
						+ MngAgent.getSysConfiger().getLocalNodeCode() + "]");
				return resp;
			}
			// A null or empty parentId makes this node the root; otherwise the parent's response
			// is returned as is.
			if (StringUtils.isNotEmpty(localNode.nodeInfo.parentId)) {// 有父节点时将请求上送父节点
				return localNode.up(request);
			} else {// 根节点处理版本心跳
				return centerDealVersion(request);
			}

		} catch (Throwable th) {
			// Throwable is caught, so Errors also become code -1. The content is the exception
			// message, which can be null.
			logger.error("error : ", th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());

		}
		return resp;
	}

	/*
	 * 比较节点版本，向该节点发送其尚未就绪的版本文件
	 */
	private ControlResponse centerDealVersion(ControlRequest request)
			throws Exception {
		Map<String, Object> prop = request.getProperties();
		ControlResponse resp = new ControlResponse();

		// Properties are cast to String; a value of another type throws ClassCastException, which
		// handMsg turns into a -1 response.
		String nodeId = (String) prop.get("nodeId");
		String nodeName = (String) prop.get("nodeName");
		String versionSelf = (String) prop.get("versionSelf");
		String versionHeart = (String) prop.get("versionHeart");
		String versionPath = (String) prop.get("versionPath");
		NodeVersion nodeVersion = new NodeVersion(nodeId, nodeName,
				versionSelf, versionHeart);
		// Called before getVersionReadys is read, so the ready list parsed below is taken from
		// nodeVersion after the comparison.
		VersionContext.compareNodeVersion(nodeVersion);
		List<VersionHeart> readylists = (List<VersionHeart>) JsonHelper.fromJson(
				nodeVersion.getVersionReadys(),
				new TypeToken<List<VersionHeart>>() {
				}.getType());
		for (Version version : VersionFactory.getInstance().getList()) {
			if (version.isReady()) {
				// An empty ready list sends every ready local version. Example: versionPath
				// "/opt/up" and version "2.1" give destPath "/opt/up/2.1".
				if (readylists.size() == 0) {
					String destPath = new StringBuilder()
							.append(versionPath).append("/")
							.append(version.getVersion()).toString();
					VersionContext.sendVersionFile(version, nodeId, destPath);
				} else {// 本地版本不在对方就绪版本中时发送升级文件
					if (!version.inVersions(readylists)) { 
						String destPath = new StringBuilder()
								.append(versionPath).append("/")
								.append(version.getVersion()).toString();
						VersionContext
								.sendVersionFile(version, nodeId, destPath);
					}
				}
			}
		}
		// The response is returned with no code or content set; results of the sends are not
		// reported back.
		return resp;
	}
}
