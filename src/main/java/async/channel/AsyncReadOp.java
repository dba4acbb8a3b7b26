/*
 * Base type of the ops that AsyncChannelInput.read returns; it adds nothing to AsyncOp.
 */
package async.channel;

import async.AsyncOp;

public abstract class AsyncReadOp extends AsyncOp {

    public AsyncReadOp(Runnable onCompletion) {
        super(onCompletion);
    }
}
