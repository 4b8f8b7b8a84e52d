/*
 * Converts messages to and from bytes: a type byte, a body flag (1 for present, 0 for absent),
 * then the body as a tagged value. Each value opens with a tag byte from 1 (Boolean) to 12
 * (Hashtable). Byte arrays, object arrays, Vectors and Hashtables follow the tag with a four-byte
 * count, and container elements are encoded recursively. readMessage returns null at once when no
 * bytes are pending or when MessageConnection.closed is set, so callers poll it.
 */
package com.velrerix.framework.io;

import com.velrerix.seabattle.GameLoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageCodec
{

	/**
	 * Example: Message(4, Integer 7) gives 4, 1, 4, 0, 0, 0, 7, which is the type, the body flag,
	 * the Integer tag, then the big-endian int.
	 */
	public static final byte[] toBytes( Message message ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream( bytes );

		output.writeByte( message.type );
		
		if( message.body != null )
		{
			output.writeByte( 1 );
			writeObject( message.body, output );
		}
		else
			output.writeByte( 0 );
		
		return bytes.toByteArray();
	}

	public static final Message readMessage( DataInputStream input ) throws Exception
	{
		// After the link is marked closed nothing is decoded; available() only probes the stream,
		// and a throw from it is taken as the link being gone.
		if( MessageConnection.closed )
		{
			try
			{
				input.available();
			}
			catch( Exception re )
			{
				GameLoop.linkClosed = true;
			}
			return null;
		}

		// Only the first byte is checked; the rest is read with blocking reads, so a partly
		// arrived message waits for its remaining bytes.
		if( input.available() == 0 )
			return null;
		
		byte type = input.readByte();
		
		Object body = null;

		// Any flag other than 1 means no body.
		byte has_body = input.readByte();
		if( has_body == 1 )
		{
			body = readObject( input );
			// a body that decodes to null turns the message into type 49
			if( body == null )
				return new Message( ( byte )49, null );
		}

		return new Message( type, body );
	}

	private static Object readObject( DataInputStream input ) throws Exception
	{
		byte type = input.readByte();
		switch( type )
		{
			case 1:
				return new Boolean( input.readByte() == 1 );
			case 2:
				return new Byte( input.readByte() );
			case 3:
				return new Short( input.readShort() );
			case 4:
				return new Integer( input.readInt() );
			case 5:
				return new Long( input.readLong() );
			case 6:
				return new Float( Float.intBitsToFloat( input.readInt() ) );
			case 7:
				return new Double( Double.longBitsToDouble( input.readLong() ) );
			case 9:
				return input.readUTF();
			// Tag 8 is a byte array; readSize throws on a negative length before any data is read.
			case 8:
				return readBytes( input, readSize( input ) );
			case 10:
				int size = readSize( input );
				Vector elements = new Vector();
				
				for( int i = 0; i < size; i++ )
					elements.addElement( readObject( input ) );

				// Tag 10 collects into a Vector and then copies to Object[], while tag 11 returns
				// the Vector itself.
				Object[] array = new Object[ elements.size() ];
				elements.copyInto( array );

				return array;
			case 11:
				size = readSize( input );
				Vector vector = new Vector();
				
				for( int i = 0; i < size; i++ )
					vector.addElement( readObject( input ) );

				return vector;
			case 12:
				size = readSize( input );
				Hashtable map = new Hashtable();
			    
				// Java evaluates arguments left to right, so each key is read before its value,
				// matching the order writeObject writes each pair.
				for( int i = 0; i < size; i++ )
					map.put( readObject( input ), readObject( input ) );

				return map;
			// writeObject never writes tag 49; it is only decoded, as null.
			case 49:
				return null;
			default:
				throw new Exception( new StringBuffer().append( "Invalid object type-" ).append( type ).toString() );
		}
	}

	/**
	 * Example: a count read as -1 throws with the message "Invalid size--1".
	 */
	private static int readSize( DataInputStream input ) throws Exception
	{
		int size = input.readInt();
		if( size < 0 )
			throw new Exception( new StringBuffer().append( "Invalid size-" ).append( size ).toString() );
		return size;
	}

	private static byte[] readBytes( DataInputStream input, int length ) throws Exception
	{
		// Copies in chunks of at most 1024 bytes, so buffers start small whatever length is
		// declared; length 2500 reads 1024, 1024, then 452.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( Math.min( length, 1024 ) );
		byte[] chunk = new byte[ Math.min( length, 1024 ) ];
		int remaining = length;
		while( remaining > 0 )
		{
			int n = Math.min( remaining, chunk.length );
			input.readFully( chunk, 0, n );
			bytes.write( chunk, 0, n );
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	/**
	 * Checks types in a fixed order; null or any unlisted type throws, so a null array or Vector
	 * element fails the whole encode.
	 */
	private static void writeObject( Object o, DataOutputStream output ) throws Exception
	{
		if( o instanceof Boolean )
		{
			output.writeByte( 1 );
			output.writeByte( ( ( Boolean )o ).booleanValue() ? 1:0 );
		}
		else if( o instanceof Byte )
		{
			output.writeByte( 2 );
			output.writeByte( ( ( Byte )o ).byteValue() );
		}
		else if( o instanceof Short )
		{
			output.writeByte( 3 );
			output.writeShort( ( ( Short )o ).shortValue() );
		}
		else if( o instanceof Integer )
		{
			output.writeByte( 4 );
			output.writeInt( ( ( Integer )o ).intValue() );
		}
		else if( o instanceof Long )
		{
			output.writeByte( 5 );
			output.writeLong( ( ( Long )o ).longValue() );
		}
		else if( o instanceof Float )
		{
			output.writeByte( 6 );
			output.writeInt( Float.floatToIntBits( ( ( Float )o ).floatValue() ) );
		}
		else if( o instanceof Double )
		{
			output.writeByte( 7 );
			output.writeLong( Double.doubleToLongBits( ( ( Double )o ).doubleValue() ) );
		}
		else if( o instanceof String )
		{
			output.writeByte( 9 );
			output.writeUTF( ( String )o );
		}
		else if( o instanceof byte[] )
		{
			byte b[] = ( byte[] )o;
			
			output.writeByte( 8 );
			output.writeInt( b.length );
			output.write( b );
		}
		else if( o instanceof Object[] )
		{
			Object[] objects = ( Object[] )o;
			
			output.writeByte( 10 );
			int size = objects.length;
			output.writeInt( size );
			
			for( int i = 0; i < size; i++ )
				writeObject( objects[i], output );
		}
		else if( o instanceof Vector )
		{
			Vector vector = ( Vector )o;
			
			output.writeByte( 11 );
			int size = vector.size();
			output.writeInt( size );
			
			for( int i = 0; i < size; i++ )
				writeObject( vector.elementAt( i ), output );
		}
		else if( o instanceof Hashtable )
		{
			Hashtable map = ( Hashtable )o;
			output.writeByte( 12 );
			output.writeInt( map.size() );

			Enumeration keys = map.keys();
			while( keys.hasMoreElements() )
			{
				Object key = keys.nextElement();
				Object value = map.get( key );
				
				writeObject( key, output );
				writeObject( value, output );
			}
		}
		else
			throw new Exception( new StringBuffer().append( "Invalid object element: " ).append( o ).toString() );
	}

}
