/*
 * Exposes the SOAP fault builder to Mule expressions as soapFault(code, text). The
 * expression-language call resolves the current Mule message. It then delegates to an overload
 * that checks the argument array and passes both strings to one shared SoapFaultBuilder.
 */
package com.garletia.modules.soapfault;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mule.el.context.MessageContext;

public class SoapFaultExpressionLanguageFunction implements ExpressionLanguageFunction
{
	public static final String FUNCTION_NAME = "soapFault";
	private MuleContext muleContext;
	private SoapFaultBuilder builder;

	public SoapFaultExpressionLanguageFunction(MuleContext muleContext)
	{
		this.muleContext = muleContext;
		this.builder = new SoapFaultBuilder(muleContext);
	}

	@Override
	public Object call(Object[] params, ExpressionLanguageContext context)
	{
		return call(params, getMuleMessage(context));
	}

	/**
	 * Public entry that takes the message directly; params[0] is the fault code and params[1] is
	 * the fault text or JSON.
	 */
	public Object call(Object[] params, MuleMessage message)
	{
		validateParameters(params);
		return builder.build(message, (String) params[0], (String) params[1]);
	}

	/**
	 * Accepts exactly two String arguments; a null fails the instanceof check as well.
	 */
	private void validateParameters(Object[] params)
	{
		if (params.length != 2)
		{
			throw new IllegalArgumentException("The soapFault must have two arguments: faultCode and faultString.");
		}

		if (!(params[0] instanceof String && params[1] instanceof String))
		{
			throw new IllegalArgumentException("All parameters must be of type String");
		}
	}


	/**
	 * Prefers the context's "_muleMessage" variable; only when that is absent is a new message
	 * built around the payload of the "message" variable.
	 */
	private MuleMessage getMuleMessage(ExpressionLanguageContext context)
	{
		MessageContext ctx = (MessageContext) context.getVariable("message");
		MuleMessage message = (MuleMessage) context.getVariable("_muleMessage");
		if (message == null)
		{
			message = new DefaultMuleMessage(ctx.getPayload(), muleContext);
		}
		return message;
	}
}
