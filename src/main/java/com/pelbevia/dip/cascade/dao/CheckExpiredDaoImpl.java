/*
 * Cleans up expired exchange records in both directions. getDiscardData asks an up and a down
 * CascadeDAO for expired rows, removeDataRecord deletes those rows by id through the same DAO, and
 * delDataRecourd then deletes the files at the recorded paths. The map keyed "up" and "down"
 * carries the lists between steps, so the paths outlive the row deletion that runs first. One
 * shared instance is built at class load and returned by getIntance.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ExchangeData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckExpiredDaoImpl implements ICheckExpiredDao{
	 
	 private Logger logger = LoggerFactory.getLogger(CheckExpiredDaoImpl.class); 
	 /**
	  * Built during class initialisation; the private constructor keeps this the only instance.
	  */
	 private static final CheckExpiredDaoImpl checkExpired = new CheckExpiredDaoImpl();
	 private CascadeDAO upCascadeDao = new UpCascadeDAOImpl();
	 private CascadeDAO downCascadeDao = new DownCascadeDAOImpl();
	 
	 
	 /**
	  * 过期数据处理 
	  */
	 @Override
	 public void dealExpiredFile() {
		 Map<String, List<ExchangeData>> map = getDiscardData();
		 
		 // Both keys are always present because getDiscardData stores both lists, and the cleanup
		 // runs only if at least one of them is non-empty.
		 if (map.get("up").size() > 0 || map.get("down").size() > 0) {
			 removeDataRecord(map);
		 
			 delDataRecourd(map);
		 }	 
	 }

	 
     /**
      * 获取过期的文件记录信息
      * <p>@return</p>
      */
	 private Map<String, List<ExchangeData>> getDiscardData() {
		List<ExchangeData> uplist = upCascadeDao.getExpiredData();
		List<ExchangeData> downlist = downCascadeDao.getExpiredData();
		
		Map<String, List<ExchangeData>> map = new HashMap<String, List<ExchangeData>>();
		
		map.put("up", uplist);
		map.put("down", downlist);
		
		return map;
	 }
	 
	 /**
	  * 移除过期的文件记录信息
	  * <p>@param map</p>
	  */
	 private void removeDataRecord(Map<String, List<ExchangeData>> map) {
		Set<String> keys = map.keySet();
		
		List<ExchangeData> list = null;
		// The map has exactly two keys, so the else branch handles "down"; an empty list gives an
		// empty id array, which delExpiredDataByIds skips.
		for (String key : keys) {
			if (key.equals("up")) {
				list = map.get("up");
				
				String[] ids = new String[list.size()];
				
				for (int i=0; i<list.size(); i++){
					ids[i] = list.get(i).getId();
				}
				upCascadeDao.delExpiredDataByIds(ids);
				
			}else{
				list = map.get("down");
				
				String[] ids = new String[list.size()];
				
				for (int i=0; i<list.size(); i++){
					ids[i] = list.get(i).getId();
				}
				
				downCascadeDao.delExpiredDataByIds(ids); 
			}
		}
		
	 }
	 
	 /**
	  * 移除过期的文件
	  * <p>@param map</p>
	  */
	 private void delDataRecourd(Map<String, List<ExchangeData>> map) {
		List<ExchangeData> dataDescList = new ArrayList<>();
		dataDescList.addAll(map.get("up"));
		dataDescList.addAll(map.get("down"));
		
		for (ExchangeData data : dataDescList) {
			File file = new File(data.getFilePath());
			if (file.exists()) {
				delAllFiles(file);
			}
			
		}
		
	 }
	 
	 /**
	  * 根据文件路径删除文件
	  * <p>@param file</p>
	  */
	 private void delAllFiles(File file) {
		// Anything that is not a regular file is walked as a directory; only regular files are
		// deleted, so the directories themselves remain.
		if (!file.isFile()) {
			for (File f : file.listFiles()) {
				delAllFiles(f);
			}
		} else {
			logger.info(new StringBuilder("\u65f6\u95f4\uff1a").append(new Date()).append(";\u5220\u9664\u6587\u4ef6:").append(file.getAbsolutePath()).toString());
			file.delete();
		}
		
	 }

	 private CheckExpiredDaoImpl() {}
	 
	 public static CheckExpiredDaoImpl getIntance() {
		 return checkExpired;
	 }
}
