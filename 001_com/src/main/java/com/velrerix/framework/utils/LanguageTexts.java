/*
 * Loads a table of 171 strings for the device locale into a static array and hands them out by
 * index. loadTexts must run before getText returns anything but null. On any failure it reports -3
 * to the StateThread and leaves isLoaded false.
 */
package com.velrerix.framework.utils;

import com.velrerix.framework.StateThread;

import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageTexts {

	private static LanguageTexts instance = null;
	private static int textCount = 171;
	public static String texts[] = new String[textCount];
	private boolean loaded;
	public static String locale = null;

	private LanguageTexts() {
		
	}

	public final static synchronized LanguageTexts getInstance() {
		if (instance == null) {
			instance = new LanguageTexts();
		}
		return instance;
	}

	public final void loadTexts(StateThread stateThread) {
		DataInputStream dis = null;
		this.loaded = false;
		try {
			locale = System.getProperty("microedition.locale");
			if (locale == null) {
				locale = "en-US";
				com.siemens.ct.util.midp.logging.Log.warning("Language.loadTexts(): Could not retrieve microedition.locale property"); //$NON-NLS-1$
			}
			System.out.println("language /lang/"+locale+".lng");
			// A missing locale file falls back to the en-US file. If that is missing too, the
			// stream is null, the first readUTF throws, and the load ends in -3.
			InputStream is = getClass().getResourceAsStream("/lang/"+locale+".lng");
			if(is==null){
				is = getClass().getResourceAsStream("/lang/"+"en-US"+".lng");
			}
			dis = new DataInputStream(is);
			for (int i = 0; i < textCount; i++) {
				texts[i] = dis.readUTF();
			}
			this.loaded = true;
		} catch (Exception e) {
			stateThread.setResult(-3);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public final boolean isLoaded() {
		return this.loaded;
	}

	public static final String getText(int textID) {
		return texts[textID];
	}

}
