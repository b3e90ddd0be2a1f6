/*
 * Holds two credential sets, filled through setters before WSS4J calls handle. Each callback is
 * matched by its usage to one set, and a password is set only when that set exists and its
 * username equals the callback's identifier; otherwise the callback returns without a password.
 */
package com.garletia.modules.wss.internal.handler;

import com.garletia.modules.wss.api.CredentialsConfig;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Answers WSS4J's password callbacks: the configured user's password for a username token, and the key password
 * for the key alias that decrypts. Other identifiers get no password.
 */
public class CredentialsCallbackHandler implements CallbackHandler {

  private CredentialsConfig usernameTokenCredentials;
  private CredentialsConfig decryptionConfigCredentials;

  public void setUsernameTokenCredentials(CredentialsConfig usernameTokenCredentials) {
    this.usernameTokenCredentials = usernameTokenCredentials;
  }

  public void setDecryptionConfigCredentials(CredentialsConfig decryptionConfigCredentials) {
    this.decryptionConfigCredentials = decryptionConfigCredentials;
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    for (Callback callback : callbacks) {
      // Any other callback type aborts the whole batch, including callbacks that come after it.
      if (!(callback instanceof WSPasswordCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
      WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
      // The usage picks the set: USERNAME_TOKEN maps to the username-token credentials, DECRYPT to
      // the decryption credentials, and any other usage to none.
      CredentialsConfig credentials = passwordCallback.getUsage() == WSPasswordCallback.USERNAME_TOKEN
          ? usernameTokenCredentials
          : passwordCallback.getUsage() == WSPasswordCallback.DECRYPT ? decryptionConfigCredentials : null;
      // equals is called on the configured username, which therefore must not be null. For
      // example, the user alice with the identifier bob leaves the password unset.
      if (credentials != null && credentials.getUsername().equals(passwordCallback.getIdentifier())) {
        passwordCallback.setPassword(credentials.getPassword());
      }
    }
  }
}
