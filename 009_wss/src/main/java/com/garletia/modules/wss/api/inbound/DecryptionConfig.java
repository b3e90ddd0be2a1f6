/*
 * Prepares the WSS4J request data to decrypt incoming messages with a private key from a
 * configured key store. It passes the store's alias and key password to the request's callback
 * handler. It builds a Merlin crypto from properties derived from the store configuration and
 * registers the encrypted-key processor. WSS4J and I/O failures are rethrown as the module's own
 * exceptions.
 */
package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.api.CredentialsConfig;
import com.garletia.modules.wss.internal.handler.CredentialsCallbackHandler;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.internal.error.MissingCertificateException;
import com.garletia.modules.wss.internal.handler.StoreConfigHandler;
import com.garletia.modules.wss.internal.error.WssException;

import java.io.IOException;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.EncryptedKeyProcessor;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class DecryptionConfig implements IncomingWss {

    /**
     * The configuration to get the certificate and the private key from the Key Store.
     */
    @Parameter
    @DisplayName("KeyStore Configuration")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("keystore-config")
    private KeyStoreConfiguration keyStore;

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) throws WssException {
        try {
            // The request's callback handler must be a CredentialsCallbackHandler, or this cast
            // throws ClassCastException outside the try's handled cases.
            CredentialsCallbackHandler cch = (CredentialsCallbackHandler) data.getCallbackHandler();
            // The alias takes the username slot and the key password takes the password slot, so
            // the handler can look up the private key entry.
            cch.setDecryptionConfigCredentials(new CredentialsConfig(keyStore.getAlias(), keyStore.getKeyPassword()));

            // Uses this class's loader so Merlin can load the store. The null third argument
            // passes no password encryptor.
            data.setDecCrypto(new Merlin(StoreConfigHandler.getWssProperties(keyStore), this.getClass().getClassLoader(), null));
            // Without this processor, EncryptedKey elements in the security header would not be
            // decrypted.
            wssConfig.setProcessor(WSConstants.ENCRYPTED_KEY, EncryptedKeyProcessor.class);
        } catch (WSSecurityException e) {
            // Keeps the WSS4J message and cause, so the original crypto error stays visible.
            throw new WssException("Error setting decrypt configuration: " + e.getMessage(), e);
        } catch (IOException e) {
            // An I/O failure while reading the store is reported as a missing certificate.
            throw new MissingCertificateException("Unable to get certificate from Key Store.", e);
        }
    }
}
