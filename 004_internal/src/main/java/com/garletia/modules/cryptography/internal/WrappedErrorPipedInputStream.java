package com.garletia.modules.cryptography.internal;

import java.io.IOException;
import java.io.PipedInputStream;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A piped stream whose writer can fail it: once fail is called, reads throw that error instead of returning what
 * is left or the end of the stream.
 */
public class WrappedErrorPipedInputStream extends PipedInputStream {

  private volatile ModuleException error;

  public void fail(ModuleException error) {
    this.error = error;
  }

  @Override
  public synchronized int read() throws IOException {
    throwIfFailed();
    try {
      int read = super.read();
      throwIfFailed();
      return read;
    } catch (IOException e) {
      throwIfFailed();
      throw e;
    }
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    throwIfFailed();
    try {
      int read = super.read(buffer, offset, length);
      throwIfFailed();
      return read;
    } catch (IOException e) {
      throwIfFailed();
      throw e;
    }
  }

  private void throwIfFailed() {
    if (error != null) {
      throw error;
    }
  }
}
