// Stand-in for the host's OptionalParameterDeclarer: an optional parameter's name, type and expression support.
package org.mule.runtime.api.meta.model.declaration.fluent;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;

public class OptionalParameterDeclarer
{
    private final String name;
    private MetadataType type;
    private ExpressionSupport expressionSupport;

    OptionalParameterDeclarer(String name)
    {
        this.name = name;
    }

    public OptionalParameterDeclarer ofType(MetadataType type)
    {
        this.type = type;
        return this;
    }

    public OptionalParameterDeclarer withExpressionSupport(ExpressionSupport expressionSupport)
    {
        this.expressionSupport = expressionSupport;
        return this;
    }

    /**
     * The description is dropped in this stub, while the host's declarer stores it on the
     * parameter.
     */
    public OptionalParameterDeclarer describedAs(String description)
    {
        return this;
    }

    public String getName()
    {
        return name;
    }

    public MetadataType getType()
    {
        return type;
    }

    public ExpressionSupport getExpressionSupport()
    {
        return expressionSupport;
    }
}
