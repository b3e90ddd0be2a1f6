package com.garletia.modules.wss.internal.incoming;

import java.util.Collections;
import java.util.List;

import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.Processor;
import org.w3c.dom.Element;

/**
 * A {@link Processor} that does nothing. If a certain operation does not require a certain type of validation, the
 * corresponding {@link Processor} would not be set and thus, requests handled by it would be treated as invalid. We use
 * {@link NullProcessor}s to avoid that behavior of the WSS4J library.
 *
 */
public class NullProcessor implements Processor {

  @Override
  public List<WSSecurityEngineResult> handleToken(Element elem, RequestData request) {
    return Collections.emptyList();
  }

}
