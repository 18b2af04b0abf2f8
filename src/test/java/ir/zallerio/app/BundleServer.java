/*
 * Serves in-memory zips over HTTPS on loopback so the updater's downloads can run end to end. The
 * constructor loads one PKCS12 key, uses it both to serve and as the JVM-wide trust for
 * HttpsURLConnection, then starts a single handler keyed on the request path. serve builds a
 * one-page bundle zip and returns its hash, and download turns it into the JSON options of a
 * download call. close opens the latch before stopping, so a held request is not left waiting.
 */
package ir.zallerio.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A static HTTPS server on loopback, with a free port, for the tests' bundle zips. Its key
 * (localhost.p12) is the only one the JVM's HTTPS connections then trust. "huge.zip" declares a
 * length over the cap; "slow.zip" is answered once {@link #release} counts down.
 */
final class BundleServer implements AutoCloseable {

    /**
     * Keyed by the path without its leading slash. It is a concurrent map because the test thread
     * adds files while the server's threads read them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpsServer server;

    BundleServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = BundleServer.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This replaces the default for every HttpsURLConnection opened afterwards in the JVM, not
        // only this server's. Its trust managers come from the same keystore.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // "/b5.zip" becomes "b5.zip"; any deeper path keeps its inner slashes.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = files.get(name);
            // This is checked before the lookup, so huge.zip answers even if it was never served.
            // Only the headers go out: no body is written before close.
            if (name.equals("huge.zip")) {
                exchange.sendResponseHeaders(200, 62914561L);
            } else if (body == null) {
                // A length of -1 sends a response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (name.equals("slow.zip")) {
                    try {
                        // Holds this request's handler thread until the test or close counts down.
                        // If the thread is interrupted, the flag is restored and the body is sent
                        // anyway.
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        // Uses the bound loopback address and port, so URLs only work while the server is started.
        return "https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /** Serves a bundle zip whose index.html names its build; gives its SHA-256 in hex. */
    String serve(String name, int build) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<title>bundle " + build + "</title>").getBytes(StandardCharsets.UTF_8));
        }
        files.put(name, zip.toByteArray());
        // BigInteger drops leading zero bytes, so %064x pads back to 64 digits. A digest starting
        // 0x00 would otherwise give 62 digits. Signum 1 keeps the value non-negative.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(zip.toByteArray())));
    }

    /** The options of a download of {@code name} as the given build. */
    String download(String name, int build, String sha256) {
        // For build 5 the version is "1.5". The url, sha256 and build fields are the ones the
        // tests vary or strip to provoke each error code.
        return "{\"url\":\"" + url(name) + "\",\"sha256\":\"" + sha256 + "\",\"build\":" + build + ",\"version\":\"1." + build + "\"}";
    }

    @Override
    public void close() {
        // Counts down before stopping, so a handler still holding slow.zip returns rather than
        // blocking stop.
        release.countDown();
        server.stop(0);
    }
}
