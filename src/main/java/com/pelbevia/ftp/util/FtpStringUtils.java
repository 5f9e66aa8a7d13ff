/*
 * Static helpers for a file-transfer service: parsing numbers that tolerate empty input, finding
 * the local IPv4 address by operating system, generating file names, moving a received file to its
 * stored name, and parsing time strings. storeFilePolicy builds the stored path from a FileMsg and
 * refuses generated paths that resolve outside the destination directory. It then deletes any
 * existing target and tries File.renameTo, falling back to renameTo, which copies and then deletes
 * the source. replacePath re-roots a name under recvPath. The shared SimpleDateFormat objects are
 * guarded: sdf by a synchronized method and timeModels by timeLock.
 */
package com.pelbevia.ftp.util;

import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.ftp.FileMsg;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpStringUtils {

	/**
	 * While this stays null, replacePath returns every name unchanged.
	 */
	private static String recvPath;//用于文件接收后，进行路径的控制。
			
	private static final Logger logger = LoggerFactory.getLogger(FtpStringUtils.class);

	/**
	 * SimpleDateFormat is not thread-safe, so this is only used inside the synchronized
	 * getTempstampFileName; the output is 14 digits, a dot, then 3 millisecond digits.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

	/**
	 * formStringTime tries these in array order and the first successful parse wins, so the most
	 * specific pattern comes first; parse(String) need not consume the whole text, so a looser
	 * later pattern can still accept input with extra trailing characters.
	 */
	private static final SimpleDateFormat[] timeModels = new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS"),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") };

	/**
	 * Serialises use of the shared timeModels formatters, which are not thread-safe.
	 */
	private static ReentrantLock timeLock = new ReentrantLock();

	/**
	 * Null or empty input counts as 0; any other non-numeric text makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public static long getLongValue(String v) {
		if (StringUtils.isEmpty(v))
			v = "0";
		return Long.valueOf(v);
	}

	/**
	 * Same rule as getLongValue: null or empty gives 0, and text outside int range or non-numeric
	 * throws NumberFormatException.
	 */
	public static int getIntValue(String v) {
		if (StringUtils.isEmpty(v))
			v = "0";
		return Integer.valueOf(v);
	}

	/**
	 * The lookup is chosen by the lower-cased os.name: names starting with "window" use the
	 * local-host address, and all others scan eth0; any exception, including a missing os.name,
	 * yields an empty string.
	 */
	public static String getHostIp() {
		try {
			String name = getSystemName();

			if (name.startsWith("window")) {
				return getWindowSystemIp();
			} else {
				return getLinuxSystemIp();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	
	/**
	 *  根据recv.file.path中的路径进行重新拼装重新返回。
	 * @param filename
	 * @return
	 */
	public static String replacePath(String filename) {

		if (recvPath == null) {
			return filename;
		}
		if (StringUtils.isEmpty(filename)) {
			return filename;
		}

		// 返回-1 说明没有路径，单文件名。可以直接拼装返回。
		int len = isFullPath(filename);
		// Only the last path component is kept: with recvPath "/data" on Unix, "a/b/c.txt" has its
		// last separator at index 3, so substring(4) gives "c.txt" and the result is
		// "/data/c.txt"; a bare "c.txt" returns -1 and gives the same result.
		if (len == -1) {
			return recvPath + File.separator + filename;
		} else {
			return recvPath + File.separator + filename.substring(len + 1);
		}
	}

	/**
	 * 获取文件名中最后一个路径分隔符的位置，不包含路径时返回-1
	 * @param fileName
	 * @return
	 */
	public static int isFullPath(String fileName) {
		//如果 /不包含。
		if(fileName.lastIndexOf("/")==-1 ){
			// A backslash is only looked for when no '/' occurs, so in "a\b/c" the '/' at index 3
			// wins over the backslash at index 1.
			return  fileName.lastIndexOf("\\"); 
		}else{
			return  fileName.lastIndexOf("/"); 
		}
	}

	/**
	 * 对系统进行类型区分
	 * @return
	 */
	private static String getSystemName() {
		String name = System.getProperty("os.name");
		if (StringUtils.isNotEmpty(name)) {
			// Lower-cased so callers can match on "window"; a missing property is passed back as
			// null.
			name = name.toLowerCase();
		}
		return name;
	}

	/**
	 * window下获取ip
	 * @return
	 */
	private static String getWindowSystemIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * linux 下获取 ip
	 * @return
	 */
	private static String getLinuxSystemIp() {
		Enumeration<?> e1;
		String ip = "";
		try {
			e1 = NetworkInterface.getNetworkInterfaces();
			while (e1.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) e1.nextElement();
				// Only the interface named exactly eth0 is examined; on hosts without it the
				// result stays empty.
				if (!ni.getName().equals("eth0")) {
					continue;
				} else {
					Enumeration<?> e2 = ni.getInetAddresses();
					while (e2.hasMoreElements()) {
						InetAddress ia = (InetAddress) e2.nextElement();
						// IPv6 addresses are skipped, and the break keeps the first IPv4 address
						// found on eth0.
						if (ia instanceof Inet6Address)
							continue;
						ip = ia.getHostAddress();
						break;
					}
				}
			}
			return ip;
		} catch (Exception e) {
			e.printStackTrace();
			return ip;
		}

	}

	/**
	 * 获取格式化名字
	 * @return
	 */
	public static synchronized String getTempstampFileName() {
		// Two calls within the same millisecond return the same name.
		return sdf.format(new Date());
	}

	/**
	 * 获取格式化名字
	 * @return
	 */
	public static synchronized String getUUIDFileName() {
		// Gives 32 hex characters: the random UUID with its four hyphens removed.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 文件存在路径问题，重名命
	 * @param resource
	 * @param storeName
	 * @param fm
	 */
	public static void storeFilePolicy(File resource, String storeName, FileMsg fm) {
		//判断文件的后缀和原名称
		String realName = fm.getRealName();
		String nameEnd = FtpFileUtils.getFileNameSuffix(realName);
		// namePath is the directory part of the real name, including its trailing separator; it is
		// empty when the name has no File.separator, because lastIndexOf gives -1 and substring(0,
		// 0) is "".
		String namePath = realName.substring(0, fm.getRealName().lastIndexOf(File.separator)+1);
		// If the suffix is ".txt", "in/report.txt" gives nameStr "report", so a UUID name becomes
		// destPath/in/report_<32 hex>.txt; replace removes every occurrence of the suffix, not
		// just the last one.
		String nameStr = realName.substring(realName.lastIndexOf(File.separator)+1).replace(nameEnd, "");

		if (fm.isUUID()) {
			storeName = fm.getDestPath() + File.separator + namePath + nameStr + "_" + getUUIDFileName() + nameEnd;
		}

		// With both flags set, the timestamp name overrides the UUID name; with neither set, the
		// caller's storeName is used as given.
		if (fm.isTimestamp()) {
			storeName = fm.getDestPath() + File.separator + namePath + nameStr + "_" + getTempstampFileName() + nameEnd;
		}

		File newFile = new File(storeName);
		// Only generated names are checked, because they embed the message's real name; a path
		// that resolves outside destPath is logged and the source file is left where it is.
		if ((fm.isUUID() || fm.isTimestamp()) && !isInsideDir(fm.getDestPath() + File.separator, newFile)) {
			logger.error("store file [{}] is outside dest path [{}],process[{}].", new Object[] { storeName, fm.getDestPath(), fm.getPropId() });
			return;
		}
		// An existing target is removed first, since File.renameTo can fail when the destination
		// already exists.
		if (newFile.exists()) {
			newFile.delete();
		}
		boolean b = resource.renameTo(newFile);
		// A failed plain rename, such as one across file systems, falls back to copy-then-delete;
		// a failure there is logged and not rethrown.
		if (!b)// 如果有false的时候。做一次拷贝
		{
			try {
				renameTo(resource, newFile, fm.getPropId());
			} catch (Exception e) {
				logger.error("rename file error",e);
			}
		} else {
			logger.debug("rename file [{}] to [{}] success by file.renameTo,process[{}].", new Object[] { resource.getPath(), storeName, fm.getPropId()});
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; adding the trailing
	 * separator stops a sibling such as "/data/in2" from matching a base of "/data/in". Any
	 * resolution error counts as outside.
	 */
	private static boolean isInsideDir(String base, File file) {
		try {
			String basePath = new File(base).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (Exception e) {
			logger.error("resolve file path error", e);
			return false;
		}
	}

	/**
	 * Tries Timestamp.valueOf first, then each timeModels pattern, and returns null when none
	 * parses; a null input ends with a NullPointerException from the first pattern, since only
	 * ParseException is caught there.
	 */
	public static Timestamp formStringTime(String time) {

		Timestamp tt = null;
		// 如果不支持简单的转换
		try {
			tt = Timestamp.valueOf(time);
			return tt;
		} catch (Exception e) {

			logger.error("when Timestamp.valueOf occur error [{}],now to do other method:", time, e);

			for (int i = 0; i < timeModels.length; i++) {
				try {
					SimpleDateFormat tm = timeModels[i];
					// The lock is taken once per pattern and released in finally, so neither a
					// return nor a failed parse leaves it held.
					timeLock.lock();
					tt = new Timestamp(tm.parse(time).getTime());
					return tt;
				} catch (ParseException e1) {
					logger.error("when formStringTime occur error [{}]:", time, e1);
					continue;
				} finally {
					timeLock.unlock();
				}
			}
		}
		return tt;
	}

	public static boolean isLinux() {
		String name = getSystemName();
		// Any OS name without "window" counts as Linux, so other Unix-like systems return true as
		// well.
		if (name.indexOf("window") == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves a file by copying it: s is deleted only after a successful copy, and a copy failure is
	 * logged and rethrown, so any value this returns is true.
	 */
	public static boolean renameTo(File s, File t, String processId) throws Exception {
		boolean renameFlag = true;
		try {
			FtpFileUtils.copyFile(s.getPath(), t.getPath());
			logger.debug("rename file [{}] to [{}] success,process[{}].", new Object[] { s.getPath(), t.getPath(), processId });
		} catch (Exception e) {
			renameFlag = false;
			logger.error("rename file [{}] to [{}] error,proecss[{}]: ", new Object[] { s.getPath(), t.getPath(), processId }, e);
			throw e;
		} finally {
			if (renameFlag) {
				if (s.exists()) {
					boolean del = s.delete();
					logger.debug("res file delete:[{}].", del);
				}
			}
		}

		return renameFlag;
	}

	/**
	 * 创建目录
	 * 
	 * @param path
	 */
	public static void mkdir(String path) {
		File file = new File(path);
		// mkdirs also creates any missing parent directories, and its boolean result is ignored.
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	public static void checkFileParentExist(String fileName) {
		File dest = new File(fileName);
		checkFileParentExist(dest);
		
	}
	public static void checkFileParentExist(File file) {
		// Missing parent directories are created only when the system configuration allows
		// creating folders; otherwise nothing happens.
		boolean b = MngAgent.getSysConfiger().getCreateFolderBoolean();
		if(!file.getParentFile().exists()){
			if(b)
				file.getParentFile().mkdirs();
		}
	}

	public static void main(String[] args) {
		System.out.println(UUID.randomUUID().toString());
		System.out.println(getUUIDFileName());
	}

}
