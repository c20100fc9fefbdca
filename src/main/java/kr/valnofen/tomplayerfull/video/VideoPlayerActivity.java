/*
 * Plays a playlist of video files or a streamed URL with a MediaPlayer drawn on a tappable
 * SurfaceView, with hideable control panels, a volume bar and widget updates. onCreate reads the
 * playlist from the intent extras or turns a bare data URI into a one-entry list, but playback
 * waits for surfaceCreated, which calls playVideo to build a player and prepare it asynchronously.
 * onPrepared and onVideoSizeChanged each set a flag, and whichever arrives second starts playback.
 * Buttons, broadcasts and completion move m_nCurPos, release the old player and call playVideo
 * again. Two timers run on the main thread: checkSec hides idle panels, and mHandler refreshes the
 * seek bar once a second.
 */
package kr.valnofen.tomplayerfull.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore.Video.Media;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.appwidget.MediaAppWidgetProvider;
import kr.valnofen.tomplayerfull.appwidget.MediaAppWidgetProvider2;
import kr.valnofen.tomplayerfull.custom.VerticalSeekBar;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.util.Util;

public class VideoPlayerActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	/**
	 * The only message mHandler handles; each one refreshes the seek bar and, while playing with
	 * panels shown, schedules the next.
	 */
	private final int SEEKBAR_MSG = 1000;

	/**
	 * Broadcast actions handled by mIntentReceiver, which onCreate registers alongside the music
	 * service command action.
	 */
	public static final String VIDEO_NEXT_ACTION = "kr.valnofen.tomplayer.video.next";
	public static final String VIDEO_PREVIOUS_ACTION = "kr.valnofen.tomplayer.video.previous";

	/**
	 * Tracks whether playback was last started or paused here and picks the play/pause icon; it is
	 * not read back from the player.
	 */
	private boolean m_IsPlaying;
	private boolean m_IsFullscreen = false;
	private boolean m_IsSettingVol = false;
	private boolean m_IsMuteMode = false;
	private boolean m_IsBtmPanelsShowing = false;
	private boolean m_IsDragging = false;
	/**
	 * These two flags gate startVideoPlayback; doCleanUp clears both before each new player is
	 * built.
	 */
	private boolean m_IsVideoReadyToBePlayed = false;
	private boolean m_IsVideoSizeKnown = false;

	/**
	 * Filled from onVideoSizeChanged, then overwritten by setVideoDisplay with the display size or
	 * the fitted size that becomes the surface layout.
	 */
	private int m_nVideoWidth, m_nVideoHeight;
	/**
	 * Shared index into m_strFilePath and m_strFileId, which must have the same length.
	 */
	private int m_nCurPos;

	private String[] m_strFilePath;
	private String[] m_strFileId;

	private TextView m_oTvTopTitle;
	private TextView m_oTvCurTime;
	private TextView m_oTvEndTime;

	/**
	 * Elapsed realtime of the last panel or button action; 0 disables the idle check in checkSec.
	 */
	private long m_lastActionTime = 0;

	private LinearLayout m_oTopPanel, m_oLayoutVolume;
	private RelativeLayout m_oBtmPanels;

	private ImageView m_oImgVolume, m_oImgPrev, m_oImgNext, m_oImgPlayPause, m_oImgFullscreen;

	private AudioManager m_oAudioManager = null;

	private SeekBar m_oSeekBar;
	private VerticalSeekBar m_oSeekbarVolume;

	private Bundle m_bundle;

	private EnhancedSurfaceView m_oSurfaceView;
	private SurfaceHolder m_oSurfaceHolder;
	private MediaPlayer mp;
	/**
	 * mFormatter writes into mFormatBuilder, so stringForTime empties the builder before each
	 * format call.
	 */
	StringBuilder mFormatBuilder;
	Formatter mFormatter;

	/**
	 * False when opened from outside with only a data URI; then widget and service updates are
	 * skipped.
	 */
	private boolean m_CalledFromList = true;

	/**
	 * Each tap on the video toggles the panels.
	 */
	private EnhancedSurfaceView.TapListener onTap = new EnhancedSurfaceView.TapListener() {
		@Override
		public void onTap(MotionEvent m) {
			if (m_IsBtmPanelsShowing) {
				clearPanels();
			} else {
				showPanels();
			}
		}
	};

	/**
	 * Hides the panels once more than 3000 ms have passed since the last action, then runs again
	 * 500 ms later; with an action at 10000 ms, the first check after 13000 ms hides them.
	 */
	private Runnable checkSec = new Runnable() {
		@Override
		public void run() {

			if ((m_lastActionTime > 0) && (SystemClock.elapsedRealtime() - m_lastActionTime > 3000)) {

				clearPanels();
			}

			m_oSurfaceView.postDelayed(checkSec, 500);
		}
	};

	/**
	 * Playback does not start here; it waits for the surface, because the player needs its holder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on and dismisses the keyguard while the video shows; onDestroy clears
		// both flags.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.video_player);

		m_bundle = this.getIntent().getExtras();

		if (m_bundle != null) {
			m_nCurPos = m_bundle.getInt("CUR_POS");
			m_strFilePath = m_bundle.getStringArray("PLAYLIST_PATH");
			m_strFileId = m_bundle.getStringArray("VIDEO_ID");
		}
		
		Uri uri = getIntent().getData();

		// Opened from outside the app with only a data URI
		if (m_strFileId == null && m_strFilePath == null && uri != null) {
			m_CalledFromList = false;
			
			String[] videoPlayListPath = new String[1];
			String[] videoPlayIds = new String[1];
			
			startProgressDialog();
			
			if (uri.toString().startsWith("http://") || uri.toString().startsWith("https://")) {
				videoPlayListPath[0] = uri.toString();
				videoPlayIds[0] = "0";
			}
			else {
				Cursor cursor = null;
				try {
					String[] proj = { Media.DATA, Media._ID };
					CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
					// Called directly, so the query runs synchronously and finishes before the
					// arrays are filled.
					cursor = loader.loadInBackground();
					int column_data = cursor.getColumnIndexOrThrow(Media.DATA);
					int column_id = cursor.getColumnIndexOrThrow(Media._ID);
					cursor.moveToFirst();
					videoPlayListPath[0] = cursor.getString(column_data);
					videoPlayIds[0] = cursor.getString(column_id);
				} catch(Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(this, "An Exception occured. Please try again.", Toast.LENGTH_SHORT);
					toast.show();
					finish();
				} finally {
					if (cursor != null) cursor.close();
				}
			}
			
			// A single-entry list, so next and previous both wrap to the same item.
			m_nCurPos = 0;
			m_strFilePath = videoPlayListPath;
			m_strFileId = videoPlayIds;
		}

		// Must be fetched before initResource, which reads the stream's maximum volume for the
		// volume bar.
		m_oAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		initResource();
		
		requestAudioFocus();

		// Besides next and previous, the music service command action delivers the widget refresh
		// commands.
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction("kr.valnofen.tomplayerfull.musicservicecommand");
		commandFilter.addAction(VIDEO_NEXT_ACTION);
		commandFilter.addAction(VIDEO_PREVIOUS_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);
	}

	/**
	 * Resets the prepared and size flags, then builds a new player and prepares it asynchronously.
	 * If setup throws, the panels are not shown and the user is told.
	 */
	private void playVideo() {
		// Clears the prepared and size flags so the new player's callbacks must both arrive again
		// before playback starts.
		doCleanUp();
		
		if(m_CalledFromList)
			mWidgetProgressHandler.sendEmptyMessage(0);
		
		try {
			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setOnErrorListener(this);
			// The path may be a file path or an http/https URL taken from the data URI.
			mp.setDataSource(m_strFilePath[m_nCurPos]);

			mp.setDisplay(m_oSurfaceHolder);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Returns at once; onPrepared and onVideoSizeChanged continue the setup.
			mp.prepareAsync();
			
			if (m_oTvTopTitle != null)
			{	
				// The title is the last path segment, e.g. "/sdcard/Movies/a.mp4" gives "a.mp4"
				// before normalizeWord.
				String[] videoTitle = m_strFilePath[m_nCurPos].split("/");		
				m_oTvTopTitle.setText(Util.normalizeWord(videoTitle[videoTitle.length-1]));
			}

			showPanels();
			
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			e.printStackTrace();
			// Nothing can play: the wait ends with the same message as a failed lookup.
			stopProgressDialog();
			Toast.makeText(this, "An Exception occured. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}

	private void initResource() {
		m_oSurfaceView = (EnhancedSurfaceView) findViewById(R.id.video_player_surface);
		m_oSurfaceView.addTapListener(onTap);

		m_oSurfaceHolder = m_oSurfaceView.getHolder();
		m_oSurfaceHolder.addCallback(this);
		// Push-buffer surfaces are what MediaPlayer needs on older platform versions.
		m_oSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		m_oTopPanel = (LinearLayout) findViewById(R.id.video_player_top_panel);
		m_oTvTopTitle = (TextView) findViewById(R.id.video_player_top_panel_title);

		m_oBtmPanels = (RelativeLayout) findViewById(R.id.video_player_bottom_panel);
		m_oTvCurTime = (TextView) findViewById(R.id.video_player_currentTime);
		m_oTvEndTime = (TextView) findViewById(R.id.video_player_endTime);

		m_oTvCurTime.setText("00:00");
		m_oTvEndTime.setText("00:00");

		m_oSeekBar = (SeekBar) findViewById(R.id.video_player_progress_seekbar);
		m_oSeekBar.setOnSeekBarChangeListener(seekListener);
		m_oSeekBar.setProgress(0);

		// Panels start hidden; the first showPanels call from playVideo or onResume reveals them.
		m_oBtmPanels.setVisibility(View.GONE);

		m_oImgVolume = (ImageView) findViewById(R.id.video_player_img_volume);
		m_oImgPrev = (ImageView) findViewById(R.id.video_player_img_prev);
		m_oImgPlayPause = (ImageView) findViewById(R.id.video_player_img_playPause);
		m_oImgNext = (ImageView) findViewById(R.id.video_player_img_next);
		m_oImgFullscreen = (ImageView) findViewById(R.id.video_player_img_fullscreen);

		// Every control shares onMedia, which dispatches by view id; the bottom panel has no case,
		// so clicking it only resets the idle timer.
		m_oBtmPanels.setOnClickListener(onMedia);
		m_oImgVolume.setOnClickListener(onMedia);
		m_oImgPrev.setOnClickListener(onMedia);
		m_oImgPlayPause.setOnClickListener(onMedia);
		m_oImgNext.setOnClickListener(onMedia);
		m_oImgFullscreen.setOnClickListener(onMedia);

		m_oLayoutVolume = (LinearLayout) findViewById(R.id.video_player_volumebar_layout);
		m_oSeekbarVolume = (VerticalSeekBar) findViewById(R.id.video_player_volumebar_seekbar);
		m_oSeekbarVolume.setOnSeekBarChangeListener(volumeChange);
		// The bar runs from 0 to the music stream's maximum, so its progress is a stream volume
		// index.
		m_oSeekbarVolume.setMax(m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	private VerticalSeekBar.OnSeekBarChangeListener volumeChange = new VerticalSeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int currentVolume, boolean fromuser) {
			// Applies the bar position as the music volume with no flags, so no system volume UI
			// appears.
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

			setVolumeUI();
		}
	};

	private View.OnClickListener onMedia = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets the idle timer so checkSec does not hide the panels during use.
			m_lastActionTime = SystemClock.elapsedRealtime();

			switch (v.getId()) {
			case R.id.video_player_img_playPause:
				// Pauses only with a player that is playing; otherwise starts it and restarts the
				// seek bar tick, which stops rescheduling itself while paused.
				if (mp != null && m_IsPlaying) {
					m_IsPlaying = false;
					m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_play);

					mp.pause();
				} else {
					m_IsPlaying = true;
					m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_pause);
					mp.start();
					setProgress();
					mHandler.sendEmptyMessage(SEEKBAR_MSG);
				}
				break;

			case R.id.video_player_img_prev:
				// Steps back, wrapping from the first item to the last: with 3 items, index 0
				// becomes 2. The old player is stopped and released before playVideo replaces mp.
				if (m_nCurPos > 0) {
					m_nCurPos--;
					mp.stop();
					mp.release();
					playVideo();
				} else {
					m_nCurPos = m_strFilePath.length - 1;
					mp.stop();
					mp.release();
					playVideo();
				}
				break;

			case R.id.video_player_img_next:
				// Steps forward, wrapping from the last item to index 0.
				if (m_nCurPos < m_strFilePath.length - 1) {
					m_nCurPos++;
					mp.stop();
					mp.release();
					playVideo();
				} else {
					m_nCurPos = 0;
					mp.stop();
					mp.release();
					playVideo();
				}
				break;

			case R.id.video_player_img_volume:
				// Mutes or unmutes the music stream and swaps the icon; the flag changes only when
				// the manager and icon exist.
				if (m_IsMuteMode) {
					if (m_oAudioManager != null && m_oImgVolume != null) {
						m_oImgVolume.setBackgroundResource(R.drawable.video_player_volume);
						m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
						m_IsMuteMode = false;
					}
				} else {
					if (m_oAudioManager != null && m_oImgVolume != null) {
						m_oImgVolume.setBackgroundResource(R.drawable.video_player_volume_mute);
						m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						m_IsMuteMode = true;
					}
				}
				break;

			case R.id.video_player_img_fullscreen:
				// setVideoDisplay reads m_IsFullscreen, so the flag is flipped before the surface
				// is resized.
				if (m_IsFullscreen) {
					m_IsFullscreen = false;
					setVideoDisplay();
					m_oImgFullscreen.setBackgroundResource(R.drawable.video_player_fullmode);

				} else {
					m_IsFullscreen = true;
					setVideoDisplay();
					m_oImgFullscreen.setBackgroundResource(R.drawable.video_player_fullmode_on);
				}
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		// Cached between callbacks; stays 0 until the player is prepared, so seeks before that go
		// to 0.
		long duration = 0;

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			if (mp != null) {
				if (m_IsVideoReadyToBePlayed) {
					duration = mp.getDuration();
				}
			}

		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
			if (fromtouch) {
				// While dragging, setProgress and the mHandler tick leave the thumb and time
				// labels alone.
				m_IsDragging = true;

				if (mp != null) {
					if (m_IsVideoReadyToBePlayed) {
						duration = mp.getDuration();
					}

					// Progress is taken as per-mille of the duration, matching setProgress; with a
					// 120000 ms duration, progress 250 seeks to 30000 ms, shown as "00:30". Long
					// arithmetic avoids int overflow.
					long newposition = duration * progress / 1000L;
					mp.seekTo((int) newposition);

					if (m_oTvCurTime != null) {
						m_oTvCurTime.setText(stringForTime((int) newposition));
					}
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// Ends the drag and resyncs the bar and labels with the player.
			m_IsDragging = false;
			setProgress();
		}
	};

	/*
	 * SurfaceHolder.Callback
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// playVideo needs the holder for setDisplay, so playback begins here rather than in
		// onCreate. A surface made again (the screen came back) takes the same player, which
		// keeps its place.
		if (mp != null)
			mp.setDisplay(holder);
		else
			playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion, so an error moves to the next item or
	 * closes the activity.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopProgressDialog();

		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Whichever of this and onVideoSizeChanged arrives second starts playback.
		m_IsVideoReadyToBePlayed = true;

		if (m_IsVideoReadyToBePlayed && m_IsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero size means the size is not known yet, so the size flag stays false and playback
		// keeps waiting.
		if (width == 0 || height == 0) {
			return;
		}

		m_IsVideoSizeKnown = true;
		m_nVideoWidth = width;
		m_nVideoHeight = height;
		if (m_IsVideoReadyToBePlayed && m_IsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances to the next item; unlike the next button, the end of the list closes the
		// activity instead of wrapping.
		if (m_nCurPos < m_strFilePath.length - 1) {
			m_nCurPos++;
			mp.stop();
			mp.release();
			playVideo();
		} else {
			finish();
		}
	}

	/**
	 * Ends the wait dialog, sizes the surface for the video, starts playback and starts the seek
	 * bar tick.
	 */
	private void startVideoPlayback() {
		if (mp != null) {
			stopProgressDialog();

			m_IsPlaying = true;
			m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_pause);

			setVideoDisplay();
			mp.start();

			mHandler.sendEmptyMessage(SEEKBAR_MSG);
		}
	}

	private void doCleanUp() {
		m_nVideoWidth = 0;
		m_nVideoHeight = 0;
		m_IsVideoReadyToBePlayed = false;
		m_IsVideoSizeKnown = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() { 
		super.onResume();

		// onPause unmutes the stream, so the saved mute state is applied again here.
		if (m_IsMuteMode) {
			if (m_oAudioManager != null) {
				m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			}
		} else {
			if (m_oAudioManager != null) {
				m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
		}

		setProgress();

		showPanels();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Mute is global to the music stream, so it is lifted while the activity is in the
		// background.
		if (m_oAudioManager != null) {
			m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}

		if (mp != null) {
			mp.pause();

			m_IsPlaying = false;
			m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_play);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must run before stopAudioFocusChangeListener, which sets m_oAudioManager to null.
		if (m_oAudioManager != null) {
			m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}

		// Releases the player before stopAudioFocusChangeListener clears the focus listener, whose
		// callbacks use mp.
		releaseMediaPlayer();
		doCleanUp();
		stopAudioFocusChangeListener();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(mIntentReceiver);

		// Ask both app widgets to refresh now that video playback has ended
		Intent updateIntent = new Intent("kr.valnofen.tomplayerfull.musicservicecommand");
		updateIntent.putExtra("command", "appwidgetupdate");
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		sendBroadcast(updateIntent);
		
		Intent updateIntent2 = new Intent("kr.valnofen.tomplayerfull.musicservicecommand");
		updateIntent2.putExtra("command", "appwidgetupdate2");
		updateIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		sendBroadcast(updateIntent2);
	}

	private void releaseMediaPlayer() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing a volume key leaves mute mode; the event still goes to super, so the volume
		// also changes.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (m_IsMuteMode) {
				if (m_oAudioManager != null) {
					m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
				
				m_oImgVolume.setBackgroundResource(R.drawable.video_player_volume);
				m_IsMuteMode = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows the volume bar at the music stream's volume, with the icon for its mute state.
	 * clearPanels hides it again.
	 */
	private void setVolumeUI() {
		if (m_oAudioManager != null) {
			m_oSeekbarVolume.setProgress(m_oAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			// Reads mute from the system, so a mute changed elsewhere shows here.
			m_IsMuteMode = m_oAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
		}

		if (m_IsMuteMode) {
			m_oImgVolume.setBackgroundResource(R.drawable.video_player_volume_mute);
		} else {
			m_oImgVolume.setBackgroundResource(R.drawable.video_player_volume);
		}

		m_IsSettingVol = true;
		m_oLayoutVolume.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks the panels shown, starts the idle timer, refreshes progress and volume, restarts the
	 * seek bar tick and schedules checkSec.
	 */
	private void showPanels() {
		m_IsBtmPanelsShowing = true;

		m_lastActionTime = SystemClock.elapsedRealtime();

		m_oBtmPanels.setVisibility(View.VISIBLE);
		m_oTopPanel.setVisibility(View.VISIBLE);

		setProgress();
		setVolumeUI();

		mHandler.sendEmptyMessage(SEEKBAR_MSG);
		m_oSurfaceView.postDelayed(checkSec, 1000);
	}

	/**
	 * Zeroing m_lastActionTime disables the idle check, and the cleared showing flag stops the
	 * mHandler tick on its next run.
	 */
	private void clearPanels() {
		m_IsBtmPanelsShowing = false;
		m_IsSettingVol = false;
		m_lastActionTime = 0;

		m_oBtmPanels.setVisibility(View.GONE);
		m_oLayoutVolume.setVisibility(View.GONE);
		m_oTopPanel.setVisibility(View.GONE);

		m_oSurfaceView.removeCallbacks(checkSec);
	}

	/**
	 * In fullscreen the surface takes the whole display and the video is stretched; otherwise it
	 * is fitted inside the display at the video's aspect ratio.
	 */
	private void setVideoDisplay() {
		if (mp != null) {
			ViewGroup.LayoutParams lp = m_oSurfaceView.getLayoutParams();

			m_nVideoWidth = getWindowManager().getDefaultDisplay().getWidth();
			m_nVideoHeight = getWindowManager().getDefaultDisplay().getHeight();

			if (!m_IsFullscreen) {
                // Get the dimensions of the viewable area
                float boxWidth = m_nVideoWidth;
                float boxHeight = m_nVideoHeight;

                // Get the dimensions of the video
                float videoWidth = mp.getVideoWidth();
                float videoHeight = mp.getVideoHeight();

                // Get the width/height for the given box size
                float wr = boxWidth / videoWidth;
                float hr = boxHeight / videoHeight;
                float ar = videoWidth / videoHeight;
                
                // Scale by the smaller factor so that the video is not larger than the output
                // size
                if (wr > hr) {
                	m_nVideoWidth = (int) (boxHeight * ar);
                }
                else {
                	m_nVideoHeight = (int) (boxWidth / ar);
                }
                
                Log.i("TAG", String.format("Scaled to %d x %d", m_nVideoWidth, m_nVideoHeight));
			}

			lp.width = m_nVideoWidth;
			lp.height = m_nVideoHeight;

			m_oSurfaceView.setLayoutParams(lp);
		}
	}

	/**
	 * Formats milliseconds as m:ss-style text: 65000 gives "01:05", and 3725000 gives "1:02:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);

		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Updates the bar and time labels and returns the position in ms, or 0 with no player or
	 * during a drag. Before prepare both times show "00:00".
	 */
	private int setProgress() {
		if (mp == null || m_IsDragging) {
			return 0;
		}

		int position = 0;
		int duration = 0;

		if (m_IsVideoReadyToBePlayed) {
			position = mp.getCurrentPosition();
			duration = mp.getDuration();
		}

		if (m_oSeekBar != null) {
			// The bar is per-mille: 30000 ms of 120000 ms gives 250. A duration of 0 or less skips
			// the bar so nothing divides by zero.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				m_oSeekBar.setProgress((int) pos);
			}
		}

		if (m_oTvEndTime != null) {
			m_oTvEndTime.setText(stringForTime(duration));
		}

		if (m_oTvCurTime != null) {
			m_oTvCurTime.setText(stringForTime(position));
		}

		return position;
	}

	private void requestAudioFocus() {
		// Request audio focus for playback
		if (Build.VERSION.SDK_INT > 7) {
			if (m_oAudioManager != null && onAudioFocusChangeListener != null) {
				m_oAudioManager.requestAudioFocus(onAudioFocusChangeListener,
				// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request permanent focus.
						AudioManager.AUDIOFOCUS_GAIN);
			}
		}
	}

	private void stopAudioFocusChangeListener() {
		if (Build.VERSION.SDK_INT > 7) {
			if (m_oAudioManager != null) {
				m_oAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
			}
			// Nulls both fields, so later focus requests and releases do nothing.
			m_oAudioManager = null;
			onAudioFocusChangeListener = null;
		}
	}
	
	/**
	 * Runs on the main thread: passes -1 to the music service's setQueuePosition, then sends the
	 * current title and id to both widget providers.
	 */
	private Handler mWidgetProgressHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (AudioPlayHandler.m_oService != null) {
					AudioPlayHandler.m_oService.setQueuePosition(-1);
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			
			String[] videoTitle = m_strFilePath[m_nCurPos].split("/");
			mAppWidgetProvider.videoChanged(VideoPlayerActivity.this, Util.normalizeWord(videoTitle[videoTitle.length-1]), m_strFileId[m_nCurPos]);
			mAppWidgetProvider2.videoChanged(VideoPlayerActivity.this, Util.normalizeWord(videoTitle[videoTitle.length-1]), m_strFileId[m_nCurPos]);
		}
	};
	
	/**
	 * Both widget providers are taken as shared instances from getInstance.
	 */
	private MediaAppWidgetProvider mAppWidgetProvider = MediaAppWidgetProvider.getInstance();
	private MediaAppWidgetProvider2 mAppWidgetProvider2 = MediaAppWidgetProvider2.getInstance();

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");

			// Next and previous follow the same wrap-around rules as the on-screen buttons.
			if (VIDEO_NEXT_ACTION.equals(action)) {
				if (m_nCurPos < m_strFilePath.length - 1) {
					m_nCurPos++;
					mp.stop();
					mp.release();
					playVideo();
				} else {
					m_nCurPos = 0;
					mp.stop();
					mp.release();
					playVideo();
				}
			}
			else if (VIDEO_PREVIOUS_ACTION.equals(action)) {
				if (m_nCurPos > 0) {
					m_nCurPos--;
					mp.stop();
					mp.release();
					playVideo();
				} else {
					m_nCurPos = m_strFilePath.length - 1;
					mp.stop();
					mp.release();
					playVideo();
				}
			}
			else if ("appwidgetupdate".equals(cmd) || "appwidgetupdate2".equals(cmd)) { 
				if (m_CalledFromList)
					mWidgetProgressHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEEKBAR_MSG:
					// Reschedules at the next whole second of playback: at position 12345 ms the
					// delay is 655 ms. Stops when paused, dragging or hidden; callers send
					// SEEKBAR_MSG to restart it.
					if (!m_IsDragging && mp!=null && mp.isPlaying() && m_IsBtmPanelsShowing) {
						int pos = setProgress();
						msg = obtainMessage(SEEKBAR_MSG);
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}
		}
	};

	/*
	 * Pauses playback when audio focus is lost.
	 */
	private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// Set only when a transient loss paused playback; a permanent loss clears it.
		boolean mPausedByTransientLossOfFocus = false;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					// Only clears the flag; playback is not resumed
					if (!mp.isPlaying() && mPausedByTransientLossOfFocus) {
						mPausedByTransientLossOfFocus = false;
					}
					break;

				case AudioManager.AUDIOFOCUS_LOSS:
					if (mp.isPlaying()) {
						mPausedByTransientLossOfFocus = false;
						mp.pause();
						m_IsPlaying = false;
						m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_play);
					}
					break;

				// Ducking is handled like a transient loss: playback pauses instead of playing
				// more quietly.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Lost focus for a short time, but we have to stop
					// playback. We don't release the media player because playback
					// is likely to resume
					if (mp.isPlaying()) {
						mPausedByTransientLossOfFocus = true;
						mp.pause();
						m_IsPlaying = false;
						m_oImgPlayPause.setBackgroundResource(R.xml.btn_video_player_play);
					}
					break;
			}
		}
	};
}
