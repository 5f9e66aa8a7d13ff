/*
 * Handles the outgoing side of a cascade. Published control data is passed as a single list to
 * addRdsSourcePub, and doExchange does nothing.
 */
package com.pelbevia.dip.cascade.handler;

import com.pelbevia.dip.cascade.dao.DxpCascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAOImpl;
import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;

import java.util.List;

public class UpCascadeHandlerImpl implements CascadeHandler {

    private DxpCascadeDAO dxpCascadeDAO = new DxpCascadeDAOImpl();

    @Override
    public void doExchange(ExchangeData exchangeData) {

    }

    @Override
    public void doPubData(List<ControlData> controlDataList) {
        dxpCascadeDAO.addRdsSourcePub(controlDataList);
    }
}
