/*
 * A WSS4J processor that returns no results for any element, so the security engine effectively
 * skips elements it is registered for.
 */
package com.garletia.modules.wss.internal.inbound;

import java.util.Collections;
import java.util.List;

import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.Processor;
import org.w3c.dom.Element;

public class NullProcessor implements Processor {

  public List<WSSecurityEngineResult> handleToken(Element elem, RequestData request) {
    return Collections.emptyList();
  }

}
