package com.velrerix.seabattle;

/**
 * The player on the other phone. Its fleet arrives as message 5, its shots as message 6, and a
 * shot at its board is sent to it before it is marked here.
 */
public class RemotePlayer extends Player2
{
  public RemotePlayer(GameEngine app)
  {
    super(app);
    reset();
  }

  public boolean takeShot()
  {
    Object[] shot = new Object[] {new Integer(board.cursorX), new Integer(board.cursorY)};
    app.getController().sendMessage((byte) 6, shot);
    return board.shootAtCursor();
  }
}
