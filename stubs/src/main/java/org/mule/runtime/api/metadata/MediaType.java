// Stand-in for the host's MediaType: a media type kept as its RFC text, parameters included.
package org.mule.runtime.api.metadata;

public class MediaType
{
    public static final MediaType APPLICATION_JSON = parse("application/json");
    public static final MediaType APPLICATION_JAVA = parse("application/java");

    private final String rfc;

    private MediaType(String rfc)
    {
        this.rfc = rfc;
    }

    /**
     * Any text is accepted here, only trimmed, while the host's parse rejects text that is not a
     * valid media type.
     */
    public static MediaType parse(String mediaType)
    {
        return new MediaType(mediaType.trim());
    }

    public String toRfcString()
    {
        return rfc;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof MediaType && rfc.equals(((MediaType) other).rfc);
    }

    @Override
    public int hashCode()
    {
        return rfc.hashCode();
    }

    @Override
    public String toString()
    {
        return rfc;
    }
}
