package com.garletia.modules.wss.internal.handler;

import com.garletia.modules.wss.api.inbound.IncomingWss;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;

/**
 * Registers each configured inbound check on the engine's WSSConfig and the request data.
 */
public class InboundConfigHandler {

  private final WSSConfig wssConfig;
  private final RequestData data;

  public InboundConfigHandler(WSSConfig wssConfig, RequestData data) {
    this.wssConfig = wssConfig;
    this.data = data;
  }

  public void handle(IncomingWss config) {
    config.setUp(wssConfig, data);
  }
}
