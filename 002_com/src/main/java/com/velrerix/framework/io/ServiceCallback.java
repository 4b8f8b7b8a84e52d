package com.velrerix.framework.io;

/**
 * Receives what a MessageChannel reads: each message other than the heartbeat, and the error code
 * (-4 for I/O, -3 for anything else) that ends the channel.
 */
public interface ServiceCallback
{
  public void onMessage(Message message);

  public void onError(int code);
}
