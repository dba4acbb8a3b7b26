/*
 * Reads into one fixed buffer until the subclass's parse accepts, the buffer fills, a read fails
 * or a timer fires, then exposes a channel that replays those bytes. A dispatcher timer and a
 * chain of reads race to call finish, and the finished flag lets only the first through. finish
 * stops the timer, builds the replay channel and completes this op. The replay channel forwards
 * output, close and address to the original channel, and its own replay reads use the dispatcher's
 * executor.
 */
package async.channel.util;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelInput;
import async.channel.AsyncChannelOutput;
import async.channel.AsyncReadOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Reads the start of a channel until parseBuffer accepts it (stops throwing
 * BufferUnderflowException), the buffer of maxSize bytes is full, the peer ends or the timeout
 * fires. It always completes with 0. The replay channel then gives back every byte read, followed
 * by the rest of the stream.
 */
public abstract class AsyncTimeoutReadAndReplayOp extends AsyncOp {

    private final AsyncDispatcher dispatcher;
    private final long timeoutMs;
    private final AsyncChannel channel;
    /**
     * Filled by successive reads; its position is the count read so far.
     */
    private final ByteBuffer buffer;
    private AsyncOp timer;
    private AsyncReadOp readOp;
    /**
     * Guarded by this; read checks it, so no new read starts after finishing.
     */
    private boolean finished;
    private ReplayChannel replayChannel;

    /**
     * Gives back the bytes read, then reads on from the channel beneath.
     */
    private final class ReplayChannel extends AsyncChannel {
        private final ByteBuffer replay;

        private final AsyncChannelInput input = new AsyncChannelInput() {
            public AsyncReadOp read(Runnable onCompletion, final ByteBuffer dst) {
                // Checked per read, so once the replayed bytes are used up, reads go straight to
                // the channel beneath; a read that spans the end gets only the leftover replay
                // bytes.
                if (!replay.hasRemaining()) {
                    return channel.input().read(onCompletion, dst);
                }
                return new AsyncReadOp(onCompletion) {
                    public void start() {
                        // Copies min(replay left, dst room): 10 left and 4 bytes of room copy 4
                        // and leave 6.
                        ByteBuffer part = replay.slice();
                        part.limit(Math.min(part.remaining(), dst.remaining()));
                        dst.put(part);
                        replay.position(replay.position() + part.limit());
                        complete(0);
                    }

                    // Nothing to cancel: the copy completes inside start.
                    public void cancel() {
                    }

                    public Executor executor() {
                        return dispatcher.executor();
                    }
                };
            }

            public Map<String, String> getAdditionalInfo() {
                return channel.input().getAdditionalInfo();
            }

            public void setAdditionalInfo(Map<String, String> additionalInfo) {
                channel.input().setAdditionalInfo(additionalInfo);
            }
        };

        ReplayChannel(ByteBuffer replay) {
            this.replay = replay;
        }

        public AsyncChannelInput input() {
            return input;
        }

        public AsyncChannelOutput output() {
            return channel.output();
        }

        public void close() throws IOException {
            channel.close();
        }

        public InetSocketAddress remoteAddress() {
            return channel.remoteAddress();
        }
    }

    public AsyncTimeoutReadAndReplayOp(Runnable onCompletion, AsyncDispatcher dispatcher, long timeoutMs,
                                       AsyncChannel channel, int maxSize) {
        super(onCompletion);
        this.dispatcher = dispatcher;
        this.timeoutMs = timeoutMs;
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(maxSize);
    }

    /**
     * Given the bytes so far (position 0, limit the count, capacity maxSize); throws
     * BufferUnderflowException while it needs more.
     */
    protected abstract void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException;

    public void start() {
        timer = dispatcher.timeout(new Runnable() {
            public void run() {
                // Only status 0, a timeout that fired, finishes; other statuses, as when finish
                // cancels the timer, are ignored.
                if (timer.status() == 0) {
                    finish();
                }
            }
        }, timeoutMs);
        timer.start();
        // Started after the timer so the timeout covers the first read too.
        read();
    }

    private synchronized void read() {
        if (finished) {
            return;
        }
        readOp = channel.input().read(new Runnable() {
            public void run() {
                onRead();
            }
        }, buffer);
        readOp.start();
    }

    private void onRead() {
        // A failed read or an accepted parse falls through to finish; underflow reads again only
        // while the buffer has room, so maxSize 4 with 4 bytes read finishes even if parse still
        // underflows.
        if (readOp.status() == 0) {
            // The flipped duplicate gives parse bytes 0 to count without moving buffer's position,
            // so the next read appends.
            ByteBuffer view = buffer.duplicate();
            view.flip();
            try {
                parseBuffer(view);
            } catch (BufferUnderflowException e) {
                if (buffer.hasRemaining()) {
                    read();
                    return;
                }
            }
        }
        finish();
    }

    private void finish() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            ByteBuffer replay = buffer.duplicate();
            replay.flip();
            replayChannel = new ReplayChannel(replay);
        }
        // Cancelled whichever side finished first.
        timer.cancel();
        if (readOp != null && readOp.status() == -4) {
            readOp.cancel();
        }
        // Always 0, whether the parse accepted, the buffer filled, a read failed, the timer fired
        // or cancel was called.
        complete(0);
    }

    public void cancel() {
        // Cancelling finishes early, so it too leaves a replay channel.
        finish();
    }

    public Executor executor() {
        return dispatcher.executor();
    }

    /**
     * Null until finish has run.
     */
    public AsyncChannel getReplayChannel() {
        return replayChannel;
    }
}
