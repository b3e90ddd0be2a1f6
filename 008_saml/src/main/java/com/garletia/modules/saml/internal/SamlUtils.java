package com.garletia.modules.saml.internal;

import com.garletia.modules.saml.api.constants.ConfirmationMethod;
import com.garletia.modules.saml.api.constants.Decision;
import com.garletia.modules.saml.api.constants.SamlVersion;

import org.apache.wss4j.common.saml.bean.AuthDecisionStatementBean;
import org.apache.wss4j.common.saml.bean.Version;
import org.opensaml.saml.common.SAMLVersion;

/**
 * Converts the module's own enums into the URI strings and WSS4J or OpenSAML types that generation
 * needs.
 */
public class SamlUtils {

  private SamlUtils() {
    // Prevent instantiation.
  }

  /**
   * Defines the confirmation method to use based on the current {@link SamlVersion}.
   *
   * @param confirmationMethod the {@link ConfirmationMethod} to transform.
   * @param samlVersion the {@link SamlVersion} to use when generating the SAML assertion.
   * @return the confirmation method as string.
   */
  public static String getConfirmationMethodStringForSAML(ConfirmationMethod confirmationMethod, SamlVersion samlVersion) {
    // Every version other than SAML_20 gets SAML 1.0 URIs. For example, BEARER with SAML_11 yields
    // urn:oasis:names:tc:SAML:1.0:cm:bearer. A null version throws NullPointerException.
    return samlVersion.equals(SamlVersion.SAML_20) ? getConfirmationMethodStringForSAML2(confirmationMethod)
        : getConfirmationMethodStringForSAML1(confirmationMethod);
  }

  /**
   * Defines the confirmation method to use based on the current {@link SAMLVersion}.
   *
   * @param confirmationMethod the {@link ConfirmationMethod} to transform.
   * @param samlVersion the {@link SAMLVersion} to use when generating the SAML assertion.
   * @return the confirmation method as string.
   */
  public static String getConfirmationMethodStringForSAML(ConfirmationMethod confirmationMethod, SAMLVersion samlVersion) {
    // Same rule for the OpenSAML version: anything but VERSION_20, including VERSION_10 and
    // VERSION_11, maps to the 1.0 URIs.
    return samlVersion.equals(SAMLVersion.VERSION_20) ? getConfirmationMethodStringForSAML2(confirmationMethod)
        : getConfirmationMethodStringForSAML1(confirmationMethod);
  }

  private static String getConfirmationMethodStringForSAML1(ConfirmationMethod confirmationMethod) {
    // A null method throws NullPointerException before the default branch. Default is reached only
    // by a constant with no case here.
    switch (confirmationMethod) {
      case BEARER:
        return "urn:oasis:names:tc:SAML:1.0:cm:bearer";
      case HOLDER_OF_KEY:
        return "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";
      case SENDER_VOUCHES:
        return "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches";
      default:
        throw new IllegalArgumentException("The given confirmation method is invalid.");
    }
  }

  private static String getConfirmationMethodStringForSAML2(ConfirmationMethod confirmationMethod) {
    switch (confirmationMethod) {
      case BEARER:
        return "urn:oasis:names:tc:SAML:2.0:cm:bearer";
      case HOLDER_OF_KEY:
        return "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
      case SENDER_VOUCHES:
        return "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
      default:
        throw new IllegalArgumentException("The given confirmation method is invalid.");
    }
  }

  /**
   * One-to-one mapping by name onto the WSS4J decision. A null decision throws
   * NullPointerException, not IllegalArgumentException.
   */
  public static AuthDecisionStatementBean.Decision getDecision(Decision decision) {
    switch (decision) {
      case PERMIT:
        return AuthDecisionStatementBean.Decision.PERMIT;
      case INDETERMINATE:
        return AuthDecisionStatementBean.Decision.INDETERMINATE;
      case DENY:
        return AuthDecisionStatementBean.Decision.DENY;
      default:
        throw new IllegalArgumentException("The given decision is invalid.");
    }
  }

  /**
   * Each version is checked explicitly, so an unmapped constant throws instead of silently falling
   * back to SAML 1.1.
   */
  public static Version getVersion(SamlVersion samlVersion) {
    if (samlVersion.equals(SamlVersion.SAML_20)) {
      return Version.SAML_20;
    } else if (samlVersion.equals(SamlVersion.SAML_11)) {
      return Version.SAML_11;
    }

    throw new IllegalArgumentException("The given version is invalid.");
  }

  /**
   * Same explicit mapping onto OpenSAML's version, so both libraries stay in step for one
   * configured version.
   */
  public static SAMLVersion getSamlVersion(SamlVersion samlVersion) {
    if (samlVersion.equals(SamlVersion.SAML_20)) {
      return SAMLVersion.VERSION_20;
    } else if (samlVersion.equals(SamlVersion.SAML_11)) {
      return SAMLVersion.VERSION_11;
    }

    throw new IllegalArgumentException("The given version is invalid.");
  }
}
