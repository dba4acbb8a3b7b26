/*
 * Defines a small binary handshake for routing. A request is a 4-byte magic marker, then an int
 * token length, then that many token bytes. A response is the same marker followed by an int
 * status code. Callers read a RequestHeader first and pass its length to RequestToken.read on the
 * same buffer, so the buffer position carries over between the two reads. Failures surface as
 * RouteProtocolException holding the Status that a Response can send back.
 */
package async.channel.router;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import proxy.TokenMapping;

public class RoutingProtocol {
	
	/**
	 * Marker that opens every request and response; read compares it byte for byte.
	 */
	private static final byte MAGIC[] = new byte[]{0x53, 0x67, 0x64, 0x47};
	
	/**
	 * Marker plus the int token length; the token bytes that follow are not counted.
	 */
	public static final int REQUEST_HEADER_SIZE = 4 + 4;
	
	public static final int RESPONSE_SIZE = 4 + 4;
	
	public static enum Status {
		CONNECTED(0),
		ERROR(1),
		INVALID_TOKEN(2),
		;
		
		private int status;
		
		private Status(int status){
			this.status = status;
		}
		
		public int toInteger(){
			return status;
		}
	};
	
	
	/**
	 * Carries the Status matching the failure, so the catcher can answer with that code.
	 */
	public static class RouteProtocolException extends Exception {

		private Status status;

		public RouteProtocolException(String message, Status status){
			super(message);
			
			this.status = status;
		}
		
		Status status(){
			return status;
		}		
	};
	
	public static class RequestHeader {
		
		private static final int MAX_VALID_TOKEN_LENGTH = 32*1024;
		/**
		 * Stays -1 until read or the int constructor sets it.
		 */
		private int length = -1;
		
		/**
		 * used only for reading the header
		 */
		public RequestHeader(){}
		
		public RequestHeader(int length){
			this.length = length;
		}
				
		/**
		 * Consumes eight bytes from the buffer's position, leaving it at the first token byte. A
		 * short buffer is mapped to ERROR, so a header that has only partly arrived is treated
		 * like bad magic. Example: a length of 40000 exceeds 32768 and gives INVALID_TOKEN.
		 */
		public void read(ByteBuffer buffer)
			throws RouteProtocolException {
			try {
				byte magic[] = new byte[MAGIC.length];
				buffer.get(magic);
				
				if (!Arrays.equals(magic, MAGIC)){
					throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);
				}
				
				length = buffer.getInt();
				if (length < 0 || length > MAX_VALID_TOKEN_LENGTH){
					throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
				}
				
			} catch (BufferUnderflowException e){
				throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);
			}
		}
		
		public int length(){ return length; }
	};
		
	public static class RequestToken {
		
		private byte[] token = null;
		
		/**
		 * used only for reading the token
		 */
		public RequestToken(){}
		
		public RequestToken(byte[] token){
			this.token = token;
		}		
				
		/**
		 * length is meant to come from RequestHeader.read, with the buffer just past the header;
		 * on underflow the token field has already been replaced by a zero-filled array.
		 */
		public void read(int length, ByteBuffer buffer)
				throws RouteProtocolException {
			try {
				token = new byte[length];
				buffer.get(token);
			} catch (BufferUnderflowException e){
				throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
			}
		}
		
		public byte[] token(){ return token; }
		
		/**
		 * With the no-arg constructor and no read, token is still null here.
		 */
		public String getTokenDigest(){ return TokenMapping.getInstance().getTokenDigest(token); }
	};
	
	public static class Response {
		private Status status;
		
		Response(Status status){
			this.status = status;
		}
		
		/**
		 * Writes RESPONSE_SIZE bytes; a full or read-only buffer becomes an ERROR exception.
		 */
		public void write(ByteBuffer buffer)
				throws RouteProtocolException {
			try {
				
				buffer.put(MAGIC);
				buffer.putInt(status.toInteger());
										
			} catch (BufferOverflowException | ReadOnlyBufferException e){
				throw new RouteProtocolException("Failed to write routing protocol response", Status.ERROR);
			}
		}
	}

}
