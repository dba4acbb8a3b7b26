/*
 * Checks that TokenMapping gives a fixed Base64 digest for a token, and that purging keeps entries
 * newer than a day but drops undated ones and those a day old or older.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TokenMappingTest {

    @Test
    void keepsDigestsAndPurgesThoseADayOld() throws Exception {
        TokenMapping mapping = TokenMapping.getInstance();
        String digest = TokenMapping.getTokenDigest("token".getBytes(StandardCharsets.UTF_8));
        assertEquals("7pd4BtcoZRDai5p0krpY4khMDsw=", digest);
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so this date lies one minute inside the window and survives.
        mapping.addMapping(digest, new Date(now - 86400000 + 60000));
        // Exactly one day old, which shows the boundary counts as expired.
        mapping.addMapping("old", new Date(now - 86400000));
        mapping.addMapping("undated", null);

        // purgeCache is private and takes the current time, so reflection lets the test pass the
        // same now the dates were built from.
        Method purge = TokenMapping.class.getDeclaredMethod("purgeCache", long.class);
        purge.setAccessible(true);
        purge.invoke(mapping, now);
        assertNotNull(mapping.getMapping(digest));
        assertNull(mapping.getMapping("old"));
        assertNull(mapping.getMapping("undated"));
    }
}
