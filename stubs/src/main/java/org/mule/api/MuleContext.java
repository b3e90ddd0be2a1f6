// Stand-in for the application context of the host's older API, written from the callers in 001_modules and 006_raml.
package org.mule.api;

import org.mule.api.expression.ExpressionManager;

public interface MuleContext
{
    ExpressionManager getExpressionManager();

    ClassLoader getExecutionClassLoader();
}
