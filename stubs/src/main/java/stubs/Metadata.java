// Stand-in for the host's metadata contexts at design time: the types resolved for an operation's parameters and
// the output type of a scope's inner chain.
package stubs;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;
import org.mule.sdk.api.metadata.MetadataContext;
import org.mule.sdk.api.metadata.ScopeOutputMetadataContext;

public class Metadata implements MetadataContext, ChainInputMetadataContext, ScopeOutputMetadataContext
{
    private final Map<String, MetadataType> parameterTypes;
    private final MessageMetadataType innerChainOutput;

    public Metadata(Map<String, MetadataType> parameterTypes, MessageMetadataType innerChainOutput)
    {
        this.parameterTypes = parameterTypes;
        this.innerChainOutput = innerChainOutput;
    }

    @Override
    public BaseTypeBuilder getTypeBuilder()
    {
        return BaseTypeBuilder.create(MetadataFormat.JAVA);
    }

    @Override
    public Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext()
    {
        return innerChainOutput == null ? Optional.empty() : Optional.of(this);
    }

    @Override
    public MetadataType getParameterResolvedType(String parameterName)
    {
        return parameterTypes.get(parameterName);
    }

    @Override
    public Supplier<MessageMetadataType> getInnerChainOutputMessageType()
    {
        // Hands back the constructor's type on every call, where the runtime works the type out
        // from the scope's inner chain.
        return () -> innerChainOutput;
    }
}
