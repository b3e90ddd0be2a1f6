// Stand-in for the host's ValueBuilder.
package org.mule.sdk.api.values;

public class ValueBuilder
{
    private final String id;
    private String displayName;

    private ValueBuilder(String id)
    {
        this.id = id;
        this.displayName = id;
    }

    public static ValueBuilder newValue(String id)
    {
        return new ValueBuilder(id);
    }

    public ValueBuilder withDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public Value build()
    {
        String builtDisplayName = displayName;
        return new Value()
        {
            @Override
            public String getId()
            {
                return id;
            }

            @Override
            public String getDisplayName()
            {
                return builtDisplayName;
            }
        };
    }
}
