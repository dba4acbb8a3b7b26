/*
 * Carries a configuration error message together with the DOM element it concerns, which
 * getElement returns.
 */
package config.xml;

import org.w3c.dom.Element;

/**
 * A configuration error, with the element it was found in.
 */
public class XMLConfigurationException extends Exception {

    private final Element where;

    public XMLConfigurationException(String message, Element where) {
        super(message);
        this.where = where;
    }

    public Element getElement() {
        return where;
    }
}
