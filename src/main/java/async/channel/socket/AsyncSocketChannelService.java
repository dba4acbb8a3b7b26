/*
 * Opens non-blocking server sockets for bindings and turns each accepted socket into an
 * AsyncSocketChannel driven by one dispatcher. initialize must run before anything else, since
 * listening, accepting and executor() all go through the dispatcher it sets. A ListenOp adds
 * itself to listeners once bound, and it completes only when it fails to bind (-1) or is cancelled
 * (-2). Its AcceptOps read its server field directly. An AcceptOp tries a direct accept; when none
 * is pending, it asks the dispatcher to select for OP_ACCEPT and retries from run.
 */
package async.channel.socket;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Listens for TCP connections on bindings of the form host:port.
 */
public class AsyncSocketChannelService extends AsyncChannelService {

    private static final Logger log = Logger.getLogger(AsyncSocketChannelService.class.getName());

    private AsyncDispatcher dispatcher;
    /**
     * Vector, so a start adding and a cancel removing on different threads stay consistent.
     */
    private final List<ListenOp> listeners = new Vector<ListenOp>();

    private final class ListenOp extends AsyncListenOp {
        private final String binding;
        /**
         * Null until start opens it; AcceptOps treat null or closed as a stopped listener.
         */
        private ServerSocketChannel server;

        ListenOp(Runnable onCompletion, String binding) {
            super(onCompletion);
            this.binding = binding;
        }

        public void start() {
            try {
                server = ServerSocketChannel.open();
                server.configureBlocking(false);
                // The catch takes both I/O errors and bindings that cannot be used as addresses.
                server.bind(AsyncSocketChannel.address(binding));
                // Only a bound listener is registered, so the service's cancel never reaches one
                // that failed to start.
                listeners.add(this);
            } catch (IOException | IllegalArgumentException e) {
                log.log(Level.WARNING, "Cannot listen on {0}: {1}", new Object[]{binding, e.toString()});
                // Also runs when open itself failed, and then finds server null.
                close();
                complete(-1);
            }
        }

        public void cancel() {
            // remove is true only for a registered listener, so each listener completes with -2 at
            // most once, and one that already failed with -1 is not completed again.
            if (listeners.remove(this)) {
                close();
                complete(-2);
            }
        }

        private void close() {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                log.log(Level.FINER, "{0}", e.toString());
            }
        }

        public AsyncAcceptOp accept(Runnable onCompletion) {
            return new AcceptOp(onCompletion, this);
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    /**
     * An accept on a listener that has stopped waits for good, as accepts on the sub-channel
     * services' stopped listeners do; so does a cancelled accept that is started again.
     */
    private final class AcceptOp extends AsyncAcceptOp implements Runnable {
        private final ListenOp listener;
        private AsyncOp select;
        private boolean cancelled = false;

        AcceptOp(Runnable onCompletion, ListenOp listener) {
            super(onCompletion);
            this.listener = listener;
        }

        public synchronized void start() {
            ServerSocketChannel server = listener.server;
            // Returns without completing, so the completion of a cancelled accept, or of one on an
            // unbound or closed listener, never runs.
            if (cancelled || server == null || !server.isOpen()) {
                return;
            }
            try {
                SocketChannel channel = server.accept();
                // Null means no connection is pending on the non-blocking server; this op becomes
                // the select's completion, and run tries again.
                if (channel == null) {
                    select = dispatcher.select(this, server, SelectionKey.OP_ACCEPT);
                    select.start();
                    return;
                }
                channel.configureBlocking(false);
                accepted = new AsyncSocketChannel(channel, dispatcher);
                complete(0);
            } catch (IOException e) {
                log.log(Level.FINE, "accept: {0}", e.toString());
                // A failure after the server closed leaves the accept uncompleted; only a failure
                // on an open server completes with -5.
                if (server.isOpen()) {
                    complete(-5);
                }
            }
        }

        public void run() {
            // Status 0 means the server is ready, so start accepts again; any other select status
            // is passed on as this accept's status.
            if (select.status() == 0) {
                start();
            } else {
                complete(select.status());
            }
        }

        public synchronized void cancel() {
            // Set under the same lock as start, so any later start returns at once.
            cancelled = true;
            if (select != null) {
                select.cancel();
            }
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    public AsyncSocketChannelService(Runnable onCompletion) {
        super(onCompletion);
    }

    public AsyncListenOp listen(Runnable onCompletion, String binding) {
        return new ListenOp(onCompletion, binding);
    }

    /**
     * Stops every listener, then the service.
     */
    public void cancel() {
        // Iterates a copy because each cancel removes its listener from the list.
        for (ListenOp listener : new ArrayList<ListenOp>(listeners)) {
            listener.cancel();
        }
        complete(-2);
    }

    public Executor executor() {
        return dispatcher.executor();
    }

    public void initialize(Element configuration, Map<String, Object> lookup) throws XMLConfigurationException {
        // dispatcher stays null until this runs, so it must precede any listen.
        dispatcher = AsyncSocketChannel.dispatcher(configuration, lookup);
    }

    public String toString() {
        return "Socket";
    }
}
