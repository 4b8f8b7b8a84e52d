package com.velrerix.seabattle;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.Message;
import com.velrerix.framework.io.MessageChannel;
import com.velrerix.framework.io.ServiceCallback;

import java.util.Random;

/**
 * The per-game object GameEngine keeps as its controller: both players, the rank, whose turn it
 * is, a small protocol state that keeps one shot in progress at a time, and, in a Bluetooth game,
 * the channel to the other phone and the messages that come from it.
 *
 * Message codes: 1 name and starting turn, 2 quit, 3 restart request, 4 answer to the player
 * info (Boolean), 5 fleet, 6 shot {Integer x, Integer y}, 8 play again (Boolean), 9 answer to a
 * restart request (Boolean).
 */
public class GameController implements ServiceCallback
{
  public static byte STATE_READY = 2;
  public static byte STATE_BUSY = 4;
  public static byte STATE_WAITING = 5;
  public static byte STATE_DONE = 6;
  public static byte STATE_FINISHED = 7;

  private GameEngine app;
  public Player2 localPlayer;
  public Player2 remotePlayer;
  private MessageChannel channel;
  /**
   * Set at step 125: whether the host plays with the phone that joined.
   */
  public boolean connected = false;
  private byte state;
  /**
   * 1 when the local player fires first (or fires now, for turn), 2 when the opponent does.
   */
  private byte startingTurn;
  private byte turn;
  /**
   * The rank picked at step 53 (0 captain, 1 commodore, 2 admiral), or 3 for a Bluetooth game.
   */
  private byte rank;

  /**
   * The starting turn is drawn at random.
   */
  public GameController(GameEngine app)
  {
    this.app = app;
    this.localPlayer = new Player2(app);
    setState(STATE_READY);
    setStartingTurn((byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 ? 1 : 2));
  }

  public synchronized void setState(byte state)
  {
    this.state = state;
  }

  public synchronized byte getState()
  {
    return state;
  }

  /**
   * For the next game: the other side starts, and both players lose their fleets.
   */
  public void reset()
  {
    setState(STATE_READY);
    setStartingTurn(startingTurn == 1 ? (byte) 2 : (byte) 1);
    localPlayer.reset();
    if (remotePlayer != null) {
      remotePlayer.reset();
    }
  }

  /**
   * Takes the player's queued move when no other move is in progress.
   */
  public synchronized boolean startTurn(Player player)
  {
    if (getState() != STATE_READY && getState() != STATE_WAITING) {
      return false;
    }
    setState(STATE_BUSY);
    player.dequeue();
    return true;
  }

  public synchronized void markReady()
  {
    setState(STATE_READY);
  }

  /**
   * A restart may be asked for only while no move is in progress, or once the game is over.
   */
  public synchronized boolean tryRestart()
  {
    if (getState() != STATE_READY && !localPlayer.getBoard().allSunk()) {
      return false;
    }
    setState(STATE_WAITING);
    return true;
  }

  /**
   * The score of a won game: the value of the local player's ships still afloat, 80, 50, 30 and 20
   * for ship types 1 to 4.
   */
  public void refreshScore()
  {
    ShipBoard board = localPlayer.getBoard();
    int total = board.oneCellShips * 80 + board.twoCellShips * 50 + board.threeCellShips * 30 + board.fourCellShips * 20;
    byte[] sunk = board.countSunkShips();
    localPlayer.score = total - sunk[0] * 80 - sunk[1] * 50 - sunk[2] * 30 - sunk[3] * 20;
  }

  private void setStartingTurn(byte turn)
  {
    this.startingTurn = turn;
    this.turn = turn;
  }

  public byte getStartingTurn()
  {
    return startingTurn;
  }

  public byte getTurn()
  {
    return turn;
  }

  public void toggleTurn()
  {
    turn = (turn == 1) ? (byte) 2 : (byte) 1;
  }

  public void setRank(byte rank)
  {
    this.rank = rank;
  }

  public byte getRank()
  {
    return rank;
  }

  public void setRemotePlayer(Player2 player)
  {
    this.remotePlayer = player;
  }

  public void setConnection(MessageChannel channel)
  {
    this.channel = channel;
  }

  public void sendMessage(byte type, Object value)
  {
    channel.send(new Message(type, value));
  }

  public boolean isClosed()
  {
    return channel == null;
  }

  /**
   * Ends the game's link, if it has one.
   */
  public void close()
  {
    setState(STATE_FINISHED);
    if (channel != null) {
      channel.close();
      channel = null;
    }
  }

  /**
   * Step 46: tells the phone that joined whether the host plays with it. Accepted goes to the
   * placement (54); declined drops the game and its link and returns to the new-game list (50).
   */
  public void answerJoin()
  {
    sendMessage((byte) 4, new Boolean(connected));
    if (connected) {
      GameEngine.setState((short) 54, (short) 46);
      return;
    }
    remotePlayer = null;
    app.closeController(false);
    GameEngine.setState((short) 50, (short) 46);
  }

  /**
   * Waits until the worker is idle (asking a running job to stop), then moves to the step. At the
   * end of a won game (steps 79 and 253) the step stays: the other side is told this one leaves
   * too, and the game is not played again.
   */
  public void moveWhenIdle(short step)
  {
    StateThread worker = app.getWorker();
    while (true) {
      synchronized (worker) {
        if (worker.isIdle()) {
          if (GameEngine.currentStep == 253 || (GameEngine.currentStep == 79 && remotePlayer.getBoard().allSunk())) {
            sendMessage((byte) 2, null);
            remotePlayer.setPendingData(new Boolean(false));
          } else {
            GameEngine.setState(step, GameEngine.currentStep);
          }
          return;
        }
        worker.pause();
      }
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
  }

  public void onError(int code)
  {
    if (getState() != STATE_FINISHED) {
      moveWhenIdle((short) 98);
    }
  }

  public void onMessage(Message message)
  {
    switch (message.getType())
    {
    case 1:
      // The joining phone's name and the turn it leaves to the host.
      if (GameEngine.currentStep == 39) {
        Object[] data = (Object[]) message.getValue();
        remotePlayer = new RemotePlayer(app);
        remotePlayer.setName((String) data[0]);
        setStartingTurn(((Byte) data[1]).byteValue());
        GameEngine.setState((short) 124, (short) 39);
      }
      break;
    case 2:
      if (getState() != STATE_FINISHED) {
        moveWhenIdle((short) 100);
      }
      break;
    case 3:
      // A restart request: asked at once when no move is in progress. When this side asked too,
      // the side that did not start the game answers.
      byte next = advanceState();
      if (next == STATE_DONE) {
        moveWhenIdle((short) 86);
      } else if (next == STATE_WAITING) {
        if (getStartingTurn() == 2) {
          if (!GameEngine.setState((short) 86, (short) 81) && !GameEngine.setState((short) 86, (short) 80)) {
            GameEngine.setState((short) 86, (short) 117);
          }
          setState(STATE_DONE);
        }
      } else if (next == STATE_BUSY) {
        while (getState() != STATE_READY) {
          try {
            Thread.sleep(20);
          } catch (Exception e) {
          }
        }
        moveWhenIdle((short) 86);
        setState(STATE_DONE);
      }
      break;
    case 4:
      // The host's answer: when it plays, it is this side's remote player (its fleet comes as 5).
      if (((Boolean) message.getValue()).booleanValue()) {
        remotePlayer = new RemotePlayer(app);
        GameEngine.setState((short) 43, (short) 41);
      } else {
        GameEngine.setState((short) 42, (short) 41);
      }
      break;
    case 5:
      remotePlayer.getBoard().restore(message.getValue());
      break;
    case 6:
      remotePlayer.enqueue(message.getValue());
      if (GameEngine.currentStep == 77) {
        GameEngine.setState((short) 73, (short) 77);
      }
      break;
    case 8:
      remotePlayer.setPendingData(message.getValue());
      break;
    case 9:
      short answer = ((Boolean) message.getValue()).booleanValue() ? (short) 82 : (short) 84;
      if (!GameEngine.setState(answer, (short) 81)) {
        GameEngine.setState(answer, GameEngine.currentStep);
      }
      break;
    default:
      break;
    }
  }

  private synchronized byte advanceState()
  {
    if (state == STATE_READY) {
      setState(STATE_DONE);
    }
    return state;
  }
}
