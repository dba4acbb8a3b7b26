/*
 * Base of every asynchronous operation: a subclass does its work in start() and calls complete()
 * with a status, which stores it and then runs the completion Runnable on the subclass's executor.
 * Both fields are volatile, so the completion thread sees a status written on another thread.
 */
package async;

import java.util.concurrent.Executor;

/**
 * An asynchronous operation. It does its work after start(), and on complete() records its status
 * and hands its completion Runnable to its executor. It is pending (-4) until then; 0 is success and
 * the other negative values are failures (see AsyncStatus).
 */
public abstract class AsyncOp {

    private volatile Runnable completion;
    private volatile int status = -4;

    public AsyncOp() {
        this(null);
    }

    public AsyncOp(Runnable onCompletion) {
        completion = onCompletion;
    }

    public abstract void start();

    public abstract void cancel();

    public abstract Executor executor();

    /**
     * The status is stored before the completion is handed off, so a completion that reads
     * status() sees this call's value; with no completion set, only the status changes.
     */
    public void complete(int status) {
        this.status = status;
        Runnable onCompletion = completion;
        if (onCompletion != null) {
            executor().execute(onCompletion);
        }
    }

    public int status() {
        return status;
    }

    public void status(int status) {
        this.status = status;
    }

    public void completion(Runnable onCompletion) {
        completion = onCompletion;
    }
}
