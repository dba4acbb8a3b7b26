package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An AsyncSubChannelService is a base class from which typical AsyncChannelService
 * classes may be written with simple accept/close access to an underlying
 * channel service. More advanced services may want to implement
 * AsyncConcurrentSubChannelService to address concurrency.
 *
 * @see AsyncConcurrentSubChannelService
 *
 */
public abstract class AsyncSubChannelService extends AsyncChannelService {

    /**
     * Construct this service with an optional onCompletion task.
     */
    public AsyncSubChannelService(Runnable onCompletion) {
        // Both stay null until set through the setters or initialize.
        super(onCompletion);
        subService = null;
        subBinding = null;
    }
    
    public void setSubService(AsyncChannelService subService) {
        this.subService = subService;
    }
    public void setSubBinding(String subBinding) {
        this.subBinding = subBinding;
    }
    public AsyncChannelService getSubService() {
        return subService;
    }
    public String getSubBinding() {
        return subBinding;
    }

    @Override
    public void initialize(Element configuration, Map<String, Object> lookup)
        throws XMLConfigurationException
    {
        // Reset all of the local variables
        subService = null;
        // Reset first, so a failed re-initialize leaves no stale service or binding.
        subBinding = null;

        // Get the underlying channel service to use.
        Element subElem = XMLConfigurationUtils.getUniqueElement(configuration, "subService");
        if (subElem == null) {
            throw new XMLConfigurationException("No subservice specified for service", configuration);
        } 

        String subId = subElem.getAttribute("id"); 
        // A missing id attribute reads as "", which skips the lookup and fails below.
        if (!subId.equals("")) {
            // The lookup entry must be an AsyncChannelService, or this cast throws
            // ClassCastException.
            subService = (AsyncChannelService)lookup.get(subId);
        } 

        if (subService == null) {
            throw new XMLConfigurationException("Service uses undefined subService id " + subId, subElem);
        }

        // Get the binding to listen on in the sub service.
        subBinding = XMLConfigurationUtils.getUniqueElementText(subElem, "binding");
    }

    /**
     * the AsyncService used as substrate for this service
     */
    protected AsyncChannelService subService = null;
    
    /**
     * the string passed to the underlying Service listen() method
     */
    protected String subBinding = null;
}
