/*
 * Row of column metadata bound for a destination, with its destination name, source id, error
 * text, primary-key values and file attachments. It can be built from a plain RowData by wrapping
 * each column. It converts to bytes and back through Java serialization: toSotreBytes writes the
 * object, which calls writeExternal, and forBytes reads it through the no-argument constructor and
 * readExternal. Only destName, destSourceId, opType and columns are carried; after decoding,
 * errorInfo and pkInfo are null and fileAttch is a new empty map.
 */
package com.pelbevia.dip.schedule.source.message;

import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowMetaData extends RowData<ColumnMetaData> implements Externalizable, Cloneable{
	private static final long serialVersionUID = 8572022786272668095L;
	private static final Logger logger = LoggerFactory.getLogger(RowMetaData.class);
	private String destName;
	private String destSourceId;
	private String errorInfo;//data错误信息记录
	
//	需要更新，删除的数据，需要保存主键信息和主键值
	private Map<String,Object> pkInfo;
	
	private Map<String, Object> fileAttch = new HashMap<String, Object>();
	
	
	/**
	 * Deserialization of an Externalizable calls this public no-argument constructor before
	 * readExternal, so the field initializer gives fileAttch an empty map.
	 */
	public RowMetaData() {
	}
	
	/**
	 * Copies the operation type and wraps each source column in a ColumnMetaData, in the same
	 * order; the destination fields and pkInfo stay unset.
	 */
	public RowMetaData(RowData<ColumnData> rowData) {
		setOpType(rowData.getOpType());
		for (ColumnData column : rowData.getColumns()) {
			ColumnMetaData metaColumn = new ColumnMetaData(column);
			getColumns().add(metaColumn);
		}
	}
	
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public String getDestName() {
		return destName;
	}
	public void setDestName(String destName) {
		this.destName = destName;
	}
	public String getDestSourceId() {
		return destSourceId;
	}
	public void setDestSourceId(String destSourceId) {
		this.destSourceId = destSourceId;
	}
	public Map<String, Object> getPkInfo() {
		return pkInfo;
	}
	public void setPkInfo(Map<String, Object> pkInfo) {
		this.pkInfo = pkInfo;
	}
	
	public Map<String, Object> getFileAttch() {
		return fileAttch;
	}
	public void setFileAttch(Map<String, Object> fileAttch) {
		this.fileAttch = fileAttch;
	}


	/**
	 * The order written here is the format: readExternal reads the same four objects in the same
	 * order, so a field added to one method must be added to the other.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.destName);
		out.writeObject(this.destSourceId);
		out.writeObject(getOpType());
		out.writeObject(getColumns());
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		//按数据顺序写入的顺序读出
		String destName = (String)in.readObject();
		String destSourceId = (String)in.readObject();
		String opType = (String)in.readObject();
		List<ColumnMetaData> columns = (List<ColumnMetaData>) in.readObject();
		
		this.setDestName(destName);
		this.setDestSourceId(destSourceId);
		this.setOpType(opType);
		this.setColumns(columns);
		
	}
	@Override
	public byte[] toSotreBytes() {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			return bos.toByteArray();
		} catch (Exception e) {
			logger.error("encode byte[] error :",e);
			// Encoding failures are logged and turned into an empty array rather than an
			// exception, so callers see a length of 0 as the sign of failure.
			return new byte[0];
		}finally{
			try {
				if (bos!=null) {
					bos.close();
				}
				bos = null;
				if (oos!=null) {
					oos.close();
				}
				oos = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public RowMetaData forBytes(byte[] bb) throws Throwable {
		ObjectInputStream ois = null;
		// A null input gives null; any decoding error is logged and rethrown unchanged.
		if (bb == null) {
			return null;
		}
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(bb));
			return (RowMetaData)ois.readObject();
		} catch (Throwable e) {
			logger.error("decode byte[] error :",e);
			throw e;
		}finally{
			try {
				if (ois!=null) {
					ois.close();
				}
				ois = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Prints the stack trace and returns null if cloning is refused; otherwise returns the object
	 * from clone().
	 */
	public RowMetaData copySelf() {
		try {
			return (RowMetaData) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Example: destName t, one key id=7 and one column id=7 give
		// "destName:t,destSourceId:null,opType:<op>,errorInfo:null,pkInfo:{id[7],},,columns:{id[7],}".
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder().append("destName:").append(destName).toString());
		sb.append(new StringBuilder().append(",destSourceId:").append(destSourceId).toString());
		sb.append(new StringBuilder().append(",opType:").append(getOpType()).toString());
		sb.append(new StringBuilder().append(",errorInfo:").append(errorInfo).toString());
		sb.append(",pkInfo:{");
		// A null or empty pkInfo prints as pkInfo:{}.
		if (pkInfo != null && pkInfo.size() > 0) {
			Set<Map.Entry<String, Object>> pentrys = pkInfo.entrySet();
			for (Map.Entry<String, Object> entry : pentrys) {
				String key = entry.getKey();
				String value = String.valueOf(entry.getValue());
				sb.append(new StringBuilder().append(key).append("[").append(value).append("]").toString());
				sb.append(",");
			}
		}
		
		sb.append("},");
		sb.append(",columns:{");
		for (ColumnData data : getColumns()) {
			sb.append(new StringBuilder().append(data.getName()).append("[").append(data.getValue()).append("]").toString());
			sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}
}
