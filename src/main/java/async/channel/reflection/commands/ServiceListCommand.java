/*
 * Renders the service table, titled "Service List", by scanning the configuration map for
 * AsyncChannelService values, so only services stored by id are listed, in the map's iteration
 * order. For a sub-channel service, a row also names the service it stands on, by id and by class
 * key.
 */
package async.channel.reflection.commands;

import async.AsyncStatus;
import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Lists one row per configured service, with the service it stands on.
 */
public class ServiceListCommand extends ReflectionCommand
{
   public ServiceListCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      super(name, idMap, dataTable);
   }

   @Override
   public CharBuffer execute()
   {
      String [] headers                   = {"Id","Class","Uptime","Status","Sub service","Sub service class"};
      dataTable.addHeaders(headers);
      for (Map.Entry<String, Object> entry : idMap.entrySet())
      {
         if (!(entry.getValue() instanceof AsyncChannelService))
            continue;
         AsyncChannelService service      = (AsyncChannelService)entry.getValue();
         // Only an AsyncSubChannelService has a service beneath it; for any other service, sub is
         // null.
         AsyncChannelService sub          = (service instanceof AsyncSubChannelService) ?
                                            ((AsyncSubChannelService)service).getSubService() : null;
         ArrayList<String> serviceDetails = new ArrayList<String>();
         serviceDetails.add(entry.getKey());
         serviceDetails.add(classKey(service));
         serviceDetails.add(service.getUptime());
         // A started service shows "running"; otherwise its status is named by AsyncStatus, e.g.
         // "pending" for -4 or "cancelled" for -2.
         serviceDetails.add(service.started() ? "running" : AsyncStatus.toString(service.status()));
         // A sub-service that is not in the map gives a null id, printed as "null"; a service with
         // no sub-service gets two empty cells.
         serviceDetails.add(sub == null ? "" : getIdFromIdMap(sub));
         serviceDetails.add(sub == null ? "" : classKey(sub));
         dataTable.addDataRow(serviceDetails);
      }
      return dataTable.createCharBuffer("Service List");
   }

   /**
    * The key a class is configured by: its simple name without "Async" and "Channel".
    */
   private static String classKey(Object object)
   {
      // E.g. AsyncRouterChannelService becomes "RouterService" and AsyncSocketChannelClient
      // becomes "SocketClient"; every occurrence of each word is removed, not only a prefix.
      return object.getClass().getSimpleName().replace("Async", "").replace("Channel", "");
   }
}
