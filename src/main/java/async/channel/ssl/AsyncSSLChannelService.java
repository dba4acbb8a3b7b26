/*
 * Server side of an SSL layer stacked on another channel service. listen wraps subService.listen
 * in a ListenOp, and each accept on it creates an AcceptOp that accepts from the sub-listener.
 * When a sub-accept finishes, the AcceptOp builds a server-mode SSLEngine using the configured
 * protocols, cipher suites and client-auth flag, then wraps the accepted channel in an
 * AsyncSSLChannel. initialize must run first to set the context and these options. A negative
 * sub-status is passed on as failure.
 */
package async.channel.ssl;

import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncSubChannelService;

import common.CipherSuites;
import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

final class AsyncSSLChannelService 
	extends AsyncSubChannelService {
	
	private static final Logger log 
		= Logger.getLogger(AsyncSSLChannelService.class.getName());
	private static final boolean debugLogging = false;

	private SSLContext context;
	/**
	 * False unless a needClientAuth element says otherwise, so client certificates are not
	 * required by default.
	 */
	private boolean needClientAuth = false;
	/**
	 * Null unless a ciphersuites element is configured; null keeps the engine's default suites.
	 */
	private String[] enabledCipherSuites;
	
	final private class ListenOp 
		extends AsyncListenOp
		implements Runnable {

	    final private class AcceptOp 
	    	extends AsyncAcceptOp
	    	implements Runnable {

	    	private AsyncAcceptOp subOp; 
	    	
	    	AcceptOp(Runnable parent){
	    		super(parent);
	    	}
	    	
	    	public void start() {
	    		// Sets status to -4 before the sub-accept starts; run later overwrites it through
	    		// complete.
	    		status(-4); 
	    		subOp = subListener.accept(this);
	    		subOp.start();
	    	}
	    	
	    	public void cancel() { if (subOp!=null) subOp.cancel(); }
	    	/**
	    	 * Shares the listener's executor, which is the sub-listener's.
	    	 */
	    	public Executor executor() { return ListenOp.this.executor(); }

			@Override
			public void run() {
				// Only a negative sub-status counts as failure; any non-negative value is treated
				// as accepted and reported as 0.
				int status = subOp.status();
				
				if (status < 0){
					log.fine("failed " + status);
					
				} else {
					log.finer("accepted");
					
					// Each accepted connection gets a fresh engine, created with no peer host.
					SSLEngine engine = context.createSSLEngine();
					engine.setEnabledProtocols(
						SSLContextFactory.removeBadProtocols(
							engine.getSupportedProtocols()));
					
					if (enabledCipherSuites != null)
						engine.setEnabledCipherSuites(enabledCipherSuites);
					else
						log.fine("No cipher suites defined. Using the default set.");
					
					engine.setUseClientMode(false);
					engine.setNeedClientAuth(needClientAuth);
					
					accepted = new AsyncSSLChannel(engine, subOp.result());	
					
					status = 0;
				}
				
				// Clearing subOp before completing makes a later cancel a no-op.
				subOp = null;
				complete(status);
			}	    	
	    }
	    
	    AsyncListenOp subListener;

	    ListenOp(Runnable parent, String address){
	    	super(parent);

	    	// The sub-listen op is created here but only started by start.
	    	subListener = subService.listen(this, address);
	    }
	    
		public AsyncAcceptOp accept(Runnable parent) {
			return new AcceptOp(parent);
		}	
		
		public void start() {
	    	subListener.start();
		}
		
		public void cancel() { subListener.cancel(); }
		public Executor executor() { return subListener.executor(); }

		@Override
		public void run() {
			complete(subListener.status());
		}
	};
	
	AsyncSSLChannelService(Runnable parent){
		super(parent);
	}
	
	public AsyncListenOp listen(Runnable parent, String address) {
		// A null address falls back to subBinding.
		String subAdr = (address == null) ? subBinding : address; 
		return new ListenOp(parent, subAdr);
	}
	
	public void start(){ super.start(); }
	public void cancel() {}
	public Executor executor() { return subService.executor(); } 

	/**
	 * Keystore handling matches the client. parseBoolean yields false for any text other than
	 * "true", ignoring case.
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
		
		Element ciphersuites = XMLConfigurationUtils.getUniqueElement(element, "ciphersuites");
		if (ciphersuites != null){
			enabledCipherSuites = CipherSuites.getEnabled(ciphersuites);
	    }
		
		String needClientAuthStr = XMLConfigurationUtils.getUniqueElementText(element, "needClientAuth");
		if (needClientAuthStr != null){
			needClientAuth = Boolean.parseBoolean(needClientAuthStr);
		}
	}
	
	public String toString(){
		return subService 
			+ (subBinding != null ? ":"+subBinding : "")
			+ " <- SSL";
	}

}
