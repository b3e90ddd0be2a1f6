// Stand-in for the expression-language extension point of the host's older API.
package org.mule.api.el;

public interface ExpressionLanguageExtension
{
    void configureContext(ExpressionLanguageContext context);
}
