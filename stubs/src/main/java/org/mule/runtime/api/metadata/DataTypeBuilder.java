// Stand-in for the host's DataType builder.
package org.mule.runtime.api.metadata;

public class DataTypeBuilder implements DataTypeParamsBuilder
{
    private Class<?> type = Object.class;
    private MediaType mediaType = MediaType.APPLICATION_JAVA;

    public DataTypeBuilder type(Class<?> type)
    {
        this.type = type;
        return this;
    }

    public DataTypeParamsBuilder fromObject(Object value)
    {
        return type(value == null ? Object.class : value.getClass());
    }

    @Override
    public DataTypeBuilder mediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public DataType build()
    {
        Class<?> builtType = type;
        MediaType builtMediaType = mediaType;
        // Data types built here keep identity equality, unlike the host's, which compares type and
        // media type.
        return new DataType()
        {
            @Override
            public Class<?> getType()
            {
                return builtType;
            }

            @Override
            public MediaType getMediaType()
            {
                return builtMediaType;
            }
        };
    }
}
