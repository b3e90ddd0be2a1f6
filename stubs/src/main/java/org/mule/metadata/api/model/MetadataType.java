// Stand-in for the host's metadata model: a type.
package org.mule.metadata.api.model;

public interface MetadataType
{
}
