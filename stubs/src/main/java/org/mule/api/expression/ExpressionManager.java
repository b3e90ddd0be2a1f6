// Stand-in for the host's (Mule 3) expression manager.
package org.mule.api.expression;

import org.mule.api.MuleMessage;

public interface ExpressionManager
{
    Object evaluate(String expression, MuleMessage message);
}
