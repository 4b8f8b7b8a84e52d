package com.velrerix.seabattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.LanguageTexts;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Battle grid that tracks ship placement, cursor position, and state for both player and enemy boards.
 */
public final class FleetBoard {

	/** Reference to main application */
	private GameLoop game;
	/** Number of ships of type 1 for this board */
	public byte battleshipCount;
	/** Number of ships of type 2 for this board */
	public byte cruiserCount;
	/** Number of ships of type 3 for this board */
	public byte destroyerCount;
	/** Number of ships of type 4 for this board */
	public byte submarineCount;
	/** Grid cell values corresponding to ship IDs or markers */
	public byte[][] grid;
	/** Collection of Ship instances associated to this board */
	public Vector ships;
	/** Pixel size of a single grid cell */
	public static int cellSize;
	/** Height of the header banner in pixels */
	public static int headerHeight;
	private Random random;
	/** Current cursor X position in pixels */
	public int cursorX;
	/** Current cursor Y position in pixels */
	public int cursorY;
	/** True if the last shot hit a ship */
	public boolean lastShotHit;
	/** Count of ships placed by type */
	public byte[] placedCounts;
	/** Number of ships still afloat on this board */
	private byte remainingShips;

	/** Creates an empty board bound to the supplied application. */
	public FleetBoard(GameLoop application) {
		game = application;
		ships = new Vector();
		grid = new byte[10][10];
		random = new Random(System.currentTimeMillis());
		placedCounts = new byte[4];
		// These statics are shared by every board, so each new board overwrites them from the same
		// images.
		cellSize = (GameLoop.gridImage.getWidth() / 10);
		headerHeight = GameLoop.bannerImage.getHeight();
	}

	/**
	 * Resets the board to its default state and optionally clears ship counters.
	 */
	public final void reset(boolean shipCounts) {
		lastShotHit = false;
		for (int index = 0; index < 4; ++index)
			placedCounts[index] = 0;

		// A value of -1 keeps allSunk false until setupFleet stores the real ship count.
		if (shipCounts)
			remainingShips = -1;
		ships.removeAllElements();
		byte col;
		for (byte row = 0; row < 10; ++row)
			for (col = 0; col < 10; ++col)
				grid[row][col] = 0;
		// The cursor starts on cell (4, 4).
		cursorX = cellSize * 4;
		cursorY = cellSize * 4 + headerHeight;
	}

	/**
	 * Loads ship placements from serialized data.
	 */
	public final synchronized void loadShips(Object payload) {
		if (game.getGameState().remotePlayer.isFinished())
			return;
		try {
			int remaining;
			DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[]) payload));
			// The payload is an int count followed by, per ship, a type byte, x and y ints, an
			// alignment byte and an id byte. A count of zero or less loads nothing. Any invalid
			// record stops the loop and leaves the ships read before it in place.
			for (remaining = input.readInt() - 1; remaining >= 0; --remaining) {
				byte shipType = input.readByte();
				int xPos = input.readInt();
				int yPos = input.readInt();
				byte alignment = input.readByte();
				byte shipId = input.readByte();
				if (shipType < 1 || shipType > 4 || !canPlaceType(shipType) || (alignment != 0 && alignment != 1) || shipId <= 0)
					break;
				Ship ship = addShip(shipType);
				ship.xPos = xPos;
				ship.yPos = yPos;
				ship.alignment = alignment;
				ship.shipId = shipId;
				// This undoes addShip, so placedCounts and the ship list stay as they were before
				// this record.
				if (!isFitting(ship)) {
					ships.removeElement(ship);
					--placedCounts[shipType - 1];
					break;
				}
				ship.setState((byte) 3);
				markShip(ship);
			}
		}
		catch (Exception e) {
		}
		// This runs even when the payload was truncated or rejected, because the exception above
		// is swallowed.
		game.getGameState().remotePlayer.markFinished();
	}

	/** Determines whether another ship of the given type can be added. */
	public final boolean canPlaceType(byte shipType) {
		switch (shipType) {
		case 1:
			if (placedCounts[0] == battleshipCount)
				return false;
			break;
		case 2:
			if (placedCounts[1] == cruiserCount)
				return false;
			break;
		case 3:
			if (placedCounts[2] == destroyerCount)
				return false;
			break;
		case 4:
			if (placedCounts[3] == submarineCount)
				return false;
		}

		// Types outside 1 to 4 are never refused here.
		return true;
	}

	/** 
	 * Creates a new ship instance for the given type and adds it to the board.
	 */
	public final Ship addShip(byte shipType) {
		// The id is scale(type) plus the count of this type before the increment, so ships of one
		// type get consecutive ids. The type must be 1 to 4, or the count index fails.
		Ship ship = new Ship(this, shipType, (byte) (Ship.scale(shipType) + placedCounts[shipType - 1]));
		++placedCounts[shipType - 1];
		ship.setState((byte) 1);
		ships.addElement(ship);
		return ship;
	}

	/** Reports whether all ships on this board have been sunk. */
	public final boolean allSunk() {
		return remainingShips == 0;
	}

	/**
	 * Determines whether a hit at the given position would sink the last remaining ship.
	 */
	public final boolean isSunkAt(int x, int y) {
		byte col = toColumn(x);
		byte row = toRow(y);
		boolean result = false;
		// This is true only when one ship is left and this cell is its last unhit one. For
		// example, a length-4 ship with 3 hits.
		if (grid[row][col] == 0)
			return false;
		if (remainingShips == 1) {
			Enumeration elements = ships.elements();
			while (elements.hasMoreElements()) {
				Ship ship = (Ship) elements.nextElement();
				if (ship.shipId == grid[row][col]) {
					if (ship.getHits() == ship.length - 1)
						return true;
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Fires at the current cursor cell, marking a miss or a hit.
	 */
	public final boolean fireAtCursor() {
		byte col = toColumn(cursorX);
		byte row = toRow(cursorY);
		if (grid[row][col] == 0) {
			grid[row][col] = 2;
			lastShotHit = false;
		}
		else {
			Enumeration elements = ships.elements();
			while (elements.hasMoreElements()) {
				Ship ship = (Ship) elements.nextElement();
				if (ship.shipId == grid[row][col])
					if (ship.registerHit())
						--remainingShips;
			}

			// A hit stores the negated ship id, so later code can tell a struck cell by its sign
			// while the id stays recoverable. Firing twice at the same cell would negate it back
			// to positive, so only fire where cursorOnEmptyCell holds.
			grid[row][col] = (byte) (grid[row][col] * -1);
			lastShotHit = true;
		}
		return lastShotHit;
	}

	/**
	 * Checks whether the board contains all ships required by the rules.
	 */
	public final boolean allPlaced() {
		if (battleshipCount == placedCounts[0] && cruiserCount == placedCounts[1] && destroyerCount == placedCounts[2])
			if (submarineCount == placedCounts[3])
				return true;
		return false;
	}

	/**
	 * Initializes the board according to the chosen fleet configuration.
	 */
	public final void setupFleet(byte fleetType) {
		switch (fleetType) {
		case 0:
			battleshipCount = 4;
			cruiserCount = 3;
			destroyerCount = 2;
			submarineCount = 1;
			break;
		case 1:
			battleshipCount = 4;
			cruiserCount = 4;
			destroyerCount = 1;
			submarineCount = 1;
			break;
		case 2:
			battleshipCount = 5;
			cruiserCount = 3;
			destroyerCount = 1;
			submarineCount = 1;
			break;
		case 3:
			battleshipCount = 5;
			cruiserCount = 3;
			destroyerCount = 1;
			submarineCount = 1;
		}

		// A fleetType other than 0 to 3 keeps the previous counts but still recomputes this total.
		// Fleet 0 gives 4+3+2+1 = 10.
		remainingShips = (byte) (battleshipCount + cruiserCount + destroyerCount + submarineCount);
	}

	/**
	 * Rotates each floating ship when the rotated ship stays on the board.
	 */
	public final void flipShips() {
		Enumeration elements = ships.elements();
		while (elements.hasMoreElements()) {
			Ship ship = (Ship) elements.nextElement();
			if (ship.getState() == 2)
				switch (ship.alignment) {
				case 0:
					// A vertical ship extends upward, so the top cell (row minus length plus 1)
					// must stay at row 0 or below it in index. Only bounds are checked here;
					// overlap is left to isFitting at placement.
					if (toRow(ship.yPos) - (ship.length - 1) >= 0)
						ship.alignment = 1;
					break;
				case 1:
					if (toColumn(ship.xPos) + (ship.length - 1) <= 9)
						ship.alignment = 0;
				}
		}

	}

	/**
	 * Moves the grid cursor in the indicated direction.
	 */
	public final void moveCursor(byte direction) {
		int newY = 0;
		int newX = 0;
		switch (direction) {
		// Direction codes are -4 right, -3 left, -2 down and -1 up. The cursor only moves when the
		// target cell is on the board. Because the cursor stays on cell boundaries, stepping left
		// of column 0 gives exactly -cellSize, which maps to column -1 and is rejected.
		case -4:
			newX = cursorX + cellSize;
			if (!isOutside(toRow(cursorY), toColumn(newX)))
				cursorX = newX;
			break;
		case -3:
			newX = cursorX - cellSize;
			if (!isOutside(toRow(cursorY), toColumn(newX)))
				cursorX = newX;
			break;
		case -2:
			newY = cursorY + cellSize;
			if (!isOutside(toRow(newY), toColumn(cursorX)))
				cursorY = newY;
			break;
		case -1:
			newY = cursorY - cellSize;
			if (!isOutside(toRow(newY), toColumn(cursorX)))
				cursorY = newY;
		}

	}

	/**
	 * Returns true when the cell under the cursor has not been shot yet, reading the AI player's board when playing the AI.
	 */
	public final boolean cursorOnEmptyCell() {
		// Against the AI the cell is read from the AI's board. A cell that is non-negative and not
		// 2 has not been fired at.
		byte cell;
		if (game.getGameState().remotePlayer instanceof AiPlayer)
			if ((cell = game.getGameState().remotePlayer.getBoard().grid[toRow(cursorY)][toColumn(cursorX)]) >= 0 && cell != 2)
				return true;
			else
				return false;
		if ((cell = grid[toRow(cursorY)][toColumn(cursorX)]) >= 0 && cell != 2)
			return true;
		return false;
	}

	/**
	 * Checks whether the ship can be moved one cell in the given direction.
	 */
	public final boolean canMoveShip(Ship ship, byte direction) {
		switch (ship.alignment) {
		case 0:
			switch (direction) {
			case -4:
				if (toColumn(ship.xPos) + (ship.length - 1) >= 9)
					return false;
				break;
			case -3:
				if (toColumn(ship.xPos) == 0)
					return false;
				break;
			case -2:
				if (toRow(ship.yPos) == 9)
					return false;
				break;
			case -1:
				if (toRow(ship.yPos) == 0)
					return false;
			}
			break;
		case 1:
			switch (direction) {
			case -4:
				if (toColumn(ship.xPos) >= 9)
					return false;
				break;
			case -3:
				if (toColumn(ship.xPos) == 0)
					return false;
				break;
			case -2:
				if (toRow(ship.yPos) >= 9)
					return false;
				break;
			case -1:
				// The top cell of a vertical ship is row minus length plus 1, and it must stay
				// above row 0 before moving up.
				if (toRow(ship.yPos) - (ship.length - 1) <= 0)
					return false;
			}
		}

		return true;
	}

	/**
	 * Moves all currently floating ships in the given direction when possible.
	 */
	public final void moveShips(byte direction) {
		Enumeration elements = ships.elements();
		while (elements.hasMoreElements()) {
			Ship ship = (Ship) elements.nextElement();
			// The bounds check runs for every ship, but only floating ships (state 2) move.
			if (canMoveShip(ship, direction) && ship.getState() == 2)
				switch (direction) {
				case -4:
					ship.setPosition(ship.xPos + cellSize, ship.yPos);
					break;
				case -3:
					ship.setPosition(ship.xPos - cellSize, ship.yPos);
					break;
				case -2:
					ship.setPosition(ship.xPos, ship.yPos + cellSize);
					break;
				case -1:
					ship.setPosition(ship.xPos, ship.yPos - cellSize);
				}
		}

	}

	/**
	 * Attempts to place the next floating ship onto the grid.
	 */
	public final boolean placeNextShip() {
		Ship ship;
		for (Enumeration elements = ships.elements(); elements.hasMoreElements();)
			if ((ship = (Ship) elements.nextElement()).getState() == 2 && isFitting(ship)) {
				ship.setState((byte) 3);
				markShip(ship);
				return true;
			}

		return false;
	}

	/**
	 * Writes the ship's id into the grid cells it covers.
	 */
	public final void markShip(Ship ship) {
		byte row = toRow(ship.yPos);
		byte col = toColumn(ship.xPos);
		byte length = ship.length;
		switch (ship.alignment) {
		// Alignment 0 runs right from the anchor cell and alignment 1 runs upward from it. The
		// ship must already pass isFitting, or the index goes past the grid.
		case 0:
			for (int offset = 0; offset < length; ++offset)
				grid[row][col + offset] = ship.shipId;

			break;
		case 1:
			for (int offset = 0; offset < length; ++offset)
				grid[row - offset][col] = ship.shipId;
		}

	}

	/**
	 * Converts a pixel Y coordinate into a grid row.
	 */
	public static final byte toRow(int rowCoord) {
		// Integer division truncates toward zero. For example, cellSize 24, headerHeight 40 and y
		// 88 give row (88-40)/24 = 2.
		return (byte) ((rowCoord - headerHeight) / cellSize);
	}

	/**
	 * Converts a pixel X coordinate into a grid column.
	 */
	public static final byte toColumn(int colCoord) {
		return (byte) (colCoord / cellSize);
	}

	/**
	 * Converts a column index into an X pixel coordinate.
	 */
	public static final int columnToX(byte col) {
		return col * cellSize;
	}

	/**
	 * Converts a row index into a Y pixel coordinate.
	 */
	public static final int rowToY(byte row) {
		return row * cellSize + headerHeight;
	}

	/**
	 * Determines whether the provided coordinates fall outside the board.
	 */
	public final boolean isOutside(int row, int col) {
		return row >= 10 || row < 0 || col >= 10 || col < 0;
	}

	/**
	 * Checks whether the ship lies fully on the board without touching another ship.
	 */
	public final boolean isFitting(Ship ship) {
		// Ships may not touch, even diagonally. The first loop requires every ship cell on the
		// board, and the second requires the surrounding rectangle to be all zero. For example, a
		// horizontal length-3 ship at row 4, column 2 checks rows 3 to 5 and columns 1 to 5. A
		// miss marker (2) or a hit (negative) also counts as occupied.
		byte row = toRow(ship.yPos);
		byte col = toColumn(ship.xPos);
		boolean free = true;
		switch (ship.alignment) {
		case 0:
			for (int offset = 0; offset < ship.length; ++offset)
				if (isOutside(row, col + offset))
					return false;

			for (int offset = -1; offset <= ship.length; ++offset) {
				if (!isOutside(row, col + offset) && grid[row][col + offset] != 0) {
					free = false;
					break;
				}
				if (!isOutside(row - 1, col + offset) && grid[row - 1][col + offset] != 0) {
					free = false;
					break;
				}
				if (!isOutside(row + 1, col + offset) && grid[row + 1][col + offset] != 0) {
					free = false;
					break;
				}
			}

			if (free)
				return true;
			break;
		case 1:
			int offset = 0;
			for (offset = 0; offset < ship.length; ++offset)
				if (isOutside(row - offset, col))
					return false;

			for (offset = -1; offset <= ship.length; ++offset) {
				if (!isOutside(row - offset, col) && grid[row - offset][col] != 0) {
					free = false;
					break;
				}
				if (!isOutside(row - offset, col - 1) && grid[row - offset][col - 1] != 0) {
					free = false;
					break;
				}
				if (!isOutside(row - offset, col + 1) && grid[row - offset][col + 1] != 0) {
					free = false;
					break;
				}
			}

			if (free)
				return true;
		}

		return false;
	}

	/**
	 * Draws the header banner and fleet status panel.
	 */
	public final void drawPanel(Graphics graphics) {
		// Anchor 20 is TOP|LEFT.
		graphics.drawImage(GameLoop.seaImage, 0, headerHeight, 20);
		graphics.drawImage(GameLoop.bannerImage, 0, headerHeight - 40, 20);
		graphics.setColor(0xffffff);
		graphics.drawImage(GameLoop.bannerImage, 0, headerHeight + 240, 20);
		graphics.drawImage(GameLoop.triangleImage, game.getCanvas().screenWidth - 23, game.getCanvas().screenHeight - 20, 20);
		// Font 64, 0, 8 is a proportional, plain, small font.
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.drawString(LanguageTexts.getText(106), 80, 6, 0);
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.drawImage(GameLoop.ship1Image, 5, 50 + 4, 20);
		// This shows how many ships of each type are still to be placed.
		graphics.drawString((new Byte((byte) (battleshipCount - placedCounts[0]))).toString(), 200, 54, 20);
		graphics.drawString("DM 34", 112, 54, 20);
		graphics.drawImage(GameLoop.ship2Image, 5, 100 + 5, 20);
		graphics.drawString((new Byte((byte) (cruiserCount - placedCounts[1]))).toString(), 200, 104, 20);
		graphics.drawString("FF 1088", 112, 104, 20);
		graphics.drawImage(GameLoop.ship3Image, 5, 150 + 5, 20);
		graphics.drawString((new Byte((byte) (destroyerCount - placedCounts[2]))).toString(), 200, 154, 20);
		graphics.drawString("FFG 53", 112, 154, 20);
		graphics.drawImage(GameLoop.ship4Image, 5, 200 + 5, 20);
		graphics.drawString((new Byte((byte) (submarineCount - placedCounts[3]))).toString(), 200, 204, 20);
		graphics.drawString("DD 794", 112, 204, 20);

		switch (game.getCanvas().cursor) {
		case 1:
			graphics.drawRect(0, 50 + 4, game.getCanvas().screenWidth - 10, 24);
			break;
		case 2:
			graphics.drawRect(0, 100 + 4, game.getCanvas().screenWidth - 10, 24);
			break;
		case 3:
			graphics.drawRect(0, 150 + 4, game.getCanvas().screenWidth - 10, 24);
			break;
		case 4:
			graphics.drawRect(0, 200 + 4, game.getCanvas().screenWidth - 10, 24);
		}
	}

	/**
	 * Draws the board for the specified rendering phase.
	 */
	public final void drawBoard(Graphics graphics, byte phase) {
		// Anchor 3 is HCENTER|VCENTER.
		graphics.drawImage(GameLoop.seaImage, game.getCanvas().screenWidth / 2, game.getCanvas().screenHeight / 2 + 4, 3);
		graphics.drawImage(GameLoop.gridImage, 0, 40, 20);
		graphics.drawImage(GameLoop.bannerImage, 0, 0, 20);
		graphics.setColor(0xffffff);
		graphics.drawImage(GameLoop.bannerImage, 0, 280, 20);
		graphics.drawImage(GameLoop.triangleImage, game.getCanvas().screenWidth - 23, game.getCanvas().screenHeight - 20, 20);
		graphics.setFont(Font.getFont(64, 0, 8));

		// Phase 4 skips the turn header and draws text 107 instead.
		if (phase != 4) {
			if (phase == 1 || phase == 2) {
				graphics.drawImage(GameLoop.userTurnImage, 100, 6, 20);
				graphics.drawImage(GameLoop.cpuTurnImage, 166, 6, 20);
			}
			else if (phase == 3) {
				graphics.drawImage(GameLoop.cpuTurnImage, 100, 6, 20);
				graphics.drawImage(GameLoop.userTurnImage, 166, 6, 20);
			}
			graphics.setFont(Font.getFont(64, 0, 0));
			graphics.drawString(game.getPlayerCanvas().remainingShips + "", 126, 6, 0);
			graphics.drawString(game.getOpponentCanvas().remainingShips + "", 192, 6, 0);
			graphics.setFont(Font.getFont(64, 0, 8));
		}

		for (byte row = 0; row < 10; ++row)
			for (byte col = 0; col < 10; ++col) {
				if (grid[row][col] == 2) {
					graphics.drawImage(GameLoop.splashImage, columnToX(col), rowToY(row), 20);
				}
			}
		switch (phase) {
		case 1:
			drawSetup(graphics);
			break;
		case 2:
			drawAiming(graphics);
			break;
		case 3:
			drawShips(graphics);
			break;
		case 4:
			graphics.setFont(Font.getFont(64, 0, 8));
			graphics.drawString(LanguageTexts.getText(107), 80, 6, 0);
			drawShips(graphics);
		}

	}

	/**
	 * Renders the ships in state 4 or 5 and the cursor.
	 */
	public final void drawSetup(Graphics graphics) {
		Enumeration elements = ships.elements();
		while (elements.hasMoreElements()) {
			Ship ship;
			if ((ship = (Ship) elements.nextElement()).getState() == 4 || ship.getState() == 5)
				drawShip(graphics, ship, (byte) 1);
		}

		graphics.drawImage(GameLoop.pointerImage, cursorX, cursorY, 20);
	}

	/**
	 * Renders the ships in state 4 or 5.
	 */
	public final void drawAiming(Graphics graphics) {
		Enumeration elements = ships.elements();
		while (elements.hasMoreElements()) {
			Ship ship;
			if ((ship = (Ship) elements.nextElement()).getState() == 4 || ship.getState() == 5)
				drawShip(graphics, ship, (byte) 2);
		}

	}

	/**
	 * Renders all ships, moving newly added ones to the start position.
	 */
	public final void drawShips(Graphics graphics) {
		Enumeration elements = ships.elements();
		while (elements.hasMoreElements()) {
			graphics.setFont(Font.getFont(64, 0, 8));
			Ship ship;
			if ((ship = (Ship) elements.nextElement()).getState() == 1) {
				// Drawing moves a ship from state 1 to floating (state 2) at cell (4, 4). A ship
				// from addShip becomes movable only after the first draw.
				ship.setPosition(cellSize * 4, cellSize * 4 + headerHeight);
				ship.setState((byte) 2);
			}
			drawShip(graphics, ship, (byte) 3);
		}

	}

	/**
	 * Draws a single ship in the specified board phase.
	 */
	public final void drawShip(Graphics graphics, Ship ship, byte phase) {
		byte alignment = ship.alignment;
		byte state = ship.getState();
		graphics.setColor(0xff0000);
		if (state == 4) {
			// A vertical ship is drawn with anchor 36 (BOTTOM|LEFT) at the bottom of its anchor
			// cell, so the image grows upward like the cells in markShip.
			if (alignment == 0)
				graphics.drawImage(ship.imageSunk, ship.xPos, ship.yPos, 20);
			else
				graphics.drawImage(ship.imageMiss, ship.xPos, ship.yPos + cellSize, 36);
		}
		else {
			if (phase == 3)
				if (alignment == 0) {
					graphics.drawImage(ship.imageFull, ship.xPos, ship.yPos, 20);
					if (state == 2)
						graphics.drawRect(ship.xPos, ship.yPos, ship.imageFull.getWidth(), ship.imageFull.getHeight());
				}
				else {
					graphics.drawImage(ship.imageHit, ship.xPos, ship.yPos + cellSize, 36);
					if (state == 2)
						graphics.drawRect(ship.xPos, ship.yPos - ship.imageFull.getWidth() + cellSize, ship.imageFull.getHeight(),
								ship.imageFull.getWidth());
				}
			byte length = ship.length;
			byte row = toRow(ship.yPos);
			byte col = toColumn(ship.xPos);
			// This walks the ship's cells in its own direction and draws a hit on each negative
			// cell.
			for (int offset = 0; offset < length; ++offset) {
				if(grid[row][col] < 0)
					graphics.drawImage(GameLoop.boomImage, columnToX(col), rowToY(row), 20);
				if (alignment == 0)
					++col;
				else
					--row;
			}

		}
	}

	/**
	 * Randomly positions fleets on the board for AI opponents or automatic setup.
	 */
	public final void autoPlace(StateThread task, byte phase) {
		random = new Random();
		// Seeding the other phase with double the time keeps two boards filled in the same
		// millisecond from getting the same layout.
		if (phase == 3)
			random.setSeed(System.currentTimeMillis());
		else
			random.setSeed(2L * System.currentTimeMillis());
		// Types are placed 4, 3, 2, then 1. The first failure stops the chain and skips the
		// completion handling.
		if (placeRandomly(submarineCount, (byte) 4, task) && placeRandomly(destroyerCount, (byte) 3, task)
				&& placeRandomly(cruiserCount, (byte) 2, task) && placeRandomly(battleshipCount, (byte) 1, task)) {
			byte result;
			if ((result = task.complete()) == 3) {
				game.getPlayerCanvas().reset(false);
				return;
			}
			// After setup finishes against a remote player, the local layout is sent as message 7.
			if (result == 4 && game.getGameState().remotePlayer instanceof RemotePlayer) {
				byte[] data = game.getGameState().localPlayer.getBoard().serialize();
				game.getGameState().sendMessage((byte) 7, data);
			}
		}
	}

	/**
	 * Places the given number of ships of one type at random positions.
	 */
	public final boolean placeRandomly(byte count, byte type, StateThread task) {
		byte attempts = 0;
		byte placed = 0;
		while (placed < count) {
			// When the task is asked to cancel, placement is abandoned and the ships placed so far
			// stay on the grid.
			if (task.isCancelRequested()) {
				game.getPlayerCanvas().reset(false);
				task.markCancelled();
				return false;
			}
			++placed;
			Object previous = null;
			byte row;
			byte col;
			byte alignment;
			Ship ship = addShip(type);
			do {
				// Math.abs of Integer.MIN_VALUE stays negative, so the row or column can come out
				// negative. isFitting rejects that as outside the board.
				row = (byte) (Math.abs(random.nextInt()) % 10);
				col = (byte) (Math.abs(random.nextInt()) % 10);
				alignment = (byte) (Math.abs(random.nextInt()) % 2);
				ship.setPosition(columnToX(col), rowToY(row));
				ship.alignment = alignment;
				++attempts;
			} while (!isFitting(ship) && attempts < 60);
			if (task.isCancelRequested()) {
				game.getPlayerCanvas().reset(false);
				task.markCancelled();
				return false;
			}
			// no fitting position was found within the allowed attempts
			if (!isFitting(ship)) {
				game.getPlayerCanvas().reset(false);
				task.setResult(-3);
				return false;
			}

			attempts = 0;
			ship.setState((byte) 3);
			markShip(ship);
		}
		return true;
	}

	/**
	 * Serializes the current ship layout for transmission to another player.
	 */
	public final byte[] serialize() {
		// The result is null when writing fails. Ships in every state are included, count first.
		byte[] result = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(buffer)).writeInt(ships.size());
			Enumeration elements = ships.elements();
			while (elements.hasMoreElements()) {
				((Ship) elements.nextElement()).writeTo(output);
			}

			result = buffer.toByteArray();
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Counts the ships in state 4 by type.
	 */
	public final byte[] countShipsByType() {
		// The counts are indexed by type minus 1.
		byte[] counts = new byte[4];
		Ship ship;
		for (Enumeration elements = ships.elements(); elements.hasMoreElements();)
			if ((ship = (Ship) elements.nextElement()).getState() == 4)
				if (ship.getType() == 1)
					++counts[0];
				else if (ship.getType() == 2)
					++counts[1];
				else if (ship.getType() == 3)
					++counts[2];
				else if (ship.getType() == 4)
					++counts[3];
		return counts;
	}

}
