/*
 * Mule connection provider, aliased gemini, that builds a Gemini SDK client from the configured
 * API key and wraps it, together with the settings, in a GeminiClient.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.gemini;

import com.google.genai.Client;
import com.garletia.modules.agent.broker.internal.extension.connection.BaseConnectionProvider;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

@Alias("gemini")
public class GeminiConnectionProvider extends BaseConnectionProvider {

    @ParameterGroup(name = "Gemini Settings")
    private GeminiSettings geminiSettings;

    @Override
    public LLMClient connect() throws ConnectionException {
        var builder = Client.builder()
                .apiKey(geminiSettings.getApiKey());

        return new GeminiClient(builder.build(), geminiSettings);
    }

}
