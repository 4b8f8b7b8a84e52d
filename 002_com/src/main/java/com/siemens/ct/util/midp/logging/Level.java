/*
 * Defines the five logging severities as constants, each pairing a rank with a bracketed label
 * that toString returns; the private constructor allows no others.
 */
package com.siemens.ct.util.midp.logging;

public class Level {

	public static final Level FINE = new Level(1, "FINE");
	public static final Level INFO = new Level(2, "INFO");
	public static final Level WARNING = new Level(3, "WARNING");
	public static final Level SEVERE = new Level(4, "SEVERE");
	/**
	 * Ranked far above SEVERE's 4.
	 */
	public static final Level OFF = new Level(100, "OFF");

	private int value;
	private String label;

	private Level(int value, String label){
		this.value = value;
		// Stored bracketed, so a log line reads "[INFO] message".
		this.label = "[" + label + "]";
	}

	public int value(){
		return value;
	}

	public String toString(){
		return label;
	}
}
