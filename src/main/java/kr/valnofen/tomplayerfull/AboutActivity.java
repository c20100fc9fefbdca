/*
 * Shows the about screen. On creation it inflates the about layout and writes the installed
 * package's version name into a title text view. It also wires two image views: one opens a fixed
 * web address in a viewer activity, and the other hands an email draft to an app chooser. The
 * context field is set in initResource and cleared in onDestroy; neither click listener reads it.
 */
package kr.valnofen.tomplayerfull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.util.Util;

public class AboutActivity extends BaseActivity {
	private static final String CLASS_TAG					= "AboutActivity";				// 클래스 TAG
	
	private Handler       		m_oHandler					= null;							// 핸들러
	private Context       		m_oContext					= null;							// 컨텍스트
	
	/*
	 * OS가 처음으로 이 Activity를 생성 하였을때 호출 됨
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.about);
		
		// setResource
		initResource();
	}
	
	/*
	 * Activity가 파기 되었을때 호출 됨
	 */
	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		
		super.onDestroy();
		
		// clearResource
		clearResource();
	}
	
	/*
	 * 객체들 초기화
	 */
	private void initResource() {
		// Holds a reference to this activity only until clearResource nulls it in onDestroy.
		m_oContext        = this;	// 컨텍스트 초기화
		
		// 프로그램 버전
		try {
			// Flag 0 asks for no extra package data; versionName, for example 1.2, is appended
			// after the fixed product prefix. If the lookup fails, the title keeps whatever text
			// the layout gives it.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// title
			TextView txtVersion = (TextView)findViewById(R.id.about_txt_id);
			txtVersion.setText("TOM Player для Android, " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// 웹사이트 오픈
        ImageView oOpenUrl = (ImageView)findViewById(R.id.about_img_website);
        oOpenUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example";

				// ACTION_VIEW with an http URI lets the system pick a browser; startActivity
				// throws ActivityNotFoundException if nothing can handle it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// 이메일 전송
		ImageView oSendEmail = (ImageView)findViewById(R.id.about_img_email);
		oSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type steers the chooser toward email apps; EXTRA_EMAIL must
				// be a String array, here holding one recipient, and subject and body start empty.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"developer@vendor.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Выбор приложения почты"));
			}
		});
	}
	
	/*
	 * 사용한 객체들 해제
	 */
	private void clearResource() {
		m_oContext        = null;	// 컨텍스트
	}
	
}
