package com.garletia.modules.cryptography.api.xml.config;

/**
 * Where an XML signature stands: beside the signed data (DETACHED), inside it (ENVELOPED) or around it
 * (ENVELOPING).
 */
public enum XmlSignatureType {
  DETACHED, ENVELOPED, ENVELOPING
}
