/*
 * Runs one agent loop from start to finish: it starts a model server and a host with one MCP tool,
 * starts the broker config and connects the chosen LLM client to that server. It then sends a
 * single A2A user message through LoopOperation's agentLoop and prints the result the callback
 * receives. The client and server are shut down even when a step fails.
 */
package com.garletia.modules.agent.broker.internal.example;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.extension.connection.gemini.GeminiConnectionProvider;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAIConnectionProvider;
import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;

import stubs.DataWeave;
import stubs.Extensions;
import stubs.FutureCallback;
import stubs.Host;
import stubs.Locks;
import stubs.ModelServer;
import stubs.ObjectStores;

/**
 * Example: starts the stand-in model server, then the stand-in host sends the message given through the broker's
 * agentLoop with the "openai" or "gemini" connection and one MCP tool ("forecast"), and prints the A2A Task JSON.
 * Arguments: openai|gemini, message text.
 */
public class BrokerExample {
  public static void main(String[] args) throws Throwable {
    ModelServer models = new ModelServer(0);
    // Kept null until connect succeeds, so the finally block closes only a client that exists.
    LLMClient client = null;
    try {
      Extensions extensions = new Extensions()
          .mcpTool("weather", "forecast", "The weather forecast for a city", arguments -> "Sunny, 21 degrees: " + arguments.get("query"));
      Host host = new Host(new ObjectStores(), new Locks(), new DataWeave(), extensions);
      AgentsBroker broker = host.start(AgentsBroker.class, Map.of("name", "broker"));
      // The url points the connection at the model server, so no outside service is contacted.
      Map<String, String> settings = Map.of("modelName", "stand-in", "url", models.getUrl(), "apiKey", "example-key");
      client = args[0].equals("gemini") ? host.create(GeminiConnectionProvider.class, settings).connect()
          : host.create(OpenAIConnectionProvider.class, settings).connect();
      // Builds the A2A MessageSendParams JSON: one user message with a fresh random messageId and
      // a single text part holding the second argument.
      String params = new ObjectMapper().writeValueAsString(Map.of("message", Map.of("kind", "message", "role", "user",
          "messageId", UUID.randomUUID().toString(), "parts", List.of(Map.of("kind", "text", "text", args[1])))));
      FutureCallback<String, Void> callback = new FutureCallback<>();
      // The MCP server reference "weather" must match the name the tool was registered under at
      // the top of main.
      host.call(host.create(LoopOperation.class, Map.of()), "agentLoop", Map.of("a2aMessageSendParams",
          new ByteArrayInputStream(params.getBytes(StandardCharsets.UTF_8)), "mcpServers", List.of(Map.of("mcpClientConfigRef", "weather"))),
          broker, client, callback);
      // get blocks until the operation completes the callback, so the output printed is the
      // finished A2A Task JSON.
      System.out.println(callback.get().getOutput());
    } finally {
      // The client is closed before the server stops.
      if (client != null) {
        client.close();
      }
      models.stop();
    }
  }
}
