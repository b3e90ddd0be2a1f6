// Stand-in for the host's metadata format.
package org.mule.metadata.api.model;

public class MetadataFormat
{
    public static final MetadataFormat JAVA = new MetadataFormat();
}
