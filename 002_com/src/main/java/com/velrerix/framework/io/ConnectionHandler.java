package com.velrerix.framework.io;

/**
 * Told by BluetoothServer of the channel a client opened, or of the error code (-4 for I/O, -3 for
 * anything else) that ended the wait.
 */
public interface ConnectionHandler
{
  public void onConnected(MessageChannel channel);

  public void onError(int code);
}
