/*
 * Contract for cascade handlers: one call stores published control data, the other processes an
 * exchange record.
 */
package com.pelbevia.dip.cascade.handler;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;

import java.util.List;

public interface CascadeHandler {
    void doPubData(List<ControlData> controlDataList);

    void doExchange(ExchangeData exchangeData);
}
