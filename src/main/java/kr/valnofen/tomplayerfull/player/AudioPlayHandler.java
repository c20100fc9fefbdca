package kr.valnofen.tomplayerfull.player;

import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.net.Uri;

public class AudioPlayHandler {
	public static IMediaPlaybackService m_oService = null;
	private static AudioPlayHandler m_oInstance = new AudioPlayHandler();

	public static class ServiceToken {
	}

	public static AudioPlayHandler getInstance() { return m_oInstance; }
	public ServiceToken bindToService(Context context, ServiceConnection callback) { return null; }
	public void unbindFromService(ServiceToken token) {}
	public boolean isPlaying() { return false; }
	public void play() {}
	public void pause() {}
	public void next() {}
	public void prev() {}
	public void seek(long pos) {}
	public long getPosition() { return -1; }
	public long getDuration() { return -1; }
	public long[] getQueue() { return null; }
	public int getQueuePosition() { return -1; }
	public void setQueuePosition(int pos) {}
	public int removeTrack(long id) { return 0; }
	public int removeTracks(int first, int last, boolean notify) { return 0; }
	public void moveQueueItem(int from, int to) {}
	public void playAll(Context context, Cursor cursor, int position) {}
	public void playAll(Context context, long[] list, int position) {}
	public void addToPlaylist(Context context, long[] ids, long playlistId, String playlistName) {}
	public void addToCurrentPlaylist(Context context, long[] ids) {}
	public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
	public long getAudioId() { return -1; }
	public long getAlbumId() { return -1; }
	public String getArtistId() { return null; }
	public String getTrackName() { return null; }
	public String getArtistName() { return null; }
	public String getAlbumName() { return null; }
	public String getPath() { return null; }
	public String getExternalPath() { return null; }
	public int getRepeatMode() { return 0; }
	public void setRepeatMode(int mode) {}
	public int getShuffleMode() { return 0; }
	public void setShuffleMode(int mode) {}
	public int getAudioSessionId() { return 0; }
	public boolean getEqualizerOn() { return false; }
	public void setEqualizerOn(boolean on) {}
	public int getEqualizerPreset() { return 0; }
	public void setEqualizerPreset(int preset) {}
	public void setEqualizer(Equalizer equalizer) {}
}
