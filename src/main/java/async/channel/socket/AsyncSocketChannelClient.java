/*
 * Opens non-blocking TCP connections. connect() returns an op whose start() opens a socket and
 * begins connecting; if the connection is not made at once, the op waits on the dispatcher's
 * select for connect readiness and finishes in run(). On success it wraps the socket in an
 * AsyncSocketChannel and completes with 0. On any failure it closes the socket and completes with
 * -1, or with -2 when the wait was cancelled. initialize() must run first, since every op uses the
 * dispatcher it stores.
 */
package async.channel.socket;

import async.AsyncOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Makes TCP connections to addresses of the form host:port.
 */
public class AsyncSocketChannelClient extends AsyncChannelClient {

    private static final Logger log = Logger.getLogger(AsyncSocketChannelClient.class.getName());

    /**
     * Shared by all ops for their selects and as their completion executor.
     */
    private AsyncDispatcher dispatcher;

    private final class ConnectOp extends AsyncConnectOp implements Runnable {
        private final String address;
        private SocketChannel channel;
        private AsyncOp select;

        ConnectOp(Runnable onCompletion, String address) {
            super(onCompletion);
            this.address = address;
        }

        public void start() {
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                // A connection can succeed at once; otherwise connect() returns false, and the
                // connection is finished after OP_CONNECT readiness.
                if (channel.connect(AsyncSocketChannel.address(address))) {
                    connected();
                } else {
                    select = dispatcher.select(this, channel, SelectionKey.OP_CONNECT);
                    select.start();
                }
            } catch (IOException | IllegalArgumentException e) {
                failed(e);
            }
        }

        public void run() {
            // The select ended without readiness, e.g. cancelled; failed(null) logs no exception
            // and maps the status.
            if (select.status() != 0) {
                failed(null);
                return;
            }
            try {
                // Throws when the connection could not be made, e.g. refused, and failed() then
                // completes the op with -1.
                channel.finishConnect();
                connected();
            } catch (IOException e) {
                failed(e);
            }
        }

        private void connected() {
            // The socket now belongs to the new channel; the op does not close it.
            connected = new AsyncSocketChannel(channel, dispatcher);
            complete(0);
        }

        private void failed(Exception e) {
            log.log(Level.FINE, "connect to {0} failed: {1}", new Object[]{address, e});
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ioe) {
                log.log(Level.FINER, "{0}", ioe.toString());
            }
            // Only a cancelled select (-2) is reported as cancelled; every other failure,
            // including a select that ended with another code, becomes -1.
            complete(select != null && select.status() == -2 ? -2 : -1);
        }

        public void cancel() {
            // A connect that is not waiting has no select to cancel and completes on its own.
            if (select != null) {
                select.cancel();
            }
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    public AsyncConnectOp connect(Runnable onCompletion, String address) {
        return new ConnectOp(onCompletion, address);
    }

    /**
     * Needs only the dispatcher; the element is used just for the error message.
     */
    public void initialize(Element configuration, Map<String, Object> lookup) throws XMLConfigurationException {
        dispatcher = AsyncSocketChannel.dispatcher(configuration, lookup);
    }

    public String toString() {
        return "Socket";
    }
}
