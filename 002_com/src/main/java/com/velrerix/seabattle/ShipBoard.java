/*
 * Holds one player's 10-by-10 sea-battle board: the ship list, the cell grid, the cursor, and the
 * fleet counts required for a difficulty. Ships come from createShip and float at cell (4,4) until
 * moved, rotated and committed into the grid, or are placed randomly. shootAtCursor then marks
 * misses and hits in the same grid. Pixel positions and grid cells are converted through the
 * static cellSize and boardTop, which the constructor sets. The fleet can be serialised, sent
 * through the controller, and rebuilt on the other side with restore.
 */
package com.velrerix.seabattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.Language;

public class ShipBoard
{
  /**
   * Owning engine, used to reach the controller, the screen and the two panels.
   */
  private GameEngine game;
  /**
   * Top-left anchor flag combination, fitted into a byte.
   */
  public byte defaultAnchor = Graphics.TOP | Graphics.LEFT;

  public byte oneCellShips;
  public byte twoCellShips;
  public byte threeCellShips;
  public byte fourCellShips;
  
  /**
   * Indexed [row][col]. 0 is empty, 2 is a missed shot, a positive ship id is an intact ship cell,
   * and a negated id is a hit ship cell.
   */
  public byte[][] grid;
  public Vector ships;
  
  /**
   * Static and shared by all boards, so every coordinate conversion depends on the last
   * constructed board's image sizes.
   */
  public static int cellSize, boardTop;
  private Random random;
  public int cursorX, cursorY;
  public boolean lastShotHit;
  /**
   * Ships created so far per type; index 0 is type 1 and index 3 is type 4.
   */
  public byte[] placedCounts;
  
  /**
   * Ships not yet sunk. It is -1 after reset(true), so allSunk stays false until setDifficulty
   * sets the fleet total.
   */
  private byte remainingShips;
  
  public ShipBoard(GameEngine game)
  {
    this.game = game;
    ships = new Vector();
    grid = new byte[10][10];
    random = new Random(System.currentTimeMillis());
    placedCounts = new byte[4];
    // The grid image spans ten cells, so one cell is a tenth of its width. The board starts below
    // the banner image.
    cellSize = GameEngine.gridImage.getWidth() / 10;
    boardTop = GameEngine.bannerImage.getHeight();
  }
  
  /**
   * Clears ships, counts and every grid cell, and puts the cursor on cell (4,4). The
   * remaining-ship total survives unless all is true.
   */
  public void reset(boolean all)
  {
    lastShotHit = false;
    for(int i = 0; i < 4; i++)
    {
      placedCounts[i] = 0;
    }
    if(all)
    {
      remainingShips = -1;
    }
    ships.removeAllElements();
    for(byte row = 0; row < 10; row++)
    {
      for(byte col = 0; col < 10; col++)
      {
        grid[row][col] = 0;
      }
    }
    
    cursorX = columnToX((byte)4);
    cursorY = rowToY((byte)4);
  }
  
  /**
   * Rebuilds ships from a byte array. It reads an int count, then for each ship a type byte, x and
   * y ints, an alignment byte and an id byte. Each accepted ship is committed straight into the
   * grid.
   */
  synchronized public void restore(Object parameters)
  {
    // When isFinished() returns true, nothing is read and markFinished() is not called.
    if (game.getController().remotePlayer.isFinished())
    {
      return;
    }
    
    // Stream reading the serialised ships.
    DataInputStream in;

    try
    {
      ByteArrayInputStream bin = new ByteArrayInputStream((byte[]) parameters);
      in = new DataInputStream(bin);
      int size = in.readInt();
      
      for (int i = 0; i < size; i++)
      {
        byte shipType = in.readByte();
        // A type outside 1 to 4 stops reading. The ships already committed stay.
        if (shipType < 1 || shipType > 4)
        {
          break;
        }
        Ship ship = createShip(shipType);
        ship.xPos = in.readInt();
        ship.yPos = in.readInt();
        ship.alignment = in.readByte();
        ship.shipId = in.readByte();
        // Ids 0 and 2 would be mistaken for the empty and miss cell markers, so they are rejected
        // along with overlapping or off-grid placements. The ship just created is taken back out
        // of the list and its type count before reading stops.
        if (ship.getShipId() <= 0 || ship.getShipId() == 2 || !canPlaceShip(ship))
        {
          ships.removeElement(ship);
          placedCounts[shipType - 1]--;
          break;
        }
        ship.setState((byte) 3);
        commitShip(ship);
      }
    }
    catch (Exception e)
    {
    }
    
    // Runs after a complete read, an early break, or a swallowed stream or cast exception alike.
    game.getController().remotePlayer.markFinished();
  }
  
  /**
   * Type 1 is limited by oneCellShips, type 2 by twoCellShips, type 3 by threeCellShips and type
   * 4 by fourCellShips. Other types are reported as available.
   */
  public boolean isShipTypeAvailable(byte shipType)
  {
    // Ship types 1 to 4 are counted in placedCounts[0] to placedCounts[3].
    switch(shipType)
    {
      case 1 : 
        if(placedCounts[0] == oneCellShips)
        {
            return false;
        }
        break;
      case 2 : 
        if(placedCounts[1] == twoCellShips)
        {
            return false;
        }
        break;
      case 3 : 
        if(placedCounts[2] == threeCellShips)
        {
            return false;
        }
        break;
      case 4 : 
        if(placedCounts[3] == fourCellShips)
        {
            return false;
        }
        break;
    }
    return true;
  }
  
  /**
   * The id is Ship.scaleByTen(type) plus the number of ships of that type already made, so
   * same-type ships get consecutive ids. A type outside 1 to 4 indexes outside placedCounts and
   * throws.
   */
  public Ship createShip(byte shipType)
  {
    Ship ship = new Ship(this, shipType, (byte) (Ship.scaleByTen(shipType) + placedCounts[shipType - 1]));
    placedCounts[shipType - 1]++;
    ship.setState((byte) 1);
    ships.addElement(ship);
    return ship;
  }
  
  public boolean isLastShotHit()
  {
    return lastShotHit;
  }
  
  public boolean allSunk()
  {
    return remainingShips == 0;
  }
  
  /**
   * An empty cell becomes 2, a miss. Any other cell is treated as a hit: every ship with the
   * matching id registers the hit, and the cell is negated so a hit cell reads below zero.
   */
  public boolean shootAtCursor()
  {
    byte col = colFromX(cursorX);
    byte row = rowFromY(cursorY);
    
    if(grid[row][col] == 0)
    {
      grid[row][col] = 2;
      lastShotHit = false;
    }
    else
    {
      Enumeration e = ships.elements();
      
      while (e.hasMoreElements())
      {
        Ship ship = (Ship) e.nextElement();
        
        if(ship.getShipId() == grid[row][col])
        {
          // remainingShips drops only when registerHit returns true.
          if(ship.registerHit())
          {
              remainingShips--;
          }
        }
      }
      
      grid[row][col] *= -1;
      lastShotHit = true;
    }
    return lastShotHit;
  }
  
  public boolean allShipsPlaced()
  {
    // Counts must match the difficulty limits exactly for all four types.
    if(oneCellShips == placedCounts[0] && twoCellShips == placedCounts[1] && threeCellShips == placedCounts[2] && fourCellShips == placedCounts[3])
    {
      return true;
    }
    return false;
  }
  
  /**
   * Sets the required ships per type and the remaining total. For example, difficulty 0 gives
   * 4+3+2+1 = 10. Difficulties 2 and 3 use the same fleet. Any other value keeps the previous
   * counts but still recomputes the total.
   */
  public void setDifficulty(byte difficulty)
  {
    switch (difficulty)
    {
      case 0:
        oneCellShips = 4;
        twoCellShips = 3;
        threeCellShips = 2;
        fourCellShips = 1;
        break;
      case 1:
        oneCellShips = 4;
        twoCellShips = 4;
        threeCellShips = 1;
        fourCellShips = 1;
        break;
      case 2:
        oneCellShips = 5;
        twoCellShips = 3;
        threeCellShips = 1;
        fourCellShips = 1;
        break;
      case 3:
        oneCellShips = 5;
        twoCellShips = 3;
        threeCellShips = 1;
        fourCellShips = 1;
        break;
    }
    
    remainingShips = (byte) (oneCellShips + twoCellShips + threeCellShips + fourCellShips);
  }
  
  /**
   * Moves every ship in state 2 by one cell, if canMoveShip allows it, in the direction given by
   * the same key codes as moveCursor.
   */
  public void nudgeShips(byte direction)
  {
    Enumeration e = this.ships.elements();
    
    while (e.hasMoreElements())
    {
      Ship ship = (Ship) e.nextElement();
      
      if (canMoveShip(ship, direction) && ship.getState() == 2)
      {
        // -62/-61 move one column right/left, -60/-59 move one row down/up.
        switch (direction)
        {    
          case -62:
            ship.setPosition(ship.xPos + cellSize, ship.yPos);
            break;
            
          case -61:
            ship.setPosition(ship.xPos - cellSize, ship.yPos);
            break;
            
          case -60:
            ship.setPosition(ship.xPos, ship.yPos + cellSize);
            break;
              
          case -59:
            ship.setPosition(ship.xPos, ship.yPos - cellSize);
        }
      }
    }
  }
  
  /**
   * Builds the candidate position one cell away and converts it back to a cell. The cursor moves
   * only if that cell is on the grid. For example, moving left from x = 0 gives col -1, so the
   * cursor stays.
   */
  public void moveCursor(byte direction)
  {
    int newX = 0, newY = 0;
    
    switch (direction)
    {    
      case -62:
        newX = cursorX + cellSize;
        if (!isOutOfBounds(rowFromY(cursorY), colFromX(newX)))
        {
          cursorX = newX;
        }
        break;
        
      case -61:
        newX = cursorX - cellSize;
        if (!isOutOfBounds(rowFromY(cursorY), colFromX(newX)))
        {
          cursorX = newX;
        }
        break;
        
      case -60:
        newY = cursorY + cellSize;
        if (!isOutOfBounds(rowFromY(newY), colFromX(cursorX)))
        {
          cursorY = newY;
        }
        break;
          
      case -59:
        newY = cursorY - cellSize;
        if (!isOutOfBounds(rowFromY(newY), colFromX(cursorX)))
        {
          cursorY = newY;
        }
    }
  }
  
  /**
   * When the remote player is a ShipPlacer, the cursor is checked against that player's board
   * instead of this one. A hit (negative) or miss (2) cell is not free.
   */
  public boolean isCursorCellFree()
  {
    if (game.getController().remotePlayer instanceof ShipPlacer)
    {
      byte cell = game.getController().remotePlayer.getBoard().grid[rowFromY(cursorY)][colFromX(cursorX)];
      
      if (cell < 0 || cell == 2)
      {
        return false;
      }
    }
    else
    {
      byte cell = grid[rowFromY(cursorY)][colFromX(cursorX)];
      
      if (cell < 0 || cell == 2)
      {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Horizontal ships extend right from their anchor cell and vertical ones extend upward, so only
   * the leading end is tested in those directions. For example, a horizontal length-3 ship at col
   * 7 covers cols 7 to 9 and cannot move right because 7+2 >= 9.
   */
  public boolean canMoveShip(Ship ship, byte direction)
  {
    switch (ship.getAlignment())
    {
      case 0:
        switch (direction)
        {    
          case -62:
            if (colFromX(ship.xPos) + (ship.getLength() - 1) >= 9)
            {
              return false;
            }
            break;
            
          case -61:
            if (colFromX(ship.xPos) == 0)
            {
              return false;
            }
            break;
            
          case -60:
            if (rowFromY(ship.yPos) == 9)
            {
              return false;
            }
            break;
              
          case -59:
            if (rowFromY(ship.yPos) == 0)
            {
              return false;
            }
        }
        break;
        
      case 1:
        switch (direction)
        {    
          case -62:
            if (colFromX(ship.xPos) >= 9)
            {
              return false;
            }
            break;
            
          case -61:
            if (colFromX(ship.xPos) == 0)
            {
              return false;
            }
            break;
            
          case -60:
            if (rowFromY(ship.yPos) >= 9)
            {
              return false;
            }
            break;
              
          case -59:
            // A vertical ship's top cell is row minus (length-1). If that is already row 0, it
            // cannot move up.
            if (rowFromY(ship.yPos) - (ship.getLength() - 1) <= 0)
            {
              return false;
            }
        }
        break;
    }
    return true;
  }
  
  /**
   * Rotates each state-2 ship about its anchor cell, but only when the rotated ship still fits
   * inside the grid. Neighbouring ships are not checked here.
   */
  public void rotateShips()
  {
    Enumeration e = this.ships.elements();
    
    while (e.hasMoreElements())
    {
      Ship ship = (Ship) e.nextElement();
      
      if (ship.getState() == 2)
      {
        switch (ship.getAlignment())
        {
          case 0:
            if (rowFromY(ship.yPos) - (ship.getLength() - 1) >= 0)
            {
              ship.setAlignment((byte) 1);
            }
            break;
      
          case 1:
            if (colFromX(ship.xPos) + (ship.getLength() - 1) <= 9)
            {
              ship.setAlignment((byte) 0);
            }
            break;
        }
      }
    }
  }
  
  /**
   * Commits the first state-2 ship in list order that passes canPlaceShip. It returns false when
   * none can be placed.
   */
  public boolean placeNextShip()
  {
    Enumeration e = this.ships.elements();
    
    while (e.hasMoreElements())
    {
      Ship ship = (Ship) e.nextElement();
      
      if (ship.getState() == 2 && canPlaceShip(ship))
      {
        ship.setState((byte) 3);
        commitShip(ship);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Writes the ship id into each covered cell: rightward from the anchor when horizontal, upward
   * when vertical. Bounds must already have been checked by canPlaceShip.
   */
  public void commitShip(Ship ship)
  {
    byte row = rowFromY(ship.yPos);
    byte col = colFromX(ship.xPos);
    byte length = ship.getLength();
    
    switch (ship.getAlignment())
    {
      case 0:
        for (int i = 0; i < length; i++)
        {
          grid[row][col + i] = ship.getShipId();
        }
        break;
      
      case 1:
        for (int i = 0; i < length; i++)
        {
          grid[row - i][col] = ship.getShipId();
        }
        break;
    }
  }
  
  /**
   * Integer division truncates toward zero, so a y up to one cell above boardTop still maps to row
   * 0. For example, with cellSize 16 and boardTop 23, y = 87 gives (87-23)/16 = row 4.
   */
  public static byte rowFromY(int y)
  {
    return (byte) ((y - boardTop) / cellSize);
  }
  
  public static byte colFromX(int x)
  {
    return (byte) (x / cellSize);
  }
  
  /**
   * Inverse of colFromX; returns the cell's left pixel edge.
   */
  public static int columnToX(byte col)
  {
    return col * cellSize;
  }
  
  public static int rowToY(byte row)
  {
    // Inverse of rowFromY; returns the cell's top pixel edge below the banner.
    return row * cellSize + boardTop;
  }
  
  public boolean isOutOfBounds(int row, int col)
  {
    // Returns true if the location is off the grid.
    if (row >= 10 || row < 0 || col >= 10 || col < 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Succeeds only if every ship cell lies on the grid and no cell in the band one cell around it
   * is non-zero. Misses and hit cells therefore also block placement.
   */
  public boolean canPlaceShip(Ship ship)
  {
    // Translate location.
    byte row = rowFromY(ship.yPos);
    byte col = colFromX(ship.xPos);
    
    boolean canPlace = true;
    
    switch (ship.getAlignment())
    {
      case 0:
        
        // Check for boundary violations.
        for (int i = 0; i < ship.getLength(); i++)
        {
          if (isOutOfBounds(row, col + i))
          {
            return false;
          }
        }
        
        // Check the immediate surroundings of the placement.
        for (int i = -1; i <= ship.getLength(); i++)
        {
          if (!isOutOfBounds(row, col + i) && grid[row][col + i] != 0)
          {
            canPlace = false;
            break;
          }
          
          if (!isOutOfBounds(row - 1, col + i) && grid[row - 1][col + i] != 0)
          {
            canPlace = false;
            break;
          }
          
          if (!isOutOfBounds(row + 1, col + i) && grid[row + 1][col + i] != 0)
          {
            canPlace = false;
            break;
          }
        }
        
        if (canPlace)
        {
          return true;
        }
        break;
        
      case 1:
        
        // Check for boundary violations.
        for (int i = 0; i < ship.getLength(); i++)
        {
          if (isOutOfBounds(row - i, col))
          {
            return false;
          }
        }
        
        // Check the immediate surroundings of the placement.
        for (int i = -1; i <= ship.getLength(); i++)
        {
          if (!isOutOfBounds(row - i, col) && grid[row - i][col] != 0)
          {
            canPlace = false;
            break;
          }
          
          if (!isOutOfBounds(row - i, col - 1) && grid[row - i][col - 1] != 0)
          {
            canPlace = false;
            break;
          }
          
          if (!isOutOfBounds(row - i, col + 1) && grid[row - i][col + 1] != 0)
          {
            canPlace = false;
            break;
          }
        }
        
        if (canPlace)
        {
          return true;
        }
        break;
    }
    return false;
  }
  
  /**
   * Ship-selection screen. For each type it draws the icon, the number still to place (limit minus
   * created), and a fixed label. A rectangle is drawn 3 pixels above the row picked by the
   * screen's selectedIndex, which runs from 1 to 4.
   */
  public void drawShipCounts(Graphics g)
  {
    g.drawImage(GameEngine.seaImage, 0, 23, Graphics.TOP | Graphics.LEFT);
    g.drawImage(GameEngine.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x00ffffff);
    g.drawImage(GameEngine.bannerImage, 0, 153, Graphics.TOP | Graphics.LEFT);
    g.drawImage(GameEngine.triangleImage, 120, 168, Graphics.TOP | Graphics.LEFT);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(Language.getText(106), 45, 3, 0);
    g.drawImage(GameEngine.ship1Image, 5, 35, Graphics.TOP | Graphics.LEFT);
    g.drawString(new Byte((byte) (oneCellShips - placedCounts[0])).toString(), 120, 35, Graphics.TOP | Graphics.LEFT);
    g.drawString("DM 34", 62, 35, Graphics.TOP | Graphics.LEFT);
    
    g.drawImage(GameEngine.ship2Image, 5, 65, Graphics.TOP | Graphics.LEFT);
    g.drawString(new Byte((byte) (twoCellShips - placedCounts[1])).toString(), 120, 65, Graphics.TOP | Graphics.LEFT);
    g.drawString("FF 1088", 62, 65, Graphics.TOP | Graphics.LEFT);
    
    g.drawImage(GameEngine.ship3Image, 5, 95, Graphics.TOP | Graphics.LEFT);
    g.drawString(new Byte((byte) (threeCellShips - placedCounts[2])).toString(), 120, 95, Graphics.TOP | Graphics.LEFT);
    g.drawString("FFG 53", 62, 95, Graphics.TOP | Graphics.LEFT);
    
    g.drawImage(GameEngine.ship4Image, 5, 125, Graphics.TOP | Graphics.LEFT);
    g.drawString(new Byte((byte) (fourCellShips - placedCounts[3])).toString(), 120, 125, Graphics.TOP | Graphics.LEFT);
    g.drawString("DD 794", 62, 125, Graphics.TOP | Graphics.LEFT);
    
    switch (game.getGameScreen().selectedIndex)
    {
      case 1:
        g.drawRect(0, 32, game.getGameScreen().screenWidth, 15);
        break;
      case 2:
        g.drawRect(0, 62, game.getGameScreen().screenWidth, 15);
        break;
      case 3:
        g.drawRect(0, 92, game.getGameScreen().screenWidth, 15);
        break;
      case 4:
        g.drawRect(0, 122, game.getGameScreen().screenWidth, 15);
        break;
    }
  }
  
  /**
   * Draws the sea and grid centred, both banners, and the miss splashes. Types 1 to 3 also show
   * turn markers, swapped when getTurn() is 1, and both panels' remaining-ship counts. The type
   * then picks how ships are shown.
   */
  public void draw(Graphics g, byte type)
  {
    
    g.drawImage(GameEngine.seaImage, game.getGameScreen().screenWidth / 2, game.getGameScreen().screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(GameEngine.gridImage, game.getGameScreen().screenWidth / 2, game.getGameScreen().screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    
    g.drawImage(GameEngine.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x00ffffff);
    g.drawImage(GameEngine.bannerImage, 0, 153, Graphics.TOP | Graphics.LEFT);
    g.drawImage(GameEngine.triangleImage, 120, 168, Graphics.TOP | Graphics.LEFT);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    
    if (type != 4)
    {
      if (game.getController().getTurn() == 1)
      {
        g.drawImage(GameEngine.userTurnImage, 50, 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameEngine.cpuTurnImage, 90, 3, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(GameEngine.cpuTurnImage, 50, 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameEngine.userTurnImage, 90, 3, Graphics.TOP | Graphics.LEFT);
      }
      g.drawString(game.getFirstPanel().remainingShips + "", 63, 3, 0);
      g.drawString(game.getSecondPanel().remainingShips + "", 103, 3, 0);
    }
    
    for(byte row = 0; row < 10; row++)
    {
      for(byte col = 0; col < 10; col++)
      {
        if (grid[row][col] == 2)
        {
          g.drawImage(GameEngine.splashImage, columnToX(col), rowToY(row), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    
    switch (type)
    {
      case 1:
        drawPlayerShips(g);
        break;
      case 2:
        drawShipsOutline(g);
        break;
      case 3:
        drawFloatingShips(g);
        break;
      case 4:
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(Language.getText(107), 45, 3, 0);
        drawFloatingShips(g);
        break;
    }
  }
  
  /**
   * Only ships in state 4 or 5 are passed on. Since drawShip draws full sprites only for type 3,
   * this shows sunk ships and hit markers, plus the cursor.
   */
  public void drawPlayerShips(Graphics g)
  {
    Enumeration e = this.ships.elements();
    
    // Draw the ships.
    while (e.hasMoreElements())
    {
      Ship ship = (Ship) e.nextElement();
      if (ship.getState() == 4 || ship.getState() == 5)
      {
        drawShip(g, ship, (byte) 1);
      }
    }
    
    g.drawImage(GameEngine.pointerImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
  }
  
  public void drawShipsOutline(Graphics g)
  {
    Enumeration e = this.ships.elements();
    
    // Draw the ships.
    while (e.hasMoreElements())
    {
      Ship ship = (Ship) e.nextElement();
      if (ship.getState() == 4 || ship.getState() == 5)
      {
        drawShip(g, ship, (byte) 2);
      }
    }
  }
  
  /**
   * Draws every ship with full sprites. A state-1 ship is moved to cell (4,4) and switched to
   * state 2 here, so nudge, rotate and placeNextShip see it only after this draw.
   */
  public void drawFloatingShips(Graphics g)
  {
    Enumeration e = this.ships.elements();
    
    // Draw the ships.
    while (e.hasMoreElements())
    {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      Ship ship = (Ship) e.nextElement();
      
      if (ship.getState() == 1)
      {
        ship.setPosition(columnToX((byte) 4), rowToY((byte) 4));
        ship.setState((byte) 2);
      }
      
      drawShip(g, ship, (byte) 3);
    }
  }
  
  /**
   * State 4 draws the sunk sprite. Otherwise type 3 draws the normal sprite and outlines state-2
   * ships. In every non-sunk case, hit markers are then drawn over the negated cells.
   */
  public void drawShip(Graphics g, Ship ship, byte type)
  {
    byte alignment = ship.getAlignment();
    byte state = ship.getState();
    
    g.setColor(0x00ff0000);
    
    if (state == 4)
    {
      if (alignment == 0)
      {
        g.drawImage(ship.sunkSprite, ship.xPos, ship.yPos, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        // The vertical sprite is bottom-anchored at the bottom edge of the anchor cell, so it
        // extends upward, matching how commitShip fills cells.
        g.drawImage(ship.sunkVerticalSprite, ship.xPos, ship.yPos + cellSize, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    else
    {
      if (type == 3)
      {
        if (alignment == 0)
        {
          g.drawImage(ship.sprite, ship.xPos, ship.yPos, Graphics.TOP | Graphics.LEFT);
          if(state == 2)
          {
            g.drawRect(ship.xPos, ship.yPos, ship.sprite.getWidth(), ship.sprite.getHeight());
          }
        }
        else
        {
          g.drawImage(ship.verticalSprite, ship.xPos, ship.yPos + cellSize, Graphics.BOTTOM | Graphics.LEFT);
          if(state == 2)
          {
            // The vertical outline swaps the horizontal sprite's width and height, and raises its
            // top by the sprite width less one cell.
            g.drawRect(ship.xPos, ship.yPos - ship.sprite.getWidth() + cellSize, ship.sprite.getHeight(), ship.sprite.getWidth());
          }
        }
      }
      
      byte length = ship.getLength();
      byte row = rowFromY(ship.yPos);
      byte col = colFromX(ship.xPos);
      
      // Draw the individual hits along the length of the ship.
      for (int i = 0; i < length; i++)
      {
        if(grid[row][col] < 0)
        {
          g.drawImage(GameEngine.boomImage, columnToX(col), rowToY(row), Graphics.TOP | Graphics.LEFT);
        }
        if (alignment == 0)
        {
          col++;
        }
        else
        {
          row--;
        }
      }
    }
  }
  
  /**
   * Creates runs ships of the given type and drops each at random cells and alignments until
   * canPlaceShip accepts it. A pause resets the first panel and stops the thread. Running out of
   * attempts resets it and completes the thread with -3.
   */
  public boolean placeRandomShips(byte runs, byte type, StateThread st)
  {
    byte loops = 0;
    byte attempts = 0;
    
    while (loops < runs)
    {
      // Abort the placement when the thread is paused.
      if (st.isPaused())
      {
        game.getFirstPanel().reset(false);
        st.beginStop();
        return false;
      }
      loops++;
      // Create the next ship.
      Ship ship = createShip(type);
      
      // Try random locations until one is acceptable or 60 attempts are used up.
      do
      {
        // Math.abs(Integer.MIN_VALUE) stays negative, giving -8 here. That row is off the grid, so
        // canPlaceShip rejects it and the loop tries again.
        byte row = (byte) (Math.abs(random.nextInt()) % 10);
        byte col = (byte) (Math.abs(random.nextInt()) % 10);
        byte alignment = (byte) (Math.abs(random.nextInt()) % 2);
        ship.setPosition(columnToX(col), rowToY(row));
        ship.setAlignment(alignment);
        attempts++;
      } while (!canPlaceShip(ship) && attempts < 60);
      
      // Abort the placement when the thread is paused.
      if (st.isPaused())
      {
        game.getFirstPanel().reset(false);
        st.beginStop();
        return false;
      }
      
      if (attempts >= 60 && !canPlaceShip(ship))
      {
        game.getFirstPanel().reset(false);
        st.complete(-3);
        return false;
      }
      // The attempt budget of 60 is per ship, so it is cleared only after a ship is accepted.
      attempts = 0;
      ship.setState((byte) 3);
      commitShip(ship);
    }
    return true;
  }

  /**
   * Places the largest ships first. The && chain skips the remaining types once one call fails.
   * Outside mode 3, the seed is doubled, so a board seeded in the same millisecond gets a
   * different sequence.
   */
  public void placeRandomFleet(StateThread st, byte gameMode)
  {
    random = new Random();
    if (gameMode == 3)
    {
      random.setSeed(System.currentTimeMillis());
    }
    else
    {
      random.setSeed(System.currentTimeMillis() * 2);
    }

    byte retVal;
    
    // Call the placement routine for each ship type, stopping at the first failure.
    if (placeRandomShips(fourCellShips, (byte) 4, st)
        && placeRandomShips(threeCellShips, (byte) 3, st)
        && placeRandomShips(twoCellShips, (byte) 2, st)
        && placeRandomShips(oneCellShips, (byte) 1, st))
    {
      retVal = st.requestStop();
      // Stop result 3 discards the layout. Result 4 with a RemotePlayer opponent sends the local
      // player's serialised board as message 5.
      if (retVal == 3)
      {
        game.getFirstPanel().reset(false);
        return;
      }
      else if (retVal == 4 && game.getController().remotePlayer instanceof RemotePlayer)
      {
        byte[] payload = game.getController().localPlayer.getBoard().serialize();
        game.getController().sendMessage((byte) 5, payload);
      }
    }
  }
  
  /**
   * Writes the ship count followed by each ship's own data. It returns null if any write throws.
   */
  public byte[] serialize()
  {
    byte[] boardData = null;

    // Data output stream to serialise the ships.
    DataOutputStream out;
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      out = new DataOutputStream(bout);

      out.writeInt(ships.size());
      Enumeration e = ships.elements();
      while (e.hasMoreElements())
      {
        ((Ship)e.nextElement()).write(out);
      }
      
      boardData = bout.toByteArray();
      
    }
    catch (Exception e)
    {
    }
    
    return boardData;
  }
  
  /**
   * Counts state-4 ships per type, with index 0 for type 1 through index 3 for type 4. Other types
   * are not counted.
   */
  public byte[] countSunkShips()
  {
    byte[] returnValue = new byte[4];
    Enumeration e = ships.elements();
    while (e.hasMoreElements())
    {
      Ship ship = (Ship)e.nextElement();
      if(ship.getState() == 4)
      {
        if(ship.getType() == 1)
        {
          returnValue[0]++;
        }
        else if(ship.getType() == 2)
        {
          returnValue[1]++;
        }
        else if(ship.getType() == 3)
        {
          returnValue[2]++;
        }
        else if(ship.getType() == 4)
        {
          returnValue[3]++;
        }
      }
    }
    return returnValue;
  }
 }
