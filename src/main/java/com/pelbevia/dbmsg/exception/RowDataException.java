/*
 * Holds an error message and a primary-key description for one failed row, plus a list of row
 * metadata. Equality and hashing use only the key description, so hash-based collections keep one
 * entry per key.
 */
package com.pelbevia.dbmsg.exception;

import com.pelbevia.dip.schedule.source.message.RowMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RowDataException {

	private String message;//异常信息
	private String pkInfo;//主键信息
	
	/**
	 * Starts empty rather than null; setList replaces the reference with whatever list it is
	 * given.
	 */
	private List<RowMetaData> list = new ArrayList<RowMetaData>();
	
	
	public RowDataException(String message, String pkInfo) {
		this.message = message;
		this.pkInfo = pkInfo;
	}

	public List<RowMetaData> getList() {
		return list;
	}

	public void setList(List<RowMetaData> list) {
		this.list = list;
	}

	public String getMessage() {
		return message;
	}

	public String getPkInfo() {
		return pkInfo;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPkInfo(String pkInfo) {
		this.pkInfo = pkInfo;
	}
	
	/**
     * 重写比较
     */
    @Override
    public boolean equals(Object obj){
    	if (!(obj instanceof RowDataException)) {
    		return false;
    	}
    	RowDataException data = (RowDataException)obj;
        // Two null keys compare equal; message and list never affect equality.
        return Objects.equals(pkInfo, data.getPkInfo());
    }

    @Override
    public int hashCode(){
        return Objects.hashCode(pkInfo);
    }
	
}
