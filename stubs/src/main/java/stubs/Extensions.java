// Stand-in for the host's ExtensionsClient and the extensions it reaches, which are not part of this project:
// "Einstein AI" (CHAT-answer-prompt: a stand-in model that decides from the prompt it is given), "MCP" (listTools,
// callTool on tools registered as Java functions) and "A2A" (getCard, sendMessage to agents registered the same way,
// answering completed, input-required or auth-required tasks, A2A 0.3 messages only). Operations run asynchronously.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class Extensions implements ExtensionsClient
{
    private final Map<String, Map<String, Tool>> mcpServers = new ConcurrentHashMap<>();
    private final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final Map<String, List<String>> openTasks = new ConcurrentHashMap<>();

    private record Tool(String description, Function<Map<String, Object>, String> function) {}

    private record Agent(String name, String description, Function<List<String>, Reply> function) {}

    /** An A2A agent's answer: the task state ("completed", "input-required" or "auth-required") and its text. */
    public record Reply(String state, String text)
    {
        public static Reply completed(String text)
        {
            return new Reply("completed", text);
        }

        public static Reply inputRequired(String question)
        {
            return new Reply("input-required", question);
        }
    }

    /** An MCP tool of the client config; it takes the call's arguments ("query": the request text). */
    public Extensions mcpTool(String configRef, String name, String description, Function<Map<String, Object>, String> tool)
    {
        mcpServers.computeIfAbsent(configRef, ref -> new LinkedHashMap<>()).put(name, new Tool(description, tool));
        return this;
    }

    /** An A2A agent of the client config; it answers the texts of its task so far. */
    public Extensions agent(String configRef, String name, String description, Function<List<String>, Reply> agent)
    {
        agents.put(configRef, new Agent(name, description, agent));
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation, Consumer<OperationParameterizer> parameters)
    {
        Parameters given = new Parameters();
        parameters.accept(given);
        return CompletableFuture.supplyAsync(() -> (Result<T, A>) Result.builder().output(run(extension + "/" + operation, given)).build());
    }

    private Object run(String operation, Parameters given)
    {
        switch (operation)
        {
            case "Einstein AI/CHAT-answer-prompt":
                String response = DataWeave.json(Model.decide((String) given.values.get("prompt")));
                return stream(DataWeave.json(Map.of("response", response)));
            case "MCP/listTools":
                List<Object> tools = new ArrayList<>();
                server(given.configRef).forEach((name, tool) -> tools.add(Map.of("name", name, "description", tool.description(),
                        "inputSchema", Map.of("type", "object", "properties", Map.of("query", Map.of("type", "string"))))));
                return tools.iterator();
            case "MCP/callTool":
                Tool tool = server(given.configRef).get((String) given.values.get("toolName"));
                if (tool == null)
                {
                    throw new IllegalArgumentException("Unknown tool " + given.values.get("toolName"));
                }
                String text = tool.function().apply((Map<String, Object>) given.values.get("arguments"));
                return List.of(Map.of("type", "text", "text", text));
            case "A2A/getCard":
                Agent agent = agent(given.configRef);
                return DataWeave.json(Map.of("name", agent.name(), "description", agent.description(), "skills",
                        List.of(Map.of("name", agent.name(), "description", agent.description())),
                        "defaultInputModes", List.of("text"), "defaultOutputModes", List.of("text")));
            case "A2A/sendMessage":
                return sendMessage(agent(given.configRef), given.values.get("message"));
            default:
                throw new IllegalArgumentException("The stand-in host has no operation " + operation);
        }
    }

    @SuppressWarnings("unchecked")
    private String sendMessage(Agent agent, Object body)
    {
        Map<String, Object> message = (Map<String, Object>) ((Map<String, Object>) DataWeave.parse(DataWeave.readText(body))).get("message");
        StringBuilder text = new StringBuilder();
        for (Object part : (List<Object>) message.get("parts"))
        {
            Map<String, Object> fields = (Map<String, Object>) part;
            if (fields.get("kind") == null)
            {
                throw new IllegalArgumentException("Invalid A2A message part: no kind " + fields);
            }
            if ("text".equals(fields.get("kind")))
            {
                text.append(fields.get("text"));
            }
        }
        Object referenced = message.get("taskId");
        String taskId = referenced == null ? UUID.randomUUID().toString() : String.valueOf(referenced);
        List<String> texts = referenced == null ? new ArrayList<>() : openTasks.remove(taskId);
        if (texts == null)
        {
            throw new IllegalArgumentException("Task " + taskId + " not found");
        }
        texts.add(text.toString());
        Reply reply = agent.function().apply(texts);
        if (!"completed".equals(reply.state()))
        {
            openTasks.put(taskId, texts);
        }
        Object contextId = message.get("contextId") != null ? message.get("contextId") : UUID.randomUUID().toString();
        List<Object> parts = List.of(Map.of("kind", "text", "text", reply.text()));
        return DataWeave.json(Map.of("kind", "task", "id", taskId, "contextId", contextId,
                "status", Map.of("state", reply.state(), "message", Map.of("kind", "message", "role", "agent", "messageId",
                        UUID.randomUUID().toString(), "parts", parts)),
                "artifacts", List.of(Map.of("artifactId", UUID.randomUUID().toString(), "parts", parts))));
    }

    private Map<String, Tool> server(String configRef)
    {
        Map<String, Tool> server = mcpServers.get(configRef);
        if (server == null)
        {
            throw new IllegalArgumentException("No MCP client config " + configRef);
        }
        return server;
    }

    private Agent agent(String configRef)
    {
        Agent agent = agents.get(configRef);
        if (agent == null)
        {
            throw new IllegalArgumentException("No A2A client config " + configRef);
        }
        return agent;
    }

    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static class Parameters implements OperationParameterizer
    {
        private String configRef;
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public OperationParameterizer withConfigRef(String configRef)
        {
            this.configRef = configRef;
            return this;
        }

        @Override
        public OperationParameterizer withParameter(String name, Object value)
        {
            values.put(name, value);
            return this;
        }

        @Override
        public OperationParameterizer withParameter(String group, String name, Object value)
        {
            return withParameter(name, value);
        }
    }

    /**
     * The stand-in model. It reads the sections of the conductor's prompt: once a tool's output is in the
     * conversation history it completes with the latest output; else it calls a listed tool whose name the user
     * prompt mentions (with the prompt as input); else it asks for more input when the prompt asks for it ("ask
     * me"); else it completes saying that no tool fits.
     */
    static class Model
    {
        private static final Pattern TOOL = Pattern.compile("^- \\*\\*([^*\\n]+)\\*\\*:\\n(?:[^\\n]*\\n)*?Input:\\n```\\n([\\s\\S]*?)\\n```", Pattern.MULTILINE);

        static Map<String, Object> decide(String prompt)
        {
            String userPrompt = section(prompt, "User prompt");
            String history = section(prompt, "Conversation history");
            Map<String, Object> output = new LinkedHashMap<>();
            String lastOutput = null;
            for (String line : history.split("\n"))
            {
                int at = line.startsWith("Executed tool ") ? line.indexOf("Output was: ") : -1;
                if (at >= 0)
                {
                    lastOutput = line.substring(at + "Output was: ".length());
                }
            }
            if (lastOutput != null)
            {
                return complete(output, lastOutput, "The tool's output answers the request");
            }
            Matcher tools = TOOL.matcher(section(prompt, "Tools"));
            while (tools.find())
            {
                String id = tools.group(1);
                String name = id.substring(id.lastIndexOf('.') + 1);
                if (userPrompt.toLowerCase().contains(name.toLowerCase()))
                {
                    output.put("toolToCall", id);
                    output.put("toolInput", tools.group(2).trim().startsWith("{") ? Map.of("query", userPrompt) : userPrompt);
                    output.put("reasoning", "The request mentions " + name);
                    return output;
                }
            }
            if (userPrompt.toLowerCase().contains("ask me"))
            {
                output.put("additionalInputNeeded", true);
                output.put("result", "Please give me the details I need to go on");
                output.put("reasoning", "The request asks for more input");
                return output;
            }
            return complete(output, "No tool fits the request: " + userPrompt, "No listed tool is mentioned");
        }

        private static Map<String, Object> complete(Map<String, Object> output, String result, String reasoning)
        {
            output.put("goalComplete", true);
            output.put("result", result);
            output.put("reasoning", reasoning);
            return output;
        }

        private static String section(String prompt, String title)
        {
            int start = prompt.indexOf("## " + title + "\n");
            if (start < 0)
            {
                return "";
            }
            start += title.length() + 4;
            int end = prompt.indexOf("\n## ", start);
            return (end < 0 ? prompt.substring(start) : prompt.substring(start, end)).trim();
        }
    }
}
