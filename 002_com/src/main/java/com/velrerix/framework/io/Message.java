package com.velrerix.framework.io;

/**
 * One protocol message: a type byte and an optional value that ValueCodec must be able to encode.
 */
public class Message
{
  /**
   * Sent by the writer after a quiet period: type 0 with no value, encoded once as 0, 0.
   */
  public static byte[] heartbeat = null;

  static
  {
    try
    {
      heartbeat = ValueCodec.encode(new Message((byte) 0, null));
    }
    catch (Exception e)
    {
    }
  }

  private byte type;
  private Object value;

  public Message(byte type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  public byte getType()
  {
    return type;
  }

  public Object getValue()
  {
    return value;
  }

  public byte[] toBytes() throws Exception
  {
    return ValueCodec.encode(this);
  }
}
