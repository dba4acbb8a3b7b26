/*
 * Lists every running connection across all of the proxy's routes as rows of the shared data table
 * and returns the rendered table titled as the global list. The table has a fixed set of ten
 * headers, added before any row. The proxy is read from the id map under "_proxy". Each running
 * connection of each route supplies one row.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

public class GlobalConnectionListCommand extends ReflectionCommand
{
   public GlobalConnectionListCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      super(name, idMap, dataTable);
   }

   @Override
   public CharBuffer execute()
   {
      Proxy proxy                         = (Proxy)idMap.get("_proxy");
      Vector<Route> routes                = proxy.getRoutes();
      String [] headers                   = {"Connection Id","Connection Uptime","Route Id","Start time","Client","Server","Server Input","Client Output","Last activity","Info"};
      dataTable.addHeaders(headers);
      for (Route route : routes)
      {
         ArrayList<Connection> rc         = route.getRunningConnections();
         int routeId                      = route.getId();
         for (Connection connection : rc)
         {
            ArrayList<String> connDetails = new ArrayList<String>();
            long connectionId             = connection.getId();
            connDetails.add(""+connectionId);
            connDetails.add(connection.getUptime());
            // The route cell holds the id followed by a link path, so route 3 gives
            // "3>link=/route/3".
            connDetails.add(routeId +">link=/route/"+routeId);
            // The start time is written as epoch milliseconds from Date.getTime().
            connDetails.add(Long.toString(connection.getStartDate().getTime()));
            connDetails.add(connection.getClientAddress());
            connDetails.add(connection.getServerAddress());
            connDetails.add(Long.toString(connection.getClientBytesRead()));
            connDetails.add(Long.toString(connection.getServerBytesWritten()));
            long lastReadActivity         = connection.getLastReadActivity();
            long lastWriteActivity        = connection.getLastWriteActivity();
            // Last activity is the later of the two timestamps: with read 1500 and write 1200 the
            // cell is 1500, and on a tie the write value is used.
            if (lastReadActivity > lastWriteActivity)
                connDetails.add(Long.toString(lastReadActivity));
            else
                connDetails.add(Long.toString(lastWriteActivity));
            Map<String,String> additionalInfo   = connection.getAdditionalInfo();
            final String sep              = "###";
            // The Info cell is appended only when extra info exists, so a connection without it
            // yields a row of nine cells instead of ten.
            if (additionalInfo.size() > 0)
            {
               StringBuilder infoBuffer    = new StringBuilder();
               Set<String> keys            = additionalInfo.keySet();
               // Entries are joined as key=value with "###" between them, so {a=1, b=2} becomes
               // "a=1###b=2" in the map's key iteration order.
               for (String key : keys)
               {
                  if (infoBuffer.length() > 0)
                     infoBuffer.append(sep);
                  infoBuffer.append(key);
                  infoBuffer.append("=");
                  infoBuffer.append(additionalInfo.get(key));
               }
               connDetails.add(infoBuffer.toString());
            }
            dataTable.addDataRow(connDetails);
         }
      }
      return dataTable.createCharBuffer("Global Running Connections List");
   }
}
