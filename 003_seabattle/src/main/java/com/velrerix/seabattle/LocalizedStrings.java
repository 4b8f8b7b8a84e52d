package com.velrerix.seabattle;

import java.io.DataInputStream;
import java.io.InputStream;

public class LocalizedStrings {

	/** Number of strings supported by this application. */
	public static int stringCount = 105;
	
	/** Localized string array. */
	public static String[] strings = new String[stringCount];

    public LocalizedStrings() {
        
        loadStrings();
        
    }
   
	/**
	 * 
	 * Loads language specific string array from the corresponding
	 * localization file.
	 * 
	 * @return Number of strings loaded if successful, or the number
	 * of strings loaded before the error multiplied by -1 if
	 * loading is aborted in the middle of process.
	 * 
	 */
	public int loadStrings() {

		// InputStream used to get strings from the localization file.
		InputStream inputStream = null;
		
		// DataInputStream used to read strings from the localization file.
		DataInputStream dataInputStream = null;
		
		// StringBuffer used to create localization file resource path/name 
		// string.
		StringBuffer buffer = new StringBuffer();
		
		// Will contain the current locale language / localization file name.
		String language = null;
		
		// Will contain the index of current string being loaded.
		long i = 0;
				
		try {
			
			// Get the current locale language setting.
			language = System.getProperty("microedition.locale");
			
			// Set English as current language if it is not set.
			if(language == null) language = "en";
			
			// Create the absolute localization file resource path/name.
			// E.g. "/res/lang/en.lng".
			buffer.append("/res/lang/").append(language).append(".lng");
			
			inputStream = this.getClass().getResourceAsStream(
					buffer.toString());
			
			// If no localization file with the respectable language exists
			// in resources, use english as the localization language.
			if(inputStream == null) {

				// Set English as current language.
				inputStream = this.getClass().getResourceAsStream(
						"/res/lang/en.lng");
				
			}
			
			dataInputStream = new DataInputStream(inputStream);

			
			// Read all the strings from the localization file and 
			// add them to current language specific string array.
			for(i = 0; i < stringCount; i++) {

				// Read a string from localization file.
				strings[(int)i] = dataInputStream.readUTF();
				
			}
			
			return (int)i;
			
		} catch(Exception e) {
			
			return ((int)i) * -1;
			
		} finally {

			if(dataInputStream != null) {
				
				// Close data input stream.
				try {
				
					dataInputStream.close();
				
				} catch(Exception e) {
					
					// Error clause requires no action.
					
				}
				
			}
			
		}
				
	}
	
	/**
	 * Returns string identified by given index number. 
	 * The identification number of strings starts from zero.
	 * 
	 * @param stringIndex Index number of the string to be returned.
	 * @return String identified by given index number, 
	 * or null if it has not been loaded.
	 */
	public static String getString(int stringIndex){

				// Return requested string.
				return strings[stringIndex];
		
	}

	
}
