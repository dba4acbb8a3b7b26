/*
 * Base of a listening service; the service is itself a long-running op that tracks its uptime, and
 * it is configured from an XML element through XMLConfiguredObject.
 */
package async.channel;

import async.AsyncUptimeOp;

import config.xml.XMLConfiguredObject;

/**
 * A listening end. Routes and stacked services listen on its bindings.
 */
public abstract class AsyncChannelService extends AsyncUptimeOp implements XMLConfiguredObject {

    public AsyncChannelService(Runnable onCompletion) {
        super(onCompletion);
    }

    /**
     * Returns the op that listens on binding, or null when this service cannot listen there.
     */
    public abstract AsyncListenOp listen(Runnable onCompletion, String binding);
}
