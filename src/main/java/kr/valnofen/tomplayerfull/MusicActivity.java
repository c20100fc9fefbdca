/*
 * Shows the music_main layout in a fragment-capable activity and keeps two self-reference fields,
 * which are set on create and resume and cleared in onDestroy.
 */
package kr.valnofen.tomplayerfull;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import kr.valnofen.tomplayerfull.framework.BaseFragmentActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.util.Util;

public class MusicActivity extends BaseFragmentActivity
{
    private static final String CLASS_TAG = "MainActivity";

    /* Resource */
    private Context m_oContext = null;
    private MusicActivity m_oActivity = null;

    /* Audio Player Service */
    private AudioPlayHandler m_oAudioPlayHandler = AudioPlayHandler.getInstance();

    /* Android Activity func */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_main);

        initResource();
    }

    @Override
    protected void onResume()
    {
        Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
        super.onResume();

        // Assigns the same self references again, so repeated resumes leave the state unchanged.
        initResource();
    }

    @Override
    protected void onDestroy()
    {
        Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
        super.onDestroy();

        // Clears the self references after the base teardown.
        clearResource();
    }

    /* internal method */
    private void initResource()
    {
        m_oContext  = this;
        m_oActivity = this;
    }

    private void clearResource()
    {
        m_oContext  = null;
        m_oActivity = null;
    }

    private ServiceConnection osc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
        }
    };
}
