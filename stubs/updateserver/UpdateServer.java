/*
 * Stand-in for the pedometer's update server, which cannot be had here. It serves HTTPS on
 * 127.0.0.1:443 with the self-signed key that the build makes (stub.dir/server.p12): latest.json
 * (host updates.example) describing the APK file and version name it is given, and that file at
 * the download path the metadata names (host downloads.example). The app reaches it through the
 * hosts file and trust store given to the JVM (stub.jvm.args in pom.xml).
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final String PATH = "/downloads/autoclick/pedometer/";
    public final HttpsServer server;
    public volatile File apk;
    public volatile String versionName;

    public UpdateServer(File apk, String versionName) throws IOException, GeneralSecurityException {
        this.apk = apk;
        this.versionName = versionName;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stub.dir"), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String latestJson() throws IOException, GeneralSecurityException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String[] parts = versionName.split("\\.");
        long code = Long.parseLong(parts[0]) * 10_000L + Long.parseLong(parts[1]) * 100L + Long.parseLong(parts[2]);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return "{\"versionCode\":" + code + ",\"versionName\":\"" + versionName + "\",\"size\":" + bytes.length
                + ",\"sha256\":\"" + sha256 + "\",\"url\":\"https://downloads.example" + PATH + "example-pedometer-"
                + versionName + "-android.apk\"}";
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            byte[] body;
            if ("updates.example".equals(host) && path.equals(PATH + "latest.json")) {
                body = latestJson().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if ("downloads.example".equals(host) && path.equals(PATH + "example-pedometer-" + versionName + "-android.apk")) {
                body = Files.readAllBytes(apk.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
