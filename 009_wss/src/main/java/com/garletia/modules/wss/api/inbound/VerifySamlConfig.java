package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.api.constants.SamlConfirmationMethod;
import com.garletia.modules.wss.api.constants.SamlVersion;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.incoming.SamlAssertionValidator;

import java.util.concurrent.TimeUnit;

import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.SAMLTokenProcessor;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Verifies SAML 1.x and 2.0 assertions with one shared validator.
 */
public class VerifySamlConfig implements IncomingWss {

    /**
     * The version of the SAML token to validate.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "SAML10")
    private SamlVersion samlVersion = SamlVersion.SAML10;

    /**
     * The time within which a SAML Assertion is valid, if it does not contain a NotOnOrAfter Condition. The default is 30 minutes.
     */
    @Parameter
    @Summary("The time in seconds within which a SAML Assertion is valid, if it does not contain a NotOnOrAfter Condition. The default is 30 minutes.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "1800")
    private Integer timeToLive = 1800;
    
    /**
     * The time difference between server and client. The default is 60 seconds.
     */
    @Parameter
    @Summary("The time difference between server and client. The default is 60 seconds.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "60")
    private Integer skewTime = 60;


    /**
     * Time unit to be used in the timeToLive and skewTime configuration
     */
    @Parameter
    @Optional(defaultValue = "SECONDS")
    @Summary("Time unit to be used in the timeToLive and skewTime configuration")
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * Enforce "standard" compliance of SubjectConfirmation methods
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private boolean requireStandardSubjectConfirmationMethod;

    /**
     * Enforce requirement to sign bearer subject confirmations
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private boolean requireBearerSignature;

    /**
     * Make sure the signature is compliant with
     * the signature profile as defined within the specifications.
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private boolean validateSignatureAgainstProfile;

    /**
     * Enforce the requirement to put at least one SubjectConfirmation element with the associated SubjectConfirmationMethod onto the received assertion
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private SamlConfirmationMethod requiredSubjectConfirmationMethod;

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) throws WssException {
        SamlAssertionValidator samlAssertionValidator = new SamlAssertionValidator();
        // timeToLive and skewTime are converted to whole seconds, for example 30 MINUTES gives
        // 1800. The conversion truncates, so 500 MILLISECONDS gives 0, and the int cast keeps only
        // the low 32 bits of larger results.
        samlAssertionValidator.setTtl((int)TimeUnit.SECONDS.convert(timeToLive, timeUnit));
        // skewTime becomes the future TTL, which is how far ahead of local time an assertion's
        // times may lie.
        samlAssertionValidator.setFutureTTL((int)TimeUnit.SECONDS.convert(skewTime, timeUnit));
        samlAssertionValidator.setValidateSignatureAgainstProfile(this.validateSignatureAgainstProfile);
        samlAssertionValidator.setRequireStandardSubjectConfirmationMethod(
            requireStandardSubjectConfirmationMethod);
        samlAssertionValidator.setRequireBearerSignature(requireBearerSignature);
        // With no required method set, no method string is passed. Otherwise the string is chosen
        // for the configured samlVersion.
        if (requiredSubjectConfirmationMethod != null) {
            samlAssertionValidator.setRequiredSubjectConfirmationMethod(requiredSubjectConfirmationMethod.getMethodStringForSAML(samlVersion));
        }

        // Trust chain and subject confirmation checks are turned on only when a signature crypto
        // is already set. VerifySignatureConfig.setUp must therefore run before this one for them
        // to apply.
        if (data.getSigVerCrypto() != null) {
            samlAssertionValidator.setValidateTrustChain(true);
            data.setValidateSamlSubjectConfirmation(true);
        }
        
        // SAML 1 and SAML 2 token elements share one processor and one validator, so samlVersion
        // affects only the confirmation method string.
        wssConfig.setProcessor(WSConstants.SAML_TOKEN, SAMLTokenProcessor.class);
        wssConfig.setValidator(WSConstants.SAML_TOKEN, samlAssertionValidator);

        wssConfig.setProcessor(WSConstants.SAML2_TOKEN, SAMLTokenProcessor.class);
        wssConfig.setValidator(WSConstants.SAML2_TOKEN, samlAssertionValidator);
    }
}
