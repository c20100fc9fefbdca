package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VerticalSeekBar extends View {
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() { return 0; }
	public void setProgress(int progress) {}
	public void setMax(int max) {}
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {}
}
