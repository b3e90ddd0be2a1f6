// Stand-in for the host's StereotypeModel.
package org.mule.runtime.api.meta.model.stereotype;

public class StereotypeModel
{
    private final String type;

    public StereotypeModel(String type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return type;
    }
}
