/*
 * Provides static warning and severe calls that reach the root Logger only after configure has
 * enabled logging. Until configure is called, or when logto is null or "no", or loglevel is "off",
 * every call is dropped. configure chooses the outputs and the root threshold from the two
 * strings.
 */
package com.siemens.ct.util.midp.logging;

public class Log {
	
	private static Logger rootLogger = Logger.getLogger("");
	static boolean enabled;
	
	static{
		rootLogger.setLevel(Level.INFO);
	}
	
	public static void configure(String logto, String loglevel){
		
		if( logto == null  || logto.equals("no") || ( loglevel != null && loglevel.equals("off") ) ){
			enabled = false;
			return;
		}
		enabled = true;
		
		// Logger's stdout flag starts true, so "file" alone still prints to stdout as well.
		if( logto.equals("stdout") || logto.equals("both") )
			rootLogger.setStdout(true);
		if( logto.equals("file") || logto.equals("both") )
			rootLogger.setFile(true);
		
		
		// A null loglevel leaves logging enabled but sets the level to OFF. An unknown string
		// keeps the current level, which is INFO from the static block.
		if( loglevel == null || loglevel.equals("off") )
			rootLogger.setLevel(Level.OFF);
		else{
			if( loglevel.equals("fine") )
				rootLogger.setLevel(Level.FINE);
			else if( loglevel.equals("info") )
				rootLogger.setLevel(Level.INFO);
			else if( loglevel.equals("warning") )
				rootLogger.setLevel(Level.WARNING);
			else if( loglevel.equals("severe") )
				rootLogger.setLevel(Level.SEVERE);
		}	
	}
	
	public static final void warning(String msg){
		if(enabled)
			rootLogger.warning(msg);
	}
	
	public static final void severe(String msg){
		if(enabled)
			rootLogger.severe(msg);
	}

}
