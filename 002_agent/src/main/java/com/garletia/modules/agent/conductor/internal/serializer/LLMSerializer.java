/*
 * Converts between model output and Java values with two DataWeave converters: one reads a JSON
 * response stream into an LLMOutput describing the loop's next step, the other turns a route's
 * Result output into a String. Both converters are created in initialise, so it has to run before
 * either method is used.
 */
package com.garletia.modules.agent.conductor.internal.serializer;

import com.garletia.modules.agent.conductor.internal.state.model.LLMOutput;

import java.io.InputStream;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class LLMSerializer extends BaseDWSerializer implements Initialisable {

  private static final DataType LLM_OUTPUT_DATA_TYPE = DataType.fromType(LLMOutput.class);
  private static final DataType JSON_STREAM = DataType.builder().type(InputStream.class).mediaType(MediaType.APPLICATION_JSON).build();

  private DwConverter llmOutputReader;
  private DwConverter toStringReader;

  /**
   * The stream is bound as a JSON payload, and the script then reads that payload's response field
   * as JSON text in its own right. Any evaluation failure surfaces as an unchecked
   * RuntimeException wrapping the cause.
   */
  public LLMOutput parseNextStep(InputStream json) {
    try {
      return (LLMOutput) llmOutputReader.evaluate(json, LLM_OUTPUT_DATA_TYPE);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public <T, A> String asString(Result<T, A> result) {
    return toStringReader.evaluateAsString(result.getOutput(), DataType.STRING);
  }

  public void initialise() {
    // Missing fields fall back to defaults: toolToCall null, reasoning empty, goalComplete and
    // additionalInputNeeded false. Object values of toolInput and result are written back as JSON
    // text and other values as plain text, so a toolInput object such as one with a field q
    // reaches the LLMOutput as a JSON string.
    llmOutputReader = new DwConverter(expressionManager, """
        %dw 2.0
        output application/java
                
        var response = read(payload.response, "json")
        fun parse(value) = (if ((typeOf(value) as String) == "Object") (
          write(value, "json") as String) else (write(value, "text") as String))
        ---
        {
            toolToCall: response.toolToCall default null,
            toolInput: parse(response.toolInput),
            result: parse(response.result),
            reasoning: response.reasoning default "",
            goalComplete: response.goalComplete default false,
            additionalInputNeeded: response.additionalInputNeeded default false
        }
        """,
        (value, builder) -> builder.addBinding(PAYLOAD, new TypedValue(value, JSON_STREAM)));
    // The value is bound with the data type inferred from its runtime object, so DataWeave knows
    // how to coerce it to a String.
    toStringReader = new DwConverter(expressionManager, """
        output application/java
        ---
        payload as String
        """,
                                     (value, builder) -> builder.addBinding(PAYLOAD,
                                                                            new TypedValue(value, DataType.fromObject(value))));
  }
}
