/*
 * Runs the splash screen: it starts the media playback service, creates the app directories, and
 * schedules a one-second task that closes the splash and then either plays a video from a VIEW
 * intent or opens the main screen. At the same time it sends the installed version name through a
 * service dispatch. When the JSON reply reports an update, it broadcasts an update action one
 * second later. The context field gates the delayed task, and onDestroy clears it, so if the
 * activity is destroyed before the delay ends nothing is launched.
 */
package kr.valnofen.tomplayerfull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.service.IServiceDispatch;
import kr.valnofen.tomplayerfull.service.ServiceDispatch;
import kr.valnofen.tomplayerfull.service.ServiceFactory;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;
import kr.valnofen.tomplayerfull.video.VideoPlayerActivity;

import org.json.JSONObject;

public class IntroActivity extends BaseActivity implements ServiceDispatch.OnResponseListener {
	private static final String CLASS_TAG						= "IntroActivity";

	private Handler				m_oHandler						= null;						// 핸들러
	private Runnable			m_oRun							= null;						// run
	private Context				m_oContext						= null;
	
	/*
	 * OS가 처음으로 이 Activity를 생성 하였을때 호출 됨
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.intro);
		
		// setResource
		initResource();
		
		// application start
		startApp();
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
		// Must be set before startApp runs, so the delayed task finds it non-null.
		m_oContext = this;
		
		// start tomplayer service
        Intent intent = new Intent(this, MediaPlaybackService.class);
        startService(intent);
	}
	
	/*
	 * 사용한 객체들 해제
	 */
	private void clearResource() {
		m_oContext = null;
	}

	// Application Start
	public void startApp() {
		// Initialize AppPath
		Util.initDirectory();
		
		// 1초후에 메인화면 이동
		m_oRun = new Runnable() {
			@Override
			public void run() {
				// intro 창 종료
				IntroActivity.this.finish();
				
				if(m_oContext != null) {
					// VIEW 인텐트로 시작되면 동영상 재생, 아니면 메인화면으로 이동
					if(IntroActivity.this.getIntent().getAction() != null) {
						if(IntroActivity.this.getIntent().getAction().equals(android.content.Intent.ACTION_VIEW)) {
							Uri uri = IntroActivity.this.getIntent().getData();
					        if(uri!=null) {
					        	playVideo(uri);
					        }
						} else {
							UtilIntentHandler.nextActivity(m_oContext, MainActivity.class, null);
						}
					} else {
						UtilIntentHandler.nextActivity(m_oContext, MainActivity.class, null);
					}
				}
			}
		};
		m_oHandler = new Handler();
		m_oHandler.postDelayed(m_oRun, 1000);
		
		requestStartProcess();
	}
	
	/*
	 * 업데이트 버전 전송
	 * 
	 * @return boolean	결과여부
	 */
	public boolean requestStartProcess() {
		boolean bResult = false;
		
		// Dispatch id 100 is passed to the factory; a null dispatch makes this method return
		// false, and no version request is sent.
		IServiceDispatch poServiceDispatch = ServiceFactory.getInstance().createDispatch(IntroActivity.this, 100);
		if(poServiceDispatch != null) {			
			// 버전
			String strVersion = "";
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				// If the lookup fails, the version parameter is sent as an empty string.
				strVersion = pi.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			poServiceDispatch.setURLParam("version", strVersion);			
			poServiceDispatch.doAsyncExecute(this);
			
			bResult = true;
		}

		return bResult;
	}
	
	/*
	 * 버전 체크
	 * 
	 * @param oDispatch	응답을 받은 디스패치
	 * @return void
	 */
	@Override
	public void onResponseReceived(IServiceDispatch oDispatch) {
		try {
			// Expects a JSON object such as {"update":"YES"}. A missing update key makes getString
			// throw, which the catch only logs, and any other value does nothing.
			String strResult = (String)oDispatch.patchResponse(); 
			if(strResult != null) {
				JSONObject jsonObject = new JSONObject(strResult);
				if(jsonObject.getString("update").equals("YES")) {
					// 업데이트 수행
					Handler oHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Intent intent = new Intent("kr.valnofen.tomplayerfull.updatetomplayer");
							sendBroadcast(intent);
						}
					};
					oHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
        } catch (Exception e ) {
        	e.printStackTrace();
        }
	}
	
	public void playVideo(Uri uri) {
		Bundle oParam = new Bundle();
		// Passes starting position 0 under the CUR_POS extra, with the video URI as the intent
		// data.
		oParam.putInt	("CUR_POS",			0);
		
		Intent intent = new Intent(m_oContext, VideoPlayerActivity.class);
		intent.setData(uri);
		intent.putExtras(oParam);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning false without calling super keeps the menu key from reaching the base
			// class handling.
			case KeyEvent.KEYCODE_MENU:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
