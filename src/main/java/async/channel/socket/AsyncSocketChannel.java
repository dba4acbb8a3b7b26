/*
 * Wraps a non-blocking SocketChannel as an AsyncChannel. Each read or write creates an op whose
 * start() tries the I/O directly. When no progress is possible, start() asks the dispatcher for a
 * select on the socket with the op itself as completion. The op's run() then calls start() again,
 * or completes with the select's status. Completions run on the dispatcher's executor. Two
 * package-level helpers parse host:port strings and fetch the dispatcher from the configuration
 * map for the socket client.
 */
package async.channel.socket;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelInput;
import async.channel.AsyncChannelOutput;
import async.channel.AsyncReadOp;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A non-blocking TCP connection. Each op tries its I/O at once, and while it cannot go on it waits
 * for the socket to become ready through the dispatcher's select.
 */
public class AsyncSocketChannel extends AsyncChannel {

    private static final Logger log = Logger.getLogger(AsyncSocketChannel.class.getName());

    private final SocketChannel channel;
    /**
     * Supplies both the select ops and the executor on which every op's completion runs.
     */
    private final AsyncDispatcher dispatcher;

    /**
     * The input and the output each create a new op per call and keep no state of their own.
     */
    private final AsyncChannelInput input = new AsyncChannelInput() {
        public AsyncReadOp read(Runnable onCompletion, ByteBuffer buffer) {
            return new ReadOp(onCompletion, buffer);
        }
    };

    private final AsyncChannelOutput output = new AsyncChannelOutput() {
        public AsyncWriteOp write(Runnable onCompletion, ByteBuffer buffer) {
            return new WriteOp(onCompletion, buffer);
        }
    };

    private final class ReadOp extends AsyncReadOp implements Runnable {
        private final ByteBuffer buffer;
        /**
         * The select op of the latest wait; null until the op has waited, which cancel() checks.
         */
        private AsyncOp select;

        ReadOp(Runnable onCompletion, ByteBuffer buffer) {
            super(onCompletion);
            this.buffer = buffer;
        }

        public void start() {
            try {
                // Reads what the socket has now into the buffer's remaining space; 0 means nothing
                // is ready yet and -1 means end of stream.
                int n = channel.read(buffer);
                if (n == 0) {
                    // run() retries the read when this select completes.
                    select = dispatcher.select(this, channel, SelectionKey.OP_READ);
                    select.start();
                } else {
                    // E.g. n = 120 completes with 0 with the bytes in buffer, and n = -1 completes
                    // with -1, end of stream.
                    complete(n > 0 ? 0 : -1);
                }
            } catch (IOException e) {
                log.log(Level.FINER, "read: {0}", e.toString());
                // An I/O error completes with -3, which AsyncStatus names "error".
                complete(-3);
            }
        }

        public void run() {
            // A select that ended with any status but 0, e.g. -2 after cancel(), ends this op with
            // that same status.
            if (select.status() == 0) {
                start();
            } else {
                complete(select.status());
            }
        }

        /**
         * Only a waiting op has a select to cancel; an op that has not waited is left to complete
         * on its own.
         */
        public void cancel() {
            if (select != null) {
                select.cancel();
            }
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    private final class WriteOp extends AsyncWriteOp implements Runnable {
        private final ByteBuffer buffer;
        private AsyncOp select;

        WriteOp(Runnable onCompletion, ByteBuffer buffer) {
            super(onCompletion);
            this.buffer = buffer;
        }

        public void start() {
            try {
                // Loops while the socket accepts bytes, so a large buffer goes out in several
                // write calls without any wait.
                while (buffer.hasRemaining()) {
                    if (channel.write(buffer) == 0) {
                        // The socket takes no more for now; when writable, run() resumes from the
                        // buffer's position.
                        select = dispatcher.select(this, channel, SelectionKey.OP_WRITE);
                        select.start();
                        return;
                    }
                }
                // Completes with 0 only once every byte has been written; an empty buffer
                // completes at once.
                complete(0);
            } catch (IOException e) {
                log.log(Level.FINER, "write: {0}", e.toString());
                complete(-3);
            }
        }

        public void run() {
            if (select.status() == 0) {
                start();
            } else {
                complete(select.status());
            }
        }

        public void cancel() {
            if (select != null) {
                select.cancel();
            }
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    AsyncSocketChannel(SocketChannel channel, AsyncDispatcher dispatcher) {
        this.channel = channel;
        this.dispatcher = dispatcher;
    }

    /**
     * Reads a binding or an address of the form host:port.
     */
    static InetSocketAddress address(String hostPort) {
        // lastIndexOf keeps colons inside the host, so "::1:8080" gives host "::1" and port 8080.
        int colon = (hostPort == null) ? -1 : hostPort.lastIndexOf(':');
        if (colon < 0) {
            // A null or colon-less string throws IllegalArgumentException, as do a port that is
            // not a number (NumberFormatException is a subclass) and a port outside 0 to 65535.
            throw new IllegalArgumentException("Not a host:port address: " + hostPort);
        }
        // The InetSocketAddress constructor tries to resolve the host name; if resolution fails,
        // an unresolved address is still returned.
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /**
     * The running dispatcher that the start class puts into the configuration map.
     */
    static AsyncDispatcher dispatcher(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException {
        // The same key the multiplexed service reads; the element is used only in the error
        // message.
        AsyncDispatcher dispatcher = (AsyncDispatcher) lookup.get("_dispatcher");
        if (dispatcher == null) {
            throw new XMLConfigurationException("Internal error: No dispatcher found", configuration);
        }
        return dispatcher;
    }

    public AsyncChannelInput input() {
        return input;
    }

    public AsyncChannelOutput output() {
        return output;
    }

    public void close() throws IOException {
        channel.close();
    }

    public InetSocketAddress remoteAddress() {
        // Null when the socket is not connected; the cast holds because a TCP socket's remote
        // address is an InetSocketAddress.
        return (InetSocketAddress) channel.socket().getRemoteSocketAddress();
    }

    public String toString() {
        return channel.toString();
    }
}
