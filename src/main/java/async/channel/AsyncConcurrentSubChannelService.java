/*
 * Runs a channel service on top of another service. start() listens on the sub service at
 * subBinding and keeps one accept op running, passing each accepted sub channel to
 * subChannelAccepted and restarting the accept after every result. Each ListenOp is a listener
 * given out to clients; it pairs channels offered through pendingAccepted with AcceptOps started
 * on it, queuing whichever side arrives first under the ListenOp's lock. The service completes
 * with the sub listener's status through run(), with -1 when no sub service is set, or with -5
 * when the sub service yields no listener or accept op.
 */
package async.channel;

import async.AsyncStatus;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An AsyncConcurrentSubChannelService builds upon the functionality of 
 * AsyncSubChannelService, adding concurrency support.<br>
 *
 * @see AsyncSubChannelService
 *
 */

public abstract class AsyncConcurrentSubChannelService
    extends AsyncSubChannelService implements Runnable {

    /**
     * Listener for one binding: startListener and cancelListener let the concrete service register
     * or drop it, and the two queues hold whichever AcceptOps or offered channels have no partner
     * yet.
     */
    public class ListenOp extends AsyncListenOp {
        final private String binding;

        /**
         * Holds an offered sub channel together with the properties to merge into the AcceptOp
         * that receives it.
         */
        class PendingAccept {
            PendingAccept(AsyncChannel sub, Vector<String []> subProps) {
                subChannel = sub;
                properties = subProps;
            }
            AsyncChannel subChannel;
            Vector<String []> properties;
        }
    
        class AcceptOp extends AsyncAcceptOp {
            AcceptOp(Runnable onCompletion) {
                super(onCompletion);
            }

            /**
             * Null means no extra properties; otherwise they are appended to the accept op's own
             * properties.
             */
            void addProperties(Vector<String []> subProps) {
                if (subProps != null) {
                    properties.addAll(subProps);
                }
            }

            /**
             * The accepted channel and properties are set before completing with status 0, so they
             * are in place when completion is reported.
             */
            final public void complete(PendingAccept acc) {
                accepted = acc.subChannel;
                addProperties(acc.properties);
                complete(0);
            }

            @Override
            final public void start() {
                // With no channel waiting, this op parks in acceptors until pendingAccepted hands
                // it one. The ListenOp's lock keeps the two from both finding the other queue
                // empty.
                synchronized (ListenOp.this) {
                    PendingAccept acc = pending.poll();

                    if (acc == null) {
                        acceptors.add(this);
                    } else {
                        complete(acc);
                    }
                }
            }

            @Override
            final public void cancel() {
                // Only an op still parked in acceptors completes with -2; an op already paired
                // with a channel has completed, remove returns false, and it is not completed a
                // second time.
                if (acceptors.remove(this)) {
                    complete(-2);
                }
            }

            @Override
            final public Executor executor() {
                return ListenOp.this.executor();
            }
        }

        private ConcurrentLinkedQueue<AcceptOp> acceptors;
        private ConcurrentLinkedQueue<PendingAccept> pending;

        public ListenOp(Runnable onCompletion, String binding) {
            super(onCompletion);
            acceptors = new ConcurrentLinkedQueue<AcceptOp>();
            pending = new ConcurrentLinkedQueue<PendingAccept>();
            this.binding = binding;
        }

        public String binding() {
            return binding;
        }

        /**
         * Completes the oldest parked AcceptOp at once, or queues the channel until an
         * AcceptOp.start polls it. It is synchronized on the same lock as AcceptOp.start, so a
         * channel and an acceptor cannot both end up queued. It always returns true.
         */
        final public synchronized boolean pendingAccepted(AsyncChannel sub,
                                             Vector<String []> subProps) {
            PendingAccept acc = new PendingAccept(sub, subProps);
            AcceptOp acceptor = acceptors.poll();
            if (acceptor == null) {
                pending.add(acc);
            } else {
                acceptor.complete(acc);
            }
            return true;
        }
        
        @Override
        public AsyncAcceptOp accept(Runnable onCompletion) {
            return new AcceptOp(onCompletion);
        }

        @Override
        final public void start() {
            // call to service implementation.
            if (!startListener(this)) {
                // A false result from startListener fails this listener with -1.
                complete(-1);
            }
        }

        @Override
        final public void cancel() {
            // The listener completes with -2 only when the service reports that it dropped it.
            if (cancelListener(this)) {
                complete(-2);
            }
        }

        @Override
        final public Executor executor() {
            return AsyncConcurrentSubChannelService.this.executor();
        }
    }

    private static final Logger log = 
        Logger.getLogger(AsyncConcurrentSubChannelService.class.getName());

    public AsyncConcurrentSubChannelService(Runnable onCompletion) {
        super(onCompletion);
    }
    
    /**
     * Start this service, setting up an AsyncListenOp on the sub service.
     *
     */
    @Override
    final public void start() {
        super.start();
        // Without a sub service there is nothing to listen on, so the service fails with -1.
        if (subService == null) {
            complete(-1);
            return;
        }

        // 1. listen to subService, complete on failure
        
        subListener = subService.listen(this, subBinding);
        // Passing this as the listener's completion task makes run() finish the service with the
        // listener's status; a null listener fails the service with -5.
        if (subListener == null) {
            complete(-5);
            return;
        }
        subListener.start();

        // 2. make sure there is a pending accept for subService and callback
        
        subAcceptOp = subListener.accept(
                              new Runnable() {
                                  public void run() {
                                      onSubAcceptComplete();
                                  }
                              });
        // A single accept op is reused: onSubAcceptComplete restarts it after each result instead
        // of creating a new one.
        if (subAcceptOp == null) {
            complete(-5);
            return;
        }
        subAcceptOp.start();
    }

    @Override
    final public synchronized void cancel() {
        // Only the sub listener is cancelled; the service itself completes through run() once that
        // listener completes.
        if (subListener != null) {
            subListener.cancel();
        }
    }

    protected abstract boolean startListener(final ListenOp listener);

    /**
     * let the service know we're canceling this Listen
     */
    protected abstract boolean cancelListener(final ListenOp listener);

    /**
     * hands an accepted sub channel to the service; false if not taken
     */
    protected abstract boolean subChannelAccepted(final AsyncChannel subAccepted);

    @Override
    final public Executor executor() {
        return subListener.executor();
    }

    /**
     * thread-safe AcceptOp completion
     */
    final private synchronized void onSubAcceptComplete() {
        // Status -2, set by a cancel, drops the op without restarting it. Status -5 ends the whole
        // service with that status. Any other negative status, for example -1, is logged and the
        // same op is restarted.
        final int ssc = subAcceptOp.status();
        if (ssc == -2) {
            subAcceptOp = null;
            return;
        }
        if (ssc == -5) {
            log.fine("Accept failed due to no resource");
            complete(ssc);
            return;
        }
        if (ssc < 0) {
            // something went wrong
            log.log(Level.FINE, "Accept failed: {0}. Restarting.", AsyncStatus.toString(ssc));            
            subAcceptOp.start();
            return;
        }
        // pass subChannel to service
        if (!subChannelAccepted(subAcceptOp.result())) {
            // close the subchannel if service didn't take it
            try {
                // A channel the service refuses is closed here; a failure to close is only logged.
                subAcceptOp.result().close();
            } catch (IOException ioe) {
                log.log(Level.FINER, "{0}", ioe.toString());
            }
        }
        // Re-arms the accept so the next sub channel is picked up, whether or not this one was
        // taken.
        subAcceptOp.start();
    }

    private AsyncListenOp subListener = null;
    private AsyncAcceptOp subAcceptOp = null;

    /**
     * Covers for AsyncOp child methods
     */
    @Override
    public synchronized void run() {
        // Runs as the sub listener's completion task, so the service ends with that listener's
        // status.
        complete(subListener.status());
    }
}
