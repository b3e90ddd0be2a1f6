// Stand-in for the host's (Mule 3) application context, written from the callers in 001_modules and 006_raml.
package org.mule.api;

import org.mule.api.expression.ExpressionManager;

public interface MuleContext
{
    ExpressionManager getExpressionManager();

    ClassLoader getExecutionClassLoader();
}
