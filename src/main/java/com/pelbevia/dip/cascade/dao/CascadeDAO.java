/*
 * Declares the persistence operations on control records and their exchange records: inserting
 * them, reading those still unread, changing their operation status, recording file paths, and
 * finding and deleting expired exchange records. BaseCascadeDAOImpl implements it, and its up/down
 * setting decides the data source and, for some calls, the tables.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;

import java.util.List;

public interface CascadeDAO {
	
	void insertUpControlData(ControlData controlData);
	
	List<ExchangeData> findExcDatasByPubId(String pubId); 
	/**
	 * <p>@param id
	 * <p>@param destination</p>
	 */
	void updateFilePath(String id, String destination);
	

	long expiredCount();

	void delExpiredDataByIds(String[] ids);

	List<ExchangeData> getExpiredData();

	List<ControlData> getUnReadControlData();

	ControlData getUnReadControlDataById(String id);  
	
	ControlData getUnReadControlDataByPubId(String pubId);  

	List<ExchangeData> getUnReadExchangeData();

	ExchangeData getUnReadExchangeDataById(String id);

	List<ExchangeData> getUnReadExchangeDataByMngId(String mngId);

	void updateControlDataOperatStatById(String id, int newOperatStat);
	
	void updateControlDataOperatStatByPubId(String pubId , int newOperatStat);

	void updateExchangeDataOperatStatById(String id, int newOperatStat);

	void updateExchangeDataOperatStatByMngId(String mngId, int newOperatStat);

	/**
	 * ids is one string holding several ids, which BaseCascadeDAOImpl splits on ',' before binding
	 * them.
	 */
	void updateControlDataOperatStatByIds(String ids, int newOperatStat);
    
	void insertExchangeData(ExchangeData exchangeData);

	ControlData getDownControlDataByPubId(String pubId);
}
