package com.velrerix.seabattle;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class Ship
{
  private byte type;
  public int xPos = -1;
  public int yPos = -1;
  private byte state = 1;
  public byte length;
  public byte alignment;
  public byte shipId;

  private byte hits;

  public Image sprite;
  public Image hitSprite;
  public Image missSprite;
  public Image sunkSprite;

  public Ship(ShipBoard paramShipBoard, byte paramByte1, byte paramByte2)
  {
    type = paramByte1;
    shipId = paramByte2;
    alignment = 0;

    switch (type)
    {
    case 1:
      length = 1;
      sprite = GameEngine.ship1Image;
      hitSprite = GameEngine.ship1VImage;
      missSprite = GameEngine.ship1DImage;
      sunkSprite = GameEngine.ship1DVImage;
      break;
    case 2:
      length = 2;
      sprite = GameEngine.ship2Image;
      hitSprite = GameEngine.ship2VImage;
      missSprite = GameEngine.ship2DImage;
      sunkSprite = GameEngine.ship2DVImage;
      break;
    case 3:
      length = 3;
      sprite = GameEngine.ship3Image;
      hitSprite = GameEngine.ship3VImage;
      missSprite = GameEngine.ship3DImage;
      sunkSprite = GameEngine.ship3DVImage;
      break;
    case 4:
      length = 4;
      sprite = GameEngine.ship4Image;
      hitSprite = GameEngine.ship4VImage;
      missSprite = GameEngine.ship4DImage;
      sunkSprite = GameEngine.ship4DVImage;
    }
  }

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

  public void setPosition(int paramInt1, int paramInt2)
  {
    xPos = paramInt1;
    yPos = paramInt2;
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
