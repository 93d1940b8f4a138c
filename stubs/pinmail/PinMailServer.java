// Stand-in for the remote PIN mail service that PinMailer posts to (the real service is not
// reachable). A small local HTTPS server: POST /forgetpin/send_pin.php with an
// application/x-www-form-urlencoded body (email, passcode, name, appname). A well-formed request
// gets 200 "success"; anything else gets an error status and an "error: ..." body. No mail leaves
// the machine: each mail it would send is kept in memory (mails()) and logged.
// TLS: a self-signed RSA key for CN=localhost (SAN localhost, 127.0.0.1, 10.0.2.2) is made at first start by
// running the JDK's keytool. Clients (same JVM) trust it through clientSslContext().
package pinmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PinMailServer {
    public static final String PATH = "/forgetpin/send_pin.php";
    public static final String STORE_PASSWORD = "changeit";

    /** One mail the service would have sent. */
    public static final class Mail {
        public final String email;
        public final String passcode;
        public final String name;
        public final String appName;

        Mail(String email, String passcode, String name, String appName) {
            this.email = email;
            this.passcode = passcode;
            this.name = name;
            this.appName = appName;
        }

        @Override
        public String toString() {
            return "Mail(to=" + email + ", app=" + appName + ", name=" + name + ")";
        }
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");
    private static final Pattern DIGITS = Pattern.compile("^[0-9]{1,16}$");
    private static final List<Mail> MAILS = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;
    private static KeyStore keyStore;

    private PinMailServer() {
    }

    /** Starts the server on 127.0.0.1:[port] (0 = any free port) and returns the port it listens on. */
    public static synchronized int start(int port) throws Exception {
        if (server != null) throw new IllegalStateException("already started on port " + server.getAddress().getPort());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", PinMailServer::handle);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** Mails recorded since the JVM started, oldest first. */
    public static List<Mail> mails() {
        synchronized (MAILS) {
            return new ArrayList<>(MAILS);
        }
    }

    /** The server's self-signed certificate. */
    private static synchronized X509Certificate certificate() throws Exception {
        return (X509Certificate) keyStore().getCertificate("pinmail");
    }

    /** An SSLContext that trusts this server's certificate (for HttpsURLConnection in the same JVM). */
    public static SSLContext clientSslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("pinmail", certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File dir = Files.createTempDirectory("pinmail").toFile();
        File file = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pinmail", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:10.0.2.2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        file.delete();
        dir.delete();
        keyStore = ks;
        return ks;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "error: unknown path");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "error: POST only");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String email = form.get("email"), passcode = form.get("passcode");
            String name = form.get("name"), appName = form.get("appname");
            String problem = null;
            if (email == null || passcode == null || name == null || appName == null) problem = "missing field";
            else if (!EMAIL.matcher(email).matches()) problem = "bad email";
            else if (!DIGITS.matcher(passcode).matches()) problem = "bad passcode";
            else if (name.isBlank() || appName.isBlank()) problem = "empty name";
            if (problem != null) {
                log("rejected request: " + problem);
                reply(ex, 400, "error: " + problem);
                return;
            }
            Mail mail = new Mail(email, passcode, name, appName);
            MAILS.add(mail);
            log("would send PIN mail " + mail + " with a passcode of " + passcode.length() + " digits");
            reply(ex, 200, "success");
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void log(String message) {
        System.out.println("[pinmail] " + message);
    }
}
