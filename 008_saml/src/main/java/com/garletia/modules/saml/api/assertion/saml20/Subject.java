package com.garletia.modules.saml.api.assertion.saml20;

import com.garletia.modules.saml.api.constants.ConfirmationMethod;

import java.io.InputStream;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * When a subject is identified for confirmation it is either identified by name or exists as control properties.
 */
@Alias("saml20-subject")
@TypeDsl(allowTopLevelDefinition = true)
public class Subject {

  /**
   * The mechanism by which an entity provides evidence of the relationship between the subject and the claims of the SAML assertions.
   */
  @Summary("The mechanism by which an entity provides evidence of the relationship between the subject " +
      "and the claims of the SAML assertions.")
  @Parameter
  @Optional
  private ConfirmationMethod confirmationMethod;

  /**
   * Specifies the identity of the subject.
   */
  @Summary("Specifies the identity of the subject.")
  @Parameter
  @Optional
  @DisplayName("Name ID")
  @Alias("saml20-name-id")
  @ParameterDsl(allowReferences = false)
  private NameID nameID;

  /**
   * Certificate that the subject that is being authenticated own.
   */
  @Summary("Certificate that the subject that is being authenticated own.")
  @Parameter
  @Optional
  private InputStream subjectCertificate;

  /**
   * Specifies where the knowledge that the subject is actually the user of the assertion comes from
   */
  @Summary("Specifies where the knowledge that the subject is actually the user of the assertion comes from")
  @Parameter
  @Optional
  @DisplayName("Subject Confirmation Data")
  @Alias("saml20-subject-confirmation-data")
  @ParameterDsl(allowReferences = false)
  private SubjectConfirmationData subjectConfirmationData;

  /**
   * Identifies the entity expected to satisfy the subject confirmation requirements.
   */
  @Summary("Identifies the entity expected to satisfy the subject confirmation requirements.")
  @Parameter
  @Optional
  @DisplayName("Subject Confirmation Name ID")
  @Alias("saml20-subject-confirmation-data-name-id")
  @ParameterDsl(allowReferences = false)
  private NameID subjectConfirmationNameID;

  /**
   * Every part is optional and stored as given, so any argument may be null. The certificate
   * stream itself is kept, not read or copied.
   */
  public Subject(ConfirmationMethod confirmationMethod,
                 NameID nameID,
                 InputStream subjectCertificate,
                 SubjectConfirmationData subjectConfirmationData,
                 NameID subjectConfirmationNameID) {
    this.confirmationMethod = confirmationMethod;
    this.nameID = nameID;
    this.subjectCertificate = subjectCertificate;
    this.subjectConfirmationData = subjectConfirmationData;
    this.subjectConfirmationNameID = subjectConfirmationNameID;
  }

  /**
   * Empty so the extension framework can create the object. As a top-level type, it can be defined
   * once and referenced from several places.
   */
  public Subject() {

  }

  public ConfirmationMethod getConfirmationMethod() {
    return confirmationMethod;
  }

  public SubjectConfirmationData getSubjectConfirmationData() {
    return subjectConfirmationData;
  }

  /**
   * Distinct from getNameID, which identifies the subject. This one identifies the entity expected
   * to satisfy the confirmation, and either may be null.
   */
  public NameID getSubjectConfirmationNameID() {
    return subjectConfirmationNameID;
  }

  public NameID getNameID() {
    return nameID;
  }

  /**
   * Returns the same stream each time. Once one caller reads it, a later reader gets only what
   * remains, so it must be consumed once or replaced through the setter.
   */
  public InputStream getSubjectCertificate() {
    return subjectCertificate;
  }

  /**
   * The only field here that can change after construction. Replacing the stream does not close
   * the previous one.
   */
  public void setSubjectCertificate(InputStream subjectCertificate) {
    this.subjectCertificate = subjectCertificate;
  }

}
