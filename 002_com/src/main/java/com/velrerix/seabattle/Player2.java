package com.velrerix.seabattle;

import java.util.Vector;

/**
 * A player of one game: name, score, its fleet on its own board, the moves it queues and one
 * pending answer (play again or not). The local player is a plain Player2; ShipPlacer plays for
 * the computer and RemotePlayer for the other phone.
 */
public class Player2 implements Player
{
  protected String name;
  public int score;
  protected ShipBoard board;
  protected GameEngine app;
  private Object pendingData;
  private Vector queue = new Vector();
  /**
   * Set once the fleet is complete: placed by the computer, or received from the other phone.
   */
  protected boolean finished;

  public Player2(GameEngine app)
  {
    this.app = app;
  }

  /**
   * Clears the player for a new game and sets up an empty fleet of the game's rank.
   */
  public void reset()
  {
    name = null;
    score = 0;
    queue.removeAllElements();
    finished = false;
    if (board == null) {
      board = new ShipBoard(app);
    }
    board.reset(true);
    board.setDifficulty(app.getController().getRank());
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public int getScore()
  {
    return score;
  }

  public ShipBoard getBoard()
  {
    return board;
  }

  public void enqueue(Object move)
  {
    queue.addElement(move);
  }

  public void dequeue()
  {
    if (queue.size() > 0) {
      queue.removeElementAt(0);
    }
  }

  public Object peek()
  {
    if (queue.size() > 0) {
      return queue.firstElement();
    }
    return null;
  }

  /**
   * A shot at this player's board, at the board's cursor. Returns whether it hit.
   */
  public boolean takeShot()
  {
    return board.shootAtCursor();
  }

  public void setPendingData(Object data)
  {
    pendingData = data;
  }

  public Object takePendingData()
  {
    Object data = pendingData;
    pendingData = null;
    return data;
  }

  public void markFinished()
  {
    finished = true;
  }

  public boolean isFinished()
  {
    return finished;
  }
}
