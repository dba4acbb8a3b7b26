/*
 * Creates a new reflection service per call and passes on the completion Runnable; the service
 * still needs initialize() before it serves requests.
 */
package async.channel.reflection;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncReflectionChannelServiceFactory implements AsyncChannelServiceFactory {
    public AsyncChannelService newInstance(Runnable onCompletion) {
        return new AsyncReflectionChannelService(onCompletion);
    }
}
