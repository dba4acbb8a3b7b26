/*
 * Renders status as XML through a StAX stream writer that writes into the base class's buffer. The
 * constructor opens the document, summary writes one summary element, and each connection call
 * adds a connection element under a wrapper opened on the first such call. getOutputAsString
 * closes the wrapper and the document, then re-parses the text with an identity Transformer to
 * indent it. Stream failures do not throw; they set a flag that errored() reports. Element names
 * come from the bundle, so renaming a tag means editing the bundle.
 */
package proxy.output;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XmlStatusWriter extends StatusWriter
{
    public static final String
        XML_CONNECTIONS    = "XML_CONNECTIONS",
        XML_CONNECTION     = "XML_CONNECTION",
        XML_TOTAL_CONNS    = "XML_TOTAL_CONNS",
        XML_TOTAL_SERVICED = "XML_TOTAL_SERVICED",
        XML_ENDPOINT       = "XML_ENDPOINT",
        XML_ENDPOINTS      = "XML_ENDPOINTS",
        XML_SERVER_UPTIME  = "XML_SERVER_UPTIME",
        XML_CLIENTIP       = "XML_CLIENTIP",
        XML_STARTTIME      = "XML_STARTTIME",
        XML_UPTIME         = "XML_UPTIME",
        XML_DESTINATION    = "XML_DESTINATION",
        XML_TYPE           = "XML_TYPE",
        XML_CLIENT_IN      = "XML_CLIENT_IN",
        XML_CLIENT_OUT     = "XML_CLIENT_OUT",
        XML_SUMMARY        = "XML_SUMMARY",
        XML_COUNT          = "XML_COUNT",
        XML_NAME           = "XML_NAME",
        XML_SECURITY_IN    = "XML_SECURITY_IN",
        XML_FREE_AIP       = "XML_FREE_AIP",
        XML_FREE_HTTP      = "XML_FREE_HTTP",
        XML_FREE_WS        = "XML_FREE_WS",
        XML_HTTP_CONNS     = "XML_HTTP_CONNS",
        XML_HTTP_CONN      = "XML_HTTP_CONN",
        XML_AIP_CONNS      = "XML_AIP_CONNS",
        XML_AIP_CONN       = "XML_AIP_CONN",
        XML_WS_CONNS       = "XML_WS_CONNS",
        XML_WS_CONN        = "XML_WS_CONN",
        XML_TOKEN          = "XML_TOKEN",
        XML_LAST_ACTIVITY  = "XML_LAST_ACTIVITY",
        XML_ID             = "XML_ID";

    /**
     * Connection-type keys that summary matches against the inner maps of endpointCounts.
     */
    public static final String
        CONN_TYPE_AIP  = "TCC",
        CONN_TYPE_WS   = "WS";

    /**
     * Streams into the inherited m_writer; getOutputAsString flushes it before reading that buffer
     * back.
     */
    private XMLStreamWriter m_xml;
    /**
     * m_openedConnections records whether the connections wrapper is open and must be closed at
     * the end. m_errored is set by every caught stream or transform failure and is never cleared.
     */
    private boolean m_openedConnections, m_errored;

    public XmlStatusWriter()
    {
        super();
        try
        {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            m_xml = factory.createXMLStreamWriter(m_writer);
            m_xml.writeStartDocument("UTF-8", "1.0");
        }
        catch (XMLStreamException e)
        {
            // A failure here only sets the flag, so callers should check errored() before relying
            // on the output.
            m_errored = true;
        }
    }
    public boolean errored()
    {
        return m_errored;
    }

    @Override
    public void summary(
        int totalConns, String serverUptime,
        HashMap<String,HashMap<String,String>> endpointCounts,
        HashMap<String,String> endpoints, ArrayList<String> endpointList,
        String securityIn, HashMap<String,Integer> httpCounts,
        int freeAip, int freeHttp, int freeWs
    )
    {
        int aipTotal = 0, wsTotal = 0, httpTotal = 0;
        HashMap<String,Integer> aipCounts = new HashMap<String,Integer>();
        HashMap<String,Integer> wsCounts = new HashMap<String,Integer>();

        // Counts arrive as strings per endpoint and type and are parsed into per-type maps, as in
        // the text writer; types other than TCC and WS are ignored.
        for (String endpoint : endpointCounts.keySet())
        {
            HashMap<String,String> endpointTypeCounts = endpointCounts.get(endpoint);
            for (String type : endpointTypeCounts.keySet())
            {
                String endpointTypeCount = endpointTypeCounts.get(type);
                switch (type)
                {
                case CONN_TYPE_AIP:
                    aipCounts.put(endpoint, Integer.valueOf(endpointTypeCount));
                    aipTotal += Integer.parseInt(endpointTypeCount);
                    break;
                    
                case CONN_TYPE_WS:
                    wsCounts.put(endpoint, Integer.valueOf(endpointTypeCount));
                    wsTotal += Integer.parseInt(endpointTypeCount);
                    break;
                }
            }
        }
        // Removes the "ALL" entry from the caller's map so it is not emitted as an endpoint
        // element below.
        httpTotal = httpCounts.remove("ALL");

        try
        {
            // Call summary before the first connection call. The connections wrapper stays open
            // until getOutputAsString, so a later summary would nest inside it.
            m_xml.writeStartElement(getResourceString(XML_SUMMARY));

            m_xml.writeStartElement(getResourceString(XML_TOTAL_CONNS));
            m_xml.writeCharacters(Integer.toString(totalConns));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_SECURITY_IN));
            // securityIn is written as element text here, whereas the text writer treats it as a
            // bundle key.
            m_xml.writeCharacters(securityIn);
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_SERVER_UPTIME));
            m_xml.writeCharacters(serverUptime);
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_AIP_CONNS));
            // Each endpoint with a positive count becomes a conn element holding name and count
            // children. A section with no such endpoints still produces an empty wrapper element.
            for (String endpoint : aipCounts.keySet())
                if (aipCounts.get(endpoint) > 0)
                {
                    m_xml.writeStartElement(getResourceString(XML_AIP_CONN));

                    m_xml.writeStartElement(getResourceString(XML_NAME));
                    m_xml.writeCharacters(endpoint);
                    m_xml.writeEndElement();

                    m_xml.writeStartElement(getResourceString(XML_COUNT));
                    m_xml.writeCharacters(aipCounts.get(endpoint).toString());
                    m_xml.writeEndElement();

                    m_xml.writeEndElement();
                }
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_WS_CONNS));
            for (String endpoint : wsCounts.keySet())
                if (wsCounts.get(endpoint) > 0)
                {
                    m_xml.writeStartElement(getResourceString(XML_WS_CONN));

                    m_xml.writeStartElement(getResourceString(XML_NAME));
                    m_xml.writeCharacters(endpoint);
                    m_xml.writeEndElement();

                    m_xml.writeStartElement(getResourceString(XML_COUNT));
                    m_xml.writeCharacters(wsCounts.get(endpoint).toString());
                    m_xml.writeEndElement();

                    m_xml.writeEndElement();
                }
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_HTTP_CONNS));
            for (String endpoint : httpCounts.keySet())
                if (httpCounts.get(endpoint) > 0)
                {
                    m_xml.writeStartElement(getResourceString(XML_HTTP_CONN));

                    m_xml.writeStartElement(getResourceString(XML_NAME));
                    m_xml.writeCharacters(endpoint);
                    m_xml.writeEndElement();

                    m_xml.writeStartElement(getResourceString(XML_COUNT));
                    m_xml.writeCharacters(httpCounts.get(endpoint).toString());
                    m_xml.writeEndElement();

                    m_xml.writeEndElement();
                }
            m_xml.writeEndElement();

            // Free capacity is written as a separate number per type, not combined with the in-use
            // count.
            m_xml.writeStartElement(getResourceString(XML_FREE_AIP));
            m_xml.writeCharacters(Integer.toString(freeAip));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_FREE_WS));
            m_xml.writeCharacters(Integer.toString(freeWs));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_FREE_HTTP));
            m_xml.writeCharacters(Integer.toString(freeHttp));
            m_xml.writeEndElement();

            m_xml.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            m_errored = true;
        }
    }

    @Override
    public void connection(RunningConnection connection, String type)
    {
        try
        {
            // The wrapper is opened lazily, so a report with no connections has no connections
            // element at all.
            if (!m_openedConnections)
            {
                m_xml.writeStartElement(getResourceString(XML_CONNECTIONS));
                m_openedConnections = true;
            }

            m_xml.writeStartElement(getResourceString(XML_CONNECTION));

            m_xml.writeStartElement(getResourceString(XML_ID));
            m_xml.writeCharacters(connection.getId());
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_CLIENTIP));
            m_xml.writeCharacters(connection.getClientIp());
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_DESTINATION));
            m_xml.writeCharacters(connection.getServerDns());
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_STARTTIME));
            // Times are written as raw epoch milliseconds, unlike the formatted dates in the text
            // writer.
            m_xml.writeCharacters(Long.toString(connection.getStartTime()));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_UPTIME));
            m_xml.writeCharacters(connection.getUptime());
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_TYPE));
            // Type is written as given, without a bundle lookup.
            m_xml.writeCharacters(type);
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_CLIENT_IN));
            m_xml.writeCharacters(Long.toString(connection.getTotalBytesOut()));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_CLIENT_OUT));
            m_xml.writeCharacters(Long.toString(connection.getTotalBytesIn()));
            m_xml.writeEndElement();

            m_xml.writeStartElement(getResourceString(XML_LAST_ACTIVITY));
            m_xml.writeCharacters(Long.toString(connection.getLastActivity()));
            m_xml.writeEndElement();

            ArrayList<String> info = connection.getInfo();
            if (info != null)
                for (String infoTuple : info)
                {
                    int delimiterPos = infoTuple.indexOf("=");
                    String key = infoTuple.substring(0, delimiterPos);
                    try
                    {
                        // Info keys are looked up with an XML_ prefix. Without a bundle entry the
                        // raw key becomes the element name, so it must itself be a valid XML
                        // element name.
                        m_xml.writeStartElement(getResourceString("XML_" + key));
                    }
                    catch (MissingResourceException e)
                    {
                        m_xml.writeStartElement(key);
                    }
                    // The value is everything after the first '=', and writeCharacters escapes
                    // markup characters in it.
                    String value = infoTuple.substring(delimiterPos + 1, infoTuple.length());
                    m_xml.writeCharacters(value);
                    m_xml.writeEndElement();
                }

            // Closes this connection element; the wrapper stays open for further connections.
            m_xml.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            m_errored = true;
        }
    }

    @Override
    public String getOutputAsString()
    {
        try
        {
            // Must be called once, after all summary and connection calls, because it ends the
            // document; any later write would come after the closed root.
            if (m_openedConnections)
                m_xml.writeEndElement();
            m_xml.writeEndDocument();
            m_xml.flush();

            String output = super.getOutputAsString();

            // Re-parses the compact stream output and writes it back indented. The second property
            // sets a two-space indent on transformers that honor that extension key.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StreamSource source = new StreamSource(new StringReader(output));
            StreamResult result = new StreamResult(new StringWriter());
            transformer.transform(source, result);
            return result.getWriter().toString();
        }
        catch (Exception e)
        {
            m_errored = true;
            return null;
        }
    }
}
