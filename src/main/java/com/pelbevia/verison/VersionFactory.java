/*
 * Keeps a cached list of Version entries built by scanning the subdirectories of a "version"
 * directory beside the process's working directory. getInstance creates the single instance and
 * scans on first use, then rescans only when the last scan is more than refreshTime minutes old.
 * getNewInstance always rescans. Before each rescan, the previous list is copied into copyList, so
 * callers can compare the previous scan with the current one.
 */
package com.pelbevia.verison;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本管理类
 */
public class VersionFactory {

	private static final Logger logger = LoggerFactory.getLogger(VersionFactory.class);
	
	private static VersionFactory vf;

	/**
	 * Time of the last scan, shared by getInstance and getNewInstance to decide when the cache has
	 * expired.
	 */
	private static Date date;

	/**
	 * Given in minutes; getInstance converts it to milliseconds (1 × 60 × 1000 = 60000).
	 */
	private static int refreshTime = 1;// 缓存过期时间1分钟

	private List<Version> list = new ArrayList<Version>();
	private List<Version> copyList = new ArrayList<Version>();

	// 获取版本的路径
	public static String  versionNodePath="";
	static{		
		// For example, a working directory of /opt/app/bin gives /opt/app/version.
		String path=System.getProperty("user.dir");
		File filePath=new File(path);	
		versionNodePath = filePath.getParent()+File.separator+"version";
	}
		
	
	private VersionFactory() {		
	}

	public static synchronized VersionFactory getInstance() {		
		logger.debug("start init versionNodePath:"+versionNodePath);
		if (vf == null) {
			vf = new VersionFactory();			
			try {
				vf.init(versionNodePath);
				date = Calendar.getInstance().getTime();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		} else {
			/**
			 * 判断缓存是否过期，如果过期则在此更新缓存
			 */
			if ((Calendar.getInstance().getTimeInMillis() - date.getTime()) > (refreshTime * 60 * 1000)) {
				// With refreshTime 1, a call 61 seconds after the last scan rescans, while a call
				// at 59 seconds returns the cached lists unchanged.
				vf.init(versionNodePath);
				date = Calendar.getInstance().getTime();
			}
		}
		return vf;
	}
	
	/**
	 * Unlike getInstance, this ignores the cache age and rescans on every call.
	 */
	public static synchronized VersionFactory getNewInstance() {				
		if(vf==null) {
			vf = new VersionFactory();
		}		
		try {
			vf.init(versionNodePath);
			  date = Calendar.getInstance().getTime();
		} catch (Exception e) {			
			e.printStackTrace();
		}			
		return vf;
	}
	

	private void init(String path) {
		logger.debug("init version path="+path);
		
		// copyList must be filled before list is cleared, or the previous scan would be lost. Both
		// lists are changed in place, so references returned by getList and getCopyList see the
		// change.
		copyList.clear();
		copyList.addAll(list);
		
		list.clear();	
		File file = new File(path);
		// A missing version directory is created and the list is left empty; copyList still holds
		// the previous scan.
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
			logger.debug("init version " + file.getPath() + " is not exists "+list.size());
			return;
		}
		File[] files = file.listFiles();
		logger.debug("version " + path + " has children :" + files.length);
		for (File vFileDir : files) {
			logger.debug("version file:" + vFileDir.getPath());
			// Plain files directly under the version directory are skipped; only subdirectories
			// produce entries.
			if (vFileDir.isDirectory()) {
				Version version = new Version();
				try {
					File[] zipFiles = vFileDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// The match is case-sensitive on ".zip" and also accepts names ending
							// in "_ready.zip".
							if (pathname.getName().endsWith(".zip")) {
								return true;
							}
							return false;
						}
					});
					if(zipFiles.length==1){
						File vFile=zipFiles[0];
						if(vFile.exists()&&vFile.isFile()) {
							version.setMd5(MD5Filter.getMd5ByFile(vFile));	
						}						
						String fileName = vFile.getName();
						// For example, "2.1_ready.zip" gives version "2.1" with ready set to true,
						// and "2.1.zip" gives "2.1" with ready left unset.
						if(fileName.endsWith("_ready.zip")) {
							version.setVersion(fileName.substring(0, fileName.indexOf("_ready.zip")).toString());
							version.setReady(true);
						}else {
							version.setVersion(fileName.substring(0, fileName.length()-4).toString());
						}
						version.setFile(vFile);
					}else {
						// A Version with an error message and no file is still added to the list.
						if(zipFiles.length == 0) {
							version.setErrorMsg("path:[" + vFileDir + "] no zip file!");	
						}
						if(zipFiles.length > 1) {
							version.setErrorMsg("path:[" + vFileDir + "] have more than one zip file!");
						}
					}											
				} catch (Exception e) {
					// Any failure while listing or hashing is recorded as the entry's error
					// message instead of stopping the scan.
					version.setErrorMsg(e.getMessage());
				}				
				list.add(version);
			}			
		}
		logger.debug("init version success."+list.size());
	}



	/**
	 * Works only on local lists and never touches the factory. It prints 0, because copyList is
	 * filled before list receives its two elements.
	 */
	public static void main(String[] args) {
		List<Version> list=new ArrayList<Version> ();
		List<Version> copyList=new ArrayList<Version> ();
		Version version1=new Version();
		version1.setVersion("01");
		Version version2=new Version();
		version2.setVersion("02");
		copyList.addAll(list);
		copyList.clear();
		copyList.addAll(list);
		
		list.add(version1);
		list.add(version2);
		
		System.out.println(copyList.size());
		
	}



	/** 
	 * @return list 
	 */
	public List<Version> getList() {
		return list;
	}


	/** 
	 * @param list the list to set 
	 */
	public void setList(List<Version> list) {
		// Replaces the list reference; the next scan clears and refills whatever list was set
		// here.
		this.list = list;
	}


	/** 
	 * @return copyList 
	 */
	public List<Version> getCopyList() {
		return copyList;
	}


	/** 
	 * @param copyList the copyList to set 
	 */
	public void setCopyList(List<Version> copyList) {
		this.copyList = copyList;
	}
}
