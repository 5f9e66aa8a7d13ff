/*
 * Stores per-node version records in the node_version table and sends version zip files to other
 * nodes. compareNodeVersion uses getNodeVersion to find the stored row by node id. It inserts a
 * new row when there is none, updates the row by its id when NodeVersion.equals reports a
 * difference, and does nothing otherwise. changeVersionFileName adds or removes a "_ready" marker
 * on a zip file's name and returns the resulting path. sendVersionFile builds a FileMsg for a
 * Version's file and passes it to the "fileprotocol" bean.
 */
package com.pelbevia.verison;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.dip.util.ZipUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点版本信息存取及版本文件发送
 */
public class VersionContext {

	private static final Logger logger = LoggerFactory.getLogger(VersionContext.class);	
	/**
	 * The id column is not supplied. optDb takes the new id from the value that executeSqlupdate
	 * returns.
	 */
	private static String insert = "insert into node_version(node_id,node_name,version_self,version_ready) VALUES (?,?,?,?)";	
	/**
	 * Rewrites all four data columns, node_id included, of the row picked by id.
	 */
	private static String update = "update node_version set node_id=?,node_name=?,version_self=?,version_ready=? where id=?";
	
	/**
	 * Returns the first matching row when several share a node id, and null when none match.
	 */
	public static NodeVersion getNodeVersion(String nodeId) throws Exception{
		String sql="select * from node_version where node_id=?";
		// If any exception occurs, the callback rethrows it wrapped in a RuntimeException.
		List<NodeVersion> vList = SystemJdbcTemplate.executeSqlQuery(sql, new Object[]{nodeId}, new QueryCallback<List<NodeVersion>>() {
			@Override
			public List<NodeVersion> callback(String sql, Object[] values, Connection conn) {
				PreparedStatement pst = null;
				ResultSet rs = null;
				try {
					List<NodeVersion> list=new LinkedList<NodeVersion>();
					pst = conn.prepareStatement(sql);
					// JDBC parameters are 1-based, so values[0] binds to the first "?".
					for (int i = 0; i < values.length; i++) {
						pst.setObject(i + 1, values[i]);
					}
					rs = pst.executeQuery();
					NodeVersion nodeVersion=null;
					while (rs.next()) {
						nodeVersion=new NodeVersion();
						nodeVersion.setId(rs.getInt("id"));
						nodeVersion.setNodeId(rs.getString("node_id"));
						nodeVersion.setNodeName(rs.getString("node_name"));
						nodeVersion.setVersionSelf(rs.getString("version_self"));
						nodeVersion.setVersionReadys(rs.getString("version_ready"));												
						list.add(nodeVersion);				
					}
					return list;
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// Releases the statement, result set and connection whether the mapping
					// returns or throws.
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
			}
		});
		if(vList.size()==0) {
			return null;
		}
		return vList.get(0);
	}
	
	/**
	 * 更新版本结点
	 * @param nodeVersion
	 * @throws Exception
	 */
	public static void compareNodeVersion(NodeVersion nodeVersion) throws Exception {
		NodeVersion oldNodeVersion=getNodeVersion(nodeVersion.getNodeId());
		if(oldNodeVersion==null) {
			// optDb sets the id on the same object it receives, so the caller's nodeVersion ends
			// up holding the id of the new row.
			nodeVersion=optDb(nodeVersion,"insert");
		}else if(!nodeVersion.equals(oldNodeVersion)) {
			// Copies the stored id because the update statement picks its row by id. Without this,
			// the where clause would bind the caller's own id, which may be null.
			nodeVersion.setId(oldNodeVersion.getId());
			optDb(nodeVersion,"update");
		}
	}
	
	/**
	 * Any type other than "insert" or "update" makes no database call and returns the object
	 * unchanged.
	 */
	private static NodeVersion optDb(NodeVersion nodeVersion, String type) throws Exception {
		if(type.equals("insert")) {
			int id =SystemJdbcTemplate.executeSqlupdate(insert, nodeVersion.getNodeId(),nodeVersion.getNodeName(),nodeVersion.getVersionSelf(),nodeVersion.getVersionReadys());
			nodeVersion.setId(id);
		}
		if(type.equals("update")) {
			SystemJdbcTemplate.executeSqlupdate(update, nodeVersion.getNodeId(),nodeVersion.getNodeName(),nodeVersion.getVersionSelf(),nodeVersion.getVersionReadys(),nodeVersion.getId());
		}
		return nodeVersion;
	}
	
	/**
	 * 
	 * 修改version文件名(增加或去除_ready标识）
	 * 
	 */
	public static String changeVersionFileName(File file,boolean isReady) {	
		String newName="";		
		if(isReady) {					
			if(!file.getName().endsWith("_ready.zip")) {
				// Drops the last four characters before adding the marker. For example, "v1.zip"
				// becomes "v1" and then "v1_ready.zip".
				String fileName=file.getName().substring(0, file.getName().length()-4);			
				newName=fileName+"_ready.zip";
				ZipUtil.renameFile(file.getParent(),file.getName() , newName);
			}	
		}else {
			if(file.getName().endsWith("_ready.zip")) {
				// Cuts at the first "_ready.zip" and appends ".zip", so "v1_ready.zip" becomes
				// "v1.zip".
				newName=file.getName().substring(0,file.getName().indexOf("_ready.zip"))+".zip";
				ZipUtil.renameFile(file.getParent(),file.getName() , newName);
			}							
		}
		// newName stays empty when the file already has the requested form, so the unchanged
		// absolute path is returned. Otherwise the new path is built without checking whether the
		// rename succeeded.
		if(newName.equals("")) {
			return file.getAbsolutePath();
		}
		return file.getParent()+File.separatorChar+newName;
	}
	
	/**
	 * 
	 * @param nodeVersion 版本信息
	 * @param destNodeId 目的节点id
	 * @param destPath 目的路径
	 */
	public static void sendVersionFile(Version nodeVersion,String destNodeId,String destPath){
		// With no destination node, nothing is built or sent and nothing is logged.
		if(destNodeId==null) {
			return;
		}
		TDipPropDestnode dest = new TDipPropDestnode();
		dest.setDestNodeId(destNodeId);	
		FileMsg fm = new FileMsg();
		File file=nodeVersion.getFile();
		// Only a regular file is sent; a directory or a missing path is logged as an error.
		if(file.isFile())
		{
			fm.setPropId("upgradeFile");
			fm.setResPath("");
			fm.setName(file.getPath());
			fm.setSize(file.length()+"");
			fm.setDestPath(destPath);
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			// Without a route tree, the method returns silently before anything is sent.
			if(tree == null){				
				return;
			}
			RouteNode pn = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			// A local node missing from the route tree is only logged; the file is still sent.
			if(pn == null)
			{
				logger.error("not foud localNode :[" + MngAgent.getSysConfiger().getLocalNodeCode() + "] in the router tree.");
			}
			fm.setDelete("true");
			// This replaces the "upgradeFile" value set above, so the message carries
			// "version_propId".
			fm.setPropId("version_propId");
			fm.setAsync("true");
			fm.setEvent("bfmsg");
			fm.setStoreOp("");
			fm.setDataTyep(10);
			fm.setAreaId("");
			fm.setRealName(file.getName());
			fm.setUserId("");
			fm.setDestNodeId(dest.getDestNodeId());
			// The source node is the local node code taken from the system configuration.
			fm.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
			TongFileProtocolHanlder tp = (TongFileProtocolHanlder) DxpContext.getBean("fileprotocol");
			tp.sendFile(fm, dest, null);
			logger.info("FileSendChannel:fileName "+fm.getRealName()+" for version to " + dest.getDestNodeId());
		}else
		{				
			logger.error("error :filePath "+file.getPath() +" is not file path!");
		}
	}
}
