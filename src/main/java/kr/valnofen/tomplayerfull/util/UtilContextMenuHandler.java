package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.view.Menu;

public class UtilContextMenuHandler {
	public static void makePlaylistMenu(Context context, Menu menu) {}
}
