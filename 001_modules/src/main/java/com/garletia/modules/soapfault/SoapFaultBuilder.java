/*
 * Turns a fault code and a fault text, which may be JSON, into a SOAP fault whose version matches
 * the incoming Mule message. build first validates both arguments. It then reads the Envelope
 * namespace through a Mule expression to choose the version, flattens JSON text to "error:
 * description", and passes everything to SoapFault.build.
 */
package com.garletia.modules.soapfault;

import org.apache.cxf.binding.soap.Soap11;
import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapVersion;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

public class SoapFaultBuilder
{

	public static final String OBJECT_NAME = "soapFault";
	/**
	 * Yields the namespace URI of the Envelope element whatever its prefix.
	 */
	private static final String XPATH_EXPRESSION = "xpath-node:namespace-uri(//*[local-name()='Envelope'])";
	private MuleContext muleContext;

	public SoapFaultBuilder(MuleContext context)
	{
		this.muleContext = context;
	}

	public String build(MuleMessage message, String faultCode, String faultJson)
	{
		validateParameters(faultCode, faultJson);
		return SoapFault.build(getSoapVersion(message), faultCode, jsonToString(faultJson));
	}

	/**
	 * A failed evaluation, or any namespace other than the SOAP 1.2 one (null included), yields
	 * SOAP 1.1.
	 */
	private SoapVersion getSoapVersion(MuleMessage muleMessage)
	{
		String soapNamespace = null;
		try
		{
			soapNamespace = (String) muleContext.getExpressionManager().evaluate(XPATH_EXPRESSION, muleMessage);
		}
		catch (Exception e)
		{
			// not a SOAP envelope; fall back to SOAP 1.1
		}

		if (Soap12.SOAP_NAMESPACE.equals(soapNamespace))
		{
			return Soap12.getInstance();
		}
		return Soap11.getInstance();
	}

	/**
	 * Both arguments are required, and the code must be exactly "client" or "server"
	 * (case-sensitive), so SoapFault never receives another value.
	 */
	private void validateParameters(String faultCode, String faultString)
	{
		if(faultCode == null || faultString == null)
		{
			throw new IllegalArgumentException("The soapFault must two arguments: faultCode and faultString.");
		}

		if (!SoapFault.FAULT_CODE_CLIENT.equals(faultCode) && !SoapFault.FAULT_CODE_SERVER.equals(faultCode))
		{
			throw new IllegalArgumentException("Fault code type must be either 'client' or 'server'");
		}

	}

	/**
	 * Only a JSON object with an "error" member is reshaped. For example, {"error":"Not
	 * found","description":"no id 7"} gives "Not found: no id 7" and {"error":"Not found"} gives
	 * "Not found". Plain text, arrays and objects without "error" come back unchanged.
	 */
	private String jsonToString(String faultString)
	{
		JSONParser jsonParser = new JSONParser();
		try
		{
			Object parsed = jsonParser.parse(faultString);
			if (!(parsed instanceof JSONObject))
			{
				return faultString;
			}
			JSONObject jsonObject = (JSONObject) parsed;
			// Both members are cast to String, so a non-string value such as a number throws
			// ClassCastException, which the ParseException handler does not catch.
			String error = (String)jsonObject.get("error");
			String description = (String) jsonObject.get("description");
			if(error == null)
			{
				return faultString;
			}
			else
			{
				StringBuilder fault =  new StringBuilder(error);
				if (description != null)
				{
					fault.append(": " + description);
				}
				return fault.toString();
			}
		}
		catch (ParseException pe)
		{
			return faultString;
		}
	}
}
