/*
 * Turns an XML input stream into a WSS4J SAML assertion wrapper.
 */
package com.garletia.modules.saml.internal.extract;

import java.io.InputStream;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;

public interface SamlAssertionExtractor {

  SamlAssertionWrapper extract(InputStream content);

}
