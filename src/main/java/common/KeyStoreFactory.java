package common;

import config.xml.XMLConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Class that contains utility methods to create a
 * KeyStore object. This class is used in conjunction
 * with SSLContextFactory.
 */
public class KeyStoreFactory
{
	private Map<String, Object> idMap;
	private String keyStoreFile;
	private String keyStorePasswordFile;
	private char[] keystorePass;	
	private Element keyStore;
	private static final Logger log 
					= Logger.getLogger(KeyStoreFactory.class.getName());
	private static final String ATTR_FILE = "file";
	private static final String ATTR_PASSWORD = "password";
	private static final String MSG_PROMPT_SUFFIX = ": ";
	private static final int MAX_PASS_LENGTH = 512;
     
	/**
	 * KeyStoreFactory constructor
	 *
	 * @param keyStore XML element referencing the keystore
	 *        information.
	 * @param idMap mapping of string IDs to their corresponding
	 *        object instantiations.
	 */
	public KeyStoreFactory(Element keyStore, Map<String, Object> idMap)
	{
		this.keyStore = keyStore;
		this.idMap = idMap;
	}
	
	/**
	 * Initializes the KeyStore contained in the configuration file
	 * using the provided parameters contained in the keyStore Element
	 *
	 * @return A KeyStore Object 
	 * @exception XMLConfigurationException when the keystore file attribute
	 *            is missing or the keystore cannot be loaded
	 */
	public KeyStore initializeKeyStore()
		throws XMLConfigurationException
	{
		KeyStore ks = null;
		// idMap must hold a Boolean under this key. Unboxing throws if it is absent.
		boolean promptFlag = ((Boolean)idMap.get("_pwdpromptflag")).booleanValue();
		boolean gotPwd = false;
		boolean wrongPwd = false;
		
		keyStoreFile = keyStore.getAttribute(ATTR_FILE);
		// getAttribute returns an empty string when the attribute is missing.
		if (keyStoreFile.equals("")) {
			throw new XMLConfigurationException("Keystore has missing file attribute", keyStore);
		}
			
		log.log(Level.FINE, "Initializing keystore {0}", keyStoreFile);
		
		keyStorePasswordFile = keyStore.getAttribute(ATTR_PASSWORD);
		try {
			// The password source is chosen in this order: password file, then the factory
			// default, then an interactive prompt. If none is available and prompting is off, the
			// process exits with status 5.
			if (!keyStorePasswordFile.equals("")) {			
				// Password file specified
				getPasswordFromFile();
				ks = loadKeyStore();
				gotPwd = true;
			} else if (idMap.containsKey("_defaultpwd")) {
				// No password file specified but factory default exists
				wrongPwd = true;
				// wrongPwd is set only on this path, so a bad default password exits with status
				// 6. A bad password read from a file is instead thrown as a configuration error.
				keystorePass = (char[])idMap.get("_defaultpwd");
				ks = loadKeyStore();
				gotPwd = true;				
			} else if (!promptFlag) {
				// No password file specified nor a default one available nor no prompting 
				System.err.println("No password supplied for keystore " +  keyStoreFile);
				System.exit(5);
			}//end if !keyStorePasswordFile.equals("")
		} catch (Exception e) {
			// A JKS load reports a wrong password as an IOException whose cause is an
			// UnrecoverableKeyException.
			if (wrongPwd && e.getCause() instanceof UnrecoverableKeyException) {
				// One way we know a password is incorrect when
				// using loadKeyStore is when the UnrecoverableKeyException is thrown.
				System.err.println("Incorrect password supplied for keystore " + keyStoreFile);
				System.exit(6);					
			} else {
				e.printStackTrace();
				XMLConfigurationException ce = new XMLConfigurationException(e.getMessage(), keyStore);
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
		}
		
		// No luck in getting password and decrypting the Key Store
		// Prompt user for correct keystore password


		int count=0;
		// Skipped entirely when a password was already accepted. Otherwise there are at most three
		// prompts: count 1 prints "Enter", and counts 2 and 3 print "Re-enter".
		while (++count<=3  && !gotPwd) {
			if (count==1) {
				// First prompt
				promptForPass("Enter password for keystore " + keyStoreFile);
			} else {
				// Subsequent prompts
				promptForPass("Re-enter password for keystore "+keyStoreFile);
			}

			try {
				ks = loadKeyStore();
				gotPwd = true;
			} catch (Exception e) {
				// Checking if the exception is UnrecoverableKeyException
				if (e.getCause() instanceof UnrecoverableKeyException) {
					// A wrong password is retried. Any other load failure ends the attempts at
					// once.
					System.out.println("Password incorrect");
				} else {
					e.printStackTrace();
					XMLConfigurationException ce = new XMLConfigurationException(e.getMessage(), keyStore);
					ce.setStackTrace(e.getStackTrace());
					throw ce;
				}
			}
			
			
		}//while 
		
		if (!gotPwd) {
			// Give up after 3 incorrect attempts to supply the password
			throw new XMLConfigurationException("Maximum password attempts exceeded", keyStore);				
		}//end if
		
		return ks;
	}//end initializeKeyStore()
	
	/**
	 * Returns the keystore password.
	 *
	 * @return keystorePass char array
	 */
	public char[] getKeyStorePass()
	{
		// Returns the field itself. SSLContextFactory passes it to the KeyManagerFactory, so it is
		// only meaningful after initializeKeyStore has succeeded.
		return keystorePass;
	}//end getKeyStorePass()
	
	/**
	 * Accessor for the key store file.
	 */
	public String getKeyStoreFile()
	{
		return keyStoreFile;
	}//end getKeyStoreFile()
	
	/**
	 * Loads the key store into memory.
	 */
	private KeyStore loadKeyStore()
	throws IOException, Exception
	{
		 KeyStore ks = KeyStore.getInstance("JKS");
		 try (InputStream ksStream = new FileInputStream(keyStoreFile)) {
			 ks.load(ksStream, keystorePass);
		 }
		 
		 return ks;
	}//end loadKeyStore()
	
	/**
	 * Attempts to extract the password from a file.
	 */
	private void getPasswordFromFile()
	throws XMLConfigurationException
		{
			try {
				InputStreamReader isr = new InputStreamReader(new FileInputStream(keyStorePasswordFile), "UTF-8");
				char[] passbuf = new char[MAX_PASS_LENGTH];
				int buflen = 0;
				int ch;
				char cchar;
				
				// Only the first line is used, ending at '\n' or '\r'. Characters past
				// MAX_PASS_LENGTH are still read but dropped, so a 600-character line yields its
				// first 512.
				while ((ch = isr.read()) != -1 && (cchar = (char)ch) != '\n' && cchar != '\r') {
					// MAX_PASS_LENGTH check because we want to read through all the bytes
					// until newline or loop stops due to no more readable characters from source
					// as setup by data regardless of performance implications
					if (buflen < MAX_PASS_LENGTH) {
						passbuf[buflen++] = cchar;
					}
				}
				
				// Copies into an exact-length array so no unused buffer characters become part of
				// the password. An empty file gives a zero-length password.
				keystorePass = new char[buflen];
				System.arraycopy(passbuf, 0, keystorePass, 0, buflen);
				isr.close();
			} catch (FileNotFoundException e) {
				throw new XMLConfigurationException("Keystore password file " + keyStorePasswordFile + 
											" could not be found for keystore " + keyStoreFile, keyStore);
			} catch (IOException e) {
				XMLConfigurationException ce = new XMLConfigurationException(e.toString(), keyStore);
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
		}//end getPasswordFromFile()
		
	/**
	 * Prompts the user for his keystore password. 
	 */
	private void promptForPass(String message)
	{		
		if (System.console() != null) {
			// Suppress command line display of password
			keystorePass = System.console().readPassword(message+MSG_PROMPT_SUFFIX);
			// readPassword returns null at end of input. An empty password is used in that case,
			// and also when no console exists.
			if (keystorePass == null) {
				keystorePass = new char[0];
			}//end if keystorePass == null
		} else {
			keystorePass = new char[0];
		}//end if System.console()
	}//end promptForPass(String)
}
