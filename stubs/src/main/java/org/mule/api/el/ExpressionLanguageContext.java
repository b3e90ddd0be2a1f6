// Stand-in for the expression-language context of the host's older API.
package org.mule.api.el;

public interface ExpressionLanguageContext
{
    void declareFunction(String name, ExpressionLanguageFunction function);

    <T> T getVariable(String name);
}
