// Stand-in for the ExpressionManager of the host's SDK API. No DataWeave engine is served: each script that this project
// runs is recognised by what it says and evaluated by a Java equivalent on the real input; any other script fails.
// Values read as JSON or Java, and the result is converted to the output DataType's class (beans by their fields).
package stubs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;

public class DataWeave implements ExpressionManager
{
    static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private final Map<String, Script> scripts = new LinkedHashMap<>();

    private interface Script
    {
        Object run(String script, Object payload);
    }

    public DataWeave()
    {
        // LLM output: payload.response is JSON text; object values of toolInput and result become JSON text.
        scripts.put("toolToCall: response.toolToCall", (script, payload) -> {
            Map<String, Object> response = asMap(map(asMap(read(payload)).get("response")));
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("toolToCall", response.get("toolToCall"));
            output.put("toolInput", text(response.get("toolInput")));
            output.put("result", text(response.get("result")));
            output.put("reasoning", response.getOrDefault("reasoning", ""));
            output.put("goalComplete", response.getOrDefault("goalComplete", false));
            output.put("additionalInputNeeded", response.getOrDefault("additionalInputNeeded", false));
            return output;
        });
        scripts.put("payload as String", (script, payload) -> {
            Object value = payload instanceof InputStream ? readText(payload) : payload;
            if (value instanceof Map || value instanceof List || value == null)
            {
                throw new IllegalArgumentException("Cannot coerce " + (value == null ? "null" : value.getClass().getSimpleName()) + " to String");
            }
            return String.valueOf(value);
        });
        scripts.put("%dw 2.0 output application/java --- payload", (script, payload) -> read(payload));
        // One MCP tool entry: its name, description and inputSchema (written as JSON text), and the fixed output text of
        // the script.
        scripts.put("toolName: payload.name", (script, payload) -> {
            Map<String, Object> tool = asMap(read(payload));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("toolName", tool.get("name"));
            info.put("description", tool.get("description"));
            info.put("input", json(tool.get("inputSchema")));
            info.put("output", literal(script, "\"output\": \"([^\"]*)\""));
            return info;
        });
        scripts.put("write(payload, \"json\") as String", (script, payload) -> json(read(payload)));
        // An A2A message with the user input as its text part; role, part key and task id key as the script writes them.
        scripts.put("messageId: uuid()", (script, payload) -> {
            Map<String, Object> input = asMap(read(payload));
            Map<String, Object> part = new LinkedHashMap<>();
            part.put(literal(script, "\"?(\\w+)\"?: \"text\""), "text");
            part.put("text", input.get("userInput"));
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("role", literal(script, "role: \"(\\w+)\""));
            message.put("parts", List.of(part));
            message.put("messageId", UUID.randomUUID().toString());
            if (input.get("taskId") != null)
            {
                message.put(literal(script, "\\((\\w+): payload\\.taskId\\)"), input.get("taskId"));
            }
            if (input.get("contextId") != null)
            {
                message.put("contextId", input.get("contextId"));
            }
            return Map.of("message", message);
        });
        // An A2A task: the text parts of all artifacts joined by a blank line, its state and ids.
        scripts.put("status: payload.status.state", (script, payload) -> {
            Map<String, Object> task = asMap(read(payload));
            List<String> texts = new ArrayList<>();
            for (Object artifact : list(task.get("artifacts")))
            {
                for (Object part : list(asMap(artifact).get("parts")))
                {
                    if ("text".equals(asMap(part).get("kind")))
                    {
                        texts.add(String.valueOf(asMap(part).get("text")));
                    }
                }
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("result", String.join("\n\n", texts));
            response.put("status", asMap(task.get("status")).get("state"));
            if (task.containsKey("id"))
            {
                response.put("taskId", task.get("id"));
            }
            if (task.containsKey("contextId"))
            {
                response.put("contextId", task.get("contextId"));
            }
            return response;
        });
        // An agent card summary: name, description with the skills, input and output modes.
        scripts.put("Available skills:", (script, payload) -> {
            Map<String, Object> card = asMap(map(read(payload)));
            String bullet = literal(script, "\\(\"([^\"]*)\" \\+\\+ \\$\\.name");
            StringBuilder skills = new StringBuilder("\n\nAvailable skills:\n");
            List<String> lines = new ArrayList<>();
            for (Object skill : list(card.get("skills")))
            {
                lines.add(bullet + asMap(skill).get("name") + ": " + asMap(skill).get("description"));
            }
            skills.append(String.join("\n", lines));
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("name", card.get("name"));
            summary.put("description", card.getOrDefault("description", "") + skills.toString());
            summary.put("inputDescription", "Accepts input in formats: " + String.join(", ", strings(card.get("defaultInputModes"))));
            summary.put("outputDescription", "Returns output in formats: " + String.join(", ", strings(card.get("defaultOutputModes"))));
            return summary;
        });
    }

    @Override
    public TypedValue<?> evaluate(String script, DataType outputType, BindingContext context)
    {
        TypedValue<?> payload = context.lookup("payload").orElseThrow(() -> new IllegalArgumentException("No payload bound"));
        while (payload.getValue() instanceof TypedValue)
        {
            payload = (TypedValue<?>) payload.getValue();
        }
        Object input = payload.getValue();
        MediaType mediaType = payload.getDataType() == null ? null : payload.getDataType().getMediaType();
        // Only a JSON payload held as a String or stream is parsed here; DataWeave also reads
        // other declared formats such as XML, which this stub passes on as given, apart from a
        // stream, which read still parses as JSON.
        if (MediaType.APPLICATION_JSON.equals(mediaType) && (input instanceof String || input instanceof InputStream))
        {
            input = parse(readText(input));
        }
        // Scripts are matched by substring in insertion order, and the first key found wins; the
        // runtime's ExpressionManager instead compiles and runs the whole script, so a script
        // containing two keys runs only the one registered first.
        for (Map.Entry<String, Script> known : scripts.entrySet())
        {
            if (script.contains(known.getKey()))
            {
                Object result = known.getValue().run(script, input);
                // Only the exact text "output application/json" turns the result into JSON text;
                // other output directives leave the Java value as it is, whereas DataWeave writes
                // the result in whatever format the script declares.
                if (script.contains("output application/json"))
                {
                    result = json(result);
                }
                return new TypedValue<>(convert(result, outputType.getType()), outputType);
            }
        }
        throw new IllegalArgumentException("The stand-in evaluates only this project's scripts, not: " + script);
    }

    private static Object convert(Object value, Class<?> type)
    {
        if (value == null || type.isInstance(value) || type == Object.class)
        {
            return value;
        }
        if (type == String.class)
        {
            return text(value);
        }
        return JSON.convertValue(value, type);
    }

    /** The value as Java: JSON text read as maps and lists, beans as maps of their fields. */
    private static Object read(Object value)
    {
        if (value instanceof InputStream)
        {
            return parse(readText(value));
        }
        if (value == null || value instanceof String || value instanceof Map || value instanceof List || value instanceof Number
                || value instanceof Boolean)
        {
            return value;
        }
        return JSON.convertValue(value, Object.class);
    }

    private static Object map(Object value)
    {
        return value instanceof String ? parse((String) value) : value;
    }

    static Object parse(String text)
    {
        try
        {
            return JSON.readValue(text, Object.class);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalArgumentException("Not JSON: " + text, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value)
    {
        if (!(value instanceof Map))
        {
            throw new IllegalArgumentException("Expected an object, got " + value);
        }
        return (Map<String, Object>) value;
    }

    private static List<?> list(Object value)
    {
        return value == null ? List.of() : (List<?>) value;
    }

    private static List<String> strings(Object value)
    {
        List<String> strings = new ArrayList<>();
        list(value).forEach(item -> strings.add(String.valueOf(item)));
        return strings;
    }

    /** An object or array as JSON text, anything else as its text. */
    private static String text(Object value)
    {
        return value == null ? null : value instanceof Map || value instanceof List ? json(value) : String.valueOf(value);
    }

    static String json(Object value)
    {
        try
        {
            return JSON.writeValueAsString(value);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    static String readText(Object value)
    {
        if (value instanceof String)
        {
            return (String) value;
        }
        try
        {
            return new String(((InputStream) value).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes a literal out of the script text with a regex instead of evaluating the expression, so
     * only the spellings these patterns match work; DataWeave would accept any equivalent
     * expression, while here any other spelling throws.
     */
    private static String literal(String script, String pattern)
    {
        Matcher matcher = Pattern.compile(pattern).matcher(script);
        if (!matcher.find())
        {
            throw new IllegalArgumentException("The script has no " + pattern);
        }
        return matcher.group(1);
    }
}
