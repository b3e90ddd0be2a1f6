/*
 * Mule extension parameter type that carries a list of namespace mappings and can be declared as a
 * top-level element. Two directories are equal exactly when their mapping lists are equal.
 */
package com.garletia.modules.saml.api.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

@Alias("namespaceDirectory")
@TypeDsl(allowTopLevelDefinition = true)
public class NamespaceDirectory {

  /**
   * Starts as an empty list, so an unconfigured directory yields an empty list rather than null.
   */
  @Parameter
  @Optional
  @Summary("List of namespace mappings to be used when evaluating xpath expressions")
  private List<NamespaceMapping> namespaces = new ArrayList<>();

  public NamespaceDirectory() {}

  /**
   * Keeps the given list reference without copying it. A null list is accepted, and equals and
   * hashCode handle it through Objects.
   */
  public NamespaceDirectory(List<NamespaceMapping> namespaces) {
    this.namespaces = namespaces;
  }

  public List<NamespaceMapping> getNamespaces() {
    return namespaces;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NamespaceDirectory that = (NamespaceDirectory) o;
    return Objects.equals(namespaces, that.namespaces);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespaces);
  }
}
