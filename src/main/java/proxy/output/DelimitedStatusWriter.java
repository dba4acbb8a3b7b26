/*
 * Formats gateway status as delimiter-separated text lines. summary writes one record: a leading
 * 0, the active connection count, per-type totals summed from the endpoint count maps, the three
 * remaining capacities and the router security mode. connection writes one record per connection
 * with its fields, then the token and user agent picked from its info entries. getOutputAsString
 * drops one newline when the buffered output ends with two.
 */
package proxy.output;

import java.util.ArrayList;
import java.util.HashMap;

public class DelimitedStatusWriter extends StatusWriter {
	private String m_delimiter;
	public static final String TOKEN = "TOKEN";
	public static final String USER_AGENT = "User-Agent";
	
	public DelimitedStatusWriter(String delimiter){
		m_delimiter = delimiter;
	}

	@Override
	public void summary(int numConns, String uptime, HashMap<String, HashMap<String,String>> endpointCounts, HashMap<String,String> totalConns, ArrayList<String> sgdServers, String securityIn, HashMap<String,Integer> httpCounts, int remainingAipConns, int remainingHttpConns, int remainingWsConns) {
		// The first field is always the literal 0. With delimiter ",", 5 connections, totals
		// 3/0/2, remaining 97/50/48 and SSL, the record is 0,5,3,0,2,97,50,48,SSL followed by a
		// newline.
		append("0"); 
		append( m_delimiter );
		append( Integer.toString( numConns )); // number active connections to the gateway
		append( m_delimiter );

		int tcc = 0;
		int http = 0;
		int ws = 0;
				
		for( String servername : endpointCounts.keySet() ){
			HashMap<String,String> hash = endpointCounts.get( servername );
			// Removes the ALL entry from the caller's own map, so later readers of endpointCounts
			// no longer see it. Keys other than TCC, HTTP and WS are ignored, and the values must
			// parse as integers.
			hash.remove( GatewayStatus.TYPE_ALL );
			for( String key : hash.keySet() ){
				if( key.equals( GatewayStatus.TYPE_TCC ) ){
					tcc += Integer.parseInt( hash.get( key ));
				}
				else if( key.equals( GatewayStatus.TYPE_HTTP )) {
					http += Integer.parseInt( hash.get( key ));
				}
				else if( key.equals( GatewayStatus.TYPE_WEBSOCKET )) {
					ws+= Integer.parseInt( hash.get( key ));
				}
			}
		}	
		append( Integer.toString(tcc)); // number of normal TCC connections
		append( m_delimiter );
		append( Integer.toString(http)); // number of http connections
		append( m_delimiter );
		append( Integer.toString(ws)); // number of websocket connections
		append( m_delimiter );
		append( Integer.toString(remainingAipConns)); // number of possible remaining connections
		append( m_delimiter );
		append( Integer.toString(remainingHttpConns)); // number of possible remaining connections
		append( m_delimiter );
		append( Integer.toString(remainingWsConns)); // number of possible remaining connections
		append( m_delimiter );

		append( securityIn ); // router service security
		append( "\n" );
	}

	@Override
	public void connection(RunningConnection conn, String type) {	
		append( conn.getId() ); //ID
		append( m_delimiter );
		append( conn.getClientIp() ); // client IP address
		append( m_delimiter );
		append( conn.getServerDns() );
		append( m_delimiter );
		append( Long.toString( conn.getStartTime() ));
		append( m_delimiter );
		append( conn.getUptime() );
		append( m_delimiter );
		append( type );
		append( m_delimiter );
		append( Long.toString( conn.getTotalBytesOut() ));
		append( m_delimiter );
		append( Long.toString( conn.getTotalBytesIn() ));
		append( m_delimiter );
		append( Long.toString( conn.getLastActivity() ));
		append( m_delimiter );
		
		String token = null;
		String userAgent = null;
		ArrayList<String> info = conn.getInfo();
		if( info != null ){
			for( String s : info ){
				// Each info entry must contain =, because indexOf returns -1 otherwise and
				// substring(0, -1) throws. Only the first = splits, so a value may contain more.
				// When a key repeats, the last value wins.
				int index = s.indexOf( "=" );
				String key = s.substring( 0, index );
				String value = s.substring( index+1, s.length() );
				
				if( key.equals( TOKEN )){
					token = value;
				}
				else if( key.equals( USER_AGENT )){
					userAgent = value;
				}
			}				
		}
		// An absent key, or a null info list, prints n/a so every record keeps the same column
		// count.
		if( token != null ){
			append( token );
		}
		else{
			append( "n/a" );
		}
		append( m_delimiter );		
		if( userAgent != null ){
			append( userAgent );
		}
		else{
			append( "n/a" );
		}		
		append( "\n" );
	}

	@Override
	public String getOutputAsString() {
		String buffer = super.getOutputAsString();
		// When the buffer ends with two newlines, one is dropped, so "a\n\n" becomes "a\n".
		if( buffer.endsWith( "\n\n" )){
			buffer = buffer.substring( 0, buffer.length()-1 );
		}
		return buffer;
	}
}
