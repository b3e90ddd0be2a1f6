/*
 * Builds an OpenAI SDK client from the settings group and returns it wrapped in this package's
 * OpenAIClient as the LLMClient connection, which the Mule runtime caches and reuses. Validation
 * never contacts the service.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.openai;

import com.garletia.modules.agent.broker.internal.extension.connection.BaseConnectionProvider;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.connectivity.NoConnectivityTest;

@Alias("openai")
public class OpenAIConnectionProvider extends BaseConnectionProvider implements
        CachedConnectionProvider<LLMClient>, NoConnectivityTest {

    /**
     * OpenAI Connection settings
     */
    @ParameterGroup(name="OpenAI Settings")
    private OpenAISettings openAISettings;

    @Override
    public LLMClient connect() throws ConnectionException {
        OpenAIOkHttpClient.Builder builder = OpenAIOkHttpClient.builder();
        // A null URL keeps the SDK's default base URL, and only a configured URL overrides it.
        if (openAISettings.getUrl() != null) {
            builder.baseUrl(openAISettings.getUrl());
        }
        // Fully qualified because the simple name OpenAIClient in this package refers to the
        // wrapper.
        com.openai.client.OpenAIClient client =
                builder.apiKey(openAISettings.getApiKey()).build();
        return new OpenAIClient(client, openAISettings);
    }

    @Override
    public ConnectionValidationResult validate(LLMClient llmClient) {
        // Always succeeds without checking the client, key or URL.
        return ConnectionValidationResult.success();
    }
}
