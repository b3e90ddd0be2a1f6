// Stand-in for the host's (Mule 3) expression-language context.
package org.mule.api.el;

public interface ExpressionLanguageContext
{
    void declareFunction(String name, ExpressionLanguageFunction function);

    <T> T getVariable(String name);
}
