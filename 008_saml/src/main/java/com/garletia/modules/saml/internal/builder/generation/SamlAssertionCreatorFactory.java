package com.garletia.modules.saml.internal.builder.generation;

import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;

/**
 * Factory to create {@link SamlAssertionCreator} depending on the SAML version.<br>
 * To add version implementations to this factory refer to {@link #create(SamlGenerationConfig, SamlVersion)}.
 */
public class SamlAssertionCreatorFactory
{

	/**
	 * This class is only used through its static factory method.
	 */
	private SamlAssertionCreatorFactory() { }

	/**
	 * Creates a {@link SamlAssertionCreator} that generates SAML assertions for the given {@code samlVersion}.<br>
	 * In order to add another SAML versions support, the steps are:
	 * <ol>
	 * <li>Create the corresponding implementation for the need SAML version
	 * <li>Add the corresponding lines to this method below. <ie>
	 * case {@link SamlVersion#SAML_20}:<br>
	 * return new Saml20AssertionCreator(samlGenerationConfig);
	 * </ie>
	 * </ol>
	 *
	 * @throws IllegalArgumentException if no implementation has been provided for that version
	 *
	 * @param samlGenerationConfig global configuration for the created assertion creator
	 * @param samlVersion SAML version of the assertions to create
	 * @return the assertion creator for the given version
	 */
	public static SamlAssertionCreator create(SamlGenerationConfig samlGenerationConfig, SamlVersion samlVersion)
	{
		// A null samlVersion throws NullPointerException here, because a switch on an enum
		// dereferences it.
		switch (samlVersion)
		{
			case SAML_20:
				return new Saml20AssertionCreator(samlGenerationConfig);
			case SAML_11:
				// SAML_11 is rejected by name. The default branch covers any other constant, so
				// SAML_20 is the only version that yields a creator.
				throw new IllegalArgumentException("The creation of assertions for SAML 11 is not supported yet.");
			default:
				throw new IllegalArgumentException("The creation of assertions for this SAML version is not supported yet.");
		}
	}

}
