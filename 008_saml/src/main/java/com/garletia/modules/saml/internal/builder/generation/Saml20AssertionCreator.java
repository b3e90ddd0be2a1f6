package com.garletia.modules.saml.internal.builder.generation;

import com.garletia.modules.saml.api.assertion.saml20.Conditions;
import com.garletia.modules.saml.api.assertion.saml20.Subject;
import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.SamlUtils;
import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;
import com.garletia.modules.saml.internal.model.SamlAssertionModel;

import java.util.stream.Collectors;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SAMLCallback;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Creator implementation of a SAML 2.0 assertion.<br>
 * It uses the artifacts on the java library {@link SAMLCallback} to create the assertion.
 */
public class Saml20AssertionCreator implements SamlAssertionCreator
{

	/**
	 * The component builder reads the clock once, when it is built, so every assertion made by
	 * this creator carries timestamps relative to when the creator was constructed, not to when
	 * createSamlAssertion is called.
	 */
	private SamlComponentBuilder samlComponentBuilder;

	/**
	 * Creates a {@code Saml20AssertionCreator}
	 *
	 * @param samlGenerationConfig global configuration for using in this assertion creator instance
	 */
	public Saml20AssertionCreator(SamlGenerationConfig samlGenerationConfig)
	{
		// The builder is always tied to SAML_20, so confirmation method strings are resolved for
		// 2.0 whatever version the model reports.
		this.samlComponentBuilder = new SamlComponentBuilder(samlGenerationConfig, SamlVersion.SAML_20);
	}

	/**
	 * Creates a SAML assertion from the given {@link SamlAssertionModel samlAssertionModel}
	 *
	 * @param samlAssertionModel all the information of the assertion
	 * @return {@code SamlAssertionWrapper} instance from the library where the artifacts have been populated
	 */
	@Override
	public SamlAssertionWrapper createSamlAssertion(SamlAssertionModel samlAssertionModel)
	{
		// The model's subject must be non-null, because createSubject reads from it without a
		// check.
		SAMLCallback samlCallback = createAndPopulateSamlCallback(samlAssertionModel);
		try
		{
			return new SamlAssertionWrapper(samlCallback);
		}
		catch (WSSecurityException e)
		{
			// Any WSS4J rejection of the populated callback surfaces as ASSERTION_CREATION, with
			// the original exception kept as the cause.
			throw new ModuleException("The input parameters to create the saml assertion are invalid.", SamlError.ASSERTION_CREATION, e);
		}
	}

	/**
	 * Creates the information required to generate a SAML assertion with the {@link SAMLCallback}
	 *
	 * @param samlAssertionModel artifacts of the assertion
	 * @return {@link SAMLCallback} instance with all the artifacts populated
	 */
	private SAMLCallback createAndPopulateSamlCallback(SamlAssertionModel samlAssertionModel)
	{
		SAMLCallback samlCallback = new SAMLCallback();
		addIssuer(samlCallback, samlAssertionModel.getIssuer());
		addVersion(samlCallback, samlAssertionModel.getVersion());

		addSubject(samlCallback, samlAssertionModel.getSubject());
		addConditions(samlCallback, samlAssertionModel.getConditions());

		// Statements are built with a null subject bean, so only the callback-level subject set
		// above is populated.
		addStatements(samlCallback, samlAssertionModel);

		return samlCallback;
	}

	/**
	 * Adds statements to the {@code samlCallback}
	 *
	 * @param samlCallback the instanced where the data needs to be added
	 * @param samlAssertionModel model with the data of the statements to add to the assertion
	 */
	private void addStatements(SAMLCallback samlCallback, SamlAssertionModel samlAssertionModel)
	{
		// A null list leaves the callback's statement data unset, while an empty list sets an
		// empty list. A null entry becomes a null bean, because the builder returns null for null
		// input.
		if (samlAssertionModel.getAuthenticationStatements() != null)
		{
			samlCallback.setAuthenticationStatementData(samlAssertionModel.getAuthenticationStatements().stream()
																		  .map(authenticationStatement -> samlComponentBuilder.createAuthenticationStatement(authenticationStatement, null))
																		  .collect(Collectors.toList()));
		}
		if (samlAssertionModel.getAttributeStatements() != null)
		{
			// The model's excludeAttributeType flag applies to every value of every attribute in
			// every statement.
			samlCallback.setAttributeStatementData(samlAssertionModel.getAttributeStatements().stream()
																	 .map(attributeStatement -> samlComponentBuilder.createAttributeStatement(attributeStatement, null, samlAssertionModel.isExcludeAttributeType()))
																	 .collect(Collectors.toList()));
		}
		if (samlAssertionModel.getAuthorizationDecisionStatements() != null)
		{
			samlCallback.setAuthDecisionStatementData(samlAssertionModel.getAuthorizationDecisionStatements().stream()
																		.map(authorizationDecisionStatement -> samlComponentBuilder.createAuthorizationDecisionStatement(authorizationDecisionStatement, null))
																		.collect(Collectors.toList()));
		}
	}

	/**
	 * Adds the conditions to the {@code samlCallback}
	 *
	 * @param samlCallback the instanced where the data needs to be added
	 * @param conditions model with the data of the conditions to add to the assertion
	 */
	private void addConditions(SAMLCallback samlCallback, Conditions conditions)
	{
		samlCallback.setConditions(samlComponentBuilder.createConditions(conditions));
	}

	/**
	 * Adds the subject to the {@code samlCallback}
	 *
	 * @param samlCallback the instanced where the data needs to be added
	 * @param subject model with the data of the subject to add to the assertion
	 */
	private void addSubject(SAMLCallback samlCallback, Subject subject)
	{
		samlCallback.setSubject(samlComponentBuilder.createSubject(subject));
	}

	/**
	 * Adds the SAML version to the {@code samlCallback}
	 *
	 * @param samlCallback the instanced where the data needs to be added
	 * @param samlVersion constant that represents the SAML version of the assertion
	 */
	private void addVersion(SAMLCallback samlCallback, SamlVersion samlVersion)
	{
		samlCallback.setSamlVersion(SamlUtils.getVersion(samlVersion));
	}

	/**
	 * Adds the assertion's issuer to the {@code samlCallback}
	 *
	 * @param samlCallback the instanced where the data needs to be added
	 * @param issuer the entity that generates this assertion
	 */
	private void addIssuer(SAMLCallback samlCallback, String issuer)
	{
		samlCallback.setIssuer(issuer);
	}

}
