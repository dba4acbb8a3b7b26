/*
 * Collects one header row and any number of data rows, then renders them after a status line that
 * uses the title as its reason phrase. Cells pass through String.valueOf, so null cells print as
 * "null". Rows are never cleared, so a table is meant for one request.
 */
package async.channel.reflection.output;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table for the management interface, written as a response shaped like HTTPErrorReporter's:
 * the header row and the data rows, tab-separated, one a line.
 */
public class ReflectionDataTable
{
   private static final String LINK = ">link=";

   private List<String> headers     = null;
   private List<List<String>> rows  = new ArrayList<List<String>>();

   public void addHeaders(String [] headers)
   {
      // Replaces any earlier headers; Arrays.asList is backed by the given array, so later changes
      // to that array show in the output.
      this.headers                  = Arrays.asList(headers);
   }

   public void addDataRow(List<String> row)
   {
      rows.add(row);
   }

   /**
    * The whole response, flipped; with no headers its body is the title alone. A cell's link
    * suffix is not printed.
    */
   public CharBuffer createCharBuffer(String title)
   {
      StringBuilder temp            = new StringBuilder();
      // E.g. "HTTP/1.1 200 Route List" followed by a blank line; the body starts right after it.
      temp.append("HTTP/1.1 200 " + title + "\r\n\r\n");
      if (headers == null)
      {
         // Any rows added without headers are left out of the output.
         temp.append(title);
      }
      else
      {
         appendRow(temp, headers);
         for (List<String> row : rows)
         {
            appendRow(temp, row);
         }
      }
      // Sized to the exact length, so after put() the buffer is full, and flip() sets the limit to
      // that length and the position to 0 for the reader.
      CharBuffer result             = CharBuffer.allocate(temp.length());
      result.put(temp.toString());
      result.flip();
      return result;
   }

   private static void appendRow(StringBuilder temp, List<String> row)
   {
      for (int i = 0; i < row.size(); i++)
      {
         String cell                = String.valueOf(row.get(i));
         // A cell "r1>link=/route/1" prints as "r1": everything from the first ">link=" onward is
         // cut.
         int link                   = cell.indexOf(LINK);
         // A tab goes only between cells, so a row of n cells has n-1 tabs and ends with a
         // newline.
         temp.append(i > 0 ? "\t" : "").append(link < 0 ? cell : cell.substring(0, link));
      }
      temp.append("\n");
   }
}
