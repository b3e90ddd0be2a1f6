package com.garletia.modules.agent.broker.internal.tool.a2a;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import io.a2a.spec.Message;
import io.a2a.spec.Part;
import io.a2a.spec.TaskStatus;
import io.a2a.spec.TextPart;

/**
 * Reads the parts of A2A messages.
 */
public final class A2AUtils {

  private A2AUtils() {}

  /**
   * The text parts of the message, one a line.
   */
  public static String joinTextParts(Message message) {
    return collectParts(message).stream().filter(TextPart.class::isInstance).map(part -> ((TextPart) part).getText())
        .collect(Collectors.joining("\n"));
  }

  /**
   * The parts of the status message; none without one.
   */
  public static List<Part<?>> collectParts(TaskStatus status) {
    return status == null ? new ArrayList<>() : collectParts(status.message());
  }

  public static List<Part<?>> collectParts(Message message) {
    return message == null || message.getParts() == null ? new ArrayList<>() : new ArrayList<>(message.getParts());
  }
}
