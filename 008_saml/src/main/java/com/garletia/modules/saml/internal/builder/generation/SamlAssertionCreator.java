package com.garletia.modules.saml.internal.builder.generation;

import com.garletia.modules.saml.internal.model.SamlAssertionModel;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;

/**
 * Creator of a SAML assertion.
 */
public interface SamlAssertionCreator
{

	/**
	 * Creates a SAML assertion from the given {@link SamlAssertionModel samlAssertionModel}
	 *
	 * @param samlAssertionModel all the information of the assertion
	 * @return {@code SamlAssertionWrapper} instance from the library where the artifacts have been populated
	 */
	SamlAssertionWrapper createSamlAssertion(SamlAssertionModel samlAssertionModel);

}
