/*
 * Creates a service, passing on the Runnable to run when it completes.
 */
package async.channel;

public interface AsyncChannelServiceFactory {
    AsyncChannelService newInstance(Runnable onCompletion);
}
