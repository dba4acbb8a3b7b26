/*
 * Base for status report writers: subclasses append a summary and per-connection entries into one
 * shared in-memory buffer, then read it back with getOutputAsString. Labels and element names come
 * from a resource bundle looked up with the default locale. The string constants are keys into
 * that bundle, not the displayed text.
 */
package proxy.output;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class StatusWriter
{
    public static final String
        OUTPUT_STRINGS    = "proxy.output.StatusOutput";

    public static final String
        MISSING_SERVER    = "MISSING_SERVER",
        MISSING_CLIENT    = "MISSING_CLIENT",
        MISSING_TYPE      = "MISSING_TYPE",
        MISSING_TIME      = "MISSING_TIME",
        MISSING_DELIMITER = "MISSING_DELIMITER",
        MISSING_MAXCONNS  = "MISSING_MAXCONNS",
        CONNECTION_FAILED = "CONNECTION_FAILED",
        ERROR             = "ERROR";

    private ResourceBundle m_bundle;
    protected StringWriter m_writer = new StringWriter();

    public abstract void summary(
        int totalConns, String serverUptime,
        HashMap<String,HashMap<String,String>> endpointCounts,
        HashMap<String,String> endpoints, ArrayList<String> endpointList,
        String securityIn, HashMap<String,Integer> httpCounts,
        int freeAip, int freeHttp, int freeWs
    );
    public abstract void connection(RunningConnection connection, String connType);

    protected DateFormat  m_dateFormat;
    protected StatusWriter()
    {
        // The bundle is loaded once per writer; getString throws MissingResourceException for an
        // absent key, which the subclasses catch so they can fall back to the raw key.
        m_bundle = ResourceBundle.getBundle(OUTPUT_STRINGS, Locale.getDefault());
        m_dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM
        );
    }
    public String getOutputAsString()
    {
        return m_writer.toString();
    }

    /**
     * The exception message is itself used as a bundle key, so the result is the localized error
     * prefix followed by the localized text for that message.
     */
    public String error(Exception e)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getResourceString(ERROR));
        builder.append(getResourceString(e.getMessage()));
        return builder.toString();
    }

    protected void append(String s)
    {
        m_writer.append(s);
    }

    protected String getResourceString(String key)
    {
        return m_bundle.getString(key);
    }
}
