/*
 * Tests StreamingMapOperation, started by Host with a configuration map, for four things: bounded
 * concurrency, dropping items that fail, errors after stop or on a bad setting, and its metadata
 * resolvers. The streamingMap helper wraps the items in a TypedValue and starts the operation. It
 * then blocks on the callback and drains the output, unwrapping each TypedValue. It completes the
 * flow only after every result has been read. The metadata test follows types from the collection
 * parameter, to the chain's payload, to the array the operation outputs.
 */
package com.garletia.modules.routers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapChainInputTypeResolver;
import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapCollectionInputResolver;
import com.garletia.modules.routers.internal.datasense.streaming.map.StreamingMapOutputResolver;
import com.garletia.modules.routers.internal.error.RouterErrorTypes;
import com.garletia.modules.routers.internal.operation.StreamingMapOperation;
import org.junit.jupiter.api.Test;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.route.Chain;

import stubs.Flow;
import stubs.FunctionChain;
import stubs.FutureCallback;
import stubs.Host;
import stubs.Metadata;

class RoutersTest {
  private final Host host = new Host();

  private List<Object> streamingMap(StreamingMapOperation operation, List<Object> items, Function<Object, Object> chain)
    throws Exception {
    // Adapts a plain function into a FunctionChain, so tests can give the chain as a lambda.
    return streamingMap(operation, items, new FunctionChain(chain));
  }

  private List<Object> streamingMap(StreamingMapOperation operation, List<Object> items, Chain chain) throws Exception {
    Flow flow = new Flow();
    FutureCallback<Iterator<Object>, Void> callback = new FutureCallback<>();
    // The same Flow is passed twice, in two parameter positions of the operation.
    operation.streamingMap(new TypedValue<>(items, DataType.fromObject(items)), chain, flow, callback, flow);
    List<Object> results = new ArrayList<>();
    // callback.get() blocks until the operation reports its result. It throws ExecutionException
    // if the operation failed instead.
    for (Iterator<Object> it = callback.get().getOutput(); it.hasNext(); ) {
      results.add(((TypedValue<?>) it.next()).getValue());
    }
    // The flow is completed only once every result has been drained from the iterator.
    flow.complete();
    return results;
  }

  @Test
  void streamingMapRunsEachItemThroughTheChainWithBoundedConcurrency() throws Exception {
    // With maxConcurrency "2", at most two items may be inside the chain at once.
    StreamingMapOperation operation = host.start(StreamingMapOperation.class, Map.of("maxConcurrency", "2"));
    AtomicInteger running = new AtomicInteger();
    AtomicInteger most = new AtomicInteger();
    List<Object> results = streamingMap(operation, List.of("a", "b", "c", "d", "e", "f"), item -> {
      // Keeps the peak of the running count. For example, if three bodies overlapped, running
      // would reach 3 and most would become 3, failing the check below.
      most.accumulateAndGet(running.incrementAndGet(), Math::max);
      try {
        // The 50 ms pause keeps each item in flight long enough for overlapping runs to show in
        // the counter.
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      running.decrementAndGet();
      return item.toString().toUpperCase();
    });
    // Results are compared as a set because their order may change under concurrency. The size
    // check catches duplicates, which the set would hide.
    assertEquals(Set.of("A", "B", "C", "D", "E", "F"), Set.copyOf(results));
    assertEquals(6, results.size());
    assertTrue(most.get() <= 2, "at most 2 at a time, saw " + most.get());
    host.stop(operation);
  }

  @Test
  void failuresDropItemsOrRaiseRouting() throws Exception {
    // An empty map leaves maxConcurrency at its default.
    StreamingMapOperation operation = host.start(StreamingMapOperation.class, Map.of());
    List<Object> results = streamingMap(operation, List.of("a", "bad", "c"), item -> {
      if (item.equals("bad")) {
        throw new IllegalStateException("bad item");
      }
      return item;
    });
    // The item that threw is left out, and no error reaches the caller.
    assertEquals(List.of("a", "c"), results);
    // This chain throws directly instead of calling onError. The run must still finish with an
    // empty result, and the timeout stops the test from hanging if it does not.
    Chain throwing = (payload, attributes, onSuccess, onError) -> {
      throw new IllegalStateException("chain down");
    };
    assertEquals(List.of(), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> streamingMap(operation, List.of("a", "b"), throwing)));

    host.stop(operation);
    // Once the operation is stopped, a new call fails: the future's cause is a ModuleException.
    ExecutionException error = assertThrows(ExecutionException.class, () -> streamingMap(operation, List.of("a"), item -> item));
    // That exception's type is ROUTING.
    assertSame(RouterErrorTypes.ROUTING, ((ModuleException) error.getCause()).getType());

    // A maxConcurrency of 0 is refused when the operation is started.
    assertThrows(InitialisationException.class, () -> host.start(StreamingMapOperation.class, Map.of("maxConcurrency", "0")));
  }

  @Test
  void typesFlowFromCollectionToChainToOutput() throws Exception {
    // Design-time metadata with no parameter values and no chain output.
    Metadata design = new Metadata(Map.of(), null);
    // With nothing known about the collection, its type is an array of any.
    MetadataType collection = new StreamingMapCollectionInputResolver().getInputMetadata(design, null);
    assertInstanceOf(AnyType.class, ((ArrayType) collection).getType());

    MetadataType text = design.getTypeBuilder().stringType().build();
    ArrayType texts = design.getTypeBuilder().arrayType().of(text).build();
    // The chain's payload type is the element type of the collection array, and it is the same
    // instance.
    MessageMetadataType chainInput = new StreamingMapChainInputTypeResolver()
        .getChainInputMetadataType(new Metadata(Map.of("collection", texts), null));
    assertSame(text, chainInput.getPayloadType().get());
    // A collection whose type is not an array cannot be resolved.
    assertThrows(MetadataResolvingException.class, () -> new StreamingMapChainInputTypeResolver()
        .getChainInputMetadataType(new Metadata(Map.of("collection", text), null)));

    MessageMetadataType chainOutput = MessageMetadataType.builder().payload(text).build();
    // The output is an array whose element type is the whole message type of the chain output.
    MetadataType output = new StreamingMapOutputResolver().getOutputType(new Metadata(Map.of(), chainOutput), null);
    assertSame(chainOutput, ((ArrayType) output).getType());
    // With no chain output known, the output type cannot be resolved.
    assertThrows(MetadataResolvingException.class, () -> new StreamingMapOutputResolver().getOutputType(design, null));
  }
}
