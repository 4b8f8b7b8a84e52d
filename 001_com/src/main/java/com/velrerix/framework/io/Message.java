/*
 * Holds one protocol message, a type byte and an optional body, and caches the encoded form of a
 * bodiless type-0 message for keep-alive writes.
 */
package com.velrerix.framework.io;

public final class Message
{

	static
	{
		keepAliveBytes = null;
		try
		{
			// Encodes to the two bytes 0, 0.
			keepAliveBytes = MessageCodec.toBytes( new Message( ( byte )0, null ) );
		}
		catch( Exception e ) { }
	}

	public byte type;
	public Object body;
	public static byte[] keepAliveBytes;
	
	public Message( byte t, Object b )
	{
		type = t;
		
		body = b;
	}

	public final byte[] toBytes() throws Exception
	{
		return MessageCodec.toBytes( this );
	}

	public final String toString()
	{
		return new StringBuffer().append( "Message[type=" ).append( type ).append( "body=" ).append( body ).append( "]" ).toString();
	}

}
