/*
 * Shows the current queue and track through the shared AudioPlayHandler. The service is bound from
 * onCreate to onDestroy. Between onResume and onPause a receiver for metachanged, playstatechanged
 * and currentdeleted calls refreshNow, which reloads the list and the header. The play button and
 * the context menu act through the handler and then refresh at once; the menu key opens
 * OptionMenuPlayer.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MusicPlaylistsListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.popup.OptionMenuPlayer;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * The now-playing queue. A tap plays that row; the context menu removes or moves a row. The
 * option panel's lyrics button returns result 1, which opens the player's lyrics search.
 */
public class MusicPlaylistsNowActivity extends BaseActivity implements View.OnClickListener {
	private static final String CLASS_TAG = "MusicPlaylistsNowActivity";

	/**
	 * Item ids for the context menu, matched in onContextItemSelected.
	 */
	private static final int MENU_REMOVE = 1;
	private static final int MENU_MOVE_UP = 2;
	private static final int MENU_MOVE_DOWN = 3;

	private MusicPlaylistsListView m_oSongList = null;
	private TextView m_oTvSongTitle = null;
	private TextView m_oTvArtist = null;
	private ImageView m_oBtnPlayAndPause = null;
	private OptionMenuPlayer m_oOptionMenu = null;
	private AudioPlayHandler m_oAudioPlayHandler = AudioPlayHandler.getInstance();
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;

	private final BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All three actions trigger the same full reload; the intent's content is not read.
			refreshNow();
		}
	};

	// Reloads the queue once the service is bound, for a start before any other screen bound it.
	private final ServiceConnection m_oConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			refreshNow();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_playlists_current);

		m_oTvSongTitle = (TextView) findViewById(R.id.txt_music_playlists_current_songtilte);
		m_oTvArtist = (TextView) findViewById(R.id.txt_music_playlists_current_artist);
		m_oBtnPlayAndPause = (ImageView) findViewById(R.id.btn_music_playlists_current_play_pause);
		m_oBtnPlayAndPause.setOnClickListener(this);

		m_oSongList = new MusicPlaylistsListView(this);
		((LinearLayout) findViewById(R.id.music_playlists_current_listview)).addView(m_oSongList);
		registerForContextMenu(m_oSongList);

		// The token is kept for unbindFromService in onDestroy, so the binding spans the
		// activity's whole life, while the receiver covers only the visible part.
		m_oServiceToken = m_oAudioPlayHandler.bindToService(this, m_oConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.currentdeleted");
		// Paired with the unregister in onPause; changes made while the screen was hidden are
		// picked up by the refreshNow just below.
		registerReceiver(m_oPlayerStatusListener, f);
		refreshNow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(m_oPlayerStatusListener);
	}

	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oServiceToken = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_music_playlists_current_play_pause: {
				if (m_oAudioPlayHandler.isPlaying())
					m_oAudioPlayHandler.pause();
				else
					m_oAudioPlayHandler.play();
				// Refreshes at once instead of waiting for the playstatechanged broadcast.
				refreshNow();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Built on the first menu key press and reused after that.
			if (m_oOptionMenu == null) {
				m_oOptionMenu = new OptionMenuPlayer(this);
				m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_LYRICS,
						new View.OnClickListener() {
							public void onClick(View v) {
								m_oOptionMenu.dismiss();
								// The player opens its lyrics search on result 1.
								setResult(1);
								finish();
							}
						});
			}
			if (!m_oOptionMenu.isShowing())
				m_oOptionMenu.show();
			// Consumes the menu key; other keys get the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// With no row selected, no context menu is shown.
		String strItems = m_oSongList.getSelectedData();
		if (strItems == null)
			return;
		int pos = m_oSongList.getCurrentPosition();
		menu.setHeaderIcon(R.drawable.icon_context_music);
		// The header shows the second field of the selected row's data string.
		menu.setHeaderTitle(Util.normalizeWord(Util.getDataFromString(strItems)[1]));
		menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, "Убрать из очереди");
		// Example with 5 rows: row 0 gets remove and down, row 4 gets remove and up, and the rows
		// between get all three.
		if (pos > 0)
			menu.add(Menu.NONE, MENU_MOVE_UP, Menu.NONE, "Переместить вверх");
		if (pos < m_oSongList.getCount() - 1)
			menu.add(Menu.NONE, MENU_MOVE_DOWN, Menu.NONE, "Переместить вниз");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is read again here and is the same as when the menu was built while the
		// list is unchanged.
		int pos = m_oSongList.getCurrentPosition();
		switch (item.getItemId()) {
			case MENU_REMOVE:
				// A range from pos to pos removes only that one row.
				m_oAudioPlayHandler.removeTracks(pos, pos, false);
				break;
			case MENU_MOVE_UP:
				m_oAudioPlayHandler.moveQueueItem(pos, pos - 1);
				break;
			case MENU_MOVE_DOWN:
				m_oAudioPlayHandler.moveQueueItem(pos, pos + 1);
				break;
			default:
				// Unknown ids go to super, and the list is not refreshed.
				return super.onContextItemSelected(item);
		}
		refreshNow();
		return true;
	}

	/** Reloads the queue and the current track's title, artist and play button. */
	private void refreshNow() {
		m_oSongList.requestNowPlayLists();
		m_oTvSongTitle.setText(m_oAudioPlayHandler.getTrackName());
		m_oTvArtist.setText(m_oAudioPlayHandler.getArtistName());
		// The button's background shows pause while playing and play otherwise.
		m_oBtnPlayAndPause.setBackgroundResource(m_oAudioPlayHandler.isPlaying()
				? R.xml.btn_main_player_pause : R.xml.btn_main_player_play);
	}
}
