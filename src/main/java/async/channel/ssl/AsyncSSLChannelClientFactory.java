/*
 * Returns a new, unconfigured AsyncSSLChannelClient on each newInstance call; it still needs
 * initialize before it can connect.
 */
package async.channel.ssl;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

import java.util.concurrent.Executor;

public class AsyncSSLChannelClientFactory 
	implements AsyncChannelClientFactory {
	
	public AsyncSSLChannelClientFactory(Executor executor){
	}

	public AsyncChannelClient newInstance() {
		return new AsyncSSLChannelClient();
	}

}
