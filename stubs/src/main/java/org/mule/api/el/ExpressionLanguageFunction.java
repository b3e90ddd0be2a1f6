// Stand-in for the host's (Mule 3) expression-language function.
package org.mule.api.el;

public interface ExpressionLanguageFunction
{
    Object call(Object[] params, ExpressionLanguageContext context);
}
