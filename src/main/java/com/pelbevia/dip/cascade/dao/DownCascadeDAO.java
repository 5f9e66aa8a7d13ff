/*
 * Declares down-side operations: moving a file from oldPath to newPath, deleting an unpacked file,
 * and inserting exchange records and control records, the latter singly or as a list.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;

import java.util.List;

public interface DownCascadeDAO {
	
	String moveDxpToCas(String oldPath, String newPath);

	boolean delDxpFile(String unpackFile);
 
	void insertExchangeData(ExchangeData exchangeData);

	void insertControlData(ControlData controlData);

	void insertControlDataList(List<ControlData> controlDatas);

}
