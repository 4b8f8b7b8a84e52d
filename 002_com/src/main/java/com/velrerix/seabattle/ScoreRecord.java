package com.velrerix.seabattle;

/**
 * The player's entry at the online score service: the nickname it is registered under, and the
 * record store that keeps the top list the service sent (read by MmsSender.loadHighScores).
 */
public class ScoreRecord
{
  public static String playerName = "";

  public static String recordName = "OnlineScores";
}
