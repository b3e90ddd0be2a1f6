package com.garletia.modules.agent.conductor.internal.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.agent.conductor.api.model.Orchestration;
import com.garletia.modules.agent.conductor.api.model.llm.einstein.EinsteinSettings;
import com.garletia.modules.agent.conductor.internal.extension.AgentConductor;
import com.garletia.modules.agent.conductor.internal.operation.loop.LoopOperation;

import stubs.DataWeave;
import stubs.Extensions;
import stubs.Extensions.Reply;
import stubs.FutureCallback;
import stubs.Host;
import stubs.Locks;
import stubs.ObjectStores;

/**
 * Example: the stand-in host runs agentLoop with the stand-in Einstein model, one MCP tool ("forecast") and one A2A
 * agent ("booker", which asks for the city), and prints each Orchestration. The first argument is the prompt; each
 * further argument answers the previous orchestration when it needed more input.
 */
public class ConductorExample {
  public static void main(String[] args) throws Throwable {
    Extensions extensions = new Extensions()
        .mcpTool("weather", "forecast", "The weather forecast for a city", arguments -> "Sunny, 21 degrees: " + arguments.get("query"))
        .agent("booking", "booker", "Books hotel rooms", texts -> texts.size() < 2 ? Reply.inputRequired("Which city?")
            : Reply.completed("Booked a room in " + texts.get(texts.size() - 1)));
    Host host = new Host(new ObjectStores(), new Locks(), new DataWeave(), extensions);
    AgentConductor config = host.start(AgentConductor.class, Map.of("name", "conductor"));
    LoopOperation loop = host.create(LoopOperation.class, Map.of());
    Orchestration previous = null;
    for (String prompt : args) {
      Map<String, Object> parameters = new HashMap<>(Map.of("prompt", prompt,
          "llm", host.create(EinsteinSettings.class, Map.of("einsteinConfigRef", "einstein")),
          "mcpServers", List.of(Map.of("mcpClientConfigRef", "weather")), "a2aClients", List.of(Map.of("a2aClientConfigRef", "booking"))));
      if (previous != null && previous.isAdditionalInputNeeded()) {
        parameters.putAll(Map.of("taskId", previous.getTaskId(), "contextId", previous.getContextId()));
      }
      FutureCallback<Orchestration, Void> callback = new FutureCallback<>();
      host.call(loop, "agentLoop", parameters, config, callback);
      previous = callback.get().getOutput();
      System.out.println(previous);
    }
    host.stop(config);
  }
}
