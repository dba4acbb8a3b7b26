package async.channel.router;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

/**
 * The factory for an {@link AsyncRouterChannelClient} channel.
 *
 */
public class AsyncRouterChannelClientFactory implements
	AsyncChannelClientFactory
{
	/**
	 * Creates an instance of a {@link AsyncRouterChannelClient} channel.
	 *
	 * @return Newly created instance.
	 */
	@Override
	public AsyncChannelClient newInstance()
	{
		// Returns a fresh client whose token stays unset until initialize runs.
		return new AsyncRouterChannelClient();
	}
}
