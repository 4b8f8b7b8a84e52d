/*
 * Connects the MIDlet lifecycle to the static GameEngine. It builds the engine on the first
 * startApp and maps pause and resume to the suspended flag. On destroy it sets state -99, waits
 * for the game thread, then closes the controller, calls releaseBtServer and closes the players.
 */
package com.velrerix.seabattle;

import javax.microedition.midlet.MIDlet;

public class SeaBattleMIDlet extends MIDlet
{
  private GameEngine game;

  public SeaBattleMIDlet()
  {
    com.siemens.ct.util.midp.logging.Log.configure("both", "fine");
  }

  public void startApp()
  {
    try
    {
      // startApp also runs on every resume, so the engine is built only once.
      if (game == null)
      {
        game = new GameEngine(this);
      }
      GameEngine.setSuspended(false);
    }
    catch (Exception localException)
    {
      quit();
    }
  }

  public void pauseApp()
  {
    if (game != null)
    {
      GameEngine.setSuspended(true);
    }
  }

  public void destroyApp(boolean paramBoolean)
  {
	try{
	    if (game != null)
	    {	
	        GameEngine.setSuspended(false);
	        // Suspension is cleared just before this state change, and the game thread is then
	        // joined.
	        GameEngine.setState((short)-99, GameEngine.currentStep);
	        if(game.gameThread!=null)
	        	game.gameThread.join();
	        game.closeController(true);
	        GameEngine.releaseBtServer();
	        game.closeAllPlayers();
	        game = null;
	      }
	    
	    }
	    catch (Exception localObject)
	    {
	    }
	    finally
	    {
	    	try {
		        game.closeAllPlayers();
		        GameEngine.releaseBtServer();        	
	    	} catch (Exception e2){
	    		
	    	}
	    }
	
  }

  public void quit()
  {
    destroyApp(false);
    notifyDestroyed();
  }
}
