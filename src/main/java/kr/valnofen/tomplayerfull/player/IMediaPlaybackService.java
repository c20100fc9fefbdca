package kr.valnofen.tomplayerfull.player;

import android.os.RemoteException;

/**
 * What the screens ask of the playback service's binder.
 */
public interface IMediaPlaybackService {
	boolean isPlaying() throws RemoteException;
	long getAudioId() throws RemoteException;
	void setQueuePosition(int pos) throws RemoteException;
}
