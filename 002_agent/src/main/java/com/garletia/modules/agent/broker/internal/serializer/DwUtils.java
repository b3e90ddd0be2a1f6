/*
 * Holds shared Mule DataType constants: one describing LLMOutput objects and one describing JSON
 * content delivered as an InputStream.
 */
package com.garletia.modules.agent.broker.internal.serializer;

import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;

import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;

public final class DwUtils {

  public static final DataType LLM_OUTPUT_DATA_TYPE = DataType.fromType(LLMOutput.class);
  public static final DataType JSON_STREAM = DataType.builder()
      .type(InputStream.class)
      .mediaType(MediaType.APPLICATION_JSON)
      .build();
}
