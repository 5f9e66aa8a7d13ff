package com.pelbevia.dip.mng.moni.alert;

import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.JsonHelper;

import java.util.Date;

import com.google.gson.JsonParseException;

/**
 * Base of the alerters: the report type's configuration (moni_rep_type.report_conf, JSON) is read
 * into confBean, whose class the subclass gives by creating it before initialize runs.
 */
public abstract class AbstractAlerter<T> implements IAlerter {

	protected T confBean;

	@SuppressWarnings("unchecked")
	@Override
	public void initialize(String alerterConf) throws AlertException {
		try {
			T conf = (T) JsonHelper.fromJson(alerterConf, confBean.getClass());
			if (conf == null) {
				throw new AlertException("alerter configuration is empty.");
			}
			this.confBean = conf;
		} catch (JsonParseException e) {
			throw new AlertException(e);
		}
	}

	protected String getFormatTime(Date time) {
		return DateUtil.dateToString(time, "yyyy-MM-dd HH:mm:ss");
	}
}
