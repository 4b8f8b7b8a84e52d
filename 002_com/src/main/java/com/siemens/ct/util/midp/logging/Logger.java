package com.siemens.ct.util.midp.logging;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * Named loggers are kept in a static registry and find their parent by dotted name. The output
 * flags are static, so every logger shares them.
 */
public class Logger {

    /**
     * Name to Logger mappings.
     */
    private static Hashtable registry = new Hashtable();

    /**
     * These flags are static. Calling setStdout or setFile on any instance changes output for all
     * loggers.
     */
    private static boolean toStdout = true;

    private static boolean toFile  = false;

    private static boolean traceEnabled = false;

    private static boolean showElapsed = false;

    /**
     * Root of the hierarchy. All registered Loggers are decendents of root.
     */
    private static Logger root = new Logger("");

    /**
     * This is the base directory. The first file write opens "Log<millis>.txt" in it.
     */
    private String logFilePath = "file:///0:/java/jam/Games/SeaBattle/";

    private FileConnection fc = null;

    private OutputStream os = null;

    private StringBuffer buffer = null;

    /**
     * The time at which this Logger was created.
     */
    private long startTime;

    /**
     * Minimum level for this Logger. Messages below this level
     * do not produce entries in the log.
     */
    private Level level;

    /**
     * The name of this Logger.
     */
    private String name;

    /**
     * This Logger's ancestor.
     */
    private Logger parent;

    /**
     * Number of known Loggers when parent was determined.
     */
    private int knownLoggerCount;

    private int indent = 0;

    static {
        // The root has to be registered here so that getLogger("") returns this same instance and
        // no second root is made.
        registry.put("", root);
        root.setParent((Logger) null);
        root.setLevel(Level.WARNING);
    }

    private Logger(String name){
        this.name = name;
        startTime = System.currentTimeMillis();
    }
     
    /**
     * Return the first ancestor of Logger with name.
     */
    private Logger findAncestor(String name){
        // The empty name is the root, which has no ancestor.
        if(name == null || name.length() == 0)
            return null;
        
        Logger ancestor;

        synchronized(registry){
            while(true){
                // Names are trimmed from the right until one is registered. For "a.b.c" it tries
                // "a.b", then "a", then falls back to root.
                int idx = name.lastIndexOf('.');
                if(idx < 0){
                    ancestor = root;
                    break;
                }
                String parentName = name.substring(0, idx);
                ancestor = (Logger) registry.get(parentName);
                if(ancestor != null) break;
                name = parentName;
            } // end while
        } // end synchronized

        return ancestor;
    
    }
    
    /**
     * Return the level threshold for this Logger.
     */
    public Level getLevel(){
        return level;
    }
    
    /**
     * Returns the <tt>Logger</tt> named <tt>name</tt>.
     */
    public static synchronized Logger getLogger(String name) {
    Logger logger = (Logger) registry.get(name);
    if(logger == null){
        logger = new Logger(name);
        registry.put(name, logger);
    }
    return logger;
    }

    /**
     * Returns this Logger's parent or null if this is the root.
     */
    public Logger getParent(){
        // The parent is looked up again whenever the registry has grown since setParent. A logger
        // created later between this one and its old ancestor then becomes the parent.
        if(registry.size() != knownLoggerCount) setParent(findAncestor(name));
        return parent;
    }
    
    /**
     * Returns true if <tt>level</tt> is at or above based on this
     * <tt>Logger</tt>'s <em>effective level</em>. If needed, parent levels
     * (i.e. ancestors) will be searched until an ancestor with non-null
     * <tt>Level</tt> is found. (<tt>Level.OFF</tt> is an acceptable
     * <tt>Level</tt>.) Returns false if <tt>level</tt> is null.
     */
    public boolean isLoggable(Level level) {
        if(level == null) return false;
    
        // The first non-null level up the chain decides. OFF there blocks every message, and no
        // level anywhere also blocks.
        for (Logger logger = this; logger != null; logger = logger.getParent()) {

            Level loggerLevel = logger.getLevel();

            if (loggerLevel != null) {
                if(loggerLevel == Level.OFF) return false;
                return level.value() >= loggerLevel.value();
            }
        }
    
        return false;
    }
    
    /**
     * Logs <tt>msg</tt> at level <tt>level</tt>. If this logger is disabled,
     * or not configured to log at this level, no entry is added to the log.
     */
    public void log(Level level, String msg) {
        log(level, msg, null);
    }
    
    /**
     * Logs <tt>msg</tt> at level <tt>level</tt>. If this logger is disabled,
     * or not configured to log at this level, no entry is added to the log.
     * The throwable, if any, is appended to the message.
     */
    public void log(Level level, String msg, Throwable e) {
        // A null level is logged as FINE.
        if(level == null) level = Level.FINE;
        
        if(! isLoggable(level)) return;
        
        String uirepr = msg;

        if(buffer == null)
            buffer = new StringBuffer(5000);
        else
            buffer.delete(0, buffer.length());

        if(e != null) uirepr = msg + " " + e;

        if( traceEnabled ){
        }

        String output = level + " " + uirepr;

        // Each line starts with the free heap in bytes, e.g. " [ 812340 ] " + level + " " + msg.
        // With a throwable, msg becomes msg + " " + e.
        String memory_output = " [ " + (Runtime.getRuntime().freeMemory()) + " ] " + output;

        if(showElapsed){
            // The elapsed time counts from when this logger was constructed, not from the first
            // message.
            long elapsed = (System.currentTimeMillis() - startTime);
            memory_output = "" +  elapsed + " " + memory_output;
        }

        if( toStdout ){
             System.out.println(memory_output);
        }

        if( toFile ){

            // Tabs and CRLF are added only to the file copy. The stdout line is printed before
            // them.
            for( int i = 0; i< indent; i++){
                memory_output = "\t" + memory_output;
            }

            memory_output =  memory_output + "\r\n";

            try{
                // The file is opened on the first file write only. The millisecond name gives each
                // run its own file, and a same-named file is replaced. The stream stays open for
                // later writes, each flushed at once.
                if( os == null ){

                    fc = (FileConnection)Connector.open(logFilePath + "Log" + System.currentTimeMillis() + ".txt");
                    if (fc.exists()) {
                        fc.delete();  
                    } 
                    fc.create();
                    os = fc.openOutputStream();
                }

                os.write(memory_output.getBytes());  
                os.flush();

            }catch(IOException ie){
                // I/O failures only print to stdout and are never thrown to the caller. A file that
                // could not be opened is closed, and the next write tries again.
                System.out.println( "Error writing log to file: " + ie );
                if( os == null && fc != null ){
                    try{ fc.close(); }catch(IOException ce){}
                }
            }
        }

    }

    /**
     * Sets the level threshold of this Logger.
     */
    public void setLevel(Level level){
        this.level = level;
    }

    /**
     * Sets the standard output flag of this Logger.
     */
    public void setStdout(boolean stdout){
        toStdout = stdout;
    }

    public void setFile(boolean file){
        toFile = file;
    }

    /**
     * Associates this Logger with the specified parent.
     */
    public void setParent(Logger logger){
        parent = logger;
        // Recording the registry size marks this parent as current for getParent.
        knownLoggerCount = registry.size();
    }
    
    // ---------------------- UTILITIES ------------------------------

    public void severe(String msg){
        log(Level.SEVERE, msg);
    }

    public void warning(String msg){
        log(Level.WARNING, msg);
    }

}
