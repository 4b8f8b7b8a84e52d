package com.velrerix.seabattle;

import java.util.Random;

/*
 * placement of the ships to the board for CPU player
 */

public class ShipPlacer {
    public static boolean cpuAligned = false;
    public static boolean started = false;
    public static boolean ready = false;

    private byte shipsPlaced = 0;

    public static byte shipCount = 0;              //CPU ship counter

    private Random random = new Random();

    public static byte shipSizes[] = new byte[5];                          //Number of ships for each ship length
    /**
     * Boards are indexed [x][y]. Horizontal ships (direction 0) run along y, vertical ships
     * (direction 1) run along x, and a cell holding 1 is part of a ship.
     */
    public static byte playerBoard[][] = new byte[10][10];          //Player ship positions
    public static byte cpuBoard[][] = new byte[10][10];             //CPU ship positions
    /**
     * Each row is one CPU ship: x, y, direction, length, then a fifth value set to 0 on placement.
     * There are ten rows for the ten ships every configuration adds up to.
     */
    public static byte cpuShips[][] = new byte[10][5];              //helper array to store details about the CPU ships
    public static byte playerShips[][] = new byte[10][5];         //helper array for details about player ships


    //setupBoards
    public void setupBoards(char selectedLevel) {
        // Sizes must be set first because placeShips reads shipSizes.
        setShipSizes(selectedLevel);

        if (selectedLevel == 'r' || selectedLevel == 'n' || selectedLevel == 'e') { //CPU aligns its ships
            // hasNeighbourShip scans cpuBoard, so cells left from an earlier game would block
            // placements.
            clearBoards(cpuBoard, cpuShips);                                   //Clear all data from CPU board and ship array
            // placeShips loops until shipCount reaches 10, so without this reset a second game
            // would place nothing.
            shipCount = 0;                //Reset ship counter for CPU
            cpuAligned = true;                                    //set cpuAligned to true
            placeShips();

            log("[GameBoardAlignment]: GameBoardAlignment():--------------->SHIPS ALIGNED BY CPU!");
        }

        // placeShips returns with shipsPlaced still counting the last length. Zeroing it lets the
        // next placement start from zero.
        shipsPlaced = 0;                                               //Set ship counter to zero
        clearBoards(playerBoard, playerShips);                       //Clear all data from player board and ship array
    }

    //clearBoards
    public void clearBoards(byte[][] board, byte[][] ships) {
        //Clear the board and ships array for the player and cpu boards
        for (byte i = 0; i < 10; i++) {
            for (byte j = 0; j < 10; j++) {
                board[i][j] = 0;                                //Clear data from board[i][j]
            }
        }

        // ships needs at least 10 rows of 5 entries, and board needs at least 10x10.
        for (byte i = 0; i < 10; i++) {
            ships[i][0] = 0;
            ships[i][1] = 0;
            ships[i][2] = 0;
            ships[i][3] = 0;
            ships[i][4] = 0;
        }
    }//end clearBoards()

    //setShipSizes()
    /**
     * config how many ships of each length there are, the index is the ship length
     * shipSizes[0]     is always 0, and the ships should fit in 10x10 matrix
     */
    public void setShipSizes(char selectedLevel) {
        // shipSizes[5] - position 0 should be empty
        // easy, normal, realistic game
        switch (selectedLevel) {
            // Every configuration totals ten ships (here 4+3+2+1), matching the ten rows of
            // cpuShips and the shipCount < 10 loop. shipSizes[0] is never written.
            case 'r':            //REALISTIC SHIP CONFIGURATION
                shipSizes[1] = 4;           //4 ships of length 1
                shipSizes[2] = 3;           //3 ships of length 2
                shipSizes[3] = 2;           //2 ships of length 3
                shipSizes[4] = 1;           //1 ship of length 4
                break;

            case 'n':                    //NORMAL SHIP CONFIGURATION
                shipSizes[1] = 4;           //4 ships of length 1
                shipSizes[2] = 4;           //4 ships of length 2
                shipSizes[3] = 1;           //1 ship of length 3
                shipSizes[4] = 1;           //1 ship of length 4
                break;

            case 'e':                    //EASY SHIP CONFIGURATION
                shipSizes[1] = 5;           //5 ships of length 1
                shipSizes[2] = 3;           //3 ships of length 2
                shipSizes[3] = 1;           //1 ship of length 3
                shipSizes[4] = 1;           //1 ship of length 4
                break;

            // Unrecognised levels get the realistic sizes, but setupBoards lets the CPU place
            // ships only for 'r', 'n' and 'e'.
            default:
                shipSizes[1] = 4;           //4 ships of length 1
                shipSizes[2] = 3;           //3 ships of length 2
                shipSizes[3] = 2;           //2 ships of length 3
                shipSizes[4] = 1;           //1 ship of length 4
                break;
        }//end switch

    }//end setShipSizes


    //placeships()
    public void placeShips() {
        byte index = 4;     //place ships from the biggest to the smallest ship: smallest first could leave no room for the long ones
        int x = 0;          //x coordinate
        int y = 0;          //y coordinate
        byte direction = 0; //direction of the ship

        // Each pass draws one random position. A rejected draw just retries, so the loop runs
        // until ten ships fit.
        while (shipCount < 10) {            //While all the 10 ships are not fully aligned
            // shipsPlaced is advanced by markShip, not here. With the built-in sizes the tenth
            // ship ends the loop at index 1, before index passes 1.
            if (shipsPlaced >= shipSizes[index]) {   //if all ships of this length are placed
                shipsPlaced = 0;                           //set ship counter to 0
                index--;                                             //move on to the next ship length

                if (index < 1) {
                    return;                       //return if index < 1 because it is not in array bounds - we have only 4 ship lengths
                }
            } //*** if(shipsPlaced >= shipSizes[index])

            //Generate new position and direction
            x = (byte) (Math.abs(random.nextInt()) % 10);   //x is between 0 and 9
            y = (byte) (Math.abs(random.nextInt()) % 10);
            direction = (byte) (Math.abs(random.nextInt()) % 2);            // 0 or 1

            // Bounds must be checked before hasNeighbourShip, whose scan assumes the ship ends
            // inside the board. Otherwise it would index past row or column 9.
            if (isOutOfBounds(x, y, direction, index)) {
                continue;
            }
            if (hasNeighbourShip(x, y, direction, index, 0)) { //send 0 to check the cpu board
                continue;
            }

            markShip(x, y, direction, index, 0);
            ///save cpu ships details
            cpuShips[shipCount][0] = (byte) x;
            cpuShips[shipCount][1] = (byte) y;
            cpuShips[shipCount][2] = direction;
            cpuShips[shipCount][3] = index;
            // Post-increment writes this ship's row, then moves shipCount to the next row.
            cpuShips[shipCount++][4] = 0;
        } //** while(shipCount < 10)

    }//end placeships()


    //isOutOfBounds
    public boolean isOutOfBounds(int x, int y, int direction, int shipSize) {
        // Direction 0 keeps x and extends y by shipSize-1 cells: y=7 with length 3 ends at 9 and
        // fits, y=8 ends at 10 and does not. Negative coordinates are not checked, and any other
        // direction counts as in bounds.
        switch (direction) {
            case 0:         //horizontal direction
                if ((x < 10) && (y + shipSize - 1) < 10) {
                    return false;                 //is not out of bounds
                } else {
                    return true;
                }

            case 1:     //vertical direction
                if (((x + shipSize) - 1) < 10 && y < 10) {
                    return false;
                } else {
                    return true;
                }

            default:
                return false;
        }
    }//end isOutOfBounds()


    //hasNeighbourShip
    public boolean hasNeighbourShip(int x, int y, int direction, int shipSize, int playerType) {
        int fromX, toX, fromY, toY;
        boolean neighbourShip = false;

        // Scans the ship plus a one-cell margin clamped to the board, so ships may not touch, even
        // at corners. Upper limits are exclusive. For example, horizontal at x=3, y=2, length 3
        // scans rows 2..4 and columns 1..5.
        fromX = (x - 1) >= 0 ? (x - 1) : x;
        fromY = (y - 1) >= 0 ? (y - 1) : y;


        switch (direction) {
            case 0:         //horizontal
                toX = ((x + 1) >= 10 ? (x + 1) : (x + 2));
                // At the right edge the margin is dropped: y=7, length 3 gives 11 > 10, so toY is
                // 10.
                toY = ((y + shipSize + 1) > 10 ? (y + shipSize) : (y + shipSize + 1));

                switch (playerType) {
                    case 0:             //cpu player
                        for (int i = fromX; i < toX; i++) {
                            for (int j = fromY; j < toY; j++) {
                                if ((cpuBoard[i][j] == 1)) {
                                    neighbourShip = true;
                                    return neighbourShip;
                                }
                                if ((cpuBoard[i][j] == 0)) {
                                }
                            }
                        }
                        break;


                    case 1:             //player
                        for (int i = fromX; i < toX; i++) {
                            for (int j = fromY; j < toY; j++) {
                                if ((playerBoard[i][j] == 1)) {
                                    neighbourShip = true;
                                    return neighbourShip;
                                }
                                if ((playerBoard[i][j] == 0)) {
                                }
                            }
                        }
                        break;


                    default:
                        return neighbourShip;
                }
                break;


            case 1:         //vertical
                // At the bottom edge the margin is dropped: x=8, length 2 gives toX 10, so rows
                // 7..9 are scanned.
                toX = ((x + shipSize + 1) > 10) ? (x + shipSize) : (x + shipSize + 1);
                toY = ((y + 1) >= 10) ? ((y + 1)) : (y + 2);

                switch (playerType) {
                    case 0:        //cpu player
                        for (int i = fromX; i < toX; i++) {
                            for (int j = fromY; j < toY; j++) {
                                if ((cpuBoard[i][j] == 1)) {
                                    neighbourShip = true;
                                    return neighbourShip;
                                }
                            }
                        }
                        break;
                    case 1:        //player
                        for (int i = fromX; i < toX; i++) {
                            for (int j = fromY; j < toY; j++) {
                                if ((playerBoard[i][j] == 1)) {
                                    neighbourShip = true;
                                    return neighbourShip;
                                }
                            }
                        }
                        break;


                    default:
                }
                break;


            default:
        }

        // An unknown direction or player type scans nothing and reports no neighbour.
        return neighbourShip;
    }//end hasNeighbourShip()


    //markShip
    public void markShip(int x, int y, int direction, int shipSize, int playerType) {
        // No bounds or overlap check happens here, so callers run isOutOfBounds and
        // hasNeighbourShip first. Only the CPU branch advances shipsPlaced, which drives
        // placeShips.
        switch (playerType) {

            case 0:  // setup cpu ships
                for (int i = 0; i < shipSize; i++) {
                    if (direction == 0) { //horizontal;
                        cpuBoard[x][y + i] |= 1;
                    } else if (direction == 1) { //vertical;
                        cpuBoard[x + i][y] |= 1;
                    }
                }

                shipsPlaced++;

                break;

            case 1:
                for (int i = 0; i < shipSize; i++) {
                    if (direction == 0) { //horizontal
                        playerBoard[x][y + i] |= 1;
                    } else if (direction == 1) { 	//vertical
                        playerBoard[x + i][y] |= 1;
                    }
                }
                break;

            default:
                return;
        }
    } // END markShip()


    //re render cpuShips
    public void renderShips() {
        // cpuBoard is rebuilt only from cpuShips, so it is cleared first. Rows with length 0 draw
        // nothing.
        clearGrid();
        for (byte i = 0; i < 10; i++) {

            byte x = cpuShips[i][0];
            byte y = cpuShips[i][1];
            byte direction = cpuShips[i][2];
            byte shipSize = cpuShips[i][3];

            switch (direction) {
                case 0:    //horizontal
                    for (byte j = y; j < y + shipSize; j++) {
                        cpuBoard[x][j] = 1;
                    }
                    break;

                case 1:    //vertical
                    for (byte j = x; j < x + shipSize; j++) {
                        cpuBoard[j][y] = 1;
                    }
                    break;

                default:
            }

        }
    }


    //clearGrid()
    public void clearGrid() {
        for (byte k = 0; k < 10; k++) {         //clear cpu board from ships
            for (byte l = 0; l < 10; l++) {
                cpuBoard[k][l] = 0;
            }
        }
    }

    public void log(String msg) {
    }

}
