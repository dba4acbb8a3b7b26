/*
 * Holds a case-insensitive pattern for an Upgrade: websocket header line, which must follow a line
 * break and end with one.
 */
package async.channel.websocket;

import java.util.regex.Pattern;

public class Websocket {

    /**
     * Matches a whole request head that carries an "Upgrade: websocket" header line (names and
     * value in any case).
     */
    public static final Pattern UPGRADE_HEADER_RE =
        Pattern.compile("(?is).*\\r?\\nupgrade:[ \\t]*websocket[ \\t]*\\r?\\n.*");
}
