/*
 * Encrypts, and optionally signs, byte streams as OpenPGP messages, and decrypts them. Every
 * Bouncy Castle type is reached by reflection through BouncyCastleClasses. To encrypt, the
 * generators are built on the calling thread. A scheduler task then pushes the data through
 * literal, compressed and encrypted layers (plus optional armor) into a pipe, and the read end of
 * that pipe is returned at once. To decrypt, the code picks the encrypted packet whose private key
 * is in the keystore and unwraps compression and one-pass signature packets down to the literal
 * data. It then either streams that data through a pipe on the scheduler or, when a signature must
 * be checked, reads it all and verifies it first. All keys come from the keystore in the shared
 * configuration.
 */
package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.internal.WrappedErrorPipedInputStream;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.sdk.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpEncrypter {

  /**
   * Size in bytes of the packet buffers handed to the generators' open calls and of the copy
   * buffers in encryptAsync and decryptAsync; verifySignature uses its own 1024-byte buffer.
   */
  private static final int BUFFER_SIZE = 65536;

  /**
   * Default text passed to CryptoUtils.getSafeErrorMessage and used directly when an encryption
   * failure is reported.
   */
  private static final String PGP_ERROR_MESSAGE = "Could not encrypt with PGP";
  /**
   * Method name invoked reflectively on the encryptor, key-encryption, decryptor-factory and
   * verifier builders to install the provider from CryptoUtils.getBcSecurityProviderIfApplicable.
   */
  private static final String SET_PROVIDER_METHOD = "setProvider";
  private static final Logger LOGGER = LoggerFactory.getLogger(PgpEncrypter.class);
  /**
   * Source of the keystore behind every key lookup: recipient public keys, sender private keys,
   * private keys for decryption, verification keys and the key-ID-to-principal mapping.
   */
  private final PgpConfiguration config;

  /**
   * Renders a key ID as upper-case hex without leading zeros, so 3054L gives "BEE"; a negative ID
   * prints as its 16-digit two's-complement form, and a null argument fails on unboxing.
   */
  public static String formatKeyFingerprint(Long signatureKeyId) {
    return Long.toHexString(signatureKeyId).toUpperCase();
  }

  public PgpEncrypter(PgpConfiguration config) {
    this.config = config;
  }

  /**
   * Encrypts without signing by delegating with an empty sign key.
   */
  public InputStream encrypt(InputStream inputData, String fileName, PgpKeyInfo encryptKeyInfo,
                             PgpEncryptionAlgorithm algorithm, boolean disableMDC, Scheduler scheduler,
                             Boolean armoredTransform) {
    return encrypt(inputData, fileName, encryptKeyInfo, algorithm, Optional.empty(), disableMDC, scheduler,
                   armoredTransform);
  }

  /**
   * Does all setup on the calling thread, so configuration, FIPS and key errors are thrown
   * directly. It then hands the byte work to the scheduler and returns the read end of a pipe
   * right away. The caller must keep reading that stream, because a piped writer blocks once the
   * pipe's buffer is full.
   */
  public InputStream encrypt(InputStream inputData, String fileName, PgpKeyInfo encryptKeyInfo,
                             PgpEncryptionAlgorithm algorithm, Optional<PgpKeyInfo> signKeyInfo,
                             boolean disableMDC, Scheduler scheduler, Boolean armoredTransform) {
    try {
      // Only public-key encryption is supported; a symmetric key info is rejected before any
      // reflection work.
      if (encryptKeyInfo.isSymmetric()) {
        throw new ModuleException(I18nMessageFactory.createStaticMessage("Symmetric encryption with PGP is not implemented yet"),
                                  CryptoErrors.ENCRYPTION);
      }

      // Validate FIPS-enabled algorithm requirements
      if (CryptoUtils.isFipsEnabled() && !PgpFipsValidator.isFipsApproved(algorithm)) {
        String errorMessage = String.format("Algorithm '%s' is not approved for use in FIPS mode. "
            + "Use FIPS-approved algorithms: %s",
                                            algorithm, PgpFipsValidator.getFipsApprovedAlgorithmsString());
        throw new ModuleException(I18nMessageFactory.createStaticMessage(errorMessage),
                                  CryptoErrors.ENCRYPTION);
      }

      // Because the types are only known as Class objects, each constructor and method call below
      // names its exact parameter types to select the right overload.
      final Class<?> jcePGPDataEncryptorBuilder =
          BouncyCastleClasses.getClass(BouncyCastleClasses.JCE_PGP_DATA_ENCRYPTOR_BUILDER);
      final Class<?> pGPDataEncryptorBuilder =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_DATA_ENCRYPTOR_BUILDER);
      final Class<?> jcePublicKeyKeyEncryptionMethodGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.JCE_PUBLIC_KEY_KEY_ENCRYPTION_METHOD_GENERATOR);
      final Class<?> pGPEncryptedDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ENCRYPTED_DATA_GENERATOR);
      final Class<?> pGPCompressedDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_COMPRESSED_DATA_GENERATOR);
      final Class<?> pGPLiteralDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_LITERAL_DATA_GENERATOR);
      final Class<?> pGPKeyEncryptionMethodGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_KEY_ENCRYPTION_METHOD_GENERATOR);
      final Class<?> pGPPublicKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY);
      final Class<?> pGPCompressedData = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_COMPRESSED_DATA);
      final Class<?> armoredOutputStream = BouncyCastleClasses.getClass(BouncyCastleClasses.ARMORED_OUTPUT_STREAM);

      // The recipient public key comes from the configured keystore; a failure here is rewrapped
      // by the generic catch at the end.
      Object encryptionKey = encryptKeyInfo.getPublicKey(config.getKeystore());
      // The encryptor builder is created from the algorithm's numeric ID, so the enum constant
      // decides which cipher encrypts the data.
      Object encryptorBuilder =
          jcePGPDataEncryptorBuilder.getDeclaredConstructor(int.class).newInstance(algorithm.getNumericId());
      // A provider is installed only when CryptoUtils returns one; otherwise the builder keeps its
      // default. A reflection failure inside the lambda surfaces as MuleRuntimeException, which
      // the outer catch rewraps as an ENCRYPTION ModuleException.
      CryptoUtils.getBcSecurityProviderIfApplicable()
          .ifPresent((provider) -> {
            try {
              jcePGPDataEncryptorBuilder.getMethod(SET_PROVIDER_METHOD, Provider.class).invoke(encryptorBuilder, provider);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
              throw new MuleRuntimeException(e);
            }
          });
      // The integrity-packet flag is the inverse of disableMDC: disableMDC=false passes true, so
      // integrity protection is on unless explicitly disabled.
      jcePGPDataEncryptorBuilder.getDeclaredMethod("setWithIntegrityPacket", boolean.class).invoke(encryptorBuilder, !disableMDC);
      Object encryptedDataGenerator =
          pGPEncryptedDataGenerator.getDeclaredConstructor(pGPDataEncryptorBuilder, boolean.class)
              .newInstance(encryptorBuilder, false);
      // Wraps the session key for the recipient's public key, and gets the same optional provider
      // as the data encryptor.
      Object methodGenerator = jcePublicKeyKeyEncryptionMethodGenerator.getDeclaredConstructor(pGPPublicKey)
          .newInstance(encryptionKey);

      CryptoUtils.getBcSecurityProviderIfApplicable()
          .ifPresent((provider) -> {
            try {
              jcePublicKeyKeyEncryptionMethodGenerator.getMethod(SET_PROVIDER_METHOD, Provider.class)
                  .invoke(methodGenerator, provider);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
              throw new MuleRuntimeException(e);
            }
          });


      // The recipient method has to be registered here, before encryptAsync calls open, which uses
      // it to wrap the session key.
      pGPEncryptedDataGenerator.getDeclaredMethod("addMethod", pGPKeyEncryptionMethodGenerator).invoke(encryptedDataGenerator,
                                                                                                       methodGenerator);
      // Compression uses the ZIP constant read from the compressed-data class; the literal
      // generator is built with no arguments.
      Object compressedDataGenerator =
          pGPCompressedDataGenerator.getDeclaredConstructor(int.class)
              .newInstance(pGPCompressedData.getField("ZIP").get(null));
      Object literalDataGenerator = pGPLiteralDataGenerator.newInstance();

      // The pipe links the background writer to the returned stream: encryptAsync writes into
      // pipedOutputStream, either directly or through the armor wrapper out, and the caller reads
      // from input.
      WrappedErrorPipedInputStream input = new WrappedErrorPipedInputStream();
      PipedOutputStream pipedOutputStream = new PipedOutputStream(input);
      // The armor wrapper is always built around the pipe, but encryptAsync only writes through it
      // when armoredTransform is true.
      OutputStream out =
          (OutputStream) armoredOutputStream.getDeclaredConstructor(OutputStream.class)
              .newInstance(pipedOutputStream);
      // The task's result is not kept, so a failure in it reaches the caller only through
      // input.fail.
      scheduler.submit(() -> encryptAsync(encryptedDataGenerator, compressedDataGenerator, out, input, pipedOutputStream,
                                          signKeyInfo,
                                          literalDataGenerator, fileName,
                                          inputData, armoredTransform));
      return input;
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage(PGP_ERROR_MESSAGE), CryptoErrors.ENCRYPTION, e);
    }
  }

  /**
   * Runs on the scheduler thread and builds the OpenPGP layers from the outside in: encryption
   * around the pipe or armor, compression inside it, an optional one-pass signature header, and
   * the literal packet innermost. Each open writes to the stream returned by the previous one, so
   * bytes written to the literal stream are compressed, then encrypted, then piped. The entry
   * points are declared before the try so the finally block can close whichever of them were
   * opened.
   */
  @SuppressWarnings("all")
  public InputStream encryptAsync(Object encryptedDataGenerator, Object compressedDataGenerator,
                                  OutputStream out,
                                  WrappedErrorPipedInputStream input, PipedOutputStream pipedOutputStream,
                                  Optional<PgpKeyInfo> signKeyInfo, Object literalDataGenerator, String fileName,
                                  InputStream inputData, boolean armoredTransform) {
    OutputStream encryptorEntryPoint = null;
    OutputStream compressorEntryPoint = null;
    SignatureGeneratorClosable signatureGeneratorDeferredTillClose = null;
    OutputStream literalGeneratorEntryPoint = null;
    try {

      final Class<?> pGPEncryptedDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ENCRYPTED_DATA_GENERATOR);
      final Class<?> pGPCompressedDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_COMPRESSED_DATA_GENERATOR);
      final Class<?> pGPLiteralDataGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_LITERAL_DATA_GENERATOR);
      final Class<?> pGPSignatureGenerator = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_GENERATOR);
      final Class<?> pGPLiteralData = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_LITERAL_DATA);

      // With armoredTransform the encrypted bytes pass through the ASCII-armor wrapper; otherwise
      // they go straight into the pipe as binary. The buffer argument lets the generator emit
      // output in chunks without knowing the total length first.
      encryptorEntryPoint = (OutputStream) pGPEncryptedDataGenerator.getDeclaredMethod("open", OutputStream.class, byte[].class)
          .invoke(encryptedDataGenerator,
                  armoredTransform ? out : pipedOutputStream,
                  new byte[BUFFER_SIZE]);

      compressorEntryPoint = (OutputStream) pGPCompressedDataGenerator.getDeclaredMethod("open", OutputStream.class, byte[].class)
          .invoke(compressedDataGenerator,
                  encryptorEntryPoint, new byte[BUFFER_SIZE]);
      // Must run after the compressor is open and before the literal stream is opened. When
      // signing, it writes the one-pass signature header into the compressed stream, and that
      // header has to come before the literal packet.
      signatureGeneratorDeferredTillClose = generateSignatureGeneratorClosable(signKeyInfo, compressorEntryPoint);
      // Opens the literal packet in BINARY mode, carrying fileName and the current time as its
      // date, so the bytes written to it are stored unchanged.
      literalGeneratorEntryPoint = (OutputStream) pGPLiteralDataGenerator
          .getDeclaredMethod("open", OutputStream.class, char.class, String.class, Date.class, byte[].class)
          .invoke(literalDataGenerator,
                  compressorEntryPoint,
                  pGPLiteralData.getField("BINARY").get(null),
                  fileName,
                  new Date(),
                  new byte[BUFFER_SIZE]);

      int readBytesLength;
      byte[] buf = new byte[BUFFER_SIZE];
      // Each chunk goes to the literal stream and, when signing, to the signature generator as
      // well, so the signature covers exactly the plaintext bytes that were encrypted.
      while ((readBytesLength = inputData.read(buf)) > 0) {
        literalGeneratorEntryPoint.write(buf, 0, readBytesLength);
        if (signatureGeneratorDeferredTillClose.isEnabled()) {
          pGPSignatureGenerator.getDeclaredMethod("update", byte[].class, int.class, int.class)
              .invoke(signatureGeneratorDeferredTillClose.getSignatureGenerator(), buf, 0, readBytesLength);
        }
      }
    } catch (ModuleException moduleException) {
      // Failures are handed to the pipe rather than thrown, since the stream the caller holds is
      // the only place a failure on this thread can be reported.
      input.fail(moduleException);
    } catch (Exception | AssertionError e) {
      // An AssertionError whose class name contains FipsUnapprovedOperation gets a FIPS-specific
      // default message; any other Exception or AssertionError gets PGP_ERROR_MESSAGE.
      String errorMessage = CryptoUtils.getSafeErrorMessage(e,
                                                            (e instanceof AssertionError
                                                                && e.getClass().getName().contains("FipsUnapprovedOperation"))
                                                                    ?
                                                                    "Operation not approved in FIPS mode"
                                                                    : PGP_ERROR_MESSAGE);
      input.fail(new ModuleException(I18nMessageFactory.createStaticMessage(errorMessage),
                                     CryptoErrors.ENCRYPTION, e));
    } finally {
      // closing will perform written bytes flush
      try {
        // The closing order gives the packet structure. The literal packet is finished first. The
        // signature closable then generates the signature and writes it after the literal data,
        // still inside compression. Compression, encryption and armor are then finished in that
        // order, and closing the pipe last ends the caller's stream. inputData.close and the
        // signature close are not quiet, so a throw from either skips the remaining closes and
        // goes to the catch below.
        inputData.close();
        IOUtils.closeQuietly(literalGeneratorEntryPoint);
        if (signatureGeneratorDeferredTillClose != null) {
          signatureGeneratorDeferredTillClose.close();
        }
        IOUtils.closeQuietly(compressorEntryPoint);
        IOUtils.closeQuietly(encryptorEntryPoint);
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(pipedOutputStream);
      } catch (Exception e) {
        // Failures while finishing the layers are reported the same way as read and write
        // failures.
        String errorMessage = CryptoUtils.getSafeErrorMessage(e, PGP_ERROR_MESSAGE);
        input.fail(new ModuleException(I18nMessageFactory.createStaticMessage(errorMessage),
                                       CryptoErrors.ENCRYPTION, e));
      }
    }
    return input;
  }

  /**
   * Generates a Pgp signature generator closable.
   *
   * @param signKeyInfo the sign key info
   * @param compressorEntryPoint the compressor entry point
   * @return the Pgp signature generator closable
   */
  protected SignatureGeneratorClosable generateSignatureGeneratorClosable(Optional<PgpKeyInfo> signKeyInfo,
                                                                          OutputStream compressorEntryPoint) {
    // Signing is on only when a sign key is supplied. prepareSignatureGenerator either returns a
    // generator or throws, so the disabled variant is chosen only when no sign key was given.
    boolean enabled = signKeyInfo.isPresent();
    Object signatureGenerator = null;
    if (enabled) {
      // prepareSignatureGenerator also writes the one-pass header to compressorEntryPoint as a
      // side effect.
      Object senderPrivateKey = signKeyInfo.get().getPrivateKey(config.getKeystore());
      signatureGenerator = prepareSignatureGenerator(compressorEntryPoint, senderPrivateKey);
    }
    if (signatureGenerator != null) {
      return new SignatureGeneratorClosable(enabled, signatureGenerator, compressorEntryPoint);
    }
    return new NullSignatureGeneratorClosable();
  }

  /**
   * Disabled variant: isEnabled returns false, so encryptAsync skips signature updates and close
   * writes nothing.
   */
  private class NullSignatureGeneratorClosable extends SignatureGeneratorClosable {

    private NullSignatureGeneratorClosable() {
      super(false, null, null);
    }
  }

  /**
   * Carries the signature generator from setup to the end of the stream. A signature can only be
   * produced after all data has been fed in, so it is generated and written when close runs, which
   * encryptAsync does right after the literal stream is closed.
   */
  protected class SignatureGeneratorClosable implements AutoCloseable {

    private final boolean enabled;
    private final Object signatureGenerator;
    private final OutputStream compressorEntryPoint;

    private SignatureGeneratorClosable(boolean enabled, Object signatureGenerator, OutputStream compressorEntryPoint) {
      this.enabled = enabled;
      this.signatureGenerator = signatureGenerator;
      this.compressorEntryPoint = compressorEntryPoint;
    }

    @Override
    public void close() throws Exception {
      if (enabled) {
        final Class<?> pGPSignatureGenerator = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_GENERATOR);
        final Class<?> pGPSignature = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE);
        Object signature = pGPSignatureGenerator.getMethod("generate").invoke(signatureGenerator);
        // The encoded signature follows the literal packet inside the compressed stream, pairing
        // with the one-pass header written at setup.
        pGPSignature.getDeclaredMethod("encode", OutputStream.class).invoke(signature, compressorEntryPoint);
      }
    }

    public boolean isEnabled() {
      return enabled;
    }

    public Object getSignatureGenerator() {
      return signatureGenerator;
    }
  }

  /**
   * Builds a signature generator for the sender's private key and writes its one-pass signature
   * header to compressedOutputStream. The signing algorithm comes from the key's own public
   * packet, the hash is SHA-256, and the signature type is BINARY_DOCUMENT, so the data is hashed
   * as raw bytes. Any failure, including the lookup in getUserIdFrom, becomes a
   * MuleRuntimeException, which encryptAsync's catch reports through the pipe.
   */
  private Object prepareSignatureGenerator(OutputStream compressedOutputStream, Object senderPrivateKey) {
    try {
      final Class<?> pGPSignatureGenerator = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_GENERATOR);
      final Class<?> jcaPGPContentSignerBuilder =
          BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_CONTENT_SIGNER_BUILDER);
      final Class<?> pGPContentSignerBuilder =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_CONTENT_SIGNER_BUILDER);
      final Class<?> pGPSignatureSubpacketGenerator =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_SUBPACKET_GENERATOR);
      final Class<?> pGPPrivateKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PRIVATE_KEY);
      final Class<?> pGPOnePassSignature = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ONE_PASS_SIGNATURE);
      final Class<?> publicKeyPacket = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY_PACKET);
      final Class<?> pGPSignatureSubpacketVector =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_SUBPACKET_VECTOR);
      final Class<?> pGPSignature = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE);
      final Class<?> hashAlgorithmTags = BouncyCastleClasses.getClass(BouncyCastleClasses.HASH_ALGORITHM_TAGS);

      Object publicPacket = pGPPrivateKey.getDeclaredMethod("getPublicKeyPacket").invoke(senderPrivateKey);
      Object algorithm = publicKeyPacket.getDeclaredMethod("getAlgorithm").invoke(publicPacket);
      Object signerBuilder =
          jcaPGPContentSignerBuilder.getDeclaredConstructor(int.class, int.class).newInstance(algorithm,
                                                                                              hashAlgorithmTags.getField("SHA256")
                                                                                                  .get(null));

      Object signatureGenerator =
          pGPSignatureGenerator.getDeclaredConstructor(pGPContentSignerBuilder).newInstance(signerBuilder);

      pGPSignatureGenerator.getDeclaredMethod("init", int.class, pGPPrivateKey).invoke(signatureGenerator,
                                                                                       pGPSignature
                                                                                           .getField("BINARY_DOCUMENT").get(null),
                                                                                       senderPrivateKey);
      Object signatureSubpacketGenerator = pGPSignatureSubpacketGenerator.newInstance();
      long keyId = (long) pGPPrivateKey.getDeclaredMethod("getKeyID").invoke(senderPrivateKey);
      // The signer user ID is added as a non-critical subpacket and then set as hashed, so it is
      // covered by the signature.
      pGPSignatureSubpacketGenerator.getDeclaredMethod("addSignerUserID", boolean.class, String.class)
          .invoke(signatureSubpacketGenerator, false, getUserIdFrom(keyId));
      Object generatedSignatureSubpacket =
          pGPSignatureSubpacketGenerator.getDeclaredMethod("generate").invoke(signatureSubpacketGenerator);

      pGPSignatureGenerator.getDeclaredMethod("setHashedSubpackets", pGPSignatureSubpacketVector)
          .invoke(signatureGenerator, generatedSignatureSubpacket);
      Object onePassVersion =
          pGPSignatureGenerator.getDeclaredMethod("generateOnePassVersion", boolean.class).invoke(signatureGenerator, false);
      // Encoded now so that it comes before the literal data in the compressed stream.
      pGPOnePassSignature.getDeclaredMethod("encode", OutputStream.class).invoke(onePassVersion, compressedOutputStream);
      return signatureGenerator;
    } catch (Exception e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Uses the principal the keystore maps to this key ID when there is one; only when that is null
   * does it fall back to the first user ID on the matching public key.
   */
  private String getUserIdFrom(long keyId)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    final Class<?> pGPPublicKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY);

    String retrievedFromFingerprintMapping = config.getKeystore().getPrincipalFromFingerprint(keyId);
    if (retrievedFromFingerprintMapping != null) {
      return retrievedFromFingerprintMapping;
    }
    Object publicKey = config.getKeystore().getPublicKey(keyId);
    Iterator<String> userIds = (Iterator<String>) pGPPublicKey.getDeclaredMethod("getUserIDs").invoke(publicKey);
    return userIds.next();
  }

  /**
   * Turns the raw input into the encrypted-data list; getDecoderStream accepts both armored and
   * binary input. An empty stream fails as an invalid message. When the first object is not the
   * list, that one object is skipped and the second is returned without a type check.
   */
  private Object getEncryptedDataListFromInput(final InputStream inputData) {
    try {
      final Class<?> jcaPGPObjectFactory = BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_OBJECT_FACTORY);
      final Class<?> pGPEncryptedDataList = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ENCRYPTED_DATA_LIST);
      final Class<?> pGPUtil = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_UTIL);
      InputStream decodedInputStream = (InputStream) pGPUtil.getDeclaredMethod("getDecoderStream", InputStream.class)
          .invoke(null, inputData);
      Object objectFactory = jcaPGPObjectFactory.getDeclaredConstructor(InputStream.class).newInstance(decodedInputStream);
      Object pgpObject = jcaPGPObjectFactory.getMethod("nextObject").invoke(objectFactory);
      final Object enc;
      if (pgpObject == null) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Invalid PGP message"));
      }
      if (pgpObject.getClass().equals(pGPEncryptedDataList)) {
        enc = pgpObject;
      } else {
        enc = jcaPGPObjectFactory.getMethod("nextObject").invoke(objectFactory);
      }
      return enc;
    } catch (InvocationTargetException e) {
      // Errors raised inside Bouncy Castle while parsing become a DECRYPTION ModuleException;
      // reflection setup errors become MuleRuntimeException.
      String errorMessage = CryptoUtils.getSafeErrorMessage(e, "Could not decrypt PGP data");
      throw new ModuleException(I18nMessageFactory.createStaticMessage(errorMessage),
                                CryptoErrors.DECRYPTION);
    } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Returns the first encrypted-data entry whose key ID has a private key in the keystore, paired
   * with that decrypted private key. Entries are tried in message order: for a message encrypted
   * to keys A and B where only B is held, A is passed over and B's entry is returned. With no
   * match, MISSING_KEY is thrown and is not caught by the reflection catch below.
   */
  private Map.Entry<Object, Object> getPublicAndPrivateKeyTuple(final Object encryptedDataList) {
    try {
      final Class<?> pGPEncryptedDataList = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ENCRYPTED_DATA_LIST);
      final Class<?> pGPPublicKeyEncryptedData =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY_ENCRYPTED_DATA);
      Object pbe = null;
      Object privateKey = null;
      Iterator<?> it =
          (Iterator<?>) pGPEncryptedDataList.getDeclaredMethod("getEncryptedDataObjects").invoke(encryptedDataList);
      while (it.hasNext()) {
        pbe = it.next();
        long keyId = (long) pGPPublicKeyEncryptedData.getDeclaredMethod("getKeyID").invoke(pbe);
        if (config.getKeystore().hasPrivateKey(keyId)) {
          privateKey = config.getKeystore().decryptPrivateKey(keyId);
          break;
        }
      }
      if (privateKey == null) {
        throw new ModuleException("No valid private key found", CryptoErrors.MISSING_KEY);
      }
      return new AbstractMap.SimpleEntry<>(pbe, privateKey);
    } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Builds a decryptor factory around the private key, with the provider when one applies, and
   * opens the decrypted data stream of the chosen entry. getDecryptedInputStream then parses the
   * inner packets from that stream.
   */
  private InputStream decodeInputDataWithKeys(final Object pbe, final Object privateKey)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException,
      InvocationTargetException {
    final Class<?> jcePublicKeyDataDecryptorFactoryBuilder =
        BouncyCastleClasses.getClass(BouncyCastleClasses.JCE_PUBLIC_KEY_DATA_DECRYPTOR_FACTORY_BUILDER);
    final Class<?> pGPPrivateKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PRIVATE_KEY);
    final Class<?> pGPPublicKeyEncryptedData =
        BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY_ENCRYPTED_DATA);
    final Class<?> publicKeyDataDecryptorFactory =
        BouncyCastleClasses.getClass(BouncyCastleClasses.PUBLIC_KEY_DATA_DECRYPTOR_FACTORY);

    Object jcePublicKeyDataDecryptorFactoryBuilderInstance = jcePublicKeyDataDecryptorFactoryBuilder.newInstance();
    CryptoUtils.getBcSecurityProviderIfApplicable()
        .ifPresent((provider) -> {
          try {
            jcePublicKeyDataDecryptorFactoryBuilder.getDeclaredMethod(SET_PROVIDER_METHOD, Provider.class)
                .invoke(jcePublicKeyDataDecryptorFactoryBuilderInstance, provider);
          } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new MuleRuntimeException(e);
          }
        });


    Object publicKeyDataDecryptorFactoryInstance =
        jcePublicKeyDataDecryptorFactoryBuilder.getDeclaredMethod("build", pGPPrivateKey)
            .invoke(jcePublicKeyDataDecryptorFactoryBuilderInstance, privateKey);

    return (InputStream) pGPPublicKeyEncryptedData
        .getDeclaredMethod("getDataStream", publicKeyDataDecryptorFactory)
        .invoke(pbe,
                publicKeyDataDecryptorFactoryInstance);
  }


  /**
   * Decrypts synchronously down to the literal packet, so key and format errors are thrown from
   * here. If the message has a one-pass signature and validation was requested, the whole content
   * is read and checked before returning. Otherwise the literal data is streamed through
   * decryptAsync and any signature packet is left unread.
   */
  public InputStream decrypt(InputStream inputData, String fileName, boolean validateIfSignatureFound, Scheduler scheduler) {
    try {
      DecryptedData decryptedData = getDecryptedInputStream(inputData, fileName);
      Object onePassSignature = decryptedData.getOnePassSignature();
      Object pgpObjectFactory = decryptedData.getJcaPGPObjectFactory();
      InputStream literalDataStream = decryptedData.getDecryptedInputStream();

      final boolean shouldValidateSignature = onePassSignature != null && validateIfSignatureFound;

      if (shouldValidateSignature) {
        try {
          return verifySignature(onePassSignature, pgpObjectFactory, literalDataStream);
        } finally {
          // In the verification path the source is closed here once verification has finished or
          // failed; in the streaming path the decryptAsync task closes it instead.
          IOUtils.closeQuietly(inputData);
        }
      }
      return decryptAsync(literalDataStream, inputData, scheduler);
    } catch (ModuleException e) {
      // A failure before streaming starts leaves no task to own the source, so it is closed here.
      IOUtils.closeQuietly(inputData);
      throw e;
    } catch (Exception e) {
      IOUtils.closeQuietly(inputData);
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt PGP data"), CryptoErrors.DECRYPTION, e);
    }
  }

  /**
   * Copies the literal data into a pipe on the scheduler and returns the pipe's read end right
   * away. The task owns the literal stream and the source stream and closes both, closing the
   * pipe's write end last. The reader therefore reaches end of stream after the final chunk, or
   * gets the failure passed to fail.
   */
  InputStream decryptAsync(InputStream literalDataStream, InputStream sourceInputStream, Scheduler scheduler) {
    WrappedErrorPipedInputStream pipedInput = createDecryptPipedInputStream();
    try {
      PipedOutputStream pipedOutput = new PipedOutputStream(pipedInput);
      scheduler.submit(() -> {
        try {
          int len;
          byte[] buf = new byte[BUFFER_SIZE];
          while ((len = literalDataStream.read(buf)) > 0) {
            pipedOutput.write(buf, 0, len);
          }
        } catch (ModuleException moduleException) {
          pipedInput.fail(moduleException);
        } catch (Exception e) {
          pipedInput.fail(new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt PGP data"),
                                              CryptoErrors.DECRYPTION, e));
        } finally {
          IOUtils.closeQuietly(literalDataStream);
          IOUtils.closeQuietly(sourceInputStream);
          IOUtils.closeQuietly(pipedOutput);
        }
      });
      return pipedInput;
    } catch (IOException e) {
      // Connecting the pipe failed before any task was submitted, so the source is closed here.
      IOUtils.closeQuietly(sourceInputStream);
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt PGP data"), CryptoErrors.DECRYPTION, e);
    }
  }

  /**
   * Factory for the pipe used by decryptAsync; overriding it changes the stream decryptAsync
   * returns.
   */
  WrappedErrorPipedInputStream createDecryptPipedInputStream() {
    return new WrappedErrorPipedInputStream();
  }

  /**
   * Checks a one-pass signed message. The header gives the signer key ID, which is used to look up
   * the public key. All literal data is read through the verifier and copied into a
   * TemporarySaverDataUtil. Only then can the object factory reach the trailing signature list,
   * which follows the literal packet. A failed check throws DECRYPTION; otherwise the buffered
   * copy is returned.
   */
  private InputStream verifySignature(final Object onePassSignature, final Object pgpObjectFactory,
                                      InputStream literalDataStream)
      throws IOException {
    try {
      final Class<?> jcaPGPContentVerifierBuilderProvider =
          BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_CONTENT_VERIFIER_BUILDER_PROVIDER);
      final Class<?> pGPOnePassSignature = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ONE_PASS_SIGNATURE);
      final Class<?> pGPPublicKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY);
      final Class<?> pGPContentVerifierBuilderProvider =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_CONTENT_VERIFIER_BUILDER_PROVIDER);
      final Class<?> pGPSignatureList = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE_LIST);
      final Class<?> jcaPGPObjectFactory = BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_OBJECT_FACTORY);
      final Class<?> pGPSignature = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SIGNATURE);

      LOGGER.debug("One pass signature found, and validation was requested. Starting validation procedure");
      Object contentVerifierBuilderProvider = jcaPGPContentVerifierBuilderProvider.newInstance();
      Long keyId = (Long) pGPOnePassSignature.getDeclaredMethod("getKeyID").invoke(onePassSignature);
      pGPOnePassSignature.getDeclaredMethod("init", pGPContentVerifierBuilderProvider, pGPPublicKey)
          .invoke(onePassSignature, contentVerifierBuilderProvider, config.getKeystore().getPublicKey(keyId));

      int len;
      byte[] buffer = new byte[1024];
      LOGGER.debug("About to do a pass over the literal decrypted data");
      final TemporarySaverDataUtil temporarySaverDataUtil = new TemporarySaverDataUtil();
      while ((len = literalDataStream.read(buffer)) > -1) {
        temporarySaverDataUtil.write(buffer, 0, len);
        pGPOnePassSignature.getDeclaredMethod("update", byte[].class, int.class, int.class).invoke(onePassSignature, buffer, 0,
                                                                                                   len);
      }
      // pgpObjectFactory is the innermost factory saved by getDecryptedInputStream; after the
      // literal data has been read to the end, its next object is the signature list.
      Object signatureList = jcaPGPObjectFactory.getMethod("nextObject").invoke(pgpObjectFactory);
      Object signature = pGPSignatureList.getDeclaredMethod("get", int.class).invoke(signatureList, 0);
      Object publicKey = config.getKeystore().getPublicKey(keyId);
      Object verifierBuilderProvider = jcaPGPContentVerifierBuilderProvider.newInstance();
      CryptoUtils.getBcSecurityProviderIfApplicable()
          .ifPresent((provider) -> {
            try {
              jcaPGPContentVerifierBuilderProvider.getDeclaredMethod(SET_PROVIDER_METHOD, Provider.class)
                  .invoke(verifierBuilderProvider, provider);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
              throw new MuleRuntimeException(e);
            }
          });


      // The first signature in the list is checked with a verifier provider that gets the optional
      // provider, unlike the one used for the header.
      pGPSignature.getDeclaredMethod("init", pGPContentVerifierBuilderProvider, pGPPublicKey).invoke(signature,
                                                                                                     verifierBuilderProvider,
                                                                                                     publicKey);
      final boolean isValidSignature = (boolean) pGPOnePassSignature
          .getDeclaredMethod("verify", pGPSignature)
          .invoke(onePassSignature, signature);
      if (!isValidSignature) {
        LOGGER.error("Discovered signature verification failed!");
        throw new ModuleException(I18nMessageFactory
            .createStaticMessage("Could not verify signature of decrypted message"), CryptoErrors.DECRYPTION);
      }
      return temporarySaverDataUtil.getDecryptedData();
    } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Decrypts the message and walks its inner packets up to the literal data packet, recording any
   * one-pass signature and the factory that produced the literal packet. For a typical signed and
   * compressed message the walk goes: compressed data, whose stream gets a new factory; then a
   * one-pass signature list, whose first entry is saved; then literal data, where the loop stops.
   */
  private DecryptedData getDecryptedInputStream(final InputStream inputData, final String fileName) {
    try {

      final Class<?> jcaPGPObjectFactory = BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_OBJECT_FACTORY);
      final Class<?> pGPLiteralData = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_LITERAL_DATA);
      final Class<?> pGPOnePassSignatureList =
          BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_ONE_PASS_SIGNATURE_LIST);
      final Class<?> pGPCompressedData = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_COMPRESSED_DATA);

      DecryptedData decryptedData = new DecryptedData();
      Object encryptedDataList = getEncryptedDataListFromInput(inputData);
      Map.Entry<Object, Object> publicAndPrivateKeyTuple = getPublicAndPrivateKeyTuple(encryptedDataList);
      Object pbe = publicAndPrivateKeyTuple.getKey();
      Object privateKey = publicAndPrivateKeyTuple.getValue();
      InputStream decodedInputStream = decodeInputDataWithKeys(pbe, privateKey);
      Object pgpObjectFactory =
          jcaPGPObjectFactory.getDeclaredConstructor(InputStream.class).newInstance(decodedInputStream);
      // Read the first object of the decrypted content
      Object pgpObject = jcaPGPObjectFactory.getMethod("nextObject").invoke(pgpObjectFactory);
      // Saving intermediate object
      decryptedData.setJcaPGPObjectFactory(pgpObjectFactory);
      // Get the data stream
      while (!pgpObject.getClass().equals(pGPLiteralData)) {
        if (pgpObject.getClass().equals(pGPOnePassSignatureList)) {
          Object onePassSignature = pGPOnePassSignatureList.getDeclaredMethod("get", int.class).invoke(pgpObject, 0);
          decryptedData.setOnePassSignature(onePassSignature);
          pgpObject = jcaPGPObjectFactory.getMethod("nextObject").invoke(pgpObjectFactory);
        } else if (pgpObject.getClass().equals(pGPCompressedData)) {
          InputStream dataStream = (InputStream) pGPCompressedData.getDeclaredMethod("getDataStream").invoke(pgpObject);
          // The new factory replaces the saved one, so verifySignature later reads the signature
          // list from inside the compressed stream, where it is placed.
          pgpObjectFactory = jcaPGPObjectFactory.getDeclaredConstructor(InputStream.class).newInstance(dataStream);
          decryptedData.setJcaPGPObjectFactory(pgpObjectFactory);
          pgpObject = jcaPGPObjectFactory.getMethod("nextObject").invoke(pgpObjectFactory);
        } else {
          // Any other packet type found before the literal data ends the walk with an error.
          throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("input is not PGPLiteralData - type unknown."));
        }
      }

      // The literal stream is returned unread; decrypt decides whether to stream it or verify it.
      InputStream literalDataStream =
          (InputStream) pGPLiteralData
              .getDeclaredMethod("getInputStream")
              .invoke(pgpObject);
      decryptedData.setDecryptedInputStream(literalDataStream);
      return decryptedData;
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
        | InvocationTargetException e) {
      // Reflection and Bouncy Castle errors become MuleRuntimeException, which decrypt wraps as
      // DECRYPTION; ModuleExceptions such as MISSING_KEY pass through unchanged.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Collects verified plaintext in memory up to a threshold and spills it to a temporary file
   * beyond that. The counter is increased before the memory write, so the write that crosses the
   * threshold still goes entirely to memory. For example, with 220,000,000 bytes held, a
   * 1,000,000-byte write lands in memory and brings the count to 221,000,000; only the next write
   * creates the file.
   */
  private class TemporarySaverDataUtil {

    /**
     * Memory threshold in bytes. The counter stops growing once it reaches this value, so it stays
     * below the threshold plus one write length and cannot overflow an int.
     */
    private static final int AMOUNT_OF_BYTES_AROUND_220MB = 220686720;

    /**
     * Counts only bytes written to memory; once it is at or above the threshold, both write and
     * getDecryptedData take the file path.
     */
    private int amountOfBytesLoaded = 0;
    private File temp = null;
    private OutputStream tempFileOutputStream = null;
    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    public void write(byte[] b, int off, int len) throws IOException {
      if (amountOfBytesLoaded < AMOUNT_OF_BYTES_AROUND_220MB) {
        amountOfBytesLoaded += len;
        byteArrayOutputStream.write(b, off, len);
      } else {
        initializeTemporaryFileIfNull();
        tempFileOutputStream.write(b, off, len);
      }
    }

    /**
     * Returns an input stream with the content loaded, kept in memory or backed by the temporary file.
     */
    public InputStream getDecryptedData() throws IOException {
      // Below the threshold all data is still in memory, so a copy of the byte array is returned.
      if (amountOfBytesLoaded < AMOUNT_OF_BYTES_AROUND_220MB) {
        byteArrayOutputStream.flush();
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
      } else {
        // The write that reached the threshold may have been the last, kept in memory.
        initializeTemporaryFileIfNull();
        // Closing the file stream flushes the last writes before the file is opened for reading.
        tempFileOutputStream.close();
        return new ImmutableFileRepeatableInputStream(temp, true);
      }
    }

    /**
     * Creates the file once, copies everything buffered so far into it, then drops the in-memory
     * buffer. The nulled buffer is never used again, because the counter never falls back below
     * the threshold.
     */
    private void initializeTemporaryFileIfNull() throws IOException {
      if (temp == null) {
        // Temporary file goes to a dedicated directory under the user's home
        Path secureTempDir = Paths.get(System.getProperty("user.home"), ".mulesoft-crypto-temp");
        Files.createDirectories(secureTempDir);
        temp = Files.createTempFile(secureTempDir, "crypto-", ".tmp").toFile();
        // The file is also removed at JVM exit if it still exists then.
        temp.deleteOnExit();
        LOGGER.debug("200 MB size reached while decrypting and verifying signature, writing TEMP file to: {}",
                     temp.getAbsolutePath());
        tempFileOutputStream = Files.newOutputStream(temp.toPath());

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
          int len;
          byte[] buffer = new byte[1024];
          while ((len = byteArrayInputStream.read(buffer)) > -1) {
            tempFileOutputStream.write(buffer, 0, len);
          }
        }
        byteArrayOutputStream.reset();
        byteArrayOutputStream = null;
      }
    }
  }

  /**
   * Result of getDecryptedInputStream: the literal data stream, the first one-pass signature if
   * one was found, and the object factory positioned after the literal packet, which
   * verifySignature uses to read the trailing signature list.
   */
  private class DecryptedData {

    private InputStream decryptedInputStream;
    private Object onePassSignature;
    private Object jcaPGPObjectFactory;

    public void setDecryptedInputStream(InputStream decryptedInputStream) {
      this.decryptedInputStream = decryptedInputStream;
    }

    public void setOnePassSignature(Object onePassSignature) {
      this.onePassSignature = onePassSignature;
    }

    public void setJcaPGPObjectFactory(Object jcaPGPObjectFactory) {
      this.jcaPGPObjectFactory = jcaPGPObjectFactory;
    }

    public InputStream getDecryptedInputStream() {
      return decryptedInputStream;
    }

    public Object getOnePassSignature() {
      return onePassSignature;
    }

    public Object getJcaPGPObjectFactory() {
      return jcaPGPObjectFactory;
    }

  }

}
