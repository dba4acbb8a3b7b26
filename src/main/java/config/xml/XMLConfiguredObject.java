/*
 * Declares the single step by which a configured object reads its element and finds objects built
 * before it.
 */
package config.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object built from an element of the XML configuration. The map holds the objects configured
 * so far by id, and the entries the start class puts in ("_executor", "_dispatcher", ...).
 */
public interface XMLConfiguredObject {
    void initialize(Element configuration, Map<String, Object> lookup) throws XMLConfigurationException;
}
