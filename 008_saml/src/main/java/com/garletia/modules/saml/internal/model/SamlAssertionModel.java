/*
 * Holds the parts of a parsed SAML assertion: issuer, version, subject, conditions, the three
 * kinds of statement lists and an attribute-type flag. All values are set once by the constructor
 * and only read afterwards, since the class has getters but no setters. The constructor stores
 * references rather than copies. A caller that later changes a list it passed in will see the
 * change through the matching getter.
 */
package com.garletia.modules.saml.internal.model;

import com.garletia.modules.saml.api.assertion.saml20.AttributeStatement;
import com.garletia.modules.saml.api.assertion.saml20.AuthenticationStatement;
import com.garletia.modules.saml.api.assertion.saml20.AuthorizationDecisionStatement;
import com.garletia.modules.saml.api.assertion.saml20.Conditions;
import com.garletia.modules.saml.api.assertion.saml20.Subject;
import com.garletia.modules.saml.api.constants.SamlVersion;

import java.util.List;

/**
 * A pojo for containing all relevant information from a SAML assertion.
 */
public class SamlAssertionModel {

    private String issuer;
    /**
     * This is the module's own SamlVersion constant, not the OpenSAML SAMLVersion that the
     * validators read from the wrapper.
     */
    private SamlVersion version;
    private Subject subject;
    private Conditions conditions;
    /**
     * The constructor does not check any of these three lists, so each may be null or empty as
     * given.
     */
    private List<AttributeStatement> attributeStatements;
    private List<AuthorizationDecisionStatement> authorizationDecisionStatements;
    private List<AuthenticationStatement> authenticationStatements;
    /**
     * Plain flag carried for consumers of the model; nothing in this class reads it.
     */
    private boolean excludeAttributeType;

    /**
     * No argument is checked or defaulted, so null issuer, subject or conditions pass straight
     * through to the getters.
     */
    public SamlAssertionModel(String issuer, SamlVersion version, Subject subject, Conditions conditions, List<AttributeStatement> attributeStatements, List<AuthorizationDecisionStatement> authorizationDecisionStatements, List<AuthenticationStatement> authenticationStatements, boolean excludeAttributeType) {
        this.issuer = issuer;
        this.version = version;
        this.subject = subject;
        this.conditions = conditions;
        this.attributeStatements = attributeStatements;
        this.authorizationDecisionStatements = authorizationDecisionStatements;
        this.authenticationStatements = authenticationStatements;
        this.excludeAttributeType = excludeAttributeType;
    }

    public String getIssuer() {
        return issuer;
    }

    public SamlVersion getVersion() {
        return version;
    }

    public Subject getSubject() {
        return subject;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public List<AttributeStatement> getAttributeStatements() {
        return attributeStatements;
    }

    public List<AuthorizationDecisionStatement> getAuthorizationDecisionStatements() {
        return authorizationDecisionStatements;
    }

    public List<AuthenticationStatement> getAuthenticationStatements() {
        return authenticationStatements;
    }

    public boolean isExcludeAttributeType() {
        return excludeAttributeType;
    }
}
