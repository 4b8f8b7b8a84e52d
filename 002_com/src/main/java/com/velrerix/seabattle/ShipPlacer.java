/*
 * Computer opponent that picks its next target by guessing a fleet layout consistent with the
 * first panel's board. autoAim copies the panel grid into cells, marking hits on ships not in
 * state 4 as 1 and blocking the ring around state-4 ships as 2. placeAllShips then fits the
 * remaining ship lengths onto that map, and the cursor is moved next to a hit or onto a random
 * cell of the guess. cells, shipSizes and shipCount are shared scratch state, so placement must
 * follow the rebuild of cell states.
 */
package com.velrerix.seabattle;

import java.util.Random;
import java.util.Vector;

public class ShipPlacer extends Player2 {
	public static int shotDelay = 1600;
	/**
	 * state holds the copied or derived map value (0 open, 1 hit to cover, negative a state-4
	 * ship, other values blocked); placed marks the current guessed layout.
	 */
	class Cell {
		byte state;
		boolean placed;
	}
	
	public ShipPlacer(GameEngine app) {
		super(app);
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				cells[i][j] = new Cell();
			}
		}
	}
	
	Cell[][] cells = new Cell[10][10];
	/**
	 * Lengths of the ships not in state 4, filled by placeAllShips with room for 15; a length set
	 * to 0 is skipped by placeFrom.
	 */
	byte[] shipSizes = new byte[15];
	Random random = new Random();
	int shipCount = 0;
	
	public void autoAim(GameWorker worker) {
		try {
			int targetRow = 1000;
			int targetCol = 1000;
			
			Vector ships = app.getFirstPanel().ships;
			byte[][] field = app.getFirstPanel().grid;
			int i, j;
			for (i = 0; i < 10; i++) {
				for (j = 0; j < 10; j++) {
					// Grid values of 10 or more count as open water; a negative value names a ship
					// id, and it becomes 1 when that ship is not in state 4, so the guess must
					// cover it.
					if (field[i][j] < 10) {
						cells[i][j].state = field[i][j];
						if (cells[i][j].state < 0) {
							int w;
							for (w = 0; w < ships.size(); w++) {
								Ship s = (Ship) ships.elementAt(w);
								if (s.getShipId() == Math.abs(cells[i][j].state)) {
									if (s.getState() != 4) {
										cells[i][j].state = 1;
									}
									break;
								}
							}
						}
					} else {
						cells[i][j].state = 0;
					}
				}
			}
			
			// The 3x3 ring around state-4 ship cells becomes 2, which keeps the guess off it
			// because isOpenCell accepts only 0 and 1.
			for (i = 0; i < 10; i++) {
				for (j = 0; j < 10; j++) {
					if (cells[i][j].state < 0) {
						for (int k = -1; k < 2; k++) {
							for (int m = -1; m < 2; m++) {
								if (i+k >= 0 && i+k < 10 && j+m >= 0 && j+m < 10) {
									if (cells[i+k][j+m].state == 0) {
										cells[i+k][j+m].state = 2;
									}
								}
							}
						}
					}
				}
			}
			
			placeAllShips();
			
			// The target is the first placed non-hit cell orthogonally next to a placed hit,
			// scanning row by row; setting i and j to 10000 ends both loops.
			if (countShipCells() > 0) {
				for (i = 0; i < 10; i++) {
					for (j = 0; j < 10; j++) {
						if (cells[i][j].placed && cells[i][j].state != 1 &&
								((i > 0 && cells[i-1][j].state == 1 && cells[i-1][j].placed) ||
								 (i < 9 && cells[i+1][j].state == 1 && cells[i+1][j].placed) ||
								 (j > 0 && cells[i][j-1].state == 1 && cells[i][j-1].placed) ||
								 (j < 9 && cells[i][j+1].state == 1 && cells[i][j+1].placed))) {
							app.getFirstPanel().cursorY = ShipBoard.rowToY((byte) i);
							app.getFirstPanel().cursorX = ShipBoard.columnToX((byte) j);
							i = 10000;
							j = 10000;
						}
					}
				}
			} else { /* No wounded ship: aim at a random cell of the guessed layout */
				while (true) {
					targetRow = Math.abs(random.nextInt()) % 10;
					targetCol = Math.abs(random.nextInt()) % 10;
					if (!cells[targetRow][targetCol].placed) {
						continue;
					}
					app.getFirstPanel().cursorY = ShipBoard.rowToY((byte) targetRow);
					app.getFirstPanel().cursorX = ShipBoard.columnToX((byte) targetCol);
					break;
				}
			}
			// requestStop runs on both paths, including when placeAllShips throws because no ship
			// is left, in which case the cursor stays put.
			worker.requestStop();
		} catch (Exception e) {
			worker.requestStop();
		}
	}
	
	void placeAllShips() throws Exception {
		shipCount = 0;
		Vector ships = app.getFirstPanel().ships;
		int i;
		for (i = 0; i < ships.size(); i++) {
			Ship s = (Ship) ships.elementAt(i);
			if (s.getState() != 4) {
				shipSizes[shipCount] = s.getLength();
				shipCount++;
			}
		}
		
		if (shipCount <= 0) { /* Game is over already */
			throw new Exception("Game is already up");
		}
		
		for (i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				cells[i][j].placed = false;
			}
		}
		
		int shipCells = countShipCells();
		int shipCell = findUnhitShipCell();
		random.setSeed(System.currentTimeMillis());
		
		// Tries random ships through the first uncovered hit, keeping a placement only if it
		// covers every hit at once; only ships longer than the hit count are tried. Example: hits
		// at (3,4) and (3,5) give shipCells 2 and shipCell 34, so a length-3 ship with start 1 and
		// dir true fills (3,3) to (3,5), leaves no uncovered hit, is kept, and its length is set
		// to 0.
		while (shipCell >= 0) {
			int index = Math.abs(random.nextInt()) % shipCount;
			if (shipSizes[index] > shipCells) {
				int row = shipCell / 10;
				int col = shipCell % 10;
				int start = Math.abs(random.nextInt()) % shipSizes[index];
				boolean dir = (Math.abs(random.nextInt()) % 2 == 0);
				if (canPlace(row, col, shipSizes[index], start, dir)) {
					if (dir == false) {
						for (int k = row - start; k < row - start + shipSizes[index]; k++) {
							cells[k][col].placed = true;
						}
					} else {
						for (int k = col - start; k < col - start + shipSizes[index]; k++) {
							cells[row][k].placed = true;
						}
					}
					shipCell = findUnhitShipCell();
					if (shipCell < 0) {
						shipSizes[index] = 0;
					} else {
						if (dir == false) {
							for (int k = row - start; k < row - start + shipSizes[index]; k++) {
								cells[k][col].placed = false;
							}
						} else {
							for (int k = col - start; k < col - start + shipSizes[index]; k++) {
								cells[row][k].placed = false;
							}
						}
					}
				}
			}
		}
		
		// With hits, only the ship covering them is placed; the full-fleet guess is built only
		// when there are none, retrying from ship 0 until a complete layout fits.
		if (shipCells > 0) { /* Already good */
		} else {/* Initial placement */
			while (!placeFrom(0)) {
			}
		}
	}
	
	/**
	 * Backtracking: up to 10 random positions are drawn until one fits, that ship is marked and
	 * later ships are placed recursively; if they fail the marks are undone and false is returned
	 * without trying another position, leaving the retry to the caller.
	 */
	boolean placeFrom(int index) {
		int tries = 0;
		if (index >= shipCount) { /* Done with placing recursively */
			return true;
		}
		if (shipSizes[index] <= 0) {
			return placeFrom(index + 1);
		}
		while (true) { /* Try placing within 10 attempts */
			int row = Math.abs(random.nextInt()) % 10;
			int col = Math.abs(random.nextInt()) % 10;
			int start = Math.abs(random.nextInt()) % shipSizes[index];
			boolean dir = (Math.abs(random.nextInt()) % 2 == 0);
			if (canPlace(row, col, shipSizes[index], start, dir)) {
				if (dir == false) {
					for (int i = row - start; i < row - start + shipSizes[index]; i++) {
						cells[i][col].placed = true;
					}
				} else {
					for (int i = col - start; i < col - start + shipSizes[index]; i++) {
						cells[row][i].placed = true;
					}
				}
				if (placeFrom(index + 1)) { /* Recursively try placing ships within the resulting grid */
					return true;
				} /* Going deeper into the recursion failed, undo this placement */
				if (dir == false) {
					for (int i = row - start; i < row - start + shipSizes[index]; i++) {
						cells[i][col].placed = false;
					}
				} else {
					for (int i = col - start; i < col - start + shipSizes[index]; i++) {
						cells[row][i].placed = false;
					}
				}
				return false;
			}
			tries++;
			if (tries >= 10) {
				return false;
			}
		}
	}
	
	/**
	 * The span starts start cells before the anchor and runs length cells, down rows when dir is
	 * false and across columns when true; for example row 5, start 2, length 4, dir false covers
	 * rows 3 to 6. Only the span itself is checked, not its neighbours.
	 */
	boolean canPlace(int row, int col, int length, int start, boolean dir) {
		if (isOpenCell(row, col) == false) {
			return false;
		}
		if (dir == false) {
			for (int i = row - start; i < row - start + length; i++) {
				if (isOpenCell(i, col) == false) {
					return false;
				}
			}
		} else {
			for (int i = col - start; i < col - start + length; i++) {
				if (isOpenCell(row, i) == false) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns row*10+col of the first state-1 cell not yet covered, scanning from row 0, or -1
	 * when every hit is covered.
	 */
	int findUnhitShipCell() {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				if (cells[i][j].state == 1 && cells[i][j].placed == false) {
					return i * 10 + j;
				}
			}
		}
		return -1;
	}
	
	int countShipCells() {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				if (cells[i][j].state == 1) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Open means on the board, state 0 or 1, and not already part of the guess.
	 */
	boolean isOpenCell(int row, int col) {
		return (row >= 0 && row < 10 && col >= 0 && col < 10 &&
				(cells[row][col].state == 0 || cells[row][col].state == 1) &&
				cells[row][col].placed == false);
	}
	
	/**
	 * Fires at the board cursor that autoAim positioned and returns shootAtCursor's result.
	 */
	public boolean takeShot() {
		return board.shootAtCursor();
	}
}
