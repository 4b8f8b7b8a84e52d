/*
 * Plays the computer's side of a 10x10 battleship game against the shared ShipPlacer.playerBoard,
 * whose cells hold 0 empty, 1 ship, 2 miss, 3 hit and 4 sunk ship. playTurn calls takeTurn and
 * recurses until a shot lands on a cell not fired at before. takeTurn fires at random until a hit
 * leaves hitPending set, then huntNeighbours walks out from the last hit. The four blocked flags
 * and axis remember which directions are exhausted during that walk. markSunkShip and
 * isSegmentSunk decide when every cell of a ship is hit and mark it sunk. The hunt flags
 * hitPending and shipJustSunk are static, so they carry across instances until the no-argument
 * constructor resets them.
 */
package com.velrerix.seabattle;

import java.util.Random;


public class ComputerPlayer {
    
    /**
     * Created only by the no-argument constructor; the char constructor leaves it null.
     */
    private Random random = null;
    
    private byte row;
    private byte column;
    /**
     * 2 means no line is known yet. probeUp and probeDown set 1 (vertical) on a hit, probeLeft and
     * probeRight set 0 (horizontal). huntNeighbours then skips directions off that line.
     */
    private byte axis;
    private byte spareByte = 0;
    /**
     * Outcome of the latest fireAt: 0 miss, 1 hit, 99 cell already fired at.
     */
    private byte result = 0;
    private byte lastResult = 0;
    /**
     * Blocked flags mark a direction from the current row and column as exhausted: edge reached,
     * miss, repeat cell, or a cell refused by isSafeCell.
     */
    private boolean downBlocked = false;
    private boolean rightBlocked = false;
    private boolean upBlocked = false;
    private boolean leftBlocked = false;
    /**
     * Becomes true only when fireAt hits a cell not fired at before; playTurn repeats the turn
     * while it is false.
     */
    private boolean shotResolved = false;
    /**
     * Count of the human's ships sunk. It is static and is also overwritten from received shot
     * data by the connection classes.
     */
    public  static byte shipsSunk = 0;
    /**
     * True while a ship of the human has been hit but not yet sunk, which keeps takeTurn hunting.
     */
    private static boolean hitPending = false;
    private static boolean shipJustSunk = false;
    private byte spareCounter = 0;
    /**
     * 0 tries left and right first, 1 tries up and down first. A new value is picked at random
     * after a ship is sunk; it starts at 0.
     */
    private byte orientation;
    /**
     * Starts at 1 and grows by one for each shot on a cell not fired at before.
     */
    private byte shotCount = 1;
    /**
     * Read by playTurn: 'r', 'n' and 'e' play; 'e' also turns on isSafeCell's check. SmsListener
     * treats 'p' as busy.
     */
    public static char difficulty;
    /**
     * Index of the computer's ship most recently marked sunk by markSunkShip(0); -1 until one is.
     */
    public static  int lastShipIndex  = -1;
    
    
    
    /** Creates a new instance of Computer. */
    public ComputerPlayer() {
        random = new Random();
        
        // The hunt starts with no known line.
        axis = 2;
        lastResult = 0;
        // a new game's computer hunts no ship of the last game
        hitPending = false;
        shipJustSunk = false;
    }
    
    /**
     * Sets nothing: random stays null, and axis and orientation stay 0. The connection classes use
     * such an instance only to call fireAt, which needs no random numbers.
     */
    public ComputerPlayer(char foo) {
        
    }
    
    /**
     * Returns true when the resolved shot hit.
     */
    public boolean playTurn() {
        
        shotResolved = false;
        
        switch(this.difficulty) {
            case 'r':   //recruit
                takeTurn((byte) 1);
                break;
                
            case 'n':   //novice
                
                takeTurn((byte) 2);
                
                
                break;
                
            case 'e':   //expert
                
                takeTurn((byte) 3);
                
                break;
        }
        
        
        // A repeat shot, a refused cell or a hunt with nothing left to probe leaves shotResolved
        // false. The whole turn is then retried by recursion, one stack frame per retry.
        if(!shotResolved) {
            
            // With all four directions blocked and a hit still pending, the reset lets the hunt
            // try every direction again from the current row and column.
            if(upBlocked && downBlocked && leftBlocked && rightBlocked) {
                
                upBlocked = false;
                downBlocked = false;
                leftBlocked = false;
                rightBlocked = false;
                
                axis = 2;
                
            }
            
            playTurn();
            
        }
        
        if(result == 0) {
           return false;
        }else {
           return true;
        }
        
    }
    
    /**
     * sLevel is not read; the level only changes play through isSafeCell.
     */
    public void takeTurn(byte sLevel) {
        
        // try to fire at random
        if(lastResult == 0 && !hitPending || lastResult == 99 && !hitPending){
            
            row = (byte) (Math.abs(random.nextInt()) % 10);
            column = (byte) (Math.abs(random.nextInt()) % 10);
            
            // A refused cell fires nothing here; the nested playTurn takes the shot instead, and
            // this call then copies its result into lastResult.
            if(isSafeCell(row, column)) {
                
                fireAt(row, column);
                
            }else {
                
                playTurn();
            }
            
        } else if(hitPending) {
            
            huntNeighbours();
            
        } else if(shipJustSunk || (upBlocked && downBlocked &&
                                   leftBlocked && rightBlocked)){
            
            // Reached after a sink, or when all directions are blocked with no pending hit. The
            // hunt state is cleared and no shot is fired, so playTurn retries. Because result is
            // now 0 and hitPending is false, the retry fires at random.
            upBlocked = false;
            downBlocked = false;
            leftBlocked = false;
            rightBlocked = false;
            
            shipJustSunk = false;
            
            axis = 2;
            orientation = (byte)(Math.abs(random.nextInt()) % 2);
            
            result = 0;
        }
        
        lastResult = result;
        
    }
        
   /**
    * Applies one shot to playerBoard and records the outcome in result, shotResolved and the hunt
    * flags.
    */
   public void fireAt(byte row, byte column) {
        
        switch(ShipPlacer.playerBoard[row][column]) {
            
            case 0:
                
                shotCount++;
                
                shotResolved = true;
                
                ShipPlacer.playerBoard[row][column] = 2;
                
                result = 0;
                
                break;
                
            case 1:
                
                shotCount++;
                
                shotResolved = true;
                
                result = 1;
                
                ShipPlacer.playerBoard[row][column] = 3;
                
                // A hit checks the human's ships (owner 1). If this hit completed one, its cells
                // become 4 and the hunt ends. Otherwise hitPending keeps the hunt going from the
                // last hit.
                if(markSunkShip((byte)1)) {
                    
                    shipsSunk++;
                    shipJustSunk = true;
                    hitPending = false;
                    
                }else {
                    
                    hitPending = true;
                    
                }
                
                break;
                
            // Cells already shot (2 or 3) give 99 and leave the turn unresolved. A cell marked 4
            // matches no case and keeps the earlier result and shotResolved.
            case 2:
                
                shotResolved = false;
                
                result = 99;
                
                break;
                
            case 3:
                
                shotResolved = false;
                
                result = 99;
                
                break;
                
        }
        
    } 
    
    
    
       
    /**
     * orientation sets the order in which directions are tried, and axis removes the pair off a
     * known line. If every branch is blocked, nothing is fired and playTurn's retry handles it.
     */
    public void huntNeighbours() {
        
        switch(orientation) {
                
                case 0: // horizontal
                    
                    if(!leftBlocked && axis != 1) {
                        
                        probeLeft();
                        
                        
                    }else if(!rightBlocked && axis != 1) {
                        
                        probeRight();
                        
                    }else if(!upBlocked && axis != 0) {
                        
                        probeUp();
                        
                    }else if(!downBlocked && axis != 0) {
                        
                        probeDown();
                        
                    }
                    
                    break;
                    
                case 1: // vertical
                    
                    if(!upBlocked && axis != 0) {
                        
                        probeUp();
                        
                    }else if(!downBlocked && axis != 0) {
                        
                        probeDown();
                        
                    }else if(!leftBlocked && axis != 1) {
                        
                        probeLeft();
                        
                    }else if(!rightBlocked && axis != 1) {
                        
                        probeRight();
                    }
                    
                    
                    break;
                    
            }
        
    }
    
    /**
     * On expert it refuses a cell whose 3x3 neighbourhood, clipped to the board, holds a sunk-ship
     * cell (4). For example, row 0, column 9 checks rows 0 to 1 and columns 8 to 9, four cells in
     * all.
     */
    public boolean isSafeCell(byte row, byte column) {
        
        
        if(difficulty != 'e') {
            return true;
        }
        
        byte fromColumn, fromRow, toColumn, toRow;
        
        // Each bound is clipped separately, so an edge cell's box simply loses the rows or columns
        // beyond the board.
        if((row - 1) >= 0) {
            
            fromRow = (byte)(row - 1);
            
        } else {
            
            fromRow = row;
            
        }
        
        if((row + 1) < 10) {
            
            toRow = (byte)(row + 1);
            
        } else {
            
            toRow = row;
            
        }
        
        if((column - 1) >= 0) {
            
            fromColumn = (byte)(column - 1);
            
        } else {
            
            fromColumn = column;
            
        }
        
        if((column + 1) < 10) {
            
            toColumn = (byte)(column + 1);
            
        } else {
            
            toColumn = column;
            
        }
        
        for(byte i = fromRow; i <= toRow; i++) {
            
            for(byte j = fromColumn; j <= toColumn; j++) {
                
                if(ShipPlacer.playerBoard[i][j] == 4) { 
                    
                    return false;
                    
                }
                
            }
            
        }
        
        
        
        return true;
        
    }
    
    /**
     * Fires one cell above. A hit moves row up and fixes axis 1. A miss blocks up and restores
     * row, so the next probe starts from the same hit. A repeat blocks up without moving.
     */
    private void probeUp() {
        
        if((row - 1) >= 0) {
            
            if(!isSafeCell((byte)(row - 1), column)) {
                
                upBlocked = true;
                return;
                
            }
            
            fireAt((byte)(row - 1), column);
            
            if(result != 99) {
                
                row--;
                
            }else {
                
                upBlocked = true;
                
            }
            
            if(result == 1) {
                
                axis = 1;
                
            } else if(result == 0) {
                
                upBlocked = true;
                
                row++;
                
            }       
            
        }else {
            
            upBlocked = true;
            
        }
        
    }
    
    /**
     * Unlike probeUp, a repeat while the axis is vertical moves down over the old hit without
     * blocking. For example, after hits at (4,5) and then (3,5) and a miss at (2,5), probeDown
     * meets (4,5) as 99 and moves there. The retried turn then fires at (5,5).
     */
    private void probeDown() {
        
        if((row + 1) < 10 && !downBlocked) {
            
            if(!isSafeCell((byte)(row + 1), column)) {
                
                downBlocked = true;
                return;
                
            }
            fireAt((byte)(row + 1), column);
            
            if(result != 99) {
                
                row++;
                
            } else {
                
                if(axis == 1) {
                    
                    row++;
                    
                } else {
                    
                    downBlocked = true;
                    
                }
                
            }
            
            if(result == 1) {
                
                axis = 1;
                
            } else if(result == 0) {
                
                downBlocked = true;
                
                row--;
                
            }
            
        } else {
            
            downBlocked = true;
            
        }
        
    }
    
    /**
     * Mirror of probeUp along the row: a hit moves left and fixes axis 0, and a miss or repeat
     * blocks left.
     */
    private void probeLeft() {
        
        if((column - 1) >= 0 && !leftBlocked) {
            
            if(!isSafeCell(row, (byte)(column - 1 ))) {
                
                leftBlocked = true;
                return;
                
            }
            
            fireAt(row, (byte)(column - 1));
            
            if(result != 99) {
                
                column--;
                
            } else {
                
                leftBlocked = true;
                
            }
            
            if(result == 1) {
                
                axis = 0;
                
            } else if(result == 0) {
                
                leftBlocked = true;
                
                column++;
                
            }
            
        } else {
            
            leftBlocked = true;
            
        }
        
    }
    
    /**
     * Mirror of probeDown: a repeat while the axis is horizontal steps right over the old hit
     * instead of blocking.
     */
    private void probeRight() {
        
        if((column + 1) < 10 && !rightBlocked) {
            if(!isSafeCell(row, (byte) (column + 1))) {
                
                rightBlocked = true;
                return;
                
            }
            
            fireAt(row, (byte)(column + 1));
            
            if(result != 99) {
                
                column++;
                
            } else {
                if(axis == 0) {
                    column++;
                } else {
                    rightBlocked = true;
                }
                
            }
            
            if(result == 1) {
                axis = 0;
            } else if(result == 0) {
                rightBlocked = true;
                
                column--;
                
            }
            
        } else {
            rightBlocked = true;
            
        }
        
    }
    
    /**
     * Owner 0 checks the computer's ships against cpuBoard; owner 1 checks the human's against
     * playerBoard. The first not-yet-sunk ship whose cells are all hit gets sunk flag 1 and 4 in
     * each cell, and the method returns true. At most one ship is marked per call.
     */
    public boolean markSunkShip(byte owner) {
        
        // Assumes exactly ten ship rows, each laid out as row, column, orientation, length, sunk
        // flag.
        for(byte i = 0; i < 10; i++) {
            
            switch(owner){
                
                case 0: // computer (self)
                    
                    // ship entry: row, column, orientation, length, sunk flag
                    byte shipRow  = ShipPlacer.cpuShips[i][0];
                    byte shipColumn  = ShipPlacer.cpuShips[i][1];
                    byte direction  = ShipPlacer.cpuShips[i][2];
                    byte length  = ShipPlacer.cpuShips[i][3];
                    
                    if(ShipPlacer.cpuShips[i][4] == 1) {
                        
                        continue;
                        
                    }
                    
                    switch(direction){
                        
                        case 0: // horizontal
                            
                         
                            if(isSegmentSunk(shipRow, shipColumn, direction, length, (byte)0)) {
                                ShipPlacer.cpuShips[i][4] = 1;
                                
                                // Only the computer's own ships update lastShipIndex.
                                lastShipIndex = i;
                            
                                for(byte j = shipColumn; j < (shipColumn + length); j++) {
                                              ShipPlacer.cpuBoard[shipRow][j] = 4;
                                }
                        
                               return true;
                            }
                            
                            break;
                            
                        case 1: // vertical
                            
                            
                            if(isSegmentSunk(shipRow, shipColumn, direction, length, (byte)0)) {
                                ShipPlacer.cpuShips[i][4] = 1;
                                 lastShipIndex = i;
                                for(byte j = shipRow; j < (shipRow + length); j++) {
                                    ShipPlacer.cpuBoard[j][shipColumn] = 4;
                                }
                        
                                return true;
                            }
                            
                            break;
                            
                    }
                    
                    
                    break;
                    
                case 1: // human (opponent)
                    
                    shipRow  = ShipPlacer.playerShips[i][0];
                    shipColumn  = ShipPlacer.playerShips[i][1];
                    direction  = ShipPlacer.playerShips[i][2];
                    length  = ShipPlacer.playerShips[i][3];
                    
                    
                    if(ShipPlacer.playerShips[i][4] == 1) {
                        
                        continue;
                        
                    }
                    
                    switch(direction){
                        
                        case 0: // horizontal
                            
                          if(isSegmentSunk(shipRow, shipColumn, direction, length, (byte)1)) {
                                ShipPlacer.playerShips[i][4] = 1;
                        
                                for(byte j = shipColumn; j < (shipColumn + length); j++) {
                                    ShipPlacer.playerBoard[shipRow][j] = 4;
                                }
                        
                                return true;
                            }
                            
                            break;
                            
                        case 1: // vertical
                            
                            
                            if(isSegmentSunk(shipRow, shipColumn, direction, length, (byte)1)) {
                               ShipPlacer.playerShips[i][4] = 1;
                        
                                for(byte j = shipRow; j < (shipRow + length); j++) {
                                    ShipPlacer.playerBoard[j][shipColumn] = 4;
                                }
                        
                                return true;
                            }
                            
                            break;
                            
                    }
                    
                    
                    break;
                    
            }
            
        }
        
        return false;
        
    }
    
    /**
     * Returns true when every cell from the start along the direction holds 3. For example, a
     * horizontal ship at row 2, column 3 with length 3 checks (2,3), (2,4) and (2,5). Length 0
     * checks nothing and gives true, as does a who or direction outside 0 and 1.
     */
    public boolean isSegmentSunk(byte shipRow, byte shipColumn, byte direction, byte length, byte who) {
        
        switch(who) {
            
            case 0: // computer hit (self)
                
                
                
                switch(direction) {
                    
                    case 0: // horizontal
                        
                        for(byte j = shipColumn; j < (shipColumn + length); j++) {
                            
                            if(ShipPlacer.cpuBoard[shipRow][j] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                    case 1: // vertical
                        
                        for(byte i = shipRow; i < (shipRow + length); i++) {
                            
                            if(ShipPlacer.cpuBoard[i][shipColumn] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                } // switch(direction) {
                
                break;
                
            case 1: // human (opponent)
                
                switch(direction) {
                    
                    case 0: // horizontal
                        
                        for(byte j = shipColumn; j < (shipColumn + length); j++) {
                            
                            if(ShipPlacer.playerBoard[shipRow][j] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                    case 1: // vertical
                        
                        for(byte i = shipRow; i < (shipRow + length); i++) {
                            
                            if(ShipPlacer.playerBoard[i][shipColumn] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                    
                    
                }
                
                
        } // switch(who){
        
        return true;
        
    }
    
    
}
