package kr.valnofen.tomplayerfull.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.os.Bundle;
import android.view.View;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.custom.CustomVolume;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * 기능 : 음향설정 전용 플레이어<br>
 * 설명 :
 *
 */
public class PlayerToneAndVolumeActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Tag passed to Util.dLog for every lifecycle trace on this screen.
	 */
	private final static String		CLASS_TAG                      = "PlayerToneAndVolumeActivity";

	/** 화면 구성을 위한 View Class --------------------------------------------------------------------- */
	
	private BassBoost.Settings m_oBassParams;

	// 음량 / 음색 조절 슬라이더
	private CustomVolume m_oVolumeHandler = null;
	private CustomVolume m_oStereoXHandler = null;
	private CustomVolume m_oBassHandler = null;
	private CustomVolume m_oTrebleHandler = null;

	// Volume 제어
    private AudioManager m_oAudioManager = null;
    private BassBoost m_oBassBoost = null;

	// Player Service 관련
	private AudioPlayHandler            m_oAudioPlayHandler            = null;
	/**
	 * Token returned by bindToService in initResource; it must be handed back to unbindFromService
	 * in clearResource.
	 */
	private AudioPlayHandler.ServiceToken m_oServiceToken              = null;

	@Override
	public void onCreate( Bundle oSavedInstanceState ) {
		Util.dLog( CLASS_TAG, ">>> [onCreate] <<<" );

		super.onCreate( oSavedInstanceState );
		setContentView( R.layout.music_tone_volume );
		
		// 초기화 시작
		initResource();
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
	}

	/**
	 * onResume시에 reload처리작업
	 *
	 ** @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Util.dLog( CLASS_TAG, ">>> [onResume] <<<" );

		super.onResume();

		// listener 등록.
		registerHanlder();

		refreshButtonImages();
	}

	@Override
	protected void onPause() {
		Util.dLog( CLASS_TAG, ">>> [onPause] <<<" );

		super.onPause();
		unRegisterHanlder();
	}
	
	@Override
	protected void onDestroy() {
		Util.dLog( CLASS_TAG, ">>> [onDestroy] <<<" );

		super.onDestroy();

		// clearResource runs only here, after super.onDestroy. It unbinds the token and releases
		// the BassBoost held at that moment.
		clearResource();
	}

	/**
	 * 기능 : 앨범 상세 데이터 설정 (현재 처리 없음)<br>
	 * 설명 :
	 *
	 *
	 * @param sStatus
	 *            - PlayerService 에서 가져온 Tag
	 */
	public static void setAlbumdetailData( String sStatus ) {
	}

	@Override
	public void onClick(View v) {

		/*** 하단부 버튼영역  */
		switch (v.getId() ) {

		}
	}

	/**
	 * 기능 : Widget 생성<br>
	 * 설명 :
	 *
	 *
	 */
	private void initResource() {
		// Each call reassigns every field below. The four slider ids must exist in
		// music_tone_volume, or findViewById returns null and the listener calls throw.
		Util.dLog( CLASS_TAG, ">>> [initResource] " );

		// Volume Setting (Slider)
		m_oVolumeHandler = (CustomVolume)findViewById( R.id.btn_music_tone_volume );
		m_oVolumeHandler.setOnCustomProgressChangeListener( m_oCustomProgressListner );
		m_oStereoXHandler = (CustomVolume)findViewById( R.id.btn_music_tone_stereox );
		m_oStereoXHandler.setOnCustomProgressChangeListener( m_oCustomStereoXListner );
		m_oBassHandler = (CustomVolume)findViewById( R.id.btn_music_tone_bass );
		m_oBassHandler.setOnCustomProgressChangeListener( m_oCustomBassListner );
		m_oTrebleHandler = (CustomVolume)findViewById( R.id.btn_music_tone_trable );
		m_oTrebleHandler.setOnCustomProgressChangeListener( m_oCustomTrebleListner );
        m_oAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);   
        // The volume slider uses the music stream's own index range, so its position can go
        // straight to setStreamVolume. For example, a stream max of 15 gives positions 0..15.
        m_oVolumeHandler.setMax( m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
        // Stereo, bass and treble start with the same range; the bass range is widened below.
        m_oStereoXHandler.setMax( m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
        m_oBassHandler.setMax( m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
        m_oTrebleHandler.setMax( m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
        
		// Player Speaker Setting
		m_oAudioPlayHandler = AudioPlayHandler.getInstance();
		m_oServiceToken = m_oAudioPlayHandler.bindToService( this, null );
		// Priority 0, attached to the player's audio session id, so the effect applies only to
		// that session's output.
		m_oBassBoost = new BassBoost(0, m_oAudioPlayHandler.getAudioSessionId());
		// Enabled at once. The bass max of 1000 set next must stay after the setMax calls above,
		// or the stream maximum would overwrite it.
		m_oBassBoost.setEnabled(true);
		// Bass 슬라이더는 BassBoost 강도 범위(0~1000)를 사용
		m_oBassHandler.setMax( 1000 );
	}
	
	/**
	 * 기능 : 오브젝트 초기화<br>
	 * 설명 :
	 *
	 *
	 */
	private void clearResource() {
		// Unbinds first, then frees the effect. After release, m_oBassBoost must not be used, so
		// the bass listener must no longer fire.
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oAudioPlayHandler = null;
		m_oServiceToken = null;
		m_oBassBoost.release();
	}

	private void refreshNow() {
	}

	/**
	 * 기능 : 리스너등록<br>
	 * 설명 :
	 *
	 *
	 */
	private void registerHanlder(){
	}
	
	/**
	 * 기능 : 리스너해제<br>
	 * 설명 :
	 *
	 *
	 */
	private void unRegisterHanlder(){
    	Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
	}
	
	/**
	 * 해당 View의 초기설정값을 설정한다.
	 *
	 * 설명 : 현재 음악 스트림 볼륨을 볼륨 슬라이더에 반영한다.
	 */
	private void refreshButtonImages() {
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");

		try{
			// Any failure is only printed, and the slider keeps its previous position.
			m_oVolumeHandler.setVolumePosition( m_oAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) );
		} catch ( Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 기능 : 음악 재생 및 일시멈춤을 선택했을때 처리 모듈<br>
	 * 설명 :
	 *
	 *
	 *
	 */
	private void doPlayAndPause() {
		Util.dLog( CLASS_TAG, ">>> [doPlayAndPause] <<<" );
	}

	private CustomVolume.CustomVolumePositionListener m_oCustomProgressListner = new CustomVolume.CustomVolumePositionListener() {
		
		//팝업이 show 될 때 
		public void onStartTrackingTouch()
		{
		}
		 
		//팝업 verticalSeekBar가 움직이는 동안 	
		public void onProgressChanged(int nPerPos)
		{
			// Flags 0: the volume changes without showing the system volume panel or playing a
			// sound.
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nPerPos, 0);
		}
		 
		//팝업이 hide 될  때 	
		public void onStopTrackingTouch(int nPerPos)
		{
		}
	};
	
	private CustomVolume.CustomVolumePositionListener m_oCustomStereoXListner = new CustomVolume.CustomVolumePositionListener() {
		
		//팝업이 show 될 때 
		public void onStartTrackingTouch()
		{
		}
		 
		//팝업 verticalSeekBar가 움직이는 동안 	
		public void onProgressChanged(int nPerPos)
		{
		}
		 
		//팝업이 hide 될  때 	
		public void onStopTrackingTouch(int nPerPos)
		{
		}
	};
	
	private CustomVolume.CustomVolumePositionListener m_oCustomBassListner = new CustomVolume.CustomVolumePositionListener() {
		
		//팝업이 show 될 때 
		public void onStartTrackingTouch()
		{
		}
		 
		//팝업 verticalSeekBar가 움직이는 동안 	
		public void onProgressChanged(int nPerPos)
		{
			// On devices without strength control, the slider moves but changes nothing.
			if ( m_oBassBoost.getStrengthSupported() == true)
			{
				// The slider max is 1000, so the value fits a short and stays inside the effect's
				// 0..1000 strength range.
				m_oBassBoost.setStrength((short)nPerPos);
			}
		}
		 
		//팝업이 hide 될  때 	
		public void onStopTrackingTouch(int nPerPos)
		{
		}
	};
	
	private CustomVolume.CustomVolumePositionListener m_oCustomTrebleListner = new CustomVolume.CustomVolumePositionListener() {
		
		//팝업이 show 될 때 
		public void onStartTrackingTouch()
		{
		}
		 
		//팝업 verticalSeekBar가 움직이는 동안 	
		public void onProgressChanged(int nPerPos)
		{
		}
		 
		//팝업이 hide 될  때 	
		public void onStopTrackingTouch(int nPerPos)
		{
		}
	};
	
	/**
	 * 변화하는 Player Status에 대한 종합정인 처리를 한다.<br>
	 *
	 */
    private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
        @Override
		public void onReceive( Context oContext, Intent oIntent ) {
            // Only metachanged resyncs the volume slider; playbackcomplete and playstatechanged
            // are matched but do nothing.
            String action = oIntent.getAction();

			 // Player에서 메타 정보가 바뀐경우!!!
			 if ( action.equals( "kr.valnofen.tomplayerfull.metachanged" ) ) {
				 // 버튼색상 표시를 변경시켜준다.
				 refreshButtonImages();
			 }
            // Player에서 플레이가 완료된 경우!!!
            else if ( action.equals( "kr.valnofen.tomplayerfull.playbackcomplete" ) ) {
            }
            // Player에서 플레이 상태가 변한경우!!!
            else if ( action.equals( "kr.valnofen.tomplayerfull.playstatechanged" ) ) {
            }
		}
	};
	
	Runnable m_oProgressbarUpdaterHandler = new Runnable() {

		
		public void run() {
			refreshNow();
	    }

	};
}
