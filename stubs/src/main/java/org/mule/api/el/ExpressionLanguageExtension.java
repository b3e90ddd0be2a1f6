// Stand-in for the host's (Mule 3) expression-language extension point.
package org.mule.api.el;

public interface ExpressionLanguageExtension
{
    void configureContext(ExpressionLanguageContext context);
}
