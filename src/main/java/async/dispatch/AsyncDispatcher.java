package async.dispatch;

import async.AsyncOp;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatch asynchronous operations. This is a single threaded Runnable, which
 * should be dispatched on execution with the Executor of your choice.
 * 
 * Can provide dispatching for Selects and Timers, which both implement AsyncOp
 */
public class AsyncDispatcher implements Runnable {
    private static final Logger log = Logger.getLogger(AsyncDispatcher.class
            .getName());

    // Executor used to execute the run method of this dispatcher. The actual
    // completion handlers should be executed with another Executor to prevent
    // bogging down this thread.
    protected Executor executor;

    // Pending Runnables which need to be execute. May be pending an operation
    // start or cancellation
    protected final Object pendingQLock = new Object();
    /**
     * Holds start and cancel Runnables posted from any thread. It is only drained inside run(), so
     * the timer queue and selection keys are only changed on the dispatcher's thread.
     */
    protected LinkedList<Runnable> pendingQ = new LinkedList<Runnable>();

    // Priority queue of Timers, ordered on expiry time
    protected PriorityQueue<TimerOp> timerQ = new PriorityQueue<TimerOp>(32,
            new Comparator<TimerOp>() {
                @Override
                public int compare(TimerOp a, TimerOp b) {
                    // Earliest expiry sits at the head. Long.compare is used rather than
                    // subtracting two longs, because the difference could overflow and flip the
                    // order.
                    return Long.compare(a.expiry, b.expiry);
                }
            });

    // Selector used for socket readiness notifications
    protected Selector selector;

    //
    // An operation that executes when registered sockets have become readable
    // or writable.
    //
    private class SelectOp extends AsyncOp {
        // Map an interest op to an index in the array of SelectOps attached to
        // a selection key.
        private static final int INDEX_COUNT = 4;
        /**
         * Each selection key carries an array of INDEX_COUNT SelectOps, one slot per kind of
         * interest. This lets a read and a write on one channel be pending at once under separate
         * AsyncOps.
         */
        private static final int INDEX_READABLE = 0;
        private static final int INDEX_WRITABLE = 1;
        private static final int INDEX_CONNECT = 2;
        private static final int INDEX_UNKNOWN = 3;

        private final SelectableChannel selectableChannel;
        private final int interestOp;
        private SelectionKey selectionKey;

        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        SelectOp(Runnable onComplete, SelectableChannel selectableChannel,
                int interestOp) {
            super(onComplete);

            this.selectableChannel = selectableChannel;
            this.interestOp = interestOp;

            runStartNow = new Runnable() {
                @Override
                public String toString() {
                    return "run:startNow:" + interestOp + ", sk " + selectionKey;
                }
                @Override
                public void run() {
                    startNow();
                }
            };

            runCancelNow = new Runnable() {
                @Override
                public String toString() {
                    return "run:cancelNow:" + interestOp + ", sk " + selectionKey;
                }
                @Override
                public void run() {
                    cancelNow();
                }
            };
        }

        /**
         * Runs only on the dispatcher thread, from the pending queue. It ends with the op stored
         * in one slot of the key's SelectOp array and its bit set in the key's interest set, or
         * the op completed with -3.
         */
        public final void startNow() {

            SelectionKey key = null;

            // Read or write interest ops are mutually exclusive, and may be
            // registered with different AsyncOps. We index an array of AsyncOps
            // to correspond interest op.
            try {
                // keyFor returns null when this channel is not registered with our selector.
                key = channel().keyFor(selector);
                int index = indexFor(interestOp());

                // If a selection key isn't already associated with the
                // channel, create a selection key for this interest op and
                // set an array of AsyncOps for future uses.
                if (key == null) {
                    // This is the first op on the channel, so a fresh array is attached to the new
                    // key. Later ops for other interests find it through key.attachment().
                    SelectOp[] ops = new SelectOp[INDEX_COUNT];
                    ops[index] = this;
                    key = channel().register(selector, interestOp, ops);
                }

                // If a key is associated with this channel and valid, configure
                // it to allow this operation to be performed.
                else if (!key.isValid()) {
                    // The old key is no longer valid. Flush cancelled keys and
                    // retry if the channel is no longer registered, otherwise
                    // fail the operation.
                    selector.selectNow();

                    // A cancelled key stays bound to the channel until the next select pass.
                    // selectNow() performs that pass, and if the channel is then unregistered the
                    // start is retried with a new key.
                    if (channel().keyFor(selector) == null) {
                        startNow();
                    }
                    else {
                        complete(-3);
                    }
                    return;
                } else {
                    SelectOp[] ops = (SelectOp[]) key.attachment();
                    assert ops != null : "Failed to find SelectOps attachment";

                    // If this type of interest op (r, w, c) has already
                    // been registered and started, first complete that AsyncOp,
                    // (typically with -2 = aborted).
                    if ((key.interestOps() & interestOp) != 0
                            && ops[index] != null) {
                        // Only one op per interest slot may be live. The one being replaced is
                        // completed with -2 so its handler still runs exactly once.
                        ops[index].complete(-2);
                    }
                    // Use the additional interest ops for this channel and
                    // register the new SelectOp.
                    ops[index] = this;
                    // Adds to the interest set rather than replacing it, so ops for other
                    // interests on this channel stay armed.
                    key.interestOps(key.interestOps() | interestOp());
                }
            } catch (Exception e) {
                // Any registration failure, such as a closed channel, completes the op with -3
                // instead of propagating out of the run loop.
                log.log(Level.FINER, "register() exception: {0}", e.toString());
                complete(-3);
                return;
            }

            if (key == null) {
                log.fine("assert: failed to get selection key");
            }
            selectionKey(key);
        }

        /**
         * Runs on the dispatcher thread. Clearing selectionKey first makes a second cancel, or a
         * cancel that arrives before startNow has run, return without doing anything.
         */
        public final void cancelNow() {
            // We possibly had a pending cancel inside the pending Q to be
            // executed by the select loop. Check that we are first
            // initialized. If init had not been executed yet, no operation
            // will be added to the pending Q.
            SelectionKey key = selectionKey();
            selectionKey(null);

            if (key == null) {
                return;
            }
            // Once this op has fired or been replaced, a newer op may hold its slot and its bit;
            // this one has completed already, and what the key holds is the newer op's.
            if (((SelectOp[]) key.attachment())[indexFor(interestOp())] != this) {
                return;
            }

            try {
                // Cancel and drop any pending socket select. It is valid to
                // start and cancel a socket operation without having actually
                // registered.
                boolean weAreRegistered = ((key.interestOps() & interestOp()) != 0);
                // If the op has already fired, run() has cleared its bit from the interest set.
                // Skipping complete here keeps the handler from running a second time.
                if (weAreRegistered) {
                    complete(-2);
                }

                // If still active, Disassociate ourselves from a key
                // registration. If this is the last SelectOp operation
                // associated with this selection key, cancel the selection key.
                key.interestOps(key.interestOps() & ~interestOp());
                // Clears this op's slot. When all four slots are empty the key is cancelled, so
                // the channel is deregistered on the next select.
                SelectOp[] ops = (SelectOp[]) key.attachment();
                assert ops != null : "dispatch array not set for SelectionKey";
                ops[indexFor(interestOp())] = null;
                if (ops[INDEX_READABLE] == null && ops[INDEX_WRITABLE] == null
                        && ops[INDEX_CONNECT] == null
                        && ops[INDEX_UNKNOWN] == null) {
                    assert key.interestOps() == 0 : "No registered SelectOps but interestOps not 0";
                    key.cancel();
                }
            } catch (CancelledKeyException e) {
                // Ignore exceptions if the selection key has already been
                // cancelled.
            }
        }

        // Getters and setters
        public SelectableChannel channel() {
            return selectableChannel;
        }

        public int interestOp() {
            return interestOp;
        }

        public SelectionKey selectionKey() {
            return selectionKey;
        }
        public void selectionKey(SelectionKey selectionKey) {
            this.selectionKey = selectionKey;
        }

        @Override
        public final void start() {
            // start() and cancel() may be called from any thread. They only queue work, and the
            // actual registration happens inside run().
            invokeLater(runStartNow);
        }

        @Override
        public final void cancel() {
            invokeLater(runCancelNow);
        }

        @Override
        public final Executor executor() {
            return executor;
        }
    }

    //
    // Timers are asynchronous operations. Completion handlers are invoked when
    // this AsyncOp expires or is cancelled.
    //
    public class TimerOp extends AsyncOp {

        private final long timeout;
        private long expiry;
        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        public TimerOp(Runnable onComplete, long timeout) {
            super(onComplete);

            this.timeout = timeout;
            this.expiry = 0;

            this.runStartNow = new Runnable() {
                @Override
                public void run() {
                    startNow();
                }
            };
            this.runCancelNow = new Runnable() {
                @Override
                public void run() {
                    cancelNow();
                }
            };
        }

        private long expiry() {
            return expiry;
        }

        // Start a timeout
        private void startNow() {
            // Absolute deadline in epoch milliseconds. For example, now = 10_000 and timeout = 250
            // gives expiry = 10_250.
            expiry = new Date().getTime() + timeout;
            timerQ.add(this);
        }

        // Cancel a timeout, removing it from the timer Queue. If the timeout
        // has already expired, this may be a noop.
        private void cancelNow() {
            // If the callback was already previously executed or queued, it
            // would no longer be in the timer queue and the complete
            // will be a noop.
            expiry = 0;
            // remove returns false once run() has expired the timer and taken it off the queue. In
            // that case it is not completed a second time with -2.
            if (timerQ.remove(this)) {
                complete(-2);
            }
        }

        @Override
        public Executor executor() {
            return executor;
        }

        @Override
        public void start() {
            invokeLater(runStartNow);
        }

        @Override
        public void cancel() {
            invokeLater(runCancelNow);
        }
    }

    public AsyncDispatcher(Executor executor) {
        this.executor = executor;
    }

    /**
     * Must be called before start(), cancel() or run(), all of which use the selector.
     */
    public void init() throws IOException {
        log.finest("");
        selector = Selector.open();
    }

    public final Executor executor() {
        return executor;
    }

    // Map an interest op bits to an index in the array of SelectOps attached to
    // a selection key.

    private static int indexFor(int interestOp) {
        // Only single-bit values map to their own slot. OP_ACCEPT, and any combined mask such as
        // OP_READ | OP_WRITE, share INDEX_UNKNOWN.
        if (interestOp == SelectionKey.OP_READ)
            return SelectOp.INDEX_READABLE;
        else if (interestOp == SelectionKey.OP_WRITE)
            return SelectOp.INDEX_WRITABLE;
        else if (interestOp == SelectionKey.OP_CONNECT)
            return SelectOp.INDEX_CONNECT;
        else
            return SelectOp.INDEX_UNKNOWN;
    }

    // Queue up an operation for the dispatcher to execute. Wake up the selector
    // so the run method can execute our method immediately.
    private void invokeLater(Runnable run) {
        synchronized (pendingQLock) {
            pendingQ.add(run);
        }
        // Wakes a select() that may be blocked with no timeout, so the queued Runnable runs on
        // this pass rather than after the next socket event.
        selector.wakeup();
    }

    // Invoke any pending cancellations or timer start operations. These will
    // either get pushed into the timer queue, and their execution start times
    // calculated; or they will be aborted and their completion handlers
    // invoked. They should therefore be ready to execute any timer expiration
    // check.
    private void invokeAllPending() {
        LinkedList<Runnable> q = null;
        synchronized (pendingQLock) {
            // The list is swapped under the lock and run outside it. Runnables that post further
            // work land in the new list and run on the next pass, without deadlocking on
            // pendingQLock.
            q = pendingQ;
            pendingQ = new LinkedList<Runnable>();
        }
        for (Runnable r : q) {
            r.run();
        }
    }

    // Create a new asynchronous socket read or write operation.
    // The specified operation will be executed when the socket becomes
    // readable, writable or otherwise ready.
    public AsyncOp select(Runnable onComplete, SelectableChannel channel,
            int interestOp) {
        log.log(Level.FINER, "New SelectOp of {0} on {1}", new Object[]{interestOp, channel});
        return new SelectOp(onComplete, channel, interestOp);
    }

    // Create a new asynchronous timer operation.
    // The specified completion handler will be executed upon expiration.
    public AsyncOp timeout(Runnable onComplete, long timeoutMs) {
        return new TimerOp(onComplete, timeoutMs);
    }

    // Perform select operations on all registered sockets. Then iterate
    // through timerQ, completing any timers which have expired.
    // After select, timer or cancel operations, the expected behavior should be
    // return immediately, not blocking like other Runnables would, so the
    // single threaded operation model can be used.
    public void run() {
        // One pass per call: apply pending work, wait, complete ready sockets and due timers, then
        // re-submit itself to the executor.
        long timeoutMs = 0;

        // Ensure all pending cancels or timer operations are inserted into the
        // timer queue before we compute the amount of time to sleep for.
        invokeAllPending();

        // If a select operation is pending, we want to execute it before we
        // execute the timer operations.
        //
        // However, if the application has pending timer operations, we will use
        // those timeouts to determine how long to sleep for. Therefore, that
        // top timer's timeout should be checked to determine the integer to
        // pass to select. This integer should be at least 1 ms.
        //
        // If the queue is empty. give select a timeout of 0 to block indefinitely.
        TimerOp op = timerQ.peek();
        if (op != null) {
            long now = new Date().getTime();
            timeoutMs = (op.expiry() - now);
            // select(0) would block indefinitely, so a timer that is already due still gets a 1 ms
            // wait. For example, expiry 1000 with now 1005 gives -5, which becomes 1.
            if (timeoutMs <= 0)
                timeoutMs = 1;
        }

        int ready = 0;
        // A select failure is only logged. ready stays 0, and due timers are still completed
        // below.
        try {
            // Wait for one or more readiness operations to occur.
            // If no select operations are pending, this method will block
            // until the next timer expiration. May return 0 from a select(0)
            // if a pending operation was queued up.
            ready = selector.select(timeoutMs);
        } catch (IOException e) {
            log.log(Level.SEVERE, "select() exception:\n {0}", e.toString());
        }

        log.log(Level.FINEST, "run, ready: {0}", ready);

        // One or more sockets may be ready for some IO operation.
        // Iterate through all selected keys. Each key corresponds to a socket
        // connection. If the ready op corresponds to one of our registered
        // operations, complete those operations identified by the attached
        // SelectOp. Keys that the selectNow() in startNow already selected are
        // not counted in ready, so the selected-key set itself is looked at.
        if (!selector.selectedKeys().isEmpty()) {
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                // We will access our non-thread safe interestOps() method. We
                // also might cancel the key prematurely before the channel is
                // closed. So use the unsafe calls to throw a
                // CancelledKeyException.
                try {

                    SelectionKey key = keys.next();
                    SelectOp[] ops = (SelectOp[]) key.attachment();
                    int readyOps = key.readyOps();

                    // Explicitly remove the ready operations from the interest
                    // set before we ask the calling application or layer to
                    // associate a new set of interest ops.
                    keys.remove();
                    // The selector never clears its selected-key set itself, so each key is
                    // removed by hand. Ready bits are also dropped from the interest set, which
                    // makes every SelectOp one-shot. For example, interest READ|WRITE (5) with
                    // READ ready (1) leaves WRITE (4).
                    key.interestOps(key.interestOps() & ~readyOps);

                    // Complete any other function.
                    SelectOp other = ops[SelectOp.INDEX_UNKNOWN];
                    if (other != null && (readyOps & other.interestOp()) != 0) {
                        // The INDEX_UNKNOWN slot holds OP_ACCEPT, or a combined mask such as
                        // OP_READ | OP_WRITE. Its op completes once, for whichever of its
                        // interests is ready, and gives up the slot and the rest of its mask.
                        key.interestOps(key.interestOps() & ~other.interestOp());
                        readyOps &= ~other.interestOp();
                        ops[SelectOp.INDEX_UNKNOWN] = null;
                        other.complete(0);
                    }

                    // Complete the connect AsyncOp if any
                    if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
                        ops[SelectOp.INDEX_CONNECT].complete(0);
                    }

                    // Complete the read AsyncOp
                    if ((readyOps & SelectionKey.OP_READ) != 0) {
                        ops[SelectOp.INDEX_READABLE].complete(0);
                    }

                    // Complete the write AsyncOp, if any
                    if ((readyOps & SelectionKey.OP_WRITE) != 0) {
                        ops[SelectOp.INDEX_WRITABLE].complete(0);
                    }
                    
                } catch (CancelledKeyException e) {
                    log.log(Level.FINE, "selection key has already been cancelled. {0}", e.toString());
                }
            }
        }

        // Check how long we slept, expire all pending timer operations
        // that are due.
        long now = new Date().getTime();
        // The queue is ordered by expiry, so the first timer not yet due ends the scan. Every
        // timer at or before now is completed with 0.
        for (TimerOp timerOp = timerQ.peek(); timerOp != null; timerOp = timerQ.peek()) {
            if (timerOp.expiry() > now) {
                break;
            }

            // Complete the timer, remove it from the timer Queue.
            timerOp.complete(0);
            timerQ.remove(timerOp);
        }

        // Re-post this Runnable for future execution.
        executor.execute(this);
    }
}
