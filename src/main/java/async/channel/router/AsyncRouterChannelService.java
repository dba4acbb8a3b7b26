/*
 * Runs the routing handshake on each channel accepted from the sub-service, then passes the
 * channel to the single registered listener. A Request is its own completion Runnable: run() reads
 * the fixed-size header, sizes the token buffer from it, reads the token, stores the digest in the
 * global token mapping and in the channel input's additional info, then writes a response. The
 * run() after that write either hands the channel over or closes it. Only one listener can be
 * registered at a time, and channels answered while none is registered are closed.
 */
package async.channel.router;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import proxy.TokenMapping;

/**
 * The router end of the routing protocol. Each connection from the sub-service first sends a
 * RequestHeader and a RequestToken; the service records the token's digest, answers CONNECTED and
 * hands the connection to the route listening on it. A bad request is answered with its status
 * and closed.
 */
public class AsyncRouterChannelService extends AsyncConcurrentSubChannelService {

	private static final Logger log 
		= Logger.getLogger(AsyncRouterChannelService.class.getName());

	/**
	 * The one route listening here, or null; it is set and cleared under the service's lock.
	 */
	private ListenOp listener;

	private final class Request 
		implements Runnable {

		private final AsyncChannel channel;
		/**
		 * Fixed size, so readMore keeps reading until the whole header is in.
		 */
		private final ByteBuffer header = ByteBuffer.allocate(RoutingProtocol.REQUEST_HEADER_SIZE);
		private final RoutingProtocol.RequestHeader requestHeader = new RoutingProtocol.RequestHeader();
		/**
		 * Null until the header is parsed; run() uses that to tell whether it is still reading the
		 * header.
		 */
		private ByteBuffer token;
		private AsyncOp op;
		/**
		 * answered switches run() from reading to the step after the write; accepted marks a
		 * CONNECTED answer, the only case in which the channel is handed on.
		 */
		private boolean answered = false;
		private boolean accepted = false;

		Request(AsyncChannel channel){
			this.channel = channel;
		}

		/**
		 * Starts a read when buffer has room and the peer has not ended; false otherwise.
		 */
		private boolean readMore(ByteBuffer buffer){
			// Stops at end of stream or on a failed read (last status not 0), as well as on a full
			// buffer; the caller then goes on to parse whatever arrived.
			if ((op != null && op.status() != 0) || !buffer.hasRemaining())
				return false;
			op = channel.input().read(this, buffer);
			op.start();
			return true;
		}

		@Override
		public void run(){
			if (answered){
				// After the response write, the channel is handed over only if the answer was
				// CONNECTED, the write succeeded and the current listener takes it; in every other
				// case it is closed.
				if (!accepted || op.status() != 0 || listener == null || !listener.pendingAccepted(channel, null))
					close();
				return;
			}
			try {
				if (token == null){
					// Each read's completion re-enters run(), which resumes here until the header
					// buffer is full or the stream ends.
					if (readMore(header))
						return;
					header.flip();
					requestHeader.read(header);
					// The token buffer is sized by the length that the header carries.
					token = ByteBuffer.allocate(requestHeader.length());
				}
				// With a zero length the token buffer has no room, so it is parsed at once without
				// a read.
				if (readMore(token))
					return;
				token.flip();
				RoutingProtocol.RequestToken requestToken = new RoutingProtocol.RequestToken();
				requestToken.read(requestHeader.length(), token);
				String digest = requestToken.getTokenDigest();
				// Recorded before the answer is sent, so TokenMapping knows the digest even if the
				// write then fails.
				TokenMapping.getInstance().addMapping(digest, new Date());
				// Lets later stages of this connection find the digest under TokenMapping.TOKEN.
				channel.input().getAdditionalInfo().put(TokenMapping.TOKEN, digest);
				accepted = true;
				answer(RoutingProtocol.Status.CONNECTED);
			} catch (RoutingProtocol.RouteProtocolException e){
				log.fine("routing request refused: " + e.getMessage());
				// A refused request is answered with the exception's status; accepted stays false,
				// so run() closes the channel after the write.
				answer(e.status());
			}
		}

		private void answer(RoutingProtocol.Status status){
			answered = true;
			ByteBuffer response = ByteBuffer.allocate(RoutingProtocol.RESPONSE_SIZE);
			try {
				new RoutingProtocol.Response(status).write(response);
			} catch (RoutingProtocol.RouteProtocolException e){
				// If the status cannot be encoded, the channel is closed without a response and
				// run() is not called again.
				close();
				return;
			}
			response.flip();
			op = channel.output().write(this, response);
			op.start();
		}

		private void close(){
			try {
				channel.close();
			} catch (IOException e){
				log.log(Level.FINER, "{0}", e.toString());
			}
		}
	}

	public AsyncRouterChannelService(Runnable onCompletion){
		super(onCompletion);
	}

	@Override
	protected boolean subChannelAccepted(AsyncChannel subAccepted){
		// Runs the first step on the caller's thread; it starts the header read and returns.
		new Request(subAccepted).run();
		return true;
	}

	@Override
	protected synchronized boolean startListener(ListenOp listener){
		// Only the first listener registers; a later one is refused until the first is cancelled.
		if (this.listener != null)
			return false;
		this.listener = listener;
		return true;
	}

	@Override
	protected synchronized boolean cancelListener(ListenOp listener){
		// Only the registered listener can cancel itself; any other is refused and nothing
		// changes.
		if (this.listener != listener)
			return false;
		this.listener = null;
		return true;
	}

	/**
	 * One route listens on this service; its binding is not used.
	 */
	@Override
	public AsyncListenOp listen(Runnable onCompletion, String binding){
		return new ListenOp(onCompletion, binding);
	}

	@Override
	public String toString(){
		return subService 
			+ (subBinding != null ? ":" + subBinding : "")
			+ " <- Router";
	}
}
