/*
 * Encodes bytes as standard padded Base64 text using the JDK encoder.
 */
package common;

/**
 * Standard Base64, as the token digests are printed.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
