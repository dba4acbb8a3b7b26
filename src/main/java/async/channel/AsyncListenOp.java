/*
 * Base of a listen op; each accept() call returns an op that yields one channel accepted on this
 * binding.
 */
package async.channel;

import async.AsyncOp;

/**
 * Listens on one binding of a service. It completes only when it stops listening.
 */
public abstract class AsyncListenOp extends AsyncOp {

    public AsyncListenOp(Runnable onCompletion) {
        super(onCompletion);
    }

    public abstract AsyncAcceptOp accept(Runnable onCompletion);
}
