// Stand-in for the ExpressionManager of the host's SDK API, which evaluates DataWeave scripts.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public interface ExpressionManager
{
    TypedValue<?> evaluate(String script, DataType outputType, BindingContext context);
}
