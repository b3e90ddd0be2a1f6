/*
 * Turns LLM replies and operation results into Java values by running DataWeave scripts through
 * the runtime's ExpressionManager. Both readers are built only in initialise from the injected
 * manager, so initialise must run before parseEinsteinOutput or asString; until then both readers
 * are null. Each reader binds its input under the name payload before the script is evaluated.
 */
package com.garletia.modules.agent.broker.internal.serializer;

import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class SerializationService implements Initialisable {

  private static final String PAYLOAD = "payload";
  private static final DataType LLM_OUTPUT_DATA_TYPE = DataType.fromType(LLMOutput.class);
  /**
   * Typing the input as a JSON InputStream lets the script treat payload as a parsed document and
   * reach its response field.
   */
  private static final DataType JSON_STREAM = DataType.builder().type(InputStream.class)
      .mediaType(MediaType.APPLICATION_JSON)
      .build();

  @Inject
  protected ExpressionManager expressionManager;

  private DwConverter einsteinOutputReader;
  private DwConverter toStringReader;

  public LLMOutput parseEinsteinOutput(InputStream json) {
    try {
      // Failures from the evaluation or from the cast are wrapped in the unchecked
      // MuleRuntimeException, so callers handle no checked exceptions.
      return (LLMOutput) einsteinOutputReader.evaluate(json, LLM_OUTPUT_DATA_TYPE);
    } catch (Exception e) {
      throw new MuleRuntimeException(e);
    }
  }

  public <T, A> String asString(Result<T, A> result) {
    // Unlike parseEinsteinOutput, errors here are not wrapped; only the Result's output is
    // converted and its attributes are ignored.
    return toStringReader.evaluateAsString(result.getOutput(), DataType.STRING);
  }

  @Override
  public void initialise() {
    // The response field holds JSON text that is read again as JSON; parse keeps objects as JSON
    // text and writes anything else as plain text, so an object {"a":1} becomes a JSON string
    // while 42 becomes "42". A missing reasoning becomes an empty string and missing flags become
    // false.
    String dw = "%dw 2.0\n"
        + "output application/java\n"
        + "\n"
        + "var response = read(payload.response, \"json\")\n"
        + "fun parse(value) = (if ((typeOf(value) as String) == \"Object\") (\n"
        + "  write(value, \"json\") as String) else (write(value, \"text\") as String))\n"
        + "---\n"
        + "{\n"
        + "    toolToCall: response.toolToCall default null,\n"
        + "    toolInput: parse(response.toolInput),\n"
        + "    result: parse(response.result),\n"
        + "    reasoning: response.reasoning default \"\",\n"
        + "    goalComplete: response.goalComplete default false,\n"
        + "    additionalInputNeeded: response.additionalInputNeeded default false\n"
        + "}\n";
    einsteinOutputReader = new DwConverter(expressionManager, dw,
                                           (value, builder) -> builder.addBinding(PAYLOAD, new TypedValue(value, JSON_STREAM)));

    // The binding's data type is taken from the value itself, so whatever type the Result carries
    // is coerced to String by the script.
    toStringReader = new DwConverter(expressionManager, "output application/java\n---\npayload as String\n",
                                     (value, builder) -> builder.addBinding(PAYLOAD,
                                                                            new TypedValue(value, DataType.fromObject(value))));
  }
}
