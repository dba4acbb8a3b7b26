/*
 * Reads an XML proxy configuration, builds a Proxy from it and starts it; main is the command-line
 * entry and turns failures into exit codes. start works in a fixed order. It parses the file,
 * creates one cached thread pool with a dispatcher on it, and registers service and client
 * factories under the class names that configuration class attributes refer to. It then puts
 * shared objects into the config map and optionally builds a global SSL context. Last, it
 * initializes the proxy and only then runs the dispatcher and starts the proxy. The config map is
 * shared state: the proxy and SSLContextFactory receive it after the underscore-prefixed entries
 * are in place.
 */
package proxy;

import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelServiceFactory;
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.socket.AsyncSocketChannelClientFactory;
import async.channel.socket.AsyncSocketChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Starts the proxy: proxy.Main config.xml
 */
public final class Main {

    private static final Logger log = Logger.getLogger(Main.class.getName());

    /**
     * Only static methods are used, so no instance is made.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // A wrong argument count exits with 2; any failure while starting exits with 1 below.
        if (args.length != 1) {
            System.err.println("Usage: java proxy.Main <config.xml>");
            System.exit(2);
        }
        try {
            start(args[0], new ConcurrentHashMap<String, Object>());
        } catch (XMLConfigurationException e) {
            // When the exception carries an element, its tag is named; a missing keystore, for
            // example, prints "Configuration error in <sslconnection>: No keystore for the global
            // SSL context".
            String where = (e.getElement() == null) ? "" : " in <" + e.getElement().getTagName() + ">";
            System.err.println("Configuration error" + where + ": " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Cannot start the proxy from " + args[0] + ": " + e);
            System.exit(1);
        }
    }

    /**
     * Builds the proxy from the file into config, which gains the proxy's own entries, and starts
     * it. The executor runs the dispatcher, once the configuration is read, and every completion.
     */
    public static Proxy start(String file, Map<String, Object> config) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // XInclude lets the configuration pull in other files, and JAXP only processes XInclude on
        // a namespace-aware parser; the two features below stop external general and parameter
        // entities from being resolved.
        dbf.setXIncludeAware(true);
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();

        // One pool serves the dispatcher, the SSL client factory and whatever reads it from
        // config; a cached pool adds threads as tasks arrive.
        ExecutorService executor = Executors.newCachedThreadPool();
        AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
        // init comes before any use of the dispatcher, but its run loop is not submitted until the
        // configuration has been fully read, at the end.
        dispatcher.init();

        // Keys are the names a class attribute may give; a class name not in these maps fails the
        // start with a configuration error.
        Map<String, AsyncChannelServiceFactory> services = new HashMap<String, AsyncChannelServiceFactory>();
        services.put("SocketService", new AsyncSocketChannelServiceFactory());
        services.put("SSLService", new AsyncSSLChannelServiceFactory());
        services.put("HTTPFilterService", new AsyncHTTPFilterChannelServiceFactory());
        services.put("RouterService", new AsyncRouterChannelServiceFactory());
        services.put("ReflectionService", new AsyncReflectionChannelServiceFactory());
        Map<String, AsyncChannelClientFactory> clients = new HashMap<String, AsyncChannelClientFactory>();
        clients.put("SocketClient", new AsyncSocketChannelClientFactory());
        clients.put("SSLClient", new AsyncSSLChannelClientFactory(executor));
        clients.put("RouterClient", new AsyncRouterChannelClientFactory());

        Proxy proxy = new Proxy(services, clients);
        // Underscore-prefixed keys sit in the same map where configured services are later stored
        // under their ids.
        config.put("_executor", executor);
        config.put("_dispatcher", dispatcher);
        config.put("_proxy", proxy);
        // Records only whether a console is attached, so the flag is false when the process has no
        // interactive console.
        config.put("_pwdpromptflag", System.console() != null);
        // The global SSL context is optional, but a present sslconnection element must contain a
        // keystore; without a global context, each SSL service needs its own keystore.
        Element sslConnection = XMLConfigurationUtils.getUniqueElement(root, "sslconnection");
        if (sslConnection != null) {
            Element keyStore = XMLConfigurationUtils.getUniqueElement(sslConnection, "keystore");
            if (keyStore == null) {
                throw new XMLConfigurationException("No keystore for the global SSL context", sslConnection);
            }
            config.put("_sslcontext", new SSLContextFactory(keyStore, config)
                    .initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
        }
        // Initialization runs only after every shared entry, including _sslcontext when
        // configured, is in config.
        proxy.initialize(root, config);

        // Submitting the dispatcher only after initialization means its loop begins once every
        // service and route exists; proxy.start follows it.
        executor.execute(dispatcher);
        proxy.start();
        log.info("Proxy started from " + file);
        return proxy;
    }
}
