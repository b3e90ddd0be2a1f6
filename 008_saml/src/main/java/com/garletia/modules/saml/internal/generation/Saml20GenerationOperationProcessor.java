/*
 * Builds a SAML 2.0 assertion from a model, signs it and writes it into the caller's XML through
 * an output handler. The constructor gets its creator, signature processor and output processor
 * from factories, using the generation config and the SAML 2.0 version. process then runs a fixed
 * sequence: create the assertion, sign it, convert it to DOM, and pass it to the output step.
 */
package com.garletia.modules.saml.internal.generation;

import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.builder.generation.SamlAssertionCreator;
import com.garletia.modules.saml.internal.builder.generation.SamlAssertionCreatorFactory;
import com.garletia.modules.saml.internal.builder.signature.SamlAssertionSignatureProcessor;
import com.garletia.modules.saml.internal.builder.signature.SamlAssertionSignatureProcessorFactory;
import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.model.SamlAssertionModel;
import com.garletia.modules.saml.internal.output.OutputHandler;
import com.garletia.modules.saml.internal.output.OutputHandlerProcessor;
import com.garletia.modules.saml.internal.output.OutputHandlerProcessorFactory;

import java.io.InputStream;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;

public class Saml20GenerationOperationProcessor {

  private final SamlAssertionModel samlAssertionModel;
  private final SamlAssertionCreator samlAssertionCreator;
  private final SamlAssertionSignatureProcessor samlAssertionSignatureProcessor;
  private final OutputHandlerProcessor outputHandlerProcessor;

  /**
   * The model and output handler are stored or wrapped as given, while the config is consumed here
   * only to pick the creator and signer.
   */
  public Saml20GenerationOperationProcessor(final SamlAssertionModel samlAssertionModel, final SamlGenerationConfig samlGenerationConfig,
                                            final OutputHandler outputHandler) {
    this.samlAssertionModel = samlAssertionModel;
    this.samlAssertionCreator = SamlAssertionCreatorFactory.create(samlGenerationConfig, SamlVersion.SAML_20);
    this.samlAssertionSignatureProcessor = SamlAssertionSignatureProcessorFactory.create(samlGenerationConfig);
    this.outputHandlerProcessor = OutputHandlerProcessorFactory.create(outputHandler);
  }

  public InputStream process() {
    // The creator turns the model into a wrapper; it is given no other input.
    SamlAssertionWrapper samlAssertionWrapper = samlAssertionCreator.createSamlAssertion(samlAssertionModel);
    samlAssertionSignatureProcessor.signAssertion(samlAssertionWrapper);
    try {
      return outputHandlerProcessor.handleOutput(samlAssertionWrapper.toDOM(null));
    } catch (WSSecurityException e) {
      throw new ModuleException("There was an issue while creating the output", SamlError.ASSERTION_CREATION, e);
    }
  }
}
