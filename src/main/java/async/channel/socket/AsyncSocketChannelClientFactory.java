/*
 * Creates a new AsyncSocketChannelClient on every call, so callers never share client state.
 */
package async.channel.socket;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncSocketChannelClientFactory implements AsyncChannelClientFactory {
    public AsyncChannelClient newInstance() {
        return new AsyncSocketChannelClient();
    }
}
