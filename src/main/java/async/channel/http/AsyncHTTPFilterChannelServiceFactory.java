/*
 * Creates a new AsyncHTTPFilterChannelService on each call, passing the given completion task to
 * its constructor.
 */
package async.channel.http;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncHTTPFilterChannelServiceFactory implements AsyncChannelServiceFactory {
    public AsyncChannelService newInstance(Runnable onCompletion) {
        return new AsyncHTTPFilterChannelService(onCompletion);
    }
}
