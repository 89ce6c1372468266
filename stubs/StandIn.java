// Stand-in for the app's two remote servers, for the tests and the start: the file host
// (https://files.example/...) and the time service (http://worldtimeapi.org/api/timezone/...).
// JDK only:  java stubs/StandIn.java <work dir>
// - HTTPS on 127.0.0.1:443 serves the files under <work dir>/files, with a self-signed certificate
//   for files.example that keytool makes in <work dir>/server.p12; <work dir>/truststore.p12 holds
//   that certificate for the test JVM (javax.net.ssl.trustStore, password changeit).
// - HTTP on 127.0.0.1:80 answers /api/timezone/<Area>/<City> with the current time in that zone.
// It writes <work dir>/ready once both ports listen (<work dir>/failed if it can't bind them) and
// stops with the process that started it. Ports 80 and 443 need root.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final String PASSWORD = "changeit";
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    public static void main(String[] args) throws Exception {
        Path work = Path.of(args[0]).toAbsolutePath();
        Path root = work.resolve("files");
        Files.createDirectories(root);
        Path serverStore = work.resolve("server.p12");
        if (!Files.exists(serverStore)) makeCertificate(work, serverStore);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(serverStore)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (IOException e) {
            Files.writeString(work.resolve("failed"), "cannot listen on 127.0.0.1:443 and :80: " + e + "\n");
            System.err.println("StandIn: cannot listen on 127.0.0.1:443 and :80: " + e);
            System.exit(3);
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> serveFile(exchange, root));
        http.createContext("/api/timezone/", StandIn::serveTime);
        https.start();
        http.start();
        // Whoever started us (Maven) going away, even killed, stops us too, so the ports are freed.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> Runtime.getRuntime().halt(0)));
        Files.writeString(work.resolve("ready"), ProcessHandle.current().pid() + "\n");
        System.out.println("StandIn: https://files.example -> " + root + ", http://worldtimeapi.org -> time");
    }

    static void makeCertificate(Path work, Path serverStore) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Path certificate = work.resolve("files.example.cer");
        run(keytool, "-genkeypair", "-alias", "files.example", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=files.example", "-ext", "SAN=dns:files.example",
                "-storetype", "PKCS12", "-keystore", serverStore.toString(), "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "files.example", "-file", certificate.toString(),
                "-keystore", serverStore.toString(), "-storepass", PASSWORD);
        run(keytool, "-importcert", "-noprompt", "-alias", "files.example", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", work.resolve("truststore.p12").toString(), "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed:\n" + output);
    }

    static void serveFile(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("no file " + exchange.getRequestURI().getPath()).getBytes());
        } else {
            String type = file.toString().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    static void serveTime(HttpExchange exchange) throws IOException {
        String zone = exchange.getRequestURI().getPath().substring("/api/timezone/".length());
        try {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zone));
            // Only timezone and datetime are sent, whereas worldtimeapi's answer also carries
            // fields such as utc_offset, unixtime and day_of_week.
            String json = "{\"timezone\":\"" + zone + "\",\"datetime\":\"" + DATETIME.format(now) + "\"}";
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (DateTimeException e) {
            send(exchange, 404, "application/json; charset=utf-8", "{\"error\":\"unknown location\"}".getBytes());
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
