/*
 * Loads the UI strings once into a static array from a per-locale resource, /lang/<locale>.lng,
 * falling back to /lang/en.lng, and serves them by index through getText. The resource holds
 * exactly 219 writeUTF strings, and each string's position is its text number. loadTexts must
 * finish before texts are read, or the entries are null.
 */
package com.velrerix.framework.utils;

import com.velrerix.framework.StateThread;

import java.io.DataInputStream;
import java.io.InputStream;

public class Language
{
  private static Language instance;
  private boolean loaded;
  private static int textCount = 219;
  public static String[] texts = new String[textCount];

  private Language()
  {
  }

  public static synchronized Language getInstance()
  {
    if (instance == null)
    {
      instance = new Language();
    }
    return instance;
  }

  public void loadTexts(StateThread paramStateThread)
  {
    DataInputStream localDataInputStream = null;
    int index = 0;
    
    loaded = false;
    try {
      String str = System.getProperty("microedition.locale");
      if (str == null)
      {
        str = "en";
        com.siemens.ct.util.midp.logging.Log.warning("Language.loadTexts(): Could not retrieve microedition.locale property");
      }
      InputStream localInputStream = getClass().getResourceAsStream(new StringBuffer().append("/lang/").append(str).append(".lng").toString());


      // A missing locale file falls back to English. If that file is missing too, the first
      // readUTF fails and the -3 path below runs.
      if (localInputStream == null) {
        localInputStream = getClass().getResourceAsStream("/lang/en.lng");
      }
      
      localDataInputStream = new DataInputStream(localInputStream);
      if (localDataInputStream == null)
        throw new Exception("Could not open DataInputStream");
      for (int i = 0; i < textCount; ++i)
      {
        texts[i] = localDataInputStream.readUTF();
      }

      loaded = true; 
    }
    catch (Exception localException)
    {
      // Reports the failure to the caller's state thread. loaded stays false, and any texts
      // already read stay in the array.
      paramStateThread.complete(-3);
    }
    finally
    {
      if (localDataInputStream != null) {
        try { localDataInputStream.close();
        } catch (Exception localException3) {
        }
      }
    }
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  public static String getText(int paramInt)
  {
    return texts[paramInt];
  }
}
