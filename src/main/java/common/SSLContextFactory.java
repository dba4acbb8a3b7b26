package common;

import config.xml.XMLConfigurationException;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/**
 * Class that contains utility methods to create
 * an SSLContext object. This class is used in conjunction
 * with KeyStoreFactory Class.
 */
public class SSLContextFactory
{
	private KeyStoreFactory ksFactory;
	private Element keyStore;
	private static final Logger log = Logger.getLogger(SSLContextFactory.class.getName());
	
	// Specifies a regular expression of protocols that would be allowed even if
	// the protocol is considered unsecure in our code.
	public static final String PROP_FORCE_TLS_PROTOCOLS = "oracle.sgd.testonly.forceinsecuretls";
	private static Pattern FORCED_PROTOCOLS_REGEX = null;
	
	static {
		// Allow tests to force a particular SSL protocol to be used
		String property = System.getProperty(PROP_FORCE_TLS_PROTOCOLS);
		// The regex is compiled once at class load. An invalid pattern is logged and left null,
		// which means no insecure protocol is kept.
		if (property != null) {
			try {
				FORCED_PROTOCOLS_REGEX = Pattern.compile(property);
			} catch (PatternSyntaxException e) {
				log.warning("Ignoring invalid forceinsecuretls "+property);
			}
		}
	}


	/**
	 * Arrays.binarySearch needs this array sorted ascending and in lower case, as it is now:
	 * "sslv2" < "sslv2hello" < "sslv3".
	 */
	private static final String[] BAD_TLS_PROTOCOLS = {
		"sslv2",
		"sslv2hello",
		"sslv3"
	};
	
	/**
	 * Specifies whether the SSLContext is being used for the
	 * Local Server table as created by the <server> XML tag
	 * or whether it is the global SSLContext as created from the
	 * <sslconnection> XML tag used for all client connections
	 */
	public enum ContextLevel { LOCAL, GLOBAL };
	
/**
	 * SSLContextFactory constructor
	 *
	 * @param keyStore XML element referencing the keystore
	 *        information.
	 * @param idMap mapping of string IDs to their corresponding
	 *        object instantiations.
	 */	
	public SSLContextFactory(Element keyStore, Map<String, Object> idMap)
	{
		this.keyStore = keyStore;
		ksFactory = new KeyStoreFactory(keyStore, idMap);
	}//end SSLContextFactory	
	
	/**
	 * Potentially remove insecure protocols from the returned list.
	 */
	public static String []removeBadProtocols(String[] enabled) {
        List <String>protocols = new ArrayList<String>();
        for (int i=0; i< enabled.length; i++) {
        	// The protocol name is lowercased before the lookup, so "SSLv3" and "sslv3" are both
        	// treated as insecure.
        	if (Arrays.binarySearch(BAD_TLS_PROTOCOLS, enabled[i].toLowerCase())< 0) {
        		
        		// protocol is not insecure - include it.
        		protocols.add(enabled[i]);
        	} else if (FORCED_PROTOCOLS_REGEX != null) {
        		
        		// protocol is insecure, but has been specified by system property, so
        		// include it
        		if (FORCED_PROTOCOLS_REGEX.matcher(enabled[i]).matches()) {
        			// matches() is case-sensitive and must cover the whole name. A pattern of
        			// "SSLv3" keeps "SSLv3" but not "sslv3".
        			protocols.add(enabled[i]);
        		}
        	}
        }
        // Input order is preserved. An empty input, or one containing only dropped protocols,
        // yields an empty array.
        return protocols.toArray(new String[protocols.size()]);
	}
	
	/**
	 * Initializes SSLContext based on XML Element
	 * 
	 * @param level Context Level (local or global)
	 * @return SSLContext object
	 * @exception XMLConfigurationException
	 */
	public SSLContext initializeSSLContext(ContextLevel level)
	throws XMLConfigurationException
	{
		try {
			
			if (level == ContextLevel.LOCAL) {
				log.fine("Initializing local SSL context");
			} else if (level == ContextLevel.GLOBAL) {
				log.fine("Initializing global SSL context");
			}//end if level == LOCAL
			
			// This must run before getKeyStorePass(), because the password is only set while the
			// key store is loaded.
			KeyStore ks = ksFactory.initializeKeyStore();			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(ks);
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			// The same keystore serves as both trust store and key store, and its private keys are
			// unlocked with the store password.
			kmf.init(ks, ksFactory.getKeyStorePass());
	
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			
			// A null SecureRandom lets the provider use its default randomness source.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	
			return sslContext;
		} catch (Exception e) {
			XMLConfigurationException ce = new XMLConfigurationException(e.getMessage(), keyStore);
			ce.setStackTrace(e.getStackTrace());
			throw ce;
		}
	}//end initializeSSLContext()
}
