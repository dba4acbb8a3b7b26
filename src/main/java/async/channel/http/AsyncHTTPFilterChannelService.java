/*
 * Sorts channels accepted from the sub service by how their input begins. Each channel gets a
 * ReadHeaderOp that reads up to maxHeaderSize bytes within readHeaderTimeout and marks the input
 * as a plain HTTP request, a websocket upgrade, or neither. When the op completes, its replay
 * channel goes to the listener for binding "*" (HTTP), "websocket", or null for neither, and is
 * closed if no listener takes it. For HTTP requests, the User-Agent and a balancer cookie value
 * are attached to the channel's input. initialize reads the optional timeout, minBytes and
 * maxHeaderSize settings.
 */
package async.channel.http;

import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.channel.websocket.Websocket;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncHTTPFilterChannelService extends AsyncMultiplexedChannelService {

    private static final Logger log = Logger.getLogger(AsyncHTTPFilterChannelService.class.getName());

    class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp
        implements Runnable {
        
        private final Charset charset = Charset.forName("ASCII");
        
        ReadHeaderOp(AsyncChannel channel) {
            // The superclass gets a null completion task, and completion(this) sets it afterwards,
            // because this cannot be passed to a superclass constructor. Timeout and size are read
            // at construction, so later configuration affects only new readers.
            super(null, dispatcher, readHeaderTimeout, channel, maxHeaderSize);
            this.readChannel = channel;
            completion(this);
        }
        
        final private AsyncChannel readChannel;
        
        private boolean isHttp = false;
        private boolean isWebsocket = false;
        
        private boolean isHttp() {
            return isHttp;
        }
        
        private boolean isWebsocket() {
            return isWebsocket;
        }
        
        @Override
        protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
            // Decoding consumes the buffer's remaining bytes, so position then equals limit, which
            // the capacity check below relies on. For example, "GET / HTTP/1.1\r\n..." splits into
            // "GET", "/", "HTTP/1.1".
            final String msg = charset.decode(buffer).toString();
            final String [] tokens = msg.split("\\s");
            
            // minimal HTTP/1.1 request line is METHOD URI HTTP-MAJOR.HTTP-MINOR
            if ((tokens.length >= 3) && tokens[2].matches("HTTP/\\d\\.\\d")) {
                // The upgrade pattern must match the whole text read so far, and it is tried
                // before the blank-line test, so an upgrade request is classed as websocket rather
                // than HTTP.
                if (Websocket.UPGRADE_HEADER_RE.matcher(msg).matches()) {
                    isWebsocket = true;
                    return;
                }
                // A request counts as HTTP only once the blank line ending the header has arrived;
                // until then the code falls through and waits for more bytes.
                if (msg.contains("\r\n\r\n")) {
                    log.log(Level.FINER, "HTTP request: {0} {1} {2}", tokens);
                    isHttp = true;
                    readChannel.input().setAdditionalInfo(getInfo(msg));
                    return;
                }
            } else {
                // With minBytes set to 16, for example, more than 16 bytes without a matching
                // request line ends the search; a value of 0 turns this cutoff off.
                if ((minRequestLineBytes > 0) &&
                    (buffer.limit() > minRequestLineBytes)) {
                    log.finest("no HTTP header found: no match after min # bytes");
                    isHttp = false;
                    return;
                }
                
                // might be a malformed request line, try again later
                // if header so far has only non-whitespace characters
                
                if ((tokens.length > 3) ||
                    msg.contains("\n")) {
                    // More than three tokens or a line break means the request line is complete
                    // and did not match. "GET /ind" has two tokens and no newline, so it waits for
                    // more input.
                    log.finest("no HTTP header found: failed request line match");
                    isHttp = false;
                    return;
                }
            }
            
            // With no decision made and room left in the buffer, BufferUnderflowException defers
            // the decision to more input. A full buffer only logs, leaving both flags false, so
            // the channel gets the null binding.
            if (buffer.position() < buffer.capacity()) {
                throw new BufferUnderflowException();
            } else {
                log.log(Level.WARNING, "HTTP request header exceeded max size of {0} bytes", buffer.capacity());
            }
        }
        
        private HashMap<String,String> getInfo(String msg) {
            int end;
            int start;
            
            HashMap<String,String> info = new HashMap<String,String>();
            
            start = msg.indexOf(HEADER_USERAGENT);
            if (start >= 0) {
                end = msg.indexOf("\n", start);
                if (end < 0) {
                    end = msg.length();
                }
                // Skips the name and ": ", and drops the trailing '\r'. Example: "User-Agent:
                // curl\r\n" gives "curl", and an empty value, "User-Agent:\r\n", gives "". The
                // match is case-sensitive.
                info.put(HEADER_USERAGENT, msg.substring(Math.min(start + HEADER_USERAGENT.length() + 2, end - 1), end - 1));
            }
            
            // The cookie value ends at a ';' that comes before the next '\r', and otherwise at
            // that '\r'. For example, "balanceid=balanceworker.w1; a=b\r\n" yields "w1", stored
            // under the key balanceid.
            start = msg.indexOf(HEADER_BALANCER_COOKIE);
            if (start >= 0) {
                int e = msg.indexOf(";", start);
                int p = msg.indexOf("\r", start);
                end = (e >= 0 && (e < p)) ? e : p;
                if (end < 0) {
                    end = msg.length();
                }
                info.put(HEADER_BALANCEID, msg.substring(start + HEADER_BALANCER_COOKIE.length(), end));
            }
            
            return info;
        }
        
        @Override
            public void run() {
            onReadHeaderComplete(this);
        }
    }

    /**
     * ReadHeaderOps still running; each one is removed when its header read completes.
     */
    private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();

    public AsyncHTTPFilterChannelService(Runnable onCompletion) {
        super(onCompletion);
    }
    
    private synchronized void onReadHeaderComplete(ReadHeaderOp hop) {
        readers.remove(hop);
        
        String binding = null;
        if (hop.isHttp()) 
            binding = HTTP_BINDING;
        else if (hop.isWebsocket()) 
            binding = WEBSOCKET_BINDING;
        log.log(Level.FINE, "selected binding: {0}", binding);
        
        // A null binding is passed for input that is neither HTTP nor websocket. If no listener
        // takes the replay channel, the channel is closed, and a failure to close is only logged.
        if (! addAcceptedToListener(binding, hop.getReplayChannel(), null)) 
        {
            log.finer("no listener for selected binding");
            try { hop.getReplayChannel().close(); } 
            catch (IOException ioe) { log.log(Level.FINER, "{0}", ioe.toString()); }
        }
    }

    @Override
    protected boolean subChannelAccepted(AsyncChannel accepted) {
        boolean success = false;
        
        // create and start a ReadHeaderOp to find the binding.
        // we return true on success so the superclass is off the hook
        
        ReadHeaderOp reader = new ReadHeaderOp(accepted);
        // ArrayList.add always returns true, so the reader is always started and the channel stays
        // with it.
        success = readers.add(reader);
        if (success)
            reader.start();
        return success;
    }

    @Override
    public AsyncListenOp listen(Runnable onCompletion, String address) {
        // "http" is an alias for "*". Null, "*" and "websocket" get a listener; any other address
        // gets null.
        if (address != null && address.equals(ALT_HTTP_BINDING)) 
            address = HTTP_BINDING;
        if (address == null || (address.equals(HTTP_BINDING) || address.equals(WEBSOCKET_BINDING)))
            return new ListenOp(onCompletion, address);
        return null;
    }

    @Override
    public void initialize(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException {
        super.initialize(configuration, lookup);
        
        // Each setting is optional and keeps its default when absent; a value that does not parse
        // throws XMLConfigurationException.
        String elemText = XMLConfigurationUtils.getUniqueElementText(configuration, "timeout");
        if (elemText != null) {
            try {
                readHeaderTimeout = Long.parseLong(elemText);
            } catch (NumberFormatException nfe) {
                log.log(Level.INFO, "Invalid timeout value: {0}", elemText);
                throw new XMLConfigurationException("Invalid timeout value: " + elemText, configuration);
            }
        }

        elemText = XMLConfigurationUtils.getUniqueElementText(configuration, "minBytes");
        if (elemText != null) {
            try {
                minRequestLineBytes = Integer.parseInt(elemText);
            } catch (NumberFormatException nfe) {
                log.log(Level.INFO, "Invalid minBytes value: {0}", elemText);
                throw new XMLConfigurationException("Invalid minBytes value: " + elemText, configuration);
            }
        }

        elemText = XMLConfigurationUtils.getUniqueElementText(configuration, "maxHeaderSize");
        if (elemText != null) {
            try {
                maxHeaderSize = Integer.parseInt(elemText);
            } catch (NumberFormatException nfe) {
                log.log(Level.INFO, "Invalid maxHeaderSize value: {0}", elemText);
                throw new XMLConfigurationException("Invalid maxHeaderSize value: " + elemText, configuration);
            }
        }
    }

    @Override
    public String toString() {
        return subService + (subBinding != null ? ":" + subBinding : "") +  " <- HTTPFilter";
    }

    private static final String HTTP_BINDING = "*";
    private static final String ALT_HTTP_BINDING = "http";
    private static final String WEBSOCKET_BINDING = "websocket";
    private static final String HEADER_USERAGENT = "User-Agent";
    private static final String HEADER_BALANCER_COOKIE = "balanceid=balanceworker.";
    private static final String HEADER_BALANCEID = "balanceid";

    /**
     * Defaults: minBytes 0 turns off the early cutoff, the read timeout is 30000, and headers are
     * read up to 8192 bytes.
     */
    private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;
    private static final long DEFAULT_READHEADER_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_MAX_HEADER_SIZE = 8192;

    private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;
    private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;
    private int maxHeaderSize = DEFAULT_MAX_HEADER_SIZE;
}
