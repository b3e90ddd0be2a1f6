/*
 * Mule parameter type with two flags that choose what goes into a signature's key information: the
 * whole X509 certificate, and the issuer name plus serial number. The values are set at
 * construction or injected by the runtime, and equality compares both flags.
 */
package com.garletia.modules.saml.api.signature;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class SignatureKeyInformation {

  /**
   * The field initializer matches the declared default of true, so the no-arg constructor gives
   * the same value the runtime applies when the parameter is omitted.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("If the whole X509 Certificate must be added to the key information")
  @Optional(defaultValue = "true")
  private boolean addCertificate = true;

  /**
   * Defaults to false in both the initializer and the annotation.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("If the the issuer name and the serial number must be added to the key information.")
  @Optional(defaultValue = "false")
  private boolean addIssuerSerial = false;

  public SignatureKeyInformation() {}

  public SignatureKeyInformation(boolean addCertificate, boolean addIssuerSerial) {
    this.addCertificate = addCertificate;
    this.addIssuerSerial = addIssuerSerial;
  }

  public boolean isAddCertificate() {
    return addCertificate;
  }

  public boolean isAddIssuerSerial() {
    return addIssuerSerial;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignatureKeyInformation that = (SignatureKeyInformation) o;
    return addCertificate == that.addCertificate &&
        addIssuerSerial == that.addIssuerSerial;
  }

  @Override
  public int hashCode() {
    return Objects.hash(addCertificate, addIssuerSerial);
  }
}
