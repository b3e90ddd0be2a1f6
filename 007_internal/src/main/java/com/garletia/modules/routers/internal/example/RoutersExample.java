package com.garletia.modules.routers.internal.example;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import com.garletia.modules.routers.internal.operation.StreamingMapOperation;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

import stubs.Flow;
import stubs.FunctionChain;
import stubs.FutureCallback;
import stubs.Host;

/**
 * Example: the stand-in host starts the streamingMap operation (maxConcurrency 2) and runs the items given on the
 * command line through an inner chain that upper-cases each, printing the results as they stream out.
 */
public class RoutersExample {
  public static void main(String[] args) throws Exception {
    Host host = new Host();
    StreamingMapOperation operation = host.start(StreamingMapOperation.class, Map.of("maxConcurrency", "2"));
    Flow flow = new Flow();
    FutureCallback<Iterator<Object>, Void> callback = new FutureCallback<>();
    operation.streamingMap(new TypedValue<>(Arrays.asList((Object[]) args), DataType.fromObject(args)),
        new FunctionChain(item -> item.toString().toUpperCase()), flow, callback, flow);
    Iterator<?> results = callback.get().getOutput();
    while (results.hasNext()) {
      System.out.println(((TypedValue<?>) results.next()).getValue());
    }
    flow.complete();
    host.stop(operation);
  }
}
