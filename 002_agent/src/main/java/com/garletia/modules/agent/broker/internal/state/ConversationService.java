package com.garletia.modules.agent.broker.internal.state;

import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;
import com.garletia.modules.agent.broker.internal.state.model.Conversation;
import com.garletia.modules.agent.broker.internal.state.model.TaskContext;

import io.a2a.spec.Message;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.util.func.CheckedSupplier;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Keeps conversations and tasks in the broker's object stores. Each read or write for a key
 * happens under a LockFactory lock named after that key.
 */
public class ConversationService {
    @Inject
    private LockFactory lockFactory;

    /**
     * Devuelve la {@link Conversation} relacionada al {@link Message} recibido. Si el mensaje no referencia
     * un contexto, entonces creará una nueva.
     *
     * @param message el mensaje recibido
     * @param fallbackContextId alternativa para usar como contextID en caso que el mensaje no lo contenga
     * @param broker el agente
     * @return Una {@link Conversation} nueva o existente, según estime convenir
     */
    public Conversation getOrCreateConversation(Message message, String fallbackContextId, AgentsBroker broker) {
        ObjectStore<Conversation> store = broker.getConversationStore();
        // An explicit contextId must already exist. An unknown id is an A2A error and does not
        // create a new conversation.
        if (message.getContextId() != null) {
            return withLock(getConversationKey(message.getContextId(), broker), () -> {
                try {
                    return store.retrieve(getConversationKey(message.getContextId(), broker));
                } catch (ObjectDoesNotExistException e) {
                    throw new ModuleException("contextId '%s' not found".formatted(message.getContextId()), BrokerErrorTypes.A2A, e);
                }
            });
        }
        // Without a contextId, a new conversation is stored under fallbackContextId. Mule's
        // ObjectStore.store rejects a key that is already present, so reusing an existing id fails
        // here.
        return withLock(getConversationKey(fallbackContextId, broker), () -> {
            Conversation conversation = new Conversation(fallbackContextId);
            store.store(getConversationKey(conversation.getId(), broker), conversation);
            return conversation;
        });
    }

    /**
     * Devuelve el {@link TaskContext} correspondiente a la {@link Conversation}. Si el mensaje referencia un task existente
     * cuyo estado requiere una respuesta externa, se usa ese mismo task; en otro caso se crea una continuación del mismo.
     *
     * @param message el mensaje de entrada
     * @param conversation la conversación relacionada
     * @param fallbackTaskId un taskId para usar si el mensaje no referencia a un task existente
     * @param broker el agente
     * @return un TaskContext nuevo o correspondiente a una continuación de un task existente
     * @throws ModuleException si el mensaje contenía un taskId inválido
     */
    public TaskContext getTaskFor(Message message, Conversation conversation, String fallbackTaskId, AgentsBroker broker) {
        ObjectStore<TaskContext> store = broker.getTasksObjectStore();
        TaskContext task;
        if (message.getTaskId() != null) {
            if (message.getContextId() == null) {
                throw new ModuleException("Invalid A2A message: contextId must be specified when referring to a taskId", BrokerErrorTypes.A2A);
            }

            // busco el task.
            String taskKey = getTaskKey(message.getTaskId(), broker);
            // Only the read is done under the lock. The checks that follow and the upsert run
            // after the lock has been released.
            TaskContext prevTaskContext = withLock(taskKey, () -> {
                try {
                    return store.retrieve(taskKey);
                } catch (ObjectDoesNotExistException e) {
                    throw new ModuleException("Invalid A2A message: Task '%s' does not exists".formatted(message.getTaskId()), BrokerErrorTypes.A2A, e);
                } catch (ObjectStoreException e) {
                    throw new ModuleException("Error accessing task store", BrokerErrorTypes.A2A, e);
                }
            });

            // A task may only be resumed from the conversation it belongs to.
            if (!prevTaskContext.getConversationId().equals(conversation.getId())) {
                throw new ModuleException("Invalid A2A message: Task '%s' is not part of this conversation".formatted(message.getTaskId()), BrokerErrorTypes.A2A);
            }

            // Si está en un estado que requiere respuesta, entonces uso el mismo task. Sino, creo una continuación.
            switch (prevTaskContext.getConversationState().getTaskState()) {
                // In every state other than these two, the new task gets a random UUID.
                // fallbackTaskId is therefore ignored whenever the message names a task.
                case INPUT_REQUIRED, AUTH_REQUIRED -> task = prevTaskContext;
                default -> task = prevTaskContext.createContinuation(UUID.randomUUID().toString());
            }
        } else {
            task = new TaskContext(fallbackTaskId, conversation.getId());
        }

        if (message.getReferenceTaskIds() != null) {
            // Referenced task ids are added before the upsert, so they are persisted together with
            // the task.
            message.getReferenceTaskIds().forEach(task.getReferencedTaskIds()::add);
        }

        try {
            // Any failure here, including a ModuleException, is rethrown as a task-store A2A
            // error.
            upsert(task, broker);
            return task;
        } catch (Exception e) {
            throw new ModuleException("Error accessing task store", BrokerErrorTypes.A2A, e);
        }
    }

    /**
     * Inserta o actualiza la referencia al {@link TaskContext}. La operación se realiza de forma thread-safe.
     * @param taskContext El Task para almacenar/actualizar.
     * @param broker El Agente en cuestión.
     */
    public void upsert(TaskContext taskContext, AgentsBroker broker) {
        doUpsert(getTaskKey(taskContext.getTaskId(), broker), taskContext, broker.getTasksObjectStore());
    }

    private <T extends Serializable> void doUpsert(String key, T value, ObjectStore<T> store) {
        withLock(key, () -> {
            // se elimina la entrada previa antes de volver a almacenar la clave
            if (store.contains(key)) {
                store.remove(key);
            }
            // store would fail for a key that is already present, which is why the entry is
            // removed first. Because the remove and the store happen under the same lock, no other
            // upsert of this key can run between them.
            store.store(key, value);
            return null;
        });
    }

    /**
     * Runs the supplier under the same lock name that getOrCreateConversation uses for this
     * conversation id.
     */
    public <T> T synchronizedConversation(String conversationId, AgentsBroker broker, CheckedSupplier<T> supplier) {
        return withLock(getConversationKey(conversationId, broker), supplier::get);
    }

    private <T> T withLock(String lockId, CheckedSupplier<T> supplier) {
        Lock lock = lockFactory.createLock(lockId);
        lock.lock();
        // The lock is released in finally, even when the supplier throws.
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    private String getConversationKey(String conversationId, AgentsBroker broker) {
        // For example, config "broker" and id "abc" give "[broker]-abc". Task keys use the same
        // format, so a conversation and a task with equal ids share one lock name, although they
        // are stored in different stores.
        return "[" + broker.getConfigName() + "]-" + conversationId;
    }

    private String getTaskKey(String taskId, AgentsBroker broker) {
        return "[" + broker.getConfigName() + "]-" + taskId;
    }
}
