/*
 * Builds a SOAP fault envelope as a string for SOAP 1.1 or 1.2, depending on the CXF SoapVersion
 * passed in. build creates a SAAJ message for that protocol, sets the fault code and text, and
 * serializes it. If any step throws, it fills a fixed string template instead.
 */
package com.garletia.modules.soapfault;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapVersion;

public class SoapFault
{

	/**
	 * Placeholders [0], [1] and [2] take the envelope namespace, the fault code and the escaped
	 * fault text; this one template serves both versions in the fallback path.
	 */
	private static final String SOAP_FAULT_XML_1_1 = "<soap:Envelope xmlns:soap=\"[0]\"><soap:Body><soap:Fault><faultcode>soap:[1]</faultcode><faultstring>[2]</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	public static final String FAULT_CODE_CLIENT = "client";
	public static final String FAULT_CODE_SERVER = "server";
	/**
	 * Read once from CXF; build and getProtocolFromVersion compare against it with == to tell SOAP
	 * 1.2 from every other version.
	 */
	private static final double SOAP_VERSION_1_2 = Soap12.getInstance().getVersion();

	public static String build(SoapVersion soapVersion, String faultCode, String faultString)
	{
		try
		{
			MessageFactory factory = MessageFactory.newInstance(getProtocolFromVersion(soapVersion));
			SOAPMessage soapMessage = factory.createMessage();
			SOAPPart soapPart = soapMessage.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody body = envelope.getBody();
			SOAPFault fault = body.addFault();
			fault.setFaultCode(getFaultCode(soapVersion, faultCode));
			// SOAP 1.2 carries the text as a language-tagged Reason, while SOAP 1.1 uses a plain
			// faultstring, so each version needs a different SAAJ call.
			if (soapVersion.getVersion() == SOAP_VERSION_1_2)
			{
				fault.addFaultReasonText(faultString, Locale.US);
			}
			else
			{
				fault.setFaultString(faultString);
			}
			soapMessage.saveChanges();
			return soapMessageToString(soapMessage);
		}
		catch (Exception e)
		{
			// The template takes the code as given, so "client" becomes faultcode soap:client
			// rather than the version's sender QName.
			return soapFaultXML(soapVersion.getNamespace(), faultCode,faultString);
		}

	}

	/**
	 * "client" maps to the version's sender code; every other value, including "server", maps to
	 * the receiver code.
	 */
	private static QName getFaultCode(SoapVersion soapVersion, String faultCode)
	{
		if (FAULT_CODE_CLIENT.equals(faultCode))
		{
			return soapVersion.getSender();
		}
		return soapVersion.getReceiver();
	}


	private static String soapMessageToString(SOAPMessage soapMessage) throws Exception {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			soapMessage.writeTo(baos);
			// SAAJ writes the message in UTF-8 unless told otherwise.
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}



	/**
	 * Any version number other than the 1.2 one selects the SOAP 1.1 protocol.
	 */
	private static String getProtocolFromVersion(SoapVersion soapVersion)
	{
		if (soapVersion.getVersion() == SOAP_VERSION_1_2)
		{
			return SOAPConstants.SOAP_1_2_PROTOCOL;
		}
		return SOAPConstants.SOAP_1_1_PROTOCOL;
	}


	/**
	 * Only the description is escaped; the namespace and fault code are inserted as they are.
	 */
	private static String soapFaultXML(String namespace, String faultCode, String description)
	{
		return SOAP_FAULT_XML_1_1.replace("[0]", namespace).replace("[1]", faultCode).replace("[2]", escapeXml(description));
	}

	private static String escapeXml(String text)
	{
		// The & is replaced first so that the entities added afterwards are not escaped again,
		// e.g. "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
