/*
 * Keeps one client connection to the parent node and sends control requests over it, building the
 * connection only when it is needed. init looks up the local node in the manager route tree and
 * records its type, and marks the node as root when it has no parent id; a node that is missing or
 * has type "N" leaves both values unset. send reconnects while bloken is set, and on any Throwable
 * it drops the client and sets bloken again, so the next send builds a new client. reInit reads
 * the node data again and forces a new connection.
 */
package com.pelbevia.cache.utils;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheSender {
	private static final Logger logger = LoggerFactory.getLogger(CacheSender.class);
	private NIOClient client;
	
	private boolean bloken = true;
	
	private String nodeType;
	
	private boolean root;
	
	private boolean reInit = false;
	
	private ManagerRouteTree tree;
	
	public void init(){
		tree = RouteTreeConext.getInstance().getManagerRouteTree();
		if(tree != null){
			try {
				RouteNode node = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
				if(node == null){
					logger.warn("this is a new node not to init sender");
					return;
				}
				if("N".equals(node.nodeInfo.type)){
					logger.warn("this is a new node not to init sender");
					return;
				}
				nodeType = node.nodeInfo.type;
				// a node without parent is the root
				if(StringUtils.isEmpty(node.nodeInfo.parentId)){
					root = true;
				}
			} catch (Exception e) {
				logger.error("init cache sender error :",e);
			}
			
		}else{
			logger.warn("managerRouteTree is null.");
		}
	}
	
	public synchronized void reInit(){
		reInit = true;
		root = false;
		init();
		// Clearing the client and setting bloken makes the next send build a new parent client
		// instead of reusing the old one.
		client = null;
		reInit = false;
		bloken = true;
	}
	
	public synchronized boolean send(ControlRequest request) {
		try {
			if(reInit)return false;
			if(bloken)reconnect();
			client.control(request);
			return true;
		} catch (Throwable e) {
			logger.error("error :", e);
			bloken = true;
			if(client != null){
				client = null;
			}
			return false;
		}
	}
	public void reconnect(){
		try {
			if(client == null){
				client = NIOContext.getInstance().buildParentNIOClient();
			}
			
			// If the build throws, this line is skipped, so bloken stays set and client stays
			// null; send then fails on the null client, returns false, and tries again on the next
			// call.
			bloken = false;
		} catch (Exception e) {
			logger.error("reconnet error :",e);
			if(client != null){
				client = null;
			}
		}
	}
	
	public String getNodeType() {
		return nodeType;
	}

	public boolean isRoot() {
		return root;
	}
}
