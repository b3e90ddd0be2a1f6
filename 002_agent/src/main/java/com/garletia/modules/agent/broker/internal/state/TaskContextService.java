/*
 * Serialises reads and writes of TaskContext records in an ObjectStore passed in by the caller.
 * Every public method runs through withLock, which takes a lock named from the config ref and
 * context id, builds the store key from config ref, task id and context id, and runs the store
 * operation while holding the lock. The task id is left out of the lock name, so all tasks in one
 * context under one config share a single lock.
 */
package com.garletia.modules.agent.broker.internal.state;

import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.modules.agent.broker.internal.state.model.TaskContext;

import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.mule.runtime.api.exception.ObjectNotFoundException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.util.func.CheckedFunction;
import org.slf4j.Logger;

public class TaskContextService {

  private static final Logger LOGGER = getLogger(TaskContextService.class);

  @Inject
  private LockFactory lockFactory;

  /**
   * ObjectStore.store rejects a key that already exists, so any existing entry is removed first;
   * both steps run under the same lock, so other calls through this service never see the gap
   * between them.
   */
  public void upsertTaskContext(TaskContext taskContext, String configRef, ObjectStore<TaskContext> taskContextStore)
      throws ObjectStoreException {
    withLock(taskContext.getTaskId(), taskContext.getContextId(), configRef, storeKey -> {
      if (taskContextStore.contains(storeKey)) {
        taskContextStore.remove(storeKey);
      }
      taskContextStore.store(storeKey, taskContext);
      return null;
    });
  }

  /**
   * When no entry exists, a new TaskContext keyed by the store key is returned but is not written
   * to the store by this method.
   */
  public TaskContext getOrCreate(String taskId, String contextId, String configRefName,
                                 ObjectStore<TaskContext> taskContextStore)
      throws ObjectNotFoundException, ObjectStoreException {
    return withLock(taskId, contextId, configRefName, storeKey -> {
      if (taskContextStore.contains(storeKey)) {
        return taskContextStore.retrieve(storeKey);
      }
      return new TaskContext(storeKey, taskId, contextId);
    });
  }

  public void remove(String taskId, String contextId, String configRefName, ObjectStore<TaskContext> taskContextStore)
      throws ObjectStoreException {
    LOGGER.debug("Clearing task context for contextId {}", contextId);
    withLock(taskId, contextId, configRefName, storeKey -> {
      // A missing entry is only logged, so removing the same context twice does not fail.
      try {
        taskContextStore.remove(storeKey);
      } catch (ObjectNotFoundException e) {
        LOGGER.debug("Could not remove context with id {} because it doesn't exist. Resuming...", contextId);
      }
      return null;
    });
  }

  /**
   * Whatever the function throws, checked or unchecked, leaves as an ObjectStoreException, and the
   * finally block releases the lock on every path.
   */
  private <T> T withLock(String taskId, String contextId, String configRef, CheckedFunction<String, T> function)
      throws ObjectStoreException {
    Lock lock = lockFactory.createLock(getLockKey(contextId, configRef));
    lock.lock();
    try {
      return function.apply(getStoreKey(taskId, contextId, configRef));
    } catch (Throwable t) {
      // CheckedFunction wraps checked exceptions, so the original one is the cause; an unchecked
      // one arrives as it was thrown
      Throwable cause = t.getCause() != null ? t.getCause() : t;
      if (cause instanceof ObjectStoreException) {
        throw (ObjectStoreException) cause;
      }
      throw new ObjectStoreException(cause);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Example: configRefName "cfg" and contextId "c1" give "_loop-state-store-cfg-c1".
   */
  private String getLockKey(String contextId, String configRefName) {
    return "_loop-state-store-" + configRefName + "-" + contextId;
  }

  /**
   * Example: configRef "cfg", taskId "t1" and contextId "c1" give "[cfg]-t1-c1"; a null id is
   * concatenated as the text "null".
   */
  private String getStoreKey(String taskId, String contextId, String configRef) {
    return "[" + configRef + "]-" + taskId + "-" + contextId;
  }

}
