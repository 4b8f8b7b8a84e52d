/*
 * Captures the current game panel into an off-screen image and stores it as a JPEG under a fixed
 * folder tree on drive 0, either as one temporary Screenshot.jpg or as numbered SeaBattle_N.jpg
 * files. scanScreenshots rebuilds the static FileBrowserScreen.items list from both folders, and
 * saving, deleting and renumbering all read that list. Numbering depends on the list being sorted
 * by number, with any temporary entry first. Every method opens its files through the one shared
 * connection field and closes it in finally, and results come back as byte codes: 0 for success,
 * negative values for pause or failure.
 */
package com.velrerix.seabattle;

import com.siemens.mp.io.file.FileConnection;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenshotManager
{
    /**
     * Shared by every method, each of which opens into it and closes it on exit; an overlapping
     * call would replace a connection another call is still using.
     */
    FileConnection connection;
    /**
     * Set by loadThumbnail to the name it was last given, even when that image fails to load.
     */
    public static String currentFileName = "";
    /**
     * Set by saveScreenshot after a numbered file is written; from then on scanScreenshots stops
     * listing the temp folder.
     */
    public static boolean screenshotSaved = false;
    /**
     * Starts true and is cleared in captureTempScreenshot's finally, only if closing the
     * connection there did not throw.
     */
    public static boolean ready = true;
    /**
     * Both are rebuilt by purgeFolder: they hold the names in the numbered folder that it leaves
     * in place because they do not match SeaBattle_*.jpg.
     */
    boolean hasInvalidFiles = false;
    public Vector invalidFiles = new Vector();
    /**
     * Supplies the screen size, the two panels to draw and the worker whose pause state aborts
     * long operations.
     */
    private GameEngine game = null;
    
    public ScreenshotManager (GameEngine g)
    {
        game = g;
    }
    
     /**
      * Returns 0 after writing the temporary capture and rescanning the list, and -2 if any step
      * throws.
      */
     public byte captureTempScreenshot()
    {
        int i = 0;
        try
        {
            // The image matches the game screen's size, so the panel is drawn at full resolution.
            Image img = Image.createImage(game.getGameScreen().getWidth(), game.getGameScreen().getHeight());
            Graphics g = img.getGraphics();

            // A previousStep of 68 draws the second panel with mode 1; every other value draws the
            // first panel with mode 3.
            if (GameEngine.previousStep == 68)
            {
                game.getSecondPanel().draw(g, (byte)1);
            }
            else
            {
                if (GameEngine.previousStep == 76)
                    game.getFirstPanel().draw(g, (byte)3);
                else
                    game.getFirstPanel().draw(g, (byte)3);
            }

            g.drawImage(img, game.getGameScreen().getWidth() / 2, game.getGameScreen().getHeight() / 2, 3);
        
            String[] folders = {"Pictures/", "Pictures/SeaBattle/", "Pictures/SeaBattle/Screenshots/", "Pictures/SeaBattle/Screenshots/temp/"};

            // Only the deepest folder is checked first; if it is missing, the whole chain is
            // walked from the outermost folder so each parent exists before its child.
            connection = (FileConnection) Connector.open("file:///0:/" + folders[3]);
            
            if (!connection.exists())
            {
                // create folders
                for (int j=0; j<folders.length; j++) 
                {
                    // create folder, closing the connection opened before
                    connection.close();
                    connection = (FileConnection) Connector.open("file:///0:/" + folders[j]);
                    if (!connection.exists())
                        connection.mkdir();
                }
            }

            // The path is always the same, so there is only ever one temporary capture, which
            // scanScreenshots lists as long as screenshotSaved is false.
            com.siemens.mp.lcdui.Image.writeImageToFile(img, "0:/Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg", 2);

            // the list is read once the file is written, so the new screenshot is in it
            FileBrowserScreen.items.removeAllElements();
            scanScreenshots();
           
            return (byte)i;
        }
        catch (Exception e)
        {
            i = -2;
            return (byte)i;
        }
        finally
        {
            // Runs on both the success and the -2 path; an exception from close is swallowed and
            // then leaves ready unchanged.
            try
            {
                connection.close();
                ready = false;
            }
            catch (Exception x) {}
        }
    }

    /**
     * Returns -1 if the worker is paused at any checkpoint or on an exception, and 0 on
     * success. An early return still runs finally.
     */
    public byte saveScreenshot()
    {
        // Starts at -1 so every early return for a pause reports -1 without further setup.
        int i = -1; 
        
        // The same pause check recurs between steps, so a pause stops the save before the next
        // file-system or drawing step.
        if (game.getWorker().isPaused())
            return (byte)i;

        Vector tmpItems = null;
        // With no numbered files this stays -1 and is incremented to 0, so the first saved file is
        // SeaBattle_0.jpg.
        int latestFileNum = -1;

        try
        {
            FileBrowserScreen.items.removeAllElements();

            if (game.getWorker().isPaused())
                return (byte)i;

            // Fills the list that the numbering loop below reads; without it the new number could
            // clash with an existing file.
            scanScreenshots();

            if (game.getWorker().isPaused())
                return (byte)i;

            Image img = Image.createImage(game.getGameScreen().getWidth(), game.getGameScreen().getHeight());
            Graphics g = img.getGraphics();

            if (game.getWorker().isPaused())
                return (byte)i;

            // Same panel choice as captureTempScreenshot, so both captures show the same view for
            // a given previousStep.
            if (GameEngine.previousStep == 68)
            {
                game.getSecondPanel().draw(g, (byte)1);

                if (game.getWorker().isPaused())
                    return (byte)i;
            }
            else
            {
                if (GameEngine.previousStep == 76)
                {
                    game.getFirstPanel().draw(g, (byte)3);

                    if (game.getWorker().isPaused())
                        return (byte)i;
                }
                else
                {
                    game.getFirstPanel().draw(g, (byte)3);
                }
            }

            if (game.getWorker().isPaused())
                return (byte)i;

            g.drawImage(img, game.getGameScreen().getWidth() / 2, game.getGameScreen().getHeight() / 2, 3);

            if (game.getWorker().isPaused())
                return (byte)i;

            // Entries not starting with "Screenshot" are numbered files; substring(10) skips the
            // 10-character "SeaBattle_" prefix, so "SeaBattle_7.jpg" gives 7. latestFileNum keeps
            // the highest number, so no existing file is written over.
            for (int j=0; j<FileBrowserScreen.items.size(); j++)
            {
                String tmp = (String) FileBrowserScreen.items.elementAt(j);

                if (!tmp.startsWith("Screenshot"))
                {
                    // A name whose text between prefix and dot is not a number makes parseInt
                    // throw, which the catch turns into -1.
                    int num = Integer.parseInt(tmp.substring(10, tmp.indexOf(".")));

                    if (num > latestFileNum)
                        latestFileNum = num;
                }

                if (game.getWorker().isPaused())
                    return (byte)i;

            }

            // Created outermost first, with the connection closed on each pass before the next
            // open.
            String[] folders = {"Pictures/", "Pictures/SeaBattle/", "Pictures/SeaBattle/Screenshots/", "Pictures/SeaBattle/Screenshots/SeaBattle/"};

            if (game.getWorker().isPaused())
                return (byte)i;

            for (int j=0; j<folders.length; j++) 
            {
                if (game.getWorker().isPaused())
                    return (byte)i;

                // create folder
                connection = (FileConnection) Connector.open("file:///0:/" + folders[j]);
                if (!connection.exists())
                    connection.mkdir();
                connection.close();
            }

            if (game.getWorker().isPaused())
                return (byte)i;

            // Example: existing files 0, 1 and 3 leave latestFileNum at 3, so the new file is
            // SeaBattle_4.jpg.
            latestFileNum++;

            if (game.getWorker().isPaused())
                return (byte)i;

            com.siemens.mp.lcdui.Image.writeImageToFile(img, "0:/Pictures/SeaBattle/Screenshots/SeaBattle/SeaBattle_" + latestFileNum + ".jpg", 2);
            // From here on scans skip the temp folder, so the temporary capture no longer appears
            // in the list.
            screenshotSaved = true;
            i = 0;

            // The file is already written at this point, yet a pause still makes the method report
            // -1.
            if (game.getWorker().isPaused())
                return (byte)-1;

            return (byte)i;
        }
        catch (Exception e)
        {
            // Failures use the same -1 code as a pause, so callers cannot tell them apart.
            i = -1;
            return (byte)i;
        }
        finally
        {
            // Runs on every exit, including each early return; any exception from close is
            // ignored.
            try
            {
                connection.close();
            }
            catch (Exception x) {}
        }
    }

    /**
     * Type 0 asks for an 80 by 100 image and any other type for 130 by 130; returns null if
     * loading throws.
     */
    public Image loadThumbnail(String fileName, int type)
    {
        currentFileName = fileName;

        Image thumb = null;
        int newWidth = 0, newHeight = 0;

        try
        {
            if (type == 0)
            {
                newWidth = 80;
                newHeight = 100;
            }
            else
            {
                newWidth = 130;
                newHeight = 130;
            }

            // Any name starting with Screenshot maps to the single temp file, whatever follows the
            // prefix.
            if (fileName.startsWith("Screenshot"))
                thumb = com.siemens.mp.lcdui.Image.createImageFromFile("0:/Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg", newWidth, newHeight);
            else
                thumb = com.siemens.mp.lcdui.Image.createImageFromFile("0:/Pictures/SeaBattle/Screenshots/SeaBattle/" + fileName, newWidth, newHeight);
        }
        catch (Exception e) {}

        return thumb;
    }

    /**
     * Returns 0 when both folders were listed and -3 on any exception.
     */
    public byte scanScreenshots()
    {
        Vector vector = new Vector();
        FileBrowserScreen.items.removeAllElements();
        vector.removeAllElements();

        int i = -1;
        Vector tmpItems = null;
        String tmp = null;
        Enumeration items = null;

        try
        {
            // Temp entries are added before numbered ones, so a Screenshot entry can only lead the
            // list, which sortByNumber and renumberScreenshots rely on.
            if (!screenshotSaved)
            {
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/temp/");
                items = connection.list();

                while (items.hasMoreElements())
                {
                    tmp = (String) items.nextElement();

                    if (tmp.endsWith(".jpg") && tmp.startsWith("Screenshot"))
                        vector.addElement(tmp);
                }

                connection.close();
            }

            connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/");
         
            // The numbered folder is created here if missing, so a later listing of it does not
            // depend on a save having run first.
            if (!connection.exists())
            {
                connection.mkdir();
            }

            items = connection.list();

            while (items.hasMoreElements())
            {
                tmp = (String) items.nextElement();

                if (tmp.endsWith(".jpg") && tmp.startsWith("SeaBattle_"))
                    vector.addElement(tmp);
            }

            connection.close();

            // A list of zero or one entry is already ordered, so sorting is skipped.
            if (vector.size() > 1)
            {
                vector = sortByNumber(vector);
            }

            // A new Vector object replaces the old one, so code holding the previous reference
            // keeps the old contents.
            FileBrowserScreen.items = vector;
            vector = null;
            i = 0;
        }
        catch (Exception e)
        {
            // On failure, whatever entries were gathered so far still become the list.
            FileBrowserScreen.items = vector;
            vector = null;

            i = -3;
        }

        return (byte)i;
    }

    /**
     * Sorts the given Vector in place and returns the same object. A leading Screenshot entry
     * keeps its place; the numbered entries after it are ordered by number.
     */
    public Vector sortByNumber(Vector itemsBefore)
    {
        Vector items = itemsBefore;
        int n = items.size();
            
        String s1 = null, s2 = null, swap = null;
        int temp = 0;
         
        // Bubble sort: each of the n-1 passes moves the largest remaining number to the end, so
        // the inner bound n-j shrinks.
        for (int j=1; j<n; j++)
        {
            // Starting at 1 when index 0 is a Screenshot entry keeps that entry out of every
            // comparison.
            for (int k = ((String) items.elementAt(0)).startsWith("Screenshot") ? 1 : 0; k<n-j; k++)
            {
                s1 = (String) items.elementAt(k);
                s2 = (String) items.elementAt(k+1);
                
                // Comparison is numeric, not textual: [SeaBattle_10.jpg, SeaBattle_2.jpg] compares
                // 10 > 2 and swaps, so 2 comes before 10.
                if (Integer.parseInt(s1.substring(10, s1.indexOf("."))) > Integer.parseInt(s2.substring(10, s2.indexOf("."))))
                {
                    items.setElementAt(s2, k);
                    items.setElementAt(s1, k+1);
                }
            }
        }

        return items;
    }

    /**
     * Returns -1 if paused, -3 if opening or deleting fails, and 0 after a delete that is then
     * followed by renumbering.
     */
    public byte deleteScreenshot(String fileName)
    {
        int i = -1;

        if (game.getWorker().isPaused())
            return (byte)i;

        Vector tmpItems = null;
        long latestFileNum = -1;

        try
        {
            // Only the exact name Screenshot.jpg maps to the temp folder; every other name is
            // looked up among the numbered files.
            if (fileName.equals("Screenshot.jpg"))
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg");
            else
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/" + fileName + "");

            connection.delete();
            i = 0;
        }
        catch (Exception e)
        {
            i = -3;
            return (byte)i;
        }
        finally
        {
            try
            {
                connection.close();
            }
            catch (Exception x) {}
        }

        // Reached only after a successful delete, since the catch returns first; it closes the gap
        // left by the removed number.
        renumberScreenshots();

        return (byte)i;
    }

    /**
     * Example: a list of Screenshot.jpg, SeaBattle_0.jpg and SeaBattle_2.jpg renames index 1 to
     * SeaBattle_0 and index 2 to SeaBattle_1.
     */
    public void renumberScreenshots()
    {
        Vector items = new Vector();
        scanScreenshots();
        items = FileBrowserScreen.items;

        int start = 1;
        boolean skipFirst = false;

        if (items.size() == 0)
            return;

        // With a leading Screenshot entry the loop starts at 1 and subtracts 1; otherwise it
        // starts at 0 and uses the index as is, so numbered files get 0, 1, 2 either way.
        if (((String) items.elementAt(0)).startsWith("Screenshot"))
            skipFirst = false;
        else
        {
            start = 0;
            skipFirst = true;
        }

        try
        {
            // The list is sorted ascending, so each file takes a number no larger than its own;
            // the first exception stops the loop and leaves later files with their old names.
            for (int i=start; i<items.size(); i++)
            {
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/" + items.elementAt(i));

                if (skipFirst == true)
                    connection.rename("SeaBattle_" + i + ".jpg");
                else
                    connection.rename("SeaBattle_" + (i-1) + ".jpg");

                connection.close();
            }
        }
        catch (Exception e){}
        finally
        {
            try
            {
                connection.close();
            }
            catch (Exception x) {}
        }
    }

    /**
     * Deletes every SeaBattle_*.jpg in the numbered folder and the temp capture; returns -1 if
     * paused, -3 on exception and 0 otherwise.
     */
    public byte purgeFolder()
    {
        int i = -1;

        if (game.getWorker().isPaused())
            return (byte)i;

        Vector vector = new Vector();
        FileConnection tmpConnection = null;

        try
        {
            connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/");

            if (game.getWorker().isPaused())
                return (byte)i;

            if (!connection.exists())
                connection.mkdir();

            if (game.getWorker().isPaused())
                return (byte)i;

            Enumeration items = connection.list();

            // Names are collected into a Vector first, and the deletions below walk that copy
            // rather than the enumeration.
            while (items.hasMoreElements())
            {
                if (game.getWorker().isPaused())
                    return (byte)i;

                vector.addElement((String) items.nextElement());
            }

            // Reset only once the listing has completed, so a pause or failure before this point
            // leaves the previous results in place.
            hasInvalidFiles = false;
            invalidFiles.removeAllElements();

            String tmp = null;

            for (int j=0; j<vector.size(); j++)
            {
                tmp = (String) vector.elementAt(j);
                
                if (game.getWorker().isPaused())
                    return (byte)i;

                // A name is kept and recorded when either test fails.
                if ((!tmp.endsWith(".jpg")) | (!tmp.startsWith("SeaBattle_")))
                {
                    hasInvalidFiles = true;
                   invalidFiles.addElement(tmp);
                }
                else
                {
                    connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/" + tmp);
                    connection.delete();
                }

                connection.close();
            }

            tmpConnection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg");

            if (game.getWorker().isPaused())
                return (byte)i;

            // The temp file may not exist, for example after an earlier purge, so it is deleted
            // only if present.
            if (tmpConnection.exists())
                tmpConnection.delete();

            tmpConnection.close();

            i = 0;
            return (byte)i;
        }
        catch (Exception e)
        {
            i = -3;
            return (byte)i;
        }
        finally
        {
            try
            {
                connection.close();
                if (tmpConnection != null)
                    tmpConnection.close();

                // A return in finally overrides the try's result, so a pause noticed here turns
                // even a success into -1.
                if (game.getWorker().isPaused())
                    return -1;
            }
            catch (Exception x) {}
        }        

    }

    /**
     * Builds name##path##size##date, for example a 12345-byte SeaBattle_3.jpg gives
     * SeaBattle_3.jpg, its path, 12345 and its modification date joined by ##.
     */
    public String getFileInfo(String fileName)
    {
        String info = null;
        String SEPARATOR = "##";
        long size = 0;
        long modDate = 0;

        FileConnection picConnection = null;

        // On an exception, info keeps whatever was built so far, and stays null if the open or
        // getName failed.
        try
        {
            if (fileName.startsWith("Screenshot"))
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg");
            else
                connection = (FileConnection) Connector.open("file:///0:/Pictures/SeaBattle/Screenshots/SeaBattle/" + fileName + "");

            info = connection.getName();
            String tmpPath = connection.getPath();
            
            size = connection.fileSize();
            modDate = connection.lastModified();

            Long fileSize = new Long(size);
            
            // The modification time is held as milliseconds and is shown through Date.toString.
            Date fileModDate = new Date(modDate);

            info = info.concat(SEPARATOR);
            info = info.concat(tmpPath);
            info = info.concat(SEPARATOR);
            info = info.concat(fileSize.toString());
            info = info.concat(SEPARATOR);
            info = info.concat(fileModDate.toString());
            
        }
        catch (Exception e){}
        finally
        {
            try
            {
                connection.close();
            }
            catch (Exception x) {}
        }
        return info;
    }
}
