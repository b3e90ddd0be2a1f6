/*
 * Lazily builds one XMLSignatureFactory that every subclass shares. It is backed by the XMLDSig
 * provider loaded through this class's class loader. The class also declares the encrypt, decrypt,
 * sign and validate operations that subclasses implement. The first call to getXMLSignatureFactory
 * initialises Apache XML Security, creates the provider and the factory, and in FIPS mode may
 * register the provider globally. Later calls return the cached factory until
 * resetXMLSignatureFactory clears it.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.apache.xml.security.Init;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XmlKeyImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(XmlKeyImpl.class);

  /**
   * Double-checked locking: the AtomicReference allows a read without locking once the factory
   * exists, and the lock lets only one thread initialise and create it. reset takes the same lock,
   * so it cannot clear the reference while a factory is being created.
   */
  private static class XMLSignatureFactoryHolder {
    private static final AtomicReference<XMLSignatureFactory> instance = new AtomicReference<>();
    private static final Object lock = new Object();

    static XMLSignatureFactory getInstance() {
      // The local copy is what gets returned, so a concurrent reset after this read cannot make
      // the caller receive null.
      XMLSignatureFactory localInstance = instance.get();
      if (localInstance == null) {
        synchronized (lock) {
          localInstance = instance.get();
          if (localInstance == null) {
            LOGGER.debug("Creating XMLSignatureFactory instance");
            initializeApacheXmlSecurity();
            localInstance = createInstance();
            LOGGER.info("XMLSignatureFactory initialized successfully with provider: {}",
                                                                                        localInstance.getProvider()
                                                                                            .getName());
            instance.set(localInstance);
          }
        }
      }
      return localInstance;
    }

    /**
     * After clearing, the next getInstance runs Init.init() again and loads a new provider
     * instance. Factories already handed out are not affected, and a provider that was registered
     * globally stays registered.
     */
    static void reset() {
      synchronized (lock) {
        instance.set(null);
        LOGGER.debug("XMLSignatureFactory instance reset");
      }
    }

    private static void initializeApacheXmlSecurity() {
      Init.init();
      LOGGER.debug("Apache XML Security library initialized");
    }

    private static XMLSignatureFactory createInstance() {
      try {
        // Get the provider instance
        Provider provider = loadProviderInCurrentClassloader();

        // In FIPS mode, register globally when allowed
        if (CryptoUtils.isFipsEnabled() && CryptoUtils.isXMLDSigRegistrationAllowedInFips()) {
          // Both FIPS checks must pass. Otherwise the provider is used only through the explicit
          // factory below and is never added to the global provider list.
          registerProviderGloballyIfNeeded(provider);
        }

        // Create factory with explicit provider
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", provider);
        LOGGER.debug("XMLSignatureFactory created using explicit provider: {}", factory.getProvider().getName());
        return factory;

      } catch (ClassNotFoundException e) {
        // ClassNotFoundException is a subclass of ReflectiveOperationException, so its catch must
        // come first for this class-path message to be used.
        String errorMsg =
            "Apache Santuario XMLDSig provider not found in classpath. "
                + "Ensure org.apache.santuario:xmlsec is in the classpath. " + "Missing class: "
                + e.getMessage();
        throw new RuntimeException(errorMsg, e);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Failed to load XMLDSig provider: " + e.getMessage(), e);
      } catch (NoSuchMechanismException e) {
        throw new RuntimeException("Failed to create XMLSignatureFactory: DOM mechanism not available", e);
      }
    }

    /**
     * The lookup is by provider name, so after a reset the newly loaded instance is not added a
     * second time. Security.addProvider appends a provider at the lowest preference.
     */
    private static void registerProviderGloballyIfNeeded(Provider provider) {
      if (Security.getProvider(provider.getName()) == null) {
        LOGGER.info("FIPS mode: Registering {} provider globally (authorized via system property)", provider.getName());
        Security.addProvider(provider);
      } else {
        LOGGER.debug("Provider {} already registered globally", provider.getName());
      }
    }

    /**
     * Class.forName with initialize set to true runs the provider class's static initialisers. The
     * class needs a no-argument constructor, and any reflective failure is rethrown by
     * createInstance as a RuntimeException.
     */
    private static Provider loadProviderInCurrentClassloader() throws ReflectiveOperationException {
      // Load class using current classloader
      Class<?> providerClass = Class.forName(CryptoUtils.XML_DSIG_PROVIDER_CLASS_NAME,
                                                                                              true,
                                                                                              XmlKeyImpl.class
                                                                                                  .getClassLoader());

      // Instantiate the provider
      Provider provider = (Provider) providerClass.getDeclaredConstructor().newInstance();

      LOGGER.debug("Loaded XMLDSig provider in current classloader: {} v{}", provider.getName(),
                   provider.getVersion());
      return provider;
    }
  }

  public static XMLSignatureFactory getXMLSignatureFactory() {
    return XMLSignatureFactoryHolder.getInstance();
  }

  /**
   * Resets the XMLSignatureFactory by setting it to null, so it is created again on next use.
   */
  public static void resetXMLSignatureFactory() {
    XMLSignatureFactoryHolder.reset();
  }

  public abstract InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath,
                                      boolean encryptContent);

  public abstract InputStream decrypt(InputStream content, String elementPath);

  public abstract InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                                   XmlCanonicalizationAlgorithm canonicalizationAlgorithm,
                                   XmlSignatureType type, String elementPath);

  public abstract boolean validate(InputStream content, String elementPath);

}
