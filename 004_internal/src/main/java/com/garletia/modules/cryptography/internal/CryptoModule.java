package com.garletia.modules.cryptography.internal;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.internal.checksum.ChecksumOperations;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * Crypto module: JCE and XML operations on the "jce" configuration, PGP operations on the "pgp" configuration, and
 * checksums without a configuration.
 */
@Extension(name = "Crypto")
@Xml(prefix = "crypto")
@Configurations({JceConfiguration.class, PgpConfiguration.class})
@Operations(ChecksumOperations.class)
@ErrorTypes(CryptoErrors.class)
@SubTypeMapping(baseType = JceKeyInfo.class, subTypes = {JceSymmetricKeyInfo.class, JceAsymmetricKeyInfo.class})
@SubTypeMapping(baseType = PgpKeyInfo.class, subTypes = {PgpAsymmetricKeyInfo.class})
public class CryptoModule {

}
