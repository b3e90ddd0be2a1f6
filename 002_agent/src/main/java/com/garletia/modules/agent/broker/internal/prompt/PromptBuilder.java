/*
 * Fills a prompt template, loaded once from the classpath resource agent-loop/prompt-template.txt,
 * with values gathered through chained setters. Callers set the fields and then call build, which
 * swaps each {{placeholder}} for its value. setUserPrompt must run before build, since
 * String.replace throws NullPointerException on a null replacement. Optional text fields that are
 * blank appear as "None". The tool list is rendered once and cached until setTools supplies a new
 * collection.
 */
package com.garletia.modules.agent.broker.internal.prompt;

import com.garletia.modules.agent.broker.internal.tool.Tool;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.StringUtils;

public class PromptBuilder {

  /**
   * Loaded in the static block; if reading the resource fails, class initialisation fails with a
   * MuleRuntimeException.
   */
  private static final String PROMPT_TEMPLATE;
  private final ExpressionManager expressionManager;
  private String userPrompt;
  private String userInstructions;
  private Collection<Tool> tools = List.of();
  private String groundings;
  private String conversationHistory;
  /**
   * Starts at 1, the lowest value setCurrentLoopIteration accepts.
   */
  private Integer currentLoopIteration = 1;
  private Integer maxLoops;
  /**
   * Rendered tool text; null means it must be rebuilt on the next build.
   */
  private String formattedTools;

  static {
    try {
      PROMPT_TEMPLATE = IOUtils.toString(PromptBuilder.class.getClassLoader().getResourceAsStream("agent-loop/prompt-template.txt"));
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Failed to load prompt template"), e);
    }
  }

  public PromptBuilder(ExpressionManager expressionManager) {
    this.expressionManager = expressionManager;
  }

  public PromptBuilder setUserPrompt(String userPrompt) {
    // Rejects null, empty and whitespace-only prompts.
    if (StringUtils.isBlank(userPrompt)) {
      throw new IllegalArgumentException("User prompt cannot be null or empty");
    }
    this.userPrompt = userPrompt;
    return this;
  }

  public PromptBuilder setTools(Collection<Tool> tools) {
    // A null collection becomes empty; clearing the cache makes the next build render the new
    // tools.
    this.tools = tools != null ? tools : List.of();
    this.formattedTools = null;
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
   * Every occurrence of each placeholder is replaced; for example, iteration 2 with maxLoops 5
   * puts "2" and "5" into the text.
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

  /**
   * Null, empty or whitespace-only values all become the word None, so no template section is left
   * blank.
   */
  private String nullSafe(String value) {
    return StringUtils.isBlank(value) ? "None" : value;
  }

  /**
   * With no tools the text is "No Tools available"; otherwise each tool becomes a bullet with its
   * id in bold, e.g. "- **search**:", followed by fenced Description, Input and Output blocks.
   */
  private String getFormattedTools() {
    if (formattedTools == null) {
      StringBuilder builder = new StringBuilder();
      if (tools.isEmpty()) {
        this.formattedTools = "No Tools available";
      } else {
        tools.forEach(tool -> builder.append("\n- **").append(tool.getId()).append("**:\n")
            .append("Description:\n```\n").append(tool.getDescription()).append("\n").append("```\n")
            .append("\nInput:\n```\n").append(tool.getInput()).append("\n```\n")
            .append("\nOutput:\n```\n").append(tool.getOutput()).append("\n```\n\n"));

        this.formattedTools = builder.toString();
      }
    }

    return this.formattedTools;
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
