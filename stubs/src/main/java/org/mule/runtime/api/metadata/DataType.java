// Stand-in for the host's DataType: a Java type with its media type.
package org.mule.runtime.api.metadata;

public interface DataType
{
    DataType STRING = fromType(String.class);
    DataType JSON_STRING = builder().type(String.class).mediaType(MediaType.APPLICATION_JSON).build();

    Class<?> getType();

    MediaType getMediaType();

    static DataType fromType(Class<?> type)
    {
        return builder().type(type).build();
    }

    static DataType fromObject(Object value)
    {
        return builder().fromObject(value).build();
    }

    static DataTypeBuilder builder()
    {
        return new DataTypeBuilder();
    }
}
