// Stand-in for the host's ComponentAst: a configuration element with its parameters.
package org.mule.runtime.ast.api;

import java.util.Collection;

public interface ComponentAst
{
    Collection<ComponentParameterAst> getParameters();
}
