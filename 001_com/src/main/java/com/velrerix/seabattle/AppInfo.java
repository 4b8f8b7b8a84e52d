/*
 * Version strings, a field separator and the key names GameCanvas.sendInfoRequest uses to build
 * the platform table it sends to the peer device.
 */
package com.velrerix.seabattle;

public final class AppInfo {

	// versii na programata
	public static String versions[] = { "V.2.0.0.", "V.1.0.0.", "V.3.0.0." };

	public static String separator = "~#~";

	public static String jsrVersion = "1.0";

	public static String version = "V.2.0.0.";

	/**
	 * Built at class initialisation from separator and jsrVersion as they stand then, giving
	 * "JSR-82~#~1.0"; assigning either field later leaves it unchanged.
	 */
	public static String jsrSpec = "JSR-82" + AppInfo.separator + jsrVersion;

	// standartni kl4ove
	public static String keyVersion = "Version";

	public static String keyConfiguration = "Configuration";

	public static String keyProfile = "Profile";

	public static String keyCommunicationParams = "CommunicationParams";

	public static String keyLocale = "Locale";

	public static String keyScreensize = "Screensize";

}
