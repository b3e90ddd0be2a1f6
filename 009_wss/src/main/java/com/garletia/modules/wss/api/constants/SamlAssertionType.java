/*
 * The three kinds of SAML assertion a caller can select.
 */
package com.garletia.modules.wss.api.constants;

public enum SamlAssertionType {
    ATTRIBUTE,
    AUTHENTICATION,
    AUTHORIZATION
}
