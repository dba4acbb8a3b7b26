/*
 * Splits a configuration element's text into cipher suite names.
 */
package common;

import org.w3c.dom.Element;

/**
 * Reads the cipher suites a configuration enables.
 */
public class CipherSuites
{
	/**
	 * The suite names listed in the element's text, separated by white space or commas.
	 */
	public static String[] getEnabled(Element ciphersuites)
	{
		String list = ciphersuites.getTextContent().trim();
		// Trimming first keeps split from yielding a leading empty name: " A, B" gives A and B,
		// blank text an empty array.
		return list.isEmpty() ? new String[0] : list.split("[\\s,]+");
	}
}
