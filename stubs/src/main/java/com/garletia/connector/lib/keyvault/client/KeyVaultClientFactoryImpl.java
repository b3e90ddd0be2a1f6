// Stand-in for the maker's Key Vault client library (not served). The client reads GET {uriOverride}/secrets/{name}
// [/{version}] over HTTP, with the client id and secret as Basic credentials (from the configuration, or with the
// default credential from the environment: AZURE_CLIENT_ID, AZURE_CLIENT_SECRET), and takes the JSON "value".
// It talks only to the uriOverride address; signing in to the cloud is not part of the stand-in.
package com.garletia.connector.lib.keyvault.client;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garletia.connector.lib.keyvault.api.TokenCredentialProperties;

public class KeyVaultClientFactoryImpl
{
    private static final Pattern VALUE = Pattern.compile("\"value\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public KeyVaultClient createConnection(TokenCredentialProperties properties, boolean useDefaultAzureCredential)
    {
        if (properties.getUriOverride() == null || properties.getUriOverride().isEmpty())
        {
            throw new IllegalArgumentException("The stand-in Key Vault client needs uriOverride, the vault's address");
        }
        String clientId = useDefaultAzureCredential ? System.getenv("AZURE_CLIENT_ID") : properties.getClientId();
        String secret = useDefaultAzureCredential ? System.getenv("AZURE_CLIENT_SECRET") : properties.getClientSecret();
        String authorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        String base = properties.getUriOverride().replaceAll("/+$", "") + "/secrets/";
        HttpClient http = HttpClient.newHttpClient();
        return new KeyVaultClient()
        {
            @Override
            public KeyVaultSecret getSecret(String name)
            {
                return get(encode(name));
            }

            @Override
            public KeyVaultSecret getSecret(String name, String version)
            {
                return get(encode(name) + "/" + encode(version));
            }

            private KeyVaultSecret get(String path)
            {
                try
                {
                    HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + path))
                            .header("Authorization", authorization).GET().build(), HttpResponse.BodyHandlers.ofString());
                    Matcher value = VALUE.matcher(response.body());
                    if (response.statusCode() != 200 || !value.find())
                    {
                        throw new IllegalStateException("Key Vault answered " + response.statusCode() + " for secret " + path);
                    }
                    return new KeyVaultSecret(value.group(1).replaceAll("\\\\(.)", "$1"));
                }
                catch (java.io.IOException e)
                {
                    throw new IllegalStateException("Could not reach Key Vault at " + base, e);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static String encode(String segment)
    {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8);
    }
}
