// Stand-in for the app's own API server at https://api.app.example, which can't be had here. It
// serves the two calls that the app makes, over HTTPS on loopback, and points the app's fixed host
// at itself by settings alone: it is the HTTPS proxy that the app's connections tunnel through
// (https.proxyHost, https.proxyPort), and its certificate for api.app.example is in the trust store
// named by javax.net.ssl.trustStore.
package ba.autobum.api;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public class ApiServer extends Dispatcher implements Closeable {
    private static final String TRUST_STORE_PASSWORD = "api-stand-in";
    private static final String[] SETTINGS = {"https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    // Quiet: its log reports each connection that the app drops, as when onResume cancels the
    // version check that onCreate started.
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.OFF);
    }

    private final MockWebServer server = new MockWebServer();
    private final Set<String> logins;
    /** What GET /api/public/version answers: {"version": version}, or 404 while it is null. */
    public volatile String version;
    /** Each device registration received, as "token login status"; the login is "-" without one. */
    public final List<String> registrations = new CopyOnWriteArrayList<>();

    /** logins: the Bearer logins that it knows; any other gets 401. */
    public ApiServer(String version, String... logins) {
        this.version = version;
        this.logins = new HashSet<>(Arrays.asList(logins));
    }

    public ApiServer start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.app.example")
                .addSubjectAlternativeName("app.example")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("api", certificate.certificate());
        File file = File.createTempFile("api-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        String[] values = {server.getHostName(), String.valueOf(server.getPort()),
                file.getPath(), TRUST_STORE_PASSWORD, "PKCS12"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
        return this;
    }

    /** Every connection starts with the proxy's CONNECT, then turns to TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String call = request.getMethod() + " " + request.getPath();
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse();
        } else if (call.equals("GET /api/public/version") && version != null) {
            return new MockResponse().setBody("{\"version\": " + JSONObject.quote(version) + "}");
        } else if (call.equals("POST /api/public/device/android")) {
            String token = formField(request.getBody().readUtf8(), "token");
            String authorization = request.getHeader("Authorization");
            String login = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
            int status = login == null || logins.contains(login) ? 200 : 401;
            registrations.add(token + " " + (login == null ? "-" : login) + " " + status);
            return new MockResponse().setResponseCode(status);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String formField(String form, String name) {
        try {
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                if (URLDecoder.decode(pair[0], "UTF-8").equals(name) && pair.length == 2) {
                    return URLDecoder.decode(pair[1], "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }
}
