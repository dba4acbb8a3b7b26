/*
 * Serves the management interface over channels accepted from its sub-service. For each channel a
 * Request reads until the blank line that ends the HTTP head, picks a command by the request URI,
 * writes that command's response and closes. Request is its own completion Runnable, so run() is
 * re-entered after every read and after the write, and it tells the two apart by the answered
 * flag. The configuration map given to initialize() is kept and passed to every command, which
 * finds the proxy, services and routes there.
 */
package async.channel.reflection;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.reflection.commands.CloseRouteConnectionCommand;
import async.channel.reflection.commands.GlobalConnectionListCommand;
import async.channel.reflection.commands.HistoryConnectionListCommand;
import async.channel.reflection.commands.RouteListCommand;
import async.channel.reflection.commands.ServiceListCommand;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import proxy.Proxy;

/**
 * The management interface: answers one HTTP GET per connection from its sub-service with the
 * proxy's listings, then closes the connection. Routes don't listen on it.
 */
public class AsyncReflectionChannelService extends AsyncConcurrentSubChannelService {

    private static final Logger log = Logger.getLogger(AsyncReflectionChannelService.class.getName());
    /**
     * The whole head must fit here; once the buffer is full, whatever has been read is answered
     * even without the blank line.
     */
    private static final int MAX_REQUEST_SIZE = 8192;
    /**
     * Matches e.g. "/route/3/connection/7/close" as a whole string, but not a path with an extra
     * segment or an empty id, since each id needs one or more non-slash characters.
     */
    private static final String CLOSE_URI_RE = "/route/[^/]+/connection/[^/]+/close";

    /**
     * The configuration map from initialize(); answer() reads the proxy from it and hands it to
     * the commands, so it must be set before any request arrives.
     */
    private Map<String, Object> idMap;

    /**
     * Reads the request head, then writes the answer and closes.
     */
    private final class Request implements Runnable {
        private final AsyncChannel channel;
        /**
         * One buffer per request; each read appends after the buffer's position, so the head
         * accumulates across reads.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(MAX_REQUEST_SIZE);
        private AsyncOp op;
        /**
         * False while the head is being read and true once the write has started; the run() after
         * that write only closes.
         */
        private boolean answered = false;

        Request(AsyncChannel channel) {
            this.channel = channel;
        }

        void read() {
            // The read's completion calls run() on this Request.
            op = channel.input().read(this, buffer);
            op.start();
        }

        public void run() {
            // A read that ended or failed (status not 0) falls through to close without an answer;
            // after the answer, every write outcome also closes.
            if (!answered && op.status() == 0) {
                // ISO-8859-1 maps each byte to one char, so the string always has exactly
                // buffer.position() chars, whatever bytes arrived.
                String head = new String(buffer.array(), 0, buffer.position(), StandardCharsets.ISO_8859_1);
                // Reads again until CR LF CR LF appears; when the buffer is full, the partial head
                // is answered anyway.
                if (!head.contains("\r\n\r\n") && buffer.hasRemaining()) {
                    read();
                    return;
                }
                answered = true;
                // For "GET /route HTTP/1.1" the split gives "GET", "/route", "HTTP/1.1", so the
                // URI is the second token; a head with a single token yields the empty URI, which
                // gets a 404.
                String [] requestLine = head.split("\\s+");
                String uri = (requestLine.length > 1) ? requestLine[1] : "";
                log.log(Level.FINE, "request {0}", uri);
                // The answer is encoded as UTF-8, and the output op writes all of it before run()
                // is called again.
                op = channel.output().write(this, StandardCharsets.UTF_8.encode(answer(uri)));
                op.start();
                return;
            }
            try {
                channel.close();
            } catch (IOException ioe) {
                log.log(Level.FINER, "{0}", ioe.toString());
            }
        }
    }

    public AsyncReflectionChannelService(Runnable onCompletion) {
        super(onCompletion);
    }

    /**
     * Chooses by exact URI match, so a query string or a trailing slash leaves the URI unmatched
     * and yields 404. A fresh table per request keeps rows from piling up across requests.
     */
    private CharBuffer answer(String uri) {
        ReflectionDataTable table = new ReflectionDataTable();
        if (uri.equals("/")) {
            // The root page shows only the uptime of the proxy stored under "_proxy".
            Proxy proxy = (Proxy) idMap.get("_proxy");
            return CharBuffer.wrap("HTTP/1.1 200 OK\r\n\r\n<html><head><title>Routing Proxy</title></head><body>"
                    + "Server Uptime: " + proxy.getUptime() + "<br></body></html>");
        } else if (uri.equals("/connection")) {
            return new GlobalConnectionListCommand(uri, idMap, table).execute();
        } else if (uri.equals("/connection/history")) {
            return new HistoryConnectionListCommand(uri, idMap, table).execute();
        } else if (uri.equals("/service")) {
            return new ServiceListCommand(uri, idMap, table).execute();
        } else if (uri.equals("/route")) {
            return new RouteListCommand(uri, idMap, table).execute();
        } else if (uri.matches(CLOSE_URI_RE)) {
            return new CloseRouteConnectionCommand(uri, idMap, table).execute();
        }
        return HTTPErrorReporter.createErrorReport(404, "Not Found", "No resource " + uri);
    }

    @Override
    protected boolean subChannelAccepted(AsyncChannel subAccepted) {
        // Returns once the first read has started; from here the Request holds the channel until
        // it closes it.
        new Request(subAccepted).read();
        return true;
    }

    @Override
    protected boolean startListener(ListenOp listener) {
        return false;
    }

    @Override
    protected boolean cancelListener(ListenOp listener) {
        return false;
    }

    @Override
    public AsyncListenOp listen(Runnable onCompletion, String binding) {
        return null;
    }

    @Override
    public void initialize(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException {
        super.initialize(configuration, lookup);
        // Keeps the same map object rather than a copy, so the commands see its contents as they
        // are at each request.
        idMap = lookup;
    }

    @Override
    public String toString() {
        // Shows the sub-service, its binding when one is set, and then this layer's name.
        return subService + (subBinding != null ? ":" + subBinding : "") + " <- Reflection";
    }
}
