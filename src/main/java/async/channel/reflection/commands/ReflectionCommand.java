/*
 * Base of the management commands: each holds the request URI, the configuration map and a table,
 * and execute() fills the table and renders it. Two helpers serve subclasses: one takes an id from
 * the URI by the segment that comes before it, and the other finds the key an object is stored
 * under.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * One request to the management interface. The name is the request URI; the id map is the
 * proxy's configuration map, which holds every service and client by id, and the proxy under
 * "_proxy".
 */
public abstract class ReflectionCommand
{
   protected Map<String, Object> idMap;
   protected ReflectionDataTable dataTable;
   private String name;

   public ReflectionCommand(String name, Map<String, Object> idMap, ReflectionDataTable dataTable)
   {
      this.name                        = name;
      this.idMap                       = idMap;
      this.dataTable                   = dataTable;
   }

   /**
    * The whole HTTP response, flipped.
    */
   public abstract CharBuffer execute();

   /**
    * The path segment after resource in the request URI, e.g. "3" for "route" in
    * "/route/3/connection/7/close"; null when there is none.
    */
   protected String getIdForResourceFromURI(String resource)
   {
      // Splitting "/route/3" gives "", "route", "3"; the loop stops one short of the end, so a
      // resource in the last segment has no id and the method returns null.
      String [] segments               = name.split("/");
      for (int i = 0; i < segments.length - 1; i++)
      {
         if (segments[i].equals(resource))
         {
            return segments[i + 1];
         }
      }
      return null;
   }

   /**
    * The id the object is configured under, or null.
    */
   protected String getIdFromIdMap(Object object)
   {
      for (Map.Entry<String, Object> entry : idMap.entrySet())
      {
         // Compares by identity; when one object is stored under several keys, it returns
         // whichever key the map's iteration reaches first.
         if (entry.getValue() == object)
         {
            return entry.getKey();
         }
      }
      return null;
   }
}
