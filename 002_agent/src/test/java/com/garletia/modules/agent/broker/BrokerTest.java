/*
 * Runs the broker's agentLoop end to end against a model server, with one MCP weather tool and two
 * A2A agents: a booker that asks for a city before booking, and a keeper that asks for sign-in
 * before opening the vault. Each test starts a broker config, connects an OpenAI or Gemini client
 * to the model server, and sends A2A message/send params. It then checks the returned task JSON's
 * state and its first artifact text. The model server is started once for all tests, while JUnit
 * builds the host, extensions and server list again for each test.
 */
package com.garletia.modules.agent.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.modules.agent.broker.api.model.tool.CustomToolRoute;
import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.extension.connection.gemini.GeminiConnectionProvider;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAIConnectionProvider;
import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DataWeave;
import stubs.Extensions;
import stubs.Extensions.Reply;
import stubs.FunctionChain;
import stubs.FutureCallback;
import stubs.Host;
import stubs.Locks;
import stubs.ModelServer;
import stubs.ObjectStores;

class BrokerTest {
  private static ModelServer models;

  /**
   * The booker answers input-required until it has seen two texts, then books in the last one;
   * after the prompt and Paris it replies Booked a room in Paris. The keeper does the same, but
   * asks for authentication instead.
   */
  private final Extensions extensions = new Extensions()
      .mcpTool("weather", "forecast", "The weather forecast for a city", arguments -> "Sunny, 21 degrees: " + arguments.get("query"))
      .agent("booking", "booker", "Books hotel rooms", texts -> texts.size() < 2 ? Reply.inputRequired("Which city?")
          : Reply.completed("Booked a room in " + texts.get(texts.size() - 1)))
      .agent("vault", "keeper", "Opens the vault", texts -> texts.size() < 2 ? new Reply("auth-required", "Please sign in to the vault")
          : Reply.completed("The vault is open"));
  private final Host host = new Host(new ObjectStores(), new Locks(), new DataWeave(), extensions);
  /**
   * This field is not final, so a test can swap in a server entry with disallowed tools; every
   * later send reads the current value.
   */
  private List<Map<String, Object>> mcpServers = List.of(Map.of("mcpClientConfigRef", "weather"));

  @BeforeAll
  static void startModels() throws Exception {
    models = new ModelServer(0);
  }

  @AfterAll
  static void stopModels() {
    models.stop();
  }

  private LLMClient connect(String connection) throws Exception {
    // Both providers get the same settings, aimed at the model server's URL.
    Map<String, String> settings = Map.of("modelName", "stand-in", "url", models.getUrl(), "apiKey", "test-key");
    // Any connection name other than openai selects Gemini.
    return connection.equals("openai") ? host.create(OpenAIConnectionProvider.class, settings).connect()
        : host.create(GeminiConnectionProvider.class, settings).connect();
  }

  /** One message/send turn: the A2A Task JSON that agentLoop answers. */
  private JsonNode send(AgentsBroker broker, LLMClient client, String text, String contextId, String taskId) throws Throwable {
    return send(broker, client, Map.of("kind", "text", "text", text), contextId, taskId);
  }

  /** The message's ids are handed to agentLoop too, as the host's A2A listener does. */
  private JsonNode send(AgentsBroker broker, LLMClient client, Map<String, Object> part, String contextId, String taskId) throws Throwable {
    // A random message id keeps every sent message distinct.
    Map<String, Object> message = new HashMap<>(Map.of("kind", "message", "role", "user", "messageId", UUID.randomUUID().toString(),
        "parts", List.of(part)));
    // Ids are added only when given, so a null context or task id leaves the field out instead of
    // writing a null.
    Map<String, Object> ids = new HashMap<>();
    if (contextId != null) {
      ids.put("contextId", contextId);
    }
    if (taskId != null) {
      ids.put("taskId", taskId);
    }
    message.putAll(ids);
    String params = new ObjectMapper().writeValueAsString(Map.of("message", message));
    // The params are passed as a byte stream, and both A2A agents are offered on every call.
    Map<String, Object> parameters = new HashMap<>(Map.of("a2aMessageSendParams", new ByteArrayInputStream(params.getBytes(StandardCharsets.UTF_8)),
        "mcpServers", mcpServers,
        "a2aClients", List.of(Map.of("a2aClientConfigRef", "booking"), Map.of("a2aClientConfigRef", "vault"))));
    // The same ids also go in as operation parameters, so they match the message.
    parameters.putAll(ids);
    FutureCallback<String, Void> callback = new FutureCallback<>();
    host.call(host.create(LoopOperation.class, Map.of()), "agentLoop", parameters, broker, client, callback);
    // Waits at most 30 seconds, then parses the output string as the task JSON.
    return new ObjectMapper().readTree(callback.get(30, TimeUnit.SECONDS).getOutput());
  }

  private static String state(JsonNode task) {
    // path never returns null, so a missing state fails the assertion, which shows the JSON,
    // instead of throwing.
    return task.path("status").path("state").asText();
  }

  private static String artifactText(JsonNode task) {
    return task.path("artifacts").path(0).path("parts").path(0).path("text").asText();
  }

  @Test
  void openAiCompletesWithAnMcpToolAndContinuesTheConversation() throws Throwable {
    AgentsBroker broker = host.start(AgentsBroker.class, Map.of("name", "broker"));
    LLMClient client = connect("openai");
    JsonNode done = send(broker, client, "What is the forecast for Paris?", null, null);
    assertEquals("completed", state(done), done.toString());
    assertTrue(artifactText(done).contains("Sunny, 21 degrees: What is the forecast for Paris?"), done.toString());

    // Sending the first task's contextId with no taskId continues the conversation. The assertions
    // require the same contextId back and an answer about Rome.
    JsonNode next = send(broker, client, "And the forecast for Rome?", done.path("contextId").asText(), null);
    assertEquals("completed", state(next), next.toString());
    assertEquals(done.path("contextId"), next.path("contextId"));
    assertTrue(artifactText(next).contains("Rome"), next.toString());
  }

  @Test
  void openAiPausesForInputAndAuthentication() throws Throwable {
    AgentsBroker broker = host.start(AgentsBroker.class, Map.of("name", "broker"));
    LLMClient client = connect("openai");
    // A prompt that asks to be asked first must end input-required; that task is never answered.
    assertEquals("input-required", state(send(broker, client, "Plan my day, but ask me first", null, null)));

    JsonNode paused = send(broker, client, "Ask the booker for a hotel", null, null);
    assertEquals("input-required", state(paused), paused.toString());
    // Sending both the contextId and the task id resumes the paused task. The booker then has two
    // texts and books in Paris.
    JsonNode booked = send(broker, client, "Paris", paused.path("contextId").asText(), paused.path("id").asText());
    assertEquals("completed", state(booked), booked.toString());
    assertTrue(artifactText(booked).contains("Booked a room in Paris"), booked.toString());

    JsonNode locked = send(broker, client, "Ask the keeper to open the vault", null, null);
    assertEquals("auth-required", state(locked), locked.toString());
    // The credentials go in as a data part under auth_credentials, not as text.
    JsonNode opened = send(broker, client, Map.of("kind", "data", "data", Map.of("auth_credentials", Map.of("accessToken", "token"))),
        locked.path("contextId").asText(), locked.path("id").asText());
    assertEquals("completed", state(opened), opened.toString());
    assertTrue(artifactText(opened).contains("The vault is open"), opened.toString());
  }

  @Test
  void failsOnACustomToolRouteThatTheConnectionCannotOffer() throws Throwable {
    AgentsBroker broker = host.start(AgentsBroker.class, Map.of("name", "broker"));
    // The route's chain would answer HELLO; the test only checks that offering this route makes
    // the call fail.
    CustomToolRoute shout = host.create(CustomToolRoute.class, Map.of("name", "shout", "description", "Repeats the text loudly",
        "input", "text", "output", "text", "chain", new FunctionChain(request -> "HELLO")));
    String params = "{\"message\":{\"kind\":\"message\",\"role\":\"user\",\"messageId\":\"m1\",\"parts\":[{\"kind\":\"text\",\"text\":\"Shout hello\"}]}}";
    // Both connections must reject the custom tool route in the same way.
    for (String connection : List.of("openai", "gemini")) {
      FutureCallback<String, Void> callback = new FutureCallback<>();
      host.call(host.create(LoopOperation.class, Map.of()), "agentLoop", Map.of("a2aMessageSendParams",
          new ByteArrayInputStream(params.getBytes(StandardCharsets.UTF_8)), "tools", List.of(shout)), broker, connect(connection), callback);
      // The future must fail within 10 seconds, with UnsupportedOperationException as its cause.
      ExecutionException error = assertThrows(ExecutionException.class, () -> callback.get(10, TimeUnit.SECONDS), connection);
      assertInstanceOf(UnsupportedOperationException.class, error.getCause());
    }
  }

  @Test
  void geminiCompletesWithAnMcpTool() throws Throwable {
    AgentsBroker broker = host.start(AgentsBroker.class, Map.of("name", "broker"));
    JsonNode done = send(broker, connect("gemini"), "What is the forecast for Lima?", null, null);
    assertEquals("completed", state(done), done.toString());
    assertTrue(artifactText(done).contains("Sunny, 21 degrees: What is the forecast for Lima?"), done.toString());
    // Disallowing forecast on the weather server leaves no tool for the prompt, so the answer must
    // start with No tool fits. The change affects only this test's instance.
    mcpServers = List.of(Map.of("mcpClientConfigRef", "weather", "disallowedTools", List.of("forecast")));
    JsonNode filtered = send(broker, connect("gemini"), "What is the forecast for Lima?", null, null);
    assertTrue(artifactText(filtered).startsWith("No tool fits"), filtered.toString());
  }
}
