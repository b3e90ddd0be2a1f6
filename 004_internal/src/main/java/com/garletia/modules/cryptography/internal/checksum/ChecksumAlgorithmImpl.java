/*
 * Computes a hex checksum of an input stream with a chosen ChecksumAlgorithm. The constructor
 * fills an EnumMap that links each algorithm to a function that reads the stream. digest then
 * rejects a null stream, refuses weak algorithms in FIPS mode, logs a warning for other weak ones,
 * and runs the function it looks up. IOExceptions from reading come out as CHECKSUM
 * ModuleExceptions.
 */
package com.garletia.modules.cryptography.internal.checksum;

import static com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm.MD2;
import static com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm.MD5;
import static com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm.SHA_1;
import static com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm.SHA_256;
import static com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm.SHA_512;
import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.CHECKSUM;
import static com.garletia.modules.cryptography.internal.util.CryptoUtils.isFipsEnabled;
import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.codec.digest.DigestUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;

public class ChecksumAlgorithmImpl {

  private static final Logger LOGGER = getLogger(ChecksumAlgorithmImpl.class);

  /**
   * SLF4J placeholder text; the {} is filled with the algorithm's name.
   */
  private static final String DEPRECATED_WARNING = "{} is not recommended for use, consider using a more secure algorithm. It is provided for legacy purposes only and it is deprecated.";
  private static final String CHECKSUM_ERROR_MESSAGE = "Error calculating checksum";
  private static final String FIPS_ERROR_MESSAGE = "The algorithm %s is not allowed in FIPS mode";
  private static final String INPUT_STREAM_NULL_ERROR_MESSAGE = "Input stream cannot be null";

  /**
   * Filled once in the constructor; ChecksumOperations builds a new instance per call, so the map
   * is rebuilt each time.
   */
  private final Map<ChecksumAlgorithm, IOFunction<InputStream, String>> digestFunctions = new EnumMap<>(ChecksumAlgorithm.class);

  /**
   * Used instead of java.util.function.Function because the DigestUtils stream methods and
   * calculateCRC32 throw the checked IOException.
   */
  @FunctionalInterface
  private interface IOFunction<T, R> {

    R apply(T t) throws IOException;
  }

  public ChecksumAlgorithmImpl() {
    initializeDigestFunctions();
  }

  private void initializeDigestFunctions() {
    digestFunctions.put(ChecksumAlgorithm.CRC32, this::calculateCRC32);
    digestFunctions.put(MD2, DigestUtils::md2Hex);
    digestFunctions.put(MD5, DigestUtils::md5Hex);
    digestFunctions.put(SHA_1, DigestUtils::sha1Hex);
    digestFunctions.put(SHA_256, DigestUtils::sha256Hex);
    digestFunctions.put(SHA_512, DigestUtils::sha512Hex);
  }

  public String digest(ChecksumAlgorithm algorithm, InputStream inputStream) {
    if (inputStream == null) {
      throw new ModuleException(createStaticMessage(INPUT_STREAM_NULL_ERROR_MESSAGE), CHECKSUM);
    }

    // Checked before the warning, so a weak algorithm under FIPS fails without logging anything.
    if (algorithm.isWeak() && isFipsEnabled()) {
      throw new ModuleException(createStaticMessage(format(FIPS_ERROR_MESSAGE, algorithm)), CHECKSUM);
    }

    if (algorithm.isWeak()) {
      LOGGER.warn(DEPRECATED_WARNING, algorithm);
    }
    try {
      return digestFunctions.get(algorithm).apply(inputStream);
    } catch (IOException e) {
      throw new ModuleException(createStaticMessage(CHECKSUM_ERROR_MESSAGE), CHECKSUM, e);
    }
  }

  /**
   * Reads in 1024-byte chunks until read returns -1, and closes the caller's stream afterward.
   * Long.toHexString is lowercase and drops leading zeros, so a CRC of 0x00ABCDEF yields "abcdef",
   * six characters rather than eight.
   */
  private String calculateCRC32(InputStream inputStream) throws IOException {
    CRC32 sum = new CRC32();
    try (InputStream in = inputStream) {
      byte[] buffer = new byte[1024];
      int bytesRead;
      while ((bytesRead = in.read(buffer)) != -1) {
        sum.update(buffer, 0, bytesRead);
      }
    }
    return Long.toHexString(sum.getValue());
  }

  /**
   * Returns the live map, not a copy, so entries changed through it alter what digest uses.
   */
  public Map<ChecksumAlgorithm, IOFunction<InputStream, String>> getDigestFunctions() {
    return digestFunctions;
  }

}
