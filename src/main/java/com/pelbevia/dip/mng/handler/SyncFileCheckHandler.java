/*
 * Checks a path on this node's file system for the fileCheck control message. The request's
 * optType chooses the mode: folderCheck returns the names of a directory's entries, filtered by
 * the requested extensions through selectFile, getFileType and containsType. fileCheck only
 * confirms the path is a regular file. Success sets code 1; a missing path, the wrong kind of path
 * or an exception sets -1 with a message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncFileCheckHandler implements IAgentHandler{
	private static final String FILE_CHECK="fileCheck";//文件校验
	private static final String FOLDER_CHECK="folderCheck";//文件夹校验

	private static Logger logger = LoggerFactory.getLogger(SyncFileCheckHandler.class);

	@Override
	public String getHandlerCode() {
		return "fileCheck_007";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		String restNodeId=null;
		String path=null;
		String fileType=null;
		String optType=null;
		try {
			//获取对应的属性值
			restNodeId = (String)request.getProperties().get("restNodeId");
			path=(String) request.getProperties().get("path");
			fileType=(String) request.getProperties().get("fileType");
			optType=(String) request.getProperties().get("optType");
			// A missing path property makes the File constructor throw NullPointerException, which
			// the catch turns into restNodeId:FAIL_EXCEPTION.
			File file = new File(path);
			String msg = "";
			if(file.exists()){
				if(FOLDER_CHECK.equals(optType)){
					if(!file.isFile()){
						String[] fileNames = file.list();
						List<String> list = selectFile(fileNames, fileType);
						resp.setResposneContent(list);
						resp.setResponseCode(1);
					}else{
						resp.setResponseCode(-1);
						msg ="路径为文件路径，非文件夹路径 "+ path;
						resp.setResposneContent(msg);  
						logger.error("error :"+msg);	
					}
				}
				// An optType matching neither constant leaves the response with no code or content
				// set here.
				if (FILE_CHECK.equals(optType)) {
					if(file.isFile()){
						resp.setResponseCode(1);
					}else{
						resp.setResponseCode(-1);
						msg = "路径不是文件路径 "+path;
						resp.setResposneContent(msg);
						logger.error("error :"+msg);
					}
				}
			}else{
				resp.setResponseCode(-1);
				msg ="不存在的路径 "+ path;
				resp.setResposneContent(msg);
				logger.error("error :"+msg);
			}
		} catch (Exception e) {
			logger.error("error SyncFileCheckHandler:",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(restNodeId+":"+"FAIL_EXCEPTION");
		}	
		return resp;
	}
	/**
	 * Returns the extension including its dot, taken from the last dot, so "a.tar.gz" gives ".gz".
	 * A name without a dot gives null and is never selected.
	 */
	private static String getFileType(String fileName){
		if(fileName==null)
			return null;
		int dot = fileName.lastIndexOf(".");
		if(dot==-1)
			return null;
		return fileName.substring(dot);
	}
	/**
	 * 选择文件夹下指定类型的文件名
	 */
	private static List<String> selectFile(String[] fileNames,String fileType){
		List<String> list = new ArrayList<String>();
		if(fileNames.length==0){
			return list;
		}
		// An empty type filter returns every entry name unfiltered.
		if(StringUtil.isEmptyStr(fileType)){
			for(String s : fileNames){
				list.add(s);
			}
			return list;
		}
		for(String s : fileNames){
			String type = getFileType(s);
			if(type!=null && containsType(fileType, type)){
				list.add(s);
			}
		}
		return list;
	}
	/**
	 * Counts a hit only when type appears as a whole item inside fileType: it must end the string
	 * or be followed by a character that is not a letter, digit or dot. With fileType ".txt,.xml",
	 * ".txt" matches because ',' follows at index 4. ".tx" is followed by 't' and later searches
	 * find nothing, so it gives false.
	 */
	private static boolean containsType(String fileType, String type){
		int from = fileType.indexOf(type);
		while(from!=-1){
			int end = from + type.length();
			if(end==fileType.length() || !(Character.isLetterOrDigit(fileType.charAt(end)) || fileType.charAt(end)=='.')){
				return true;
			}
			from = fileType.indexOf(type, from+1);
		}
		return false;
	}
	/**
	 * Prints, for a fixed local path, whether it exists and, if it is a directory, whether each
	 * entry is a file or a folder; handMsg does not call it.
	 */
	public static void main(String[] args) {
		String path="d:\\Tongtech\\hh.txt";
		File f = new File(path);
		if(f.exists()){
			System.out.println("存在");
			if(!f.isFile()){
				String[] str = f.list();
				for(String s:str){
					File fi = new File(path+"\\"+s);
					if(fi.isFile()){
						System.out.println(s+"是文件  *******");
					}else{
						System.out.println(s+"是文件夹 ");
					}
				}
			}
		}
	}
}
