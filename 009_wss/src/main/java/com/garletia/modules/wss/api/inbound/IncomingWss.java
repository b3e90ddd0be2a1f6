/*
 * The single step every inbound check takes: adjust the shared WSS4J configuration and request
 * data before processing.
 */
package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.internal.error.WssException;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;

public interface IncomingWss {

    void setUp(WSSConfig wssConfig, RequestData data) throws WssException;
}
