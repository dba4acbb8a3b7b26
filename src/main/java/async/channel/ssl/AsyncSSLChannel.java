/*
 * Runs TLS through an SSLEngine on top of another channel, turning reads and writes here into
 * sub-channel transfers of TLS records. Every ReadOp and WriteOp starts through handshake(), which
 * either runs it at once or queues it in waiting while one Handshake drives the engine;
 * handshakeDone then runs the queue in order. Received records collect in netIn and decrypted
 * bytes in appIn, both changed under this channel's monitor and shared by reads and the handshake.
 * The executor ops report is the one the latest sub-channel op reported, or inline running before
 * any.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelInput;
import async.channel.AsyncChannelOutput;
import async.channel.AsyncReadOp;
import async.channel.AsyncWriteOp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * A TLS connection over a sub-channel. The first read or write drives the handshake, and any
 * other op waits for it; afterwards reads unwrap what the sub-channel brings and writes wrap what
 * they are given.
 */
final class AsyncSSLChannel 
	extends AsyncChannel {

	private static final Logger log 
		= Logger.getLogger(AsyncSSLChannel.class.getName());
	/**
	 * Wrapping nothing makes the engine emit only handshake or close messages.
	 */
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final SSLEngine engine;
	private final AsyncChannel sub;
	/** received bytes not yet unwrapped, kept ready for filling */
	private final ByteBuffer netIn;
	/** unwrapped bytes not yet read, kept ready for draining */
	private ByteBuffer appIn;
	/** 0 not begun, 1 handshaking, 2 handshaken, -1 failed */
	private int state = 0;
	/**
	 * Ops that arrived while a handshake ran; guarded by this and emptied by handshakeDone.
	 */
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	/** the executor of the sub-channel's ops, which this channel's ops complete on too */
	private volatile Executor executor;

	private final AsyncChannelInput input = new AsyncChannelInput() {
		public AsyncReadOp read(Runnable parent, ByteBuffer buffer) {
			return new ReadOp(parent, buffer);
		}
	};

	private final AsyncChannelOutput output = new AsyncChannelOutput() {
		public AsyncWriteOp write(Runnable parent, ByteBuffer buffer) {
			return new WriteOp(parent, buffer);
		}
	};

	/**
	 * Each run advances the engine until it needs network I/O, then starts one sub-op with itself
	 * as completion and returns; that completion calls run again, which checks the sub-op's status
	 * first.
	 */
	private final class Handshake 
		implements Runnable {

		private AsyncOp subOp;

		@Override
		public void run() {
			// A failed send or receive fails the handshake for every waiting op.
			if (subOp != null && subOp.status() != 0){
				handshakeDone(-1);
				return;
			}
			subOp = null;
			try {
				while (true){
					switch (engine.getHandshakeStatus()){
					case NEED_TASK:
						// Delegated tasks run inline before the status is read again.
						for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask())
							task.run();
						break;
					case NEED_WRAP:
						(subOp = send(this, wrap(EMPTY))).start();
						return;
					case NEED_UNWRAP:
					// Underflow means netIn lacks a whole record, so more is read into it; other
					// statuses loop to read the next handshake status.
					case NEED_UNWRAP_AGAIN:
						SSLEngineResult.Status status = unwrap();
						if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW){
							(subOp = receive(this)).start();
							return;
						}
						if (status == SSLEngineResult.Status.CLOSED)
							throw new SSLException("closed during handshake");
						break;
					default:
						// NOT_HANDSHAKING or FINISHED: the waiting ops are released.
						handshakeDone(0);
						return;
					}
				}
			} catch (SSLException e){
				log.fine("handshake failed: " + e);
				handshakeDone(-1);
			}
		}
	}

	private final class ReadOp 
		extends AsyncReadOp
		implements Runnable {

		private final ByteBuffer dst;
		private AsyncOp subOp;

		ReadOp(Runnable parent, ByteBuffer dst){
			super(parent);
			this.dst = dst;
		}

		public void start(){ handshake(this); }
		public void cancel(){ if (subOp != null) subOp.cancel(); }
		public Executor executor(){ return AsyncSSLChannel.this.executor(); }

		@Override
		public void run(){
			// Entered first from handshake and again as the completion of each receive.
			if (subOp != null){
				int status = subOp.status();
				subOp = null;
				if (status != 0){
					complete(status);
					return;
				}
			}
			try {
				while (true){
					synchronized (AsyncSSLChannel.this){
						if (state < 0){
							complete(-3);
							return;
						}
						if (appIn.hasRemaining()){
							// Copies min(appIn left, dst room) without overflowing dst: 100 bytes
							// held and 40 bytes of room copy 40 and leave 60 for the next read.
							ByteBuffer part = appIn.slice();
							part.limit(Math.min(part.remaining(), dst.remaining()));
							dst.put(part);
							appIn.position(appIn.position() + part.limit());
							complete(0);
							return;
						}
					}
					SSLEngineResult.Status status = unwrap();
					if (status == SSLEngineResult.Status.CLOSED){
						complete(-1);
						return;
					}
					// handshake sees state 2 with the engine busy, so this read drives the
					// exchange and resumes here afterwards.
					if (handshaking()){
						// a post-handshake message wants an answer or a task
						handshake(this);
						return;
					}
					// Underflow with nothing unwrapped needs more from the sub-channel; any other
					// result loops to copy or unwrap again.
					if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW && !appIn.hasRemaining()){
						(subOp = receive(this)).start();
						return;
					}
				}
			} catch (SSLException e){
				log.fine("read failed: " + e);
				complete(-3);
			}
		}
	}

	private final class WriteOp 
		extends AsyncWriteOp
		implements Runnable {

		private final ByteBuffer src;
		private AsyncOp subOp;

		WriteOp(Runnable parent, ByteBuffer src){
			super(parent);
			this.src = src;
		}

		public void start(){ handshake(this); }
		public void cancel(){ if (subOp != null) subOp.cancel(); }
		public Executor executor(){ return AsyncSSLChannel.this.executor(); }

		@Override
		public void run(){
			if (subOp != null){
				int status = subOp.status();
				subOp = null;
				if (status != 0){
					complete(status);
					return;
				}
			}
			// Checked on every pass, so a failed handshake or closed outbound side fails the write
			// with -3.
			if (failed() || engine.isOutboundDone()){
				complete(-3);
				return;
			}
			// Completes only once src is drained: each pass wraps one record from src, sends it,
			// and comes back here.
			if (!src.hasRemaining()){
				complete(0);
				return;
			}
			try {
				(subOp = send(this, wrap(src))).start();
			} catch (SSLException e){
				log.fine("write failed: " + e);
				complete(-3);
			}
		}
	}

	AsyncSSLChannel(SSLEngine engine, AsyncChannel sub){
		this.engine = engine;
		this.sub = sub;
		// netIn starts empty and ready for filling; appIn is flipped so it starts empty and ready
		// for draining.
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		appIn.flip();
	}

	/**
	 * Runs then once no handshake is due, driving the handshake if no other op does.
	 */
	private void handshake(Runnable then){
		boolean drive = false;
		synchronized (this){
			// Queues then while a handshake runs or when one is due (state 0, or the engine asks
			// mid-session); only the op that moves state to 1 drives it.
			if (state == 1 || (state >= 0 && handshaking())){
				waiting.add(then);
				drive = (state != 1);
				state = 1;
				then = null;
			}
		}
		// No handshake due, so the op runs at once on this thread.
		if (then != null){
			then.run();
		} else if (drive){
			try {
				// Only needed to start one; a handshake the peer began already shows a status.
				if (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING)
					engine.beginHandshake();
				new Handshake().run();
			} catch (SSLException e){
				log.fine("handshake failed: " + e);
				handshakeDone(-1);
			}
		}
	}

	private synchronized boolean handshaking(){
		HandshakeStatus status = engine.getHandshakeStatus();
		// State 0 counts as handshaking even when the engine reports NOT_HANDSHAKING, so the first
		// op always handshakes.
		return state == 0 
			|| (status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED);
	}

	private synchronized boolean failed(){
		return state < 0;
	}

	private void handshakeDone(int status){
		List<Runnable> ready;
		synchronized (this){
			// Any nonzero status marks the channel failed, which later reads and writes turn into
			// -3.
			state = (status == 0) ? 2 : -1;
			ready = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		log.finer("handshake done: " + status);
		// Waiting ops run outside the lock, on this thread, in arrival order.
		for (Runnable r : ready)
			r.run();
	}

	/**
	 * Unwraps what netIn holds into appIn, growing appIn as needed.
	 */
	private synchronized SSLEngineResult.Status unwrap() throws SSLException {
		// netIn is flipped for reading and appIn compacted for writing; the finally restores both
		// resting modes even when unwrap throws.
		netIn.flip();
		appIn.compact();
		try {
			SSLEngineResult result = engine.unwrap(netIn, appIn);
			while (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW){
				// Grows appIn by one application buffer size while keeping its bytes: a capacity
				// of n becomes n plus that size.
				ByteBuffer larger = ByteBuffer.allocate(appIn.capacity() 
						+ engine.getSession().getApplicationBufferSize());
				appIn.flip();
				appIn = larger.put(appIn);
				result = engine.unwrap(netIn, appIn);
			}
			return result.getStatus();
		} finally {
			netIn.compact();
			appIn.flip();
		}
	}

	/**
	 * One TLS record made of src, ready for sending.
	 */
	private ByteBuffer wrap(ByteBuffer src) throws SSLException {
		// Sized for one packet; the engine takes from src only what fits one record and advances
		// src's position by that much.
		ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		engine.wrap(src, out);
		out.flip();
		return out;
	}

	/**
	 * The sub-channel's write of data, for the caller to keep and start.
	 */
	private AsyncOp send(Runnable then, ByteBuffer data){
		AsyncOp op = sub.output().write(then, data);
		// Remembered so this channel's ops report the same executor; volatile as ops read it from
		// other threads.
		executor = op.executor();
		return op;
	}

	/**
	 * The sub-channel's read into netIn, for the caller to keep and start.
	 */
	private AsyncOp receive(Runnable then){
		AsyncOp op = sub.input().read(then, netIn);
		executor = op.executor();
		return op;
	}

	private Executor executor(){
		Executor e = executor;
		return (e != null) ? e : Runnable::run;
	}

	public AsyncChannelInput input(){ return input; }
	public AsyncChannelOutput output(){ return output; }
	public InetSocketAddress remoteAddress(){ return sub.remoteAddress(); }

	/**
	 * Sends close_notify when the handshake was done, then closes the sub-channel.
	 */
	public void close() throws IOException {
		// Closing outbound first makes the next wrap produce close_notify.
		engine.closeOutbound();
		// Without a finished handshake (any state but 2) the sub-channel is closed at once.
		if (state != 2){
			sub.close();
			return;
		}
		// The sub-channel closes once the close_notify write completes, whatever its status.
		AsyncWriteOp op = sub.output().write(new Runnable(){
			public void run(){
				try {
					sub.close();
				} catch (IOException e){
					log.log(Level.FINER, "{0}", e.toString());
				}
			}
		}, wrap(EMPTY));
		op.start();
	}
}
