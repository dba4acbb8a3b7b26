/*
 * Looks up single child elements of a DOM element by tag name for configuration readers that allow
 * at most one.
 */
package config.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLConfigurationUtils {

    /**
     * Static helpers only; never instantiated.
     */
    private XMLConfigurationUtils() {
    }

    /**
     * The one child element of parent named tag, or null when there is none. More than one is a
     * configuration error.
     */
    public static Element getUniqueElement(Element parent, String tag) throws XMLConfigurationException {
        Element found = null;
        // Scans direct children only, and walks all of them so a duplicate is caught even after a
        // match.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                if (found != null) {
                    // The error points at the parent, not the duplicate.
                    throw new XMLConfigurationException("More than one " + tag + " element", parent);
                }
                found = (Element) n;
            }
        }
        return found;
    }

    /**
     * The trimmed text of the one child element named tag, or null when there is none.
     */
    public static String getUniqueElementText(Element parent, String tag) throws XMLConfigurationException {
        Element e = getUniqueElement(parent, tag);
        // A present but blank element yields an empty string, not null.
        return e == null ? null : e.getTextContent().trim();
    }
}
