package kr.valnofen.tomplayerfull.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.Comparator;

public class Util {
	public static Comparator<String> musicComparator = null;
	public static Comparator<String> albumComparator = null;
	public static Comparator<String> artistComparator = null;
	public static Comparator<String> folderComparator = null;
	public static Comparator<String> folderMusicComparator = null;

	public static void dLog(String tag, String msg) {}
	public static void iLog(String tag, String msg) {}
	public static void wLog(String tag, String msg) {}
	public static void eLog(String tag, String msg) {}
	public static void AutoScale_UpdateMetrics(Activity activity) {}
	public static String[] getDataFromString(String data) { return null; }
	public static String normalizeWord(String word) { return word; }
	public static boolean checkHan(String ch) { return false; }
	public static String getChosung(String ch) { return ch; }
	public static String getTimeString(long ms) { return null; }
	public static String getTimeString(String ms) { return null; }
	public static void showAlertMsg(Context context, String title, String msg, String leftBtn, String rightBtn, DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener) {}
	public static void showAlertMsg(Context context, String title, String msg, String btn, DialogInterface.OnClickListener listener) {}
	public static void dissmissAlertMsg() {}
	public static void recursiveRecycle(View root) {}
	public static void recursiveRecycle(View root, boolean recycleBitmap) {}
	public static void unbindDrawables(View root) {}
	public static void deleteFile(String path) {}
	public static void deleteRecursive(File file) {}
	public static void initDirectory() {}
	public static String HtmlStringToString(String html) { return html; }
	public static String ProperURL(String url) { return url; }
}
