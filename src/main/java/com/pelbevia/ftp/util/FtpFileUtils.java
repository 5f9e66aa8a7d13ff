package com.pelbevia.ftp.util;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.dip.beans.LogicNode;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.FileTaskInfo;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.client.FtpClientUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: FtpFileUtils
 * @Description: 文件操作工具类
 * 
 */
public class FtpFileUtils {

	private final static Logger logger = LoggerFactory
			.getLogger(FtpFileUtils.class);

	/** 文件过滤器 */
	private static MyFilter mf = new MyFilter();

	/** 删除临时文件目录 */
	public static String TLQTEMPPATH = System.getProperty("user.dir")
			+ "/tlqtemp/";
	/** 异常文件备份路径 */
	public static String ERRORFILEPATH = System.getProperty("user.dir")
			+ "/errorDataFile/";

	/** 每次发送的文件数量 */
	// 发送文件数量只受num控制，不受调度任务数量控制
	public static int num = -1;
	static {
		
		File path = new File(TLQTEMPPATH);
		if (!path.exists()) {
			
			path.mkdir();
		}
		if(num<0)
		{
			num = MngAgent.getSysConfiger().getFileExtractCount();
		}
	}

	/**
	 * 创建文件的目录结构
	 * 
	 * @param path
	 */
	public static void mkdir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 列出文件并分发 1、注意单一文件下，文件数量太多会有宕机的风险，限制发送数量，不限制文件大小。
	 * 2、递归子目录。
	 * 
	 * */
	public static void listFileName(String resPath, FileTaskInfo info,
			List<Integer> count) {

		File[] allFiles = null;
		File dir = new File(resPath);

		allFiles = dir.listFiles();
		if (allFiles == null || allFiles.length == 0) {
			if (!dir.exists()) {// 配置的资源路径不存在，记录一条异常数据
				Throwable e = new Throwable("目录【" + resPath + "】不存在！");
				sendFileMsgErrorInfo(info, e, resPath);
			}
			return;
		}

		List<TDipPropDestnode> destNodeList = info.getDestNodes();
		boolean newSub = false;
		for (TDipPropDestnode tpd : destNodeList) {

			if (tpd.getStatus() == null) {

				continue;
			}
			if (tpd.getStatus().equals("0")) {

				newSub = true;
				break;
			}
		}

		// 更新批次时间
		if (info.getQueryBatchTime() <= 0) {
			info.setQueryBatchTime(System.currentTimeMillis());
		}
		int i = 0;
		File[] files = null;
		if (info.getOrderlyFlag() == 1) {

			allFiles = fileOrder(allFiles);
		}
		files = listFiles(allFiles, info, mf);
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {

			if (file.isFile()) {

				if (file.length() == 0) {
					logger.debug(
							"file cancel send,file is :[{}],file size of 0 KB",
							file);
					continue;
				}
				String filename = file.getName();
				String taskType = info.getTaskType();// 作业类型
				if (taskType.equals("1") && filename.endsWith("~") && !newSub) {

					continue;// 排除漏剪切的文件
				}
				i++;
				FileMsg fm = new FileMsg();
				fm.setQueryBatchTime(info.getQueryBatchTime());
				fm.setMngNodeId(info.getMngNodeId());// 设置管理节点标识
				fm.setReName(taskType);
				// 内容文件名
				StringBuilder subPath = new StringBuilder(0);
				findSubPath(file, info.getResPath(), subPath);
				// 图片地址前缀 abc/abc /abx
				// 完整路径是d:/QQ/abc/abc/abx/3.jpg
				if (StringUtils.isNotBlank(subPath.toString())) {

					fm.setRealName(subPath.toString() + File.separator
							+ filename);
				} else {
					fm.setRealName(filename);

				}

				subPath = null;
				fm.setResPath(info.getResPath());
				fm.setName(file.getPath());
				fm.setSize(file.length() + "");
				fm.setDestPath(info.getDestPath());
				RouteNode pn = RouteTreeConext.getInstance()
						.getManagerRouteTree()
						.findById(
								MngAgent.getSysConfiger().getLocalNodeCode());
				if (pn == null) {

					logger.error("not foud localNode :["
							+ MngAgent.getSysConfiger().getLocalNodeCode()
							+ "] in the router tree");
					break;// 路由树网络断开
				}
				if (info.getFetchOp() == 0) {
					fm.setDelete("true");
				}
				if (info.getFetchOp() == 1) {
					fm.setBackPath(info.getBackPath());
					fm.setRemove("true");
				}

				fm.setPropId(info.getPropId());// 设置propId
				fm.setAsync("true");
				fm.setEvent("bfmsg");
				fm.setStoreOp(info.getStoreOp());
				fm.setDataTyep(1);
				// 地域和用户id
				fm.setAreaId(info.getAreaId());
				fm.setUserId(info.getUserId());
				// 加入缓存ehcache
				Element e = CacheContext.getInstance().opreateCacheElement(
						new Element(file.getPath(), file.getName()), "add",
						file.getPath());
				if (file.exists() && e != null) {
					info.dispatcheFileMsg(fm);
					count.add(i);
				}
			} else {
				listFileName(file.getPath(), info, count);
			}
		}
		// 如果这次拿下来有子作业才更新主作业数据
		if (newSub) {
			updateDestNodeFlag(info.getTaskId());
		}
	}

	private static void updateDestNodeFlag(String taskId) {

		Map<String, Object> prop = new HashMap<>();
		prop.put("opType", "updateDestNode");
		prop.put("taskId", taskId);
		prop.put("exchangeType", 0);
		prop.put("dataType", 0);
		NIOClient nc = null;
		ControlRequest req = null;
		try {
			// 更新子作业标志为1
			String sqld = "update t_dip_prop_destnode set status=? where task_id = ?";
			int r = SystemJdbcTemplate.executeSqlupdate(sqld, 1, taskId);
			if (r <= 0) {
				return;
			}
			
			LogicNode node = MngAgent.getPlatformTool().qryLogicalNode(
					MngAgent.getSysConfiger().getLocalNodeCode());
			if (node == null) {
				logger.info("The LogicNode is null!NodeCode:[{}]",
						MngAgent.getSysConfiger().getLocalNodeCode());
				return;
			}

			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance()
					.getManagerRouteTree();
			if (managerRouteTree != null) {

				// 发送给管理节点
				String sql = "select mng_node_id mngNodeId from res_task where taskId=?";
				Map<String, Object> result = SystemJdbcTemplate
						.queryUniqueRowFromDB(sql, new Object[]{taskId});
				req = new ControlRequest();
				String mngNodeId = (String) result.get("mngNodeId");
				String routePath = managerRouteTree.findManagerRoutePath(
						node.getId(), mngNodeId,
						RouteConstants.REPORT);
				req.setRoutePath(routePath);
				
				String nodeId = (StringUtil.isEmptyStr(node
						.getParent_node_id())) ? mngNodeId : node
						.getParent_node_id();
				nc = NIOContext.getInstance().buildNIOClient(nodeId);
				req.getProperties().put("upSign", "upSign");
				req.setControlCode("task_0003");
				req.setFromNode(node.getId());
				req.setToNode(mngNodeId);
				req.addAll(prop);
				nc.control(req);

			} else {
				logger.info("The ManagerRouteTree is null!");
			}
		} catch (Exception e) {

			logger.error("transport up request error : ", e);
		}
	}

	/**
	 * 文件重命名
	 * 
	 * @param f
	 * @param path
	 * @param name
	 * @param propId
	 * @return
	 */
	public static boolean reNameFile(File f, String path, String name,
			String propId) throws Exception {
		return reNameFile(
				f,
				new File(path + File.separator + name), propId);
	}

	/**
	 * 文件重命名
	 * @param f
	 * @param d
	 * @param propId
	 * @return
	 */
	public static boolean reNameFile(File f, File d, String propId)
			throws Exception {

		boolean b = f.renameTo(d);// 重命名文件
		logger.debug("The process[{}] deal file [{}] to [{}]:[" + b + "] by file.renameTo.", propId, f.getPath(), d.getPath());
		if (!b) {// 重命名失败，尝试重命名
			logger.debug("file.renameTo failed,now to change method do it.");
			b=FtpStringUtils.renameTo(f, d,propId);
		}
		return b;

	}
	/**
	 * 重命名方法
	 * @param srcFile
	 * @param destFile
	 * @return
	 */
	public static boolean reNameFile(File srcFile,File destFile)throws Exception {
		boolean b = srcFile.renameTo(destFile);// 重命名文件
		logger.debug("The file [{}] to [{}]:[" + b + "] by file.renameTo.", srcFile.getPath(), destFile.getPath());
		if (!b) {// 重命名失败，尝试重命名
			logger.debug("file.renameTo failed,now to change method do it.");
			b=FtpStringUtils.renameTo(srcFile, destFile,null);
		}
		return b;
	}
	/**
	 * 是否删除文件
	 * 
	 * @return
	 */
	public static boolean deleteFileUseTlq() {
		String deletFile = (String) MngAgent.getSysConfiger().getProperty(
				"tongdxp.file.remove");
		if (StringUtils.isEmpty(deletFile)) {
			return false;
		} else {
			return "true".equals(deletFile.trim());
		}
	}

	/**
	 * 是否支持自恢复
	 * 
	 * @return
	 */
	public static boolean recoverFile() {
		String recover = (String) MngAgent.getSysConfiger().getProperty(
				"tongdxp.file.recover");
		if (StringUtils.isEmpty(recover)) {
			return false;
		} else {
			return "true".equals(recover.trim());
		}
	}

	public static synchronized String getFileNameSuff() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 获取文件存储方式.
	 * 
	 * <p>
	 * 				<b>方式作用描述：</b>
	 * 				1.自删模式：文件传输成功后，由TLQ删除存储地址的文件资源.<br/>
	 * 				2.自留模式：文件传输成功后，保留存储地址的文件资源.<br/>
	 * 	</p>
	 * 
	 * @return
	 */
	public static char getTlqFileState() {
		if (deleteFileUseTlq()) {
			return '\u0001';
		} else {
			return '\0';
		}
	}

	private static class MyFilter implements FileFilter {

		private Exception exp;

		public Exception getExp() {
			return exp;
		}

		public boolean accept(File file) {
			exp = null;
			// 检测文件时判断文件是否处于传输状态
			if (file.isFile()) {

				boolean b = FtpClientUtils.hasInsendTask(file.getPath());
				if (b) {
					return false;
				}
				return hasLock(file);
			}
			return true;
		}

		private boolean hasLock(File file) {
			FileLock fl = null;
			FileChannel fc = null;

			try {

				// linux下特殊处理
				if (FtpStringUtils.isLinux()) {
					return checkedLinuxLock(file);
				}

				fc = new RandomAccessFile(file, "rw").getChannel();

				fl = fc.tryLock();
				return fl != null && fl.isValid();
			} catch (Exception e) {

				exp = e;
				e.printStackTrace();
				return false;
			} finally {

				try {
					if (fl != null) {
						fl.release();
					}
					if (fc != null) {
						fc.close();
					}
					fl = null;
					fc = null;
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

	}

	public static void copyFile(String resource, String destFile)
			throws Exception {

		logger.debug("copy file [{}] to [{}].", resource, destFile);
		InputStream read = null;
		OutputStream out = null;
		try {

			FtpStringUtils.checkFileParentExist(destFile);
			read = new FileInputStream(resource);
			out = new FileOutputStream(destFile);

			byte[] bb = new byte[8192];
			int len = 0;
			byte[] copy = null;
			while ((len = read.read(bb)) != -1) {

				copy = Arrays.copyOfRange(bb, 0, len);// 只写入本次读取的长度
				out.write(copy);
			}

			out.flush();

		} catch (Exception e) {

			logger.debug("copy file error:", e);
			throw e;
		} finally {

			try {
				if (read != null) {
					read.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {

			}
		}
	}

	private static boolean checkedLinuxLock(File file) {
		Process pros = null;
		BufferedReader br = null;
		try {

			pros = new ProcessBuilder("lsof", "|", "grep", file.getAbsolutePath())
					.start();

			// 获取进程的标准输出流
			br = new BufferedReader(new InputStreamReader(
					pros.getInputStream()));
			// 读取进程输出的值
			String line = null;
			while ((line = br.readLine()) != null) {
				// 如果存在占用
				if (line.contains(file.getAbsolutePath())) {
					return false;
				}
			}
		} catch (Exception e) {
			if (e instanceof IOException) {
				return true;
			}
			return false;
		} finally {

			try {
				if (br != null) {
					br.close();
				}
				if (pros != null) {
					pros.destroy();
				}
				br = null;
				pros = null;
			} catch (Exception e) {

			}
		}
		return true;
	}
	
	
	public static String getFileNameSuffix(String fileName) {
		if (StringUtils.isEmpty(fileName)) {
			return "";
		}
		if (fileName.lastIndexOf(".") == -1) {
			return "";
		}
		if (fileName.contains(File.separator)
				&& fileName.substring(fileName.lastIndexOf(File.separator))
						.indexOf(".") == -1) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf("."));
	}
	
	public static void mkDir(File parent) {
		if(parent == null || parent.getParentFile() == null) {
			return;
		}
		mkDir(parent.getParentFile());
		if(!parent.exists()) {
			parent.mkdir();
		}
	}
	
	public static int lastIndexOpFileSep(String path) {
		if(StringUtils.isBlank(path)) {
			return -1;
		}
		if(path.lastIndexOf("/") != -1) {
			return path.lastIndexOf("/");
		}
		if(path.lastIndexOf(File.separator) != -1) {
			return path.lastIndexOf(File.separator);
		}
		return -1;
	}
	private static void findSubPath(File current, String oldPath, StringBuilder subPath) {
		if (current==null) {
			return;
		}
		
		if(StringUtils.isBlank(oldPath)) {
			return;
		}
		File parent = new File(oldPath);
		String pp = parent.getPath();
		String sp = current.getParent();
		
		if (pp.equalsIgnoreCase(sp)) {
			return;
		}
		
		findSubPath(current.getParentFile(), oldPath, subPath);
		if (!pp.equalsIgnoreCase(sp)) {
			
			subPath.append(sp.substring(lastIndexOpFileSep(sp)));
		}
		parent = null;
	}

	private static File[] listFiles(File[] allFiles, FileTaskInfo info,
			MyFilter filter) {
		List<File> fileList = checkFiles(allFiles, info, filter);
		return fileList.toArray(new File[fileList.size()]);

	}

	private static File[] fileOrder(File[] files) {
		int fileNum = files.length;
		File[] newOrder = new File[fileNum];
		List<File> list = new ArrayList<>();
		Collections.addAll(list, files);
		if (list != null && list.size() > 0) {
			Collections.sort(list, new Comparator<File>() {
				@Override
				public int compare(File file, File newFile) {
					if (file.lastModified() < newFile.lastModified()) {
						return -1;
					} else if (file.lastModified() == newFile.lastModified()) {
						return 0;
					} else {
						return 1;
					}
				}
			});
		}
		for (int i = 0; i < list.size(); i++) {
			newOrder[i] = list.get(i);
		}
		return newOrder;
	}

	private static List<File> checkFiles(File[] allFiles, FileTaskInfo info,
			MyFilter filter) {
		List<File> fileList = new ArrayList<>();
		int n = 0;
		for (File file : allFiles) {
			if (filter != null && !filter.accept(file)) {
				sendFileMsgErrorInfo(info, filter.getExp(), file.getPath());
			} else {
				if (file.isFile()) {
					if(num > 0) {
						if (n >= num) {
							break;
						}
						if (info.filterCondit(file.getName())) {
							fileList.add(file);
							n++;
						}
					} else {
						if (info.filterCondit(file.getName())) {
							fileList.add(file);
						}
					}
				} else {
					fileList.add(file);
				}
			}
		}
		return fileList;
	}

	private static void sendFileMsgErrorInfo(FileTaskInfo fm, Throwable e,
			String filePatch) {

		if (e == null) {
			return;
		}
		Throwable cause = ExceptionUtils.getCause(e);
		String errMsg = e.getMessage();
		if (cause != null) {
			errMsg = cause.toString();
		}
		SystemMonitorData smd = new SystemMonitorData();
		smd.setId(StringUtil.getRandomId());
		smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		smd.setOpTime(new Date());
		smd.setErrorMsg("文件抽取失败");
		smd.setMonitorContext(errMsg);
		smd.setMoniObjectId(fm.getPropId());
		smd.setMonitorType(MoniObjects.FILEFLOW.getValue());
		smd.setMngNodeId(fm.getMngNodeId());
		MonitorUtils.reportMonitorData(smd);
	}

}
