package com.garletia.modules.agent.broker.internal.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.openai.core.JsonValue;

import io.a2a.util.Utils;

import java.util.Map;

/**
 * Rewrites a JSON schema in place so every object schema is closed and lists all its properties as
 * required.
 */
public class OpenAISchemaRectifier {

  private static final String PROPERTIES_SCHEMA_KEY = "properties";

  public static Map<String, JsonValue> rectifySchema(ObjectNode schemaRoot) throws JsonProcessingException {
    recursivelyDisallowAdditionalProperties(schemaRoot);
    return (Map<String, JsonValue>) JsonValue.fromJsonNode(schemaRoot).asObject().get();
  }

  /** Recursively ensures all object schemas have:
   * <ul>
   * <li>additionalProperties: false</li>
   * <li>required: [ all property keys ]</li>
   * </ul>
   * Only applies to schemas that look like objects (type: "object" or has "properties").
   */
  private static void recursivelyDisallowAdditionalProperties(ObjectNode node) {
    JsonNode typeNode = node.get("type");
    // A node counts as an object by type "object" or by having properties, so a schema with
    // properties but no type is also rewritten.
    boolean isObjectType = (typeNode != null && "object".equals(typeNode.asText())) || node.has(PROPERTIES_SCHEMA_KEY);

    if (!isObjectType) {
      return;
    }

    // Always disallow additional properties
    disallowAdditionalProperties(node);
    ObjectNode properties = getPropertiesNode(node);
    // Mandate the "properties" property exists to avoid having to test against its null value
    if (properties == null) {
      properties = Utils.OBJECT_MAPPER.createObjectNode();
      node.set(PROPERTIES_SCHEMA_KEY, properties);
    }
    // Recurse to sub-properties and array items
    if (properties != null) {
      // Only object-valued properties and their object items are visited. Boolean or array-valued
      // entries are left as they are.
      properties.fields().forEachRemaining(entry -> {
        JsonNode propertyNode = entry.getValue();
        if (propertyNode instanceof ObjectNode objectNode) {
          recursivelyDisallowAdditionalProperties(objectNode);

          JsonNode itemsNode = objectNode.get("items");
          if (itemsNode instanceof ObjectNode) {
            recursivelyDisallowAdditionalProperties((ObjectNode) itemsNode);
          }
        }
      });
    }
    // Always add the 'required' property
    node.set("required", collectRequiredProperties(properties));
  }

  private static void disallowAdditionalProperties(ObjectNode schemaRoot) {
    schemaRoot.set("additionalProperties", BooleanNode.getFalse());
  }

  private static ObjectNode getPropertiesNode(ObjectNode root) {
    JsonNode node = root.get(PROPERTIES_SCHEMA_KEY);
    if (node == null || node.isObject()) {
      return (ObjectNode) node;
    }
    // A properties value that is not an object is rejected rather than rewritten.
    throw new IllegalArgumentException("'properties' is not an object");
  }

  private static ArrayNode collectRequiredProperties(ObjectNode propertiesNode) {
    ArrayNode required = Utils.OBJECT_MAPPER.createArrayNode();
    if (propertiesNode == null) {
      return required;
    }
    propertiesNode.fieldNames().forEachRemaining(required::add);
    return required;
  }

}
