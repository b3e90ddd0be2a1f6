package com.garletia.modules.wss.internal.util;

import com.garletia.modules.wss.api.constants.SoapVersion;
import com.garletia.modules.wss.internal.error.WssException;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Reads a SOAP envelope of the given version into a SOAPMessage, and writes one back.
 */
public class SoapMessageHandler {

  /**
   * The envelope must be of the given version; the content type is the message's, kept by the caller for the output.
   */
  public SOAPMessage create(InputStream content, String contentType, SoapVersion version) {
    try {
      MessageFactory factory = MessageFactory.newInstance(version == SoapVersion.SOAP_11 ? SOAPConstants.SOAP_1_1_PROTOCOL
          : SOAPConstants.SOAP_1_2_PROTOCOL);
      SOAPMessage message = factory.createMessage();
      message.getSOAPPart().setContent(new StreamSource(content));
      // Reading the envelope checks that it is of the factory's version.
      message.getSOAPPart().getEnvelope();
      return message;
    } catch (SOAPException e) {
      throw new WssException("Could not read the message as a " + version + " envelope: " + e.getMessage(), e);
    }
  }

  public InputStream serialize(SOAPMessage message) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      message.writeTo(output);
      return new ByteArrayInputStream(output.toByteArray());
    } catch (SOAPException | IOException e) {
      throw new WssException("Could not write the SOAP message: " + e.getMessage(), e);
    }
  }
}
