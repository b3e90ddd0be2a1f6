/*
 * Declares the Mule extension and its global configuration, which holds loop and error limits and
 * supplies the object store that keeps conversation state between operation calls. Mule drives the
 * lifecycle in order: initialise creates and opens a default store when the user references none,
 * then start and stop pass along to whichever store is in use. Operations reach that store and the
 * config name through the two getters, so they depend on initialise having run first.
 */
package com.garletia.modules.agent.conductor.internal.extension;

import com.garletia.modules.agent.conductor.api.model.llm.LLMSettings;
import com.garletia.modules.agent.conductor.api.model.llm.einstein.EinsteinSettings;
import com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes;
import com.garletia.modules.agent.conductor.internal.operation.loop.LoopOperation;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * AgentConductor is a global element that contains shared configuration between orchestrations.
 */
@Extension(name = "Agents Conductor", category = Category.SELECT)
@JavaVersionSupport(JavaVersion.JAVA_17)
@Operations(LoopOperation.class)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(ConductorErrorTypes.class)
@SubTypeMapping(baseType = LLMSettings.class, subTypes = {EinsteinSettings.class})
@Xml(prefix = "agents-conductor")
public class AgentConductor implements Initialisable, Startable, Stoppable {

  // Injected by the runtime before initialise runs, and used only to build the fallback store when
  // no store is referenced.
  @Inject
  private ObjectStoreManager objectStoreManager;

  /**
   * The name of the global config.
   */
  @RefName
  private String configName;

  /**
   * The maximum number of iterations to control the flow's execution.
   */
  @Parameter
  @Optional(defaultValue = "25")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Max Number of Loops")
  @Summary("The maximum number of iterations to control the flow's execution.")
  private Integer maxNumberOfLoops;

  /**
   * The maximum number of consecutive errors that the orchestrator will attempt to self heal before returning a failed status.
   */
  @Parameter
  @Optional(defaultValue = "3")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Max Consecutive Errors")
  @Summary("The maximum number of errors that the orchestrator will attempt to self-heal before returning a failed status.")
  private Integer maxConsecutiveErrors;

  // Optional reference to a global object store; when left empty, initialise replaces the null
  // with a per-config default store.
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Conversation State ObjectStore")
  @Summary("Object Store for managing the state of task execution.")
  @ObjectStoreReference
  private ObjectStore conversationStateObjectStore;

  @Override
  public void initialise() throws InitialisationException {
    // Only the fallback store is created and opened here; a referenced store is used as supplied,
    // without calling open.
    if (conversationStateObjectStore == null) {
      // The name embeds configName, so two configs named a and b get separate stores; entries are
      // persistent and expire after one hour, which is 3,600,000 ms.
      conversationStateObjectStore = objectStoreManager.getOrCreateObjectStore("_conductorModule_" + configName + "_conversationState",
                                                                               ObjectStoreSettings.builder()
                                                                                   .persistent(true)
                                                                                   .entryTtl(TimeUnit.HOURS.toMillis(1L))
                                                                                   .build());
      // A failure to open the new store aborts initialisation of this config, because the
      // ObjectStoreException is wrapped in an InitialisationException and rethrown.
      try {
        conversationStateObjectStore.open();
      } catch (ObjectStoreException e) {
        throw new InitialisationException(e, this);
      }
    }
  }

  @Override
  public void start() throws MuleException {
    // Starts the store only if it needs starting, which covers both a referenced store and the
    // default one.
    LifecycleUtils.startIfNeeded(conversationStateObjectStore);
  }

  @Override
  public void stop() throws MuleException {
    // Mirrors start, stopping the same store only if it needs stopping.
    LifecycleUtils.stopIfNeeded(conversationStateObjectStore);
  }

  // Returns the store fixed during initialise; callers rely on initialise having run first.
  public ObjectStore getConversationStateObjectStore() {
    return conversationStateObjectStore;
  }

  public String getConfigName() {
    return configName;
  }
}
