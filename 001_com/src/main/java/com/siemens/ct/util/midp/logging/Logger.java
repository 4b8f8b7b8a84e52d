/*
 * Keeps a static table of named loggers, with a root under the empty name, and emits the messages
 * that pass a level threshold. isLoggable climbs from a logger through getParent, which resolves
 * the parent again from the dotted name once the table has grown, and the first logger in that
 * chain with a level set decides. log builds one line from the message and several prefixes, then
 * prints it, appends it to a file opened on first use, or both, as four static switches select.
 */
package com.siemens.ct.util.midp.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Logger
{
   
   private final static Hashtable loggers = new Hashtable();
   
   /**
    * Static switches read by log for every logger: console output, file output, a thread-name
    * prefix and a time prefix.
    */
   private static boolean console = false;
   private static boolean fileLogging = false;
   private static boolean threadNames = false;
   private static boolean timestamps = false;

   private final static Logger root;
   static
   {
      root = new Logger( "" );
      loggers.put( "", root );
      // With no parent, root ends the chain that isLoggable walks; setParent also records the
      // table size, which is 1 at this point.
      root.setParent( null );
      root.setLevel( Level.WARNING );
   }

   /**
    * Each logger's first file write opens "Log<millis>.txt" in this folder, giving one file per
    * logger.
    */
   private String fileUrl = "file:///fs/";
   private FileConnection file = null;
   private long startTime;  
   private OutputStream out = null;
   private StringBuffer buffer = null;

   private Level level;
   private String name;
   private Logger parent;
   /**
    * Table size at the last setParent; getParent compares it with the current size.
    */
   private int knownLoggerCount;
   private int indent = 0;

   private Logger( final String name )
   {
      this.name = name;
      this.startTime = System.currentTimeMillis();
   }

   // Walks up the dotted name until a registered logger is found; falls back to the root logger.
   private Logger findAncestor( final String name )
   {
      Logger ancestor;
      String currentName;
      currentName = name;
      int i;
      // Root and unnamed loggers get no ancestor, which ends isLoggable's walk.
      if ( (currentName == null) || (currentName.length() == 0) )
         return null;
      else
         synchronized ( loggers )
         {
            {
               while ( true )
               {
                  // Example for "a.b.c": "a.b" is tried, then "a"; if neither is registered, "a"
                  // has no dot and root is returned.
                  i = currentName.lastIndexOf( '.' );
                  if ( i < 0 )
                  {
                     ancestor = root;
                     break;
                  }
                  String part = currentName.substring( 0, i );
                  ancestor = (Logger) loggers.get( part );
                  if ( ancestor == null )
                  {
                     currentName = part;
                  }
                  else
                  {
                     break;
                  }
               }
            }
            return ancestor;
         }
   }
   
   public final Level getLevel()
   {
      return this.level;
   }
   
   public static final synchronized Logger getLogger( final String name )
   {
      Logger result;
      result = (Logger) loggers.get( name );
      // A new logger has no level, so it defers to its ancestors in isLoggable.
      if ( result == null )
      {
         result = new Logger( name );
         loggers.put( name, result );
      }
      return result;
   }
   
   public final Logger getParent()
   {
      // The parent is looked up again whenever loggers were added since the last lookup.
      if (loggers.size() != this.knownLoggerCount)
      {
         this.setParent( this.findAncestor( this.name ) );
      }
      return this.parent;
   }
   
   public final boolean isLoggable( final Level level )
   {
      if ( level == null )
      {
         return false;
      }
      else
      {
         // Example: a logger with no level under root at INFO (2) passes WARNING (3) and refuses
         // FINE (1), since root holds the first level found; a level set on the logger itself
         // would override root's.
         for ( Logger current = this; current != null; current = current.getParent() )
         {
            Level currentLevel;
            currentLevel = current.getLevel ();
            if ( currentLevel != null )
            {
               // OFF is matched by identity, so even a message logged at OFF is refused.
               if ( currentLevel == Level.OFF )
               {
                  return false;
               }
               else if( level.getValue() >= currentLevel.getValue() )
               {
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
      }
      // Reached only when no logger in the chain has a level, so nothing is emitted.
      return false;
   }
   
   public final void log( final Level level, final String message )
   {
      this.log( level, message, null );
   }
   
   public final synchronized void log( Level level, final String message, final Throwable exception )
   {
      if ( level == null )
      {
         level = Level.FINE;
      }
      if ( !this.isLoggable( level ) )
      {
         return;
      }
      else
      {
         String msg = message;
         if ( this.buffer == null )
         {
            this.buffer = new StringBuffer( 5000 );
         }
         else
         {
            this.buffer.delete( 0, buffer.length() );
         }
         if ( exception != null )
         {
            msg = message + " " + exception;
         }

         
         if ( threadNames )
         {
            msg = Thread.currentThread().getName() + " " + msg;
         }
         
         // Each prefix is put in front of the text so far, so with every switch on a line reads
         // "45  [ 1024 ] [INFO] main text": time, free memory, level, thread name, message.
         msg = level + " " + msg;
         
         msg = " [ " + Runtime.getRuntime().freeMemory() + " ] " + msg;
         
         if ( timestamps )
         {
            long relativeTime = System.currentTimeMillis() - startTime;
            msg = relativeTime + " " + msg;
         } 
         
         if ( console )
         {
            System.out.println( msg );
         }
         if ( fileLogging )
         {
            // The tab indent and CRLF ending go only to the file; the console line printed above
            // has neither.
            for ( int i = 0; i < this.indent; i++ )
            {
               msg = "\t" + msg;
            }
            msg = msg + "\r\n";
            try
            {
               // Opened only while out is still null; once a stream exists, every later message of
               // this logger reuses it.
               if ( this.out == null )
               {
                  String url = fileUrl + "Log" + System.currentTimeMillis() + ".txt";
                  file = (FileConnection) Connector.open( url, Connector.READ_WRITE );
                  if ( file.exists() )
                  {
                     file.delete();
                  }
                  file.create();                                      
                  out = file.openOutputStream();
               }
               out.write( msg.getBytes() );  
               // Flushed after every line so each message reaches the file without waiting for
               // more output.
               out.flush();
              
            } 
            catch ( IOException e )
            {
               // Write errors are only printed; the message is lost and the caller is not told.
               System.out.println( "Error writing log to file: " + e );
               // A file opened without a stream is closed, so the next message opens a new one.
               if ( this.out == null && file != null )
               {
                  try { file.close(); } catch ( IOException e2 ) {}
                  file = null;
               }
            }
         }
      }
   }
   
   public final void setLevel( final Level level )
   {
      this.level = level;

   }
   
   public final void setParent( final Logger parent )
   {
      this.parent = parent;
      // Recording the size lets getParent skip findAncestor until another logger is registered.
      this.knownLoggerCount = loggers.size();
   }
   
   public final void severe( final String msg )
   {
      this.log( Level.SEVERE, msg );

   }
   
   public final void warning( final String msg )
   {
      this.log( Level.WARNING, msg );

   }
}
