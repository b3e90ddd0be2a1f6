package com.garletia.modules.agent.broker.internal.util;

import java.lang.reflect.Method;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts unauthorized response metadata from exception chains.
 *
 * <p>
 * This utility class traverses exception cause and suppressed chains to find the first
 * {@code ErrorMessageAwareException}, and reads the HTTP status code and headers from its error message attributes.
 *
 * <p>
 * The extracted metadata includes:
 * <ul>
 * <li>HTTP status code</li>
 * <li>Retry-After header value (in seconds)</li>
 * </ul>
 *
 */
public class UnauthorizedResponseMetadata {

  private static final Logger LOGGER = LoggerFactory.getLogger(UnauthorizedResponseMetadata.class);

  /**
   * Standard HTTP header name for retry timing information.
   */
  public static final String RETRY_AFTER_HEADER = "retry-after";

  /**
   * Maximum allowed retry-after value in seconds. Values exceeding this limit will be ignored. Set to 330 seconds
   * (5.5 minutes).
   */
  private static final int MAX_RETRY_AFTER_SECONDS = 330;

  private final Integer statusCode;
  private final Integer retryAfter;

  private UnauthorizedResponseMetadata(Integer statusCode, Integer retryAfter) {
    this.statusCode = statusCode;
    this.retryAfter = retryAfter;
  }

  /**
   * Extracts unauthorized response metadata from the exception cause chain.
   *
   * <p>
   * This method traverses the exception chain starting from the given throwable, looking for an
   * {@code ErrorMessageAwareException}. If found, it extracts the HTTP status
   * code and retry-after header; both must be present for metadata to be returned.
   *
   * @param throwable the exception to extract metadata from
   * @return the extracted metadata, or {@code null} if no valid metadata is found
   */
  public static UnauthorizedResponseMetadata extractMetadata(Throwable throwable) {
    if (throwable == null) {
      return null;
    }

    // The visited set compares by identity, so cause or suppressed links that loop back end the
    // search, and distinct throwables that are equal() are still each searched.
    return findMetadata(throwable, Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  private static UnauthorizedResponseMetadata findMetadata(Throwable current, Set<Throwable> visited) {
    // A null link or an already visited throwable yields null, so the caller moves on to the next
    // branch.
    if (current == null || !visited.add(current)) {
      return null;
    }

    // The first ErrorMessageAwareException found decides the result; its causes are not searched further
    if (current instanceof ErrorMessageAwareException) {
      ErrorMessageAwareException errorAware = (ErrorMessageAwareException) current;
      return fromErrorMessageAwareException(errorAware);
    }

    // The search is depth-first with the cause chain before suppressed exceptions, so a match
    // anywhere under the cause wins over any suppressed one.
    UnauthorizedResponseMetadata fromCause = findMetadata(current.getCause(), visited);
    if (fromCause != null) {
      return fromCause;
    }

    for (Throwable suppressed : current.getSuppressed()) {
      UnauthorizedResponseMetadata fromSuppressed = findMetadata(suppressed, visited);
      if (fromSuppressed != null) {
        return fromSuppressed;
      }
    }

    return null;
  }

  private static UnauthorizedResponseMetadata fromErrorMessageAwareException(ErrorMessageAwareException errorAware) {
    try {
      Object msgAttrs = errorAware.getErrorMessage()
          .getAttributes()
          .getValue();

      Optional<Integer> statusCode = extractStatusCodeFromObject(msgAttrs);
      Optional<Integer> retryAfter = extractRetryAfterValueFromObject(msgAttrs, RETRY_AFTER_HEADER);

      // Both values are required. A status code with no usable Retry-After header gives null, not
      // partial metadata.
      if (statusCode.isPresent() && retryAfter.isPresent()) {
        return new UnauthorizedResponseMetadata(statusCode.get(), retryAfter.get());
      }
    } catch (Exception e) {
      LOGGER.debug("Failed extracting status code and retry-after header from " + "ErrorMessageAwareException attributes", e);
    }

    return null;
  }

  private static Optional<Integer> extractStatusCodeFromObject(Object source) {
    if (source == null) {
      return Optional.empty();
    }
    return invokeStatusMethod(source, "getStatusCode");
  }

  private static Optional<Integer> invokeStatusMethod(Object source, String methodName) {
    try {
      Method method = source.getClass()
          .getMethod(methodName);
      Object value = method.invoke(source);
      // A null or non-Integer return value throws here and is caught, giving empty.
      return Optional.of((Integer) value);
    } catch (Exception e) {
      LOGGER.debug("Failed invoking status method '{}' on {}", methodName, source.getClass()
          .getName(), e);
      return Optional.empty();
    }
  }

  private static Optional<Integer> extractRetryAfterValueFromObject(Object msgAttrs, String headerName) {
    Optional<String> headerValue = getHeaderValue(msgAttrs, headerName);
    return headerValue.flatMap(UnauthorizedResponseMetadata::parseRetryAfterHeader);
  }

  private static Optional<String> getHeaderValue(Object msgAttrs, String headerName) {
    try {
      Method getHeaders = msgAttrs.getClass()
          .getMethod("getHeaders");
      Object headers = getHeaders.invoke(msgAttrs);
      if (headers == null)
        return Optional.empty();

      // Headers of any type other than MultiMap fail this cast and end up as empty.
      MultiMap<?, ?> multiMap = (MultiMap<?, ?>) headers;
      Object value = multiMap.get(headerName);
      // An absent header, a non-String value or a blank string all give empty.
      if (value instanceof String) {
        String headerValue = (String) value;
        if (!headerValue.isBlank()) {
          // Trimming is needed because Integer.parseInt rejects surrounding whitespace; for
          // example, " 120 " becomes 120.
          return Optional.of(headerValue.trim());
        }
      }
    } catch (Exception e) {
      LOGGER.debug("Unable to extract header '{}' from msgAttrs {}", headerName, msgAttrs, e);
    }
    return Optional.empty();
  }

  /**
   * Parses the Retry-After header value as seconds.
   *
   * @param headerValue the header value to parse
   * @return the retry-after value in seconds, or empty if parsing fails or value exceeds maximum
   */
  private static Optional<Integer> parseRetryAfterHeader(String headerValue) {
    // Supports only delta seconds format (e.g., "120").
    // Note: HTTP-date format (e.g., "Wed, 21 Oct 2015 07:28:00 GMT") is not supported.
    try {
      // Values beyond int range, such as "9999999999", throw NumberFormatException and take the
      // non-seconds path.
      int retryAfterSeconds = Integer.parseInt(headerValue);

      // Validate that the value doesn't exceed our maximum allowed retry time
      if (retryAfterSeconds > MAX_RETRY_AFTER_SECONDS) {
        LOGGER.debug("Retry-After value {} seconds exceeds maximum allowed {} seconds (5.5 minutes), ignoring",
                     retryAfterSeconds, MAX_RETRY_AFTER_SECONDS);
        return Optional.empty();
      }

      return Optional.of(retryAfterSeconds);
    } catch (NumberFormatException notSeconds) {
      // Not a valid integer value; log and return empty
      if (isHttpDate(headerValue)) {
        LOGGER.debug("Retry-After value is HTTP-date format (not converted to seconds): '{}'", headerValue);
      } else {
        LOGGER.debug("Retry-After value is neither delay-seconds nor HTTP-date: '{}'", headerValue);
      }
      return Optional.empty();
    }
  }

  /**
   * Checks if the value appears to be HTTP-date format. This method validates only the format structure,
   * not that the parsed date is in the future.
   *
   * @param value the value to check
   * @return true if the value is valid HTTP-date format, false otherwise
   */
  private static boolean isHttpDate(String value) {
    try {
      // RFC_1123_DATE_TIME accepts forms like "Wed, 21 Oct 2015 07:28:00 GMT". Any parse failure
      // counts as not a date.
      ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
      return true;
    } catch (DateTimeException e) {
      return false;
    }
  }

  /**
   * Returns the HTTP status code from the response.
   *
   * @return the status code
   */
  public Integer getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the retry-after value in seconds from the Retry-After header.
   *
   * @return the retry-after value in seconds
   */
  public Integer getRetryAfter() {
    return retryAfter;
  }
}
