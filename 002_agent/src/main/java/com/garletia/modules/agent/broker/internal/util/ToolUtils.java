package com.garletia.modules.agent.broker.internal.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.openai.core.JsonValue;

import io.a2a.util.Utils;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.text.RandomStringGenerator;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.util.StringUtils;

public final class ToolUtils {

  public static final Duration DEFAULT_TOOL_METADATA_EXPIRY = Duration.ofHours(1);
  static final int MAX_TOOL_ID_LENGTH = 50;
  private static final Pattern TOOL_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
  private static final Pattern TOOL_NAME_CLEANER = Pattern.compile("[^a-zA-Z0-9_-]");
  private static final String BASE62_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final RandomStringGenerator TOOL_CALL_ID_GENERATOR = RandomStringGenerator.builder()
      .selectFrom(BASE62_CHARS.toCharArray())
      .get();


  /**
   * Generates a full tool ID from a config name, to be used to distinguish between tools of different
   * config namespaces, and a tool name (matching "^[a-zA-Z0-9_-]+$"). Tool names that don't match the pattern
   * will be cleaned up by replacing non-matching characters by underscores.
   * @param configName the name of the config to link the tool to
   * @param toolName the name of tool to be cleaned
   * @return a normalized tool ID
   * @throws IllegalArgumentException if the tool name is blank
   */
  public static String generateToolId(final String configName, String toolName) {
    if (StringUtils.isBlank(toolName)) {
      throw new IllegalArgumentException("tool name cannot be blank");
    }

    // Each disallowed character becomes one underscore, so the length is kept: "get weather!"
    // becomes "get_weather_".
    if (!TOOL_NAME_PATTERN.matcher(toolName).matches()) {
      toolName = TOOL_NAME_CLEANER.matcher(toolName).replaceAll("_");
    }
    String hash = generateHash(configName + "." + toolName);
    // The id is a 10-character hash, an underscore and the name, so the cut at 50 keeps at most 39
    // characters of the name. The hash covers the config name, so equal tool names from different
    // configs get different ids.
    String id = hash + "_" + toolName;
    if (id.length() > MAX_TOOL_ID_LENGTH) {
      id = id.substring(0, MAX_TOOL_ID_LENGTH);
    }
    // Runs after truncation so the first-character check sees the final id.
    return normalizeToolId(id);
  }

  static String normalizeToolId(String id) {
    if (StringUtils.isBlank(id)) {
      return id;
    }

    char first = id.charAt(0);
    // A leading digit maps to the letter at the same offset, '0' to 'a' up to '9' to 'j', so
    // "3Ab_x" becomes "dAb_x". Only the first character changes and the length stays.
    if (first >= '0' && first <= '9') {
      char mapped = (char) ('a' + (first - '0'));
      return mapped + id.substring(1);
    }

    return id;
  }

  public static <K, V> Cache<K, V> newToolCache() {
    return newToolCache(DEFAULT_TOOL_METADATA_EXPIRY);
  }

  public static <K, V> Cache<K, V> newToolCache(Duration expiry) {
    // There is no size bound: entries leave only by expiring after write or by explicit removal.
    return Caffeine.newBuilder().expireAfterWrite(expiry).build();
  }

  /**
   * Builds a random string from an uppercase and lowercase letters, and digits (base 62)
   * @param length the length of the random string
   * @return a random string
   */
  public static String randomString(int length) {
    return TOOL_CALL_ID_GENERATOR.generate(length);
  }

  public static <K, V> LoadingCache<K, V> newToolCache(Function<K, V> loader, Duration expiry) {
    return Caffeine.newBuilder().expireAfterWrite(expiry).build(loader::apply);
  }
  // Combines a 64 bit FNV-1a hash (Fowler-Noll-Vo offset basis and prime) with a polynomial string hash,
  // mixes the result and encodes it with toBase62 so the id only contains letters and digits
  // while keeping the hash size reduced

  private static String generateHash(String input) {

    long OFFSET_BASIS = 0xcbf29ce484222325L;
    long hash = OFFSET_BASIS;
    long h2 = 0;
    long prime = 31;
    long mod = 1000000000000L;

    final long FNV_PRIME = 0x100000001b3L;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      hash ^= (c);
      hash *= FNV_PRIME;
      // Kept below 10^12, so h2 * 31 + c stays far below Long.MAX_VALUE.
      h2 = (h2 * prime + (c)) % mod;
    }

    // Since h2 < 2^40, h2 << 32 keeps only its low 32 bits in the high word, and h2 >>> 32 adds
    // its top 8 bits.
    long combined = hash ^ (h2 << 32) ^ (h2 >>> 32);

    // Apply a simple mix function (similar to MurmurHash's finalization)
    combined ^= (combined >>> 33);
    combined *= 0xff51afd7ed558ccdL;
    combined ^= (combined >>> 33);
    combined *= 0xc4ceb9fe1a85ec53L;
    combined ^= (combined >>> 33);

    return toBase62(Math.abs(combined), 10); // 10 chars gives ~60 bits entropy
  }

  private static String toBase62(long num, int length) {
    StringBuilder sb = new StringBuilder();
    // Always returns exactly length characters. Shorter values are left-padded with '0' (61 gives
    // "000000000z"), and digits beyond the tenth are dropped, since 62^10 is below Long.MAX_VALUE.
    while (sb.length() < length) {
      sb.append(BASE62_CHARS.charAt((int) (num % 62)));
      num /= 62;
    }
    return sb.reverse().toString();
  }

  public static Map<String, JsonValue> toOpenAiToolSchema(String schema) throws JsonProcessingException {
    // The cast fails with ClassCastException when the schema text is not a JSON object.
    return toOpenAiToolSchema((ObjectNode) Utils.OBJECT_MAPPER.readTree(schema));
  }

  public static Map<String, JsonValue> toOpenAiToolSchema(ObjectNode rootNode) throws JsonProcessingException {
    return OpenAISchemaRectifier.rectifySchema(rootNode);
  }

  public static String getLLMOutputSchema() {
    try {
      // Use direct ObjectNode generation to avoid string parsing
      ObjectNode schema =
          (ObjectNode) Utils.OBJECT_MAPPER.valueToTree(new JsonSchemaGenerator(Utils.OBJECT_MAPPER).generateSchema(LLMOutput.class));
      // Set before rectifying, which then closes every object in the generated LLMOutput schema
      // and marks all its properties required.
      schema.put("$schema", "http://json-schema.org/draft-07/schema#");
      schema.put("description", "Schema for an LLM structured answer");

      Map<String, JsonValue> schemaMap = toOpenAiToolSchema(schema);
      return Utils.OBJECT_MAPPER.writeValueAsString(schemaMap);
    } catch (JsonProcessingException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to generate schema for an LLM structured answer"), e);
    }
  }

  private ToolUtils() {}
}
