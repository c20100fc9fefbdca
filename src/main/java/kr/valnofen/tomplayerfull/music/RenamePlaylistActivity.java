package kr.valnofen.tomplayerfull.music;

import android.app.Activity;

public class RenamePlaylistActivity extends Activity {
}
