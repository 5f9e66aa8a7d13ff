/*
 * Reads license tables through LicenseUtil.getLicesneContent from the directory given by
 * getLicensePath, which every reader here calls first. It exposes the node limit, the product
 * version, the whole table and an expiry check, all taken from the DXP license file; only
 * getTLQInfo reads the TLQ file instead.
 */
package com.pelbevia.dip.util;

import com.pelbevia.context.PathUtils;
import com.pelbevia.license.LicenseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {
	
	private static final String DXP_Version_Number="DXP_Version_Number";//DXP版本号
	private static final String Node_MaxNum="Node_MaxNum";//最大节点数
	private static final String LICENSE_NAME="license_dxp.dat";//DXP文件名
	private static final String LICENSE_TLQ="license.dat";//TLQ文件名
	private static Logger logger = LoggerFactory.getLogger(LicenseUtils.class);
	/**
	 * 获取最大可注册处理节点数量
	 * @return
	 */
	public static int getMaxAgentNumber(){
		// A missing Node_MaxNum key gives 0; a present value must be an integer string or parseInt
		// throws.
		String licensePath=getLicensePath();
		 Hashtable t=LicenseUtil.getLicesneContent(licensePath, LICENSE_NAME);
		 int num=0;
		 if(t.get(Node_MaxNum)!=null){
			 num=Integer.parseInt(t.get(Node_MaxNum).toString());
		 }
		 return num;
	}
	
	/**
	 * 判断license是否过期
	 * @return 1 有效期内  0 过期  -1版本不匹配或为空  -2产品名称错误
	 */
	public static int isExpired() {
		SimpleDateFormat fortmat=new SimpleDateFormat("yyyy-MM-dd");
		 String licensePath=getLicensePath();
		 Hashtable t=LicenseUtil.getLicesneContent(licensePath, LICENSE_NAME);
			    String projectName=(String)t.get("DXP_Product_Name");
			    logger.info("项目名称："+t.get("project_name"));
			    logger.info("客户名称："+t.get("consumer_name"));
			    logger.info("有效期至："+t.get("end_date"));
			    logger.info("产品名称："+projectName);
			    logger.info("产品版本号："+t.get(DXP_Version_Number));
				String version="";
				// The product name is checked before the version, so a missing name returns -2
				// ahead of every other result.
				if(projectName==null){
					logger.error("The license DXP_Product_Name is wrong.");
					return -2;
				}
		    	if(t.get(DXP_Version_Number)!=null){
		    		version=t.get(DXP_Version_Number).toString().substring(0, 3);
		    		String nodeVersion="3.1.2.0".substring(0, 3);
				    if(!version.equals(nodeVersion)){
				    	logger.error("The dxp license version[{}] not match the node version[{}].",version,nodeVersion);
				    	return -1;
				    }
				    String time="";
				    if(t.get("end_date")!=null){
					    time=t.get("end_date").toString();
					    // An end_date of "-1" means the license never expires.
					    if(time.equals("-1")){
					    	return 1;//永久有效
					    }
					    try {
							// The end date parses to midnight at its start, so the license counts
							// as expired from that midnight on.
							Date date=fortmat.parse(time);
							if (Calendar.getInstance().getTime().after(date)) {
								logger.error("The dxp license has expired.");
								return 0;//license过期
							}else{
								return 1;
							}
						} catch (ParseException e) {
							// An unparsable end date is only logged; control falls through to the
							// final return 1, as it does when end_date is missing.
							logger.error(e.getMessage(),e);
							e.printStackTrace();
						}
				    }
		    	}else{
		    		logger.error("The dxp license version is null.");
		    		return -1;
		    	}
		return 1;
	}
	
	/**
	 * 获取license中版本号
	 * @return
	 */
	public static String getDXPVersion(){
		String licensePath=getLicensePath();
		Hashtable t=LicenseUtil.getLicesneContent(licensePath, LICENSE_NAME);
		String version="";
		if(t.get(DXP_Version_Number)!=null){
    		version=t.get(DXP_Version_Number).toString();
		}
		 return version;
	}
	
	/**
	 * 获取license所有信息
	 * @return
	 */
	public static Hashtable getDXPInfo(){
		 String licensePath=getLicensePath();
		 Hashtable t=LicenseUtil.getLicesneContent(licensePath, LICENSE_NAME);
		 return t;
	}
	
	/**
	 * 获取TLQ版本里面信息
	 * @return
	 */
	public static Hashtable getTLQInfo(){
		 String licensePath=getLicensePath();
		 Hashtable t=LicenseUtil.getLicesneContent(licensePath, LICENSE_TLQ);
		 return t;
	}
	
	public static String getLicensePath(){
		// Every occurrence of "Node-Agent" in the local path is removed.
		String licensePath=PathUtils.getLocalPath().replace("Node-Agent","");
		return licensePath;
	}
	
	public static void main(String[] args) {
		System.out.println(getLicensePath());
		System.out.println(getDXPVersion());
		
		System.out.println(isExpired());
	}
}
