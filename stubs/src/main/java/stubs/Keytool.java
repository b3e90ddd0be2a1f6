// Test support, no stand-in: makes key stores with the JDK's keytool (a self-signed key pair, a secret key, or a
// trust store holding another store's certificate).
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Keytool
{
    /** A self-signed RSA key pair under alias in the store (created when missing), key password = store password. */
    public static Path keyPair(Path store, String type, String alias, String password) throws Exception
    {
        return run(store, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-validity", "365", "-storetype", type, "-keystore", store.toString(), "-storepass", password, "-keypass", password);
    }

    /** A secret key (e.g. AES 128, DESede 168) under alias in the store (a JCEKS or PKCS12 store). */
    public static Path secretKey(Path store, String type, String alias, String password, String algorithm, int size) throws Exception
    {
        return run(store, "-genseckey", "-alias", alias, "-keyalg", algorithm, "-keysize", String.valueOf(size), "-storetype", type,
                "-keystore", store.toString(), "-storepass", password, "-keypass", password);
    }

    /** A trust store holding the certificate of alias in the key store. */
    public static Path trust(Path keyStore, String alias, String password, Path trustStore) throws Exception
    {
        Path certificate = Files.createTempFile("cert", ".cer");
        run(certificate, "-exportcert", "-alias", alias, "-keystore", keyStore.toString(), "-storepass", password, "-file",
                certificate.toString());
        return run(trustStore, "-importcert", "-noprompt", "-alias", alias, "-file", certificate.toString(), "-storetype", "JKS",
                "-keystore", trustStore.toString(), "-storepass", password);
    }

    private static Path run(Path result, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed: " + output);
        }
        return result;
    }
}
