package com.garletia.modules.saml.internal.builder.generation;

import com.garletia.modules.saml.api.assertion.saml20.Action;
import com.garletia.modules.saml.api.assertion.saml20.Attribute;
import com.garletia.modules.saml.api.assertion.saml20.AttributeStatement;
import com.garletia.modules.saml.api.assertion.saml20.AudienceRestriction;
import com.garletia.modules.saml.api.assertion.saml20.AuthenticationStatement;
import com.garletia.modules.saml.api.assertion.saml20.AuthorizationDecisionStatement;
import com.garletia.modules.saml.api.assertion.saml20.Conditions;
import com.garletia.modules.saml.api.assertion.saml20.NameID;
import com.garletia.modules.saml.api.assertion.saml20.ProxyRestrictions;
import com.garletia.modules.saml.api.assertion.saml20.Subject;
import com.garletia.modules.saml.api.assertion.saml20.SubjectConfirmationData;
import com.garletia.modules.saml.api.constants.ConfirmationMethod;
import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.SamlUtils;
import com.garletia.modules.saml.internal.XMLUtils;
import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.apache.wss4j.common.saml.bean.ActionBean;
import org.apache.wss4j.common.saml.bean.AttributeBean;
import org.apache.wss4j.common.saml.bean.AttributeStatementBean;
import org.apache.wss4j.common.saml.bean.AudienceRestrictionBean;
import org.apache.wss4j.common.saml.bean.AuthDecisionStatementBean;
import org.apache.wss4j.common.saml.bean.AuthenticationStatementBean;
import org.apache.wss4j.common.saml.bean.ConditionsBean;
import org.apache.wss4j.common.saml.bean.KeyInfoBean;
import org.apache.wss4j.common.saml.bean.NameIDBean;
import org.apache.wss4j.common.saml.bean.ProxyRestrictionBean;
import org.apache.wss4j.common.saml.bean.SubjectBean;
import org.apache.wss4j.common.saml.bean.SubjectConfirmationDataBean;
import org.apache.wss4j.common.saml.bean.SubjectLocalityBean;
import org.joda.time.DateTime;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the internal objects required in the java library implementation to build a SAML assertion.
 *
 * @see org.apache.wss4j.common.saml.SAMLCallback
 */
public class SamlComponentBuilder
{

	private final SamlVersion samlVersion;
	/**
	 * dateNow and instantNow are two separate clock reads, taken once and reused by every method.
	 * A long-lived builder therefore stamps components relative to its construction time.
	 */
	private final DateTime dateNow;
	private final Instant instantNow;
	private final Integer defaultSkewTime;
	private final TimeUnit defaultSkewTimeUnit;

	/**
	 * Creates a SAML component builder.
	 * <p>
	 * Given a SAML version, it sets some references to avoid continuously creating new timestamps on
	 * each object build.<br>
	 * It also sets up the default time skew to apply on the time instants for each object created.
	 *
	 * @param samlGenerationConfig information about how to behave during a SAML assertion creation
	 * @param version to know some special cases during object creation
	 */
	public SamlComponentBuilder(SamlGenerationConfig samlGenerationConfig, SamlVersion version)
	{
		this.samlVersion = version;
		this.dateNow = DateTime.now();
		this.instantNow = Instant.now();
		// Either default may be null. When both the per-call skew time and the default skew time
		// are null, notBefore stays unset.
		this.defaultSkewTime = samlGenerationConfig.getSkewTime();
		this.defaultSkewTimeUnit = samlGenerationConfig.getSkewTimeUnit();
	}

	/**
	 * Calculates the {@link Instant} from the current time and how much time to go back
	 *
	 * @param skewTime amount of skew time in minus-based (going back in time) to apply
	 * @param skewTimeTimeUnit time unit of {@code skewTime}
	 * @return new Instant with the skew time
	 */
	private Instant calculateSkewInstant(Integer skewTime, TimeUnit skewTimeTimeUnit)
	{
		if (skewTime == null)
		{
			return null;
		}

		// The unit must be non-null whenever skewTime is. For example, 5 MINUTES gives instantNow
		// minus 300000 ms, and a negative skewTime moves notBefore forward. TimeUnit.toMillis
		// saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
		return instantNow.minus(skewTimeTimeUnit.toMillis(skewTime), ChronoUnit.MILLIS);
	}

	/**
	 * Creates the {@link SubjectBean} part of a SAML assertion.
	 *
	 * @param subject artifacts of a SAML assertion subject
	 * @return {@code SubjectBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public SubjectBean createSubject(Subject subject)
	{
		SubjectBean subjectBean = new SubjectBean();
		ConfirmationMethod confirmationMethod = subject.getConfirmationMethod();
		// The confirmation method string depends on the builder's version, not on the subject. An
		// unset method leaves the choice to WSS4J.
		if (confirmationMethod != null)
		{
			subjectBean.setSubjectConfirmationMethod(SamlUtils.getConfirmationMethodStringForSAML(confirmationMethod, samlVersion));
		}

		// A null certificate stream sets no key info.
		subjectBean.setKeyInfo(createKeyInfo(subject.getSubjectCertificate()));

		NameID nameID = subject.getNameID();
		// Without a NameID, the subject name, qualifier and format stay unset.
		if (nameID != null)
		{
			subjectBean.setSubjectName(nameID.getValue());
			subjectBean.setSubjectNameQualifier(nameID.getNameQualifier());
			subjectBean.setSubjectNameIDFormat(nameID.getFormat());
		}

		subjectBean.setSubjectConfirmationData(createSubjectConfirmationData(subject.getSubjectConfirmationData()));
		subjectBean.setSubjectConfirmationNameID(createNameID(subject.getSubjectConfirmationNameID()));

		return subjectBean;
	}

	/**
	 * Creates the key info of the subject
	 *
	 * @param subjectCertificate the public certificate of the subject asserted in the SAML assertion
	 * @return {@link KeyInfoBean} instance with the certificate loaded
	 */
	private KeyInfoBean createKeyInfo(InputStream subjectCertificate)
	{
		if (subjectCertificate == null)
		{
			return null;
		}

		KeyInfoBean keyInfoBean = new KeyInfoBean();
		try
		{
			keyInfoBean.setCertificate(createX509Certificate(subjectCertificate));
		}
		catch (CertificateException e)
		{
			// Parse failures are wrapped here. A parsed but non-X.509 certificate raises
			// ModuleException directly from createX509Certificate.
			throw new ModuleException("The given subject certificate is invalid", SamlError.ASSERTION_CREATION, e);
		}

		return keyInfoBean;
	}

	/**
	 * Creates a valid certificate from the given raw input stream
	 *
	 * @param subjectCertificate X.509 certificate
	 * @return {@link X509Certificate} instance with the certificate loaded
	 * @throws CertificateException if the certificate is not a valid X.509 certificate
	 */
	private X509Certificate createX509Certificate(InputStream subjectCertificate) throws CertificateException
	{
		// The stream is read but not closed here, so the caller keeps ownership of it.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate certificate = certificateFactory.generateCertificate(subjectCertificate);
		if (certificate instanceof X509Certificate)
		{
			return (X509Certificate) certificate;
		}
		throw new ModuleException("The given subject certificate is not a X.509 certificate.", SamlError.ASSERTION_CREATION);
	}

	/**
	 * Includes the confirmation data of the assertion's subject
	 *
	 * @param subjectConfirmationData raw data of the subject
	 * @return an instance of {@link SubjectConfirmationDataBean} with the information loaded
	 */
	private SubjectConfirmationDataBean createSubjectConfirmationData(SubjectConfirmationData subjectConfirmationData)
	{
		if (subjectConfirmationData == null)
		{
			return null;
		}
		SubjectConfirmationDataBean subjectConfirmationDataBean = new SubjectConfirmationDataBean();
		subjectConfirmationDataBean.setAddress(subjectConfirmationData.getAddress());
		subjectConfirmationDataBean.setInResponseTo(subjectConfirmationData.getInResponseTo());
		subjectConfirmationDataBean.setRecipient(subjectConfirmationData.getRecipient());
		// A null validity leaves notAfter unset. Otherwise it is instantNow plus the validity in
		// milliseconds.
		subjectConfirmationDataBean.setNotAfter(getNotAfterInstant(subjectConfirmationData.getSubjectConfirmationValidity(),
																   subjectConfirmationData.getSubjectConfirmationValidityTimeUnit()));

		// The skew time and unit fall back to the defaults independently. For example, a skew time
		// of 30 with no unit and a default unit of SECONDS gives instantNow minus 30 s.
		Instant resolvedSkewInstant = resolveSkewInstant(subjectConfirmationData.getSkewTime(), subjectConfirmationData.getSkewTimeUnit());
		subjectConfirmationDataBean.setNotBefore(resolvedSkewInstant);

		return subjectConfirmationDataBean;
	}

	/**
	 * Resolves the {@link Instant} with skew, falling back to the default skew time and unit when not given.
	 *
	 * @param skewTime skew time received as parameter
	 * @param skewTimeUnit skew time unit received as parameter
	 * @return instance with the skew time
	 */
	private Instant resolveSkewInstant(Integer skewTime, TimeUnit skewTimeUnit) {
		skewTime = skewTime == null ? defaultSkewTime : skewTime;
		skewTimeUnit = skewTimeUnit == null ? defaultSkewTimeUnit : skewTimeUnit;
		return calculateSkewInstant(skewTime, skewTimeUnit);
	}

	/**
	 * Builds the authentication statement portion of a SAML assertion
	 *
	 * @param authenticationStatement authentication data of the assertion received as parameter
	 * @param subjectBean data of the assertion received as parameter
	 * @return {@link AuthenticationStatementBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public AuthenticationStatementBean createAuthenticationStatement(AuthenticationStatement authenticationStatement,
																	 SubjectBean subjectBean)
	{
		if (authenticationStatement == null)
		{
			return null;
		}
		AuthenticationStatementBean authenticationStatementBean = new AuthenticationStatementBean();
		authenticationStatementBean.setSubject(subjectBean);
		authenticationStatementBean.setAuthenticationMethod(authenticationStatement.getAuthenticationMethod());

		// A locality bean is always attached, even when both addresses are null.
		SubjectLocalityBean subjectLocalityBean = new SubjectLocalityBean();
		subjectLocalityBean.setDnsAddress(authenticationStatement.getSubjectLocalityDnsAddress());
		subjectLocalityBean.setIpAddress(authenticationStatement.getSubjectLocalityIpAddress());

		authenticationStatementBean.setSubjectLocality(subjectLocalityBean);
		authenticationStatementBean.setSessionIndex(authenticationStatement.getSessionIndex());
		// Session expiry uses the Joda dateNow, not instantNow. For example, 2 HOURS gives dateNow
		// plus 7200000 ms.
		authenticationStatementBean
				.setSessionNotOnOrAfter(getNotAfterDateTime(authenticationStatement.getSessionValidity(),
															authenticationStatement.getSessionValidityTimeUnit()));

		return authenticationStatementBean;
	}

	/**
	 * Builds the attribute statement portion of a SAML assertion.<br>
	 * Same behavior as {@link #createAttributeStatement(AttributeStatement, SubjectBean, boolean)} but setting default
	 * {@code excludeAttributeType} value.
	 *
	 * @param attributeStatement attribute statements to enclosure in the assertion received as parameter
	 * @param subjectBean user intended to receive the attributes in the assertion received as parameter
	 * @return {@link AttributeStatementBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public AttributeStatementBean createAttributeStatement(AttributeStatement attributeStatement, SubjectBean subjectBean)
	{
		return createAttributeStatement(attributeStatement, subjectBean, false);
	}


	/**
	 * Builds the attribute statement portion of a SAML assertion
	 *
	 * @param attributeStatement attribute statements to enclosure in the assertion received as parameter
	 * @param subjectBean user intended to receive the attributes in the assertion received as parameter
	 * @param excludeAttributeType whether the attribute value type should be left out
	 * @return {@link AttributeStatementBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public AttributeStatementBean createAttributeStatement(AttributeStatement attributeStatement, SubjectBean subjectBean, boolean excludeAttributeType)
	{
		if (attributeStatement == null)
		{
			return null;
		}
		AttributeStatementBean attributeStatementBean = new AttributeStatementBean();
		attributeStatementBean.setSubject(subjectBean);

		List<AttributeBean> attributeBeans = new ArrayList<>();
		// getAttributes must be non-null. Attribute order and value order follow the input.
		for (Attribute attribute : attributeStatement.getAttributes())
		{
			AttributeBean attributeBean = new AttributeBean();
			List<Object> attributeValues = new ArrayList<>();
			attribute.getAttributeValues().forEach((attributeValue) ->
			{
				attributeValues.add(resolveAttributeValue(attributeValue, excludeAttributeType));
			});

			attributeBean.setAttributeValues(attributeValues);
			attributeBean.setSimpleName(attribute.getFriendlyName());
			attributeBean.setQualifiedName(attribute.getQualifiedName());
			attributeBean.setNameFormat(attribute.getNameFormat());

			attributeBeans.add(attributeBean);
		}
		attributeStatementBean.setSamlAttributes(attributeBeans);

		return attributeStatementBean;
	}

	/**
	 * Resolves the attribute value's type in case it is an XML attribute or as string otherwise
	 *
	 * @param attributeValue raw attribute value
	 * @param notIncludeType to define if the attribute value type shouldn't be included
	 * @return the Object instance created for that attribute value
	 */
	private Object resolveAttributeValue(String attributeValue, boolean notIncludeType)
	{
		XMLObject attributeObject = null;
		// The XML check runs first, so excludeAttributeType has no effect on values starting with
		// "<". If such a value fails to parse, it is returned as the raw string, keeping its type
		// even when exclusion was requested.
		if (maybeAnXml(attributeValue))
		{
			attributeObject = resolveXmlAttribute(attributeValue);
		}
		else if (notIncludeType)
		{
			attributeObject = removeAttributeValueType(attributeValue);
		}

		// A value that is neither parsed XML nor type-excluded is passed on as the plain String.
		return attributeObject == null ? attributeValue : attributeObject;
	}

	/**
	 * Remove the type of the attribute value
	 *
	 * @param attributeValue the String attribute value
	 * @return instance of {@link XMLObject}
	 */
	private XMLObject removeAttributeValueType(String attributeValue)
	{
		// The OpenSAML engine is initialised before the registry lookup, since the builder factory
		// must already hold the XSAny builder.
		OpenSAMLUtil.initSamlEngine();
		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		XMLObjectBuilder<XSAny> xsAnyXMLObjectBuilder = (XMLObjectBuilder<XSAny>) builderFactory.getBuilder(XSAny.TYPE_NAME);

		// A null schema type builds the AttributeValue element without an xsi:type.
		XSAny attributeValueObj = xsAnyXMLObjectBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, null);
		attributeValueObj.setTextContent(attributeValue);
		return attributeValueObj;
	}

	/**
	 * Creates an {@link XMLObject} from a String representing an XML element
	 *
	 * @param attributeValue raw attribute value
	 * @return an {@link XMLObject} containing the new XML element
	 */
	private XMLObject resolveXmlAttribute(String attributeValue)
	{
		OpenSAMLUtil.initSamlEngine();
		Document document;
		try
		{
			document = XMLUtils.streamToDocument(new ByteArrayInputStream(attributeValue.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			// Any parse failure yields null, which resolveAttributeValue turns back into the raw
			// string.
			return null;
		}

		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		XMLObjectBuilder<XSAny> objectBuilder = (XMLObjectBuilder<XSAny>) builderFactory.getBuilder(XSAny.TYPE_NAME);
		// The value is an untyped XMLObject, whose DOM will be an XML fragment
		XMLObject attributeWrapper = objectBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);

		// The parsed root element is unmarshalled into an XMLObject, which is nested inside the
		// wrapper. The wrapper is the AttributeValue. Unlike a cached DOM, its content survives the
		// re-marshalling that signing does.
		XMLObject attribute;
		try
		{
			Element root = document.getDocumentElement();
			attribute = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(XSAny.TYPE_NAME).unmarshall(root);
		}
		catch (UnmarshallingException e)
		{
			return null;
		}

		((XSAny) attributeWrapper).getUnknownXMLObjects().add(attribute);

		return attributeWrapper;
	}

	/**
	 * Informs if an attribute string value "may be an xml".
	 *
	 * @param attributeValue raw attribute value
	 * @return {@code true} if it may be a valid xml
	 */
	private boolean maybeAnXml(String attributeValue)
	{
		// Only a leading "<" counts. Leading whitespace or an empty string yields false, and a
		// null value throws NullPointerException.
		return attributeValue.startsWith("<");
	}

	/**
	 * Builds the authorization decision statement portion of a SAML assertion
	 *
	 * @param authorizationDecisionStatement authorization data to populate
	 * @param subjectBean the assertion user data
	 * @return {@link AuthDecisionStatementBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public AuthDecisionStatementBean createAuthorizationDecisionStatement(
			AuthorizationDecisionStatement authorizationDecisionStatement, SubjectBean subjectBean)
	{
		if (authorizationDecisionStatement == null)
		{
			return null;
		}
		AuthDecisionStatementBean authDecisionStatementBean = new AuthDecisionStatementBean();
		authDecisionStatementBean.setSubject(subjectBean);
		authDecisionStatementBean.setDecision(SamlUtils.getDecision(authorizationDecisionStatement.getDecision()));
		authDecisionStatementBean.setResource(authorizationDecisionStatement.getResource());

		List<ActionBean> actions = new ArrayList<>();
		for (Action action : authorizationDecisionStatement.getActions())
		{
			// One ActionBean is created per content string, each with its action's namespace. For
			// example, namespace N with [read, write] gives two beans. An action with no contents
			// adds nothing.
			for (String content : action.getActions())
			{
				ActionBean actionBean = new ActionBean();
				actionBean.setContents(content);
				actionBean.setActionNamespace(action.getNamespace());

				actions.add(actionBean);
			}
		}
		authDecisionStatementBean.setActions(actions);

		return authDecisionStatementBean;
	}

	/**
	 * Creates a bean with the conditions
	 *
	 * @param conditions raw information about the conditions data
	 * @return {@link ConditionsBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	public ConditionsBean createConditions(Conditions conditions)
	{
		// Null conditions still yield an empty ConditionsBean, not null, and the default skew is
		// not applied in that case.
		ConditionsBean conditionsBean = new ConditionsBean();
		if (conditions != null)
		{
			Instant resolvedSkewInstant = resolveSkewInstant(conditions.getSkewTime(), conditions.getSkewTimeUnit());
			conditionsBean.setNotBefore(resolvedSkewInstant);
			conditionsBean.setNotAfter(getNotAfterInstant(conditions.getAssertionValidity(),
														  conditions.getAssertionValidityTimeUnit()));
			if (conditions.getAssertionValidity() != null)
			{
				// The unit must be non-null whenever validity is set. For example, 10 MINUTES
				// gives 600 token period seconds and a notAfter of instantNow plus 600000 ms.
				conditionsBean.setTokenPeriodSeconds(conditions.getAssertionValidityTimeUnit()
															   .toSeconds(conditions.getAssertionValidity()));
			}
			conditionsBean.setOneTimeUse(conditions.isOneTimeUse());
			List<AudienceRestriction> audienceRestrictions = conditions.getAudienceRestrictions();
			// A null audience list leaves restrictions unset, while an empty list sets an empty
			// list.
			if (audienceRestrictions != null)
			{
				List<AudienceRestrictionBean> audienceRestrictionBeans = new ArrayList<>();
				for (AudienceRestriction audienceRestriction : audienceRestrictions)
				{
					audienceRestrictionBeans.add(new AudienceRestrictionBean(audienceRestriction.getUris()));
				}
				conditionsBean.setAudienceRestrictions(audienceRestrictionBeans);
			}
			conditionsBean.setProxyRestriction(createProxyRestriction(conditions.getProxyRestrictions()));
		}

		return conditionsBean;
	}

	/**
	 * Creates a proxy restriction defined in the SAML specification
	 *
	 * @param proxyRestrictions the proxy restriction to create
	 * @return {@link ProxyRestrictionBean} instance to include in a {@link org.apache.wss4j.common.saml.SAMLCallback}
	 */
	private ProxyRestrictionBean createProxyRestriction(ProxyRestrictions proxyRestrictions)
	{
		return proxyRestrictions == null ? null : new ProxyRestrictionBean(proxyRestrictions.getProxyCount(),
																		   proxyRestrictions.getAudiences());
	}

	/**
	 * Populates the {@link NameIDBean} from the raw {@link NameID}
	 *
	 * @return new instance of a populated {@code NameIDBean}
	 */
	private NameIDBean createNameID(NameID nameID)
	{
		if (nameID == null)
		{
			return null;
		}
		NameIDBean nameIDBean = new NameIDBean();
		nameIDBean.setNameValue(nameID.getValue());
		nameIDBean.setNameQualifier(nameID.getNameQualifier());
		nameIDBean.setNameIDFormat(nameID.getFormat());

		return nameIDBean;
	}

	/**
	 * Obtains the {@link Instant} for when a SAML component will expire.<br>
	 * It can be used to set the {@code notAfter} component in {@link org.apache.wss4j.common.saml.SamlAssertionWrapper} instances.
	 *
	 * @param validity amount of expiration time
	 * @param validityTimeUnit time unit of the validity
	 * @return the new instance of {@code Instant}
	 */
	private Instant getNotAfterInstant(Integer validity, TimeUnit validityTimeUnit)
	{
		if (validity == null)
		{
			return null;
		}
		// For example, 3 HOURS gives instantNow plus 10800000 ms. The unit must be non-null
		// whenever validity is set.
		return instantNow.plus(validityTimeUnit.toMillis(validity), ChronoUnit.MILLIS);
	}

	/**
	 * Obtains the {@link DateTime} for when a SAML component will expire.<br>
	 * It can be used to set the {@code sessionNotOnOrAfter} in {@link org.apache.wss4j.common.saml.bean.AuthenticationStatementBean}
	 *
	 * @param validity amount of how much time this instance will be valid
	 * @param validityTimeUnit time unit of the validity
	 * @return the new instance of {@code DateTime}
	 */
	private DateTime getNotAfterDateTime(Integer validity, TimeUnit validityTimeUnit)
	{
		if (validity == null)
		{
			return null;
		}
		// Joda's plus(long) takes milliseconds, matching the toMillis conversion.
		return dateNow.plus(validityTimeUnit.toMillis(validity));
	}

}
