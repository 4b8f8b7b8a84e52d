/*
 * Picks the computer's next shot on the player's board. It rebuilds a private 10x10 copy of that
 * board, rules out the cells around ships in state 4, and lays hypothetical ships over what is
 * left. chooseTarget drives each turn: it copies the board into grid and calls
 * placeRemainingShips. It then moves the player canvas cursor to a marked cell beside a marked
 * hit, or to a random marked cell when there are no hits. The helpers share grid, shipLengths,
 * shipCount and random, and rely on placeRemainingShips having filled shipLengths and cleared
 * every mark first.
 */
package com.velrerix.seabattle;

import java.util.Random;
import java.util.Vector;

public final class AiPlayer extends Player2
{
	public AiPlayer(GameLoop game) {
		super(game);

		for (int i = 0; i < 10; i++) {
			for (int k = 0; k < 10; k++) {
				// Every cell gets its object here because chooseTarget and the helpers only write
				// value and marked in place and never allocate cells.
				grid[i][k] = new Cell();
			}
		}
	}
	/**
	 * Estructura para marcar datos de cada celda.
	 */
	private static final class Cell {
		/**
		 * chooseTarget sets this. Board values below 10 are copied and values of 10 or more become
		 * 0. A negative value becomes 1 when its ship is not in state 4. A 0 next to a cell that
		 * stays negative becomes 2. isCellFree treats only 0 and 1 as open.
		 */
		byte value; //informa si la celda esta halla sido tocada o no
		/**
		 * True while a hypothetical ship laid by placeRemainingShips or placeShipFrom covers the
		 * cell; every mark is cleared at the start of placeRemainingShips.
		 */
		boolean marked;
	}
	
	 public final boolean receiveShot() {
	        return board.fireAtCursor();
	    }

	 public static int timeLimit=1600;
	Cell[][] grid = new Cell[10][10]; // grilla general.
	/**
	 * One length per ship not in state 4, in the order of the ships vector, with room for 15. An
	 * entry set to 0 is a ship already laid over the hits, and placeShipFrom skips it.
	 */
	byte[] shipLengths = new byte[15]; // longitud de cada barco.
	Random random = new Random(); // generador de numeros aleatorios.
	/**
	 * Count of valid entries in shipLengths; random ship indices are taken modulo this value.
	 */
	int shipCount = 0;

	/**
	 * worker.complete runs on every path, including when the guess throws because no ship is left.
	 */
	public final void chooseTarget(GameLoop2 worker)
	{
		try
		{
			int i = 0;
			int k = 0;
			int z = 0;
			int count = 0;

			Vector ships = game.getPlayerCanvas().ships;
			byte[][] tempgrid = game.getPlayerCanvas().grid;

			//copiando grilla local
			for (i = 0; i < 10; i++) {
				for (z = 0; z < 10; z++) {
					if (tempgrid[i][z]<10) {
						grid[i][z].value = tempgrid[i][z];

						if (grid[i][z].value < 0)
						{
							// The ship is found by a shipId equal to the absolute cell value. If
							// it is not in state 4 the cell becomes a plain hit (1). Otherwise, or
							// when no ship matches, the cell stays negative and is fenced off
							// below.
							for (k = 0; k < ships.size(); k++)
							{
								Ship ship;
								if ( (ship = (Ship) ships.elementAt(k)).shipId == Math.abs(grid[i][z].value))
								{
									if (ship.getState() != 4)
									{
										grid[i][z].value = 1;
									}
									break;
								}
							}
						}
					}
					else
					{
						grid[i][z].value = 0;
					}
				}
			}

			//marcando fuera de los barcos muertos
			for (i = 0; i < 10; i++)
			{
				for (z = 0; z < 10; z++)
				{
					if (grid[i][z].value < 0)
					{
						// Turns every open cell (0) in the 3x3 block around a negative cell,
						// diagonals included, into 2, so no hypothetical ship may touch it; the
						// bounds test skips cells off the board.
						for (k = -1; k < 2; k++) { // y+1, y-1
							for (count = -1; count < 2; count++) { // x+1 , x-1
								if (i +k >= 0 && i +k < 10 && z +count >= 0 && z + count < 10)
								{
									if (grid[i + k][z + count].value == 0)
									{
										grid[i + k][z + count].value = 2;
									}
								}
							}
						}
					}
				}
			}

			// indicar barcos restantes
			placeRemainingShips();
			//buscar marcas/hits de barcos enemigos y seguirlos
			count = countHits();
			if (count > 0)
			{
				for (z = 0; z < 10; z++)
				{
					for (i = 0; i < 10; i++)
					{
						// Picks the first cell in row order that is marked, is not a hit, and has
						// a marked hit directly north, south, west or east. Example: a ship laid
						// over hits (3,4),(3,5) as row 3, columns 3..5 gives target (3,3). If
						// nothing matches, the cursor stays where it was.
						if (grid[z][i].marked == true && grid[z][i].value != 1)
						{ //buscar vecinos
							if (
								(z > 0 && grid[z - 1][i].value == 1 && grid[z - 1][i].marked == true) || // norte
								(z < 9 && grid[z + 1][i].value == 1 && grid[z + 1][i].marked == true) || // sur
								(i > 0 && grid[z][i - 1].value == 1 && grid[z][i - 1].marked == true) || // oeste
								(i < 9 && grid[z][i + 1].value == 1 && grid[z][i + 1].marked == true)) // este
							{
								game.getPlayerCanvas().cursorY = FleetBoard.rowToY((byte)z);
								game.getPlayerCanvas().cursorX = FleetBoard.columnToX((byte)i);
								// Pushing both counters past 9 ends the two loops right after the
								// first match.
								z=10000;
								i=10000;
							}
						}
					}
				}
			}
			else
			{ // adivinar si no se tienen resultados
				// Repeats until it draws a marked cell, which relies on placeShipFrom having laid
				// out the remaining fleet in placeRemainingShips.
				do
				{
					z = Math.abs(random.nextInt()) % 10;
					i = Math.abs(random.nextInt()) % 10;
				}while( !grid[z][i].marked);
				game.getPlayerCanvas().cursorY = FleetBoard.rowToY((byte)z);
				game.getPlayerCanvas().cursorX = FleetBoard.columnToX((byte)i);
			}

			worker.complete();
		}
		catch (Exception e)
		{
			worker.complete();
		}
	}

	/**
	 * Collects the ships not in state 4, clears all marks, then tries to lay one random ship
	 * across every current hit. Each try takes a random ship longer than the hit count, with a
	 * random offset and direction at the first unmarked hit. It keeps the layout only when no
	 * unmarked hit remains, otherwise undoes it, and it zeroes the kept ship's length. Example:
	 * hits (3,4),(3,5), length 3, offset 1, horizontal covers columns 3..5 and is kept.
	 */
	final void placeRemainingShips() throws Exception
	{
		shipCount = 0;
		Vector ships = game.getPlayerCanvas().ships;
		for (int i = 0; i < ships.size(); i++)
		{
			Ship ship;
			if ( (ship = (Ship) ships.elementAt(i)).getState() != 4)
			{
				shipLengths[shipCount] = ship.length;
				shipCount++;
			}
		}

		if (shipCount <= 0)
		{
			// This fires when every ship is in state 4; chooseTarget catches it.
			throw new Exception("Game is already up");
		}

		//limpiar marcas
		for (int i = 0; i < 10; i++)
		{
			for (int k = 0; k < 10; k++)
			{
				grid[i][k].marked = false;
			}
		}

		int count = countHits();
		int firstHit = findFirstHit();

		random.setSeed(System.currentTimeMillis());

		while (firstHit >= 0)
		{
			int i = Math.abs(random.nextInt()) % this.shipCount;
			if (shipLengths[i] <= count)
			{
				continue;
			}

			// firstHit is row*10+column, so 34 decodes to row 3, column 4.
			int y = firstHit / 10;
			int x = firstHit % 10;

			int v = Math.abs(random.nextInt()) % shipLengths[i];
			boolean h = (Math.abs(random.nextInt()) % 2 == 0);
			if (canPlaceShip(y, x, shipLengths[i], v, h))
			{
				if (h == false)
				{
					for (int k = y - v; k < y - v + shipLengths[i]; k++)
					{
						grid[k][x].marked = true;
					}
				}
				else
				{
					for (int k = x - v; k < x - v + shipLengths[i]; k++)
					{
						grid[y][k].marked = true;
					}
				}
				firstHit = findFirstHit();

				if (firstHit < 0)
				{
					shipLengths[i] = 0;
				}
				else
				{
					if (h == false)
					{
						for (int k = y - v; k < y - v + shipLengths[i]; k++)
						{
							grid[k][x].marked = false;
						}
					}
					else
					{
						for (int k = x - v; k < x - v + shipLengths[i]; k++)
						{
							grid[y][k].marked = false;
						}
					}
				}
			}
		}

		if (count <= 0)
		{
			// placeShipFrom can fail on an unlucky draw but restores the marks it set, so it is
			// simply called again from the first ship.
			while ( !placeShipFrom(0))
			{
			}
		}

	}

	/**
	 * Backtracking layout from shipIndex onward. Up to 10 random draws are tried; the first that
	 * fits is marked and the later ships are placed recursively. If those fail, this ship's marks
	 * are removed and false is returned without trying another draw, which leaves grid as it was.
	 */
	final boolean placeShipFrom(int shipIndex)
	{
		int i = 0;
		int k = 0;
		int x = 0;
		int d = 0;
		int y = 0;
		boolean horizontal = false;

		if (shipIndex >= shipCount)
		{
			return true; //No remaining ships to place
		}

		if (shipLengths[shipIndex] <= 0)
		{
			return placeShipFrom(shipIndex + 1); //Ship already placed over the hits
		}

		do
		{
			y = Math.abs(random.nextInt()) % 10;
			x = Math.abs(random.nextInt()) % 10;
			// d is the part of the ship that sits on (y,x), so the ship spans y-d to y-d+length-1,
			// or the same in columns. With length 4 and d 1 at row 5 it covers rows 4..7.
			d = Math.abs(random.nextInt()) % shipLengths[shipIndex];
			horizontal = (Math.abs(random.nextInt()) % 2 == 0);
			if (canPlaceShip(y, x, shipLengths[shipIndex], d, horizontal))
			{
				if (horizontal == false)
				{
					for (k = y - d; k < y - d + shipLengths[shipIndex]; k++)
					{
						grid[k][x].marked = true;
					}
				}
				else
				{
					for (k = x - d; k < x - d + shipLengths[shipIndex]; k++)
					{
						grid[y][k].marked = true;
					}
				}
				if (placeShipFrom(shipIndex + 1))
				{
					return true;
				}
				else
				{
					if (horizontal == false)
					{
						for (k = y - d; k < y - d + shipLengths[shipIndex]; k++)
						{
							grid[k][x].marked = false;
						}
					}
					else
					{
						for (k = x - d; k < x - d + shipLengths[shipIndex]; k++)
						{
							grid[y][k].marked = false;
						}
					}
					return false;
				}
			}
			i++;
		}
		while (i < 10);

		return false;
	}

	/**
	 * True when (y,x) and each cell of the span that starts offset cells before it pass
	 * isCellFree. The span may not leave the board, cover a ruled-out cell or overlap another
	 * marked ship.
	 */
	final boolean canPlaceShip(int y, int x, int length, int offset, boolean horizontal)
	{
		int i = 0;
		if (isCellFree(y, x) == false)
			return false;

		if (horizontal == false)
		{
			for (i = y - offset; i < y - offset + length; i++)
			{
				if (isCellFree(i, x) == false)
					return false;
			}
		}
		else
		{
			for (i = x - offset; i < x - offset + length; i++)
			{
				if (isCellFree(y, i) == false)
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first unmarked hit in row order, encoded as row*10+column, or -1 once every hit
	 * is covered.
	 */
	final int findFirstHit()
	{
		for (int i = 0; i < 10; i++)
		{
			for (int k = 0; k < 10; k++)
			{
				if (grid[i][k].value == 1 && !grid[i][k].marked)
					return i * 10 + k;
			}
		}
		return -1;
	}

	/**
	 * Counts hits whether they are marked or not.
	 */
	final int countHits()
	{
		int r = 0;
		for (int i = 0; i < 10; i++)
		{
			for (int k = 0; k < 10; k++)
			{
				if (grid[i][k].value == 1)
				{
					r++;
				}
			}
		}
		return r;
	}

	final boolean isCellFree(int y, int x)
	{
		if (y < 0 || y >= 10)
			return false;
		if (x < 0 || x >= 10)
			return false;
		// Hits (1) can lie under a hypothetical ship, but fenced (2), negative and other values
		// cannot.
		if ( (grid[y][x].value == 0 || grid[y][x].value == 1) == false)
			return false;
		if (grid[y][x].marked)
			return false;
		return true;
	}


}
