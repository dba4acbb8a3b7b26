/*
 * Client side of an SSL layer stacked on another channel client. connect returns a ConnectOp whose
 * start connects through subClient to the given or configured address. When that sub-connect
 * finishes, run builds a client-mode SSLEngine for the host part of the address and wraps the
 * underlying result in an AsyncSSLChannel. initialize must set the SSLContext, from a local
 * keystore or the "_sslcontext" global, before any connection completes. The op completes with the
 * sub-operation's status.
 */
package async.channel.ssl;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.w3c.dom.Element;

final class AsyncSSLChannelClient 
	extends AsyncSubChannelClient {
	
	private static final Logger log 
		= Logger.getLogger(AsyncSSLChannelClient.class.getName());
	
	private SSLContext context;

	private final class ConnectOp 
		extends AsyncConnectOp
		implements Runnable {

		/**
		 * Set only by start, so cancel before start does nothing.
		 */
		private AsyncConnectOp subOp;
		private String subAddress;
		
		ConnectOp(Runnable parent, String subAddress){
			super(parent);
			this.subAddress = subAddress;

		}
		
		public void start(){
			subOp = subClient.connect(this, subAddress);
			subOp.start();
		}
		
		public void cancel(){ if (subOp != null) subOp.cancel(); }
		public Executor  executor(){ return subOp.executor(); }
		/**
		 * Runs as the parent Runnable given to subClient.connect once the sub-connect finishes.
		 */
		@Override
		public void run(){
			log.finer("connected");
			
		    // The server's certificate must name the host of subAddress, "host:port". The port is
		    // only a hint for reusing sessions, and none is given.
		    int colon = (subAddress == null) ? -1 : subAddress.lastIndexOf(':');
		    // lastIndexOf takes the last colon, so "example.org:8443" yields "example.org"; a null
		    // address stays null.
		    SSLEngine engine = context.createSSLEngine(
		    	(colon < 0) ? subAddress : subAddress.substring(0, colon), -1);
		    engine.setUseClientMode(true);
		    // Only the protocols that SSLContextFactory.removeBadProtocols keeps from the
		    // supported list are enabled.
		    engine.setEnabledProtocols(
		    	SSLContextFactory.removeBadProtocols(engine.getSupportedProtocols()));
		    SSLParameters parameters = engine.getSSLParameters();
		    // "HTTPS" identification makes the handshake check the server certificate against the
		    // host given to createSSLEngine.
		    parameters.setEndpointIdentificationAlgorithm("HTTPS");
		    engine.setSSLParameters(parameters);
		    
		    // connected is set only on status 0, but complete always gets the sub-status, so the
		    // parent sees failures.
		    if (subOp.status() == 0){
		    	connected = new AsyncSSLChannel(engine, subOp.result());
		    }
			complete(subOp.status());
		}
		
	}
	
	AsyncSSLChannelClient(){
		subClient = null;
		address = null;
	}
		
	/**
	 * A null address falls back to the configured one; nothing connects until start is called on
	 * the returned op.
	 */
	public AsyncConnectOp connect(Runnable parent, String address) {
		String subAdr = (address == null) ? this.address : address; 
		return new ConnectOp(parent, subAdr);
	}

	/**
	 * A local keystore element wins over the global context; with neither, configuration fails.
	 */
	@Override
	public void initialize(Element element, Map<String, Object> globals)
			throws XMLConfigurationException {
		super.initialize(element, globals);
		
		Element keyStore = XMLConfigurationUtils.getUniqueElement(element, "keystore");
		if (keyStore != null){
			context 
				= new SSLContextFactory(keyStore, globals)
					.initializeSSLContext(SSLContextFactory.ContextLevel.LOCAL);
		} else if (globals.containsKey("_sslcontext")){
			context 
				= (SSLContext) globals.get("_sslcontext");
			log.fine("No local SSL context found, using global SSL context");
		} else {
			throw new XMLConfigurationException(
					"Global or local keyStore required for SSL services", element);
		}
	}
	
	public String toString(){
		return subClient 
			+ (address != null ? ":"+address : "")
			+ " -> SSL";
	}
}
