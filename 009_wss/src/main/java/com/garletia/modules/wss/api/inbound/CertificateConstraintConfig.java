/*
 * Limits which signing certificates are accepted. Optional subject and issuer regular expressions
 * each become a one-element pattern list on the WSS4J request data. A null pattern leaves that
 * part of the request data unchanged.
 */
package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.internal.error.WssException;

import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;

public class CertificateConstraintConfig implements IncomingWss {

    /**
     * The issuer must fulfill this regex
     */
    @Parameter
    @Example("CN=Mulesoft.*")
    @Optional
    private String issuerPattern;

    /**
     * The subject must fulfill this regex
     */
    @Parameter
    @Example("CN=Mulesoft.*")
    @Optional
    private String subjectPattern;

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) throws WssException {
        // An invalid regex fails in Pattern.compile with an unchecked PatternSyntaxException,
        // which is not wrapped in WssException.
        if (subjectPattern != null) {
            data.setSubjectCertConstraints(Collections.singletonList(
                    Pattern.compile(subjectPattern)));
        }

        // The issuer check is independent of the subject check, so either one, both or neither may
        // be set.
        if (issuerPattern != null) {
            data.setIssuerDNPatterns(Collections.singletonList(
                    Pattern.compile(issuerPattern)));
        }
    }
}
