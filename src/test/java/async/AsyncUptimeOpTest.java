/*
 * Checks that AsyncUptimeOp reports no uptime before start and after completion. In between, it
 * formats elapsed time as hours:minutes:seconds, with a day count in front once a day has passed.
 */
package async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;

class AsyncUptimeOpTest {

    /**
     * The executor runs each task on the calling thread, and cancel does nothing.
     */
    private final AsyncUptimeOp op = new AsyncUptimeOp() {
        public void cancel() {
        }

        public Executor executor() {
            return Runnable::run;
        }
    };

    /**
     * Backdates the private startTime by ms, so no test waits; for example, 90061000 ms is
     * 86400000 plus 3661000, which is one day and 01:01:01.
     */
    private String uptimeAfter(long ms) throws Exception {
        Field start = AsyncUptimeOp.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.set(op, new Date(System.currentTimeMillis() - ms));
        return op.getUptime();
    }

    @Test
    void uptimeIsFormattedFromTheStartUntilCompletion() throws Exception {
        assertNull(op.getUptime());
        op.start();
        assertEquals("00:00:00", op.getUptime());
        assertEquals("00:01:05", uptimeAfter(65000));
        assertEquals("1 day 01:01:01", uptimeAfter(90061000));
        assertEquals("2 days 23:59:59", uptimeAfter(3 * 86400000L - 1000));
        op.complete(0);
        assertNull(op.getUptime());
        assertEquals(0, op.status());
    }
}
