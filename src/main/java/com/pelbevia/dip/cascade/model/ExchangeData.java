/*
 * Bean for one exchange file record, carrying size, row count, path, compression flag and read and
 * discard times on top of the fields inherited from CascadeBaseData. The constructor gives each
 * new instance its own id. toString lists the fields, inherited ones included, in one bracketed
 * line.
 */
package com.pelbevia.dip.cascade.model;

import java.sql.Timestamp;
import java.util.UUID;

public class ExchangeData extends CascadeBaseData {

	private String mngId; // 管控控制指令ID
	/**
	 * fileSize and dataCount are primitives and read as 0 until they are set.
	 */
	private long fileSize; // 下发文件大小
	private long dataCount; // 数据条数
	private String filePath; // 分发文件路径(此路径是源本地文件交换节点的路径)
	/**
	 * Left unset, compress is 0, which the trailing comment defines as uncompressed.
	 */
	private int compress; // 是否压缩(0：不压缩，1：压缩)
	private Timestamp discardTime; // 进行清理操作动作的时间
	private Timestamp lastReadTime; // 进行读取文件操作的最终时间
	private String originFileName; // 集成交换管控指令下发的源文件名

	/**
	 * Each construction assigns a fresh random UUID string to the inherited id, so separately
	 * created instances get distinct ids unless one is overwritten later.
	 */
	public ExchangeData() {
		super();
		this.id = UUID.randomUUID().toString();
	}

	public String getMngId() {
		return mngId;
	}

	public void setMngId(String mngId) {
		this.mngId = mngId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDataCount() {
		return dataCount;
	}

	public void setDataCount(long dataCount) {
		this.dataCount = dataCount;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getCompress() {
		return compress;
	}

	public void setCompress(int compress) {
		this.compress = compress;
	}

	public Timestamp getDiscardTime() {
		return discardTime;
	}

	public void setDiscardTime(Timestamp discardTime) {
		this.discardTime = discardTime;
	}

	public Timestamp getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(Timestamp lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public String getOriginFileName() {
		return originFileName;
	}

	public void setOriginFileName(String originFileName) {
		this.originFileName = originFileName;
	}

	@Override
	public String toString() {
		// Unset object fields print as the text null and unset numbers as 0, so a fresh instance
		// shows its UUID id followed by mngId=null, fileSize=0 and so on.
		StringBuffer sb = new StringBuffer();
		sb.append("ExchangeData[").append(new StringBuilder("id=").append(id).toString())
				.append(new StringBuilder(",mngId=").append(mngId).toString())
				.append(new StringBuilder(",type=").append(type).toString()).append(new StringBuilder(",fileSize=").append(fileSize).toString())
				.append(new StringBuilder(",dataCount=").append(dataCount).toString())
				.append(new StringBuilder(",filePath=").append(filePath).toString())
				.append(new StringBuilder(",targetCode=").append(targetCode).toString())
				.append(new StringBuilder(",compress=").append(compress).toString())
				.append(new StringBuilder(",operatStat=").append(operatStat).toString()).append(new StringBuilder(",originFileName=").append(originFileName).toString())
				.append(new StringBuilder(",createTime=").append(createTime).toString())
				.append(new StringBuilder(",discardTime=").append(discardTime).toString())
				.append(new StringBuilder(",lastReadTime=").append(lastReadTime).toString()).append("]");

		return sb.toString();
	}
}
