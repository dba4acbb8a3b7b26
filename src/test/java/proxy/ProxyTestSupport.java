/*
 * Gives proxy tests a common base: start writes an XML configuration to a temporary file and hands
 * it to Main.start, while server, connect and tlsContext supply echo servers, client sockets and a
 * TLS context, all on loopback. Every socket and server socket opened through these helpers goes
 * into closeables, and stopAll closes them after each test before cancelling the proxy. keytool
 * generates the keystore once per JVM, and keystoreElement and tlsContext share it, so the proxy's
 * certificate and the test clients' trust come from the same key pair.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts proxies from XML configurations as proxy.Main does, with servers and a keystore of the
 * tests' own, all on loopback ports picked free.
 */
public abstract class ProxyTestSupport {

    /**
     * Store password of the generated keystore. keystore writes it to the password file, and
     * tlsContext uses it to load and unlock the keys.
     */
    protected static final String PASSWORD = "changeit";
    /**
     * Directory of the generated keystore. It is null until the first keystore call, then kept for
     * every later test in the JVM.
     */
    private static Path keyDir;

    /**
     * Map passed to Main.start. start replaces it so each proxy gets an empty one, and tests hand
     * it back to the proxy when reinitializing a service.
     */
    protected Map<String, Object> config;
    protected Proxy proxy;
    /**
     * Server sockets and sockets opened by server and connect, in opening order, for stopAll to
     * close.
     */
    private final List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();

    @AfterEach
    void stopAll() throws Exception {
        // Closing a server socket makes its accept throw, which ends the accept thread; closing
        // the other sockets ends their echo loops and any blocked reads.
        for (AutoCloseable c : closeables) {
            c.close();
        }
        if (proxy != null) {
            proxy.cancel();
        }
    }

    /**
     * Binds port 0 on loopback to learn a free port, then releases it, so the caller can bind that
     * port later.
     */
    protected static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Writes the configuration to a file and starts the proxy from it.
     */
    protected Proxy start(String xml) throws Exception {
        // Main.start takes a file path, not the text, so the XML goes through a temporary file.
        Path file = Files.createTempFile("proxy", ".xml");
        Files.writeString(file, xml);
        config = new ConcurrentHashMap<String, Object>();
        // The proxy is kept so stopAll can cancel it and subclasses can inspect its routes.
        proxy = Main.start(file.toString(), config);
        return proxy;
    }

    /**
     * A keystore made with the JDK's keytool, and its password file.
     */
    protected static synchronized Path keystore() throws Exception {
        // Together with synchronized, this null check makes keytool run at most once per JVM.
        if (keyDir == null) {
            Path dir = Files.createTempDirectory("keys");
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            // The running JDK's keytool makes a 2048-bit RSA key pair for CN=localhost, valid
            // thirty days. inheritIO sends its output to the test output.
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "proxy", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-keystore", dir.resolve("ks.p12").toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            // A non-zero exit fails before keyDir is set, so the next call runs keytool again.
            assertEquals(0, p.waitFor());
            Files.writeString(dir.resolve("ks.pw"), PASSWORD + "\n");
            keyDir = dir;
        }
        return keyDir.resolve("ks.p12");
    }

    protected static String keystoreElement() throws Exception {
        Path ks = keystore();
        // The password attribute holds the path of the password file beside the keystore, not the
        // password itself.
        return "<keystore file=\"" + ks + "\" password=\"" + ks.resolveSibling("ks.pw") + "\"/>";
    }

    /**
     * A TLS context that holds and trusts the test keystore.
     */
    protected static SSLContext tlsContext() throws Exception {
        // One store serves as both key material and trust anchors, so a client built from this
        // context accepts the proxy's self-signed certificate.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null random source lets the provider use its default.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * A server that writes greeting to each connection, then echoes what it reads.
     */
    protected int server(String greeting) throws IOException {
        return server(greeting, ServerSocketFactory.getDefault());
    }

    protected int server(final String greeting, ServerSocketFactory factory) throws IOException {
        // Port 0 picks a free port, and the backlog of 50 lets connections queue while the accept
        // thread hands each one off.
        final ServerSocket ss = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closeables.add(ss);
        // One accept thread starts a thread per connection, so a client that never sends does not
        // block the others.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = ss.accept();
                    closeables.add(s);
                    new Thread(() -> {
                        try (Socket c = s) {
                            OutputStream out = c.getOutputStream();
                            // The greeting goes out before anything is read; an empty greeting
                            // leaves a pure echo server.
                            out.write(greeting.getBytes(StandardCharsets.UTF_8));
                            out.flush();
                            InputStream in = c.getInputStream();
                            byte[] buf = new byte[8192];
                            // read returns -1 at end of stream, which ends the loop, and the
                            // try-with-resources then closes the socket.
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                                out.flush();
                            }
                        } catch (IOException e) {
                            // the client went away
                        }
                    }).start();
                } catch (IOException e) {
                    // accept throws once stopAll closes the server socket, and returning ends the
                    // thread.
                    return;
                }
            }
        });
        // As a daemon, the accept thread cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    protected Socket connect(int port) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // The five-second read timeout makes receive and receiveAll throw instead of hanging when
        // nothing arrives.
        s.setSoTimeout(5000);
        closeables.add(s);
        return s;
    }

    protected static void send(Socket s, String text) throws IOException {
        // ISO-8859-1 writes one byte per char, so the text length is the byte count a peer reads
        // back.
        s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().flush();
    }

    /**
     * Reads exactly n bytes, as ISO-8859-1 text.
     */
    protected static String receive(Socket s, int n) throws IOException {
        // readNBytes blocks until n bytes or end of stream, so a shorter array means the peer
        // closed early; the failure message shows what did arrive.
        byte[] buf = s.getInputStream().readNBytes(n);
        if (buf.length < n) {
            fail("stream ended after " + new String(buf, StandardCharsets.ISO_8859_1));
        }
        return new String(buf, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads to the end of the stream.
     */
    protected static String receiveAll(Socket s) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Returns only when the peer closes or connect's read timeout throws.
        s.getInputStream().transferTo(all);
        return all.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Waits up to five seconds for the condition.
     */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms at most 100 times, about five seconds. The final check lets a
        // condition met during the last sleep still pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("condition not met in time");
        }
    }
}
