// Stand-in for the host's ParameterGroupDeclarer: the optional parameters declared in a group.
package org.mule.runtime.api.meta.model.declaration.fluent;

import java.util.ArrayList;
import java.util.List;

public class ParameterGroupDeclarer
{
    private final List<OptionalParameterDeclarer> parameters = new ArrayList<>();

    public OptionalParameterDeclarer withOptionalParameter(String name)
    {
        OptionalParameterDeclarer parameter = new OptionalParameterDeclarer(name);
        parameters.add(parameter);
        return parameter;
    }

    public List<OptionalParameterDeclarer> getParameters()
    {
        return parameters;
    }
}
