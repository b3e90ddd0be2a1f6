package com.garletia.modules.saml.internal;

import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;
import com.garletia.modules.saml.internal.validation.SamlValidationConfig;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * SAML Module
 *
 */
@Extension(name = "SAML", category = Category.SELECT)
@DisplayName("SAML")
@ErrorTypes(SamlError.class)
@Configurations({SamlGenerationConfig.class, SamlValidationConfig.class})
public class SamlModule {

}
