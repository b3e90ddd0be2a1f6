// Stand-in for the expression manager of the host's older API.
package org.mule.api.expression;

import org.mule.api.MuleMessage;

public interface ExpressionManager
{
    Object evaluate(String expression, MuleMessage message);
}
