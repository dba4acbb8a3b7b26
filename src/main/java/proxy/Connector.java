/*
 * Shares one listen op across connection attempts: the first createConnection starts listening on
 * the binding, and each CreateConnectionOp takes one accept from it. An accepted channel is
 * connected through the client to the address, or once more to the client's fallback if that
 * fails, then wrapped in a Connection that becomes the op's result. stop sets a flag and drops the
 * newest op's pending accept; start only clears the flag, so the caller must start the op again.
 * executor prefers the listen op's once it exists.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins a service binding to a client address for a route: it listens on the binding, and each
 * CreateConnectionOp accepts one channel there and connects the client for it.
 */
public class Connector {

    private static final Logger log = Logger.getLogger(Connector.class.getName());

    private final AsyncChannelService service;
    private final String binding;
    private final AsyncChannelClient client;
    private final String address;
    private AsyncListenOp listenOp;
    private volatile boolean stopped = false;
    /**
     * Only the newest op made by createConnection; stop reaches just this one.
     */
    private CreateConnectionOp createOp;

    /**
     * Accepts on the binding, then connects the client to the address, or to the client's
     * fallback when the address can't be reached. Completes with the Connection as its result.
     * While the connector is stopped, start() does nothing.
     */
    public class CreateConnectionOp extends AsyncOp {
        private AsyncAcceptOp acceptOp;
        /**
         * Set only when a connect succeeds.
         */
        private Connection connection;

        CreateConnectionOp(Runnable onCompletion) {
            super(onCompletion);
        }

        public synchronized void start() {
            // Returns without completing while stopped or when listening never began, so the
            // completion does not run.
            if (stopped || listenOp == null) {
                return;
            }
            // The completion is set after creation so the runnable can name the accept it belongs
            // to.
            final AsyncAcceptOp accept = listenOp.accept(null);
            accept.completion(new Runnable() {
                public void run() {
                    onAccepted(accept);
                }
            });
            // Recorded before start, so even a completion that runs inside start finds it current.
            acceptOp = accept;
            accept.start();
        }

        private void onAccepted(AsyncAcceptOp accept) {
            boolean current;
            synchronized (this) {
                // A dropped or replaced accept no longer matches: its failure is ignored, but its
                // success is still connected.
                current = (accept == acceptOp);
                if (current) {
                    acceptOp = null;
                }
            }
            if (accept.status() == 0) {
                // true allows one retry with the fallback.
                connect(accept.result(), address, true);
            } else if (current) {
                complete(accept.status());
            }
        }

        private void connect(final AsyncChannel accepted, String to, final boolean first) {
            final AsyncConnectOp connectOp = client.connect(null, to);
            connectOp.completion(new Runnable() {
                public void run() {
                    onConnected(accepted, connectOp, first);
                }
            });
            connectOp.start();
        }

        private void onConnected(AsyncChannel accepted, AsyncConnectOp connectOp, boolean first) {
            if (connectOp.status() == 0) {
                connection = new Connection(accepted, connectOp.result(), executor());
                complete(0);
            } else if (first && client.getFallback() != null) {
                log.log(Level.FINE, "{0} unreachable, trying fallback {1}", new Object[]{address, client.getFallback()});
                connect(accepted, client.getFallback(), false);
            } else {
                try {
                    // On final failure the accepted channel is closed and the connect status
                    // becomes this op's status.
                    accepted.close();
                } catch (IOException e) {
                    log.log(Level.FINER, "{0}", e.toString());
                }
                complete(connectOp.status());
            }
        }

        /**
         * Cancels the pending accept; with drop, its completion is ignored.
         */
        private synchronized void cancelAccept(boolean drop) {
            AsyncAcceptOp accept = acceptOp;
            // Without drop, the accept stays current, so its completion still completes this op
            // with the accept's status.
            if (drop) {
                acceptOp = null;
            }
            if (accept != null) {
                accept.cancel();
            }
        }

        public void cancel() {
            cancelAccept(false);
        }

        public Executor executor() {
            return Connector.this.executor();
        }

        public Connection result() {
            return connection;
        }
    }

    public Connector(AsyncChannelService service, String binding, AsyncChannelClient client, String address) {
        this.service = service;
        this.binding = binding;
        this.client = client;
        this.address = address;
    }

    /**
     * Starts listening on the binding, and returns the op that makes connections there.
     */
    public CreateConnectionOp createConnection(Runnable onCompletion) {
        // Listening begins only once; later calls reuse the listen op.
        if (listenOp == null) {
            // This completion only logs, when listening stops or fails.
            listenOp = service.listen(new Runnable() {
                public void run() {
                    log.log(Level.INFO, "{0} stopped listening on {1}: {2}",
                            new Object[]{service, binding, AsyncStatus.toString(listenOp.status())});
                }
            }, binding);
            // With no listen op, the returned op's start returns at once.
            if (listenOp == null) {
                log.log(Level.WARNING, "{0} cannot listen on binding {1}", new Object[]{service, binding});
            } else {
                listenOp.start();
            }
        }
        // Each call replaces createOp, so stop affects only the newest op.
        createOp = new CreateConnectionOp(onCompletion);
        return createOp;
    }

    /**
     * Resumes accepting; the caller starts the CreateConnectionOp again.
     */
    public void start() {
        stopped = false;
    }

    /**
     * Pauses accepting: the pending accept is dropped, and connections wait on the service until
     * the connector starts again.
     */
    public void stop() {
        stopped = true;
        if (createOp != null) {
            createOp.cancelAccept(true);
        }
    }

    public Executor executor() {
        return listenOp != null ? listenOp.executor() : service.executor();
    }
}
