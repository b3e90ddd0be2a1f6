/*
 * One prefix-to-URI pair, compared by value: two mappings are equal when their prefixes match and
 * their URIs match, nulls included.
 */
package com.garletia.modules.saml.api.config;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A prefix and the namespace URI it stands for in xpath expressions.
 */
public class NamespaceMapping {

  @Parameter
  @Summary("The prefix used in xpath expressions")
  private String prefix;

  @Parameter
  @Summary("The namespace URI the prefix stands for")
  private String uri;

  public String getPrefix() {
    return prefix;
  }

  public String getUri() {
    return uri;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass() is used rather than instanceof, so an instance of a subclass never equals a
    // NamespaceMapping.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NamespaceMapping that = (NamespaceMapping) o;
    return Objects.equals(prefix, that.prefix) && Objects.equals(uri, that.uri);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal mappings hash alike in sets and
    // maps.
    return Objects.hash(prefix, uri);
  }
}
