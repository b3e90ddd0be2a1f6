package com.garletia.modules.cryptography.internal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a resource given as a file path or a class path location.
 */
public final class ResourceUtils {

  private ResourceUtils() {}

  /**
   * The file when it exists, else the class path resource; null when neither exists.
   */
  public static InputStream getResourceAsStream(String path, Class<?> caller) throws IOException {
    if (path == null) {
      return null;
    }
    File file = new File(path);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    return caller.getClassLoader().getResourceAsStream(path);
  }
}
