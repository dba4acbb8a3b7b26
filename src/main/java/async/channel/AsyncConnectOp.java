/*
 * Base of a connect op: a subclass sets connected before calling complete(0), so result() stays
 * null unless the connection was made.
 */
package async.channel;

import async.AsyncOp;

/**
 * Completes with 0 and the connected channel as its result.
 */
public abstract class AsyncConnectOp extends AsyncOp {

    protected AsyncChannel connected;

    public AsyncConnectOp(Runnable onCompletion) {
        super(onCompletion);
    }

    public AsyncChannel result() {
        return connected;
    }
}
