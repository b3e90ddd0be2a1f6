// Stand-in for the OpenAI and Gemini model servers (outside servers): a JDK HTTP server on 127.0.0.1 answering the
// OpenAI Responses call (POST {base}/responses) and Gemini's generateContent (POST {base}/{version}/models/{model}
// :generateContent). The stand-in model decides from the request: once a tool's output follows the last user text it
// completes with that output; else it calls an offered tool whose name the user text mentions (with the text as
// input); else it asks for input when the text says "ask me"; else it completes saying that no tool fits. Answers are
// the structured LLM output the request asks for. A tool output with no earlier call of its kind is refused (400).
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ModelServer
{
    private static final String STRUCTURED_ANSWER = "provide_structured_answer";

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();

    public ModelServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** A tool the request offers: its name, the name the user text may mention, and its argument names. */
    private record Offered(String name, String mention, List<String> arguments) {}

    private void answer(HttpExchange exchange) throws IOException
    {
        int status = 200;
        Object body;
        try
        {
            // No API key or auth header is read, so a request without one succeeds here, where the
            // real services refuse it.
            Map<String, Object> request = map(DataWeave.JSON.readValue(exchange.getRequestBody(), Object.class));
            String path = exchange.getRequestURI().getPath();
            // Only the end of the path is matched, so the version and model in a Gemini path are
            // never checked, where the real service rejects an unknown model.
            if (path.endsWith("/responses"))
            {
                body = openAi(request);
            }
            else if (path.endsWith(":generateContent"))
            {
                body = gemini(request);
            }
            else
            {
                status = 404;
                body = Map.of("error", Map.of("message", "No such endpoint " + path));
            }
        }
        catch (IllegalArgumentException e)
        {
            status = 400;
            body = Map.of("error", Map.of("message", e.getMessage(), "type", "invalid_request_error", "code", 400));
        }
        byte[] bytes = DataWeave.json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private Map<String, Object> openAi(Map<String, Object> request)
    {
        String userText = null;
        String toolOutput = null;
        Set<String> functionCalls = new HashSet<>();
        Set<String> customCalls = new HashSet<>();
        for (Object entry : list(request.get("input")))
        {
            Map<String, Object> item = map(entry);
            String type = String.valueOf(item.getOrDefault("type", "message"));
            switch (type)
            {
                case "message":
                    if ("user".equals(item.get("role")))
                    {
                        userText = text(item.get("content"));
                        toolOutput = null;
                    }
                    break;
                case "function_call":
                    functionCalls.add((String) item.get("call_id"));
                    break;
                case "custom_tool_call":
                    customCalls.add((String) item.get("call_id"));
                    break;
                case "function_call_output":
                case "custom_tool_call_output":
                    boolean custom = type.startsWith("custom");
                    if (!(custom ? customCalls : functionCalls).contains(item.get("call_id")))
                    {
                        throw new IllegalArgumentException("No " + (custom ? "custom tool call" : "function call") + " found for "
                                + type + " with call_id " + item.get("call_id"));
                    }
                    toolOutput = String.valueOf(item.get("output"));
                    break;
                default:
                    break;
            }
        }
        List<Offered> offered = new ArrayList<>();
        for (Object entry : list(request.get("tools")))
        {
            Map<String, Object> tool = map(entry);
            offered.add(offered(String.valueOf(tool.get("name")), "function".equals(tool.get("type")) ? tool.get("parameters") : null));
        }
        Map<String, Object> output = new LinkedHashMap<>();
        Offered tool = toolOutput == null ? mentioned(userText, offered) : null;
        if (tool != null && tool.arguments() == null)
        {
            output.putAll(Map.of("type", "custom_tool_call", "id", "ctc_" + ids.incrementAndGet(), "call_id", "call_" + ids.incrementAndGet(),
                    "name", tool.name(), "input", userText, "status", "completed"));
        }
        else if (tool != null)
        {
            output.putAll(Map.of("type", "function_call", "id", "fc_" + ids.incrementAndGet(), "call_id", "call_" + ids.incrementAndGet(),
                    "name", tool.name(), "arguments", DataWeave.json(arguments(tool, userText)), "status", "completed"));
        }
        else
        {
            // The request's asked-for output format or schema is never read: the text is always
            // the same five-field answer from structuredAnswer.
            output.putAll(Map.of("type", "message", "id", "msg_" + ids.incrementAndGet(), "role", "assistant", "status", "completed",
                    "content", List.of(Map.of("type", "output_text", "annotations", List.of(),
                            "text", DataWeave.json(structuredAnswer(userText, toolOutput))))));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", "resp_" + UUID.randomUUID());
        response.put("object", "response");
        response.put("created_at", System.currentTimeMillis() / 1000);
        response.put("model", request.get("model"));
        response.put("status", "completed");
        response.put("output", List.of(output));
        // From here on the fields are fixed whatever the request sent, where the real Responses
        // API echoes the request's tool_choice, tools, temperature, top_p and instructions; no
        // usage field is given either.
        response.put("parallel_tool_calls", false);
        response.put("tool_choice", "auto");
        response.put("tools", List.of());
        response.put("metadata", Map.of());
        response.put("temperature", 1.0);
        response.put("top_p", 1.0);
        response.put("error", null);
        response.put("incomplete_details", null);
        response.put("instructions", null);
        return response;
    }

    private Map<String, Object> gemini(Map<String, Object> request)
    {
        String userText = null;
        String toolOutput = null;
        for (Object entry : list(request.get("contents")))
        {
            Map<String, Object> content = map(entry);
            for (Object partEntry : list(content.get("parts")))
            {
                Map<String, Object> part = map(partEntry);
                if (part.get("text") != null && !"model".equals(content.get("role")))
                {
                    userText = (String) part.get("text");
                    toolOutput = null;
                }
                else if (part.get("functionResponse") != null)
                {
                    toolOutput = String.valueOf(map(map(part.get("functionResponse")).get("response")).get("output"));
                }
            }
        }
        List<Offered> offered = new ArrayList<>();
        for (Object entry : list(request.get("tools")))
        {
            for (Object declaration : list(map(entry).get("functionDeclarations")))
            {
                Map<String, Object> function = map(declaration);
                if (!STRUCTURED_ANSWER.equals(function.get("name")))
                {
                    offered.add(offered(String.valueOf(function.get("name")), function.get("parameters")));
                }
            }
        }
        Offered tool = toolOutput == null ? mentioned(userText, offered) : null;
        Map<String, Object> call = tool != null ? Map.of("name", tool.name(), "args", arguments(tool, userText))
                : Map.of("name", STRUCTURED_ANSWER, "args", structuredAnswer(userText, toolOutput));
        // modelVersion is fixed whatever model the path names, and no usageMetadata is given,
        // unlike the real service.
        return Map.of("responseId", "r" + ids.incrementAndGet(), "modelVersion", "stand-in",
                "candidates", List.of(Map.of("index", 0, "finishReason", "STOP",
                        "content", Map.of("role", "model", "parts", List.of(Map.of("functionCall", call))))));
    }

    private static Offered offered(String name, Object parameters)
    {
        List<String> arguments = parameters == null ? null : new ArrayList<>(map(map(parameters).getOrDefault("properties", Map.of())).keySet());
        return new Offered(name, name.substring(name.indexOf('_') + 1), arguments);
    }

    private static Offered mentioned(String userText, List<Offered> offered)
    {
        for (Offered tool : offered)
        {
            if (userText != null && userText.toLowerCase().contains(tool.mention().toLowerCase()))
            {
                return tool;
            }
        }
        return null;
    }

    private static Map<String, Object> arguments(Offered tool, String userText)
    {
        Map<String, Object> arguments = new LinkedHashMap<>();
        tool.arguments().forEach(argument -> arguments.put(argument, userText));
        return arguments;
    }

    private static Map<String, Object> structuredAnswer(String userText, String toolOutput)
    {
        boolean askMe = toolOutput == null && userText != null && userText.toLowerCase().contains("ask me");
        String result = toolOutput != null ? toolOutput : askMe ? "Please give me the details I need to go on"
                : "No tool fits the request: " + userText;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        answer.put("reasoning", toolOutput != null ? "The tool's output answers the request" : askMe ? "The request asks for more input"
                : "No offered tool is mentioned");
        answer.put("goalComplete", !askMe);
        answer.put("goalFailed", false);
        answer.put("additionalInputRequired", askMe);
        return answer;
    }

    private static String text(Object content)
    {
        if (content instanceof String)
        {
            return (String) content;
        }
        StringBuilder text = new StringBuilder();
        for (Object part : list(content))
        {
            Object value = map(part).get("text");
            if (value != null)
            {
                text.append(value);
            }
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value)
    {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    private static List<?> list(Object value)
    {
        return value instanceof List ? (List<?>) value : List.of();
    }
}
