/*
 * Handles the export_in control request for node migration, on both the relay node and the
 * destination node. When the local node is not destId, it records the import and loads the source
 * configuration through ImportService. If needed it re-keys the data and imports it here, then
 * serializes it to <id>.dat in the import store, sends that file to destId and starts a
 * CheckFileSend thread. When the local node is destId, the request is answered by checking for the
 * received <id>.dat, filtering it with change, comparing its length with fileSize and importing
 * it. The response code tells the caller the stage reached: -1 error, 1 sent or resend, 2 stored,
 * 3 store failed, 4 waiting, 5 already done.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.model.ExpSubDbResTable;
import com.pelbevia.config.model.ExpSubDbResource;
import com.pelbevia.config.model.ExpSubResource;
import com.pelbevia.config.model.ImportRecord;
import com.pelbevia.config.service.ImportService;
import com.pelbevia.config.util.ChangeParam;
import com.pelbevia.config.util.ChangeUtil;
import com.pelbevia.config.util.CheckFileSend;
import com.pelbevia.config.util.DBUtils;
import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.config.util.IdWrap;
import com.pelbevia.config.util.SerializeUtils;
import com.pelbevia.config.util.SpringApplicationContextUtil;
import com.pelbevia.context.DxpContext;
import com.pelbevia.context.PathUtils;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeExportInHandler implements IAgentHandler
{

	private static Logger logger = LoggerFactory.getLogger(NodeExportInHandler.class);
    /**
     * Fetched again from the Spring context at the start of each handMsg call, not injected.
     */
    private  ImportService importService;
	@Override
	public String getHandlerCode() {
		return "export_in";
	}
    /**
     * 节点迁移，接受和入库文件，并进行下发
     */
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		logger.info("export_in handMsg ...");
		importService=SpringApplicationContextUtil.getContext().getBean("importService", ImportService.class);
		ControlResponse resp=new ControlResponse();
		String targetId = null;// 目标节点
		String targetName = null;// 目标节点的名称
		String destId = null;// 最终入库节点
		// isMatch and matchData are read from the request only for transfer requests; otherwise 0
		// and null are passed to every later call.
		int isMatch = 0;// 是否是关联迁移
		String matchData = null;// 关联迁移的节点信息
		String id = null;  // 文件id
		// flag starts true, so the destination branch always attempts the import, and afterwards
		// it carries the import result into the choice between codes 2 and 3.
		boolean flag=true;
		boolean hasSub = false;
		try {
			RouteTreeConext ctx = RouteTreeConext.getInstance();
			ManagerRouteTree tree = ctx.getManagerRouteTree();
			RouteNode local = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			String sourceId=(String) request.getProperties().get("sourceId");// 源节点
			targetId=(String) request.getProperties().get("targetId");//目标节点
			targetName = (String) request.getProperties().get("targetName");// 目标节点的名称
			destId=(String) request.getProperties().get("destId");//最终入库节点
			String recordId=(String) request.getProperties().get("recordId");
			String userId=(String) request.getProperties().get("userId");
			String loginUserId=(String) request.getProperties().get("loginUserId");
			String orgId=(String) request.getProperties().get("orgId");
			String orgName=(String) request.getProperties().get("orgName");
			String configType=(String) request.getProperties().get("configType");
			id=(String) request.getProperties().get("fileId");
			// configType must be present: a null value throws here and ends in the catch block
			// with FAIL_EXCEPTION, and for transfer requests isMatch must arrive as an Integer.
			if (configType.equals("transfer")) {
				isMatch = (Integer) request.getProperties().get("isMatch");
				matchData = (String) request.getProperties().get("matchData");
			}
			String destNodePath = PathUtils.getImportPath();
			String storePath = ExportUtil.getImpFileStore();// 目标节点文件存储的地方
			ExportUtil.createDir(storePath);
			String remark = "";
			File file=new File(storePath);
			// Relay side: this node is not the final destination, so it loads, optionally imports,
			// and forwards the data as a file.
			if(!local.nodeInfo.selfId.equals(destId))//非入库节点，做转发
			{
				
				// The record starts as startImport, with loginUserId used both as operator and as
				// target node user, before any data is loaded.
				insertToRecord(id, recordId, sourceId, destId, loginUserId, "startImport", remark, loginUserId, isMatch, matchData);
				Map<String, List<Object>> result=importService.importConfig(sourceId, recordId);
				if (configType.equals("transfer")) {  // 关联迁移操作
					// hasSub is later given to CheckFileSend; it becomes true only for transfer
					// requests whose loaded data has at least one sub_resource entry.
					if (result.get("sub_resource").size() > 0) {
						hasSub = true;
					}
				}
				// When destId equals sourceId the data goes back to its source, so the local
				// re-keying and import are skipped and the map is shipped as loaded.
				if(!destId.equals(sourceId))//入库节点不是源节点时，先在本节点转换并入库
				{
					// The same map is passed first to setId and then to change, so both calls must
					// keep sharing this one instance.
					Map<String, List<IdWrap>> cmpResult = new HashMap<String, List<IdWrap>>();
					result = importService.setId(result, cmpResult, isMatch, matchData);
					ChangeParam changeParam = new ChangeParam();
					changeParam.setSourceNode(sourceId);
					changeParam.setTargetNode(destId);
					changeParam.setTargetNodeName(targetName);
					changeParam.setUserId(userId);
					changeParam.setOrgId(orgId);
					changeParam.setOrgName(orgName);
					changeParam.setIsMatch(isMatch);
					changeParam.setMatchData(matchData);
					result=importService.change(result,changeParam, cmpResult);//设置入库节点	，入库人，并转换关联迁移的节点
					// A false result marks the record centerImportError and returns -1 before any
					// file is written or sent.
					if(!importService.importConfig(result,true, isMatch))//入库本节点
					{
						DBUtils.updateStatus(id, "centerImportError");
						resp.setResponseCode(-1);
						resp.setResposneContent("center node import error.");
						return resp;
					}
					remark = "中心入库成功";
				}
				// Reached both after a successful local import and when that import was skipped.
				DBUtils.updateStatus(id, "centerImportSuccess");
				ExportUtil.createFileAndDir(storePath+File.separator+id+".dat");
				// This serialized map is the file that the destination branch later deserializes
				// under the same id.
				SerializeUtils.serializePerson(result, storePath+File.separator+id+".dat");//生成文件
				File datFile=new File(storePath+File.separator+id+".dat");
				// The length goes into the request properties; the destination branch compares a
				// fileSize property with its own file length to decide that the transfer is
				// complete.
				request.getProperties().put("fileSize", datFile.length());
				// doSend returns true once the file has been handed to the file protocol handler,
				// not once it has arrived; arrival is checked by CheckFileSend.
				if(doSend(destId,storePath+File.separator+id+".dat",destNodePath))//发送文件到目标节点
				{
					ExportUtil.createDir(ExportUtil.getImpFileStore());
					FtpFileUtils.reNameFile(datFile, ExportUtil.getImpFileStore(),id+".dat", null);//模仿ftp,保存文件
					DBUtils.updateStatus(id, "filePush");
					resp.setResponseCode(1);//发送成功
					resp.setResposneContent(datFile);
					
					/**
					 * 通过线程来定时获取   节点 恢复恢复总数据条数 和 根据文件 发送 总数据条数  是否相等。。。。
					 */
					CheckFileSend cfs=new CheckFileSend(request, targetId, id, hasSub, result);
					// The check runs on its own thread so this response returns at once; it
					// receives the request, target id, file id, hasSub and the map that was sent.
					Thread thd = new Thread(cfs);
					thd.setName("check_file_send");
					thd.start();
					logger.info("start check_file_send ok!");
					
					return resp;
				}else {//发送失败
					resp.setResponseCode(-1);//发送失败
					resp.setResposneContent("send file to target node error.");
					return resp;
				}
			}else{
				File[] files=file.listFiles();
				// Destination side: the file is looked for in the same store directory under the
				// file id.
				if (new File(storePath+File.separator+id+".dat").exists()) { 
					logger.info("file rcv name is "+storePath+File.separator+id+".dat");
					Map<String, List<Object>> result=(Map<String, List<Object>>) SerializeUtils.DeserializePerson(storePath+File.separator+id+".dat");//反序列化
					File resultFile =new File(storePath+File.separator+id+".dat");
					Long mcFileSize=(Long) request.getProperties().get("fileSize");//获取文件大小
					// change drops orphaned sub records from the deserialized map only, not from
					// the file, so the length comparison below is unaffected.
					result=change(result);
					if (mcFileSize!=null) {
						// Equal lengths count as a complete transfer. For example, a fileSize of
						// 20480 against a local file of 8192 bytes answers 1, so the sender
						// resends.
						if(mcFileSize.longValue()==resultFile.length())//判断文件大小是否相同,以此确定文件是否已经发送完毕
						{
							ExportUtil.createDir(ExportUtil.getImpFileStore());
							FtpFileUtils.reNameFile(resultFile, ExportUtil.getImpFileStore(),id+".dat", null);//模仿ftp,保存文件
							if(flag)//恢复节点入库
							{
								// When the target is the source node the data is a recovery and
								// ChangeUtil.changeStatue adjusts it first; otherwise it is a
								// copy.
								if (targetId.equals(sourceId)) {// 源节点恢复
									logger.info("begin to start node recover,deal data into db.");
									ChangeUtil.changeStatue(result);
									flag=importService.importConfig(result, false, isMatch);									
								} else {  // copy 迁移
									logger.info("begin to start node copy,deal data into db.");
									// Before a copy, deleteUserByOrg runs with the request's
									// orgId, and only then is the data imported.
									importService.deleteUserByOrg(result, orgId);
									flag=importService.importConfig(result, false, isMatch);
								}
							}
							if (flag) {
								resp.setResponseCode(2);//接收成功，表示入库成功
								logger.info("file rcved,insert to db complete");
								return resp;
							}else {
								resp.setResponseCode(3);//接收成功，表示入库失败，
								return resp;
							}
						}else {
							//返回接收失败,重新发送文件
							logger.info("impFile is not the same as The binary file! the impFile is:"+mcFileSize+" The binary file is:"+resultFile.length());
							resp.setResponseCode(1);//重新发送标记
							return resp;
						}
					}else {
						// With no fileSize property nothing is imported, and the method falls
						// through to the final return with the response as newly constructed.
						logger.info("get impFile size error,the fileSize is:"+mcFileSize);
					}
				} else
				{
					// Without the received file, the presence of <id>.dat in the import store
					// decides between code 5 and code 4.
					File f = new File(ExportUtil.getImpFileStore()+File.separator+id+".dat");
					if(f.exists())
					{
						resp.setResponseCode(5);//处理完成
						logger.info("node rcved file and deal end.");
					}
					else
					{
						resp.setResponseCode(4);//待接收
						logger.info("file not recv,please waiting...");
					}
					return resp;
				}
			}
		} catch (Exception e) {
			// Any exception on either branch marks the record centerImportError; id is still null
			// if the failure came before fileId was read.
			DBUtils.updateStatus(id, "centerImportError");
			logger.error("error :", e);
			resp.setResponseCode(-1);
			resp.setResposneContent(targetId + ":"
					+ "FAIL_EXCEPTION");
			return resp;
		}
		return resp;
	}
	/**
	 * Matching uses nested loops, so a sub entry is kept once for each pub entry with an equal id,
	 * and duplicate pub ids give duplicate entries. Example: subs S1 (pub P1) and S2 (pub P2) with
	 * pub list [P1] keep only S1, and then the sub_db_resource and sub_db_res_table rows for S2
	 * are dropped. All four lists must be present; the map is changed in place and also returned.
	 */
	private Map<String, List<Object>> change(Map<String, List<Object>> result) {
		/*
		 对关联迁移, sub_resource 只保留能在 pub_resource 中匹配到的记录；
		 sub_db_resource 和 sub_db_res_table 只保留所属 sub_resource 仍被保留的记录
		 */
		List<Object> list =result.get("sub_resource");
		List<Object> pubList =result.get("pub_resource");
		List<Object> listTemp = new ArrayList<Object>();
		for (Object obj : list) {
			ExpSubResource sub = (ExpSubResource) obj;
			for (Object pubObj : pubList) {
				ExpPubResource pub =(ExpPubResource) pubObj;
				if (sub.getPub_resource_id().equals(pub.getId())) {
					listTemp.add(obj);
				}
			}
		}
		// The two lists below are filtered against this kept list, so the replacement must happen
		// first.
		result.put("sub_resource", listTemp);
		List<Object> listSubDbResource = result.get("sub_db_resource");
		List<Object> listSubDbTemp = new ArrayList<Object>();
		for (Object subDbObj : listSubDbResource) {
			ExpSubDbResource tempSubDbObj = (ExpSubDbResource) subDbObj;
			for (Object obj : listTemp) {
				ExpSubResource tempSubObj =(ExpSubResource) obj;
				if (tempSubObj.getId().equals(tempSubDbObj.getSub_resource_id())){
					listSubDbTemp.add(subDbObj);
				}
			}
		}
		result.put("sub_db_resource", listSubDbTemp);
		List<Object> listSubDbResTab = result.get("sub_db_res_table");
		List<Object> listSubDbTabTemp = new ArrayList<Object>();
		for (Object subDbTabObj : listSubDbResTab) {
			ExpSubDbResTable tempSubDbTabObj = (ExpSubDbResTable) subDbTabObj;
			for (Object obj : listTemp) {
				ExpSubResource tempSubObj =(ExpSubResource) obj;
				if (tempSubObj.getId().equals(tempSubDbTabObj.getSub_resource_id())){
					listSubDbTabTemp.add(subDbTabObj);
				}
			}
		}
		result.put("sub_db_res_table", listSubDbTabTemp);
		
		return result;
	}
	
	/**
	 * 记录迁移人id,开始迁移时间
	 * @param id 本次id
	 * @param recordId 迁移记录id
	 * @param sourceId 源节点id
	 * @param targetNodeId 目标节点id
	 * @param operator 操作人
	 * @param status 状态
	 * @param remark 备注
	 * @param targetNodeUserName 目标节点用户
	 */
	public void insertToRecord(String id,String recordId,String sourceId,String targetNodeId,String operator,String status,String remark,String targetNodeUserName,int isMatch, String matchData) {
		// conventToData takes targetNodeUserName before operator, so the arguments are passed in a
		// different order than this method receives them.
		ImportRecord importRecord=conventToData(id, recordId, sourceId, targetNodeId, targetNodeUserName, operator, status, remark, isMatch, matchData);
		importRecord(importRecord);
	}
	public ImportRecord conventToData(String id,String exportId,String sourceNodeId,String targetNodeId,String targetNodeUserName,String operator,String status,String remark,int isMatch, String matchData){
		ImportRecord importRecord=new ImportRecord();//将数据封装到Pojo
		importRecord.setId(id);
		importRecord.setExportId(exportId);
		importRecord.setSourceNodeId(sourceNodeId);
		importRecord.setTargetNodeId(targetNodeId);
		// The start time is this node's clock at the moment the record is built.
		importRecord.setImportStartTime(new Date());//自动记录开始时间
		importRecord.setTargetNodeRdsUser(targetNodeUserName);
		importRecord.setOperator(operator);//操作人
		importRecord.setStatus(status);
		importRecord.setRemark(remark);
		importRecord.setIsMatch(isMatch);
		importRecord.setMatchData(matchData);
		return importRecord;
	}
	public void importRecord(ImportRecord o) {
		// The placeholders follow the argument order below, so the column list and the arguments
		// must be changed together.
		String sql="insert into import_record(id,exportId,sourceNodeId,targetNodeId,importStartTime,targetNodeRdsUser,operator,status,remark,isMatch,matchData) values(?,?,?,?,?,?,?,?,?,?,?)";
		// A failed insert is logged and swallowed, so handMsg carries on with the import even
		// without a record row.
		try {
			SystemJdbcTemplate.executeSqlupdate(sql, o.getId(),o.getExportId(),o.getSourceNodeId(),o.getTargetNodeId(),o.getImportStartTime(),o.getTargetNodeRdsUser(),o.getOperator(),o.getStatus(),o.getRemark(), o.getIsMatch(), o.getMatchData());
		} catch (Exception e) {
			logger.error("values :" + "id==" + o.getId() + ",ExportId==" + o.getExportId()
					+ ",getSourceNodeId==" + o.getSourceNodeId() + ",getTargetNodeId==" + o.getTargetNodeId() + ",getImportStartTime=="
					+ o.getImportStartTime()+",getTargetNodeRdsUser==" + o.getTargetNodeRdsUser()+",getOperator==" + o.getOperator()+",getStatus==" + o.getStatus()+",getRemark==" + o.getRemark()
					);
			e.printStackTrace();
		}
	}
	/**
	 * 控制台将运维中心文件下发到目标节点
	 * 
	 * @param targetId
	 *            目标节点
	 * @param path
	 *            源文件路径
	 * @param destPath
	 *            目标文件路径
	 * @return
	 */
	@SuppressWarnings("static-access")
	private boolean doSend(String targetId, String path, String destPath) {
		// Returns false when the route tree, the destination node or the local node is missing, or
		// when path is not a regular file. Otherwise it builds a FileMsg and returns true as soon
		// as sendFile returns.
		logger.info("doSend "+"targetId="+targetId+",path="+path+",destPath="+destPath);
		boolean flag=false;
		FileMsg fm = new FileMsg();
		RouteTreeConext ctx = RouteTreeConext.getInstance();
		ManagerRouteTree tree = ctx.getManagerRouteTree();

		if(tree == null){
			logger.error("managerRouteTree is null.");
			return flag;
		}
		RouteNode destNode = tree.findById(targetId);
		if (destNode == null) {
			logger.error("error :", "destNode is not found");
			return flag;
		}
		
		TDipPropDestnode dest = new TDipPropDestnode();
		dest.setDestNodeId(targetId);
		File file = new File(path);
		// A missing path or a directory returns false without any log entry.
		if (file.isFile()) {
			fm.setResPath("");
			fm.setName(file.getPath());
			fm.setSize(file.length()+"");
			
			fm.setDestPath(destPath);
			
			RouteNode pn = tree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if (pn == null) {
				logger.error("error :", "PNode is null");
				return flag;
			}
			fm.setDelete("true");
			fm.setPropId(UUID.randomUUID().toString());
			fm.setAsync("true");
			fm.setEvent("bfmsg");
			fm.setStoreOp("");
			fm.setDataTyep(10);
			fm.setAreaId("");
			fm.setRealName(file.getName());
			fm.setUserId("");
			fm.setDestNodeId(dest.getDestNodeId());
			// The local node code is the source node of the transfer.
			fm.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
			
			TongFileProtocolHanlder tp = (TongFileProtocolHanlder) DxpContext
					.getBean("fileprotocol");

			// The result of sendFile is not checked; an exception thrown from it goes up to the
			// catch block in handMsg.
			tp.sendFile(fm, dest,null);
			flag=true;
			logger.info("sent file " + fm.getName());
		}
		return flag;
	}
}
