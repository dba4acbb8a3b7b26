/*
 * Puts a ReflectionService on a TLS service listening on the mgmt port, beside one plain TCP route
 * on port, and reads its plain-text management pages over HTTPS. The tests check the tab-separated
 * listings of services, routes and connections. They also check closing one connection by route
 * index and connection id, and the error statuses for bad paths.
 */
package async.channel.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import proxy.ProxyTestSupport;

class ReflectionTest extends ProxyTestSupport {

    private int mgmt;
    private int port;

    @BeforeEach
    void startProxy() throws Exception {
        mgmt = freePort();
        port = freePort();
        start("<proxy><services><service id=\"tcp\" class=\"SocketService\"/>"
            + "<service id=\"tls\" class=\"SSLService\"><subService id=\"tcp\"><binding>127.0.0.1:" + mgmt
            + "</binding></subService>" + keystoreElement() + "</service>"
            + "<service id=\"mgmt\" class=\"ReflectionService\"><subService id=\"tls\"/></service></services>"
            + "<clients><client id=\"out\" class=\"SocketClient\"/></clients><routes><route>"
            + "<service id=\"tcp\"><binding>127.0.0.1:" + port + "</binding></service>"
            + "<client id=\"out\"><address>localhost:" + server("") + "</address></client></route></routes></proxy>");
    }

    private String get(String path) throws Exception {
        // Each request uses a new TLS connection and reads to the end of stream, so the result is
        // the whole response.
        try (SSLSocket s = (SSLSocket) tlsContext().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), mgmt)) {
            s.setSoTimeout(5000);
            send(s, "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
            return receiveAll(s);
        }
    }

    @Test
    void listsTheProxysServicesRoutesAndConnections() throws Exception {
        Socket held = connect(port);
        // A round trip through the route makes sure the connection is running before the pages are
        // read.
        send(held, "x");
        receive(held, 1);
        // Uptime is matched as 00:00:0 and one digit, since the proxy started less than ten
        // seconds ago.
        assertTrue(get("/").matches("(?s)HTTP/1.1 200 .*Server Uptime: 00:00:0\\d<br>.*"), get("/"));
        String services = get("/service");
        assertTrue(services.startsWith("HTTP/1.1 200 Service List\r\n\r\n"
            + "Id\tClass\tUptime\tStatus\tSub service\tSub service class\n"), services);
        assertTrue(services.contains("\nmgmt\tReflectionService\t00:00:0"), services);
        assertTrue(services.contains("\trunning\ttls\tSSLService\n"), services);
        String routes = get("/route");
        // The route row holds index 0, uptime, service id, binding, client id and address, then
        // one running and one total connection.
        assertTrue(routes.matches("(?s).*\nId\tUptime\tService\tBinding\tClient\tAddress\tRunning\tTotal\n"
            + "0\t00:00:0\\d\ttcp\t127\\.0\\.0\\.1:" + port + "\tout\tlocalhost:\\d+\t1\t1\n"), routes);
        String connections = get("/connection");
        long id = proxy.getRoutes().get(0).getRunningConnections().get(0).getId();
        // A connection row starts with the id the route reports and gives both addresses as
        // resolved address, slash, host name and port.
        assertTrue(connections.matches("(?s).*\n" + id + "\t00:00:0\\d\t0\t\\d+\t127\\.0\\.0\\.1/localhost:\\d+"
            + "\t127\\.0\\.0\\.1/localhost:\\d+\t1\t1\t\\d+\n"), connections);
        assertTrue(get("/connection/history").endsWith("Route service\tTotal connections\ntcp\t1\n"));
    }

    @Test
    void closesAConnectionByRouteAndConnectionId() throws Exception {
        Socket held = connect(port);
        // Waits until the proxy has registered the accepted connection, since no data is exchanged
        // to prove it.
        await(() -> proxy.getRoutes().get(0).getRunningConnections().size() == 1);
        long id = proxy.getRoutes().get(0).getRunningConnections().get(0).getId();
        // The success reply repeats its status text as the body.
        assertEquals("HTTP/1.1 200 Connection with Id=" + id + " closed\r\n\r\nConnection with Id=" + id + " closed",
            get("/route/0/connection/" + id + "/close"));
        // The proxy has closed the client side, so the held socket reads end of stream.
        assertEquals(-1, held.getInputStream().read());
        // A non-numeric id gives 400; an unknown route index, an id already closed and an unknown
        // path each give their own 404.
        assertTrue(get("/route/0/connection/x/close").startsWith("HTTP/1.1 400 Bad Request"));
        assertTrue(get("/route/9/connection/1/close").startsWith("HTTP/1.1 404 Route Not Found"));
        assertTrue(get("/route/0/connection/" + id + "/close").startsWith("HTTP/1.1 404 Connection Not Found"));
        assertTrue(get("/nothing").startsWith("HTTP/1.1 404 Not Found"));
    }
}
