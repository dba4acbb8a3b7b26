package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An abstract class extending AsyncChannelClient to create a new
 * channel client on an existing one.<br>
 *
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient {

    @Override
    public void initialize(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException 
    {
        // Reset first, so a failed re-initialize leaves no stale client behind.
        subClient = null;
        address = null;

        // Get the underlying channel client to use.
        Element subElem = XMLConfigurationUtils.getUniqueElement(configuration, "subClient");
        if (subElem == null) {
            throw new XMLConfigurationException("No subClient specified for client", configuration);
        } 
        
        String subId = subElem.getAttribute("id"); 
        // A missing id attribute reads as "", which skips the lookup and ends in the undefined-id
        // error below.
        if (!subId.equals("")) {
            // The lookup entry must be an AsyncChannelClient, or this cast throws
            // ClassCastException.
            subClient = (AsyncChannelClient)lookup.get(subId);
        } 

        if (subClient == null) {
            throw new XMLConfigurationException("Client uses undefined subClient id: " + subId, subElem);
        }

        // Get the address string to use.
        address = XMLConfigurationUtils.getUniqueElementText(configuration, "address");
    }

    public String getAddress() {
        return address;
    }
    public AsyncChannelClient getSubClient() {
        return subClient;
    }

    protected String address;
    protected AsyncChannelClient subClient;
}
