/*
 * Command-line tool that reads a gateway's HTTPS status pages and reports its connections. main
 * installs a hostname verifier, builds the object from host, port and server list, then calls
 * parseArguments, getData, generateResults and printResults in that order. getData reads the
 * connection, service and route listings into shared maps and lists. The route and history readers
 * need the service map to be filled before them. generateResults picks summary, all, server or
 * filtered output and feeds each result to the StatusWriter that the arguments chose; printResults
 * prints that writer's buffer.
 */
package proxy.output;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GatewayStatus {
	public static final String CONNECTION = "connection";
	public static final String CONN_HISTORY = "connection/history";
	public static final String ROUTE = "route";	
	public static final String LOCALHOST = "localhost";
	public static final String SERVER_UPTIME_MSG = "Server Uptime: ";
	public static final String BALANCEID = "balanceid";
	
	public static final String ARG_SERVER = "-server";
	public static final String ARG_CLIENT = "-client";
	public static final String ARG_TYPE = "-type";
	public static final String ARG_TIME = "-time";
	public static final String ARG_ALL = "-all";
	public static final String ARG_HELP = "-help";	
	public static final String ARG_XML = "-xml";
	public static final String ARG_DELIMITER = "-delimiter";
	public static final String ARG_MAXCONNS = "-maxconns";	
	
	public static final String SERVICE_SSL = "SSLService";
	public static final String SERVICE_ROUTER = "RouterService";
	public static final String SERVICE_WEBSOCKET = "WebsocketService";
	public static final String SERVICE_HTTP = "HTTPFilterService";

	public static final String STD = "STD";
	public static final String SSL = "SSL";
	public static final String TOKEN = "Token defined";

	public static final String TYPE_WEBSOCKET = "WS";
	public static final String TYPE_HTTP = "HTTP";
	public static final String TYPE_TCC = "TCC";
	public static final String TYPE_ALL = "ALL";
	/**
	 * These are StringBuilders because String.replace takes CharSequence pairs. A * in a server or
	 * client pattern becomes one or more letters, digits, dots, colons or hyphens.
	 */
	private final StringBuilder STAR = new StringBuilder("*");
	private final StringBuilder EXP = new StringBuilder("[a-z0-9A-Z.:-]+");
	private static final String SQUARE_BRACKETS_EXP = "[\\[\\]]";
	
	private int m_port;
	private String m_host;

	private ArrayList<String> m_sgdServers;
	private ArrayList<RunningConnection> m_conns;
	/**
	 * Groups connections that are not to localhost by server DNS name. Localhost connections go to
	 * m_httpConnections instead and never appear here.
	 */
	private HashMap<String,ArrayList<RunningConnection> > m_endpoints;
	private ArrayList<RunningConnection> m_httpConnections;
	/**
	 * Maps a route id to TCC, WS or HTTP. It holds null for a listed service of any other class.
	 */
	private HashMap<String,String> m_routeMappings;
	private HashMap<String,String> m_serviceMappings;
	private StatusWriter m_statusWriter;
	
	private String m_uptime;
	/**
	 * Maps a type to the connection total read from the history page; it is passed to the writer
	 * in summary mode.
	 */
	private HashMap<String,String> m_servicedConnections;
	private String m_securityIn;
	private PropertyResourceBundle m_bundle;
	
	// flags for arguments
	private boolean m_all;
	private boolean m_summary;
	private boolean m_xml;
	
	private String m_namedServer;
	private String m_namedClient;
	private String m_namedType;	
	
	private Date m_startTime;
	private Date m_endTime;
	
	// max connections as configured
	private int m_maxAipConnections = -1;
	private int m_maxHttpConnections = -1;
	private int m_maxWsConnections = -1;
	
	private String m_delimiter;
	
	private static final String PROP_IDMAPPING_FILE = "serverId.mapping.file";
	
	
	public static void main( final String[] args ){
		
		// With fewer than three arguments only usage is printed. Host, port and server list are
		// positional and required.
		if( args.length < 3 ){
			usage();
		}
		else {
				// The platform verifier is captured before the default is replaced, so the new
				// verifier delegates to it and not to itself.
				final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				HostnameVerifier verifier = new HostnameVerifier() {					

					@Override
					public boolean verify(String hostname, SSLSession session) {
						// Square brackets are stripped so a bracketed host argument compares equal
						// to the bare hostname, e.g. "[::1]" matches "::1". Only that exact host
						// is accepted. The connection asks this verifier only when the server's
						// certificate does not name the host, and the platform's verifier decides
						// that case: it refuses.
						String connectionName = args[0].replaceAll(SQUARE_BRACKETS_EXP, "");
						return hostname.equals(connectionName) && platformVerifier.verify(hostname, session);
					}
				};

				 /* set up the default hostname verifier */
				 HttpsURLConnection.setDefaultHostnameVerifier(verifier);

				GatewayStatus gatewayStatus = null;
				try{
					// A non-numeric port throws here, before the constructor runs. gatewayStatus
					// stays null, so the catch prints the bare exception.
					gatewayStatus = new GatewayStatus( args[0], Integer.parseInt(args[1]), args[2] );
					boolean ok = gatewayStatus.parseArguments( args );
					if( ok ){
						gatewayStatus.getData();
						gatewayStatus.generateResults();
						gatewayStatus.printResults();
					}
				}
				catch( Exception e ){
					e.printStackTrace();
					if( gatewayStatus != null ){
						gatewayStatus.error( e );
					}
					else{
						System.out.println( e );
					}
				}
		}
	}

	public GatewayStatus( String host, int port, String serverList ) throws MalformedURLException, IOException {
		m_port = port;
		m_host = host;
		m_conns = new ArrayList<RunningConnection>();
		m_endpoints = new HashMap<String,ArrayList<RunningConnection>>();
		m_httpConnections = new ArrayList<RunningConnection>();
		m_routeMappings = new HashMap<String,String>();
		m_servicedConnections = new HashMap<String,String>();
		m_serviceMappings = new HashMap<String,String>();
		m_sgdServers = new ArrayList<String>();
		// Splits on single spaces or newlines, so adjacent separators leave empty names in the
		// list.
		String[] list = serverList.split( " |\n" );
		for( String s : list ){
			m_sgdServers.add( s );
		}
		// Runs after the collections exist. A missing mapping file leaves server ids unmapped and
		// does not stop construction.
		loadServerIdMappings();
	}
	
	public static void usage(){		
		System.out.println("GatewayStatus <host> <port> <args>" );
		System.out.println( "where <args> are : " );
		System.out.println( "  [-help|-all| " );
		System.out.println( "  [-server <server>] [-client <client IP>]" );
		System.out.println( "  [-type [TCC|Websocket|HTTP]] [-time <start> <end>]" );
		System.out.println( "  [-maxconns <maxaip> <maxhttp> <maxws>]" );
		System.out.println( "" );
		System.out.println( "If no arguments are given a summary is provided." );
		System.out.println( "-maxconns is mandatory when a summary is requested" );
	}

	public void getData() throws MalformedURLException, IOException {
		try{
			// Services are read before routes because getRouteData and getTotalConnections look up
			// class names in m_serviceMappings.
			getConnectionData();
			getServices();
			getRouteData();
			if( m_summary ){
				// Only summary mode needs the uptime and history totals, so the other modes skip
				// those two requests.
				getOverviewData();
				getTotalConnections();
			}
		}
		catch( ConnectException e ){
			// A refused connection during any fetch surfaces as the single message
			// CONNECTION_FAILED.
			throw new IOException( "CONNECTION_FAILED" );
		}
	}

	public boolean parseArguments( String[] args ) throws Exception {

		// Scanning starts after the three positional arguments. Unknown arguments are ignored, and
		// a repeated option overwrites its earlier value.
		for( int i = 3; i < args.length; i++ ){
			if( args[ i ].equals( ARG_ALL ) ){
				m_all = true;
			}
			else if( args[ i ].equals( ARG_XML ) ){
				m_xml = true;
			}
			else if( args[ i ].equals( ARG_HELP )){
				usage();
				return false;
			}
			else if( args[ i ].equals( ARG_SERVER )){
				if( i+1 < args.length ){
					m_namedServer = args[ i+1 ];			
					i++;
				}
				else{
					throw new Exception( "MISSING_SERVER" );
				}
			}
			else if( args[ i ].equals( ARG_CLIENT )){
				if( i+1 < args.length ){
					m_namedClient = args[ i+1 ];
					i++;
				}
				else{
					throw new Exception( "MISSING_CLIENT" );
				}
			}
			else if( args[ i ].equals( ARG_TYPE ) ){
				if( i+1 < args.length ){
					m_namedType = args[ i+1 ];
					i++;
				}
				else{
					throw new Exception( "MISSING_TYPE" );
				}
			}
			else if( args[ i ].equals( ARG_TIME )){
				if( i+2 < args.length ){
					// Both times must parse in the default locale's medium date-time format, or a
					// ParseException leaves parseArguments.
					m_startTime = parseDate( args[ i+1 ] );
					m_endTime = parseDate( args[ i+2] );					
					i+=2;
				}
				else{
					throw new Exception( "MISSING_TIME" );
				}
			}
			else if( args[ i ].equals( ARG_MAXCONNS )){
				if( i+3 < args.length ){					
					try{
					m_maxAipConnections = Integer.parseInt( args[i+1] );
					m_maxHttpConnections = Integer.parseInt( args[i+2] );
					m_maxWsConnections = Integer.parseInt( args[i+3] );	
					}
					catch( NumberFormatException e ){
						// Any bad number resets all three values to -1, which then fails the
						// summary check below.
						m_maxAipConnections = -1;
						m_maxHttpConnections = -1;
						m_maxWsConnections = -1;
					}
				}
				else{
					throw new Exception( "MISSING_MAXCONNS" );
				}
			}
			else if( args[ i ].equals( ARG_DELIMITER )){
				if( i+1 < args.length ){
					m_delimiter = args[ i+1 ];
					i++;
				}
				else {
					throw new Exception( "MISSING_DELIMITER" );
				}
			}
		}
		
		// When no selecting option is given, summary mode is used. -xml and -delimiter only choose
		// the format, so they keep summary mode; -all alone avoids the maxconns requirement.
		if( !m_all && m_namedServer == null && m_namedClient == null && m_namedType == null && m_startTime == null && m_endTime == null ){
			m_summary = true;
			if( m_maxAipConnections == -1 || m_maxHttpConnections == -1 || m_maxWsConnections == -1 ){
				throw new Exception( "MISSING_MAXCONNS" );
			}
		}
		
		// -xml takes precedence over -delimiter, and plain text is the default.
		if( m_xml ){
			m_statusWriter= new XmlStatusWriter();
		}
		else if( m_delimiter != null ){
			m_statusWriter= new DelimitedStatusWriter( m_delimiter );
		}
		else {
			m_statusWriter= new TextStatusWriter();
		}
		return true;
	}
	
	public void generateResults(){
		// Exactly one mode runs, checked in this order: summary, then -all, which ignores the
		// client, type and time filters, then -server, then the remaining filters over every
		// connection.
		if( m_summary ){
			summary();
		}
		else if( m_all ){
			for( RunningConnection connection : m_conns ){
				writeConnection( connection );
			}
		}
		else if( m_namedServer != null ){
			if( m_namedServer.indexOf( "*" ) == -1 ){
				// Without *, the name must equal a DNS key exactly, and an unknown name gives
				// null, which filter skips. Localhost connections are not in m_endpoints, so
				// -server never lists them.
				ArrayList<RunningConnection> conns = m_endpoints.get( m_namedServer );
				filter( conns );
			}
			else{
				// Only * is translated, and other regex characters stay active, so a . in the name
				// matches any character. For example, web* becomes web[a-z0-9A-Z.:-]+, which
				// matches web01 but not web alone.
				Pattern pattern = Pattern.compile(m_namedServer.replace(STAR,  EXP));
				for( String key : m_endpoints.keySet() ){
					Matcher matcher = pattern.matcher( key );
					if( matcher.matches() ){
						ArrayList<RunningConnection> conns = m_endpoints.get( key );
						filter( conns );
					}
				}
			}
		}
		else{
			filter( m_conns );
		}
	}	
		
	public void printResults(){
		System.out.print( m_statusWriter.getOutputAsString() );
	}
	
	public void error( Exception e ){
		if( m_statusWriter != null ){
			System.out.println( m_statusWriter.error( e ));
		}
		else{
			System.out.println( e );
		}
	}
	
	private void filter( ArrayList<RunningConnection> conns ){
		if( conns == null || conns.size() == 0 ){
			return;
		}
		// The conditions combine with AND: each option given must pass. The client pattern is
		// compiled once per call, not once per connection.
		Pattern pattern = null;
		if( m_namedClient != null ){
			pattern = Pattern.compile(m_namedClient.replace(STAR,  EXP));
		}
		for( RunningConnection conn : conns ){
			String type = null;
			if( m_namedType != null ){
				type = m_routeMappings.get( conn.getRouteId() );
				// The check is case-sensitive against the mapped type, so -type must be exactly
				// TCC, WS or HTTP. A connection whose route is unmapped never matches.
				if( !m_namedType.equals( type )){
					continue;
				}
			}
			// Applies only when both bounds are set, and both ends count as inside because before
			// and after are strict. startTime is read as epoch milliseconds.
			if( m_startTime != null && m_endTime != null ){
				Date connDate = new Date( conn.getStartTime() );
				if( connDate.before( m_startTime ) || connDate.after( m_endTime ) ){
					continue;
				}
			}
			if( m_namedClient != null ){
				String clientIp = conn.getClientIp();
				Matcher matcher = pattern.matcher( clientIp );
				if( !matcher.matches() ){
					continue;
				}
			}
			writeConnection( conn );
		}		
	}
	
	private void summary(){
		int tcc = 0;
		int ws = 0;
		
		// Builds per-endpoint counts as strings keyed TCC and WS. HTTP is counted separately, from
		// m_httpConnections keyed by the DNS name taken from each balance id.
		HashMap<String,HashMap<String,String>> endpointCounts = new HashMap<String,HashMap<String,String>>();
		for( String key : m_endpoints.keySet() ){
			int tccCounter = 0;
			int wsCounter = 0;
			HashMap<String,String> counter = new HashMap<String,String>();
			ArrayList<RunningConnection> conns = m_endpoints.get( key );
			for( RunningConnection conn : conns ){
				String type = m_routeMappings.get( conn.getRouteId() );
				// An unmapped route, or one of another service class, has a null type and is not
				// counted.
				if( TYPE_TCC.equals( type )){
					tccCounter++;					
				}
				else if( TYPE_WEBSOCKET.equals( type )){
					wsCounter++;					
				}
			}
			counter.put( TYPE_TCC, Integer.toString( tccCounter ));
			counter.put( TYPE_WEBSOCKET, Integer.toString( wsCounter ));
			tcc += tccCounter;
			ws += wsCounter;
			endpointCounts.put( key, counter );
		}
		
		HashMap<String, Integer> httpCounts = new HashMap<String,Integer>(); //separate here for HTTP as there can be multiple servers returned
		for( RunningConnection conn : m_httpConnections ){
			String serverDns = conn.getServerDns();
			Integer i = httpCounts.get( serverDns );
			Integer newCount;
			if( i == null ){
				newCount = 1;
			}
			else{
				newCount = i + 1;
			}
			httpCounts.put( serverDns, newCount);
		}
		// TYPE_ALL carries the HTTP total next to the per-server counts.
		httpCounts.put( TYPE_ALL, m_httpConnections.size() );
		// Remaining capacity goes negative when usage exceeds the configured limit: a maximum of
		// 100 with 130 TCC connections gives -30.
		int remainingAipConns = m_maxAipConnections - tcc;
		int remainingHttpConns = m_maxHttpConnections - m_httpConnections.size();
		int remainingWsConns = m_maxWsConnections - ws;
		m_statusWriter.summary( m_conns.size(), m_uptime, endpointCounts, m_servicedConnections, m_sgdServers, m_securityIn, 
						httpCounts, remainingAipConns, remainingHttpConns, remainingWsConns );
	}
	
	private void writeConnection( RunningConnection conn ){
		// type is null for routes missing from m_routeMappings, and the writer receives it
		// unchanged.
		String type = m_routeMappings.get( conn.getRouteId() );
		m_statusWriter.connection( conn, type );
	}	
	
	/**
	 * Gets overview data, stored in this object.
	 */
	private void getOverviewData() throws MalformedURLException, IOException {
		// Reads the root page and joins its lines without separators. The page must contain
		// "Server Uptime: " followed later by a <, or substring fails. "Server Uptime: 3 days<br>"
		// yields "3 days".
		BufferedReader reader = connectAndGetData("");
		String line = null;
		StringBuilder sb = new StringBuilder();
		while(( line=reader.readLine()) != null ){
			sb.append( line );
		}
		line = sb.toString();
		int startPatternIndex = line.indexOf( SERVER_UPTIME_MSG );
		int tagIndex = line.indexOf( "<" , startPatternIndex );
		m_uptime = line.substring( startPatternIndex + SERVER_UPTIME_MSG.length(), tagIndex );
	}
	
	private void getTotalConnections() throws MalformedURLException, IOException {
		BufferedReader br = connectAndGetData( CONN_HISTORY );
		String line = null;
		boolean first = true;
		while(( line = br.readLine() ) != null ){
			// The first line of each listing is a header and is skipped.
			if( first ){
				first = false;
				continue;
			}
			String[] parts = line.split( "\t" );
			// Only lines with exactly two tab-separated columns count: the service name and its
			// total.
			if( parts.length != 2 ){
				continue;
			}
			// Service classes other than the three known ones, and services missing from the
			// listing, are counted as TCC.
			String type = TYPE_TCC;
			String className = m_serviceMappings.get( parts[0] );
			if( SERVICE_WEBSOCKET.equals( className )){
				type = TYPE_WEBSOCKET;
			}
			else if( SERVICE_ROUTER.equals( className )){
				type = TYPE_TCC;
			}
			else if( SERVICE_HTTP.equals( className )){
				type = TYPE_HTTP;
			}			
			// put replaces, so when several services map to one type, the total from the last line
			// wins; the totals are not summed.
			m_servicedConnections.put( type, parts[1] );
		}
	}
	
	/**
	 * Gets security services info
	 */
	private void getServices() throws MalformedURLException, IOException {
		BufferedReader br = connectAndGetData( "service" );
		String line = null;		
		boolean first = true;
		while(( line = br.readLine() ) != null ){
			if( first ){
				first = false;
				continue;
			}
			String[] parts = line.split( "\t" );
			// Column 0 is the service name and column 1 its class. Router lines also need column
			// 5, the security service, or the indexing throws.
			m_serviceMappings.put( parts[0], parts[ 1 ] );
			// When there are several router services, the last one read sets m_securityIn.
			if( parts[ 1 ].equals( SERVICE_ROUTER )){
				if( parts[5].equals( SERVICE_SSL )){
					m_securityIn = SSL;
				}
				else{
					m_securityIn = STD;
				}
			}
		}		
	}
	
	private Date parseDate( String value ) throws ParseException{
		// Parsing depends on the JVM's default locale, using its medium style for both date and
		// time.
		DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM );	
		return format.parse( value );
	}
	
	private void getConnectionData() throws MalformedURLException, IOException {
		BufferedReader br = connectAndGetData( CONNECTION );
		String line = null;
		boolean firstLine = true;
		while(( line=br.readLine()) != null ){
			if( firstLine ){
				firstLine = false;
				continue;
			}
			String[] parts = line.split( "\t" );
			// Lines with fewer than ten fields are skipped, so the info branch below always runs
			// and info is never null here.
			if( parts.length < 10 ){
				continue;
			}
			RunningConnection conn = new RunningConnection();
			conn.setId( parts[0] );
			conn.setUptime( parts[1] );
			conn.setRouteId( parts[2] );
			conn.setStartTime( Long.parseLong( parts[3] ) );
			String ip = parts[4].split( "/" )[0];
			conn.setClientIp( ip );
			addServerData( conn, parts[5] );
			conn.setTotalBytesOut( Long.parseLong( parts[6] ) );
			conn.setTotalBytesIn( Long.parseLong( parts[7] ) );
			conn.setLastActivity( Long.parseLong( parts[8] ) );
			if( parts.length > 9 ){
				ArrayList<String> infos = new ArrayList<String>();
				// The info entries in field 9 are separated by ###.
				String[] infoParts = parts[9].split( "###" );
				for( String s : infoParts ){
					infos.add( s );
				}
				conn.setInfo( infos );		
			}
			m_conns.add( conn );
			// Connections whose server is localhost are the HTTP ones. Their backend comes from a
			// balanceid=serverId entry, which is mapped to a name through the id file.
			if( conn.getServerDns().equals( LOCALHOST )){
				ArrayList<String> infos =  conn.getInfo();
				String balanceEntry = null;
				if( infos != null ){
					for( String info : infos ){
						if( info.startsWith( BALANCEID )){
							balanceEntry = info;
							int eqSign = balanceEntry.indexOf( "=" );
							// An entry with no = or an empty value leaves the DNS name as
							// localhost, but the entry is still removed below.
							if( eqSign != -1 && balanceEntry.length() > eqSign + 1){
								String serverId = balanceEntry.substring( eqSign + 1 );
								String serverName = mapToServerName(serverId);							
								conn.setServerDns(serverName);
							}
						}
					}
					// Removal happens after the loop because changing the list while iterating
					// over it would throw ConcurrentModificationException. Only the last balanceid
					// entry found is removed.
					if( balanceEntry != null ){
						conn.getInfo().remove( balanceEntry );
					}
				}
				m_httpConnections.add( conn );						
			}
			else{
				// A new group is created the first time a DNS name is seen. Putting an existing
				// list back into the map changes nothing.
				ArrayList<RunningConnection> endpoints = m_endpoints.get( conn.getServerDns() );
				if( endpoints == null ){
					endpoints = new ArrayList<RunningConnection>();					
				}
				endpoints.add( conn );
				m_endpoints.put( conn.getServerDns(), endpoints ); 
			}
		}
	}
	
	private void getRouteData() throws MalformedURLException, IOException {
		BufferedReader br = connectAndGetData( ROUTE );
		String line = null;
		boolean first = true;
		while(( line = br.readLine() ) != null ){
			if( first ){
				first = false;
				continue;
			}
			String[] parts = line.split( "\t" );
			String type = null;
			// Column 0 is the route id and column 2 its service. Routes of unlisted services are
			// skipped, while a listed service of another class stores a null type.
			String className = m_serviceMappings.get( parts[ 2 ] );
			if( className == null ){
				continue;
			}
			if( className.equals( SERVICE_ROUTER ) ){
				type = TYPE_TCC;
			}
			else if( className.equals( SERVICE_WEBSOCKET ) ){
				type = TYPE_WEBSOCKET;
			}
			else if( className.equals( SERVICE_HTTP ) ){
				type = TYPE_HTTP;
			}			
			m_routeMappings.put( parts[ 0 ], type );
		}
	}	


	private BufferedReader connectAndGetData( String suffix ) throws MalformedURLException, IOException {
		StringBuilder sb = new StringBuilder("https://");
		sb.append(m_host);
		sb.append(":");
		sb.append(m_port);
		sb.append("/");
		sb.append(suffix);
		URL url = new URL(sb.toString());
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Both timeouts are 30 seconds, so a stalled page fails instead of blocking the tool.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod("GET");
		connection.setDoOutput( true );
		// Forces the request to complete. getInputStream then throws IOException when the server
		// returns an error status.
		connection.getResponseMessage();
		// The response is decoded with the platform's default charset.
		return new BufferedReader( new InputStreamReader( connection.getInputStream()) );
	}
	
	private void addServerData( RunningConnection conn, String addr ){
		// Splits on / and : and takes the first three pieces: a/b:c gives IP a, DNS b and port c.
		// Fewer than three pieces throws.
		String[] parts = addr.split( "/|:" );
		conn.setServerIp( parts[0] );
		conn.setServerDns( parts[1] );
		conn.setServerPort( parts[2] );
	}
	
	private void loadServerIdMappings(){
		FileInputStream stream = null;
		try {
			String filename = System.getProperty(PROP_IDMAPPING_FILE);
			if (filename == null) {
				// A missing property is reported but not thrown. m_statusWriter is still null
				// during construction, so error prints the plain exception text.
				error(new IllegalArgumentException("Missing property : " + PROP_IDMAPPING_FILE));
			} else {
				stream = new FileInputStream(filename);
				try {
					m_bundle = new PropertyResourceBundle(stream);
				} finally {
					stream.close();
				}
			}
		} catch (FileNotFoundException e) {
			// A named file that does not exist is tolerated without any message, and ids then stay
			// unmapped.
			m_bundle = null;
		} catch (Exception e) {
			m_bundle = null;
			error(e);
		}
	}
	
	/**
	 * Returns the id itself when there is no bundle or no entry for it.
	 */
	private String mapToServerName(String serverId) {
		if (m_bundle != null && m_bundle.containsKey(serverId)) {
			String serverName = m_bundle.getString(serverId);
			if (serverName != null) {
				return serverName;
			}
		}
		return serverId;
	}
}
