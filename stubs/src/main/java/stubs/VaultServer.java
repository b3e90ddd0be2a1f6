// Stand-in for Azure Key Vault (an outside server): a JDK HTTP server on 127.0.0.1 serving the secrets of a
// properties file. "client.id" and "client.secret" are the credentials it accepts (Basic); "secrets/NAME" is a
// secret's current value and "secrets/NAME/VERSION" one of its versions. GET /secrets/NAME[/VERSION] answers
// {"value": ...}, 401 for wrong credentials, 404 for an unknown secret.
// Run: stubs.VaultServer FILE [PORT]
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VaultServer
{
    private final HttpServer server;
    private final Properties vault = new Properties();

    public VaultServer(Path file, int port) throws IOException
    {
        try (InputStream in = Files.newInputStream(file))
        {
            vault.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/secrets/", this::answer);
        server.start();
    }

    public String getUri()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String credentials = vault.getProperty("client.id") + ":" + vault.getProperty("client.secret");
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        String value = vault.getProperty(key);
        int status = !expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401 : value == null ? 404 : 200;
        String body = status == 200 ? "{\"value\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
                : "{\"error\":{\"code\":\"" + (status == 401 ? "Unauthorized" : "SecretNotFound") + "\"}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        VaultServer server = new VaultServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Key Vault stand-in at " + server.getUri());
    }
}
