/*
 * Shows a bottom-anchored popup menu with six player action buttons but attaches no behaviour of
 * its own to them. The caller constructs it, which inflates popup_option_player and wraps this
 * view in a Dialog. The caller then wires each button through setClickLisnter with one of the
 * numeric constants before calling show. Touching outside the popup or pressing the menu key
 * closes it. A button click does not close the popup unless the supplied listener does.
 */
package kr.valnofen.tomplayerfull.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.valnofen.tomplayerfull.R;

public class OptionMenuPlayer extends LinearLayout {
	private static final String CLASS_TAG = "OptionMenuPlayer";

	/**
	 * Ids from 1 to 6 that setClickLisnter accepts to pick a button; any other value is ignored.
	 */
	public final static int 	CONSTANTS_OPTIONPLAYER_ADDPLAYLIST = 1;
	public final static int 	CONSTANTS_OPTIONPLAYER_SHARE = 2;
	public final static int 	CONSTANTS_OPTIONPLAYER_LYRICS = 3;
	public final static int 	CONSTANTS_OPTIONPLAYER_GOARTIST = 4;
	public final static int 	CONSTANTS_OPTIONPLAYER_GOALBUM = 5;
	public final static int 	CONSTANTS_OPTIONPLAYER_SETTING = 6;

	private ImageView m_oBtnAddPlaylist		= null;	// 플레이리스트 추가
	private ImageView m_oBtnShare			= null;	// 공유
	private ImageView m_oBtnLyrics		= null;
	private ImageView m_oBtnGoArtist	= null;
	private ImageView m_oBtnGoAlbum		= null;
	private ImageView m_oBtnSetting		= null;

	private long[] mCurList;
	/**
	 * Built during construction; show, dismiss and isShowing all act on it.
	 */
	Dialog option;
	private View v = null;
	private boolean mKeyDown = false;


	private Context mContext;
	
	public OptionMenuPlayer(Context context) {
		super(context); 

		setLayoutParams(new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));
		mContext = context;
		initView();
	}

	public void show() {
		option.getWindow().setGravity(Gravity.BOTTOM);
		// Gravity is set before each show so the popup stays at the bottom.
		option.show();
	}

	public void dismiss() {
		option.dismiss();
	}

	public void setAddList(long[] list) {
		mCurList = list;
	}

	public void setKeyDown(boolean keydown) {
		mKeyDown = keydown;
	}

	public boolean isShowing() {
		return option.isShowing();
	}

	private void initView() {
		// Layout Inflater
		View v = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_option_player, null);
		addView(v);

		option = new Dialog(mContext, R.style.Dialog);
		// The whole layout, with full width and content height, becomes the dialog's content.
		option.addContentView(this, new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));

		option.setCanceledOnTouchOutside(true);

		// The six buttons are only stored here; their listeners come later from setClickLisnter.
		m_oBtnAddPlaylist	= (ImageView)v.findViewById( R.id.btn_popup_option_addplaylist );
		m_oBtnShare			= (ImageView)v.findViewById( R.id.btn_popup_option_share );
		m_oBtnLyrics		= (ImageView)v.findViewById( R.id.btn_popup_option_lyrics );
		m_oBtnGoArtist		= (ImageView)v.findViewById( R.id.btn_popup_option_goartists );
		m_oBtnGoAlbum		= (ImageView)v.findViewById( R.id.btn_popup_option_goalbum );
		m_oBtnSetting		= (ImageView)v.findViewById( R.id.btn_popup_option_setting );
		
		option.setOnKeyListener(onKeyListener);
	}
	
	private final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener () {

		
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the menu key's key-down dismisses; returning false keeps normal key handling,
			// such as back, in the dialog.
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
				keyCode == KeyEvent.KEYCODE_MENU) {
				option.dismiss();
			}
			return false;
		}
	};
	
	/**
	 * Maps an id to one button and replaces that button's click listener. For example, passing
	 * CONSTANTS_OPTIONPLAYER_SHARE (2) sets the listener on m_oBtnShare. An id outside 1 to 6
	 * matches no branch and changes nothing. The buttons are found in the constructor, so this
	 * call works any time after construction.
	 */
	public void setClickLisnter( int nId, OnClickListener listener ) {
		if ( nId == CONSTANTS_OPTIONPLAYER_ADDPLAYLIST ) {
			m_oBtnAddPlaylist.setOnClickListener( listener );
		} else if ( nId == CONSTANTS_OPTIONPLAYER_SHARE ) {
			m_oBtnShare.setOnClickListener( listener );
		} else if ( nId == CONSTANTS_OPTIONPLAYER_LYRICS ) {
			m_oBtnLyrics.setOnClickListener( listener );
		} else if ( nId == CONSTANTS_OPTIONPLAYER_GOARTIST ) {
			m_oBtnGoArtist.setOnClickListener( listener );
		} else if ( nId == CONSTANTS_OPTIONPLAYER_GOALBUM ) {
			m_oBtnGoAlbum.setOnClickListener( listener );
		} else if ( nId == CONSTANTS_OPTIONPLAYER_SETTING ) {
			m_oBtnSetting.setOnClickListener( listener );
		}
	}
}
