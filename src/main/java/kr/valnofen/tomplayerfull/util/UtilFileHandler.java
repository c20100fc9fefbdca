/*
 * Holds the external storage root path, read once when the class loads, and reports whether that
 * storage is mounted, logging a warning when it is not.
 */
package kr.valnofen.tomplayerfull.util;

import android.os.Environment;

public class UtilFileHandler {
	private final static String CLASS_TAG = "UtilFileHandler";
	
	
	public final static String ROOT_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static boolean checkSdCard() {
		boolean bRet = true;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Util.wLog(CLASS_TAG, ">>> [checkSdCard] :  no sdcard!!!!<<<");
			bRet = false;
		}
		
		return bRet;
	}
}
