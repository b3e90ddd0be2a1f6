// Stand-in for the expression-language function of the host's older API.
package org.mule.api.el;

public interface ExpressionLanguageFunction
{
    Object call(Object[] params, ExpressionLanguageContext context);
}
