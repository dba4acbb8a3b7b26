/*
 * Base for clients that open channels. Subclasses supply connect, and this class only stores a
 * property list and a fallback address through plain setters and getters.
 */
package async.channel;

import config.xml.XMLConfiguredObject;

import java.util.Vector;

abstract public class AsyncChannelClient implements XMLConfiguredObject {

    abstract public AsyncConnectOp connect(Runnable onCompletion, String address);

    public void setProperties(Vector<String []> properties) {
        this.properties = properties;
    }
    public Vector<String []> getProperties() {
        return properties;
    }
    public void setFallback(String fallbackAddress) {
        this.fallback = fallbackAddress;
    }
    public String getFallback() {
        return fallback;
    }

    private Vector<String []> properties;
    private String fallback;
}
