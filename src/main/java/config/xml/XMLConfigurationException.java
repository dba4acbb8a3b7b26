package config.xml;

import org.w3c.dom.Element;

/**
 * A configuration error, naming the element it was found in.
 */
public class XMLConfigurationException extends Exception {

    public XMLConfigurationException(String message, Element where) {
        super(where == null ? message : message + " (in <" + where.getTagName() + ">)");
    }
}
