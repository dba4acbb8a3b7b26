/*
 * Interface for producing AsyncChannelClient objects through newInstance().
 */
package async.channel;

public interface AsyncChannelClientFactory {
    AsyncChannelClient newInstance();
}
