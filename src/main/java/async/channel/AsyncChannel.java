/*
 * Abstract channel with a read side, a write side, close and peer address; AsyncSocketChannel
 * implements it over a non-blocking socket, creating a new op for each read or write.
 */
package async.channel;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A two-way byte stream. Channels stack: an SSL or replaying channel works over another channel.
 */
public abstract class AsyncChannel {

    public abstract AsyncChannelInput input();

    public abstract AsyncChannelOutput output();

    public abstract void close() throws IOException;

    /**
     * The address of the peer at the bottom of the stack.
     */
    public abstract InetSocketAddress remoteAddress();
}
