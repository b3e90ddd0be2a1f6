/*
 * Holds the outbound options: optional timestamp, signature and encryption parts, plus the
 * mustUnderstand flag for the inserted Security header. initialise sets up wss4j, then rejects a
 * config with none of the three parts, or one whose timestamp time-to-live exceeds
 * Integer.MAX_VALUE seconds. getAppliedOperationsAsString supplies the labels that name the
 * outbound trace span.
 */
package com.garletia.modules.wss.internal.outbound;

import com.garletia.modules.wss.api.outbound.EncryptionConfig;
import com.garletia.modules.wss.api.outbound.SignatureConfig;
import com.garletia.modules.wss.api.outbound.TimestampConfig;
import com.garletia.modules.wss.internal.telemetry.WssSpanEnricher;

import java.util.concurrent.TimeUnit;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Apply outbound config
 */
@Operations(WssOutboundOperations.class)
@Configuration(name = "outbound")
public class WssOutboundConfig implements Initialisable {

    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ParameterDsl(allowReferences = false)
    @DisplayName("Signature Configuration")
    private SignatureConfig signatureConfig;

    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ParameterDsl(allowReferences = false)
    @DisplayName("Encryption Configuration")
    private EncryptionConfig encryptionConfig;

    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ParameterDsl(allowReferences = false)
    @DisplayName("Timestamp Configuration")
    private TimestampConfig outboundTimestampConfig;

    /**
     * Being a primitive, an unset value leaves this false.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @DisplayName("'Must Understand' Attribute")
    private boolean mustUnderstand;

    @Override
    public void initialise() throws InitialisationException {
        // Prepares wss4j's static configuration; this runs before the checks below, so it happens
        // even when initialisation fails.
        WSSConfig.init();

        // At least one of the three parts must be configured, or the operation would have nothing
        // to apply.
        if (getEncryptionConfig() == null && getSignatureConfig() == null && getOutboundTimestampConfig() == null) {
            throw new InitialisationException(I18nMessageFactory.createStaticMessage("No WSS config was found in config, at least one is required"),
                                              this);
        }
        if (getOutboundTimestampConfig() != null) {
            // Example: 30 MINUTES converts to 1800 seconds and passes, while 30000 DAYS converts
            // to 2,592,000,000 seconds, which exceeds 2,147,483,647 and is rejected; convert
            // saturates instead of overflowing, so huge values are rejected too.
            long secondsInTtl =
                    TimeUnit.SECONDS.convert(getOutboundTimestampConfig().getTimeToLive(),
                                             getOutboundTimestampConfig().getTimeUnit());
            if (secondsInTtl > Integer.MAX_VALUE) {
                throw new InitialisationException(I18nMessageFactory.createStaticMessage("Time to live configuration value exceeds limit"),
                                                  this);
            }
        }
    }

    public SignatureConfig getSignatureConfig() {
        return signatureConfig;
    }

    public boolean getMustUnderstand() {
        return mustUnderstand;
    }

    public EncryptionConfig getEncryptionConfig() {
        return encryptionConfig;
    }

    public TimestampConfig getOutboundTimestampConfig() {
        return outboundTimestampConfig;
    }

    /**
     * Derives the short codes of the operations configured through this config, in the order in which
     * each operation is applied.
     */
    public String getAppliedOperationsAsString() {
        StringBuilder sb = new StringBuilder();
        // Labels are offered in timestamp, signature, encryption order, the same order
        // applyConfigs applies the parts.
        WssSpanEnricher.appendIfPresent(sb, outboundTimestampConfig, "TS");
        WssSpanEnricher.appendIfPresent(sb, signatureConfig, "SIGN");
        WssSpanEnricher.appendIfPresent(sb, encryptionConfig, "ENCR");
        return sb.toString();
    }

}
