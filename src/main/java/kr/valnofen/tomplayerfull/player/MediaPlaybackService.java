package kr.valnofen.tomplayerfull.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MediaPlaybackService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
