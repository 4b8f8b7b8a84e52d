/*
 * Holds one ship: its type, grid position, alignment, id, hit count and a state byte, plus the
 * four sprites chosen by type. registerHit counts hits against length and updates the state, and
 * write serialises the placement fields.
 */
package com.velrerix.seabattle;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class Ship
{
  private byte type;
  /**
   * -1 until setPosition is called.
   */
  public int xPos = -1;
  public int yPos = -1;
  private byte state = 1;
  public byte length;
  public byte alignment;
  public byte shipId;

  private byte hits;

  public Image sprite;
  public Image verticalSprite;
  public Image sunkSprite;
  public Image sunkVerticalSprite;

  public Ship(ShipBoard board, byte type, byte shipId)
  {
    this.type = type;
    this.shipId = shipId;
    alignment = 0;

    // Length equals type for types 1 to 4. Any other type leaves length 0 and all four sprites
    // null.
    switch (type)
    {
    case 1:
      length = 1;
      sprite = GameEngine.ship1Image;
      verticalSprite = GameEngine.ship1VImage;
      sunkSprite = GameEngine.ship1DImage;
      sunkVerticalSprite = GameEngine.ship1DVImage;
      break;
    case 2:
      length = 2;
      sprite = GameEngine.ship2Image;
      verticalSprite = GameEngine.ship2VImage;
      sunkSprite = GameEngine.ship2DImage;
      sunkVerticalSprite = GameEngine.ship2DVImage;
      break;
    case 3:
      length = 3;
      sprite = GameEngine.ship3Image;
      verticalSprite = GameEngine.ship3VImage;
      sunkSprite = GameEngine.ship3DImage;
      sunkVerticalSprite = GameEngine.ship3DVImage;
      break;
    case 4:
      length = 4;
      sprite = GameEngine.ship4Image;
      verticalSprite = GameEngine.ship4VImage;
      sunkSprite = GameEngine.ship4DImage;
      sunkVerticalSprite = GameEngine.ship4DVImage;
    }
  }

  /**
   * The product is cast to byte, so inputs above 12 wrap: 13 gives 130, which is stored as -126.
   */
  public static byte scaleByTen(byte paramByte)
  {
    return (byte)(paramByte * 10);
  }

  public void setState(byte paramByte)
  {
    state = paramByte;
  }

  public byte getState()
  {
    return state;
  }

  public byte getType()
  {
    return type;
  }

  public void setPosition(int x, int y)
  {
    xPos = x;
    yPos = y;
  }

  public byte getAlignment()
  {
    return alignment;
  }

  public void setAlignment(byte paramByte)
  {
    alignment = paramByte;
  }

  public byte getLength()
  {
    return length;
  }

  public byte getShipId()
  {
    return shipId;
  }

  /**
   * For a length-3 ship, the first two hits set state 5 and return false, and the third sets state
   * 4 and returns true.
   */
  public boolean registerHit()
  {
    ++hits;
    if (hits == length)
    {
      setState((byte)4);
      return true;
    }
    setState((byte)5);
    return false;
  }

  /**
   * Writes 11 bytes: type, xPos and yPos as 4-byte ints, alignment and shipId. Length, state and
   * hits are not included.
   */
  public void write(DataOutputStream paramDataOutputStream)
    throws Exception
  {
    paramDataOutputStream.writeByte(type);

    paramDataOutputStream.writeInt(xPos);

    paramDataOutputStream.writeInt(yPos);

    paramDataOutputStream.writeByte(alignment);

    paramDataOutputStream.writeByte(shipId);
  }

  public String toString()
  {
    return new StringBuffer().append("Ship[type=").append(type).append(",").append("xPos=").append(xPos).append(",").append("yPos=").append(yPos).append(",").append("length=").append(length).append(",").append("alignment=").append(alignment).append(",").append("shipId=").append(shipId).append("]").toString();
  }
}
