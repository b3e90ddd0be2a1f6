// Stand-in for the host's ObjectStoreSettings. The stand-in's stores live in memory with no expiry, so the settings
// are taken and not kept.
package org.mule.runtime.api.store;

public class ObjectStoreSettings
{
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        public Builder persistent(boolean persistent)
        {
            return this;
        }

        public Builder entryTtl(Long entryTtl)
        {
            return this;
        }

        public ObjectStoreSettings build()
        {
            return new ObjectStoreSettings();
        }
    }
}
