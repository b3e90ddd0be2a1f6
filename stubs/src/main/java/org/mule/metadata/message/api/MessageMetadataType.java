// Stand-in for the host's message metadata type: the type of a message's payload.
package org.mule.metadata.message.api;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public interface MessageMetadataType extends MetadataType
{
    Optional<MetadataType> getPayloadType();

    static Builder builder()
    {
        return new Builder();
    }

    class Builder
    {
        private MetadataType payload;

        public Builder payload(MetadataType payload)
        {
            this.payload = payload;
            return this;
        }

        public MessageMetadataType build()
        {
            MetadataType type = payload;
            return () -> Optional.ofNullable(type);
        }
    }
}
