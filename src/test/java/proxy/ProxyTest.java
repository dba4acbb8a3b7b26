/*
 * End-to-end tests of the proxy on plain TCP. tcpRoute builds one route from a socket service on a
 * port to a socket client with an address, inserting text as route attributes and as extra client
 * children. The tests cover relaying several connections, fallback addresses, and limits on
 * running connections set in XML, from a file or at run time. They also cover configuration
 * errors, cancelling a route and reloading a service from a file. As the expected replies show,
 * servers from server(prefix) write their prefix on connect and then echo.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ProxyTest extends ProxyTestSupport {

    /**
     * route goes inside the route start tag as attributes; client goes after address inside the
     * route's client element.
     */
    private String tcpRoute(int port, String address, String route, String client) {
        return "<proxy><services><service id=\"tcp\" class=\"SocketService\"/></services>"
            + "<clients><client id=\"out\" class=\"SocketClient\"/></clients>"
            + "<routes><route " + route + "><service id=\"tcp\"><binding>127.0.0.1:" + port + "</binding></service>"
            + "<client id=\"out\"><address>" + address + "</address>" + client + "</client></route></routes></proxy>";
    }

    /**
     * A connection counts as not served when the proxy accepts it but sends nothing back within
     * 500 ms; the bytes sent here are relayed later if the connection is released.
     */
    private static void assertNotServed(Socket s) throws IOException {
        send(s, "wait");
        s.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
        s.setSoTimeout(5000);
    }

    @Test
    void relaysSeveralConnectionsBothWaysUntilOneSideCloses() throws Exception {
        int echo = server("hi ");
        int port = freePort();
        start(tcpRoute(port, "localhost:" + echo, "", ""));
        Socket a = connect(port);
        Socket b = connect(port);
        send(a, "one");
        send(b, "two");
        // b is read first to show that the two connections are relayed independently.
        assertEquals("hi two", receive(b, 6));
        assertEquals("hi one", receive(a, 6));
        Route route = proxy.getRoutes().get(0);
        assertEquals(2, route.getRunningConnections().size());
        Connection c = route.getRunningConnections().get(0);
        // Addresses read as resolved address, slash, then the name as given; the server side keeps
        // the configured host name localhost.
        assertTrue(c.getClientAddress().startsWith("127.0.0.1/"), c.getClientAddress());
        assertEquals("127.0.0.1/localhost:" + echo, route.getRunningConnections().get(1).getServerAddress());

        a.close();
        // Closing one side ends only that connection; the route keeps serving b, and its total
        // still counts both.
        await(() -> route.getRunningConnections().size() == 1);
        send(b, "!");
        assertEquals("!", receive(b, 1));
        assertEquals(2, route.getTotalConnections());
    }

    @Test
    void usesTheFallbackWhenTheAddressCannotBeReached() throws Exception {
        int echo = server("fallback ");
        int port = freePort();
        // The primary address is a free port with nothing listening, so the connect fails and the
        // fallback is used; its server writes its prefix without being sent anything.
        start(tcpRoute(port, "localhost:" + freePort(), "", "<fallback>localhost:" + echo + "</fallback>"));
        Socket s = connect(port);
        assertEquals("fallback ", receive(s, 9));
    }

    @Test
    void closesTheClientWhenNoAddressCanBeReached() throws Exception {
        int port = freePort();
        start(tcpRoute(port, "localhost:" + freePort(), "", ""));
        // With no fallback the proxy closes the client, which reads end of stream.
        assertEquals(-1, connect(port).getInputStream().read());
    }

    @Test
    void maxConnectionsHoldsTheNextClientUntilOneCloses() throws Exception {
        int port = freePort();
        start(tcpRoute(port, "localhost:" + server("ok "), "", "") .replace("</client></route>",
                "</client><maxConnections>1</maxConnections></route>"));
        Socket first = connect(port);
        assertEquals("ok ", receive(first, 3));
        Socket second = connect(port);
        assertNotServed(second);
        first.close();
        // The held client's earlier "wait" was kept and is relayed once the first client closes.
        assertEquals("ok wait", receive(second, 7));
    }

    @Test
    void maxConnectionsFileLimitsTheRoute() throws Exception {
        Path limit = Files.createTempFile("max", ".txt");
        // The file holds the limit as text; a trailing newline is accepted.
        Files.writeString(limit, "1\n");
        int port = freePort();
        start(tcpRoute(port, "localhost:" + server("ok "), "maxConnectionsFile=\"" + limit + "\"", ""));
        assertEquals("ok ", receive(connect(port), 3));
        assertNotServed(connect(port));
    }

    @Test
    void aNonNumericLimitStopsTheStart() throws Exception {
        // A non-numeric limit, in the route element or in the limit file, fails the start with a
        // configuration error.
        XMLConfigurationException e = assertThrows(XMLConfigurationException.class, () ->
            start(tcpRoute(freePort(), "localhost:1", "", "").replace("</client></route>",
                "</client><maxConnections>ten</maxConnections></route>")));
        assertTrue(e.getMessage().startsWith("Max connections must be an integer value"), e.getMessage());

        Path limit = Files.createTempFile("max", ".txt");
        Files.writeString(limit, "ten\n");
        e = assertThrows(XMLConfigurationException.class, () ->
            start(tcpRoute(freePort(), "localhost:1", "maxConnectionsFile=\"" + limit + "\"", "")));
        assertTrue(e.getMessage().contains("must be an integer value"), e.getMessage());
    }

    @Test
    void configurationErrorsNameWhatIsWrong() throws Exception {
        String ok = tcpRoute(freePort(), "localhost:1", "", "");
        assertThrows(XMLConfigurationException.class, () -> start(ok.replace("SocketClient", "NoClient")),
            "Unknown client class: NoClient");
        XMLConfigurationException e = assertThrows(XMLConfigurationException.class,
            () -> start(ok.replace("<client id=\"out\"><address>", "<client id=\"nowhere\"><address>")));
        assertTrue(e.getMessage().startsWith("Unknown route client: nowhere"), e.getMessage());
        e = assertThrows(XMLConfigurationException.class,
            () -> start(ok.replace("<clients>", "<clients><client id=\"tcp\" class=\"SocketClient\"/>")));
        assertTrue(e.getMessage().startsWith("Client id duplicates existing id: tcp"), e.getMessage());
    }

    @Test
    void setMaxConnectionsPausesAndResumesARunningRoute() throws Exception {
        int port = freePort();
        start(tcpRoute(port, "localhost:" + server("ok "), "", ""));
        Route route = proxy.getRoutes().get(0);
        assertEquals("ok ", receive(connect(port), 3));
        // A limit of 0 stops new connections from being served while the route runs; raising the
        // limit serves the held one, along with its pending bytes.
        route.setMaxConnections(0);
        Socket held = connect(port);
        assertNotServed(held);
        route.setMaxConnections(5);
        assertEquals("ok wait", receive(held, 7));
    }

    @Test
    void aLimitSetOnAnUnlimitedRouteHoldsAndALowerOneWaitsForTheCountToFall() throws Exception {
        int port = freePort();
        start(tcpRoute(port, "localhost:" + server("ok "), "", ""));
        Route route = proxy.getRoutes().get(0);
        route.setMaxConnections(2);
        Socket a = connect(port);
        assertEquals("ok ", receive(a, 3));
        Socket b = connect(port);
        assertEquals("ok ", receive(b, 3));
        Socket c = connect(port);
        assertNotServed(c);
        // With the limit at 1, c can be served only when no connection runs, which is after both a
        // and b close; its two held "wait"s then arrive, 11 bytes with the prefix.
        route.setMaxConnections(1);
        assertNotServed(c);
        a.close();
        b.close();
        assertEquals("ok waitwait", receive(c, 11));
    }

    @Test
    void aCancelledRouteAcceptsNoMore() throws Exception {
        int port = freePort();
        start(tcpRoute(port, "localhost:" + server("ok "), "", ""));
        // A cancelled route serves no new clients, although the port still accepts them, as
        // assertNotServed needs.
        proxy.getRoutes().get(0).cancel();
        assertNotServed(connect(port));
    }

    @Test
    void reinitializeServiceRemovesARunningServiceThenLoadsItFromItsFile() throws Exception {
        int port = freePort();
        String web = "<service id=\"web\" class=\"HTTPFilterService\"><subService id=\"tcp\"><binding>127.0.0.1:"
            + port + "</binding></subService></service>";
        start("<proxy><services><service id=\"tcp\" class=\"SocketService\"/>" + web + "</services>"
            + "<clients/><routes/></proxy>");
        Path file = Files.createTempFile("web", ".xml");
        Files.writeString(file, web);
        // The service is listening before the first reload.
        connect(port).close();

        // With the service running, the call removes it: its config entry is gone and the port
        // soon refuses connections.
        proxy.reinitializeService("web", file.toString(), config);
        assertNull(config.get("web"));
        await(() -> {
            try {
                connect(port);
                return false;
            } catch (ConnectException refused) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });

        // With the service absent, the call loads it from the file, which holds just its element,
        // and it is started and listening again.
        proxy.reinitializeService("web", file.toString(), config);
        assertTrue(((async.channel.AsyncChannelService) config.get("web")).started());
        connect(port).close();
    }
}
