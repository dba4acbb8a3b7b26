/*
 * Creates a new router service per call and passes on the Runnable to run when the service
 * completes; the service is not configured here.
 */
package async.channel.router;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

/**
 * The factory for an {@link AsyncRouterChannelService}.
 */
public class AsyncRouterChannelServiceFactory implements
	AsyncChannelServiceFactory
{
	@Override
	public AsyncChannelService newInstance(Runnable onCompletion)
	{
		return new AsyncRouterChannelService(onCompletion);
	}
}
