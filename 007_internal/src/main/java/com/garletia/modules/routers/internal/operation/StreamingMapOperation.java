/*
 * Runs a chain on each element of a list and streams the chain outputs back as a cursor, without
 * waiting for every element to be processed. streamingMap returns a PipedIterator to the caller at
 * once and submits a DispatchTask to the dispatcher scheduler. The task starts chains on the
 * executor, with at most maxConcurrency running at a time under a semaphore. Each completion
 * either adds its output to the pipe or logs its error. The pipe is finished once every permit is
 * back or the owning flow completes, which ends the reader's iteration. Both schedulers exist only
 * between start and stop.
 */
package com.garletia.modules.routers.internal.operation;

import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapChainInputTypeResolver;
import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapCollectionInputResolver;
import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapOutputResolver;
import com.garletia.modules.routers.internal.error.RouterErrorTypes;
import com.garletia.modules.routers.internal.error.StreamingMapErrorTypeProvider;
import com.garletia.modules.routers.internal.util.RouterUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.inject.Inject;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.DataTypeParamsBuilder;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.util.func.CheckedRunnable;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.FlowListener;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.route.Chain;
import org.mule.sdk.api.annotation.metadata.ChainInputResolver;
import org.mule.sdk.api.annotation.metadata.OutputResolver;
import org.mule.sdk.api.annotation.metadata.TypeResolver;
import org.mule.sdk.api.runtime.streaming.StreamingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingMapOperation implements Initialisable, Startable, Stoppable {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamingMapOperation.class);

  @Inject
  private SchedulerService schedulerService;
  /**
   * dispatcher runs one DispatchTask per call, and executor runs each element's chain. Both come
   * from ioScheduler in start and are set to null in stop.
   */
  private Scheduler dispatcher;
  private Scheduler executor;

  private ComponentLocation componentLocation;
  private String resolvedLocation;

  /**
   * Caps how many chains run at once. It must be at least 1, because a semaphore with zero permits
   * would block on the first acquire forever.
   */
  @Parameter
  @Optional(defaultValue = "1")
  private int maxConcurrency;


  @Override
  public void initialise() throws InitialisationException {
    // The location is used only in messages. It is an empty string when componentLocation is null.
    resolvedLocation = componentLocation != null ? componentLocation.getLocation() : "";
    if (maxConcurrency < 1) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage(String.format("Invalid configuration at %s. 'maxConcurrency' cannot be lower than 1",
                                                                                             resolvedLocation)), this);
    }
  }

  @Override
  public void start() throws MuleException {
    dispatcher = schedulerService.ioScheduler();
    executor = schedulerService.ioScheduler();
  }

  @Override
  public void stop() throws MuleException {
    RouterUtils.stop(dispatcher);
    RouterUtils.stop(executor);

    // After stop, a call fails on dispatcher.submit with a NullPointerException, which
    // streamingMap reports as a ROUTING error.
    dispatcher = null;
    executor = null;
  }

  @Execution(ExecutionType.BLOCKING)
  @Streaming
  @Throws(StreamingMapErrorTypeProvider.class)
  @OutputResolver(output = StreamingMapOutputResolver.class)
  public void streamingMap(@Expression(ExpressionSupport.REQUIRED)
  @TypeResolver(StreamingMapCollectionInputResolver.class) TypedValue<List<Object>> collection,
                           @ChainInputResolver(StreamingMapChainInputTypeResolver.class) Chain onItem,
                           StreamingHelper streamingHelper,
                           CompletionCallback<Iterator<Object>, Void> callback,
                           FlowListener flowListener) {

    List<Object> items = collection.getValue();
    // Null or empty input completes at once with an empty iterator, and no task is submitted.
    if (items == null || items.isEmpty()) {
      callback.success(Result.<Iterator<Object>, Void>builder()
          .output(Collections.emptyIterator())
          .mediaType(MediaType.APPLICATION_JAVA)
          .build());

    } else {
      PipedIterator<TypedValue<Object>> pipe = new PipedIterator<>();

      try {
        // submit returns without waiting, so the caller receives the cursor while elements are
        // still being processed.
        dispatcher.submit(new DispatchTask(pipe, items, onItem, executor, maxConcurrency, flowListener));
        // the resolved cursor provider is not an Iterator, hence the raw result
        callback.success((Result) Result.builder()
            .output(streamingHelper.resolveCursorProvider(pipe))
            .mediaType(MediaType.APPLICATION_JAVA)
            .build());

      } catch (Exception e) {
        // The pipe is finished before the error is reported, so any reader already holding it
        // stops waiting. The finally makes the error callback run regardless.
        try {
          pipe.finish();
        } finally {
          callback.error(new ModuleException(e.getMessage(), RouterErrorTypes.ROUTING, e));
        }
      }

    }
  }

  /**
   * Runs on the dispatcher thread and feeds the list to the chain, one executor job per element.
   */
  private class DispatchTask implements Runnable {

    private final PipedIterator<TypedValue<Object>> pipe;
    private final List<Object> items;
    private final Chain chain;
    /**
     * Set by the flow-complete listener. It stops the loop from starting more elements.
     */
    private final AtomicBoolean suspended = new AtomicBoolean(false);
    private final Semaphore semaphore;
    private final Scheduler executor;
    private final FlowListener flowListener;
    private final int maxConcurrency;

    private DispatchTask(PipedIterator<TypedValue<Object>> pipe, List<Object> items, Chain chain, Scheduler executor, int maxConcurrency, FlowListener flowListener) {
      this.pipe = pipe;
      this.items = items;
      this.chain = chain;
      this.executor = executor;
      this.maxConcurrency = maxConcurrency;
      // Each started element takes one permit. The permit is released when its success or error
      // callback ends, or when process throws synchronously.
      this.semaphore = new Semaphore(maxConcurrency);
      this.flowListener = flowListener;
    }

    @Override
    public void run() {
      // A failing element is logged and left out of the output, and the rest of the stream goes
      // on.
      BiConsumer<Throwable, Result> itemErrorHandler = (t, r) -> {
        LOGGER.error("Failed to process item at {}. Item will be removed from output. Reason: {}",
                     resolvedLocation, t.getMessage(), t);
      };

      try {
        // Registered before the loop. When the owning flow completes, dispatching stops and the
        // pipe is finished, even if some elements are still running.
        flowListener.onComplete(() -> {
          suspended.set(true);
          pipe.finish();
        });

        // Example with 5 elements and maxConcurrency 2: elements 0 and 1 start, and element 2
        // waits at acquire until one of them calls back.
        for (int i = 0; i < items.size() && !suspended.get(); i++) {
          Object item = items.get(i);
          // The data type is built from the element's runtime object.
          TypedValue<?> typedItem = new TypedValue<>(item, DataType.builder().fromObject(item).build());

          semaphore.acquire();
          executor.execute(() -> {
            try {
              // Outputs enter the pipe in completion order, so with maxConcurrency above 1 they
              // can differ from the input order. Both callbacks go through pipeControl, so the
              // permit is released even if handling the result fails.
              chain.process(typedItem,
                            null,
                            r -> pipeControl(pipe, () -> pipe(r, pipe, itemErrorHandler)),
                            (t, r) -> pipeControl(pipe, () -> itemErrorHandler.accept(t, r)));
            } catch (Exception e) {
              // A synchronous failure is only logged, and the item adds nothing to the output. No
              // callback will run for it, so its permit comes back here.
              LOGGER.error("Found error while dispatching item at {}.", resolvedLocation, e);
              semaphore.release();
            }
          });
        }

        // Taking all permits waits until every element in flight has released its own. For
        // example, with maxConcurrency 3 and two chains running, only one permit is free, so this
        // blocks until both call back. Only then is the pipe finished.
        semaphore.acquire(maxConcurrency);
        pipe.finish();
      } catch (Exception e) {
        // An interrupt during acquire or a failed submit lands here. Finishing the pipe lets the
        // reader's hasNext return false once the queue is empty.
        LOGGER.error("Failed to process item at {}.", resolvedLocation, e);
        pipe.finish();
      }
    }

    /**
     * Runs one callback body and releases that element's permit in the finally, whatever the body
     * does.
     */
    private void pipeControl(PipedIterator pipe, CheckedRunnable runnable) {
      try {
        runnable.run();
      } finally {
        semaphore.release();
      }
    }

    /**
     * Wraps the chain output in a TypedValue whose data type comes from the output object, plus
     * the result's media type when one is set. Any failure goes to errorHandler, so the element is
     * dropped and not added.
     */
    private void pipe(Result<Object, Object> result, PipedIterator pipe, BiConsumer<Throwable, Result> errorHandler) {
      try {
        Object output = result.getOutput();
        DataTypeParamsBuilder dataTypeBuilder = DataType.builder().fromObject(output);
        result.getMediaType().ifPresent(dataTypeBuilder::mediaType);
        pipe.addItem(new TypedValue<>(output, dataTypeBuilder.build()));

      } catch (Exception e) {
        errorHandler.accept(e, result);
      }
    }

  }

}
