/*
 * Base of an accept op: a subclass stores the accepted channel in accepted before completing, and
 * result() hands it out.
 */
package async.channel;

import async.AsyncOp;

import java.util.Vector;

/**
 * Completes with 0 and the accepted channel as its result.
 */
public abstract class AsyncAcceptOp extends AsyncOp {

    protected AsyncChannel accepted;
    /**
     * Per-connection properties, empty unless a subclass fills them.
     */
    protected Vector<String []> properties = new Vector<String []>();

    public AsyncAcceptOp(Runnable onCompletion) {
        super(onCompletion);
    }

    public AsyncChannel result() {
        return accepted;
    }
}
