/*
 * Tests drive the agentLoop operation of LoopOperation through a Host. The Host starts an
 * AgentConductor configuration named "conductor" and sends every extension call to an Extensions
 * object that offers one MCP tool and one A2A agent. Each test calls the agentLoop helper, which
 * builds the shared parameters, waits for the FutureCallback, and then returns the Orchestration
 * or rethrows the operation's own error. The Extensions subclass records every prompt sent to the
 * model, so a test can check what history survives a pause. The cases cover finishing through a
 * tool, pausing for input and resuming with taskId and contextId, refusing bad input, and hitting
 * the loop limit.
 */
package com.garletia.modules.agent.conductor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.garletia.modules.agent.conductor.api.model.Orchestration;
import com.garletia.modules.agent.conductor.api.model.llm.LLMSettings;
import com.garletia.modules.agent.conductor.api.model.llm.einstein.EinsteinSettings;
import com.garletia.modules.agent.conductor.api.model.tool.CustomToolRoute;
import com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes;
import com.garletia.modules.agent.conductor.internal.extension.AgentConductor;
import com.garletia.modules.agent.conductor.internal.operation.loop.LoopOperation;
import com.garletia.modules.agent.conductor.internal.tool.ToolRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

import stubs.DataWeave;
import stubs.Extensions;
import stubs.Extensions.Reply;
import stubs.FunctionChain;
import stubs.FutureCallback;
import stubs.Host;
import stubs.Locks;
import stubs.ObjectStores;

class ConductorTest {
  /**
   * A CopyOnWriteArrayList lets the test thread read prompts that execute adds from whichever
   * thread the operation runs on.
   */
  private final List<String> prompts = new CopyOnWriteArrayList<>();
  /**
   * The forecast tool echoes its query after "Sunny, 21 degrees: ". The booker asks "Which city?"
   * while it has received fewer than two texts; after that it books with the last text. For
   * example, the texts ["Ask the booker for a hotel", "Paris"] give "Booked a room in Paris".
   */
  private final Extensions extensions = new Extensions() {
    /** Keeps each prompt that the conductor sends to the model. */
    @Override
    public <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation, Consumer<OperationParameterizer> parameters) {
      // The parameter consumer runs first against a recording proxy and then again inside
      // super.execute, so the parent still receives every parameter. A call counts as a prompt
      // when its second argument is "prompt"; its third argument is the text.
      parameters.accept((OperationParameterizer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OperationParameterizer.class},
          (proxy, method, args) -> {
            if (args.length == 3 && "prompt".equals(args[1])) {
              prompts.add((String) args[2]);
            }
            // Returning the proxy itself keeps any fluent chain of parameterizer calls working.
            return proxy;
          }));
      return super.execute(extension, operation, parameters);
    }
  }
      .mcpTool("weather", "forecast", "The weather forecast for a city", arguments -> "Sunny, 21 degrees: " + arguments.get("query"))
      .agent("booking", "booker", "Books hotel rooms", texts -> texts.size() < 2 ? Reply.inputRequired("Which city?")
          : Reply.completed("Booked a room in " + texts.get(texts.size() - 1)));
  private final Host host = new Host(new ObjectStores(), new Locks(), new DataWeave(), extensions);
  private AgentConductor config;
  private LoopOperation loop;

  /**
   * JUnit creates a new test instance for each test, so every test starts with its own config,
   * operation and prompt list.
   */
  @BeforeEach
  void start() throws Exception {
    config = host.start(AgentConductor.class, Map.of("name", "conductor"));
    loop = host.create(LoopOperation.class, Map.of());
  }

  /**
   * The base parameters are Einstein settings for "einstein", the "weather" MCP server, the
   * "booking" A2A client and a "shout" route whose chain upper-cases the tool input. The helper
   * waits at most 20 seconds for the result.
   */
  private Orchestration agentLoop(String prompt, Map<String, Object> extra) throws Throwable {
    CustomToolRoute shout = host.create(CustomToolRoute.class, Map.of("name", "shout", "description", "Repeats the text loudly",
        "input", "text", "output", "text", "chain", new FunctionChain(request -> ((ToolRequest) request).getToolInput().toUpperCase())));
    Map<String, Object> parameters = new HashMap<>(Map.of("prompt", prompt,
        "llm", host.create(EinsteinSettings.class, Map.of("einsteinConfigRef", "einstein")),
        "mcpServers", List.of(Map.of("mcpClientConfigRef", "weather")),
        "a2aClients", List.of(Map.of("a2aClientConfigRef", "booking")), "tools", List.of(shout)));
    // Entries in extra replace base entries with the same key. The filtered forecast test uses
    // this to swap in a "weather" server that disallows "forecast".
    parameters.putAll(extra);
    FutureCallback<Orchestration, Void> callback = new FutureCallback<>();
    host.call(loop, "agentLoop", parameters, config, callback);
    try {
      return callback.get(20, TimeUnit.SECONDS).getOutput();
    } catch (ExecutionException e) {
      // Unwrapping the ExecutionException lets assertThrows see the operation's own exception
      // type, such as ModuleException or IllegalArgumentException.
      throw e.getCause();
    }
  }

  /**
   * The result contains the tool's echo of the whole prompt, and the run ends on iteration 2. When
   * "forecast" is disallowed, the same prompt has no fitting tool, and the result starts with "No
   * tool fits".
   */
  @Test
  void completesWithAnMcpToolsResult() throws Throwable {
    Orchestration done = agentLoop("What is the forecast for Paris?", Map.of());
    assertTrue(done.isGoalComplete() && done.getResult().contains("Sunny, 21 degrees: What is the forecast for Paris?"), done.toString());
    assertEquals(2, done.getIteration());
    Orchestration filtered = agentLoop("What is the forecast for Paris?", Map.of("mcpServers",
        List.of(Map.of("mcpClientConfigRef", "weather", "disallowedTools", List.of("forecast")))));
    assertTrue(filtered.getResult().startsWith("No tool fits"), filtered.toString());
  }

  /**
   * The shout route upper-cases its input, so "Please shout hello" yields exactly "PLEASE SHOUT
   * HELLO".
   */
  @Test
  void completesWithACustomToolRoutesResult() throws Throwable {
    Orchestration done = agentLoop("Please shout hello", Map.of());
    assertTrue(done.isGoalComplete(), done.toString());
    assertEquals("PLEASE SHOUT HELLO", done.getResult());
  }

  /**
   * On the first call the booker has one text, so it replies "Which city?" and the loop pauses
   * with the booker named in its reasoning. Resuming with the same taskId and contextId gives the
   * booker a second text, "Paris". The last prompt still quotes the first tool input.
   */
  @Test
  void resumesAnA2AAgentThatNeedsInput() throws Throwable {
    Orchestration paused = agentLoop("Ask the booker for a hotel", Map.of());
    assertTrue(paused.isAdditionalInputNeeded() && !paused.isGoalComplete(), paused.toString());
    assertEquals("Which city?", paused.getResult());
    assertTrue(paused.getReasoning().contains("booker"), paused.getReasoning());

    Orchestration done = agentLoop("Paris", Map.of("taskId", paused.getTaskId(), "contextId", paused.getContextId()));
    assertTrue(done.isGoalComplete(), done.toString());
    assertEquals("Booked a room in Paris", done.getResult());
    assertTrue(prompts.get(prompts.size() - 1).contains("Tool Input: Ask the booker for a hotel"), "the history before the pause is kept");
  }

  /**
   * The resumed run keeps the paused taskId and finishes with a result that names the city from
   * the answer.
   */
  @Test
  void pausesForInputAndResumesWithTheAnswer() throws Throwable {
    Orchestration paused = agentLoop("Plan my day, but ask me first", Map.of());
    assertTrue(paused.isAdditionalInputNeeded() && !paused.isGoalComplete(), paused.toString());

    Orchestration done = agentLoop("I want the forecast for Rome", Map.of("taskId", paused.getTaskId(), "contextId", paused.getContextId()));
    assertEquals(paused.getTaskId(), done.getTaskId());
    assertTrue(done.isGoalComplete() && done.getResult().contains("Rome"), done.toString());
  }

  /**
   * A prompt of only spaces and an anonymous LLMSettings that is not EinsteinSettings both fail
   * with IllegalArgumentException.
   */
  @Test
  void refusesABlankPromptAndUnknownLlmSettings() {
    assertThrows(IllegalArgumentException.class, () -> agentLoop("   ", Map.of()));
    assertThrows(IllegalArgumentException.class, () -> agentLoop("Hello", Map.of("llm", new LLMSettings() {})));
  }

  /**
   * The Oslo forecast needs two iterations, as the first test shows. A limit of "1", given as
   * text, stops the run with a MAX_LOOPS error whose message is not blank.
   */
  @Test
  void stopsAtMaxNumberOfLoops() {
    ModuleException error = assertThrows(ModuleException.class, () -> agentLoop("What is the forecast for Oslo?", Map.of("maxNumberOfLoops", "1")));
    assertSame(ConductorErrorTypes.MAX_LOOPS, error.getType());
    assertFalse(error.getMessage().isBlank());
  }
}
