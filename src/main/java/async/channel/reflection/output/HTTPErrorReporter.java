/*
 * Builds an HTTP/1.1 error response into a CharBuffer: a status line, a blank line and a small
 * HTML page. For 404 and "Route Not Found", the first line reads "HTTP/1.1 404 Route Not Found".
 */
package async.channel.reflection.output;

import java.nio.CharBuffer;

public class HTTPErrorReporter
{
   public static CharBuffer createErrorReport(int errorCode, String errorPage, String errorMessage)
   {
      CharBuffer result             = null;
      StringBuffer report           = new StringBuffer();
      report.append("HTTP/1.1 " + errorCode + " " + errorPage + "\r\n\r\n");
      report.append("<html><head><title>" + errorCode + " - " + errorPage + "</title>");
      report.append("<body><h1>" + errorPage + "</h1><p>" + errorMessage + "</p>");
      report.append("<hr><address>Routing Proxy Server</address>");

      result                        = CharBuffer.allocate(report.length());
      result.put(report.toString());
      // Flip sets the limit to the written length and the position to zero, so readers see the
      // whole report.
      result.flip();
      return result;
   }
}
