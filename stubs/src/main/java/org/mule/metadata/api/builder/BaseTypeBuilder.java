// Stand-in for the host's metadata type builder.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class BaseTypeBuilder
{
    /**
     * The format argument is ignored in this stub, whereas the host's API gives every built type
     * that format.
     */
    public static BaseTypeBuilder create(MetadataFormat format)
    {
        return new BaseTypeBuilder();
    }

    public TypeBuilder<MetadataType> stringType()
    {
        return () -> new MetadataType() {};
    }

    public TypeBuilder<AnyType> anyType()
    {
        return () -> new AnyType() {};
    }

    public ArrayTypeBuilder arrayType()
    {
        return new ArrayTypeBuilder();
    }

    public interface TypeBuilder<T extends MetadataType>
    {
        T build();
    }

    public static class ArrayTypeBuilder
    {
        private MetadataType itemType;

        public ArrayTypeBuilder of(MetadataType itemType)
        {
            this.itemType = itemType;
            return this;
        }

        public ArrayType build()
        {
            MetadataType type = itemType;
            return () -> type;
        }
    }
}
