/*
 * Renders status as plain text. summary folds per-endpoint counts into connection-type totals and
 * prints one section per type, while connection prints one labelled line per field plus any extra
 * key=value info. Each label is a bundle string placed directly before its value, so the bundle
 * text carries its own separators. getOutputAsString trims the final blank line left by the last
 * block.
 */
package proxy.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.MissingResourceException;

public class TextStatusWriter extends StatusWriter
{
    public static final String
        TOTAL_CONNS    = "TOTAL_CONNS",
        TOTAL_SERVICED = "TOTAL_SERVICED",
        ENDPOINT       = "ENDPOINT",
        SERVER_UPTIME  = "SERVER_UPTIME",
        CLIENTIP       = "CLIENTIP",
        STARTTIME      = "STARTTIME",
        UPTIME         = "UPTIME",
        DESTINATION    = "DESTINATION",
        TYPE           = "TYPE",
        CLIENT_IN      = "CLIENT_IN",
        CLIENT_OUT     = "CLIENT_OUT",
        UNAVAILABLE    = "UNAVAILABLE",
        FREE_AIP       = "FREE_AIP",
        FREE_HTTP      = "FREE_HTTP",
        FREE_WS        = "FREE_WS",
        HTTP_CONNECTIONS
                       = "HTTP_CONNECTIONS",
        TOKEN          = "TOKEN",
        LAST_ACTIVITY  = "LAST_ACTIVITY",
        ID             = "ID";

    /**
     * Type keys as they appear in the inner maps of endpointCounts; summary skips any other type
     * key.
     */
    public static final String
        CONN_TYPE_AIP  = "TCC",
        CONN_TYPE_WS   = "WS";

    public static final String
        UNITS_BYTES     = " bytes",
        UNITS_MEGABYTES = " MB",
        UNITS_GIGABYTES = " GB";

    public TextStatusWriter()
    {
        super();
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
        // Each inner map holds counts as strings keyed by connection type. The string is parsed
        // twice, once for the per-endpoint map and once for the running total, and a non-numeric
        // count throws NumberFormatException.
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
        // The "ALL" entry carries the HTTP total. Removing it keeps it out of the per-endpoint
        // lines below, and it also changes the caller's httpCounts map.
        httpTotal = httpCounts.remove("ALL");

        append("\n");
        append(getResourceString(TOTAL_CONNS));
        append(Integer.toString(totalConns));
        append("\n");

        // securityIn is used as a bundle key, not as display text.
        append(getResourceString(securityIn));
        append("\n");

        append(getResourceString(SERVER_UPTIME));
        append(serverUptime);
        append("\n\n");

        append("AIP Connections (");
        append(Integer.toString(aipTotal));
        append("/");
        // Capacity is in-use plus free: with 3 AIP connections in use and freeAip 7, the header
        // reads "AIP Connections (3/10)".
        append(Integer.toString(freeAip + aipTotal));
        append(")");
        // Only endpoints with a positive count get a line, and the order follows HashMap
        // iteration, which is not guaranteed.
        for (String endpoint : aipCounts.keySet())
            if (aipCounts.get(endpoint) > 0)
            {
                append("\n - ");
                append(endpoint);
                append(" (");
                append(aipCounts.get(endpoint).toString());
                append(")");
            }
        append("\n\n");

        append("WebSocket Connections (");
        append(Integer.toString(wsTotal));
        append("/");
        append(Integer.toString(freeWs + wsTotal));
        append(")");
        for (String endpoint : wsCounts.keySet())
            if (wsCounts.get(endpoint) > 0)
            {
                append("\n - ");
                append(endpoint);
                append(" (");
                append(wsCounts.get(endpoint).toString());
                append(")");
            }
        append("\n\n");

        append("HTTP Connections (");
        append(Integer.toString(httpTotal));
        append("/");
        append(Integer.toString(freeHttp + httpTotal));
        append(")");
        for (String endpoint : httpCounts.keySet())
            if (httpCounts.get(endpoint) > 0)
            {
                append("\n - ");
                append(endpoint);
                append(" (");
                append(httpCounts.get(endpoint).toString());
                append(")");
            }
        append("\n\n");
    }

    @Override
    public void connection(RunningConnection connection, String type)
    {
        append(getResourceString(ID));
        append(connection.getId());
        append("\n");
        append(getResourceString(CLIENTIP));
        append(connection.getClientIp());
        append("\n");
        append(getResourceString(DESTINATION));
        append(connection.getServerDns());
        append("\n");
        append(getResourceString(STARTTIME));
        // Start and last-activity times are epoch milliseconds, formatted with the medium
        // date-time format built in the base constructor.
        append(m_dateFormat.format(new Date(connection.getStartTime())));
        append("\n");
        append(getResourceString(LAST_ACTIVITY));
        append(m_dateFormat.format(new Date(connection.getLastActivity())));
        append("\n");
        append(getResourceString(UPTIME));
        append(connection.getUptime());
        append("\n");
        append(getResourceString(TYPE));
        // The connection type passed in is looked up as a bundle key, so an unknown type throws
        // MissingResourceException.
        append(getResourceString(type));
        append("\n");
        append(getResourceString(CLIENT_IN));
        append(convertBytes(connection.getTotalBytesOut()));
        append("\n");
        append(getResourceString(CLIENT_OUT));
        append(convertBytes(connection.getTotalBytesIn()));
        append("\n");

        ArrayList<String> info = connection.getInfo();
        if (info != null)
            for (String infoTuple : info)
            {
                // Each entry is split at its first '='. The key is shown through its bundle label
                // when one exists, and otherwise as the raw key followed by ": ".
                int delimiterPos = infoTuple.indexOf("=");
                String key = infoTuple.substring(0, delimiterPos);
                try
                {
                    append(getResourceString(key));
                }
                catch (MissingResourceException e)
                {
                    append(key);
                    append(": ");
                }
                append(infoTuple.substring(delimiterPos + 1, infoTuple.length()));
                append("\n");
            }

        append("\n");
    }

    @Override
    public String getOutputAsString()
    {
        // Summary and connection blocks each end with "\n\n". Dropping one newline leaves the
        // output ending in a single line break, so "x\n\n" becomes "x\n".
        String str = super.getOutputAsString();
        if (str.endsWith("\n\n"))
            str = str.substring(0, str.length() - 1);
        return str;
    }

    /**
     * Returns the plain decimal byte count with no unit suffix.
     */
    private String convertBytes(long bytes)
    {
        return Long.toString(bytes);
    }
}
