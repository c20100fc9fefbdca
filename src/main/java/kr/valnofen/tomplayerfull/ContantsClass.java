/*
 * Lists the fully qualified names of four activities and two fragments as string constants. Each
 * value must match the real package and class name by hand, because a string is not updated when a
 * class is renamed or moved.
 */
package kr.valnofen.tomplayerfull;

public interface ContantsClass {
	/** Activity **/
	static final String CLA_ACTIVITY_INTRO					= "kr.valnofen.tomplayerfull.IntroActivity";
	static final String CLA_ACTIVITY_MAIN					= "kr.valnofen.tomplayerfull.MainActivity";
	static final String CLA_ACTIVITY_MUSIC_MAIN				= "kr.valnofen.tomplayerfull.MusicMainActivity";
	static final String CLA_ACTIVITY_MUSIC_SONG				= "kr.valnofen.tomplayerfull.MusicSongActivity";

	/** Fragment **/
	static final String CLA_FRAGMENT_MUSIC_FOLDER			= "kr.valnofen.tomplayerfull.music.MusicFolderFragment";
	static final String CLA_FRAGMENT_MUSIC_PLAYLIST			= "kr.valnofen.tomplayerfull.music.MusicPlaylistsFragment";
}
