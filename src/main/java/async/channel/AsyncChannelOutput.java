package async.channel;

import java.nio.ByteBuffer;

/**
 * The writing side of a channel.
 */
public interface AsyncChannelOutput {

    /**
     * The op writes all the remaining bytes of buffer before it completes with 0.
     */
    AsyncWriteOp write(Runnable onCompletion, ByteBuffer buffer);
}
