/*
 * Holds one ship's type, grid position, alignment, id, hit count and state, together with the four
 * images chosen from its type. registerHit counts damage and sets the state, and writeTo
 * serializes the ship's placement.
 */
package com.velrerix.seabattle;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Ship {

	private byte type;
	public int xPos = -1;
	public int yPos = -1;
	private byte state = 1;
	public byte length;
	public byte alignment;

	public byte shipId;

	private byte hits;
	public Image imageFull;
	public Image imageHit;
	public Image imageSunk;
	public Image imageMiss;

	/** Creates a new instance of Ship */
	public Ship(FleetBoard parentBoard, byte shipType, byte originalInstanceNumberId) {
		type = shipType;
		shipId = originalInstanceNumberId;
		alignment = 0;
		// Types 1 to 4 give lengths 1 to 4. Any other type leaves length 0 and all four images
		// null.
		switch (type) {
			case 1:
				length = 1;
				imageFull = GameLoop.ship1Image;
				imageHit = GameLoop.ship1VerticalImage;
				imageSunk = GameLoop.ship1FlippedImage;
				imageMiss = GameLoop.ship1FlippedVerticalImage;
				break;

			case 2:

				length = 2;
				imageFull = GameLoop.ship2Image;
				imageHit = GameLoop.ship2VerticalImage;
				imageSunk = GameLoop.ship2FlippedImage;
				imageMiss = GameLoop.ship2FlippedVerticalImage;
				break;

			case 3:

				length = 3;
				imageFull = GameLoop.ship3Image;
				imageHit = GameLoop.ship3VerticalImage;
				imageSunk = GameLoop.ship3FlippedImage;
				imageMiss = GameLoop.ship3FlippedVerticalImage;
				break;

			case 4:

				length = 4;
				imageFull = GameLoop.ship4Image;
				imageHit = GameLoop.ship4VerticalImage;
				imageSunk = GameLoop.ship4FlippedImage;
				imageMiss = GameLoop.ship4FlippedVerticalImage;
				break;

		}

	}

	/**
	 * Multiplies by 10 in byte arithmetic. For example, 3 gives 30, but 13 gives 130, which wraps
	 * to -126.
	 */
	public static final byte scale(byte toScale) {
		byte scale = 10;

		return (byte) (toScale * scale);

	}

	public final void setState(byte newState) {
		state = newState;
	}

	public final byte getState() {
		return state;
	}

	public final byte getType() {
		return type;
	}

	public final void setPosition(int newX, int newY) {
		xPos = newX;
		yPos = newY;
	}

	public final byte getHits() {
		return hits;
	}

	/**
	 * For a ship of length 3, the first two hits set state 5 and return false. The third hit sets
	 * state 4 and returns true.
	 */
	public final boolean registerHit() {
		boolean sunk = false;
		hits++;

		if (hits == length) {
			setState((byte) 4);
			sunk = true;

		} else {
			setState((byte) 5);
		}

		return sunk;

	}

	/**
	 * Writes 11 bytes in this order: type, xPos, yPos, alignment and shipId. Length, state and
	 * hits are not written.
	 */
	public final void writeTo(DataOutputStream ds) throws Exception {
		ds.writeByte(type);
		ds.writeInt(xPos);
		ds.writeInt(yPos);
		ds.writeByte(alignment);
		ds.writeByte(shipId);

	}

	public final String toString() {
		return "Ship[" + "type=" + type + "," + "xPos=" + xPos + "," + "yPos=" + yPos + "," + "length=" + length + ","
				+ "alignment=" + alignment + "," + "shipId=" + shipId + "]";

	}

}
