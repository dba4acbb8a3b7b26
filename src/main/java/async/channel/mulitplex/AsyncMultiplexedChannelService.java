/*
 * Keeps a map from binding to listen op, so that a subclass that has chosen a binding for a
 * sub-channel can hand the channel to the matching listener. startListener and cancelListener
 * change the map under the service's lock. addAcceptedToListener reads the map under the same lock
 * but delivers outside it, so a slow listener does not hold up registration. initialize() takes
 * the dispatcher from the configuration map and fails without it.
 */
package async.channel.mulitplex;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A sub-channel service that sorts its connections to several listeners, one per binding (the null
 * binding among them). Subclasses decide the binding of each connection.
 */
public abstract class AsyncMultiplexedChannelService extends AsyncConcurrentSubChannelService {

    /**
     * One listener per binding; HashMap allows the null key, so a listener on the null binding is
     * stored like any other.
     */
    private final Map<String, ListenOp> listeners = new HashMap<String, ListenOp>();

    /**
     * For subclasses that select or time out.
     */
    protected AsyncDispatcher dispatcher;

    public AsyncMultiplexedChannelService(Runnable onCompletion) {
        super(onCompletion);
    }

    @Override
    protected synchronized boolean startListener(ListenOp listener) {
        // A second listener on a binding already taken is refused, and the first one stays
        // registered.
        if (listeners.containsKey(listener.binding())) {
            return false;
        }
        listeners.put(listener.binding(), listener);
        return true;
    }

    @Override
    protected synchronized boolean cancelListener(ListenOp listener) {
        // Removes the entry only if it still maps to this very listener, so cancelling a refused
        // or stale listener leaves the current one in place.
        return listeners.remove(listener.binding(), listener);
    }

    /**
     * Hands the channel to the listener of binding; false when none listens there.
     */
    protected boolean addAcceptedToListener(String binding, AsyncChannel channel, Vector<String []> properties) {
        ListenOp listener;
        synchronized (this) {
            listener = listeners.get(binding);
        }
        // The lookup is done under the lock, but pendingAccepted runs after the lock is released;
        // a false result from the listener is passed back as well.
        return listener != null && listener.pendingAccepted(channel, properties);
    }

    @Override
    public void initialize(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException {
        super.initialize(configuration, lookup);
        dispatcher = (AsyncDispatcher) lookup.get("_dispatcher");
        if (dispatcher == null) {
            throw new XMLConfigurationException("Internal error: No dispatcher found", configuration);
        }
    }
}
