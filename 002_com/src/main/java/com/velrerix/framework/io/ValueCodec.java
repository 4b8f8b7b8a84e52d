/*
 * Converts a Message to and from a tagged binary form on Data streams: a type byte, a flag byte
 * that is 1 when a value follows, then the value as a one-byte tag and its payload. encode builds
 * a byte array, while decode reads straight off a stream and consumes exactly one message per
 * call. writeValue and readValue mirror each other tag by tag and recurse for nested values: 1
 * Boolean, 2 Byte, 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 byte array, 9 String, 10
 * Object array, 11 Vector, 12 Hashtable.
 */
package com.velrerix.framework.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ValueCodec
{
  /**
   * Example: type 3 with the Integer 5 gives 7 bytes, 03 01 04 00 00 00 05, that is type, flag,
   * tag and the big-endian int. A null value gives only the type byte followed by 00.
   */
  public static byte[] encode(Message paramMessage) throws Exception
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    localDataOutputStream.writeByte(paramMessage.getType());
    Object localObject = paramMessage.getValue();
    if (localObject != null)
    {
      localDataOutputStream.writeByte(1);
      writeValue(localObject, localDataOutputStream);
    }
    else
    {
      localDataOutputStream.writeByte(0);
    }
    return localByteArrayOutputStream.toByteArray();
  }

  public static Message decode(DataInputStream paramDataInputStream)
    throws Exception
  {
    byte b = paramDataInputStream.readByte();
    Object localObject = null;
    // Any flag byte other than 1 means no value, and the Message gets null.
    if (paramDataInputStream.readByte() == 1)
    {
    
      localObject = readValue(paramDataInputStream);
    }
    return new Message(b, localObject);
  }

  private static Object readValue(DataInputStream paramDataInputStream)
    throws Exception
  {
    // An unknown tag falls through the switch to the exception at the end.
    int i = paramDataInputStream.readByte();
    switch (i)
    {
    case 1:
      // Only byte 1 reads as true; any other byte reads as false.
      return new Boolean(paramDataInputStream.readByte() == 1);
    case 2:
      return new Byte(paramDataInputStream.readByte());
    case 3:
      return new Short(paramDataInputStream.readShort());
    case 4:
      
      return new Integer(paramDataInputStream.readInt());
    case 5:
      return new Long(paramDataInputStream.readLong());
    case 6:
      // Floats and doubles travel as their IEEE bit patterns, matching floatToIntBits and
      // doubleToLongBits in writeValue.
      return new Float(Float.intBitsToFloat(paramDataInputStream.readInt()));
    case 7:
      return new Double(Double.longBitsToDouble(paramDataInputStream.readLong()));
    case 8:
    
      return readBytes(paramDataInputStream, readCount(paramDataInputStream));
    case 9:
    
      // readUTF expects a two-byte length prefix followed by modified UTF-8, as writeUTF produces.
      return paramDataInputStream.readUTF();
    case 10:
    {
      int k = readCount(paramDataInputStream);
      Vector localElements = new Vector();
      for (int n = 0; n < k; ++n)
      {
        localElements.addElement(readValue(paramDataInputStream));
      }
      // Gathered in a Vector first, then copied into an array of exactly the number of elements
      // read.
      Object[] arrayOfObject = new Object[localElements.size()];
      localElements.copyInto(arrayOfObject);
      return arrayOfObject;
    }
    case 11:
    {
      int j = readCount(paramDataInputStream);
      Vector localVector = new Vector();
      for (int m = 0; m < j; ++m)
      {
        localVector.addElement(readValue(paramDataInputStream));
      }
      return localVector;
    }
    case 12:
    {
      int l = readCount(paramDataInputStream);
      Hashtable localHashtable = new Hashtable();
      for (int i1 = 0; i1 < l; ++i1)
      {
        // Java evaluates arguments left to right, so the key is read before its value, in the same
        // order that writeValue writes them.
        localHashtable.put(readValue(paramDataInputStream), readValue(paramDataInputStream));
      }
      return localHashtable;
    }
    }
    throw new Exception(new StringBuffer().append("Invalid object type-").append(i).toString());
  }

  private static int readCount(DataInputStream paramDataInputStream)
    throws Exception
  {
    // Counts are 4-byte signed ints. Negative counts are refused, and zero gives an empty array,
    // Vector or table.
    int i = paramDataInputStream.readInt();
    if (i < 0)
    {
      throw new Exception(new StringBuffer().append("Invalid length-").append(i).toString());
    }
    return i;
  }

  private static byte[] readBytes(DataInputStream paramDataInputStream, int paramInt)
    throws Exception
  {
    // Reads in chunks of at most 1024 bytes, so a large declared length does not allocate its
    // whole buffer before the data arrives. A length of 2500 is read as 1024, 1024 and 452.
    int i = Math.min(paramInt, 1024);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(i);
    byte[] arrayOfByte = new byte[i];
    int j = paramInt;
    while (j > 0)
    {
      int k = Math.min(j, arrayOfByte.length);
      paramDataInputStream.readFully(arrayOfByte, 0, k);
      localByteArrayOutputStream.write(arrayOfByte, 0, k);
      j -= k;
    }
    return localByteArrayOutputStream.toByteArray();
  }

  private static void writeValue(Object paramObject, DataOutputStream paramDataOutputStream)
    throws Exception
  {
    // A null, or an object of any type not listed below, reaches the final else and throws, which
    // also aborts encoding of any collection that contains it.
    if (paramObject instanceof Boolean)
    {
      paramDataOutputStream.writeByte(1);
      paramDataOutputStream.writeByte(((Boolean)paramObject).booleanValue() ? 1 : 0);
    }
    else if (paramObject instanceof Byte)
    {
      paramDataOutputStream.writeByte(2);
      paramDataOutputStream.writeByte(((Byte)paramObject).byteValue());
    }
    else if (paramObject instanceof Short)
    {
      paramDataOutputStream.writeByte(3);
      paramDataOutputStream.writeShort(((Short)paramObject).shortValue());
    }
    else if (paramObject instanceof Integer)
    {
      paramDataOutputStream.writeByte(4);
      paramDataOutputStream.writeInt(((Integer)paramObject).intValue());
    }
    else if (paramObject instanceof Long)
    {
      paramDataOutputStream.writeByte(5);
      paramDataOutputStream.writeLong(((Long)paramObject).longValue());
    }
    else if (paramObject instanceof Float)
    {
      paramDataOutputStream.writeByte(6);
      paramDataOutputStream.writeInt(Float.floatToIntBits(((Float)paramObject).floatValue()));
    }
    else if (paramObject instanceof Double)
    {
      paramDataOutputStream.writeByte(7);
      paramDataOutputStream.writeLong(Double.doubleToLongBits(((Double)paramObject).doubleValue()));
    }
    else if (paramObject instanceof String)
    {
      paramDataOutputStream.writeByte(9);
      paramDataOutputStream.writeUTF((String)paramObject);
    }
    else if (paramObject instanceof byte[])
    {
      byte[] arrayOfByte = (byte[])paramObject;
      // Tag, then a 4-byte length, then the raw bytes, as readBytes expects.
      paramDataOutputStream.writeByte(8);
      paramDataOutputStream.writeInt(arrayOfByte.length);
      paramDataOutputStream.write(arrayOfByte);
    }
    else if (paramObject instanceof Object[])
    {
      Object[] arrayOfObject = (Object[])paramObject;
      paramDataOutputStream.writeByte(10);
      int j = arrayOfObject.length;
      paramDataOutputStream.writeInt(j);
      for (int k = 0; k < j; ++k)
      {
        writeValue(arrayOfObject[k], paramDataOutputStream);
      }
    }
    else if (paramObject instanceof Vector)
    {
      Vector localVector = (Vector)paramObject;
      paramDataOutputStream.writeByte(11);
      int i = localVector.size();
      paramDataOutputStream.writeInt(i);
      for (int m = 0; m < i; ++m)
      {
        writeValue(localVector.elementAt(m), paramDataOutputStream);
      }
    }
    else if (paramObject instanceof Hashtable)
    {
      Hashtable localHashtable = (Hashtable)paramObject;
      // Pairs follow the table's key enumeration, with each key written just before its value.
      paramDataOutputStream.writeByte(12);
      paramDataOutputStream.writeInt(localHashtable.size());
      Enumeration localEnumeration = localHashtable.keys();
      while (localEnumeration.hasMoreElements())
      {
        Object localObject1 = localEnumeration.nextElement();
        Object localObject2 = localHashtable.get(localObject1);
        writeValue(localObject1, paramDataOutputStream);
        writeValue(localObject2, paramDataOutputStream);
      }
    }
    else
    {
      throw new Exception(new StringBuffer().append("Invalid object element: ").append(paramObject).toString());
    }
  }
}
