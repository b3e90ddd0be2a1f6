// Stand-in for the host's ComponentParameterAst: a parameter's model and its raw value.
package org.mule.runtime.ast.api;

import org.mule.runtime.api.meta.model.parameter.ParameterModel;

public interface ComponentParameterAst
{
    ParameterModel getModel();

    String getRawValue();
}
