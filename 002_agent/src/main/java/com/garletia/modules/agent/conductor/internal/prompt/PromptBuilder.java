/*
 * Fills a text template, read once from the classpath when the class loads, with the user's
 * prompt, instructions, groundings, tool descriptions, conversation history and loop counters.
 * Setters validate their input and return the builder for chaining, and build then swaps each
 * placeholder for its value. Blank optional text shows as "None", and the tool listing is
 * formatted on first use and cached until setTools is called again.
 */
package com.garletia.modules.agent.conductor.internal.prompt;

import com.garletia.modules.agent.conductor.internal.tool.Tool;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.StringUtils;

public class PromptBuilder {

  private static final String PROMPT_TEMPLATE;

  static {
    try {
      // If the template cannot be read, class initialisation fails, so every later use of
      // PromptBuilder in the same class loader fails as well.
      PROMPT_TEMPLATE = IOUtils.toString(PromptBuilder.class.getClassLoader().getResourceAsStream("agent-loop/prompt-template.txt"));
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Failed to load prompt template"), e);
    }
  }

  private final ExpressionManager expressionManager;

  private String userPrompt;
  private String userInstructions;
  private Collection<Tool> tools = List.of();
  private String groundings;
  private String conversationHistory;
  /**
   * Starts at 1, so a prompt built before any iteration is set shows the first iteration.
   */
  private Integer currentLoopIteration = 1;
  private Integer maxLoops;
  /**
   * Cached tool listing; null means it is rebuilt on the next build.
   */
  private String formattedTools;

  public PromptBuilder(ExpressionManager expressionManager) {
    this.expressionManager = expressionManager;
  }

  public PromptBuilder setUserPrompt(String userPrompt) {
    if (StringUtils.isBlank(userPrompt)) {
      throw new IllegalArgumentException("User prompt cannot be null or empty");
    }
    this.userPrompt = userPrompt;
    return this;
  }

  public PromptBuilder setTools(Collection<Tool> tools) {
    this.tools = tools != null ? tools : List.of();
    // Clearing the cache makes the next build format the new tools instead of reusing text built
    // from the old ones.
    formattedTools = null;
    return this;
  }

  public PromptBuilder setConversationHistory(String conversationHistory) {
    this.conversationHistory = conversationHistory;
    return this;
  }

  public PromptBuilder setCurrentLoopIteration(Integer currentLoopIteration) {
    if (currentLoopIteration == null) {
      throw new IllegalArgumentException("Current loop iteration cannot be null");
    }
    if (currentLoopIteration < 1) {
      throw new IllegalArgumentException("Current loop iteration cannot be lower than one");
    }
    this.currentLoopIteration = currentLoopIteration;
    return this;
  }

  public PromptBuilder setMaxLoops(Integer maxLoops) {
    if (maxLoops == null) {
      throw new IllegalArgumentException("Max loops cannot be null");
    }
    if (maxLoops < 1) {
      throw new IllegalArgumentException("Max loops cannot be lower than 1");
    }
    this.maxLoops = maxLoops;
    return this;
  }

  public PromptBuilder setGroundings(String groundings) {
    this.groundings = groundings;
    return this;
  }

  public PromptBuilder setUserInstructions(String userInstructions) {
    this.userInstructions = userInstructions;
    return this;
  }

  /**
   * setUserPrompt must have been called first, because a null userPrompt makes String.replace
   * throw NullPointerException. Replacement is literal and runs in this order, so placeholder text
   * inside an earlier value, such as a prompt containing {{tools}}, is itself replaced by a later
   * step.
   */
  public String build() {
    return PROMPT_TEMPLATE
        .replace("{{userPrompt}}", userPrompt)
        .replace("{{instructions}}", nullSafe(userInstructions))
        .replace("{{tools}}", getFormattedTools())
        .replace("{{conversationHistory}}", nullSafe(conversationHistory))
        .replace("{{currentLoopIteration}}", String.valueOf(currentLoopIteration))
        .replace("{{groundings}}", nullSafe(groundings))
        .replace("{{maxLoops}}", String.valueOf(maxLoops));
  }

  private String nullSafe(String value) {
    return StringUtils.isBlank(value) ? "None" : value;
  }

  /**
   * Example: one tool with id search yields a block starting with a newline and "- **search**:"
   * followed by fenced Description, Input and Output sections; an empty collection yields "No
   * Tools available".
   */
  private String getFormattedTools() {
    if (formattedTools == null) {
      StringBuilder builder = new StringBuilder();
      if (tools.isEmpty()) {
        formattedTools = "No Tools available";
      } else {
        tools.forEach(tool -> {
          builder.append("\n- **")
              .append(tool.getId())
              .append("**:\n")
              .append("Description:\n```\n")
              .append(tool.getDescription())
              .append("\n```\n")
              .append("\nInput:\n```\n")
              .append(tool.getInput())
              .append("\n```\n")
              .append("\nOutput:\n```\n")
              .append(tool.getOutput())
              .append("\n```\n\n");
        });
        formattedTools = builder.toString();
      }
    }
    return formattedTools;
  }

  public String getUserPrompt() {
    return userPrompt;
  }

  public String getGroundings() {
    return groundings;
  }

  public String getUserInstructions() {
    return userInstructions;
  }
}
