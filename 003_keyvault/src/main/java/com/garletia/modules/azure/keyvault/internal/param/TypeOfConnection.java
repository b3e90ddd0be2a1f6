/*
 * Declares the two connection kinds as enum constants: client secret and client certificate.
 */
package com.garletia.modules.azure.keyvault.internal.param;

public enum TypeOfConnection {
    CLIENT_SECRET, CLIENT_CERTIFICATE;
}
