/*
 * Base type of the ops that AsyncChannelOutput.write returns; it adds nothing to AsyncOp.
 */
package async.channel;

import async.AsyncOp;

public abstract class AsyncWriteOp extends AsyncOp {

    public AsyncWriteOp(Runnable onCompletion) {
        super(onCompletion);
    }
}
