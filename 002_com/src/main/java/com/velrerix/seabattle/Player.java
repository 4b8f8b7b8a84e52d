package com.velrerix.seabattle;

/**
 * What every player does in the turn loop: it queues its moves, and GameController takes them one
 * at a time.
 */
public interface Player
{
  public void enqueue(Object move);

  public Object peek();

  public void dequeue();
}
