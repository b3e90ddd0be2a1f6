package com.garletia.modules.wss.internal.error;

import java.io.IOException;

/**
 * A key store or trust store that could not be read.
 */
public class MissingCertificateException extends WssException {

  public MissingCertificateException(String message, IOException cause) {
    super(message, WssError.MISSING_CERTIFICATE, cause);
  }
}
