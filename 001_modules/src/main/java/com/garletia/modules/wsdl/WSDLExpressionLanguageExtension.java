/*
 * Registers the wsdl and soapFault functions with Mule's expression language, each built around
 * the MuleContext this extension receives.
 */
package com.garletia.modules.wsdl;

import com.garletia.modules.soapfault.SoapFaultExpressionLanguageFunction;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;

public class WSDLExpressionLanguageExtension implements ExpressionLanguageExtension, MuleContextAware {

	private MuleContext muleContext;
	
	/**
	 * setMuleContext must run before this method; otherwise both functions are created with a null
	 * context.
	 */
	@Override
	public void configureContext(ExpressionLanguageContext context) {
		context.declareFunction(WSDLExpressionLanguageFunction.FUNCTION_NAME, new WSDLExpressionLanguageFunction(muleContext));
		context.declareFunction(SoapFaultExpressionLanguageFunction.FUNCTION_NAME, new SoapFaultExpressionLanguageFunction(muleContext));
	}

	@Override
	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}
}
