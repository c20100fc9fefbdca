/*
 * Shows the home screen: six image buttons open the song, artist, album, folder, playlist and
 * video screens, and a small remote-player bar controls the shared audio service. initResource
 * looks up the views once and binds to the service through the AudioPlayHandler singleton, and
 * clearResource in onDestroy unbinds with the saved token. While the activity is in the
 * foreground, a broadcast receiver listens for player actions and a Handler re-runs refreshNow
 * every 500 ms to update the time label, and onPause removes both. refreshButtonImages decides
 * whether the bar is visible and which image its button shows, and doPlayAndPause toggles playback
 * from the bar.
 */
package kr.valnofen.tomplayerfull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.music.MusicArtistsActivity;
import kr.valnofen.tomplayerfull.music.MusicFoldersBaseActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsActivity;
import kr.valnofen.tomplayerfull.music.MusicSongActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.popup.OptionMenuMain;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;
import kr.valnofen.tomplayerfull.video.VideoMainActivity;

/**
 * Registers itself as the click listener for all of its buttons, so onClick dispatches on the view
 * id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener
{
    private static final String CLASS_TAG = "MainActivity";

    /* Resource */
    private Context m_oContext = null;
    private MainActivity m_oActivity = null;

    /**
     * Navigation buttons, each wired to this activity in initResource.
     */
    private ImageView m_oBtnSongs      = null;
    private ImageView m_oBtnArtists    = null;
    private ImageView m_oBtnAlbums     = null;
    private ImageView m_oBtnFolder     = null;
    private ImageView m_oBtnPlaylists  = null;
    private ImageView m_oBtnVideos     = null;
    private OptionMenuMain m_oOptionMenu = null;

    /**
     * Remote-player bar widgets: tapping the bar opens the full player, its button toggles
     * playback, and the text views show the current track, artist and time.
     */
    private FrameLayout m_oRemotePlayerLayout       = null;
    private ImageView   m_oBtnRemotePlayerPlayAndPause      = null;
    private TextView    m_oTvRemoteSongTitle        = null;
    private TextView    m_oTvRemoteArtist           = null;
    private TextView    m_oTvRemoteTime             = null;

    /* Audio Player Service */
    private AudioPlayHandler m_oAudioPlayHandler = null;
    /**
     * Token returned by bindToService, kept so clearResource can hand it back to
     * unbindFromService.
     */
    private AudioPlayHandler.ServiceToken m_oServiceToken = null;
    /**
     * Runs the 500 ms progress loop on the thread that created it; it is created in initResource,
     * so initResource must run before registerHanlder.
     */
    private Handler                       m_oTimerHandler = null;

    /* Android Activity func */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Order matters: initResource creates the handler and views that registerHanlder and
        // refreshButtonImages use.
        initResource();
        registerHanlder();
        refreshButtonImages();
    }

    @Override
    protected void onResume()
    {
        Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
        super.onResume();

        // The receiver and timer are removed in onPause, so they are added again on each resume;
        // refreshing here picks up state changes made while the screen was hidden.
        registerHanlder();
        refreshButtonImages();
    }

    @Override
    protected void onPause()
    {
        Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
        super.onPause();

        // Stops the broadcast receiver and the repeating time refresh while the activity is not in
        // the foreground.
        unRegisterHanlder();
    }

    @Override
    protected void onDestroy()
    {
        Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
        super.onDestroy();

        // Unbinds from the audio service and drops the view references.
        clearResource();
    }

    @Override
    public void onBackPressed()
    {
        // Closes only this activity, without calling the base implementation.
        finish();
    }

    /* View.OnClickListener */
    @Override
    public void onClick(View v)
    {
        // Any id not listed falls through to default and does nothing.
        switch (v.getId()) {
        case R.id.main_btn_songs :
        {
            UtilIntentHandler.nextActivity(this, MusicSongActivity.class, null);
            break;
        }
        case R.id.main_btn_artists :
        {
            UtilIntentHandler.nextActivity(this, MusicArtistsActivity.class, null);
            break;
        }
        case R.id.main_btn_albums :
        {
            UtilIntentHandler.nextActivity(this, MusicAlbumsActivity.class, null);
            break;
        }
        case R.id.main_btn_folder :
        {
            UtilIntentHandler.nextActivity(this, MusicFoldersBaseActivity.class, null);
            break;
        }
        case R.id.main_btn_playlists :
        {
            UtilIntentHandler.nextActivity(this, MusicPlaylistsActivity.class, null);
            break;
        }
        // The video screen is started with a plain intent rather than through
        // UtilIntentHandler.nextActivity.
        case R.id.main_btn_videos:
        {
            final Intent intent = new Intent(this, VideoMainActivity.class);
            startActivity(intent);
            break;
        }

        case R.id.main_remote_layout:
        {
            // Tapping the remote-player bar opens the full audio player through
            // nextReorderActivity.
            UtilIntentHandler.nextReorderActivity(
                    this, AudioPlayerActivity.class, null);
            break;
        }

        case R.id.btn_main_play_pause :
        {
            doPlayAndPause();
            break;
        }

        default:
           break;
        }
    }

    /* internal method */
    private void initResource()
    {
        Util.dLog(CLASS_TAG, ">>> [initResource] ");
        // Acts as an already-initialised flag: views and the service binding are created once,
        // until clearResource sets this field back to null.
        if( null == m_oBtnSongs ) {
            Util.dLog(CLASS_TAG, "[m_oBtnGoMusic == null] <<<");

            m_oContext  = this;
            m_oActivity = this;

            m_oBtnSongs     = (ImageView) findViewById(R.id.main_btn_songs);
            m_oBtnArtists   = (ImageView) findViewById(R.id.main_btn_artists);
            m_oBtnAlbums    = (ImageView) findViewById(R.id.main_btn_albums);
            m_oBtnFolder    = (ImageView) findViewById(R.id.main_btn_folder);
            m_oBtnPlaylists = (ImageView) findViewById(R.id.main_btn_playlists);
            m_oBtnVideos    = (ImageView) findViewById(R.id.main_btn_videos);

            m_oBtnSongs.setOnClickListener(this);
            m_oBtnArtists.setOnClickListener(this);
            m_oBtnAlbums.setOnClickListener(this);
            m_oBtnFolder.setOnClickListener(this);
            m_oBtnPlaylists.setOnClickListener(this);
            m_oBtnVideos.setOnClickListener(this);

            m_oOptionMenu = new OptionMenuMain(this);
            m_oTimerHandler = new Handler();

            m_oRemotePlayerLayout = (FrameLayout) findViewById(R.id.main_remote_layout);
            m_oRemotePlayerLayout.setOnClickListener(this);
            m_oBtnRemotePlayerPlayAndPause
                = (ImageView)findViewById(R.id.btn_main_play_pause);
            m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);
            m_oTvRemoteSongTitle = (TextView)findViewById(R.id.txt_main_songtilte);
            m_oTvRemoteArtist    = (TextView)findViewById(R.id.txt_main_artist);
            m_oAudioPlayHandler = AudioPlayHandler.getInstance();;
            // The returned token is needed later to unbind; null is passed as the second argument.
            m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
            m_oTvRemoteTime  = (TextView)findViewById(R.id.txt_main_remote_time);
        }
    }

    private void clearResource()
    {
        m_oContext  = null;
        m_oActivity = null;

        m_oBtnSongs        = null;
        m_oBtnArtists      = null;
        m_oBtnAlbums       = null;
        m_oBtnFolder       = null;
        m_oBtnPlaylists    = null;
        m_oBtnVideos       = null;

        m_oRemotePlayerLayout               = null;
        m_oBtnRemotePlayerPlayAndPause      = null;
        m_oTvRemoteSongTitle                = null;
        m_oTvRemoteArtist                   = null;
        m_oTvRemoteTime                     = null;

        // Must run before m_oAudioPlayHandler is cleared, because the token is released through
        // it.
        m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
        m_oServiceToken = null;
        m_oAudioPlayHandler = null;
    }

    @Override
    public boolean onKeyDown(int p_iKeyCode, KeyEvent p_oEvent)
   {
        boolean bRet = false;

        // The menu key opens the option menu only if it is not already showing and still returns
        // false; every other key goes to the base class.
        if(KeyEvent.KEYCODE_MENU == p_iKeyCode) {
            Util.dLog(CLASS_TAG, ">>> [onKeyDown] KeyEvent.KEYCODE_MENU <<<");
            if( null != m_oOptionMenu && !m_oOptionMenu.isShowing() ) {
                m_oOptionMenu.show();
            }
        }
        else {
            bRet = super.onKeyDown(p_iKeyCode, p_oEvent);
        }

        return bRet;
    }

    /**
     * Casts position and duration to int before formatting them as "position / duration" with
     * Util.getTimeString; any exception from the service is printed and the label keeps its
     * previous text.
     */
    private void refreshNow() {

        try {
            final long lPosition = m_oAudioPlayHandler.getPosition();
            final String strTime = String.format("%s / %s",
                    Util.getTimeString((int)lPosition),
                    Util.getTimeString((int)m_oAudioPlayHandler.getDuration()));
            m_oTvRemoteTime.setText(strTime);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens for the three player actions and starts the time refresh loop; unRegisterHanlder
     * undoes both.
     */
    private void registerHanlder() {
        IntentFilter filter = null;

        Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");

        filter = new IntentFilter();
        filter.addAction("kr.valnofen.tomplayerfull.playstatechanged");
        filter.addAction("kr.valnofen.tomplayerfull.metachanged");
        filter.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
        registerReceiver(m_oPlayerStatusListener, new IntentFilter(filter));

        // The first run is immediate; after that the runnable reschedules itself.
        m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
    }

    private void unRegisterHanlder() {
        Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
        unregisterReceiver(m_oPlayerStatusListener);
        m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
    }

    /**
     * Only metachanged triggers a redraw; playbackcomplete and playstatechanged are received but
     * take no action.
     */
    private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context p_oContext, Intent p_oIntent) {
            final String strAction = p_oIntent.getAction();

            if(strAction.equals("kr.valnofen.tomplayerfull.metachanged"))
            {
                refreshButtonImages();
            }
            else if(strAction.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {}
            else if(strAction.equals("kr.valnofen.tomplayerfull.playstatechanged")) {}
        }
    };

    /**
     * Re-posts itself every 500 ms, so it keeps running until unRegisterHanlder removes the
     * pending callback.
     */
    Runnable m_oProgressbarUpdaterHandler = new Runnable() {
        @Override
        public void run() {
            refreshNow();
            m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
        }
    };

    /**
     * The bar is shown only when the service has a queue with at least one entry; a null or
     * zero-length queue hides it and resets the button to the play image. Exceptions from the
     * service are printed and leave the views as they were.
     */
    private void refreshButtonImages()
    {
        Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
        try {
            if(m_oAudioPlayHandler != null && null != m_oAudioPlayHandler.getQueue() &&
                    0 != m_oAudioPlayHandler.getQueue().length) {
                m_oRemotePlayerLayout.setVisibility(View.VISIBLE);
                // The image shows the action a tap would take: the pause image while playing, the
                // play image otherwise.
                if( m_oAudioPlayHandler.isPlaying() ) {
                    m_oBtnRemotePlayerPlayAndPause
                        .setBackgroundResource(R.xml.btn_main_player_pause);
                }
                else {
                    m_oBtnRemotePlayerPlayAndPause
                        .setBackgroundResource(R.xml.btn_main_player_play);
                }
                m_oTvRemoteSongTitle.setText(m_oAudioPlayHandler.getTrackName());
                m_oTvRemoteArtist.setText(m_oAudioPlayHandler.getArtistName());
            }
            else {
                m_oRemotePlayerLayout.setVisibility(View.GONE);
                m_oBtnRemotePlayerPlayAndPause
                    .setBackgroundResource(R.xml.btn_main_player_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the service state and swaps the button image at once instead of waiting for a
     * broadcast; failures are printed and ignored.
     */
    private void doPlayAndPause()
    {
        Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
        try {
            if( m_oAudioPlayHandler.isPlaying() ) {
                m_oAudioPlayHandler.pause();
                m_oBtnRemotePlayerPlayAndPause
                    .setBackgroundResource(R.xml.btn_main_player_play);
            }
            else {
                m_oAudioPlayHandler.play();
                m_oBtnRemotePlayerPlayAndPause
                    .setBackgroundResource(R.xml.btn_main_player_pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
