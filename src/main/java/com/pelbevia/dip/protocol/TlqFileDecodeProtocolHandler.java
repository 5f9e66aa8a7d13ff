/*
 * Moves a file received over TLQ from its temporary location into the message's destination
 * directory. The target name is decoded from the message bytes and checked so it cannot resolve
 * outside that directory. Any failure is reported as a system monitor record and rethrown wrapped.
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqFileDecodeProtocolHandler implements TongProtocolHandler{
	private static final Logger logger = LoggerFactory.getLogger(TlqFileDecodeProtocolHandler.class) ;
	@Override
	public String getProtocolType() {
		return "tlqfdecode";
	}
	/**
	 * resourceFile is the received copy on disk; it must exist or a FileNotFoundException is
	 * raised and reported.
	 */
	public void decodeFile(FileMsg fm,final String resourceFile) throws Exception {
		// 如果数据目录下有相同的文件名则修改，
		// 目录不存在则自动补齐目录
		File file = null ;
		String destFullPath = "" ;
		try {
			file = new File(resourceFile);
			if (!file.exists()) {
				throw new FileNotFoundException(resourceFile);
			}
			// The name bytes are decoded with the system codec, and backslashes become slashes so
			// that Windows-style subpaths resolve as directories.
			String  fileName = new String(fm.getNameBytes(),DxpContext.getSystemCodec());
			fileName = fileName.replace("\\", "/");	
			destFullPath = fm.getDestPath() + File.separator + fileName;
			final String newName = destFullPath ;
			File child   = new File(destFullPath);
			// The trailing separator keeps a sibling such as /data2 from passing as inside /data.
			// For example, destPath /data with name ../etc/x resolves to /etc/x and is rejected.
			String basePath = new File(fm.getDestPath() + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!child.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("file name outside destination path: " + fileName);
			}
			if(!child.getParentFile().exists()){
				FtpFileUtils.mkDir(child.getParentFile());
			}
			// A new target is taken by renaming; an existing one is handed to storeFilePolicy
			// under the real name.
			if (!child.exists()) {
				FtpFileUtils.reNameFile(file, child, fm.getPropId()) ;
			} else {
				fm.setRealName(fileName);
				FtpStringUtils.storeFilePolicy(file,newName,fm) ;
			}
		} catch (Exception e) {
			logger.error("error not foud file from tlq : ", e);
			// destFullPath is still empty if the failure came before it was built.
			doSysErrorInfo(e.getMessage(), destFullPath, fm);
			throw new Exception("decodeFile error:", e) ;
		}
	}
	private static void doSysErrorInfo(String error, String fileName, FileMsg fm) {
		SystemMonitorData smd = new SystemMonitorData();
		smd.setId(StringUtil.getRandomId());
		smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		smd.setOpTime(new Date());
		smd.setErrorMsg("文件入库失败");
		smd.setMonitorContext(error);
		smd.setFileName(fileName);
		smd.setMngNodeId(fm.getPropId());
		String mtype = MoniObjects.FILEFLOW.getValue();
		// A prop id starting "res_process" gives DBFLOW for data type 0 and FILEFLOW otherwise;
		// any other prop id gives DBSUB.
		if (fm.getPropId().startsWith("res_process")) {
			if ((fm.getDataTyep() == 0)) {
				mtype = MoniObjects.DBFLOW.getValue() ;
			}
		} else {
			mtype = MoniObjects.DBSUB.getValue() ;
		}
		smd.setMonitorType(mtype);
		smd.setFlowStage("tlqfdecode");
		// This overwrites the prop id set above, so the record carries the message's mng node id.
		smd.setMngNodeId(fm.getMngNodeId()); 
		MonitorUtils.doSysMonitor(smd);
	}
}
