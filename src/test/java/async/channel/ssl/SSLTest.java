/*
 * Tests TLS in the proxy: an SSLService with its own keystore, an SSLClient using the global
 * context from sslconnection, and both in series. It also tests the start failures for a wrong
 * keystore password or no keystore at all. config builds one route and swaps in the service with
 * id tls, or the client with id tlsout, only when their XML is given.
 */
package async.channel.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.xml.XMLConfigurationException;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import proxy.ProxyTestSupport;

class SSLTest extends ProxyTestSupport {

    /**
     * An empty service string keeps the route on plain tcp and an empty client string keeps it on
     * out; port becomes the binding of whichever service the route uses.
     */
    private String config(String sslconnection, String service, String client, int port, String address) {
        return "<proxy>" + sslconnection + "<services><service id=\"tcp\" class=\"SocketService\"/>" + service
            + "</services><clients><client id=\"out\" class=\"SocketClient\"/>" + client + "</clients>"
            + "<routes><route><service id=\"" + (service.isEmpty() ? "tcp" : "tls") + "\"><binding>127.0.0.1:" + port
            + "</binding></service><client id=\"" + (client.isEmpty() ? "out" : "tlsout") + "\"><address>" + address
            + "</address></client></route></routes></proxy>";
    }

    private SSLSocket connectTls(int port) throws Exception {
        SSLSocket s = (SSLSocket) tlsContext().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(5000);
        return s;
    }

    @Test
    void sslServiceWithItsOwnKeystoreTerminatesTls() throws Exception {
        int port = freePort();
        // Of the two listed suites, the first belongs to TLS 1.3 and the second to TLS 1.2; the
        // assertion below expects the session to use the first.
        start(config("", "<service id=\"tls\" class=\"SSLService\"><subService id=\"tcp\"/>" + keystoreElement()
            + "<ciphersuites>TLS_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</ciphersuites>"
            + "<needClientAuth>false</needClientAuth></service>", "", port, "localhost:" + server("plain ")));
        try (SSLSocket s = connectTls(port)) {
            send(s, "hello");
            assertEquals("plain hello", receive(s, 11));
            assertEquals("TLS_AES_128_GCM_SHA256", s.getSession().getCipherSuite());
        }
    }

    /**
     * A proxy whose route goes through an SSLClient on the global context to a TLS server at host;
     * gives the route's port.
     */
    private int sslClientRouteTo(String host) throws Exception {
        // The TLS server is built from the test's own context, the same keystore that
        // keystoreElement gives the proxy's global context.
        int tlsServer = server("secure ", tlsContext().getServerSocketFactory());
        int port = freePort();
        start(config("<sslconnection>" + keystoreElement() + "</sslconnection>", "",
            "<client id=\"tlsout\" class=\"SSLClient\"><subClient id=\"out\"/></client>",
            port, host + ":" + tlsServer));
        return port;
    }

    @Test
    void sslClientWithTheGlobalContextMakesTlsToATlsServer() throws Exception {
        Socket s = connect(sslClientRouteTo("localhost"));
        send(s, "hi");
        assertEquals("secure hi", receive(s, 9));
    }

    @Test
    void sslClientRefusesAServerWhoseCertificateNamesAnotherHost() throws Exception {
        assertEquals(-1, connect(sslClientRouteTo("127.0.0.1")).getInputStream().read());
    }

    @Test
    void sslServiceAndClientTalkTlsToEachOtherOverTheGlobalContext() throws Exception {
        int inner = freePort();
        int outer = freePort();
        String sslconnection = "<sslconnection>" + keystoreElement() + "</sslconnection>";
        // Adds an outer route, tcp on outer to tlsout on inner, plus an SSLClient; the inner
        // SSLService has no keystore of its own, so it and the client both rely on the global
        // context.
        start(config(sslconnection, "<service id=\"tls\" class=\"SSLService\"><subService id=\"tcp\"/></service>",
            "", inner, "localhost:" + server("inner ")).replace("<routes>",
            "<routes><route><service id=\"tcp\"><binding>127.0.0.1:" + outer + "</binding></service>"
            + "<client id=\"tlsout\"><address>localhost:" + inner + "</address></client></route>")
            .replace("</clients>", "<client id=\"tlsout\" class=\"SSLClient\"><subClient id=\"out\"/></client></clients>"));
        Socket s = connect(outer);
        // 100000 bytes span several TLS records, each carrying at most 16 KiB, on both legs;
        // 100006 adds the 6-byte prefix.
        send(s, "x".repeat(100000));
        assertEquals("inner " + "x".repeat(100000), receive(s, 100006));
    }

    @Test
    void aWrongPasswordOrNoKeystoreStopsTheStart() throws Exception {
        // The password attribute names a file holding the password; a wrong one must fail the
        // start with a configuration error.
        Path wrong = Files.createTempFile("wrong", ".pw");
        Files.writeString(wrong, "not-the-password\n");
        String service = "<service id=\"tls\" class=\"SSLService\"><subService id=\"tcp\"/>"
            + "<keystore file=\"" + keystore() + "\" password=\"" + wrong + "\"/></service>";
        assertThrows(XMLConfigurationException.class, () -> start(config("", service, "", freePort(), "localhost:1")));

        // With no sslconnection and no local keystore, the error names the missing keystore.
        XMLConfigurationException e = assertThrows(XMLConfigurationException.class, () -> start(config("",
            "<service id=\"tls\" class=\"SSLService\"><subService id=\"tcp\"/></service>", "", freePort(), "localhost:1")));
        assertTrue(e.getMessage().startsWith("Global or local keyStore required"), e.getMessage());
    }
}
