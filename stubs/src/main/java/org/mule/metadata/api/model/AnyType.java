// Stand-in for the host's metadata model: any type.
package org.mule.metadata.api.model;

public interface AnyType extends MetadataType
{
}
