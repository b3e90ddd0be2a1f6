// Stand-in for the host's DataTypeParamsBuilder.
package org.mule.runtime.api.metadata;

public interface DataTypeParamsBuilder
{
    DataTypeParamsBuilder mediaType(MediaType mediaType);

    DataType build();
}
