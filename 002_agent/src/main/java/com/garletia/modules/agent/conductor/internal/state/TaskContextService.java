/*
 * Keeps one TaskContext per config, task and context id in a caller-supplied ObjectStore. Every
 * public method runs its store access through withLock, which takes a lock for the context and
 * config, passes the derived store key to the operation, and turns any failure into an
 * ObjectStoreException. getOrCreate does not store a new context; it is persisted only when passed
 * to upsertTaskContext.
 */
package com.garletia.modules.agent.conductor.internal.state;

import com.garletia.modules.agent.conductor.internal.state.model.TaskContext;

import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.mule.runtime.api.exception.ObjectNotFoundException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.util.func.CheckedFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages TaskContext instances using an object store
 */
public class TaskContextService {

  private static final Logger LOGGER = LoggerFactory.getLogger(TaskContextService.class);

  @Inject
  private LockFactory lockFactory;

  public void upsertTaskContext(TaskContext taskContext, String configRef, ObjectStore<TaskContext> taskContextStore) throws ObjectStoreException {
    // The Mule ObjectStore contract rejects storing an existing key, so any present entry is
    // removed first; both steps run under one lock so no other call sees the key missing in
    // between.
    withLock(taskContext.getTaskId(), taskContext.getContextId(), configRef, storeKey -> {
      if (taskContextStore.contains(storeKey)) {
        taskContextStore.remove(storeKey);
      }
      taskContextStore.store(storeKey, taskContext);

      return null;
    });
  }

  /**
   * Gets an existing TaskContext for the given contextId, or creates a new one if it doesn't exist.
   */
  public TaskContext getOrCreate(String taskId, String contextId, String configRefName, ObjectStore<TaskContext> taskContextStore) throws ObjectNotFoundException, ObjectStoreException {
    return withLock(taskId, contextId, configRefName, storeKey -> {
      if (taskContextStore.contains(storeKey)) {
        return taskContextStore.retrieve(storeKey);
      } else {
        // The new context is only returned here, not stored.
        return new TaskContext(storeKey, taskId, contextId);
      }
    });
  }

  /**
   * Removes task context from store
   */
  public void remove(String taskId, String contextId, String configRefName, ObjectStore<TaskContext> taskContextStore) throws ObjectStoreException {
    LOGGER.debug("Clearing task context for contextId {}", contextId);

    withLock(taskId, contextId, configRefName, storeKey -> {
      try {
        // A missing key is logged and ignored, so removing twice succeeds.
        taskContextStore.remove(storeKey);
      } catch (ObjectNotFoundException e) {
        LOGGER.debug("Could not remove context with id {} because it doesn't exist. Resuming...", contextId);
      }
      return null;
    });
  }

  private <T> T withLock(String taskId, String contextId, String configRef, CheckedFunction<String, T> function) throws ObjectStoreException {
    // The lock key leaves out taskId, so different tasks in the same context and config wait on
    // one lock.
    Lock lock = lockFactory.createLock(getLockKey(contextId, configRef));
    lock.lock();

    try {
      // For configRef "cfg", taskId "t1" and contextId "c1" the store key is "[cfg]-t1-c1" and the
      // lock key "_loop-state-store-cfg-c1".
      return function.apply(getStoreKey(taskId, contextId, configRef));
    } catch (Throwable t) {
      // A checked exception arrives wrapped, an unchecked one as it was thrown.
      var cause = t.getCause() != null ? t.getCause() : t;
      // Any other cause is wrapped, so callers only ever see ObjectStoreException.
      if (cause instanceof ObjectStoreException e) {
        throw e;
      } else {
        throw new ObjectStoreException(cause);
      }
    } finally {
      // Released in finally so a failing operation never leaves the lock held.
      lock.unlock();
    }
  }

  private String getLockKey(String contextId, String configRefName) {
    return "_loop-state-store-" + configRefName + "-" + contextId;
  }

  private String getStoreKey(String taskId, String contextId, String configRef) {
    return "[" + configRef + "]" + "-" + taskId + "-" + contextId;
  }
}
