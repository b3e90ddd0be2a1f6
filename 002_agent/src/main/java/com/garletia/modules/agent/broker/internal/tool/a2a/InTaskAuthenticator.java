/*
 * Static helpers for the A2A auth handshake. One turns an AUTH_REQUIRED task's status message into
 * an AuthRequiredResponse. The other finds an access token in an incoming message, reading the
 * same auth_credentials.accessToken shape that A2AService puts into outgoing DataParts.
 */
package com.garletia.modules.agent.broker.internal.tool.a2a;

import io.a2a.spec.DataPart;
import io.a2a.spec.Message;
import io.a2a.spec.Part;
import io.a2a.spec.Task;
import io.a2a.spec.TextPart;

import java.util.Map;
import java.util.Optional;

/**
 * Handles authentication details for tasks that require in-progress authentication.
 * Responsible for parsing auth responses and extracting access tokens.
 */
public class InTaskAuthenticator {

  public static AuthRequiredResponse parseAuthRequiredResponse(Task task) {
    // With no status message there is nothing to show, so null is returned.
    if (task.getStatus() == null || task.getStatus().message() == null) {
      return null;
    }

    StringBuilder authMessage = new StringBuilder();
    for (Part<?> part : task.getStatus().message().getParts()) {
      if (part instanceof TextPart textPart) {
        // Joins only text parts, newline-separated: parts Text a, Data, Text b give a, newline, b.
        // With no text parts, the fallback text is used.
        if (authMessage.length() > 0) {
          authMessage.append("\n");
        }
        authMessage.append(textPart.getText());
      }
    }

    return new AuthRequiredResponse(
        authMessage.length() > 0 ? authMessage.toString() : "Authentication Required");
  }

  public static Optional<String> extractAccessTokenFromMessage(Message message) {
    // Metadata secondary_credentials wins over any DataPart; among DataParts, the first usable
    // token is returned.
    if (message.getMetadata() != null) {
      Optional<String> accessToken = extractAccessToken(message.getMetadata().get("secondary_credentials"));
      if (accessToken.isPresent()) {
        return accessToken;
      }
    }

    if (message.getParts() != null) {
      for (Part<?> part : message.getParts()) {
        if (part instanceof DataPart dataPart) {
          Optional<String> accessToken = extractAccessToken(dataPart.getData().get("auth_credentials"));
          if (accessToken.isPresent()) {
            return accessToken;
          }
        }
      }
    }

    return Optional.empty();
  }

  private static Optional<String> extractAccessToken(Object secondaryCredentials) {
    if (secondaryCredentials instanceof Map<?, ?> credMap) {
      Object token = credMap.get("accessToken");
      // Only a non-blank String counts; numbers, blanks or a missing key all yield empty.
      if (token instanceof String tokenStr && !tokenStr.isBlank()) {
        return Optional.of(tokenStr);
      }
    }
    return Optional.empty();
  }
}
