/*
 * Tests the RouterService, which reads a request made of two four-byte integers, a magic value and
 * a token length, followed by the token. It answers with an eight-byte reply and, on success,
 * relays the rest to the route and records a digest of the token. It also tests the RouterClient,
 * which writes its configured token as a fixed 64-byte block before the relayed bytes.
 */
package async.channel.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import proxy.ProxyTestSupport;
import proxy.TokenMapping;

class RouterTest extends ProxyTestSupport {

    /**
     * The eight-byte reply that precedes relayed data after an accepted request.
     */
    private static final String CONNECTED = "SgdG\0\0\0\0";

    private int startRouter() throws Exception {
        int port = freePort();
        start("<proxy><services><service id=\"tcp\" class=\"SocketService\"/>"
            + "<service id=\"router\" class=\"RouterService\"><subService id=\"tcp\"><binding>127.0.0.1:" + port
            + "</binding></subService></service></services><clients><client id=\"out\" class=\"SocketClient\"/></clients>"
            + "<routes><route><service id=\"router\"/><client id=\"out\"><address>localhost:" + server("server ")
            + "</address></client></route></routes></proxy>");
        return port;
    }

    /**
     * DataOutputStream writes the integers big-endian; length is sent as given and not taken from
     * token, so a test can claim more bytes than follow.
     */
    private Socket request(int port, int magic, int length, String token) throws Exception {
        Socket s = connect(port);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(magic);
        out.writeInt(length);
        out.write(token.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return s;
    }

    @Test
    void aValidRequestIsAnsweredConnectedAndRelayedWithItsTokenDigest() throws Exception {
        int port = startRouter();
        Socket s = request(port, 0x53676447, 5, "hello");
        send(s, "after the token");
        // That is 8 bytes of reply, then the 22 bytes of "server after the token".
        assertEquals(CONNECTED + "server after the token", receive(s, 8 + 22));
        // The expected digest is the Base64 text of the token's SHA-1 hash; TokenMapping computes
        // the same value and holds a mapping for it.
        String digest = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest("hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals(digest, proxy.getRoutes().get(0).getRunningConnections().get(0)
            .getAdditionalInfo().get(TokenMapping.TOKEN));
        assertEquals(digest, TokenMapping.getTokenDigest("hello".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(TokenMapping.getInstance().getMapping(digest));
    }

    @Test
    void badRequestsAreAnsweredWithTheirStatusAndClosed() throws Exception {
        int port = startRouter();
        // A wrong magic gets status 1, and a length of 32769, one past 32 KiB, gets status 2. A
        // length of 10 with only 5 token bytes before end of input also gets 2; each reply is read
        // to end of stream.
        assertEquals("SgdG\0\0\0\1", receiveAll(request(port, 0x12345678, 5, "")));
        assertEquals("SgdG\0\0\0\2", receiveAll(request(port, 0x53676447, 32 * 1024 + 1, "")));
        Socket shortToken = request(port, 0x53676447, 10, "short");
        shortToken.shutdownOutput();
        assertEquals("SgdG\0\0\0\2", receiveAll(shortToken));
    }

    private int startRouterClient(String token) throws Exception {
        int port = freePort();
        start("<proxy><services><service id=\"tcp\" class=\"SocketService\"/></services>"
            + "<clients><client id=\"out\" class=\"SocketClient\"/><client id=\"router\" class=\"RouterClient\">"
            + "<subClient id=\"out\"/><token>" + token + "</token></client></clients>"
            + "<routes><route><service id=\"tcp\"><binding>127.0.0.1:" + port + "</binding></service>"
            + "<client id=\"router\"><address>localhost:" + server("") + "</address></client></route></routes></proxy>");
        return port;
    }

    @Test
    void theRouterClientSendsItsTokenAsA64ByteBlockBeforeTheRelayedBytes() throws Exception {
        // The token "abc" fills 3 bytes and 61 zero bytes pad it to 64, so the 4 data bytes make
        // 68.
        Socket s = connect(startRouterClient("abc"));
        send(s, "data");
        assertEquals("abc" + "\0".repeat(61) + "data", receive(s, 68));
    }

    @Test
    void aTokenOver64BytesFailsTheConnect() throws Exception {
        // Thirty-three copies of a character that takes two bytes in UTF-8 make 66 bytes, over the
        // block; the client connection ends with nothing sent back.
        Socket s = connect(startRouterClient("\u00e9".repeat(33)));
        assertEquals("", receiveAll(s));
    }
}
