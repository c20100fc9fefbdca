/*
 * Lets the user shape playback sound through a five-band android.media.audiofx.Equalizer attached
 * to the audio session of the shared AudioPlayHandler. Setup runs in a fixed order: layout, views
 * and the Equalizer are created, then the stored on/off state and preset from AudioPlayHandler are
 * replayed through the same click handling the user triggers. Seek bars, preset buttons and Reset
 * all write band levels straight into mEqualizer. Each of these also records the chosen preset
 * index or the equalizer object back in AudioPlayHandler. A broadcast receiver, registered only
 * between onResume and onPause, keeps the track title and artist current, and onPause persists the
 * state to SystemConfig.
 */
package kr.valnofen.tomplayerfull.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.custom.VerticalSeekBar;
import kr.valnofen.tomplayerfull.custom.slideButton;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsNowActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

/**
 * The activity is its own click listener, so every clickable view in the layout is routed through
 * the single onClick switch keyed on view id.
 */
public class PlayerEqualizerActivity extends BaseActivity implements View.OnClickListener {
	
	/* LOG TAG */
	private final static String CLASS_TAG = "PlayerEqualizerActivity";
	
	/**
	 * Toggle that switches the equalizer on and off; its check-change listener, set in
	 * initResource, enables or disables the effect, the bars, the preset buttons and Done/Reset
	 * together.
	 */
	private slideButton m_oSlideBtn; 
	/**
	 * The five bars drive bands 0 to 4 of mEqualizer in this order. A bar's progress runs from 0
	 * to (maxEQLevel - minEQLevel), and minEQLevel is added to it to get the band level.
	 */
	private VerticalSeekBar m_oEqualizerProgress60 = null;
	private VerticalSeekBar m_oEqualizerProgress230 = null;
	private VerticalSeekBar m_oEqualizerProgress910 = null;
	private VerticalSeekBar m_oEqualizerProgress3k = null;
	private VerticalSeekBar m_oEqualizerProgress14k = null;

	/**
	 * Preset buttons; setPresetIconDown resets all of them to their normal drawable before one is
	 * switched to its _on drawable, so only one shows as selected.
	 */
	private ImageView m_oImgPresetNormal = null;
	private ImageView m_oImgPresetClassic = null;
	private ImageView m_oImgPresetDance = null;
	private ImageView m_oImgPresetFlat = null;
	private ImageView m_oImgPresetFolk = null;
	private ImageView m_oImgPresetMetal = null;
	private ImageView m_oImgPresetHiphop = null;
	private ImageView m_oImgPresetJazz = null;
	private ImageView m_oImgPresetPop = null;
	private ImageView m_oImgPresetRock = null;
	private ImageView m_oImgPresetLatin = null;
	private ImageView m_oImgPresetCustom = null;
	
	private ImageView m_oBtnDone = null;
	private ImageView m_oBtnReset = null;
	
	/**
	 * Preset indices 0 to 11 stored in AudioPlayHandler and matched by the switch at the end of
	 * initResource; a stored value outside this range selects no button there.
	 */
	private final int PRESET_NORMAL = 0;
	private final int PRESET_CLASSIC = 1;
	private final int PRESET_DANCE = 2;
	private final int PRESET_FLAT = 3;
	private final int PRESET_FOLK = 4;
	private final int PRESET_METAL = 5;
	private final int PRESET_HIPHOP = 6;
	private final int PRESET_JAZZ = 7;
	private final int PRESET_POP = 8;
	private final int PRESET_ROCK = 9;
	private final int PRESET_LATIN = 10;
	private final int PRESET_CUSTOM = 11;
	
	/**
	 * Created in setupEqualizerFxAndUI on the player's audio session and handed to
	 * AudioPlayHandler, so both sides refer to the same effect object.
	 */
	private Equalizer mEqualizer;
	private AudioPlayHandler m_oAudioPlayHandler = null;
	
	private TextView m_oTvSongTitle = null;
	private TextView m_oTvArtist = null;
	
	/**
	 * Band level range read from mEqualizer in setupEqualizerFxAndUI and again in resetEqualizer;
	 * every bar-to-level conversion in this class depends on these two values.
	 */
	private short minEQLevel = 0;
	private short maxEQLevel = 0;
	
	/**
	 * Only the metachanged action updates the UI; the other two actions registered in
	 * registerHanlder reach this receiver but are ignored.
	 */
	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// CHANGED MEDIA
			if (intent.getAction().equals("kr.valnofen.tomplayerfull.metachanged")) {
				updateTrackInfo();
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initResource, because every findViewById call there
		// depends on it.
		setContentView(R.layout.music_equalizer);
		
		initResource();
	}
	
	@Override
	public void onClick(View v) {
		boolean isOn = false;
		
		switch(v.getId()) {
		case R.id.music_equalizer_slideButton:
			// Flips the toggle's current checked state, so each click turns the equalizer from on
			// to off or from off to on.
			isOn = (m_oSlideBtn.isChecked())?false:true;
			
			m_oSlideBtn.setChecked(isOn);
			break;
			
		// Each preset case records its index in AudioPlayHandler, highlights its own button, then
		// for every band moves the bar to maxEQLevel plus a fixed offset. It then writes that
		// bar's progress plus minEQLevel into the matching Equalizer band.
		case R.id.music_equalizer_preset_normal :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_NORMAL);
			
			setPresetIconDown();
			m_oImgPresetNormal.setBackgroundResource(R.drawable.music_equalizer_btn_normal_on);
			
			// Worked example for a range of -1500..1500: progress becomes 1500 + 600 = 2100, and
			// the band receives 2100 + (-1500) = 600 millibels. Reading back getProgress means the
			// Equalizer gets whatever value the bar actually holds.
			m_oEqualizerProgress60.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_classic :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_CLASSIC);
			
			setPresetIconDown();
			m_oImgPresetClassic.setBackgroundResource(R.drawable.music_equalizer_btn_classic_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel - 400);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 800);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 800);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_dance :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_DANCE);
			
			setPresetIconDown();
			m_oImgPresetDance.setBackgroundResource(R.drawable.music_equalizer_btn_dance_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 1200);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 800);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 200);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		// Flat puts every bar at maxEQLevel; with a range of -1500..1500 that is progress 1500,
		// giving 0 millibels on all five bands.
		case R.id.music_equalizer_preset_flat :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_FLAT);
			
			setPresetIconDown();
			m_oImgPresetFlat.setBackgroundResource(R.drawable.music_equalizer_btn_flat_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_folk :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_FOLK);
			
			setPresetIconDown();
			m_oImgPresetFolk.setBackgroundResource(R.drawable.music_equalizer_btn_folk_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel - 200);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_metal :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_METAL);
			
			setPresetIconDown();
			m_oImgPresetMetal.setBackgroundResource(R.drawable.music_equalizer_btn_metal_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 800);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 200);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 1500);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_hiphop :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_HIPHOP);
			
			setPresetIconDown();
			m_oImgPresetHiphop.setBackgroundResource(R.drawable.music_equalizer_btn_hiphop_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 0);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 200);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_jazz :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_JAZZ);
			
			setPresetIconDown();
			m_oImgPresetJazz.setBackgroundResource(R.drawable.music_equalizer_btn_jazz_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 800);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel - 400);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_pop :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_POP);
			
			setPresetIconDown();
			m_oImgPresetPop.setBackgroundResource(R.drawable.music_equalizer_btn_pop_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel - 200);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 200);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel - 400);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_rock :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_ROCK);
			
			setPresetIconDown();
			m_oImgPresetRock.setBackgroundResource(R.drawable.music_equalizer_btn_rock_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel - 200);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 600);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 1000);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		case R.id.music_equalizer_preset_latin :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_LATIN);
			
			setPresetIconDown();
			m_oImgPresetLatin.setBackgroundResource(R.drawable.music_equalizer_btn_latin_on);
			
			m_oEqualizerProgress60.setProgress(maxEQLevel + 1200);
			mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
			m_oEqualizerProgress230.setProgress(maxEQLevel + 400);
			mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
			m_oEqualizerProgress910.setProgress(maxEQLevel - 600);
			mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
			m_oEqualizerProgress3k.setProgress(maxEQLevel + 200);
			mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
			m_oEqualizerProgress14k.setProgress(maxEQLevel + 1400);
			mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
			
			break;
		// Custom only records the index and highlights the button; the bars and band levels keep
		// whatever the user or the previous state left in them.
		case R.id.music_equalizer_preset_custom :
			m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
			
			setPresetIconDown();
			m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
			
			break;
			
		case R.id.music_equalizer_btn_done :
			// Hands the current Equalizer to AudioPlayHandler before closing; onPause and
			// onDestroy then still run and save the state.
			m_oAudioPlayHandler.setEqualizer(mEqualizer);
			finish();
			
			break;
		case R.id.music_equalizer_btn_reset :
			// resetEqualizer also marks the preset as Custom, so after Reset no preset button is
			// highlighted.
			resetEqualizer();
			m_oAudioPlayHandler.setEqualizer(mEqualizer);
			
			break;
			
		case R.id.music_equalizer_playlist:
			// The equalizer screen stays usable from here: the playlist and home icons navigate
			// through UtilIntentHandler without changing equalizer state.
			UtilIntentHandler.nextReorderActivity(this, MusicPlaylistsNowActivity.class, null);
			break;
		case R.id.music_equalizer_home:
			UtilIntentHandler.nextHomeActivity(this, null);
			break;
		}
	}
	
	/**
	 * Clears the highlight on all twelve preset buttons; callers then set the _on drawable on the
	 * one they select.
	 */
	private void setPresetIconDown() {
		m_oImgPresetNormal.setBackgroundResource(R.drawable.music_equalizer_btn_normal);
		m_oImgPresetClassic.setBackgroundResource(R.drawable.music_equalizer_btn_classic);
		m_oImgPresetDance.setBackgroundResource(R.drawable.music_equalizer_btn_dance);
		m_oImgPresetFlat.setBackgroundResource(R.drawable.music_equalizer_btn_flat);
		m_oImgPresetFolk.setBackgroundResource(R.drawable.music_equalizer_btn_folk);
		m_oImgPresetMetal.setBackgroundResource(R.drawable.music_equalizer_btn_metal);
		m_oImgPresetHiphop.setBackgroundResource(R.drawable.music_equalizer_btn_hiphop);
		m_oImgPresetJazz.setBackgroundResource(R.drawable.music_equalizer_btn_jazz);
		m_oImgPresetPop.setBackgroundResource(R.drawable.music_equalizer_btn_pop);
		m_oImgPresetRock.setBackgroundResource(R.drawable.music_equalizer_btn_rock);
		m_oImgPresetLatin.setBackgroundResource(R.drawable.music_equalizer_btn_latin);
		m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom);
	}

	/**
	 * Order matters here: the bars must be found before setupEqualizerFxAndUI calls setMax and
	 * setProgress on them. All views and mEqualizer must exist before the stored state is replayed
	 * at the end, because the preset clicks and the toggle listener dereference them.
	 */
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");
		
		// Shared player handler; it supplies the audio session id, the stored on/off flag and the
		// stored preset index used below.
		m_oAudioPlayHandler = AudioPlayHandler.getInstance();
		
		m_oSlideBtn = (slideButton)findViewById(R.id.music_equalizer_slideButton);
		m_oSlideBtn.setOnClickListener(this);
		if(m_oSlideBtn != null) {
			// The listener sets the effect's enabled state to match the toggle and shows or hides
			// the three "off" overlay layouts. It also enables or disables every bar, preset
			// button and Done/Reset in one step.
			m_oSlideBtn.setOnCheckChangedListner(new slideButton.OnCheckChangedListner(){
				@Override
				public void onCheckChanged(View v, boolean isChecked) {
					if(isChecked) {
						m_oAudioPlayHandler.setEqualizerOn(true);
						
						m_oSlideBtn.setBackgroundResource(R.drawable.music_equalizer_togglebtn_bg_on);
						
						mEqualizer.setEnabled(true);
						
						((LinearLayout) findViewById(R.id.music_equalizer_seekbar_layout_off)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.music_equalizer_btn_layout_off)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.music_equalizer_footer_layout_off)).setVisibility(View.GONE);
						
						m_oEqualizerProgress60.setEnabled(true);
						m_oEqualizerProgress230.setEnabled(true);
						m_oEqualizerProgress910.setEnabled(true);
						m_oEqualizerProgress3k.setEnabled(true);
						m_oEqualizerProgress14k.setEnabled(true);
						
						m_oImgPresetNormal.setEnabled(true);
						m_oImgPresetClassic.setEnabled(true);
						m_oImgPresetDance.setEnabled(true);
						m_oImgPresetFlat.setEnabled(true);
						m_oImgPresetFolk.setEnabled(true);
						m_oImgPresetMetal.setEnabled(true);
						m_oImgPresetHiphop.setEnabled(true);
						m_oImgPresetJazz.setEnabled(true);
						m_oImgPresetPop.setEnabled(true);
						m_oImgPresetRock.setEnabled(true);
						m_oImgPresetLatin.setEnabled(true);
						m_oImgPresetCustom.setEnabled(true);
						
						m_oBtnDone.setEnabled(true);
						m_oBtnReset.setEnabled(true);
					} else {
						// Off state: AudioPlayHandler and mEqualizer are both disabled, and the
						// overlays become visible over the controls.
						m_oAudioPlayHandler.setEqualizerOn(false);
						
						m_oSlideBtn.setBackgroundResource(R.drawable.music_equalizer_togglebtn_bg_off);
						
						mEqualizer.setEnabled(false);
						
						((LinearLayout) findViewById(R.id.music_equalizer_seekbar_layout_off)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.music_equalizer_btn_layout_off)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.music_equalizer_footer_layout_off)).setVisibility(View.VISIBLE);
						
						m_oEqualizerProgress60.setEnabled(false);
						m_oEqualizerProgress230.setEnabled(false);
						m_oEqualizerProgress910.setEnabled(false);
						m_oEqualizerProgress3k.setEnabled(false);
						m_oEqualizerProgress14k.setEnabled(false);
						
						m_oImgPresetNormal.setEnabled(false);
						m_oImgPresetClassic.setEnabled(false);
						m_oImgPresetDance.setEnabled(false);
						m_oImgPresetFlat.setEnabled(false);
						m_oImgPresetFolk.setEnabled(false);
						m_oImgPresetMetal.setEnabled(false);
						m_oImgPresetHiphop.setEnabled(false);
						m_oImgPresetJazz.setEnabled(false);
						m_oImgPresetPop.setEnabled(false);
						m_oImgPresetRock.setEnabled(false);
						m_oImgPresetLatin.setEnabled(false);
						m_oImgPresetCustom.setEnabled(false);
						
						m_oBtnDone.setEnabled(false);
						m_oBtnReset.setEnabled(false);
					}
				}
			});
		}
		
		m_oEqualizerProgress60 = (VerticalSeekBar) findViewById(R.id.equalizer_seekbar_60);
		m_oEqualizerProgress230 = (VerticalSeekBar) findViewById(R.id.equalizer_seekbar_230);
		m_oEqualizerProgress910 = (VerticalSeekBar) findViewById(R.id.equalizer_seekbar_910);
		m_oEqualizerProgress3k = (VerticalSeekBar) findViewById(R.id.equalizer_seekbar_3k);
		m_oEqualizerProgress14k = (VerticalSeekBar) findViewById(R.id.equalizer_seekbar_14k);
		
		// Creates the Equalizer and configures the five bars from its current band levels; it has
		// to follow the bar lookups just above.
		setupEqualizerFxAndUI();
		
		m_oImgPresetNormal = (ImageView) findViewById(R.id.music_equalizer_preset_normal);
		m_oImgPresetClassic = (ImageView) findViewById(R.id.music_equalizer_preset_classic);
		m_oImgPresetDance = (ImageView) findViewById(R.id.music_equalizer_preset_dance);
		m_oImgPresetFlat = (ImageView) findViewById(R.id.music_equalizer_preset_flat);
		m_oImgPresetFolk = (ImageView) findViewById(R.id.music_equalizer_preset_folk);
		m_oImgPresetMetal = (ImageView) findViewById(R.id.music_equalizer_preset_metal);
		m_oImgPresetHiphop = (ImageView) findViewById(R.id.music_equalizer_preset_hiphop);
		m_oImgPresetJazz = (ImageView) findViewById(R.id.music_equalizer_preset_jazz);
		m_oImgPresetPop = (ImageView) findViewById(R.id.music_equalizer_preset_pop);
		m_oImgPresetRock = (ImageView) findViewById(R.id.music_equalizer_preset_rock);
		m_oImgPresetLatin = (ImageView) findViewById(R.id.music_equalizer_preset_latin);
		m_oImgPresetCustom = (ImageView) findViewById(R.id.music_equalizer_preset_custom);
		
		((ImageView)findViewById(R.id.music_equalizer_home)).setOnClickListener(this);
		((ImageView)findViewById(R.id.music_equalizer_playlist)).setOnClickListener(this);
		
		m_oTvSongTitle = (TextView)findViewById(R.id.music_equalizer_songtilte);
		m_oTvSongTitle.setSelected(true);
		m_oTvArtist = (TextView)findViewById(R.id.music_equalizer_artist);
		m_oTvArtist.setSelected(true);
		// Fills the title and artist immediately, so they show before any metachanged broadcast
		// arrives.
		updateTrackInfo();
		
		m_oImgPresetNormal.setOnClickListener(this);
		m_oImgPresetClassic.setOnClickListener(this);
		m_oImgPresetDance.setOnClickListener(this);
		m_oImgPresetFlat.setOnClickListener(this);
		m_oImgPresetFolk.setOnClickListener(this);
		m_oImgPresetMetal.setOnClickListener(this);
		m_oImgPresetHiphop.setOnClickListener(this);
		m_oImgPresetJazz.setOnClickListener(this);
		m_oImgPresetPop.setOnClickListener(this);
		m_oImgPresetRock.setOnClickListener(this);
		m_oImgPresetLatin.setOnClickListener(this);
		m_oImgPresetCustom.setOnClickListener(this);
		

		m_oBtnDone = (ImageView) findViewById(R.id.music_equalizer_btn_done);
		m_oBtnReset = (ImageView) findViewById(R.id.music_equalizer_btn_reset);
		
		m_oBtnDone.setOnClickListener(this);
		m_oBtnReset.setOnClickListener(this);
		
		// Only the off state is pushed to the toggle here; the listener set above touches the
		// bars, presets and buttons, so this call comes after all of them are assigned.
		if(!m_oAudioPlayHandler.getEqualizerOn()) {
			m_oSlideBtn.setChecked(false);
		}
		
		// Replays the stored preset by clicking its button, so onClick rewrites the bars and band
		// levels exactly as a user tap would. For Custom this only restores the highlight and
		// keeps the levels read in setupEqualizerFxAndUI.
		switch(m_oAudioPlayHandler.getEqualizerPreset()) {
		case PRESET_NORMAL:
			m_oImgPresetNormal.performClick();
			break;
		case PRESET_CLASSIC:
			m_oImgPresetClassic.performClick();
			break;
		case PRESET_DANCE:
			m_oImgPresetDance.performClick();
			break;
		case PRESET_FLAT:
			m_oImgPresetFlat.performClick();
			break;
		case PRESET_FOLK:
			m_oImgPresetFolk.performClick();
			break;
		case PRESET_METAL:
			m_oImgPresetMetal.performClick();
			break;
		case PRESET_HIPHOP:
			m_oImgPresetHiphop.performClick();
			break;
		case PRESET_JAZZ:
			m_oImgPresetJazz.performClick();
			break;
		case PRESET_POP:
			m_oImgPresetPop.performClick();
			break;
		case PRESET_ROCK:
			m_oImgPresetRock.performClick();
			break;
		case PRESET_LATIN:
			m_oImgPresetLatin.performClick();
			break;
		case PRESET_CUSTOM:
			m_oImgPresetCustom.performClick();
			break;
		}
	}
	
	/**
	 * Drops view references after the activity is destroyed; any code reached afterwards that uses
	 * these fields sees null.
	 */
	private void clearResource() {
		Util.dLog(CLASS_TAG, ">>> [clearResource] ");
		
		m_oSlideBtn = null;
		
		m_oEqualizerProgress60 = null;
		m_oEqualizerProgress230 = null;
		m_oEqualizerProgress910 = null;
		m_oEqualizerProgress3k = null;
		m_oEqualizerProgress14k = null;

		m_oImgPresetNormal = null;
		m_oImgPresetClassic = null;
		m_oImgPresetDance = null;
		m_oImgPresetFolk = null;
		m_oImgPresetMetal = null;
		m_oImgPresetHiphop = null;
		m_oImgPresetJazz = null;
		m_oImgPresetPop = null;
		m_oImgPresetRock = null;
		m_oImgPresetLatin = null;
		m_oImgPresetCustom = null;
		
		m_oTvSongTitle = null;
		m_oTvArtist = null;
	}
	
	/** 
	 * 복귀시 필요한핸들러를 등록한다.
	 */
	private void registerHanlder() {
		Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
		
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		
		// Registered in onResume and removed in onPause, so the receiver is active only while the
		// screen is in the foreground.
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));
	
		// Refreshes the track text on every resume, covering track changes that happened while the
		// receiver was unregistered.
		updateTrackInfo();
	}
	
	/** 
	 * 복귀시 필요한핸들러를 등록해제 한다.
	 */
	private void unRegisterHanlder() {
		Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
		
		// Must stay paired with registerHanlder; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(m_oPlayerStatusListener);
	}
	
	/**
	 * 플레이중인 Track정보를 갱신한다.
	 */
	private void updateTrackInfo() {
		// A null path means there is nothing to show: the event is only logged and the existing
		// title and artist text stays unchanged.
		String strPath = m_oAudioPlayHandler.getPath();
		if (strPath == null) {
			Util.dLog(CLASS_TAG, ">>> [path == null] <<<");
		} else {
			String strName = m_oAudioPlayHandler.getArtistName();
			
			// The literal "<unknown>" from the player is replaced with the localized unknown-title
			// string; artist and track name are handled the same way.
			if("<unknown>".equals(strName)) // UNKNOWN Title을 체크함
				strName = getString(R.string.TITLE_PLAYER_UNKNOWN);
			
			if(m_oTvArtist != null)
				m_oTvArtist.setText(strName);
						
			strName = m_oAudioPlayHandler.getTrackName();
			
			if("<unknown>".equals(strName)) // UNKNOWN Title을 체크함 
				strName = getString(R.string.TITLE_PLAYER_UNKNOWN);
			
			// The null checks let this run when the views are not assigned, for example from a
			// broadcast arriving around teardown.
			if(m_oTvSongTitle != null)
				m_oTvSongTitle.setText(strName);
		}
	}
	
	/**
	 * Highlights no preset and records Custom, then re-reads the level range. It puts the outer
	 * bands (0 and 4) at maxEQLevel + 300 and the three middle bands at maxEQLevel, writing each
	 * to the Equalizer.
	 */
	private void resetEqualizer() {
		setPresetIconDown();
		m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
			
		minEQLevel = mEqualizer.getBandLevelRange()[0];
		maxEQLevel = mEqualizer.getBandLevelRange()[1];
		
		// With a range of -1500..1500 the outer bands become 1800 + (-1500) = 300 millibels and
		// the middle bands 1500 + (-1500) = 0 millibels.
		m_oEqualizerProgress60.setProgress(maxEQLevel + 300);
		mEqualizer.setBandLevel((short) 0, (short) (m_oEqualizerProgress60.getProgress() + minEQLevel));
		m_oEqualizerProgress230.setProgress(maxEQLevel);
		mEqualizer.setBandLevel((short) 1, (short) (m_oEqualizerProgress230.getProgress() + minEQLevel));
		m_oEqualizerProgress910.setProgress(maxEQLevel);
		mEqualizer.setBandLevel((short) 2, (short) (m_oEqualizerProgress910.getProgress() + minEQLevel));
		m_oEqualizerProgress3k.setProgress(maxEQLevel);
		mEqualizer.setBandLevel((short) 3, (short) (m_oEqualizerProgress3k.getProgress() + minEQLevel));
		m_oEqualizerProgress14k.setProgress(maxEQLevel + 300);
		mEqualizer.setBandLevel((short) 4, (short) (m_oEqualizerProgress14k.getProgress() + minEQLevel));
	}
	
	private void setupEqualizerFxAndUI() {
		// Priority 0 attaches a new Equalizer to the player's audio session; this requires a valid
		// session id from AudioPlayHandler.
		mEqualizer = new Equalizer(0, m_oAudioPlayHandler.getAudioSessionId());
		
		// The new object is passed to the handler straight away, and its enabled flag follows the
		// handler's stored on/off state.
		m_oAudioPlayHandler.setEqualizer(mEqualizer);
		if(m_oAudioPlayHandler.getEqualizerOn()) {
			mEqualizer.setEnabled(true);
		} else {
			mEqualizer.setEnabled(false);
		}
		
		minEQLevel = mEqualizer.getBandLevelRange()[0];
		maxEQLevel = mEqualizer.getBandLevelRange()[1];
		
		// The bar span equals the width of the level range, for example 3000 for -1500..1500, so
		// progress 0 maps to minEQLevel.
		m_oEqualizerProgress60.setMax(maxEQLevel - minEQLevel);
		// The starting position adds maxEQLevel to the current band level, while writes subtract
		// nothing but add minEQLevel. With a range of -1500..1500, a level of 0 gives progress
		// 1500, and moving the bar back to 1500 writes 0 again.
		m_oEqualizerProgress60.setProgress(mEqualizer.getBandLevel((short) 0) + maxEQLevel);
		Log.i("ASDF", maxEQLevel + "  " + minEQLevel + "  " + mEqualizer.getBandLevel((short) 0));
		// Every bar uses the same three-step pattern: touch start highlights Custom, each progress
		// change writes its band live, and touch end records Custom and hands the Equalizer to
		// AudioPlayHandler.
		m_oEqualizerProgress60.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
				m_oAudioPlayHandler.setEqualizer(mEqualizer);
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				setPresetIconDown();
				m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				// Writes the band on every progress change, so the sound follows the drag while it
				// happens, not only after release.
				mEqualizer.setBandLevel((short) 0, (short) (minEQLevel + progress));
			}
		});
		
		m_oEqualizerProgress230.setMax(maxEQLevel - minEQLevel);
		m_oEqualizerProgress230.setProgress(mEqualizer.getBandLevel((short) 1) + maxEQLevel);
		Log.i("ASDF", maxEQLevel + "  " + minEQLevel + "  " + mEqualizer.getBandLevel((short) 1));
		m_oEqualizerProgress230.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				// This bar alone catches exceptions from its callbacks; an
				// UnsupportedOperationException shows a short toast, and any other exception is
				// only printed.
				try {
					m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
					m_oAudioPlayHandler.setEqualizer(mEqualizer);
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
					Toast.makeText(PlayerEqualizerActivity.this, "Sorry. Unsupported Operation.", Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				try {
					setPresetIconDown();
					m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
					Toast.makeText(PlayerEqualizerActivity.this, "Sorry. Unsupported Operation.", Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				try {
					// Equalizer.setBandLevel can throw UnsupportedOperationException when the
					// effect cannot perform the operation; here that is caught and reported with a
					// toast.
					mEqualizer.setBandLevel((short) 1, (short) (minEQLevel + progress));
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
					Toast.makeText(PlayerEqualizerActivity.this, "Sorry. Unsupported Operation with this device.", Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		m_oEqualizerProgress910.setMax(maxEQLevel - minEQLevel);
		m_oEqualizerProgress910.setProgress(mEqualizer.getBandLevel((short) 2) + maxEQLevel);
		Log.i("ASDF", maxEQLevel + "  " + minEQLevel + "  " + mEqualizer.getBandLevel((short) 2));
		m_oEqualizerProgress910.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
				m_oAudioPlayHandler.setEqualizer(mEqualizer);
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				setPresetIconDown();
				m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				mEqualizer.setBandLevel((short) 2, (short) (minEQLevel + progress));
			}
		});
		
		m_oEqualizerProgress3k.setMax(maxEQLevel - minEQLevel);
		m_oEqualizerProgress3k.setProgress(mEqualizer.getBandLevel((short) 3) + maxEQLevel);
		Log.i("ASDF", maxEQLevel + "  " + minEQLevel + "  " + mEqualizer.getBandLevel((short) 3));
		m_oEqualizerProgress3k.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
				m_oAudioPlayHandler.setEqualizer(mEqualizer);
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				setPresetIconDown();
				m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				mEqualizer.setBandLevel((short) 3, (short) (minEQLevel + progress));
			}
		});
		
		m_oEqualizerProgress14k.setMax(maxEQLevel - minEQLevel);
		m_oEqualizerProgress14k.setProgress(mEqualizer.getBandLevel((short) 4) + maxEQLevel);
		Log.i("ASDF", maxEQLevel + "  " + minEQLevel + "  " + mEqualizer.getBandLevel((short) 4));
		m_oEqualizerProgress14k.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				m_oAudioPlayHandler.setEqualizerPreset(PRESET_CUSTOM);
				m_oAudioPlayHandler.setEqualizer(mEqualizer);
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				setPresetIconDown();
				m_oImgPresetCustom.setBackgroundResource(R.drawable.music_equalizer_btn_custom_on);
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				mEqualizer.setBandLevel((short) 4, (short) (minEQLevel + progress));
			}
		});
	}
	
	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		
		super.onResume();
        
		// Registers the receiver and refreshes the track info each time the screen returns to the
		// foreground.
		registerHanlder();
	}
	
	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
        
		super.onPause();

		// Saving happens in onPause, before onDestroy's clearResource nulls the bars that
		// saveEqualizer reads from.
		saveEqualizer();
		
		unRegisterHanlder();
	}
	
	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		
		super.onDestroy();
		
		// Passes the Equalizer to AudioPlayHandler once more before the view references are
		// cleared.
		m_oAudioPlayHandler.setEqualizer(mEqualizer);
		
		clearResource();
	}
	
	/**
	 * Persists three things to SystemConfig: the on/off flag, the preset index as a decimal
	 * string, and the five band levels taken from the bars.
	 */
	public void saveEqualizer() {
		/* SAVE SETTINGS */
		SystemConfig.getInstance().setEqualizerOn(m_oAudioPlayHandler.getEqualizerOn());
		SystemConfig.getInstance().setEqualizerType(m_oAudioPlayHandler.getEqualizerPreset()+"");
		
		// The levels are joined with "^" in band order 0 to 4. For example, Normal with a range of
		// -1500..1500 saves "600^0^0^0^600".
		String progress = "";
		// Each saved value is progress plus minEQLevel, the same conversion used when writing
		// bands, so it stores millibels rather than bar positions.
		progress += (m_oEqualizerProgress60.getProgress() + minEQLevel) + "^";
		progress += (m_oEqualizerProgress230.getProgress() + minEQLevel)  + "^";
		progress += (m_oEqualizerProgress910.getProgress() + minEQLevel)  + "^";
		progress += (m_oEqualizerProgress3k.getProgress() + minEQLevel)  + "^";
		progress += (m_oEqualizerProgress14k.getProgress() + minEQLevel);
		
		SystemConfig.getInstance().setEqualizerProgress(progress);
	}
}
