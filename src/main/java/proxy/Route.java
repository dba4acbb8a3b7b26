/*
 * Links one service to one client and turns each accepted connection into a running Connection.
 * start builds a Connector over the service binding and client address and starts its
 * create-connection op with this route as the callback, so run handles each result, tracks the new
 * connection in running and re-arms the accept. With a connection limit set, reaching it stops the
 * connector and clears routeRunning, and a finishing connection's RunningConnection callback
 * restarts it once the count drops below the limit. setMaxConnections can pause or resume the
 * route at run time, and initialize fills the endpoints, limit and continueOnNoResource from XML
 * when the short constructor is used.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class Route extends AsyncUptimeOp implements Runnable, XMLConfiguredObject {

    private static final Logger log = Logger.getLogger(Route.class.getName());

    /**
     * Wraps a connection and registers itself as that connection's completion, so run below fires
     * when the connection ends.
     */
    private class RunningConnection implements Runnable {

        private Connection connection;

        RunningConnection(Connection connection) {
            // Set before Route.run starts the connection, so even a connection that ends at once
            // reaches run and finds its wrapper in running.
            connection.completion(this);
            this.connection = connection;
        }

        public void cancel() {
            connection.cancel();
        }

        public Connection getConnection() {
            return connection;
        }

        public void run() {
            boolean restartRoute = false;
            // Locks the same list Route.run locks when adding, so removal and the size check see a
            // consistent count.
            synchronized (running) {
                boolean found = running.remove(RunningConnection.this);
                log.log(Level.FINE, "- {0} has {1} connections", new Object[]{Route.this, running.size()});
                if (!found) {
                    log.fine("assert: tried to remove non-existant connection from route");
                }
                // Restarts only a paused route whose count is now under the limit. With a limit of
                // 3 and 3 running, the third ending leaves 2, 2 < 3, and the route restarts. With
                // no limit maxConnections is -1, and no size is below that.
                restartRoute = !routeRunning && running.size() < maxConnections;
                // Set under the lock, so of two connections ending together only one restarts.
                if (restartRoute) {
                    routeRunning = true;
                }
            }
            if (restartRoute) {
                log.log(Level.INFO, "Resources now available to service connections on {0}. Restarting route.", Route.this);
                // Restarts both the connector and the accept op, the same pair setMaxConnections
                // starts.
                connector.start();
                createOp.start();
            }
        }
    }

    /**
     * Supplied by the creator, from Proxy's counter in the XML path, and returned by getId.
     */
    private final int id;
    private AsyncChannelService server;
    private AsyncChannelClient client;
    /**
     * May be null; toString shows it only when set.
     */
    private String binding;
    private String address;
    private Connector connector;
    private Connector.CreateConnectionOp createOp;
    /**
     * Connections still in progress. Adds, removals and the limit checks in run and
     * RunningConnection.run synchronize on this list.
     */
    private final List<RunningConnection> running = new Vector<RunningConnection>();
    /**
     * Turned on by any limit from XML or by setMaxConnections; while false, maxConnections is
     * ignored by start and run.
     */
    private boolean limitConnections = false;
    /**
     * -1 when no limit is configured; with limiting on, 0 or less keeps start from starting the
     * route.
     */
    private int maxConnections;
    /**
     * When false, a -5 status from the create op clears createOp and accepting ends for good.
     */
    private boolean continueOnNoResource = true;
    /**
     * True while the connector is accepting; cleared when the limit is reached or lowered, set
     * again on restart.
     */
    private boolean routeRunning = false;
    /**
     * Counts every connection ever accepted, including ones that have already finished.
     */
    private long totalConnections = 0;

    /**
     * Builds a fully wired route without XML; the short constructor leaves server, binding, client
     * and address for initialize.
     */
    public Route(Runnable completion, AsyncChannelService server, String binding,
                 AsyncChannelClient client, String address, int id) {
        super(completion);
        this.server = server;
        this.binding = binding;
        this.client = client;
        this.address = address;
        this.id = id;
    }

    public Route(Runnable completion, int id) {
        super(completion);
        this.id = id;
    }

    protected void finalize() throws Throwable {
        cancel();
        super.finalize();
    }

    public String toString() {
        return "Route [From: " + server + (binding != null ? ":" + binding : "")
                + ", To: " + client + (address != null ? ":" + address : "") + "]";
    }

    /**
     * Start the connector to await new connections
     */
    public void start() {
        super.start();
        // An unlimited route always starts; a limited one starts only with a positive limit. Each
        // start makes a fresh Connector and create op.
        if (limitConnections == false || maxConnections > 0) {
            routeRunning = true;
            connector = new Connector(server, binding, client, address);
            // This route is the op's callback, so every result of the op lands in run.
            createOp = connector.createConnection(this);
            createOp.start();
        }
    }

    /**
     * Cancels only the pending accept; connections in running carry on.
     */
    public void cancel() {
        if (createOp != null) {
            createOp.cancel();
        }
    }

    /**
     * Relies on start having created the connector.
     */
    public Executor executor() {
        return connector.executor();
    }

    /**
     * Status 0 carries a new connection. Every other status re-arms the accept, except -2, a
     * cancelled route, and -5 when continueOnNoResource is false.
     */
    public void run() {
        int status = createOp.status();
        switch (status) {
            case -5:
                log.log(Level.WARNING, "No resources available on route {0}.", this);
                if (continueOnNoResource) {
                    log.log(Level.FINE, "Route {0} restarted", this);
                    createOp.start();
                } else {
                    log.log(Level.WARNING, "No further connections will be accepted for route {0}", this);
                    // With createOp null, cancel does nothing afterwards.
                    createOp = null;
                }
                break;

            case -2:
                log.info("Route status cancelled");
                break;

            case 0:

            {
                log.finest("");
                // The result is read only for status 0.
                Connection connection = createOp.result();
                boolean connectionLimitReached = false;
                // When we get a new connection, make sure the running
                // connection count does not exceed maxConnections. If it
                // does, stop the connector. It is restarted once the
                // running count drops below the limit again
                // (see RunningConnection.run()).
                synchronized (running) {
                    RunningConnection runningConnection = new RunningConnection(connection);
                    running.add(runningConnection);
                    totalConnections++;
                    log.log(Level.FINE, "+ {0} has {1} connections", new Object[]{this,
                                running.size()});

                    // The check runs right after each add, so the count meets the limit exactly
                    // when it is reached. With a limit of 2, the second connection sets this, and
                    // the accept op is not re-armed.
                    connectionLimitReached = limitConnections && (running.size() == maxConnections);
                }

                // Started only once it is in running, so its completion always finds it there to
                // remove.
                connection.start();
                if (connectionLimitReached) {
                    log.log(Level.WARNING, "Connection limit reached for {0} no further connections will be accepted until resources become available", this.toString());
                    // Stopping the connector and leaving createOp unstarted pauses accepting until
                    // RunningConnection.run or setMaxConnections resumes it.
                    connector.stop();
                    routeRunning = false;
                } else {
                    createOp.start();
                }
            }
            break;

            // -3 and every other unlisted status re-arm the accept the same way; -3 only logs at a
            // lower level.
            default:
                if (status == -3) {
                    log.log(Level.FINER, "Error: Route {0} {1}. Restarting.",
                            new Object[]{this,
                                AsyncStatus.toString(createOp.status())});
                } else {
                    log.log(Level.INFO, "Error: Route {0} {1}. Restarting.",
                            new Object[]{this,
                                AsyncStatus.toString(createOp.status())});
                }
                createOp.start();
                break;
        }
    }

    // Management interface

    public ArrayList<Connection> getRunningConnections() {
        // Builds a new list of the connection objects, so later changes to running are not
        // reflected in it.
        ArrayList<Connection> conns = new ArrayList<Connection>();
        for (RunningConnection rc : running) {
            conns.add(rc.getConnection());
        }
        return conns;
    }

    public long getTotalConnections() {
        return totalConnections;
    }

    public AsyncChannelService getService() {
        return server;
    }

    public AsyncChannelClient getClient() {
        return client;
    }

    public String getBinding() {
        return binding;
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Needs the connector and createOp that start() creates. A value of 0 or less pauses the
     * route. Otherwise a paused route resumes if the count is below the new limit, or a running one
     * pauses if the new limit is at or below the current count. For example, with 5 running and a
     * new limit of 3, the route pauses and all 5 continue. It resumes when the count drops below 3.
     */
    public void setMaxConnections(int maxConnections) {
        // Any call, even with a negative value, turns limiting on.
        this.maxConnections = maxConnections;
        limitConnections = true;

        if (maxConnections <= 0 && routeRunning) {
            log.log(Level.FINE, "Max connections for {0} set to {1}. No further connections will be accepted.", new Object[]{this.toString(), maxConnections});
            // Stop the connector no further connections should be made
            connector.stop();
            routeRunning = false;
        } else {
            // A paused route with a limit of 0 or less fails both tests below and stays paused.
            if (routeRunning == false && running.size() < maxConnections) {
                log.log(Level.FINE, "Max connections changed for {0} to {1}. Route starting.", new Object[]{this.toString(), maxConnections});
                connector.start();
                createOp.start();
                routeRunning = true;
            } else {
                if (routeRunning && (maxConnections <= running.size())) {
                    log.log(Level.FINE,
                            "Max connections decreased for {0}.\n"
                            + " This change has saturated max connections. All currently running connections will continue to be serviced,\n"
                            + " but no further connections will be accepted until resource becomes available",
                            this.toString());
                    connector.stop();
                    routeRunning = false;
                }
            }
        }
    }

    // XMLConfiguredObject interface

    public void initialize(Element elem, Map<String, Object> config) throws XMLConfigurationException {

        // The service and client are looked up by id in config, so they must already be registered
        // there, as Proxy does before initializing routes.
        Element serviceElem = XMLConfigurationUtils.getUniqueElement(elem, "service");
        if (serviceElem == null) {
            throw new XMLConfigurationException("Service element missing from route", elem);
        }

        String id = serviceElem.getAttribute("id");
        if (id == null) {
            throw new XMLConfigurationException("id missing from route service", serviceElem);
        }

        server = (AsyncChannelService) config.get(id);
        if (server == null) {
            throw new XMLConfigurationException("Unknown route service: " + id, serviceElem);
        }

        // May be absent; toString then leaves it out.
        binding = XMLConfigurationUtils.getUniqueElementText(serviceElem, "binding");

        Element clientElem = XMLConfigurationUtils.getUniqueElement(elem, "client");
        if (clientElem == null) {
            throw new XMLConfigurationException("Client element missing from route", elem);
        }

        String clientId = clientElem.getAttribute("id");
        if (clientId == null) {
            throw new XMLConfigurationException("id missing from route client", clientElem);
        }

        client = (AsyncChannelClient) config.get(clientId);
        if (client == null) {
            throw new XMLConfigurationException("Unknown route client: " + clientId, clientElem);
        }

        address = XMLConfigurationUtils.getUniqueElementText(clientElem, "address");
        // Set on the client object shared through config, so it affects every route that uses that
        // client.
        String fallback = XMLConfigurationUtils.getUniqueElementText(clientElem, "fallback");
        if (fallback != null) {
            client.setFallback(fallback);
        }

        log.log(Level.FINE, "route: server {0}[{1}], client {2}[{3}]", new Object[]{id, binding, clientId, address});

        // An inline maxConnections element takes precedence over the maxConnectionsFile attribute;
        // with neither, the route has no limit.
        String maxConn = XMLConfigurationUtils.getUniqueElementText(elem, "maxConnections");
        String maxConnFile = elem.getAttribute("maxConnectionsFile");

        if (maxConn == null || maxConn.equals("")) {
            if (maxConnFile.equals("")) {
                // No limit to the number of connections.
                maxConnections = -1;
            } else {
                limitConnections = true;
                maxConnections = getMaxConnectionsFromFile(maxConnFile, elem);
            }
        } else {
            limitConnections = true;
            try {
                // A value of 0 or below makes start skip this route.
                maxConnections = Integer.parseInt(maxConn);
            } catch (NumberFormatException ex) {
                throw new XMLConfigurationException("Max connections must be an integer value", elem);
            }
        }
        String op = XMLConfigurationUtils.getUniqueElementText(elem, "continueOnNoResource");
        if (op != null) {
            // Anything other than "true", ignoring case, parses as false.
            continueOnNoResource = Boolean.parseBoolean(op);
        }
    }

    /**
     * Only the file's first line is read as the limit; an empty file, or a line with spaces around
     * the number, fails as a non-integer.
     */
    private int getMaxConnectionsFromFile(String fileName, Element elem) throws XMLConfigurationException {
        int max = -1;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fileName));
            max = Integer.parseInt(in.readLine());
        } catch (NumberFormatException ex) {
            throw new XMLConfigurationException("Max connections value in file " + fileName + " must be an integer value", elem);
        } catch (FileNotFoundException ex) {
            throw new XMLConfigurationException("Could not find max connections file " + fileName, elem);
        } catch (IOException ex) {
            // Other read errors become configuration errors carrying the original stack trace.
            XMLConfigurationException cfgEx = new XMLConfigurationException(ex.toString(), elem);
            cfgEx.setStackTrace(ex.getStackTrace());
            throw cfgEx;
        } finally {
            // A failure to close is only logged, so it never replaces the parsed value or an
            // exception already thrown.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                log.log(Level.FINER, "{0}", ex.toString());
            }
        }

        return max;
    }
}
