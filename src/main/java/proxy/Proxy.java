/*
 * Builds a proxy from an XML configuration and runs it. initialize reads the services, clients and
 * routes sections in that order. It creates each service or client through a factory looked up by
 * its class attribute and registers it in the shared config map under its id, so routes, built
 * last, can resolve those ids. Services and routes are kept in lists that start and cancel walk,
 * services before routes, while clients are held only in the config map. Each service and route
 * gets a completion callback that logs its final status, and reinitializeService later removes or
 * re-adds one service at run time against the same config map.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * A Proxy is a collection of Services and Clients, along with Routes which link them.
 */

public final class Proxy extends AsyncUptimeOp implements XMLConfiguredObject {

    private static final Logger log = Logger.getLogger(Proxy.class.getName());

    /**
     * Taken from the config map's "_executor" entry in initialize; null until initialize has run.
     */
    Executor                           executor;
    /**
     * Keyed by a service element's class attribute; a class with no entry fails configuration with
     * an unknown service class error.
     */
    Map<String, AsyncChannelServiceFactory> serviceFactoryMap;
    /**
     * Keyed by a client element's class attribute, with the same unknown-class failure as for
     * services.
     */
    Map<String, AsyncChannelClientFactory>  clientFactoryMap;
    /**
     * Walked by start and cancel; reinitializeService adds to and removes from it while the proxy
     * runs.
     */
    Vector<AsyncChannelService>        services;
    Vector<Route>                      routes;
    /**
     * Handed to each route in initializeRoutes and incremented per route element, so routes get 0,
     * 1, 2 in document order.
     */
    private int nextRouteId;

    public Proxy(Map<String, AsyncChannelServiceFactory> serviceFactoryMap,
                 Map<String, AsyncChannelClientFactory > clientFactoryMap) {
        services = new Vector<AsyncChannelService>();
        routes = new Vector<Route>();
        nextRouteId   = 0;
        this.serviceFactoryMap = serviceFactoryMap;
        this.clientFactoryMap  = clientFactoryMap;
    }

    /**
     * Completion callback for each service made here and in reinitializeService; it only logs the
     * final status.
     */
    private void onServiceComplete(AsyncChannelService service) {
        log.log(Level.INFO, "Service {0} stopped with status {1}", new Object[]{service,
                    AsyncStatus.toString(service.status())});
    }

    private void onRouteComplete(Route route) {
        log.log(Level.INFO, "Route {0} stopped with status {1}", new Object[]{route, AsyncStatus.toString(route.status())});
    }
    /** Give a new service to the Proxy to manage **/
    public void addService(AsyncChannelService service) {
        services.add(service);
    }

    /** Give a new route to the proxy to manage **/
    public void addRoute(Route route) {
        routes.add(route);
    }

    public Executor executor() {
        return executor;
    }

    /**
     * The proxy's own op is started first, then every service, then every route, each in list
     * order.
     */
    public void start() {
        super.start();
        for (AsyncOp op : services) {
            op.start();
        }
        for (AsyncOp op : routes) {
            op.start();
        }
    }

    /**
     * Cancels every service and then every route, in list order.
     */
    public void cancel() {
        for (AsyncOp op : services) {
            op.cancel();
        }
        for (AsyncOp op : routes) {
            op.cancel();
        }
    }

    /**
     * Returns the live list, not a copy, so callers also see routes added after the call.
     */
    public Vector<Route> getRoutes() {
        return routes;
    }

    /**
     * Attribute names read from each service and client element and from the root of a
     * reinitialized service file.
     */
    static final String ATTR_ID = "id";
    static final String ATTR_CLASS = "class";

    /**
     * Handles each service element under elem in document order; getElementsByTagName matches all
     * descendants, not only direct children. A throw part way leaves the services before it
     * already in the list and in config.
     */
    private void initializeServices(final Element elem, Map<String, Object> config) throws XMLConfigurationException {
        NodeList servicesList = elem.getElementsByTagName("service");
        for (int i = 0; i < servicesList.getLength(); i++) {
            final Element e = (Element) servicesList.item(i);

            String id = e.getAttribute(ATTR_ID);
            // An absent attribute reads back from getAttribute as an empty string, which is what
            // this test catches.
            if (id.equals("")) {
                throw new XMLConfigurationException("Service is missing id attribute", e);
            }

            String clazz = e.getAttribute(ATTR_CLASS);
            if (clazz == null) {
                throw new XMLConfigurationException("Service is missing class attribute", e);
            }

            AsyncChannelServiceFactory factory = serviceFactoryMap.get(clazz);
            if (factory == null) {
                throw new XMLConfigurationException("Unknown service class: " + clazz, e);
            }

            // Ids share one namespace with clients and anything else already in config, so a
            // repeated id of any kind is rejected.
            if (config.get(id) != null) {
                throw new XMLConfigurationException("Service id duplicates existing id: " + id, e);
            }

            // The factory is given a null argument; the completion callback is attached before
            // initialize runs.
            final AsyncChannelService service = factory.newInstance(null);
            service.completion(new Runnable() {
                public void run() {
                    onServiceComplete(service);
                }
            });
            if (service == null) {
                throw new XMLConfigurationException("Failed to create service '" + id + "'", e);
            }

            log.log(Level.FINE, "service {0}, class {1}", new Object[]{id, clazz});

            service.initialize(e, config);

            addService(service);
            // Registering the id only after a successful initialize is what lets routes resolve it
            // later.
            config.put(id, service);
        }
    }

    /**
     * Same checks as initializeServices, but clients are not put in a list; the config entry is
     * the only reference kept here.
     */
    private void initializeClients(final Element elem, Map<String, Object> config) throws XMLConfigurationException {
        NodeList clientsList = elem.getElementsByTagName("client");
        for (int i = 0; i < clientsList.getLength(); i++) {
            final Element e = (Element) clientsList.item(i);

            String id = e.getAttribute(ATTR_ID);
            if (id.equals("")) {
                throw new XMLConfigurationException("Client is missing id attribute", e);
            }

            String clazz = e.getAttribute(ATTR_CLASS);
            if (clazz == null) {
                throw new XMLConfigurationException("Client is missing class attribute", e);
            }

            AsyncChannelClientFactory factory = clientFactoryMap.get(clazz);
            if (factory == null) {
                throw new XMLConfigurationException("Unknown client class: " + clazz, e);
            }

            if (config.get(id) != null) {
                throw new XMLConfigurationException("Client id duplicates existing id: " + id, e);
            }

            final AsyncChannelClient client = factory.newInstance();
            if (client == null) {
                throw new XMLConfigurationException("Failed to create client '" + id + "'", e);
            }

            log.log(Level.FINE, "client {0}, class {1}", new Object[]{id, clazz});

            client.initialize(e, config);
            // Routes look the client up in config by this id.
            config.put(id, client);
        }
    }

    /**
     * Must run after services and clients are registered, because each route's initialize resolves
     * their ids in config. A route whose initialize throws has still consumed its id from
     * nextRouteId.
     */
    private void initializeRoutes(final Element elem, Map<String, Object> config) throws XMLConfigurationException {
        NodeList routesList = elem.getElementsByTagName("route");
        for (int i = 0; i < routesList.getLength(); i++) {
            final Element e = (Element) routesList.item(i);

            // Built with a null completion; the logging callback is attached just below.
            final Route route = new Route(null, nextRouteId++);
            route.completion(new Runnable() {
                public void run() {
                    onRouteComplete(route);
                }
            });
            if (route == null) {
                throw new XMLConfigurationException("Failed to create route", e);
            }

            route.initialize(e, config);

            addRoute(route);
        }
    }

    /**
     * Acts as a toggle. If serviceId names a service in config, the old instance is cancelled and
     * removed and the method returns without reading the file; an id of anything else is left
     * alone. Only when the id is absent is the file parsed and a new instance built and started.
     * Failures are logged, never thrown.
     */
    public void reinitializeService(String serviceId, String file, Map<String, Object> config) {

        // Set just before initialize, so a failing initialize is reported by its own catch and not
        // again by the final check.
        boolean reinitialized = false;

        // An id bound to a client or other non-service object is refused without touching config.
        if (config.containsKey(serviceId) && !(config.get(serviceId) instanceof AsyncChannelService)) {
            log.log(Level.WARNING, "Failed to reinitialize service {0}: the id is not a service''s", serviceId);
            return;
        }

        // first, remove the existing instance of the service from config and from the service list
        AsyncChannelService oldService = (AsyncChannelService) config.remove(serviceId);
        // Routes that were built on the old service keep their own reference to it; only config
        // and the service list lose it.
        if (oldService != null) {
            oldService.cancel();
            services.remove(oldService);
            log.log(Level.FINE, "Deleted service from list {0}", serviceId);
            return;
        }

        // we did not find an existing service, try and read it from the xml config file
        Document doc = null;
        try {
            // XInclude and namespace awareness are on, and external general and parameter entities
            // are off, for the file parsed here.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setXIncludeAware(true);
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any parse failure, including a missing file, is only logged and the method returns.
            doc = db.parse(file);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Failed to parse the XML config file {0}. {1}", new Object[]{file, ex});
            return;
        }

        // Attempt to reinitialise the service.
        final Element e = doc.getDocumentElement();
        // The document's root element itself must be the service element; a root whose id differs
        // from serviceId falls through to the final warning.
        String id = e.getAttribute(ATTR_ID);
        if (id != null && id.equals(serviceId)) {
            String clazz = e.getAttribute(ATTR_CLASS);
            if (clazz != null) {
                AsyncChannelServiceFactory factory = serviceFactoryMap.get(clazz);
                if (factory != null) {
                    // Same factory call as in initializeServices.
                    final AsyncChannelService service = factory.newInstance(null);
                    if (service != null) {
                        service.completion(new Runnable() {
                            public void run() {
                                onServiceComplete(service);
                            }
                        });
                        try {
                            reinitialized = true;
                            // If initialize throws, the new service is not added to the list or
                            // config and is not started.
                            service.initialize(e, config);
                            addService(service);
                            config.put(id, service);
                            log.log(Level.FINE, "Reintialized service {0}, class {1}", new Object[]{id, clazz});

                            // The new service starts at once; this method wires no existing route
                            // to it.
                            service.start();
                            log.log(Level.FINE, "Started the service {0}", service.getClass().getName());
                        } catch (XMLConfigurationException ex) {
                            log.log(Level.WARNING, "Failed to reinitialise service {0}\nException {1}", new Object[]{serviceId, ex});
                        }
                    }
                }
            }
        }
        if (!reinitialized) {
            log.log(Level.WARNING, "Failed to reinitialize service {0}", serviceId);
        }
        return;
    }

    /**
     * Expects the caller to have put an Executor in config under "_executor". A missing services,
     * clients or routes element throws before later sections are read, while anything created by
     * earlier sections stays registered.
     */
    public void initialize(Element elem, Map<String, Object> config) throws XMLConfigurationException {
        executor = (Executor) config.get("_executor");
        if (executor == null) {
            throw new XMLConfigurationException("Internal error: No executor found", elem);
        }

        // Initialize services
        Element services = XMLConfigurationUtils.getUniqueElement(elem, "services");
        if (services == null) {
            throw new XMLConfigurationException("No services element found in configuration file", elem);
        }

        initializeServices(services, config);

        Element clients = XMLConfigurationUtils.getUniqueElement(elem, "clients");
        if (clients == null) {
            throw new XMLConfigurationException("No clients element found in configuration file", elem);
        }

        initializeClients(clients, config);

        Element routes = XMLConfigurationUtils.getUniqueElement(elem, "routes");
        if (routes == null) {
            throw new XMLConfigurationException("No routes element found in configuration file", elem);
        }

        initializeRoutes(routes, config);
    }
}
