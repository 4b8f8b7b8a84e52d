/*
 * Shows a multiple-choice list of three on/off options tied to settings keys 0, 1 and 2, and save
 * writes each checked state back as 1 or 0. show fills the list, sets the game state and makes the
 * list current. commandAction reacts only to the OK and Back commands, and only while
 * GameEngine.currentStep is 11, leaving the save or return to whatever state setState selects.
 */
package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.resource.Resource;
import com.velrerix.framework.Settings;
import com.velrerix.framework.utils.Language;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionsScreen extends List
  implements CommandListener
{
  private GameEngine owner = null;
  private Command okCommand;
  private javax.microedition.lcdui.Command backCommand;
  private static final char centerIcon = Resource.getCenterKeyIcon(1);
  Settings settings;
  private static Display display;
  public OptionsScreen(GameEngine paramGameEngine)
  {
    super(null, List.MULTIPLE);
    owner = paramGameEngine;
    okCommand = new Command(Language.getText(11), Command.OK, centerIcon);
    backCommand = new javax.microedition.lcdui.Command("", Command.BACK, 2);
    super.addCommand(backCommand);
    super.setCommandListener(this);
   settings = owner.getSettings();
   display = owner.getDisplay();
  }

  public void show()
  {
    super.deleteAll();
    super.setTitle(Language.getText(3));

    com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.settingsIcon);

    super.append(Language.getText(7), null);
    super.append(Language.getText(8), null);
    super.append(Language.getText(9), null);
    // Item n is checked from settings key n, and save relies on this same order.
    super.setSelectedIndex(0, settings.getValue((byte) 0));
    super.setSelectedIndex(1, settings.getValue((byte) 1));
    super.setSelectedIndex(2, settings.getValue((byte) 2));
    
    super.addCommand(okCommand);
    super.addCommand(backCommand);
       
    // If the first state change is refused, state 109 is set instead.
    if (!GameEngine.setState((short) 11, (short) 10)) 
        GameEngine.setState((short) 11, (short) 109);        

   display.setCurrent(this);
  }

  public void save()
  {
    settings.setValue((byte) 0, (byte)(super.isSelected(0) ? 1 : 0));
    settings.setValue((byte) 1, (byte)(super.isSelected(1) ? 1 : 0));
    settings.setValue((byte) 2, (byte)(super.isSelected(2) ? 1 : 0));
    // Moves on to state 48 only if the engine accepts it from state 47, the state commandAction
    // sets.
    GameEngine.setStateIfReady((short) 48, (short) 47);
  }

  public void goBack()
  {
    GameEngine.dispatchByKey((short) 48, GameEngine.savedStep, (short) 49, (short) -99);
  }

  public void commandAction(javax.microedition.lcdui.Command paramCommand, Displayable paramDisplayable)
  {
      // Commands are ignored unless the current step is 11.
      if (GameEngine.currentStep != 11) 
          return;
      
    if ((paramCommand != okCommand) && (paramCommand != backCommand))
    {
      return;
    }
    // OK and Back lead to the same state change, and which one was pressed is not passed on.
    GameEngine.setState((short) 47, (short) 11);
  }
}
