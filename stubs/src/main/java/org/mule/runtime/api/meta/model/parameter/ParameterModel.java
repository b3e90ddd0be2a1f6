// Stand-in for the host's ParameterModel.
package org.mule.runtime.api.meta.model.parameter;

public interface ParameterModel
{
    String getName();
}
