package kr.valnofen.tomplayerfull;

/**
 * Context menu item IDs. Handlers tell items apart by these values, so each must stay distinct.
 * Values 1 to 12 are taken, so a new item needs another value.
 */
public interface ContextMenuItems {
	public static final int CONSTANTS_CONTEXTMENU_PLAY              = 1;	// 재생
	public static final int CONSTANTS_CONTEXTMENU_DELETE            = 2;	// 삭제
	public static final int CONSTANTS_CONTEXTMENU_SHARE             = 3;	// 공유
	public static final int CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST     = 4;	// 플레이리스트 추가
	public static final int CONSTANTS_CONTEXTMENU_NEWPLAYLIST       = 5;	// 새 플레이리스트
	public static final int CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED = 6;	// 선택된 플레이 리스트
	public static final int CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST 	= 7;	// 현재 플레이 리스트
    public static final int CONSTANTS_CONTEXTMENU_RINGTONE          = 8;	// 벨소리로 설정
    public static final int CONSTANTS_CONTEXTMENU_ADD_SONGS         = 9;	// Added songs
    public static final int CONSTANTS_CONTEXTMENU_REORDER           = 10;	// 재생 리스트 순서 변환
    public static final int CONSTANTS_CONTEXTMENU_RENAME            = 11;	// Rename
    public static final int CONSTANTS_CONTEXTMENU_REMOVEFROMPLAYLIST= 12;	// Remove From Playlist
}
