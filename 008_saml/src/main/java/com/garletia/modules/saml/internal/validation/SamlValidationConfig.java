/*
 * Mule extension configuration named validationConfig that exposes SamlValidationOperations. It
 * carries the settings those operations read: a truststore, namespace mappings for XPath, an
 * object store for caching assertions, a default assertion validity and a clock skew. The runtime
 * fills the fields from the annotations, and the class only exposes them through getters.
 */
package com.garletia.modules.saml.internal.validation;

import com.garletia.modules.saml.api.config.NamespaceDirectory;
import com.garletia.modules.saml.api.signature.store.TrustStore;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * Configuration object used for defining the behaviors related to validation of SAML Assertions
 */
@Operations(SamlValidationOperations.class)
@Configuration(name = "validationConfig")
public class SamlValidationConfig {

    /**
     * Optional, so the getter returns null when no truststore is configured. NOT_SUPPORTED means
     * it must be a static value rather than an expression.
     */
    @Parameter
    @Optional
    @Alias("truststore")
    @DisplayName("TrustStore Configuration")

    @Summary("The truststore used to verify signatures.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private TrustStore trustStore;

    @Parameter
    @NullSafe
    @Optional
    @Summary("Contains the base namespace mappings to be used when evaluating xpath expressions")
    private NamespaceDirectory namespaceDirectory;

    /**
     * Optional reference to a declared object store; null when none is configured.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ObjectStoreReference
    private ObjectStore assertionsCacheObjectStore;

    /**
     * Read together with its unit: 1800 with SECONDS is 30 minutes. Changing only the unit to
     * MINUTES would make it 1800 minutes.
     */
    @Parameter
    @Optional(defaultValue = "1800")
    private Integer defaultAssertionValidity;

    @Parameter
    @Optional(defaultValue = "SECONDS")
    private TimeUnit defaultAssertionValidityTimeUnit;

    /**
     * Read together with skewTimeUnit: 60 with SECONDS allows one minute of clock difference.
     */
    @Parameter
    @Optional(defaultValue = "60")
    private Integer skewTime;

    @Parameter
    @Optional(defaultValue = "SECONDS")
    private TimeUnit skewTimeUnit;

    public TrustStore getTrustStore() {
        return trustStore;
    }

    public NamespaceDirectory getNamespaceDirectory() {
        return namespaceDirectory;
    }

    public ObjectStore getAssertionsCacheObjectStore() {
        return assertionsCacheObjectStore;
    }

    public Integer getDefaultAssertionValidity() {
        return defaultAssertionValidity;
    }

    public TimeUnit getDefaultAssertionValidityTimeUnit() {
        return defaultAssertionValidityTimeUnit;
    }

    public Integer getSkewTime() {
        return skewTime;
    }

    public TimeUnit getSkewTimeUnit() {
        return skewTimeUnit;
    }
}
