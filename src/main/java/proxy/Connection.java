/*
 * Pumps bytes between two channels with two Relay loops, one per direction, each owning its own 16
 * KiB buffer and alternating a read with a write. The loops and cancel all converge on end, whose
 * atomic flag lets it run once: it closes both channels and completes this op, and later calls
 * return at once. Byte counters and activity times are volatile fields written by the relays and
 * read by the getters. start must run once, taking the start date before the relays begin.
 */
package proxy;

import async.AsyncOp;
import async.AsyncUptimeOp;
import async.channel.AsyncChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relays bytes both ways between an accepted channel (the client side) and a connected channel
 * (the server side). It ends, closing both, when either side ends or fails, or on cancel().
 */
public class Connection extends AsyncUptimeOp {

    private static final Logger log = Logger.getLogger(Connection.class.getName());
    private static final AtomicLong nextId = new AtomicLong();
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Unique per connection within the process, counting from 1.
     */
    private final long id = nextId.incrementAndGet();
    private final AsyncChannel client;
    private final AsyncChannel server;
    private final Executor executor;
    private final AtomicBoolean ended = new AtomicBoolean();
    private String clientAddress;
    private String serverAddress;
    /**
     * Each counter has a single writer, the one relay that updates it, so the unsynchronized
     * additions do not race.
     */
    private volatile long clientBytesRead;
    private volatile long serverBytesWritten;
    private volatile long lastReadActivity;
    private volatile long lastWriteActivity;

    /**
     * Copies one direction: a read, then a write of all that was read, and again.
     */
    private final class Relay implements Runnable {
        private final AsyncChannel from;
        private final AsyncChannel to;
        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        private AsyncOp op;
        /**
         * True while op is the write, so run knows which step just completed.
         */
        private boolean writing;

        Relay(AsyncChannel from, AsyncChannel to) {
            this.from = from;
            this.to = to;
        }

        void read() {
            // Each read may fill the whole buffer from position 0.
            buffer.clear();
            writing = false;
            op = from.input().read(this, buffer);
            op.start();
        }

        public void run() {
            // Any negative status ends the whole connection with 0, not with the failing status.
            if (op.status() < 0) {
                end(0);
                return;
            }
            if (writing) {
                if (to == client) {
                    // Counts the full amount read, since the write was of all of it.
                    serverBytesWritten += buffer.limit();
                    lastWriteActivity = System.currentTimeMillis();
                }
                read();
                return;
            }
            // Turns the bytes just read into the write's input: 500 bytes read gives position 0
            // and limit 500.
            buffer.flip();
            if (from == client) {
                clientBytesRead += buffer.limit();
                lastReadActivity = System.currentTimeMillis();
            }
            writing = true;
            op = to.output().write(this, buffer);
            op.start();
        }
    }

    public Connection(AsyncChannel client, AsyncChannel server, Executor executor) {
        this.client = client;
        this.server = server;
        this.executor = executor;
    }

    public void start() {
        super.start();
        // Idle time counts from the start date until the first transfer.
        lastReadActivity = lastWriteActivity = getStartDate().getTime();
        // Both directions run at once and independently.
        new Relay(client, server).read();
        new Relay(server, client).read();
    }

    public void cancel() {
        end(-2);
    }

    private void end(int status) {
        // Only the first caller proceeds; a failed close is logged and the other channel is still
        // closed.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        for (AsyncChannel channel : new AsyncChannel[]{client, server}) {
            try {
                channel.close();
            } catch (IOException e) {
                log.log(Level.FINER, "{0}", e.toString());
            }
        }
        log.log(Level.FINE, "Connection {0} ended", id);
        complete(status);
    }

    public Executor executor() {
        return executor;
    }

    public long getId() {
        return id;
    }

    public synchronized String getClientAddress() {
        // Formatted once, lazily, under the lock.
        if (clientAddress == null) {
            clientAddress = format(client.remoteAddress());
        }
        return clientAddress;
    }

    public synchronized String getServerAddress() {
        if (serverAddress == null) {
            serverAddress = format(server.remoteAddress());
        }
        return serverAddress;
    }

    /**
     * IP/NAME:PORT, the form the status tool splits.
     */
    private static String format(InetSocketAddress address) {
        if (address == null) {
            // A null address gives an empty string.
            return "";
        }
        // An unresolved address has no InetAddress, so its host string stands in for the IP;
        // getHostName may resolve a name for the middle part.
        String ip = address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress();
        return ip + "/" + address.getHostName() + ":" + address.getPort();
    }

    public long getClientBytesRead() {
        return clientBytesRead;
    }

    public long getServerBytesWritten() {
        return serverBytesWritten;
    }

    public long getLastReadActivity() {
        return lastReadActivity;
    }

    public long getLastWriteActivity() {
        return lastWriteActivity;
    }

    /**
     * What the services learned about the accepted connection.
     */
    public Map<String, String> getAdditionalInfo() {
        return client.input().getAdditionalInfo();
    }
}
