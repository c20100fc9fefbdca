/*
 * Routes an incoming launch to the right screen based on the audio service, then relays the launch
 * intent's action as a broadcast and closes itself. If the service is playing or has a track
 * loaded, the full player is brought forward. With no service, the intro opens with clear-top
 * flags, and with no track it opens only when the app's task holds a single activity. Any
 * exception falls back to opening the intro, and startIntroActivity repeats the widget update
 * broadcasts 500 ms later.
 */
package kr.valnofen.tomplayerfull;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;

public class PendingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = null;

        try {
            // Static service reference; null here sends the user to the intro with clear-top
            // flags.
            if(AudioPlayHandler.m_oService != null) {
                if(AudioPlayHandler.m_oService.isPlaying()) {
                    startPlayerActivity();
                    finish();
                } else {
                    long nAudioId = AudioPlayHandler.m_oService.getAudioId();
                    // -1 means no track is loaded.
                    if(nAudioId == -1) {
                        boolean isRunning = false;
                        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                        // Scans up to 100 running tasks for one whose top activity belongs to this
                        // package and holds exactly one activity.
                        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(100);

                        for(int i = 0; i < list.size(); i++) {
                            if(list.get(i).topActivity.getPackageName().equalsIgnoreCase("kr.valnofen.tomplayerfull") && list.get(i).numActivities == 1) {
                                isRunning = true;
                                break;
                            }
                        }

                        // only this activity is in the app's task: show the intro
                        if(isRunning) {
                            startIntroActivity(false);
                        }
                    } else {
                        startPlayerActivity();
                        finish();
                    }
                }
            } else {
                startIntroActivity(true);
            }
        } catch (Exception e) {
            startIntroActivity(false);
        }

        // Still runs after the finish calls above, because finish only marks the activity to
        // close.
        action = getIntent().getAction();

        if (action != null) {
            sendBroadcast();

            final Intent i = new Intent(action);
            // Only dynamically registered receivers get the relayed action.
            i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(i);
        }

        finish();
    }

    /**
     * Sends two service-command broadcasts, appwidgetupdate and then appwidgetupdate2, to
     * registered receivers only.
     */
    public void sendBroadcast() {
        Intent i = new Intent("kr.valnofen.tomplayerfull.musicservicecommand");
        i.putExtra("command", "appwidgetupdate");
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(i);

        i = new Intent("kr.valnofen.tomplayerfull.musicservicecommand");
        i.putExtra("command", "appwidgetupdate2");
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(i);
    }

    public void startIntroActivity(boolean bClearTop) {
        Intent it = new Intent(getApplicationContext(), IntroActivity.class);

        if (bClearTop) {
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(it);

        // The Handler is tied to the calling thread's looper, and the delayed message repeats
        // sendBroadcast 500 ms after the intro is started.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                sendBroadcast();
            }
        };

        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    public void startPlayerActivity() {
        Intent it = new Intent(getApplicationContext(), AudioPlayerActivity.class);
        // Clear-top combined with single-top reuses an existing player instance and removes the
        // activities above it.
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }
}
