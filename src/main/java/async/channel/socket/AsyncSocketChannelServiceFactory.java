/*
 * Creates a new AsyncSocketChannelService per call, passing onCompletion on as the service's
 * completion.
 */
package async.channel.socket;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSocketChannelServiceFactory implements AsyncChannelServiceFactory {
    public AsyncChannelService newInstance(Runnable onCompletion) {
        return new AsyncSocketChannelService(onCompletion);
    }
}
