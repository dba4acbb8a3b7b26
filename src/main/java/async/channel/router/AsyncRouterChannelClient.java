package async.channel.router;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.AsyncWriteOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;

import org.w3c.dom.Element;

/**
 * This class acts as a wrapper around a channel client. When a connection has
 * been established to the wrapped channel, it also establishes a connection to
 * the router. As routing is performed on the token, that is sent first to the
 * router channel.
 *
 * <p>
 * Attributes:
 * </p>
 * <dl>
 * <dt>token</dt>
 * <dd>The token to present to the router after a connection has been
 * established with the router server for each connection made to the wrapped
 * channel.</dd>
 * </dl>
 */
public class AsyncRouterChannelClient extends AsyncSubChannelClient
{
	/**
	 * The operation used to connect to the router server.
	 */
	private final class ConnectOp extends AsyncConnectOp
	{
		/**
		 * The operation used to connect to the server.
		 */
		private AsyncConnectOp subConnectOp;

		/**
		 * The operation used to write the token to the router channel.
		 */
		private AsyncWriteOp writeOp;

		/**
		 * Creates a new instance.
		 *
		 * @param callback
		 *            The callback.
		 * @param address
		 *            The the address to connect to, may be <code>null</code>
		 */
		ConnectOp(Runnable callback, String address)
		{
			super(callback);

			// The sub connection is created here but only starts when start() is called.
			this.subConnectOp = subClient.connect(new Runnable()
			{
				@Override
				public void run()
				{
					onConnectComplete();
				}
			}, address);

			this.writeOp = null;
		}

		@Override
		public Executor executor()
		{
			// Callbacks of this operation run on the sub connection's executor.
			return subConnectOp.executor();
		}

		@Override
		public void start()
		{
			subConnectOp.start();
		}

		@Override
		public void cancel()
		{
			subConnectOp.cancel();
			// No write is in progress before the connection completes or after the token was written
			if (writeOp != null)
			{
				writeOp.cancel();
			}
		}

		/**
		 * Called when the connection to the router channel has completed (or is
		 * complete). Will write the token to the router channel.
		 */
		private void onConnectComplete()
		{
			// A negative status from the sub connection is passed on unchanged as this operation's
			// status.
			if (subConnectOp.status() < 0)
			{
				complete(subConnectOp.status());
				return;
			}

			byte[] tokenBytes;

			try
			{
				tokenBytes = token.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException exception)
			{
				complete(-1);
				return;
			}

			// The token is sent as a fixed 64-byte block: a longer UTF-8 encoding fails with -1, a
			// shorter one is zero-padded, e.g. "abc" is 3 bytes then 61 zeros.
			if (tokenBytes.length > 64)
			{
				complete(-1);
				return;
			}

			ByteBuffer tokenBuffer = ByteBuffer.wrap(Arrays.copyOf(tokenBytes,
					64));

			writeOp = subConnectOp.result().output()
					.write(new Runnable()
					{
						@Override
						public void run()
						{
							onWriteComplete();
						}
					}, tokenBuffer);

			writeOp.start();
		}

		/**
		 * Called when the token has been fully written to the server. Sets the
		 * connected object and declares the operation complete.
		 */
		private void onWriteComplete()
		{
			if (writeOp.status() < 0)
			{
				complete(writeOp.status());
				return;
			}

			// Cleared before completing so a later cancel() does not touch the finished write.
			writeOp = null;

			// connected is set only after the token write has succeeded.
			connected = subConnectOp.result();

			complete(0);
		}
	}

	/**
	 * The token to present to the router channel, upon connecting.
	 */
	private String token;

	@Override
	public AsyncConnectOp connect(Runnable callback, String address)
	{
		// Each call returns a new operation that does nothing until started.
		return new ConnectOp(callback, address);
	}

	@Override
	public void initialize(Element element, Map<String, Object> objects)
		throws XMLConfigurationException
	{
		super.initialize(element, objects);

		// The token comes from the single "token" child element.
		this.token = XMLConfigurationUtils
				.getUniqueElementText(element, "token");
	}

	@Override
	public String toString()
	{
		// Renders as the sub client, then ":address" when an address is set, then " -> Router".
		return subClient
				+ ((address != null) ? ":" + address : "") + " -> Router";
	}
}
