/*
 * Cancels one running connection of one proxy route and returns either a data-table message or an
 * HTTP error report as a CharBuffer. The route and connection are chosen by numeric ids taken from
 * the request URI. The proxy comes from the shared id map under "_proxy". Only the first route
 * whose id matches is searched, and its running connections are scanned for the connection id.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

public class CloseRouteConnectionCommand extends ReflectionCommand
{

   public CloseRouteConnectionCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      super(name, idMap, dataTable);
   }

   @Override
   public CharBuffer execute()
   {
      CharBuffer result                = null;
      int routeId                      = 0;
      int connectionId                 = 0;
      try
      {
          // A null or non-numeric id makes parseInt throw NumberFormatException, which becomes a
          // 400 report before the proxy is read.
          routeId                      = Integer.parseInt(getIdForResourceFromURI("route"));
          connectionId                 = Integer.parseInt(getIdForResourceFromURI("connection"));
      }
      catch (NumberFormatException nfe)
      {
         return HTTPErrorReporter.createErrorReport(400, "Bad Request","Route and Connection Ids must be numeric");
      }
      Proxy proxy                      = (Proxy)idMap.get("_proxy");
      Vector<Route> routes             = proxy.getRoutes();
      boolean routeFound               = false;
      boolean connectionFound          = false;
      for (Route route : routes)
      {
         if (route.getId() == routeId)
         {
            ArrayList<Connection> connections = route.getRunningConnections();
            for (Connection connection : connections)
            {
               if (connection.getId() == connectionId)
               {
                  connectionFound      = true;
                  // A matching connection that has not started is reported as not open instead of
                  // being cancelled.
                  if (connection.started())
                  {
                     connection.cancel();
                     result            = dataTable.createCharBuffer("Connection with Id=" + connectionId + " closed");
                  }
                  else
                  {
                     result            = dataTable.createCharBuffer("Connection with Id=" + connectionId + " not open");
                  }
               }
            }
            // This is set even when no connection matched, so the check below reports the missing
            // connection rather than the route.
            routeFound               = true;
            break;
         }
      }
      // An unknown route id gives the route 404 without any connection lookup; a known route with
      // no matching connection gives the connection 404; otherwise the message set in the loop is
      // returned.
      if (!routeFound)
      {
         result                        = HTTPErrorReporter.createErrorReport(404, "Route Not Found","No Route exists with Id " + routeId);
      }
      else
      if (routeFound && !connectionFound)
      {
         result                        = HTTPErrorReporter.createErrorReport(404, "Connection Not Found","No connection exists with Id=" + connectionId + " for Route with" +
                 "Id=" + routeId);
      }
      return result;
   }
}
