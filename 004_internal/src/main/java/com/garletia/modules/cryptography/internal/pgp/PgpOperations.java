/*
 * Offers PGP encryption and decryption with keys from the configuration, running the work on an IO
 * scheduler taken from the injected SchedulerService. initialise must run before either operation
 * so that the scheduler is set, and dispose stops it. Each call builds a new PgpEncrypter from the
 * configuration and gives it the content, the options and this scheduler. So the only state shared
 * across calls is the scheduler.
 */
package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.errors.DecryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.EncryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;
import com.garletia.modules.cryptography.internal.pgp.config.PgpKeySelection;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Operations for PGP encryption and decryption with the keys of the configuration. The encrypted or
 * decrypted data streams out while a task of the operations' scheduler produces it.
 */
public class PgpOperations implements Initialisable, Disposable {

  @Inject
  private SchedulerService schedulerService;

  /**
   * Null until initialise runs, and passed unchanged into every encrypt and decrypt call.
   */
  private Scheduler scheduler;

  @Override
  public void initialise() {
    scheduler = schedulerService.ioScheduler();
  }

  @Override
  public void dispose() {
    // The check lets dispose run even if initialise never set the scheduler.
    if (scheduler != null) {
      scheduler.stop();
    }
  }

  @Throws(EncryptionErrorTypeProvider.class)
  public InputStream pgpEncrypt(@Config PgpConfiguration config, @Content InputStream content,
                                @Optional(defaultValue = "AES_256") PgpEncryptionAlgorithm algorithm,
                                @ParameterGroup(name = "Key selection") PgpKeySelection keySelection,
                                @Optional(defaultValue = "stream") String fileName,
                                @Optional(defaultValue = "false") @Summary("Produce ASCII armored output.") boolean armored,
                                @Optional @Summary("The keyId of a key of the configuration to sign with.") String signingKeyId) {
    // A null signingKeyId becomes an empty Optional, so the data is not signed. A given one is
    // looked up with config.getKeyInfoFromId, and PgpTest gets PASSPHRASE when that key's
    // passphrase is wrong. Armored output begins with the PGP message header, as PgpTest checks.
    return new PgpEncrypter(config)
        .encrypt(content, fileName, keySelection.getKeyInfo(config), algorithm,
                 java.util.Optional.ofNullable(signingKeyId).map(config::getKeyInfoFromId), false, scheduler, armored);
  }

  @Throws(DecryptionErrorTypeProvider.class)
  public InputStream pgpDecrypt(@Config PgpConfiguration config, @Content InputStream content,
                                @Optional(defaultValue = "stream") String fileName,
                                @Optional(defaultValue = "true") @Summary("Check the signature when the data is signed.") boolean validateSignatureIfFound) {
    // The decryption key is not chosen by a parameter here. Only the content, file name and
    // signature flag are passed, together with the configuration.
    return new PgpEncrypter(config).decrypt(content, fileName, validateSignatureIfFound, scheduler);
  }
}
