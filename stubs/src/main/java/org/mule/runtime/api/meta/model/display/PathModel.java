// Stand-in for the host's PathModel (display hints of a path parameter).
package org.mule.runtime.api.meta.model.display;

public class PathModel
{
    public enum Type
    {
        ANY, FILE, DIRECTORY
    }

    public enum Location
    {
        ANY, EMBEDDED, EXTERNAL
    }
}
