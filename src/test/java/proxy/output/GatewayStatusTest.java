package proxy.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import proxy.ProxyTestSupport;

/**
 * The status tool against a running proxy that holds one routed (TCC) connection to a far
 * server and one HTTP connection through the HTTP filter.
 */
class GatewayStatusTest extends ProxyTestSupport {

    /**
     * Port of the management service the tool is pointed at.
     */
    private int mgmt;
    /**
     * Host name of the far server's address, as getHostName resolves it. The router connection's
     * destination is reported under this name.
     */
    private String far;
    private long tccId;
    private long httpId;
    private Socket http;
    private ServerSocket farServer;
    /**
     * Host passed to the tool. The test certificate names localhost, and one test changes this to
     * a bare address.
     */
    private String host = "localhost";

    @BeforeEach
    void startProxyWithConnections() throws Exception {
        mgmt = freePort();
        int router = freePort();
        int web = freePort();
        farServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
        far = farServer.getInetAddress().getHostName();
        // Template for the two TLS services, one per id suffix and port, each over the shared tcp
        // socket service.
        String tls = "<service id=\"tls%s\" class=\"SSLService\"><subService id=\"tcp\"><binding>127.0.0.1:%d"
            + "</binding></subService></service>";
        // Route 0 belongs to the router and route 1 to the HTTP filter; tests read running
        // connections by these indexes.
        start("<proxy><sslconnection>" + keystoreElement() + "</sslconnection><services>"
            + "<service id=\"tcp\" class=\"SocketService\"/>" + String.format(tls, "m", mgmt) + String.format(tls, "w", web)
            + "<service id=\"mgmt\" class=\"ReflectionService\"><subService id=\"tlsm\"/></service>"
            + "<service id=\"web\" class=\"HTTPFilterService\"><subService id=\"tlsw\"/></service>"
            + "<service id=\"router\" class=\"RouterService\"><subService id=\"tcp\"><binding>127.0.0.1:" + router
            + "</binding></subService></service></services><clients><client id=\"out\" class=\"SocketClient\"/></clients>"
            + "<routes><route><service id=\"router\"/><client id=\"out\"><address>127.0.0.2:" + farServer.getLocalPort()
            + "</address></client></route><route><service id=\"web\"><binding>*</binding></service><client id=\"out\">"
            + "<address>localhost:" + server("") + "</address></client></route></routes></proxy>");

        Socket tcc = connect(router);
        DataOutputStream out = new DataOutputStream(tcc.getOutputStream());
        // Sends the router its handshake: a fixed int, the count 3 and three bytes. The 8-byte
        // reply is read before going on.
        out.writeInt(0x53676447);
        out.writeInt(3);
        out.writeBytes("abc");
        receive(tcc, 8);
        http = tlsContext().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), web);
        // The balanceid cookie carries worker w1, which reports show as app-server-1 through the
        // file named by serverId.mapping.file. The User-Agent is reported as well.
        send(http, "GET / HTTP/1.1\r\nHost: x\r\nUser-Agent: tester\r\nCookie: balanceid=balanceworker.w1\r\n\r\n");
        // Ten echoed bytes show that the filter forwarded the request to the echo server.
        receive(http, 10);
        // Waits until route 0 lists exactly one running connection, so the ids below can be read.
        await(() -> proxy.getRoutes().get(0).getRunningConnections().size() == 1);
        tccId = proxy.getRoutes().get(0).getRunningConnections().get(0).getId();
        httpId = proxy.getRoutes().get(1).getRunningConnections().get(0).getId();

        // Makes HTTPS connections in this JVM trust the test certificate by default.
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext().getSocketFactory());
        Path mapping = Files.createTempFile("serverid", ".properties");
        Files.writeString(mapping, "w1=app-server-1\n");
        System.setProperty("serverId.mapping.file", mapping.toString());
    }

    private String status(String... options) {
        // The tool takes host, port and a server list first, then the options.
        String[] args = new String[3 + options.length];
        args[0] = host;
        args[1] = Integer.toString(mgmt);
        args[2] = "server1 server2";
        System.arraycopy(options, 0, args, 3, options.length);
        // System.out is swapped for a buffer and restored in finally, even when main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            GatewayStatus.main(args);
        } finally {
            System.setOut(stdout);
        }
        return captured.toString();
    }

    @Test
    void summaryCountsTheConnectionsByTypeAndServer() {
        String summary = status("-maxconns", "10", "20", "30");
        // The uptime prefix 00:00:0 holds only while the proxy has run for under ten seconds.
        assertTrue(summary.startsWith("\nTotal connections: 2\nRouter security: standard\nServer uptime: 00:00:0"), summary);
        assertTrue(summary.contains("\nAIP Connections (1/10)\n - " + far + " (1)\n\nWebSocket Connections (0/30)\n\n"
            + "HTTP Connections (1/20)\n - app-server-1 (1)\n"), summary);
        // With maximums 10, 20 and 30, one TCC connection and one HTTP connection, the free counts
        // are 10-1=9, 20-1=19 and 30-0=30.
        assertEquals("0;2;1;0;0;9;19;30;STD\n", status("-maxconns", "10", "20", "30", "-delimiter", ";"));
        String xml = status("-maxconns", "10", "20", "30", "-xml");
        assertTrue(xml.contains("<aipConnection>") && xml.contains("<name>" + far + "</name>"), xml);
        assertTrue(xml.contains("<freeHttp>19</freeHttp>"), xml);
        // Without -maxconns the output names MISSING_MAXCONNS.
        assertTrue(status().contains("MISSING_MAXCONNS"));
    }

    @Test
    void allListsEveryConnectionWithItsInfo() {
        String all = status("-all");
        assertTrue(all.contains("Id: " + tccId + "\nClient IP: 127.0.0.1\nDestination: " + far + "\n"), all);
        assertTrue(all.contains("Type: TCC\nClient in: 0\nClient out: 0\nToken: "), all);
        assertTrue(all.contains("Id: " + httpId + "\nClient IP: 127.0.0.1\nDestination: app-server-1\n"), all);
        assertTrue(all.contains("Type: HTTP\n") && all.contains("User agent: tester\n"), all);
        // The cookie from the request must not show up anywhere in the listing.
        assertFalse(all.contains("balanceid"), all);
        String delimited = status("-all", "-delimiter", "|");
        assertTrue(delimited.contains(httpId + "|127.0.0.1|app-server-1|"), delimited);
        assertTrue(delimited.contains("|HTTP|"), delimited);
        // The user agent ends the delimited HTTP line, right after an n/a field.
        assertTrue(delimited.contains("|n/a|tester\n"), delimited);
        String xml = status("-all", "-xml");
        assertTrue(xml.contains("<User-Agent>tester</User-Agent>"), xml);
    }

    @Test
    void filtersPickConnectionsByServerClientTypeAndTime() {
        assertTrue(status("-server", far).contains("Id: " + tccId + "\n"));
        // A trailing * matches any ending: the far name with its last character swapped for *
        // still selects the router connection.
        assertTrue(status("-server", far.substring(0, far.length() - 1) + "*").contains("Id: " + tccId + "\n"));
        assertEquals("", status("-server", "elsewhere"));
        String client = status("-client", "127.0.0.*");
        assertTrue(client.contains("Id: " + tccId + "\n") && client.contains("Id: " + httpId + "\n"), client);
        assertEquals("", status("-client", "10.0.0.1"));
        String tcc = status("-type", "TCC");
        assertTrue(tcc.contains("Id: " + tccId + "\n") && !tcc.contains("Id: " + httpId + "\n"), tcc);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        long now = System.currentTimeMillis();
        // -time takes a start and an end in the default locale's medium date-time format. A window
        // around now holds both connections, and a window wholly in the future holds none.
        String hour = status("-time", format.format(new Date(now - 3600000)), format.format(new Date(now + 3600000)));
        assertTrue(hour.contains("Id: " + tccId + "\n") && hour.contains("Id: " + httpId + "\n"), hour);
        assertEquals("", status("-time", format.format(new Date(now + 3600000)), format.format(new Date(now + 7200000))));
    }

    @Test
    void summaryCountsTheHistoryOfARemovedServiceAndSkipsItsRoute() {
        // Passing null removes the router service. The total stays 2 while the AIP count drops to
        // 0 and its free count returns to 10.
        proxy.reinitializeService("router", null, config);
        String summary = status("-maxconns", "10", "20", "30", "-delimiter", ";");
        assertTrue(summary.startsWith("0;2;0;0;0;10;19;30;"), summary);
    }

    @Test
    void aGatewayWhoseCertificateNamesAnotherHostIsRefused() {
        // The certificate names localhost, so reaching the gateway by this address must yield no
        // listing, whether the tool prints an error or throws.
        host = "127.0.0.1";
        String report;
        try {
            report = status("-all");
        } catch (RuntimeException e) {
            report = e.toString();
        }
        assertFalse(report.contains("Id: " + tccId + "\n"), report);
    }
}
