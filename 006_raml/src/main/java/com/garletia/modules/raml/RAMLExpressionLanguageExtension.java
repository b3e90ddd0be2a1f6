package com.garletia.modules.raml;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;

/**
 * It creates a {@link ExpressionLanguageExtension} that adds a raml function to use in the expression language.
 * {@code #[raml('apiFile.raml')].field1}
 */
public class RAMLExpressionLanguageExtension implements ExpressionLanguageExtension, MuleContextAware
{

    private MuleContext muleContext;

    @Override
    public void configureContext(ExpressionLanguageContext expressionLanguageContext)
    {
        // The function keeps the context it is given here, so setMuleContext must run first;
        // otherwise the declared function holds a null context.
        expressionLanguageContext.declareFunction(RAMLExpressionLanguageFunction.FUNCTION_NAME, new RAMLExpressionLanguageFunction(muleContext));
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
}
