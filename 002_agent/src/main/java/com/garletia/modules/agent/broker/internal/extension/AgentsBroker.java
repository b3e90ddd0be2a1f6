/*
 * Global config of the Agents Broker extension, holding the loop limits and two object stores, one
 * for conversations and one for tasks. The host calls the lifecycle in order: initialise fills in
 * any store the user left empty, start starts both stores and stop stops them. Stores created here
 * are persistent, named after this config and opened at once. LoopOperation reads the limits and
 * stores through the getters.
 */
package com.garletia.modules.agent.broker.internal.extension;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.gemini.GeminiConnectionProvider;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAIConnectionProvider;
import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;
import com.garletia.modules.agent.broker.internal.state.model.Conversation;
import com.garletia.modules.agent.broker.internal.state.model.TaskContext;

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
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * AgentsBroker is a global element: an agent that answers A2A messages with an LLM connection and its tools, keeping
 * its conversations and tasks in object stores.
 */
@Extension(name = "Agents Broker", category = Category.SELECT)
@Operations(LoopOperation.class)
@ConnectionProviders({OpenAIConnectionProvider.class, GeminiConnectionProvider.class})
@ErrorTypes(BrokerErrorTypes.class)
@Xml(prefix = "agents-broker")
public class AgentsBroker implements Initialisable, Startable, Stoppable {

  // Used only in createStore, so it must be injected before initialise runs.
  @Inject
  private ObjectStoreManager objectStoreManager;

  // The config's name, which goes into the names of the stores created here, so two configs never
  // share a created store.
  @RefName
  private String configName;

  // Caps the loop iterations of one call; when the user sets nothing it is 25.
  @Parameter
  @Optional(defaultValue = "25")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Max Number of Loops")
  @Summary("The maximum number of iterations to control the flow's execution.")
  private Integer maxNumberOfLoops;

  // Consecutive failures tolerated before the task fails; when the user sets nothing it is 3.
  @Parameter
  @Optional(defaultValue = "3")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Max Consecutive Errors")
  @Summary("The maximum number of errors that the agent will attempt to self-heal before returning a failed status.")
  private Integer maxConsecutiveErrors;

  // Optional. When left empty, initialise() creates a separate persistent store for this config.
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Object Store for the conversations.")
  @ObjectStoreReference
  private ObjectStore<Conversation> conversationStore;

  // Optional. When left empty, initialise() creates a separate persistent store for this config.
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Object Store for the tasks.")
  @ObjectStoreReference
  private ObjectStore<TaskContext> tasksObjectStore;

  @Override
  public void initialise() throws InitialisationException {
    // Stores supplied by the user are used as they are; the ones created here are opened.
    try {
      // A store supplied by the user is not null, so it is kept as it is and not opened here.
      if (conversationStore == null) {
        conversationStore = createStore("conversations");
      }
      if (tasksObjectStore == null) {
        tasksObjectStore = createStore("tasks");
      }
    } catch (ObjectStoreException e) {
      // A store that can't be created fails the config's initialisation and stops the application.
      throw new InitialisationException(e, this);
    }
  }

  /**
   * A persistent store of this config, whose entries expire one hour after being written.
   */
  private <T extends ObjectStore<?>> T createStore(String name) throws ObjectStoreException {
    // For config "broker" and name "tasks" the store is "_brokerModule_broker_tasks".
    // getOrCreateObjectStore returns an existing store of that name, so a restart finds its
    // persistent entries again. The TTL is 3,600,000 ms, one hour.
    T store = objectStoreManager.getOrCreateObjectStore("_brokerModule_" + configName + "_" + name,
                                                        ObjectStoreSettings.builder()
                                                            .persistent(true)
                                                            .entryTtl(TimeUnit.HOURS.toMillis(1L))
                                                            .build());
    // Opened here because created stores are not opened anywhere else.
    store.open();
    return store;
  }

  @Override
  public void start() throws MuleException {
    // startIfNeeded acts only when a store implements Startable, so stores of either kind pass
    // through.
    LifecycleUtils.startIfNeeded(conversationStore);
    LifecycleUtils.startIfNeeded(tasksObjectStore);
  }

  @Override
  public void stop() throws MuleException {
    // Stops the same two stores in the same order as start.
    LifecycleUtils.stopIfNeeded(conversationStore);
    LifecycleUtils.stopIfNeeded(tasksObjectStore);
  }

  public String getConfigName() {
    return configName;
  }

  // Null only if read before initialise has run.
  public ObjectStore<Conversation> getConversationStore() {
    return conversationStore;
  }

  public ObjectStore<TaskContext> getTasksObjectStore() {
    return tasksObjectStore;
  }
}
