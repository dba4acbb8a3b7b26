/*
 * Runs the HTTPFilterService over a socket service and checks which route it picks for a
 * connection. startFilter builds three routes on the same filter service: one with binding "*",
 * one with binding "websocket" and one with no binding. Each route goes to its own server, whose
 * reply starts with a tag, so the tag on a reply names the route used. The settings string is
 * added inside the filter service element.
 */
package async.channel.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import proxy.Connection;
import proxy.ProxyTestSupport;

class HTTPFilterTest extends ProxyTestSupport {

    private int port;

    private void startFilter(String settings) throws Exception {
        port = freePort();
        String routes = "";
        // Each pair is a route's binding element and the tag its server sends back.
        String[][] bindings = {{"<binding>*</binding>", "http "}, {"<binding>websocket</binding>", "ws "}, {"", "raw "}};
        for (String[] b : bindings) {
            routes += "<route><service id=\"web\">" + b[0] + "</service><client id=\"out\"><address>localhost:"
                + server(b[1]) + "</address></client></route>";
        }
        start("<proxy><services><service id=\"tcp\" class=\"SocketService\"/>"
            + "<service id=\"web\" class=\"HTTPFilterService\"><subService id=\"tcp\"><binding>127.0.0.1:" + port
            + "</binding></subService>" + settings + "</service></services>"
            + "<clients><client id=\"out\" class=\"SocketClient\"/></clients><routes>" + routes + "</routes></proxy>");
    }

    @Test
    void anHttpRequestGoesToTheStarRouteWithItsUserAgent() throws Exception {
        startFilter("");
        String request = "GET / HTTP/1.1\r\nHost: x\r\nUser-Agent: tester/1.0\r\n"
            + "Cookie: a=b; balanceid=balanceworker.w1; c=d\r\n\r\n";
        Socket s = connect(port);
        send(s, request);
        // The whole request comes back after the tag, so the bytes the filter read while
        // inspecting the request are passed on.
        assertEquals("http " + request, receive(s, 5 + request.length()));
        // The filter stores headers on the connection: User-Agent as sent, and balanceid as the
        // part of that cookie after "balanceworker.", here w1.
        Connection c = proxy.getRoutes().get(0).getRunningConnections().get(0);
        assertEquals("tester/1.0", c.getAdditionalInfo().get("User-Agent"));
        assertEquals("w1", c.getAdditionalInfo().get("balanceid"));

        String empty = "GET / HTTP/1.1\r\nUser-Agent:\r\n\r\n";
        s = connect(port);
        send(s, empty);
        assertEquals("http " + empty, receive(s, 5 + empty.length()));
        // A header with no value is stored as the empty string; this is the route's second running
        // connection.
        assertEquals("", proxy.getRoutes().get(0).getRunningConnections().get(1).getAdditionalInfo().get("User-Agent"));
    }

    @Test
    void aWebsocketUpgradeGoesToTheWebsocketRoute() throws Exception {
        startFilter("");
        String request = "GET /chat HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n";
        Socket s = connect(port);
        send(s, request);
        assertEquals("ws " + request, receive(s, 3 + request.length()));
    }

    @Test
    void anythingElseGoesToTheRouteWithNoBinding() throws Exception {
        // With minBytes 8, neither a 16-byte string without spaces nor a short line of two words
        // is taken as HTTP.
        startFilter("<minBytes>8</minBytes>");
        Socket s = connect(port);
        send(s, "notanhttprequest");
        assertEquals("raw notanhttprequest", receive(s, 20));
        s = connect(port);
        send(s, "two words\n");
        assertEquals("raw two words\n", receive(s, 14));
    }

    @Test
    void aHeaderOverTheMaximumSizeIsNotHttp() throws Exception {
        // This 49-byte header is valid HTTP but longer than 32 bytes, so it falls to the route
        // with no binding.
        startFilter("<maxHeaderSize>32</maxHeaderSize>");
        String request = "GET / HTTP/1.1\r\nHost: a-rather-long-host-name\r\n\r\n";
        Socket s = connect(port);
        send(s, request);
        assertEquals("raw " + request, receive(s, 4 + request.length()));
    }

    @Test
    void theTimeoutEndsTheWaitForASilentClient() throws Exception {
        startFilter("<timeout>200</timeout>");
        // A client that sends nothing goes to the no-binding route once the 200 ms timeout passes,
        // and that route's server writes its tag unprompted.
        assertEquals("raw ", receive(connect(port), 4));
    }
}
