/*
 * Tests AsyncDispatcher without threads: its executor only queues runnables, and passUntil
 * alternates one dispatcher pass with running the queued completions. The three cases cover an op
 * whose mask combines read and write, and cancelling an op after a newer one has replaced it on
 * the same channel. The third covers a channel becoming ready while another channel's key is
 * changed between passes. Each connected pair comes from a loopback server channel, and all its
 * channels are closed after the test.
 */
package async.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import async.AsyncOp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dispatcher driven one pass at a time on the test's thread, over loopback sockets.
 */
class AsyncDispatcherTest {

    /**
     * Runnables handed to the dispatcher's executor, run later by passUntil.
     */
    private final Queue<Runnable> executed = new ArrayDeque<Runnable>();
    private final List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();
    private AsyncDispatcher dispatcher;

    @BeforeEach
    void init() throws Exception {
        dispatcher = new AsyncDispatcher(executed::add);
        dispatcher.init();
    }

    @AfterEach
    void close() throws Exception {
        for (AutoCloseable c : closeables) {
            c.close();
        }
    }

    /**
     * A connected pair: the non-blocking end the dispatcher selects on, and its peer.
     */
    private SocketChannel[] pair() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel peer = SocketChannel.open(server.getLocalAddress());
        SocketChannel end = server.accept();
        // A channel must be non-blocking before it can be registered with a selector.
        end.configureBlocking(false);
        closeables.add(server);
        closeables.add(peer);
        closeables.add(end);
        return new SocketChannel[] {end, peer};
    }

    private static final class Counted implements Runnable {
        /**
         * Lets a test show that an op completed exactly once.
         */
        int completions;

        public void run() {
            completions++;
        }
    }

    /**
     * Passes of the dispatcher, each bounded by a short timer, with the completions they hand on,
     * until the condition holds or twenty passes are done.
     */
    private void passUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            dispatcher.timeout(null, 10).start();
            dispatcher.run();
            for (Runnable r = executed.poll(); r != null; r = executed.poll()) {
                // The dispatcher can appear in the queue too; it is skipped so that only the
                // explicit run call above drives passes.
                if (r != dispatcher) {
                    r.run();
                }
            }
            Thread.sleep(5);
        }
    }

    @Test
    void anOpWithACombinedMaskCompletesOnceWhenOneInterestIsReady() throws Exception {
        Counted counted = new Counted();
        // A fresh socket is writable at once, so OP_WRITE is ready on the first pass; the
        // following twenty passes show there is no second completion.
        AsyncOp op = dispatcher.select(counted, pair()[0], SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        op.start();
        passUntil(() -> counted.completions > 0);
        passUntil(() -> false);
        assertEquals(0, op.status());
        assertEquals(1, counted.completions);
    }

    @Test
    void cancellingAReplacedOpLeavesTheNewerOneArmed() throws Exception {
        SocketChannel[] x = pair();
        Counted older = new Counted();
        AsyncOp a = dispatcher.select(older, x[0], SelectionKey.OP_READ);
        a.start();
        passUntil(() -> false);
        // b selects on the same channel as a, and the next passes are expected to complete a;
        // cancelling a after that must not disarm b.
        AsyncOp b = dispatcher.select(null, x[0], SelectionKey.OP_READ);
        b.start();
        passUntil(() -> older.completions > 0);
        a.cancel();
        // One byte from the peer makes b readable; the loop runs until b's status is no longer -4,
        // then expects 0.
        x[1].write(ByteBuffer.wrap(new byte[] {1}));
        passUntil(() -> b.status() != -4);
        assertEquals(0, b.status());
        assertEquals(1, older.completions);
    }

    @Test
    void aChannelMadeReadyWhileAnotherKeyIsFlushedStillCompletes() throws Exception {
        SocketChannel[] x = pair();
        SocketChannel[] y = pair();
        AsyncOp a = dispatcher.select(null, x[0], SelectionKey.OP_READ);
        AsyncOp c = dispatcher.select(null, y[0], SelectionKey.OP_READ);
        a.start();
        c.start();
        passUntil(() -> false);
        // The peer write, the cancel and a fresh select on x all happen between two passes, so c's
        // readiness must survive x's key being changed in the same interval.
        y[1].write(ByteBuffer.wrap(new byte[] {1}));
        a.cancel();
        dispatcher.select(null, x[0], SelectionKey.OP_READ).start();
        passUntil(() -> c.status() != -4);
        assertEquals(0, c.status());
    }
}
