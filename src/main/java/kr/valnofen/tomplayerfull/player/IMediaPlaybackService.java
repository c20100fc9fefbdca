/*
 * Every method declares RemoteException so that callers handle a binder failure; the in-process
 * ServiceStub never throws it, and AudioPlayHandler catches and logs it.
 */
package kr.valnofen.tomplayerfull.player;

import android.os.RemoteException;

/**
 * The playback service's binder: what the screens and AudioPlayHandler ask of it.
 * Positions and durations are in ms; queue entries are MediaStore audio ids.
 */
public interface IMediaPlaybackService {
	boolean isPlaying() throws RemoteException;
	/** -1 while no track is loaded. */
	long getAudioId() throws RemoteException;
	/** Plays queue item pos; -1 stops and releases the current track. */
	void setQueuePosition(int pos) throws RemoteException;
	int getQueuePosition() throws RemoteException;
	/**
	 * A copy of the queue.
	 */
	long[] getQueue() throws RemoteException;
	/**
	 * Replaces the queue; a position out of range starts at entry 0, and an empty list clears the
	 * queue.
	 */
	void open(long[] list, int position) throws RemoteException;
	void enqueue(long[] list) throws RemoteException;
	int removeTrack(long id) throws RemoteException;
	/**
	 * Removes positions first through last, both inclusive; notify sends metachanged even when the
	 * current track stays.
	 */
	int removeTracks(int first, int last, boolean notify) throws RemoteException;
	void moveQueueItem(int from, int to) throws RemoteException;
	void play() throws RemoteException;
	void pause() throws RemoteException;
	void next() throws RemoteException;
	void prev() throws RemoteException;
	void seek(long pos) throws RemoteException;
	long position() throws RemoteException;
	long duration() throws RemoteException;
	long getAlbumId() throws RemoteException;
	String getArtistId() throws RemoteException;
	String getTrackName() throws RemoteException;
	String getArtistName() throws RemoteException;
	String getAlbumName() throws RemoteException;
	String getPath() throws RemoteException;
	int getRepeatMode() throws RemoteException;
	void setRepeatMode(int mode) throws RemoteException;
	int getShuffleMode() throws RemoteException;
	void setShuffleMode(int mode) throws RemoteException;
	int getAudioSessionId() throws RemoteException;
}
