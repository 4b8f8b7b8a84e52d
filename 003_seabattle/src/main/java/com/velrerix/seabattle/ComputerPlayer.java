package com.velrerix.seabattle;

import java.util.Random;


public class ComputerPlayer {
    
    private Random random = null;
    
    private byte row;
    private byte column;
    private byte axis;
    private byte spareByte = 0;
    private byte result = 0;
    private byte lastResult = 0;
    private boolean downBlocked = false;
    private boolean rightBlocked = false;
    private boolean upBlocked = false;
    private boolean leftBlocked = false;
    private boolean shotResolved = false;
    public  static byte shipsSunk = 0;
    private static boolean hitPending = false;
    private static boolean shipJustSunk = false;
    private byte spareCounter = 0;
    private byte orientation;
    private byte shotCount = 1;
    public static char difficulty;
    public static  int lastShipIndex  = -1;
    
    
    
    /** Creates a new instance of Computer. */
    public ComputerPlayer() {
        random = new Random();
        
        axis = 2;
        lastResult = 0;
        // a new game's computer hunts no ship of the last game
        hitPending = false;
        shipJustSunk = false;
    }
    
    public ComputerPlayer(char foo) {
        
    }
    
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
        
        
        if(!shotResolved) {
            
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
    
    public void takeTurn(byte sLevel) {
        
        // try to fire at random
        if(lastResult == 0 && !hitPending || lastResult == 99 && !hitPending){
            
            row = (byte) (Math.abs(random.nextInt()) % 10);
            column = (byte) (Math.abs(random.nextInt()) % 10);
            
            if(isSafeCell(row, column)) {
                
                fireAt(row, column);
                
            }else {
                
                playTurn();
            }
            
        } else if(hitPending) {
            
            huntNeighbours();
            
        } else if(shipJustSunk || (upBlocked && downBlocked &&
                                   leftBlocked && rightBlocked)){
            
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
        
   public void fireAt(byte row, byte column) {
        
        switch(ShipPlacer.playerBoard[row][column]) {
            
            case 0:
                
                shotCount++;
                
                shotResolved = true;
                
                ShipPlacer.playerBoard[row][column] = 2;
                
                result = (byte)0;
                
                break;
                
            case 1:
                
                shotCount++;
                
                shotResolved = true;
                
                result = (byte)1;
                
                ShipPlacer.playerBoard[row][column] = 3;
                
                if(markSunkShip((byte)1)) {
                    
                    shipsSunk++;
                    shipJustSunk = true;
                    hitPending = false;
                    
                }else {
                    
                    hitPending = true;
                    
                }
                
                break;
                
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
    
    public boolean isSafeCell(byte row, byte column) {
        
        
        if(difficulty != 'e') {
            return true;
        }
        
        byte si, sI, sj, sJ;
        
        if((int)(row - 1) >= 0) {
            
            sI = (byte)(row - 1);
            
        } else {
            
            sI = row;
            
        }
        
        if((int)(row + 1) < 10) {
            
            sJ = (byte)(row + 1);
            
        } else {
            
            sJ = row;
            
        }
        
        if((int)(column - 1) >= 0) {
            
            si = (byte)(column - 1);
            
        } else {
            
            si = column;
            
        }
        
        if((int)(column + 1) < 10) {
            
            sj = (byte)(column + 1);
            
        } else {
            
            sj = column;
            
        }
        
        for(byte i = sI; i <= sJ; i++) {
            
            for(byte j = si; j <= sj; j++) {
                
                if(ShipPlacer.playerBoard[i][j] == 4) { 
                    
                    return false;
                    
                }
                
            }
            
        }
        
        
        
        return true;
        
    }
    
    private void probeUp() {
        
        if((int)(row - 1) >= 0) {
            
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
    
    private void probeDown() {
        
        if((int)(row + 1) < 10 && !downBlocked) {
            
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
    
    private void probeLeft() {
        
        if((int)(column - 1) >= 0 && !leftBlocked) {
            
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
    
    private void probeRight() {
        
        if((int)(column + 1) < 10 && !rightBlocked) {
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
    
    public boolean markSunkShip(byte owner) {
        
        for(byte i = 0; i < 10; i++) {
            
            switch(owner){
                
                case 0: // computer (self)
                    
                    // ship entry: row, column, orientation, length, sunk flag
                    byte si  = ShipPlacer.cpuShips[i][0];
                    byte sj  = ShipPlacer.cpuShips[i][1];
                    byte sI  = ShipPlacer.cpuShips[i][2];
                    byte sJ  = ShipPlacer.cpuShips[i][3];
                    
                    if(ShipPlacer.cpuShips[i][4] == 1) {
                        
                        continue;
                        
                    }
                    
                    switch(sI){
                        
                        case 0: // horizontal
                            
                         
                            if(isSegmentSunk(si, sj, sI, sJ, (byte)0)) {
                                ShipPlacer.cpuShips[i][4] = 1;
                                
                                lastShipIndex = i;
                            
                                for(byte j = sj; j < (sj + sJ); j++) {
                                              ShipPlacer.cpuBoard[si][j] = 4;
                                }
                        
                               return true;
                            }
                            
                            break;
                            
                        case 1: // vertical
                            
                            
                            if(isSegmentSunk(si, sj, sI, sJ, (byte)0)) {
                                ShipPlacer.cpuShips[i][4] = 1;
                                 lastShipIndex = i;
                                for(byte j = si; j < (si + sJ); j++) {
                                    ShipPlacer.cpuBoard[j][sj] = 4;
                                }
                        
                                return true;
                            }
                            
                            break;
                            
                    }
                    
                    
                    break;
                    
                case 1: // human (opponent)
                    
                    si  = ShipPlacer.playerShips[i][0];
                    sj  = ShipPlacer.playerShips[i][1];
                    sI  = ShipPlacer.playerShips[i][2];
                    sJ  = ShipPlacer.playerShips[i][3];
                    
                    
                    if(ShipPlacer.playerShips[i][4] == 1) {
                        
                        continue;
                        
                    }
                    
                    switch(sI){
                        
                        case 0: // horizontal
                            
                          if(isSegmentSunk(si, sj, sI, sJ, (byte)1)) {
                                ShipPlacer.playerShips[i][4] = 1;
                        
                                for(byte j = sj; j < (sj + sJ); j++) {
                                    ShipPlacer.playerBoard[si][j] = 4;
                                }
                        
                                return true;
                            }
                            
                            break;
                            
                        case 1: // vertical
                            
                            
                            if(isSegmentSunk(si, sj, sI, sJ, (byte)1)) {
                               ShipPlacer.playerShips[i][4] = 1;
                        
                                for(byte j = si; j < (si + sJ); j++) {
                                    ShipPlacer.playerBoard[j][sj] = 4;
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
    
    public boolean isSegmentSunk(byte si, byte sj, byte sI, byte sJ, byte who) {
        
        switch(who) {
            
            case 0: // computer hit (self)
                
                
                
                switch(sI) {
                    
                    case 0: // horizontal
                        
                        for(byte j = sj; j < (sj + sJ); j++) {
                            
                            if(ShipPlacer.cpuBoard[si][j] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                    case 1: // vertical
                        
                        for(byte i = si; i < (si + sJ); i++) {
                            
                            if(ShipPlacer.cpuBoard[i][sj] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                } // switch(sI) {
                
                break;
                
            case 1: // human (opponent)
                
                switch(sI) {
                    
                    case 0: // horizontal
                        
                        for(byte j = sj; j < (sj + sJ); j++) {
                            
                            if(ShipPlacer.playerBoard[si][j] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                        
                    case 1: // vertical
                        
                        for(byte i = si; i < (si + sJ); i++) {
                            
                            if(ShipPlacer.playerBoard[i][sj] != 3) {
                                
                                return false;
                                
                            }
                            
                        }
                        
                        return true;
                    
                    
                }
                
                
        } // switch(who){
        
        return true;
        
    }
    
    
}
