/*
 * Each call builds a new AsyncSSLChannelService tied to the given parent; it still needs
 * initialize.
 */
package async.channel.ssl;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLChannelServiceFactory 
	implements AsyncChannelServiceFactory {
		
	public AsyncChannelService newInstance(Runnable parent) {
		return new AsyncSSLChannelService(parent);
	}

}
