/*
 * Describes one file transfer and serializes it to and from a text header of "key: value" lines
 * that ends in a blank line, using the key strings from FileContent. toByte writes the non-empty
 * string fields plus the two int fields. fromString passes each parsed line through warpObject
 * into the matching setter, so only those fields survive a round trip, while tempFile, storeOp,
 * areaId, userId, logId, cascade data and the other extra fields stay local. buildSmallMsg and
 * copySelf are two further ways to derive a second message from this one.
 */
package com.pelbevia.ftp;

import com.pelbevia.context.DxpContext;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * 表示文件的具体描述
 * 
 */
public class FileMsg implements Serializable, Cloneable {

	private static final long serialVersionUID = -3095947377805794814L;

	private String resPath;
	private String destPath;
	private String backPath;
	private String name;
	/**
	 * Kept as text; toByte writes it unchanged and nothing here parses it as a number.
	 */
	private String size;

	private String event;
	/**
	 * These flags are strings, read by isAsync, isDelete and isRemove, which treat only the exact
	 * text "true" as set.
	 */
	private String async;

	private String delete; // 是否删除上层目录
	private String remove;

	/**
	 * Null or empty until read; getStartPoint then fills in "0".
	 */
	private String startPoint;
	private String tempFile;
	private String propId;
	
	//dipTransfer
	private String resNodeId;
	private String destNodeId;
	private String realName;
	/**
	 * Filled by buildSmallMsg from realName, encoded with the system codec.
	 */
	private byte[] nameBytes;//文件名的字节码
	private String storeOp;
	/**
	 * Always written by toByte, so the default 0 is sent even when it was never set.
	 */
	private int dataTyep;
	private int tranSign;
	
	private String areaId;
	private String userId; //用于审计使用
	private String logId;
	private boolean isEnd=false;
	
	private String  reName;
	private long queryBatchTime; //用于扫描时创建文件使用
	private String mngNodeId;// 用于大厅端，指定下载的节点
	
	//级联数据
	private String  cascadeType;// 用于表示cascade的传输类型
	/**
	 * Each instance starts with its own empty map, but a clone shares it with the original.
	 */
	private Map<String, Object> cascadeData = new HashMap<String, Object>(); 

	public FileMsg() {
	}
	
	/**
	 * 公用构造 用于客户端的下载
	 * 
	 * @param resPath
	 *            源地址
	 * @param destPath
	 *            目的地址
	 * @param name
	 *            文件名称
	 * @param size
	 *            文件大小
	 */
	public FileMsg(String resPath, String destPath, String name, String size) {
		// Download form: the back path is empty, so toByte omits it; event is "readfile", async is
		// on, and delete and remove are off.
		this(resPath, destPath, "", name, size, "readfile",
				"true", "false",
				"false");
	}

	/**
	 * 公用构造
	 * 
	 * @param resPath
	 *            源地址
	 * @param destPath
	 *            目的地址
	 * @param name
	 *            文件名称
	 * @param size
	 *            文件大小
	 * @param event
	 *            读取事件
	 * @param async
	 *            是否异步
	 * @param delete
	 *            是否删除上层文件夹
	 * @param remove
	 *            是否删除源文件
	 */
	public FileMsg(String resPath, String destPath, String backPath,
			String name, String size, String event, String async,
			String delete, String remove) {
		this.resPath = resPath;
		this.destPath = destPath;
		this.backPath = backPath;
		this.name = name;
		this.size = size;
		this.event = event;
		this.async = async;
		this.delete = delete;
		this.remove = remove;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getBackPath() {
		return backPath;
	}

	public void setBackPath(String backPath) {
		this.backPath = backPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getAsync() {
		return async;
	}

	public void setAsync(String async) {
		this.async = async;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	public String getRemove() {
		return remove;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}

	public byte[] toByte() {
		StringBuilder sb = new StringBuilder();
		// Each line is key, colon, space, value and CRLF; null or empty strings are skipped so the
		// reader never sees an empty value for them.
		if (!StringUtils.isEmpty(resPath))
			sb.append(FileContent.RESPATH).append(": ").append(resPath).append("\r\n");
		if (!StringUtils.isEmpty(destPath))
			sb.append(FileContent.DESTPATH).append(": ").append(destPath)
					.append("\r\n");
		if (!StringUtils.isEmpty(backPath))
			sb.append(FileContent.BACK).append(": ").append(backPath)
					.append("\r\n");
		if (!StringUtils.isEmpty(name))
			sb.append(FileContent.FILENAME).append(": ").append(name)
					.append("\r\n");
		if (!StringUtils.isEmpty(size))
			sb.append(FileContent.SIZE).append(": ").append(size).append("\r\n");
		if (!StringUtils.isEmpty(event))
			sb.append(FileContent.EVENT).append(": ").append(event)
					.append("\r\n");
		if (!StringUtils.isEmpty(async))
			sb.append(FileContent.ASYNC).append(": ").append(async)
					.append("\r\n");
		if (!StringUtils.isEmpty(delete))
			sb.append(FileContent.DELETE).append(": ").append(delete)
					.append("\r\n");
		if (!StringUtils.isEmpty(remove))
			sb.append(FileContent.REMOVE).append(": ").append(remove)
					.append("\r\n");
		if (!StringUtils.isEmpty(startPoint))
			sb.append(FileContent.STARTP).append(": ").append(startPoint)
					.append("\r\n");
		if (!StringUtils.isEmpty(propId))
			sb.append(FileContent.PROPID).append(": ").append(propId)
					.append("\r\n");
		
		if (!StringUtils.isEmpty(resNodeId))
			sb.append(FileContent.RESNODEID).append(": ").append(resNodeId)
					.append("\r\n");
		if (!StringUtils.isEmpty(destNodeId))
			sb.append(FileContent.DESTNODEID).append(": ").append(destNodeId)
					.append("\r\n");
		if (!StringUtils.isEmpty(realName))
			sb.append(FileContent.REALNAME).append(": ").append(realName)
					.append("\r\n");
		// The int fields are written unconditionally; tranSign uses a literal key because
		// FileContent has no constant for it.
		sb.append(FileContent.DATATYPE).append(": ").append(dataTyep)
		.append("\r\n");
		sb.append("tranSign").append(": ").append(tranSign)
		.append("\r\n");
		// The extra CRLF leaves a blank line that marks the end of the header.
		sb.append("\r\n");
		// Encoded with the platform default charset, so the receiving side must decode the bytes
		// with the same one.
		return sb.toString().getBytes();
	}

	public FileMsg fromString(String msg) {
		// The \r and \n characters each act as a delimiter and empty tokens are skipped, so the
		// blank terminator line produces nothing.
		StringTokenizer st = new StringTokenizer(msg, "\r\n");
		while (st.hasMoreTokens()) {
			String m = st.nextToken();
			if (!StringUtils.isEmpty(m)) {

				// Each line must hold ": " followed by a value; when a value itself contains ": ",
				// only the part before it is kept.
				String[] ret = m.split(": ");
				String key = ret[0].trim();
				String value = ret[1].trim();
				warpObject(key,value);
			}

		}
		st = null;
		msg = null;
		// The fields of this instance are updated in place and the same instance is returned, so
		// the call can be chained on a fresh FileMsg.
		return this;
	}
	
	private void warpObject(String key, String value) {
		// Unknown keys are ignored. The two int keys go through Integer.valueOf, so non-numeric
		// text throws NumberFormatException.
		if (FileContent.RESPATH.equals(key))
			setResPath(value);
		else if (FileContent.DESTPATH.equals(key))
			setDestPath(value);
		else if (FileContent.BACK.equals(key))
			setBackPath(value);
		else if (FileContent.FILENAME.equals(key))
			setName(value);
		else if (FileContent.SIZE.equals(key))
			setSize(value);
		else if (FileContent.EVENT.equals(key))
			setEvent(value);
		else if (FileContent.ASYNC.equals(key))
			setAsync(value);
		else if (FileContent.DELETE.equals(key))
			setDelete(value);
		else if (FileContent.REMOVE.equals(key))
			setRemove(value);
		else if (FileContent.STARTP.equals(key))
			setStartPoint(value);
		else if (FileContent.PROPID.equals(key))
			setPropId(value);
		else if (FileContent.RESNODEID.equals(key))
			setResNodeId(value);
		else if (FileContent.DESTNODEID.equals(key))
			setDestNodeId(value);
		else if (FileContent.REALNAME.equals(key))
			setRealName(value);
		else if (FileContent.DATATYPE.equals(key))
			setDataTyep(Integer.valueOf(value));
		else if ("tranSign".equals(key))
			setTranSign(Integer.valueOf(value));
	}

	/**
	 * Null, or any text other than lowercase "true", gives false.
	 */
	public boolean isDelete() {
		return "true".equals(delete);
	}

	public boolean isAsync() {
		return "true".equals(async);
	}

	public boolean isRemove() {
		return "true".equals(remove);
	}

	public String getStartPoint() {
		
		// An empty start point is replaced by "0" and stored, so this getter never returns null or
		// empty, and later reads see "0" too.
		if(StringUtils.isEmpty(startPoint))
			startPoint = "0";
		return startPoint;
	}

	public void setStartPoint(String startPoint) {
		this.startPoint = startPoint;
	}

	public String getTempFile() {
		return tempFile;
	}

	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so cascadeData and nameBytes are shared with the
		// copy.
		return super.clone();
	}
	
	public Object copySelf(){
		try {
			// The class implements Cloneable, so Object.clone does not throw here and the null
			// return is not reached through it.
			return this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getResNodeId() {
		return resNodeId;
	}

	public void setResNodeId(String resNodeId) {
		this.resNodeId = resNodeId;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getStoreOp(){
		return storeOp;
	}

	public void setStoreOp(String storeOp){
		this.storeOp = storeOp;
	}

	/**
	 * storeOp is compared case-sensitively with "uuid" here and "timestamp" below; null matches
	 * neither.
	 */
	public boolean isUUID() {
		return "uuid".equals(storeOp);
	}
	
	public boolean isTimestamp() {
		return "timestamp".equals(storeOp);
	}

	public int getDataTyep() {
		return dataTyep;
	}

	public void setDataTyep(int dataTyep) {
		this.dataTyep = dataTyep;
	}

	public int getTranSign() {
		return tranSign;
	}

	public void setTranSign(int tranSign) {
		this.tranSign = tranSign;
	}

	public static void main(String[] args) {
		// Round-trip demo: serialize, parse into an empty FileMsg and print it, which shows
		// Object's default form because this class defines no toString.
		FileMsg msg = new FileMsg("a:/test", "c:/test", "e:/test", "a.txt",
				"1098", "readaction", "true",
				"true", "false");
		byte[] cont = msg.toByte();
		System.out.println(cont.length);

		FileMsg fn = new FileMsg();
		fn.fromString(new String(cont));
		System.out.println(fn);
	}

	
	/**
	 * Copies only routing and audit fields into a new message and encodes realName into nameBytes,
	 * so realName must be non-null. An unsupported codec name leaves nameBytes null after the
	 * stack trace is printed.
	 */
	public FileMsg buildSmallMsg(){
		FileMsg fm = new FileMsg();
		fm.setStoreOp(this.getStoreOp());
		fm.setDestPath(this.getDestPath());
		fm.setDataTyep(this.dataTyep);
		fm.setAreaId(this.getAreaId());
		fm.setUserId(this.getUserId());
		fm.setLogId(this.logId);
		fm.setResNodeId(this.resNodeId);
		fm.setDestNodeId(this.destNodeId);
		fm.setMngNodeId(this.getMngNodeId());
		try {
			fm.setNameBytes(this.getRealName().getBytes(DxpContext.getSystemCodec()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if("cascade".equals(this.getCascadeType())){
			fm.setCascadeType(this.getCascadeType());
			// putAll copies the entries into the new message's own map, so later puts or removals
			// in either map do not affect the other, though the value objects are shared.
			fm.getCascadeData().putAll(this.getCascadeData());
		}
		return fm;
	}
	
	public byte[] getNameBytes() {
		return nameBytes;
	}

	public void setNameBytes(byte[] nameBytes) {
		this.nameBytes = nameBytes;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public String getReName() {
		return reName;
	}

	public void setReName(String reName) {
		this.reName = reName;
	}

	public long getQueryBatchTime() {
		return queryBatchTime;
	}

	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}

	public Map<String, Object> getCascadeData() {
		return cascadeData;
	}

	public void setCascadeData(Map<String, Object> cascadeData) {
		// Replaces the map reference outright, so the caller's map is then shared with this
		// message.
		this.cascadeData = cascadeData;
	}
}
