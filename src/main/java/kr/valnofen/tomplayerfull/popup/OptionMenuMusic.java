/*
 * Shows a popup menu anchored to the bottom of the screen with two buttons, search and settings.
 * Each button starts the matching activity and then closes the popup. The constructor inflates
 * popup_option_music into this view and places the view inside a Dialog. Every later call (show,
 * dismiss, isShowing) works on that one dialog. A touch outside the popup or the menu key also
 * closes it.
 */
package kr.valnofen.tomplayerfull.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SearchActivity;
import kr.valnofen.tomplayerfull.SettingActivity;

public class OptionMenuMusic extends LinearLayout {
	private static final String CLASS_TAG = "OptionMenuMusic";

	private ImageView m_oBtnSearch		= null;	// 검색
	private ImageView m_oBtnSetting		= null;	// 설정

	private long[] mCurList;
	/**
	 * Built in initView during construction; show, dismiss and isShowing all delegate to it.
	 */
	Dialog option;
	private View v = null;
	private boolean mKeyDown = false;


	private Context mContext;
	
	public OptionMenuMusic(Context context) {
		super(context); 

		setLayoutParams(new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));
		mContext = context;
		// Runs after mContext is assigned because inflation and the Dialog both need the context.
		initView();
	}

	public void show() {
		// Bottom gravity is applied on every show, before the dialog appears.
		option.getWindow().setGravity(Gravity.BOTTOM);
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
		View v = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_option_music, null);
		addView(v);

		option = new Dialog(mContext, R.style.Dialog);
		// The whole LinearLayout becomes the dialog content, using the same width and height rules
		// as the constructor.
		option.addContentView(this, new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));

		option.setCanceledOnTouchOutside(true);
		
		// Both ids must exist in popup_option_music, or the listener assignments below fail with a
		// null reference.
		m_oBtnSearch	= (ImageView)v.findViewById( R.id.popup_option_music_btn_search );
		m_oBtnSetting	= (ImageView)v.findViewById( R.id.popup_option_music_btn_setting );
		
		m_oBtnSearch.setOnClickListener(searchClick);
		m_oBtnSetting.setOnClickListener( settingClick );
		
		option.setOnKeyListener(onKeyListener);
	}
	
	private final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener () {

		
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the menu key's key-down closes the popup; false is returned so the dialog still
			// processes the key as usual.
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
				keyCode == KeyEvent.KEYCODE_MENU) {
				option.dismiss();
			}
			return false;
		}
	};

	private final View.OnClickListener searchClick = new View.OnClickListener() {

		
		public void onClick(View view) {
			Intent intent = new Intent(mContext, SearchActivity.class);
			mContext.startActivity(intent);
			// The popup closes right after the activity is launched.
			option.dismiss();
		}
	};
	
	private final View.OnClickListener settingClick = new View.OnClickListener() {

		
		public void onClick(View view) {
			Intent intent = new Intent(mContext, SettingActivity.class);
			mContext.startActivity(intent);
			option.dismiss();
		}
	};
}
