/*
 * Renders the route table, titled "Route List", from the proxy's routes, one row per route, naming
 * each route's service and client by their configuration ids.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import proxy.Proxy;
import proxy.Route;

/**
 * Lists one row per route: what it joins and how many connections it has served.
 */
public class RouteListCommand extends ReflectionCommand
{
   public RouteListCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      super(name, idMap, dataTable);
   }

   @Override
   public CharBuffer execute()
   {
      Proxy proxy                         = (Proxy)idMap.get("_proxy");
      // The column order here must match the order of the adds below, since the table pairs
      // headers and cells by position only.
      String [] headers                   = {"Id","Uptime","Service","Binding","Client","Address","Running","Total"};
      dataTable.addHeaders(headers);
      for (Route route : proxy.getRoutes())
      {
         ArrayList<String> routeDetails   = new ArrayList<String>();
         routeDetails.add(Integer.toString(route.getId()));
         routeDetails.add(route.getUptime());
         // Looked up by identity in the configuration map; a service that is not stored there
         // gives null, which the table prints as "null".
         routeDetails.add(getIdFromIdMap(route.getService()));
         // A null binding or address prints as an empty cell rather than "null".
         routeDetails.add(Objects.toString(route.getBinding(), ""));
         routeDetails.add(getIdFromIdMap(route.getClient()));
         routeDetails.add(Objects.toString(route.getAddress(), ""));
         // Running is the size of the route's collection of running connections at this moment;
         // Total is the route's own long count.
         routeDetails.add(Integer.toString(route.getRunningConnections().size()));
         routeDetails.add(Long.toString(route.getTotalConnections()));
         dataTable.addDataRow(routeDetails);
      }
      return dataTable.createCharBuffer("Route List");
   }
}
