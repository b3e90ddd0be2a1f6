// Stand-in for the host's ObjectStoreSettings.
package org.mule.runtime.api.store;

public class ObjectStoreSettings
{
    private final boolean persistent;
    private final Long entryTtl;

    private ObjectStoreSettings(boolean persistent, Long entryTtl)
    {
        this.persistent = persistent;
        this.entryTtl = entryTtl;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public Long getEntryTtl()
    {
        return entryTtl;
    }

    public static class Builder
    {
        private boolean persistent;
        private Long entryTtl;

        public Builder persistent(boolean persistent)
        {
            this.persistent = persistent;
            return this;
        }

        public Builder entryTtl(Long entryTtl)
        {
            this.entryTtl = entryTtl;
            return this;
        }

        public ObjectStoreSettings build()
        {
            return new ObjectStoreSettings(persistent, entryTtl);
        }
    }
}
