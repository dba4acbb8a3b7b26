/*
 * Builds a two-column table with one row per proxy route and returns it titled as the historical
 * list. Each row holds the route's service id, resolved through getIdFromIdMap, and the route's
 * total connection count.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class HistoryConnectionListCommand extends ReflectionCommand
{
   public HistoryConnectionListCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      super(name, idMap, dataTable);
   }

   @Override
   public CharBuffer execute()
   {
      Proxy proxy                         = (Proxy)idMap.get("_proxy");
      Vector<Route> routes                = proxy.getRoutes();
      String [] headers                   = {"Route service","Total connections"};
      dataTable.addHeaders(headers);
      for (Route route : routes)
      {
         ArrayList<String> connDetails    = new ArrayList<String>();
         connDetails.add(getIdFromIdMap(route.getService()));
         // The count comes from the route itself, so a route with no running connections still
         // gets a row.
         connDetails.add(Long.toString(route.getTotalConnections()));
         dataTable.addDataRow(connDetails);
      }
      return dataTable.createCharBuffer("Historical Connections List");
   }
}
