/*
 * Forwards warning and severe messages to the root logger, whose threshold it sets to INFO, but
 * only while enabled is true.
 */
package com.siemens.ct.util.midp.logging;

public final class Log
{
   private static Logger logger = Logger.getLogger( "" );
   static {
      logger.setLevel( Level.INFO );
   }

   static boolean enabled;

   public static final void warning( String s )
   {
	   if ( enabled )
      
      logger.warning( s );
   }

   public static final void severe( String s )
   {
	   if ( enabled )
      logger.severe( s );
   }
}
