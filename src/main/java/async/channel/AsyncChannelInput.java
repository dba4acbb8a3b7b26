/*
 * Read side of a channel: read() returns an op that the caller must start, and a map of connection
 * facts travels with the input so that later stages can read what earlier ones stored.
 */
package async.channel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The reading side of a channel. It also carries what the services learned about the connection
 * (a User-Agent, a token digest) as additional info.
 */
public abstract class AsyncChannelInput {

    /**
     * Starts as an empty HashMap; setAdditionalInfo replaces the map object itself, so holders of
     * the old map no longer see updates.
     */
    private Map<String, String> additionalInfo = new HashMap<String, String>();

    /**
     * The op reads at least one byte into buffer and completes with 0, or completes with -1 at the
     * end of the stream.
     */
    public abstract AsyncReadOp read(Runnable onCompletion, ByteBuffer buffer);

    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
