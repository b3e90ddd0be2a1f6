/*
 * One element of the SOAP message is identified by its namespace and local name, and an Encode
 * mode chooses whether the whole element, its content or a header is handled; the three values are
 * read only through getters.
 */
package com.garletia.modules.wss.api.outbound;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A part of the SOAP message to sign or encrypt.
 */
public class MessagePart {

  @Parameter
  @Summary("The local name of the element.")
  private String localname;

  @Parameter
  @Summary("The namespace of the element.")
  private String namespace;

  /**
   * The default is CONTENT, so only the element's children are processed and the element's own tag
   * stays in place.
   */
  @Parameter
  @Optional(defaultValue = "CONTENT")
  @Summary("Whether the whole element, only its content, or a header is processed.")
  private Encode encode;

  public String getLocalname() {
    return localname;
  }

  public String getNamespace() {
    return namespace;
  }

  public Encode getEncode() {
    return encode;
  }

  /**
   * toString() gives the WSS4J encryption modifier.
   */
  public enum Encode {
    /**
     * Each constant carries a capitalised modifier word; for example, HEADER prints as Header.
     */
    ELEMENT("Element"), CONTENT("Content"), HEADER("Header");

    private final String modifier;

    Encode(String modifier) {
      this.modifier = modifier;
    }

    @Override
    public String toString() {
      return modifier;
    }
  }
}
