package com.garletia.modules.wss.api.constants;

/**
 * The SOAP version of a message.
 */
public enum SoapVersion {
  SOAP_11, SOAP_12
}
