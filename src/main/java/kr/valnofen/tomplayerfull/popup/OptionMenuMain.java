/*
 * Shows a popup menu anchored to the bottom of the screen, with search, settings and about
 * buttons. Each button starts the matching activity and then closes the popup. The constructor
 * inflates the layout into this view and wraps the view in a Dialog. Callers create one instance
 * and then use show, dismiss and isShowing, which all act on that dialog. Touching outside the
 * popup or pressing the menu key also closes it.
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

import kr.valnofen.tomplayerfull.AboutActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SearchActivity;
import kr.valnofen.tomplayerfull.SettingActivity;

public class OptionMenuMain extends LinearLayout {
	private static final String CLASS_TAG = "OptionMenuMain";

	private ImageView m_oBtnSearch		= null;	// 검색
	private ImageView m_oBtnSetting		= null;	// 설정
	private ImageView m_oBtnAbout		= null;	// 정보


	private long[] mCurList;
	/**
	 * Created once in initView from the constructor and used by every public method, so those
	 * methods work only on a fully constructed instance.
	 */
	Dialog option;
	private View v = null;
	private boolean mKeyDown = false;


	private Context mContext;
	
	public OptionMenuMain(Context context) {
		super(context); 

		// Full width with height fitted to content; the same size is given again when this view is
		// added to the dialog.
		setLayoutParams(new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));
		mContext = context;
		// Must come after mContext is set, since both the inflater and the dialog are obtained
		// through it.
		initView();
	}

	public void show() {
		// Gravity is set on each show so that the popup always sits at the bottom edge of its
		// window.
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
		View v = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_option_main, null);
		// The layout is inflated with no parent and then added as this layout's only child.
		addView(v);

		option = new Dialog(mContext, R.style.Dialog);
		// This whole layout, not just the inflated child, becomes the dialog's content.
		option.addContentView(this, new LayoutParams(
	            LayoutParams.MATCH_PARENT,
	            LayoutParams.WRAP_CONTENT));

		option.setCanceledOnTouchOutside(true);
		
		// The buttons are looked up in the inflated child; if an id were missing from
		// popup_option_main, the setOnClickListener calls below would throw.
		m_oBtnSearch	= (ImageView)v.findViewById( R.id.popup_option_main_btn_search );
		m_oBtnSetting	= (ImageView)v.findViewById( R.id.popup_option_main_btn_setting );
		m_oBtnAbout		= (ImageView)v.findViewById( R.id.popup_option_main_btn_about );
		
		m_oBtnSearch.setOnClickListener(searchClick);
		m_oBtnSetting.setOnClickListener( settingClick );
		m_oBtnAbout.setOnClickListener( aboutClick );
		
		option.setOnKeyListener(onKeyListener);
	}
	
	private final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener () {

		
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the key-down of the menu key dismisses. Returning false leaves every key,
			// including back, to the dialog's own handling.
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
			// The popup closes after the activity is started, so it is gone when the user comes
			// back.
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
	
	private final View.OnClickListener aboutClick = new View.OnClickListener() {

		
		public void onClick(View view) {
			Intent intent = new Intent(mContext, AboutActivity.class);
			mContext.startActivity(intent);
			option.dismiss();
		}

	};
	

}
